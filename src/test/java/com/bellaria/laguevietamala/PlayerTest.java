/*
 * Drives Audio600804 as a user would and checks AudioService and the screen after each step. Each
 * test gets a new Host and an activity launched through ScreenTest. The shared service field is
 * the one AudioService instance Host created. click and tap settle after the event, so the service
 * has handled the resulting intents before any assert. row and status read view holders, which
 * exist only for rows that have been laid out.
 */
package com.bellaria.laguevietamala;

import static com.bellaria.laguevietamala.ScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * What a user does with the player on Audio600804.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
	private Host host;
	private Audio600804 activity;
	private AudioService service;

	@Before
	public void launch()
	{
		host = new Host();
		activity = ScreenTest.launched(host).get();
		service = host.service(AudioService.class);
	}

	private View row(int position)
	{
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Returns the holder only for a laid-out row, so callers use rows 0 and 1.
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * The row's play or download marker, as the screen shows it now.
	 */
	static String status(Audio600804 activity, int position)
	{
		// Lays out first, so the holder exists and shows the latest state.
		ScreenTest.layout(activity);
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		return ((TextView)recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_status)).getText().toString();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		host.settle();
	}

	private void tap(int position)
	{
		row(position).performClick();
		host.settle();
	}

	private int visibility(int id)
	{
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void tappingARowPlaysIt()
	{
		tap(1);

		assertTrue(service.isPlaying());
		assertEquals("Evening Tone", text(activity, R.id.track_title));
		// TRACK_MS is 4000 ms, which the screen shows as "0:04".
		assertEquals("0:04", text(activity, R.id.time_total));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.GONE, visibility(R.id.play));
		assertTrue(row(1).isActivated());
		assertFalse(row(0).isActivated());
		assertEquals("Playing", status(activity, 1));
	}

	@Test
	public void pauseBlinksPlayResumesStopClears()
	{
		tap(0);
		// Plays for 1000 ms before pausing, which is why the position after resuming must be at
		// least 1000.
		host.advance(1000);
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals("Paused", status(activity, 0));
		List<String> offered = new ArrayList<>();
		ContextMenuBuilder menu = Host.rowMenu(activity, 0);
		for (int i = 0; i < menu.size(); i++)
			offered.add(menu.getItem(i).getTitle().toString());
		// While paused, the menu offers Play in place of Pause, along with Stop and Restart.
		assertTrue(offered.containsAll(List.of("Play", "Stop", "Restart")) && !offered.contains("Pause"));
		int seen = visibility(R.id.time_current);
		host.advance(600);
		// The current time blinks while paused: it changes visibility within 600 ms and is back to
		// the first state 500 ms later.
		assertNotEquals(seen, visibility(R.id.time_current));
		host.advance(500);
		assertEquals(seen, visibility(R.id.time_current));

		click(R.id.play);
		assertTrue(service.isPlaying());
		assertTrue(service.getCurrentPosition() >= 1000);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));

		// Stop comes from the options menu, not from a button.
		shadowOf(activity).clickMenuItem(R.id.stop);
		host.settle();
		assertTrue(service.isStopped());
		assertEquals("No track", text(activity, R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void nextAndPreviousPlayTheNeighbours()
	{
		tap(0);
		click(R.id.next);
		assertEquals("Evening Tone", text(activity, R.id.track_title));
		assertTrue(row(1).isActivated());
		click(R.id.prev);
		assertEquals("Morning Bell", text(activity, R.id.track_title));
		assertTrue(service.isPlaying());

		click(R.id.indicator_shuffle);
		List<Integer> order = service.getPlaylist().shuffleOrder;
		click(R.id.next);
		// After 0 the next index is the one following 0 in the shuffle order, wrapping around.
		// With order [3,0,4,...], 0 is at position 1, so the expected index is 4; if 0 were last,
		// it would be order.get(0).
		int expected = order.get((order.indexOf(0) + 1) % order.size());
		assertEquals(expected, service.getPlaylist().getCurrentIndex());
		assertEquals(service.getPlaylist().getItem(expected).title, text(activity, R.id.track_title));
	}

	@Test
	public void draggingTheSeekBarMovesThePosition()
	{
		tap(0);
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// fromUser true stands for a drag to 2000 ms. Playback goes on during settle, hence the
		// 100 ms window on the position.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		host.settle();

		assertTrue(service.getCurrentPosition() >= 2000 && service.getCurrentPosition() < 2100);
		assertEquals("0:02", text(activity, R.id.time_current));
	}
}
