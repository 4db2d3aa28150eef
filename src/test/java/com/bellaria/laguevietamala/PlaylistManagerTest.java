/*
 * Checks the broadcasts the playlist manager sends, the rows the screen shows and the fetch counts
 * for each of its tasks. setUp resets the static current playlist and registers a listener for the
 * manager's broadcasts on the new Host's broadcast manager. launch clears what was heard and waits
 * for PLAYLIST_SAVED. said turns the heard intents into short strings to compare. The cancel test
 * blocks the manager's HTTP fetch through a CookieHandler and delivers the manager's intents by
 * hand, to place a cancel in the middle of an expansion.
 */
package com.bellaria.laguevietamala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import shoutcast.StreamServer;

/**
 * The playlist manager's tasks as the activity starts them: load, expand, save, refresh, cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * The titles shown once the playlist links have been expanded, in row order.
	 */
	static final List<String> EXPANDED = Arrays.asList("Morning Bell", "Evening Tone", "Live Radio", "Live Station One", "Live Station Two");

	Host host;
	/**
	 * The manager's broadcasts, by name with the status they carry.
	 */
	List<Intent> heard;

	/**
	 * The manager's broadcasts heard so far: each action's last word and its status.
	 */
	List<String> said()
	{
		List<String> said = new ArrayList<>();
		// Copied first because the receiver may add while this loop runs.
		for (Intent intent : new ArrayList<>(heard))
		{
			String status = intent.getStringExtra(Audio600804_PlaylistManager.EXTRA_STATUS);
			// Keeps the text after the last dot and appends any status. For example, an action
			// ending in PLAYLIST_NOT_LOADED with status NOT_FOUND becomes "PLAYLIST_NOT_LOADED
			// NOT_FOUND".
			said.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
		}
		return said;
	}

	@Before
	public void setUp()
	{
		// Cleared so a playlist left by an earlier test does not count as loaded.
		Audio600804_PlaylistManager.setCurrentPlaylist(null);
		host = new Host();
		String broadcast = Audio600804_PlaylistManager.getActionPrefix() + "broadcast.";
		// Registered after new Host, whose constructor discards LocalBroadcastManager's instance;
		// registering earlier would attach to the discarded one.
		heard = host.heard(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED", broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
	}

	@After
	public void tearDown()
	{
		// The cancel test installs a CookieHandler that blocks on its path, and it must not affect
		// later tests.
		CookieHandler.setDefault(null);
	}

	static List<String> titles(Audio600804 activity)
	{
		PlaylistAdapter adapter = (PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<String>();
		// A missing adapter gives an empty list.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
			titles.add(adapter.playlist.getItem(i).title);
		return titles;
	}

	ActivityController<Audio600804> launch()
	{
		heard.clear();
		ActivityController<Audio600804> controller = host.launch();
		assertTrue(host.until(() -> said().contains("PLAYLIST_SAVED")));
		return controller;
	}

	Audio600804 launchAndSettle()
	{
		return launch().get();
	}

	@Test
	public void expandsAndSavesOnFirstLaunchThenLoadsTheSavedPlaylistUntilItIsStale()
	{
		// The server's request counts build up across tests, so only differences from this
		// baseline are compared.
		int fetches = StreamServer.requests("/radio.pls");
		ActivityController<Audio600804> first = launch();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), said());
		assertEquals(EXPANDED, titles(first.get()));
		assertEquals(fetches + 1, StreamServer.requests("/radio.pls"));
		assertTrue(host.app.getFileStreamPath("Audio600804_playlist.json").exists());
		first.pause().stop().destroy();
		host.settle();

		ActivityController<Audio600804> later = launch();
		// A saved, fresh playlist is loaded without fetching: the count stays at one.
		assertEquals("PLAYLIST_LOADED", said().get(0));
		assertEquals(EXPANDED, titles(later.get()));
		assertEquals(fetches + 1, StreamServer.requests("/radio.pls"));
		later.pause().stop().destroy();
		host.settle();

		// A playlist file modified 25 hours ago is stale, so the next launch reports STALE and
		// fetches again.
		assertTrue(host.app.getFileStreamPath("Audio600804_playlist.json").setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
		Audio600804 stale = launchAndSettle();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), said());
		assertEquals(EXPANDED, titles(stale));
		assertEquals(fetches + 2, StreamServer.requests("/radio.pls"));
	}

	@Test
	public void refreshShowsProgressAndExpandsAgain()
	{
		Audio600804 activity = launchAndSettle();
		int fetches = StreamServer.requests("/radio.pls");
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		assertFalse(MenuItemCompat.isActionViewExpanded(refresh));

		heard.clear();
		activity.onOptionsItemSelected(refresh);
		// The refresh item's expanded action view shows progress while the task runs and is
		// collapsed once the playlist is saved.
		assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
		assertTrue(host.until(() -> said().contains("PLAYLIST_SAVED")));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), said());
		assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
		assertEquals(fetches + 1, StreamServer.requests("/radio.pls"));
		assertEquals(EXPANDED, titles(activity));
	}

	@Test
	public void cancelDuringExpansionReportsCancelled() throws InterruptedException
	{
		Audio600804 activity = launchAndSettle();
		// Holds the manager's fetch of the stream playlist until the cancel has been sent.
		final CountDownLatch fetching = new CountDownLatch(1);
		final CountDownLatch cancelSent = new CountDownLatch(1);
		CookieHandler.setDefault(new CookieHandler()
		{
			@Override
			public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException
			{
				// HttpURLConnection asks the default CookieHandler before sending a request. Only
				// the playlist fetch is held, and every other request goes through.
				if (!uri.getPath().equals("/radio.pls"))
					return Collections.emptyMap();
				fetching.countDown();
				try
				{
					// The timeout lets the fetch continue after 10 s if the cancel is never
					// signalled, instead of hanging the test.
					cancelSent.await(10, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
					throw new IOException(e);
				}
				return Collections.emptyMap();
			}

			@Override
			public void put(URI uri, Map<String, List<String>> headers)
			{
			}
		});

		heard.clear();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The refresh's expand intent is taken from the queue and handed to the manager by hand,
		// so the fetch blocks on the manager's thread while the test goes on.
		Intent expand = shadowOf(host.app).getNextStartedService();
		assertEquals(Audio600804_PlaylistManager.ACTION_EXPAND, expand.getAction());
		Audio600804_PlaylistManager manager = host.service(Audio600804_PlaylistManager.class);
		manager.onStartCommand(expand, 0, 100);
		assertTrue(fetching.await(10, TimeUnit.SECONDS));
		// The manager reports EXPANDING while the fetch is held.
		assertEquals(PlaylistStatus.EXPANDING, Audio600804_PlaylistManager.getStatus(activity));
		manager.onStartCommand(new Intent(Audio600804_PlaylistManager.ACTION_CANCEL, null, host.app, Audio600804_PlaylistManager.class), 0, 101);
		cancelSent.countDown();

		assertTrue(host.until(() -> !heard.isEmpty()));
		// After the cancel, only the error is broadcast, with no EXPANDED or SAVED.
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), said());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio600804_PlaylistManager.getStatus(activity));
		// The rows already shown are kept.
		assertEquals(EXPANDED, titles(activity));
	}
}
