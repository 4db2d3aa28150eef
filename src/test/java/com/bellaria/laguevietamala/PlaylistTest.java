/*
 * Tests Playlist and its builder without a running activity. Playlists of numbered asset tracks
 * check next and previous, both in order and with a given shuffleOrder. A local HTTP server serves
 * an M3U list, which checks how the builder expands playlist links. A CookieHandler is used to
 * cancel a build while its first fetch is under way.
 */
package com.bellaria.laguevietamala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import shoutcast.StreamServer;

/**
 * The playlist's rules: play order at both ends, shuffle and expansion.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	static final String PATH = "Audio600804/playlist_1041903_875146_600804";
	final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown()
	{
		CookieHandler.setDefault(null);
	}

	static Playlist playlist(int count)
	{
		// Each track i has file ti.wav, title Ti, an empty description and type asset.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(PATH, 0);
		for (int i = 0; i < count; i++)
			builder.addTracks(new String[] { "t" + i + ".wav" }, new String[] { "T" + i }, new String[] { "" }, new String[] { "asset" });
		return builder.build();
	}

	@Test
	public void nextAndPreviousWrapAtBothEnds()
	{
		Playlist p = playlist(3);
		// On a new playlist, next lands on index 0; previous from 0 wraps to the last index, and
		// next from the last wraps back to 0.
		assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, p.getCurrentIndex());

		Playlist empty = playlist(0);
		// An empty playlist refuses both moves and has no current item.
		assertFalse(empty.next(Playlist.AdvanceMode.MANUAL));
		assertFalse(empty.previous());
		assertNull(empty.getCurrentItem());
	}

	@Test
	public void shuffleFollowsShuffleOrder()
	{
		Playlist p = playlist(6);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// A shuffle order whose length differs from the playlist's is replaced on next with an
		// order covering all six indices.
		p.shuffleOrder = Arrays.asList(1, 2);
		assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
		List<Integer> order = new ArrayList<Integer>(p.shuffleOrder);
		Collections.sort(order);
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), order);

		p.shuffleOrder = Arrays.asList(4, 0, 5, 1, 3, 2);
		p.setCurrentIndex(-1);
		List<Integer> played = new ArrayList<Integer>();
		// From index -1, automatic next walks the shuffle order and returns false after its last
		// entry, which ends the loop.
		while (p.next(Playlist.AdvanceMode.AUTOMATIC))
			played.add(p.getCurrentIndex());
		assertEquals(p.shuffleOrder, played);
		assertTrue(p.previous());
		// previous from 2, the last entry, steps back to 3, the entry before it in the shuffle
		// order.
		assertEquals(3, p.getCurrentIndex());
	}

	@Test
	public void expandingPutsTheListedStreamsInPlaceOfEachLink() throws IOException
	{
		StreamServer.ensureStarted();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			// Two streams: the first titled by #EXTINF, the second with no title.
			byte[] body = "#EXTM3U\n#EXTINF:-1,Station A\nhttp://a.example/1\n\nhttp://a.example/2\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		try
		{
			String m3u = "http://localhost:" + server.getAddress().getPort() + "/list.m3u";
			// The third link names a path on the stream server that adds no rows to the expanded
			// playlist.
			String[] files = { "bell.wav", m3u, "http://localhost:" + StreamServer.PORT + "/none.pls" };
			String[] titles = { "Bell", "List", "None" };
			String[] descriptions = { "b", "From the list", "n" };
			String[] types = { "asset", "playlist", "playlist" };

			Playlist expanded = new Playlist.PlaylistBuilder(PATH, 2).addTracks(files, titles, descriptions, types).build();
			// Each link's streams replace it and take on the link's description. A stream without
			// an #EXTINF title is titled by its URL.
			assertEquals("[Bell b ASSET, Station A From the list STREAM, http://a.example/2 From the list STREAM]", describe(expanded));
			assertTrue(expanded.items.get(1).type.isLiveStream() && expanded.expandable);

			Playlist.PlaylistBuilder resources = new Playlist.PlaylistBuilder(context);
			resources.path = PATH;
			resources.origin = Playlist.PlaylistBuilder.Origin.RESOURCES;
			// With the RESOURCES origin, entries are kept as listed and nothing is fetched, yet
			// isSameAs still counts this playlist as the same as the expanded one.
			Playlist asTheyAre = resources.addTracks(files, titles, descriptions, types).build();
			assertEquals("[Bell b ASSET, List From the list PLAYLIST, None n PLAYLIST]", describe(asTheyAre));
			assertTrue(asTheyAre.isSameAs(expanded));
		}
		finally
		{
			server.stop(0);
		}

		// A cancel during the first link's fetch stops the build before the second link.
		final AtomicReference<Playlist.PlaylistBuilder> building = new AtomicReference<Playlist.PlaylistBuilder>();
		CookieHandler.setDefault(new CookieHandler()
		{
			@Override
			public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers)
			{
				// Runs when the first link's request is made, so the cancel lands during that
				// fetch.
				building.get().cancel();
				return Collections.emptyMap();
			}

			@Override
			public void put(URI uri, Map<String, List<String>> headers)
			{
			}
		});
		int fetches = StreamServer.requests("/radio.pls");
		String pls = "http://localhost:" + StreamServer.PORT + "/radio.pls";
		building.set(new Playlist.PlaylistBuilder(PATH, 0).addTracks(new String[] { pls, pls }, new String[] { "1", "2" }, new String[] { "", "" }, new String[] { "playlist", "playlist" }));
		assertNull(building.get().build());
		assertEquals(Playlist.PlaylistBuilder.Status.CANCELLED, building.get().status);
		// Only the first link was requested.
		assertEquals(fetches + 1, StreamServer.requests("/radio.pls"));
	}

	static String describe(Playlist p)
	{
		List<String> rows = new ArrayList<String>();
		// One row per item: title, description and type.
		for (AudioItem item : p.items)
			rows.add(item.title + " " + item.description + " " + item.type);
		return rows.toString();
	}
}
