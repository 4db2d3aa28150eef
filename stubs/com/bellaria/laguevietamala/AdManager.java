package com.bellaria.laguevietamala;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service: no ads are fetched. loadBanner puts a plain placeholder banner
 * into the given layout so the ad area shows; refresh has nothing to fetch.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	public static void loadBanner(Activity activity, LinearLayout layout)
	{
		if (layout == null)
			return;
		layout.removeAllViews();
		TextView banner = new TextView(activity);
		banner.setText("Ad");
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.BLACK);
		banner.setBackgroundColor(0xFFB0BEC5);
		banner.setMinHeight(120);
		layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public static void refresh()
	{
	}
}
