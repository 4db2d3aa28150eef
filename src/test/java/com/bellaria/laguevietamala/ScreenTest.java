package com.bellaria.laguevietamala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	static String text(Audio600804 activity, int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/** Measures and lays out the screen, so the list's rows exist. */
	static void layout(Audio600804 activity)
	{
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
	}

	static String row(Audio600804 activity, int position)
	{
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
		return ((TextView)holder.itemView.findViewById(R.id.row_title)).getText() + " | "
				+ ((TextView)holder.itemView.findViewById(R.id.row_description)).getText();
	}

	@Test
	public void opensThePlayerScreen()
	{
		Host host = new Host();
		Audio600804 activity = host.launch().get();
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		assertTrue(host.until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0));
		layout(activity);

		assertEquals("Radio and Tracks", activity.getSupportActionBar().getTitle().toString());
		assertEquals("Morning Bell | A short bell that comes with the app", row(activity, 0));
		assertEquals("No track", text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals("0:00", text(activity, R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(1, ((LinearLayout)activity.findViewById(R.id.contentAdLayout)).getChildCount());
	}
}
