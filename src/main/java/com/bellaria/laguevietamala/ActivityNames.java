/*
 * Looks up a screen's display label from the class name at an index of the activity class list.
 * The name is resolved against the app's own package, and the label is read from the manifest.
 */
package com.bellaria.laguevietamala;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityNames
{
	private ActivityNames()
	{
	}

	/**
	 * @return The manifest label of entry index of R.array.activity_000_classes, or "" if there is none.
	 */
	public static String getName(Context context, int index)
	{
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classes.length)
			return "";
		PackageManager pm = context.getPackageManager();
		try
		{
			// The array holds names relative to the package, so an entry "Foo" becomes
			// "<package>.Foo".
			ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
			return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}
}
