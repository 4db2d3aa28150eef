/*
 * Robolectric tests of Audio600804's main screen: its first view, the shuffle and repeat modes,
 * going to the current track, sharing, and a recreated screen. launched starts the screen through
 * a Host, waits until exactly five rows are loaded and the playlist manager is idle, then lays out
 * the window so row views exist for row and text to read. The mode tests destroy the screen and
 * launch it again with the same Host, so a kept mode must come from what the app stored, not from
 * the old activity.
 */
package com.bellaria.laguevietamala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	/**
	 * The id must belong to a TextView; other views fail the cast.
	 */
	static String text(Audio600804 activity, int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/**
	 * Measures and lays out the screen, so the list's rows exist.
	 */
	static void layout(Audio600804 activity)
	{
		layout(activity, 1600);
	}

	/**
	 * The width is fixed at 480 and the height is exact. The list binds only the rows that fit:
	 * 1600 holds all five, while 560 leaves row 4 out, which goesToTheCurrentTrack relies on.
	 */
	static void layout(Audio600804 activity, int height)
	{
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, height);
	}

	static String row(Audio600804 activity, int position)
	{
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// This holder is null for a row that is not laid out, so callers run layout first.
		RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
		// For row 0 this gives "Morning Bell | A short bell that comes with the app".
		return ((TextView)holder.itemView.findViewById(R.id.row_title)).getText() + " | "
				+ ((TextView)holder.itemView.findViewById(R.id.row_description)).getText();
	}

	@Test
	public void opensThePlayerScreen()
	{
		Audio600804 activity = launched(new Host()).get();

		assertEquals("Radio and Tracks", activity.getSupportActionBar().getTitle().toString());
		assertEquals("Morning Bell | A short bell that comes with the app", row(activity, 0));
		assertEquals("No track", text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals("0:00", text(activity, R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		// After launch the ad area holds exactly one view.
		assertEquals(1, ((LinearLayout)activity.findViewById(R.id.contentAdLayout)).getChildCount());
	}

	/**
	 * Launches the screen and waits for its playlist.
	 */
	static ActivityController<Audio600804> launched(Host host)
	{
		ActivityController<Audio600804> controller = host.launch();
		Audio600804 activity = controller.get();
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Exactly five rows, not just some, because the tests use positions up to 4. Waiting for
		// the manager to be idle also keeps a later reload from replacing the rows being read.
		assertTrue(host.until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 5
				&& !Audio600804_PlaylistManager.isLoadingOrExpanding(activity)));
		// Without this layout pass, findViewHolderForAdapterPosition returns null for every row.
		layout(activity);
		return controller;
	}

	@Test
	public void shuffleTogglesAndIsKept()
	{
		Host host = new Host();
		ActivityController<Audio600804> controller = launched(host);
		Audio600804 activity = controller.get();
		ImageView indicator = activity.findViewById(R.id.indicator_shuffle);
		// The filter shown while shuffle is off, used below to tell on from off.
		android.graphics.ColorFilter off = indicator.getColorFilter();

		indicator.performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertTrue(!off.equals(indicator.getColorFilter()));
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(off, indicator.getColorFilter());
		// Shuffle is left on before the restart, so the relaunch has to restore a mode other than
		// the initial one.
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);

		// Kept across a restart of the screen.
		controller.pause().stop().destroy();
		Audio600804 again = launched(host).get();
		// The old indicator still shows "on", so both screens must show the same filter.
		assertEquals(indicator.getColorFilter(), ((ImageView)again.findViewById(R.id.indicator_shuffle)).getColorFilter());
		// Runs onPrepareOptionsMenu so the menu's checked item reflects the kept mode before it is
		// read.
		again.onPrepareOptionsMenu(shadowOf(again).getOptionsMenu());
		assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void repeatCyclesAndIsKept()
	{
		Host host = new Host();
		ActivityController<Audio600804> controller = launched(host);
		Audio600804 activity = controller.get();
		ImageView indicator = activity.findViewById(R.id.indicator_repeat);

		// Each click moves to the next mode, from off to one, then to all, then back to off, with
		// a toast and an icon for each.
		indicator.performClick();
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
		indicator.performClick();
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
		indicator.performClick();
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		android.graphics.ColorFilter off = indicator.getColorFilter();

		// The menu sets repeat-all directly, without cycling through the indicator.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertTrue(!off.equals(indicator.getColorFilter()));
		controller.pause().stop().destroy();
		Audio600804 again = launched(host).get();
		again.onPrepareOptionsMenu(shadowOf(again).getOptionsMenu());
		assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void goesToTheCurrentTrack()
	{
		Host host = new Host();
		Audio600804 activity = launched(host).get();
		// Before anything has played, going to the current track only shows a toast.
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Clicking row 4 makes it the current track; settle lets that take effect.
		recycler.findViewHolderForAdapterPosition(4).itemView.performClick();
		host.settle();
		recycler.scrollToPosition(0);
		// Scrolled to the top with only 560 pixels of height, row 4 is off-screen, as the next
		// assert checks.
		layout(activity, 560);
		LinearLayoutManager manager = (LinearLayoutManager)recycler.getLayoutManager();
		assertTrue(manager.findLastVisibleItemPosition() < 4);
		// The toasts are cleared so the final count shows that going to the track raised none.
		ShadowToast.reset();
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		// A second layout pass applies the scroll that the menu asked for.
		layout(activity, 560);
		assertEquals(4, manager.findLastVisibleItemPosition());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void sharesTheScreenOrARowsTrack()
	{
		Host host = new Host();
		Audio600804 activity = launched(host).get();
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Listening to Radio and Tracks", share.getStringExtra(Intent.EXTRA_TEXT));

		// Share for row 1 sends its title and url, rather than the screen's title.
		host.pick(activity, 1, 4);
		assertEquals("Listening to Evening Tone http://localhost:18080/tracks/evening_tone.wav",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aRecreatedScreenKeepsItsTrackInfoAndStatus()
	{
		Host host = new Host();
		ActivityController<Audio600804> controller = launched(host);
		Audio600804 activity = controller.get();
		// Metadata is keyed by the exact url, so the info dialog for row 1 shows the artist "Ann".
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(org.robolectric.shadows.util.DataSource.toDataSource(
				"http://localhost:18080/tracks/evening_tone.wav"), android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		// Entry 6 opens track info for row 1.
		host.pick(activity, 1, 6);
		assertTrue(host.until(() -> activity.showingTrackInfo));
		android.view.View scroll = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		// A 20-pixel-high viewport gives the dialog's scroll view room to scroll down to 40.
		scroll.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
		scroll.layout(0, 0, 400, 20);
		scroll.scrollTo(0, 40);

		// Replaces the activity with a new instance that receives the old one's saved state.
		controller.recreate();
		host.settle();
		Audio600804 again = controller.get();
		// The new activity reopens the info dialog and keeps the scroll offset of 40.
		assertTrue(again != activity && again.showingTrackInfo);
		assertEquals(40, again.trackInfoScrollY);
		TextView title = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
		assertEquals("Evening Tone", title.getText().toString());
		TextView artist = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
		assertEquals("Ann", artist.getText().toString());
		// Opening track info does not start playback, so the player line still shows no track.
		assertEquals("No track", text(again, R.id.track_title));
	}
}
