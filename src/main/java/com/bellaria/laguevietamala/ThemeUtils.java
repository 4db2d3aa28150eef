/*
 * Resolves attributes against a context's theme. Colours are read through a one-entry
 * obtainStyledAttributes array that is recycled right after reading, and references are read
 * through resolveAttribute.
 */
package com.bellaria.laguevietamala;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * @return The resource id the theme attribute points at, or 0 if it is not set.
	 */
	public static int getAttrResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// resolveRefs is false, so a reference is not followed and data holds its resource id;
		// inline values, such as a literal colour, give 0.
		if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE)
			return value.data;
		return 0;
	}

	public static Context wrap(Context context, int themeResId)
	{
		// Views inflated through the returned context see the given theme layered over the base
		// one.
		return new ContextThemeWrapper(context, themeResId);
	}

	public static int getTextColor(Context context)
	{
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * @return The theme's secondary text colour, or the given colour if the theme has none.
	 */
	public static int getSecondaryTextColor(Context context, int fallback)
	{
		TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		int color = array.getColor(0, fallback);
		array.recycle();
		return color;
	}

	public static int getAttrColor(Context context, int attr)
	{
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		// A missing attribute yields 0, which is transparent black.
		int color = array.getColor(0, 0);
		array.recycle();
		return color;
	}
}
