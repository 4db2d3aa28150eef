/*
 * Robolectric tests of the track info dialog opened from a row's context menu. ask picks "Track
 * info" for a row found by its title and expects a progress dialog. shown waits for that dialog to
 * be replaced and reads the chosen texts, counting hidden views as empty. The activity's
 * pendingTask tells which task was started: FetchTrackInfoTask for a stream, AssetTrackInfoTask or
 * RemoteTrackInfoTask for tracks, or none. lastBad7Html holds the stream url whose status page
 * failed, so the status is not asked for again. The stream tests check the status fetched from
 * /7.html against StreamServer's live counts, and one test feeds FetchTrackInfoTask.load pages
 * from a local HttpServer.
 */
package com.bellaria.laguevietamala;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shoutcast.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	Host host;
	Audio600804 activity;

	@Before
	public void launch()
	{
		host = new Host();
		activity = host.launch().get();
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		assertTrue(host.until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 2));
	}

	/**
	 * Picks Track info in the menu of the row with the title: the progress dialog shows.
	 */
	void ask(String title)
	{
		// The loop has no end condition and walks rows from 0 until a menu header matches, so the
		// title must be in the playlist.
		for (int position = 0; ; position++)
		{
			ContextMenuBuilder menu = Host.rowMenu(activity, position);
			if (title.equals(menu.getHeaderTitle().toString()))
			{
				// "Track info" is expected to be the first item in the row's menu.
				MenuItem item = menu.getItem(0);
				assertEquals("Track info", item.getTitle().toString());
				activity.onContextItemSelected(item);
				assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
				return;
			}
		}
	}

	/**
	 * Waits for the info dialog: its title, stream status and description, "" for a hidden one.
	 */
	String[] shown()
	{
		return shown(R.id.title_text, R.id.shoutcast_text, R.id.description_text);
	}

	/**
	 * Waits for the info dialog: the texts of these views, "" for a hidden one.
	 */
	String[] shown(int... ids)
	{
		// Ends when the latest dialog is no longer the progress dialog, that is, once the info
		// dialog has replaced it.
		assertTrue(host.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String[] texts = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			TextView view = dialog.findViewById(ids[i]);
			// A hidden view counts as "", so a whole result can be compared to one array.
			texts[i] = view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
		}
		// Robolectric prepares a managed dialog only when it creates it (a device does on every
		// show), so the next ask needs a new one.
		activity.removeDialog(2);
		return texts;
	}

	@Test
	public void liveStreamShowsTheServersStatusUnderItsTitle() throws Exception
	{
		// A listener of our own, so the counts are not all zero.
		HttpURLConnection listener = (HttpURLConnection)new URL("http://localhost:" + StreamServer.PORT + "/live").openConnection();
		try
		{
			// Reading from /live makes StreamServer count this connection, raising the current
			// listener count to at least 1.
			listener.getInputStream().read(new byte[100]);
			// Counted before the ask, so the check after it proves exactly one fetch of the status
			// page.
			int asked = StreamServer.requests("/7.html");
			ask("Live Radio");
			String[] shown = shown();
			assertEquals(asked + 1, StreamServer.requests("/7.html"));
			// The song title holds a comma.
			assertEquals("Live Radio\n\n" + StreamServer.song, shown[0]);
			// Exactly one unique listener is expected because every connection comes from
			// localhost. The peak may be above the current count if other listeners came and went.
			Matcher status = Pattern.compile("Stream is online\nListeners: (\\d+) \\(1 unique\\)\nPeak listeners: (\\d+)\n"
					+ "Max listeners: " + StreamServer.MAX_LISTENERS + "\nBitrate: " + StreamServer.BITRATE + " kbps").matcher(shown[1]);
			assertTrue(shown[1], status.matches());
			assertEquals(StreamServer.listeners(), Integer.parseInt(status.group(1)));
			assertTrue(Integer.parseInt(status.group(2)) >= StreamServer.listeners());
			assertEquals("The station, live", shown[2]);
		}
		finally
		{
			listener.disconnect();
		}
	}

	@Test
	public void streamWithoutStatusShowsItsTitleOnlyAndIsNotAskedAgain() throws Exception
	{
		// Binding port 0 gives a free port, which is then closed, so nothing answers there and the
		// status fetch fails.
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		// Reads the private currentPlaylist field by reflection; item 2 is the live stream,
		// redirected here to the dead port.
		Playlist playlist = ReflectionHelpers.getField(activity, "currentPlaylist");
		AudioItem live = playlist.getItem(2);
		assertEquals("Live Radio", live.title);
		live.url = "http://localhost:" + port + "/live";

		ask("Live Radio");
		assertTrue(activity.pendingTask instanceof FetchTrackInfoTask);
		assertArrayEquals(new String[] { "Live Radio", "", "The station, live" }, shown());
		// The failing url is remembered in lastBad7Html.
		assertEquals(live.url, activity.lastBad7Html);

		ask("Live Radio");
		// The second ask starts no task because the url is the remembered failing one, yet the
		// dialog still shows the title and description.
		assertNull(activity.pendingTask);
		assertArrayEquals(new String[] { "Live Radio", "", "The station, live" }, shown());
	}

	@Test
	public void readsTheStatusLineAndNothingElse() throws Exception
	{
		// A one-element array, so the handler lambda sees the page each case sets.
		String[] page = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
			// An empty page gives 404 with length -1, meaning no body.
			exchange.sendResponseHeaders(page[0].isEmpty() ? 404 : 200, page[0].isEmpty() ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			String url = "http://localhost:" + server.getAddress().getPort() + "/stream?id=1";
			// The six numbers are, in order, current listeners, status, peak, max, unique and
			// bitrate. Everything after the sixth comma is the song, so here 2, 0, 5, 32, 4 and
			// 64, then "Song, Two".
			page[0] = "<HTML><BODY>2,0,5,32,4,64,Song, Two</BODY></HTML>";
			// Called directly with no activity. The url's path is /stream, but only /7.html on the
			// same host and port answers, so load must fetch that page.
			LoadResult result = (LoadResult)new FetchTrackInfoTask(null).load(url);
			assertArrayEquals(new int[] { 2, 0, 5, 32, 4, 64 }, new int[] { result.currentListeners, result.streamStatus,
					result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate });
			assertEquals("Song, Two", result.getSongTitle());

			// Each of these must give null: a 404, text without body tags, a body that is not the
			// comma list, and a bitrate of "64k" that is not a number.
			for (String other : new String[] { "", "2,1,5,32,4,64,Song", "<html><body>Not here</body></html>",
					"<html><body>2,1,5,32,4,64k,Song</body></html>" })
			{
				page[0] = other;
				assertNull(other, new FetchTrackInfoTask(null).load(url));
			}
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void assetAndRemoteTracksShowTheirTitleAndDescription()
	{
		ask("Morning Bell");
		// An asset row starts AssetTrackInfoTask, and a remote track starts RemoteTrackInfoTask.
		assertTrue(activity.pendingTask instanceof AssetTrackInfoTask);
		assertArrayEquals(new String[] { "Morning Bell", "", "A short bell that comes with the app" }, shown());

		ask("Evening Tone");
		assertTrue(activity.pendingTask instanceof RemoteTrackInfoTask);
		assertArrayEquals(new String[] { "Evening Tone", "", "A tone from the stream server" }, shown());
	}

	@Test
	public void aTaggedTrackShowsItsArtistAlbumAndYear()
	{
		// The metadata must be registered under the exact url of row 1's track.
		DataSource source = DataSource.toDataSource("http://localhost:" + StreamServer.PORT + "/tracks/evening_tone.wav");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		ask("Evening Tone");
		assertArrayEquals(new String[] { "Ann", "Dawn", "2024" }, shown(R.id.artist_text, R.id.album_text, R.id.year_text));
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_heading).getVisibility());
		// The task is cleared once its result is shown.
		assertNull(activity.pendingTask);
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheTask()
	{
		// The task waits here, so the cancel comes before it runs.
		List<Runnable> held = new ArrayList<>();
		// Background work is queued in held instead of running, until the test runs it itself.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ask("Live Radio");
		PendingTask task = activity.pendingTask;
		// Cancelling the progress dialog must cancel the task and clear pendingTask.
		ShadowDialog.getLatestDialog().cancel();
		host.settle();
		assertTrue(task.isCancelled());
		assertNull(activity.pendingTask);

		// The held task runs after the cancel, and no info dialog may then appear.
		held.forEach(Runnable::run);
		host.settle();
		assertFalse(activity.showingTrackInfo);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
