/*
 * Gets the parent-screen intent through NavUtils, which reads the parent declared for the activity
 * in the manifest.
 */
package com.bellaria.laguevietamala;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.NavUtils;

public final class ActivityUtils
{
	private ActivityUtils()
	{
	}

	/**
	 * @return The intent that opens the activity's parent named in the manifest, or null if it has none.
	 */
	public static Intent getParentIntent(Activity activity)
	{
		return NavUtils.getParentActivityIntent(activity);
	}
}
