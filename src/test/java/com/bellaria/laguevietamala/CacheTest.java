/*
 * Exercises downloading, cancelling, deleting and saving cached tracks by driving Audio600804's
 * row context menu and AudioCacheService directly. Every test calls launch first, which fills the
 * shared controller, activity and cache fields, and the later steps read those fields. offered
 * reads which download groups a row's menu shows. nextStarted takes queued service intents that
 * Host has not delivered. inForeground reads the cache service's foreground state from its shadow.
 * Host.until is used wherever work ends on another thread, since a single settle does not wait for
 * it.
 */
package com.bellaria.laguevietamala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import shoutcast.StreamServer;

/**
 * The row menu's download items through Audio600804, and the cache map kept in its files.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
	static final String TONE = "http://localhost:18080/tracks/evening_tone.wav";
	static final String OTHER = "http://localhost:18080/tracks/other_tone.wav";
	/**
	 * Prefix of the cache service's actions; SAVE_CACHE, LOAD_CACHE and DOWNLOAD are appended to
	 * it to build the intents the tests send.
	 */
	static final String ACTION = "com.bellaria.laguevietamala.AudioCache.action.";
	/**
	 * Group ids of the row menu's download items; offered keeps only items in these groups, so
	 * every other row item is ignored.
	 */
	static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, DELETE = 19;

	/**
	 * JUnit builds a new instance for each test, so each test gets a new Host, and the static
	 * resets in its constructor run before every test.
	 */
	final Host host = new Host();
	ActivityController<Audio600804> controller;
	Audio600804 activity;
	AudioCacheService cache;

	/**
	 * The wait needs both the row 1 header "Evening Tone" (the playlist is on screen) and
	 * currentFile equal to audio_cache.dat. Only then do tests start with the screen's own cache
	 * file open.
	 */
	void launch()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = host.launch();
		activity = controller.get();
		cache = host.service(AudioCacheService.class);
		assertTrue(host.until(() -> "Evening Tone".equals(String.valueOf(Host.rowMenu(activity, 1).getHeaderTitle()))
				&& "audio_cache.dat".equals(cache.currentFile)));
	}

	/**
	 * The download items the row menu offers.
	 */
	List<Integer> offered(int position)
	{
		// Keeps menu order, so callers compare ordered lists, for example DOWNLOAD before
		// DOWNLOAD_AND_PLAY.
		List<Integer> groups = new ArrayList<>();
		ContextMenuBuilder menu = Host.rowMenu(activity, position);
		for (int i = 0; i < menu.size(); i++)
			if (List.of(DOWNLOAD_AND_PLAY, DOWNLOAD, CANCEL, DELETE).contains(menu.getItem(i).getGroupId()))
				groups.add(menu.getItem(i).getGroupId());
		return groups;
	}

	Intent nextStarted()
	{
		// Robolectric removes the intent it returns, so each call yields the next queued start, or
		// null once none is left.
		return shadowOf(host.app).getNextStartedService();
	}

	boolean inForeground()
	{
		// Foreground means a notification was posted through startForeground and stopForeground
		// has not been called since.
		return shadowOf(cache).getLastForegroundNotification() != null && !shadowOf(cache).isForegroundStopped();
	}

	@Test
	public void downloadsTheTrackThenDeletesIt()
	{
		launch();
		// A track that is not cached offers both download items; once it is downloaded, the menu
		// offers only DELETE.
		assertEquals(List.of(DOWNLOAD, DOWNLOAD_AND_PLAY), offered(1));
		assertTrue(host.pick(activity, 1, DOWNLOAD));
		assertTrue(host.until(() -> cache.isDownloaded(TONE)));
		// The cached file is named after the URL's last segment and sits in the map's directory.
		File file = new File(cache.getPath(TONE));
		assertEquals(new File(cache.cacheMap.getDirectory(), "evening_tone.wav"), file);
		assertEquals(8044, file.length());
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(TONE).status);
		assertEquals(List.of(DELETE), offered(1));
		// Coming back, the screen's sync finds the file in the cache directory and keeps the mark.
		controller.stop().start();
		// The activity's sync task is read by reflection, and the check waits for it to finish, so
		// the mark below is the one that survived the sync.
		assertTrue(host.until(() -> ((AsyncTask<?, ?, ?>)ReflectionHelpers.getField(activity, "syncTask")).getStatus() == AsyncTask.Status.FINISHED));
		assertTrue(cache.isDownloaded(TONE));
		// Lays out the list so that the row's view holder exists before its status text is read.
		ScreenTest.layout(activity);
		assertEquals("Downloaded", PlayerTest.status(activity, 1));

		assertTrue(host.pick(activity, 1, DELETE));
		// Deleting must clear both the file on disk and the map's downloaded mark.
		assertTrue(host.until(() -> !file.exists() && !cache.isDownloaded(TONE)));
		assertEquals(List.of(DOWNLOAD, DOWNLOAD_AND_PLAY), offered(1));
	}

	@Test
	public void downloadsTheTrackAndPlaysIt()
	{
		launch();
		assertTrue(host.pick(activity, 1, DOWNLOAD_AND_PLAY));
		AudioService player = host.service(AudioService.class);
		// Playback begins only after the file is cached, so the wait checks both conditions.
		assertTrue(host.until(() -> cache.isDownloaded(TONE) && player.isPlaying()));
		assertEquals(TONE, player.getCurrentItem().url);
	}

	@Test
	public void cancelsARunningDownload()
	{
		// The live stream never ends, so its download runs until it is cancelled. Its download
		// starts on the downloader's worker thread without the Host waiting for it to end.
		launch();
		String live = "http://localhost:18080/live";
		int row = 2;
		// download queues a start intent for FileDownloader. Calling onStartCommand on it directly
		// skips Host.deliver's idling of the service looper, which could not return while the
		// endless stream is still downloading.
		cache.download(live);
		host.service(FileDownloader.class).onStartCommand(nextStarted(), 0, 1);
		// Waits for bytes on disk, so the cancel hits a download that is running rather than one
		// still queued.
		assertTrue(host.until(() -> cache.getItem(live).status == CacheItem.Status.DOWNLOADING
				&& new File(cache.getPath(live)).length() > 0));
		assertEquals(List.of(CANCEL), offered(row));

		assertTrue(host.pick(activity, row, CANCEL));
		assertTrue(host.until(() -> cache.getItem(live).status == CacheItem.Status.CANCELLED));
		// A cancel removes the partial file and, with no other download active, ends the
		// foreground.
		assertFalse(new File(cache.getPath(live)).exists());
		assertFalse(inForeground());
	}

	@Test
	public void keepsTheCacheMapInItsFiles() throws Exception
	{
		// The screen's own cache file is merged into the shared map once, then deleted and marked.
		AudioCacheMap own = new AudioCacheMap(null);
		own.setPath(OTHER, "/sdcard/other_tone.wav");
		own.setDownloaded(OTHER, true);
		own.save(host.app, "Audio600804_cache.dat");
		launch();
		File ownFile = host.app.getFileStreamPath("Audio600804_cache.dat");
		assertTrue(host.until(() -> cache.isDownloaded(OTHER) && !ownFile.exists()));
		assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio600804_cache.dat"));
		// A new copy written after the file has been marked is not merged on the next start, and
		// it stays on disk.
		String again = "http://localhost:18080/tracks/again.wav";
		own.setDownloaded(again, true);
		own.save(host.app, "Audio600804_cache.dat");
		controller.stop().start();
		host.settle();
		assertFalse(cache.isInCache(again));
		assertTrue(ownFile.exists());

		// SAVE_CACHE writes the current map; LOAD_CACHE reads it back.
		File saved = host.app.getFileStreamPath("audio_cache.dat");
		// Launching alone writes no audio_cache.dat; only the SAVE_CACHE below creates it.
		assertFalse(saved.exists());
		host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class));
		assertTrue(host.until(saved::exists));
		// In-memory edits made after the save: OTHER loses its mark and again is given READY.
		// LOAD_CACHE then restores OTHER from the file, and again, which the file lacks, survives.
		cache.setKept(OTHER, false);
		cache.setStatus(again, CacheItem.Status.READY);
		host.app.startService(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class));
		// The file's entries win, and the map keeps the ones the file lacks.
		assertTrue(host.until(() -> cache.isDownloaded(OTHER)));
		assertEquals("/sdcard/other_tone.wav", cache.getPath(OTHER));
		assertTrue(cache.isInCache(again));
	}

	@Test
	public void staysInTheForegroundWhileDownloadsAreActive()
	{
		launch();
		cache.download(TONE);
		cache.download(OTHER);
		// Asking again for a URL already queued still returns true but queues no third intent, as
		// the null from nextStarted below shows.
		assertTrue(cache.download(TONE));
		Intent first = nextStarted(), second = nextStarted();
		assertNull(nextStarted());
		// The foreground starts as soon as downloads are queued, before any of them is delivered.
		assertTrue(inForeground());

		host.deliver(first);
		// Runs the main looper so that results posted by the download are handled before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cache.isDownloaded(TONE));
		// One download is still pending, so the service stays in the foreground.
		assertTrue(inForeground());
		assertNull(nextStarted());

		host.deliver(second);
		shadowOf(Looper.getMainLooper()).idle();
		// The last download to finish takes the service out of the foreground.
		assertFalse(inForeground());
		// Leaving the foreground saves the changes.
		assertTrue(host.until(() -> host.app.getFileStreamPath("audio_cache.dat").exists()));
	}

	@Test
	public void aResultAfterAFileSwitchGoesToItsOwnFile() throws Exception
	{
		launch();
		cache.download(TONE);
		// The download is queued against audio_cache.dat and switchFile then opens other.dat. When
		// settle delivers the download, its result is written to the old file and not to the
		// current map.
		cache.switchFile("other.dat", true);
		host.settle();
		assertFalse(cache.isInCache(TONE));
		assertTrue(host.until(() -> host.app.getFileStreamPath("audio_cache.dat").exists()));
		assertTrue(AudioCacheMap.load(host.app, "audio_cache.dat").isDownloaded(TONE));
		assertFalse(inForeground());
		AudioCacheUpdater updater = host.service(AudioCacheUpdater.class);
		// After the switch, AudioCacheUpdater holds the download notification id as its foreground
		// notification.
		assertEquals(R.id.audio_download_notification, shadowOf(updater).getLastForegroundNotificationId());

		// Coming back, the screen saves and closes the other file and reopens its own.
		AudioCacheMap otherMap = cache.cacheMap;
		// Gives the other map an entry, so saving it on close is visible in other.dat.
		cache.setStatus(OTHER, CacheItem.Status.READY);
		controller.stop().start();
		assertTrue(host.until(() -> "audio_cache.dat".equals(cache.currentFile) && cache.isDownloaded(TONE)));
		assertTrue(AudioCacheMap.load(host.app, "other.dat").contains(OTHER));
		// The closed map loses its status listener, so it stops reporting to the screen.
		assertNull(otherMap.statusListener);
	}

	@Test
	public void fetchesNothingItNeedNot()
	{
		// Offline nothing is queued.
		launch();
		ConnectivityManager connectivity = (ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, pick still finds the item and returns true, but nothing is
		// queued.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertTrue(host.pick(activity, 1, DOWNLOAD));
		assertFalse(cache.isInCache(TONE));
		assertFalse(inForeground());

		// A cached file is not fetched again.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		assertTrue(host.pick(activity, 1, DOWNLOAD));
		assertTrue(host.until(() -> cache.isDownloaded(TONE)));
		// Request count taken after the first download. A DOWNLOAD intent for the cached URL must
		// make no further request, and the item ends with status READY without entering the
		// foreground.
		int requests = StreamServer.requests("/tracks/evening_tone.wav");
		host.app.startService(new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class)
				.putExtra("com.bellaria.laguevietamala.extra.FROM_URI", TONE));
		host.settle();
		assertEquals(requests, StreamServer.requests("/tracks/evening_tone.wav"));
		assertEquals(CacheItem.Status.READY, cache.getItem(TONE).status);
		assertFalse(inForeground());

		// A page or a missing file is refused with a message and leaves no file.
		List<Intent> errors = host.heard("com.bellaria.laguevietamala.AudioCache.broadcast.ERROR");
		String page = "http://localhost:18080/7.html", missing = "http://localhost:18080/tracks/missing.mp3";
		cache.download(page);
		cache.download(missing);
		// Waits only on missing, the later of the two, since the page's error arrives before it.
		assertTrue(host.until(() -> cache.getItem(missing).status == CacheItem.Status.ERROR));
		assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
		assertEquals("Unacceptable content type text/html", errors.get(0).getStringExtra("com.bellaria.laguevietamala.extra.ERROR_MESSAGE"));
		assertEquals("HTTP 404 Not Found", errors.get(1).getStringExtra("com.bellaria.laguevietamala.extra.ERROR_MESSAGE"));
		assertFalse(new File(cache.getPath(page)).exists());
	}
}
