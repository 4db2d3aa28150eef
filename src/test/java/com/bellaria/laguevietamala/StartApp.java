/*
 * Launches Audio600804 through Host and waits for the rows and an idle playlist. It then lays the
 * screen out with ScreenTest.layout and prints the title, each numbered row as "title |
 * description", the track line with times and play or pause, and whether the ad area holds a view.
 */
package com.bellaria.laguevietamala;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: launches Audio600804 in Robolectric as Android would (the Host doing
 * Android's part) and prints what the screen then shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start()
	{
		Host host = new Host();
		Audio600804 activity = host.launch().get();
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Unlike the tests, the wait's result is not asserted, so the screen is printed even if
		// loading never finished.
		host.until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0
				&& !Audio600804_PlaylistManager.isLoadingOrExpanding(activity));
		ScreenTest.layout(activity);

		StringBuilder screen = new StringBuilder("\n== " + activity.getSupportActionBar().getTitle() + " ==\n");
		// Rows are printed from 1, one line each; every row must be laid out, which needs the
		// whole list to fit in 1600 pixels.
		for (int i = 0; i < recycler.getAdapter().getItemCount(); i++)
			screen.append("  ").append(i + 1).append(". ").append(ScreenTest.row(activity, i)).append('\n');
		screen.append("-- ").append(ScreenTest.text(activity, R.id.track_title)).append("   ")
				.append(ScreenTest.text(activity, R.id.time_current)).append(" / ")
				.append(ScreenTest.text(activity, R.id.time_total)).append("   [")
				.append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
				.append("]\n-- ad area: ")
				.append(((LinearLayout)activity.findViewById(R.id.contentAdLayout)).getChildCount() > 0 ? "banner shown" : "empty")
				.append('\n');
		System.out.println(screen);
	}
}
