/*
 * Robolectric tests that drive AudioService through host. Intents go in through host.deliver, time
 * moves forward with host.advance, and broadcasts are collected with host.heard. Playlists are
 * built from file names, so each track gets a predictable type and title, and ShadowMediaPlayer
 * supplies track lengths and scheduled errors. The tests cover what happens at a track's end under
 * each repeat mode, retries after playback errors, playlists that reach the service by id with a
 * load intent, and pausing and resuming on audio focus changes.
 */
package com.bellaria.laguevietamala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataOutputStream;
import java.util.Collections;
import java.util.List;

/**
 * The service's rules: the end of a track, errors, playlist hand-over and audio focus.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * BELL has no http prefix, so playlist() types it as an asset; TONE is typed remote.
	 */
	private static final String BELL = "morning_bell.wav";
	private static final String TONE = "http://localhost:18080/tracks/evening_tone.wav";

	private Host host;
	private AudioService service;

	@Before
	public void create()
	{
		// A fresh host and service are made before every test.
		host = new Host();
		service = host.service(AudioService.class);
	}

	/**
	 * A playlist of the given files, titled "A", "B", ... and typed by their names.
	 */
	private Playlist playlist(String path, String... files)
	{
		String[] titles = new String[files.length];
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++)
		{
			// E.g. index 1 gets "B".
			titles[i] = String.valueOf((char)('A' + i));
			types[i] = files[i].startsWith("http") ? "remote" : "asset";
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		builder.path = path;
		builder.origin = Playlist.PlaylistBuilder.Origin.RESOURCES;
		// The third array is left all null.
		return builder.addTracks(files, titles, new String[files.length], types).build();
	}

	private Intent intent(String action)
	{
		return new Intent("com.bellaria.laguevietamala.audio.action." + action, null, host.app, AudioService.class);
	}

	private void play(int index)
	{
		// settle lets the play request finish before the test asserts.
		host.deliver(intent("PLAY").putExtra("com.bellaria.laguevietamala.extra.TRACK_INDEX", index));
		host.settle();
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode()
	{
		Playlist playlist = playlist("Audio600804/test", BELL, TONE);
		service.setPlaylist(playlist);
		play(1);
		// Index 1 is the last track; with the repeat mode not yet set, its end stops playback and
		// leaves the index at 1.
		host.advance(Host.TRACK_MS + 100);
		assertTrue(service.isStopped());
		assertEquals(1, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(1);
		host.advance(Host.TRACK_MS + 100);
		// ALL_TRACKS wraps from the last track to index 0, titled "A".
		assertTrue(service.isPlaying());
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("A", service.getNowPlayingText());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		host.advance(Host.TRACK_MS + 100);
		assertTrue(service.isPlaying());
		assertEquals(0, playlist.getCurrentIndex());
		// ONE_TRACK restarts index 0, so the position is back under one second.
		assertTrue(service.getCurrentPosition() < 1000);
	}

	@Test
	public void failuresAreRetriedThenReported()
	{
		List<Intent> errors = host.heard("com.bellaria.laguevietamala.broadcast.ERROR");
		// Every track reports length TRACK_MS and an error 300 ms in, so each 350 ms step passes
		// one error.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, 0);
			info.scheduleErrorAtOffset(300, 1, 0);
			return info;
		});
		Playlist playlist = playlist("Audio600804/test", TONE, "missing.wav");
		service.setPlaylist(playlist);
		play(0);
		for (int retry = 1; retry <= AudioService.MAX_RETRIES; retry++)
		{
			host.advance(350);
			// Each error is retried while playback continues, and retryCount counts up to
			// MAX_RETRIES.
			assertEquals(retry, service.retryCount);
			assertTrue(service.isPlaying());
		}
		// One more error beyond MAX_RETRIES stops playback and sends a single ERROR broadcast
		// naming the track's title.
		host.advance(350);
		assertTrue(service.isStopped());
		assertEquals(1, errors.size());
		assertEquals("Unable to play A", errors.get(0).getStringExtra("com.bellaria.laguevietamala.extra.ERROR_MESSAGE"));

		// An asset that cannot be opened fails at once.
		play(1);
		assertTrue(service.isStopped());
		// The list keeps every broadcast, so this one is at index 1.
		assertEquals("Unable to play B", errors.get(1).getStringExtra("com.bellaria.laguevietamala.extra.ERROR_MESSAGE"));
	}

	@Test
	public void playlistsReachTheServiceByTheirId() throws Exception
	{
		service.setPlaylist(playlist("Audio600804/test", BELL));
		Playlist other = playlist("Audio600804/other", BELL, TONE);
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("other.json", Context.MODE_PRIVATE)))
		{
			// Saved as other.json in the app's private files, the name the load intent is created
			// with.
			new Playlist.Store(other).save(out);
		}
		Intent load = Audio600804_PlaylistManager.createLoadIntent(host.app, "other.json");
		host.deliver(intent("PLAY").putExtra("com.bellaria.laguevietamala.extra.TRACK_INDEX", 1)
				.putExtra("com.bellaria.laguevietamala.extra.PLAYLIST_ID", other.id)
				.putExtra("com.bellaria.laguevietamala.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
		// The requested id is not the service's playlist, so nothing plays until the load intent
		// has brought it in.
		assertTrue(service.isStopped());
		assertTrue(host.until(() -> service.isPlaying()));
		assertEquals(other.id, service.getPlaylist().id);
		// Index 1 of the other playlist is titled "B".
		assertEquals("B", service.getNowPlayingText());

		// A new instance of the same playlist keeps the track playing current; another is ignored.
		Playlist reordered = playlist("Audio600804/other", BELL, TONE);
		// Reversing the list moves the playing track, TONE, from index 1 to 0.
		Collections.reverse(reordered.items);
		AudioService.onPlaylistExpanded(reordered);
		// A playlist built from another path, which the service ignores.
		AudioService.onPlaylistLoaded(playlist("Audio600804/third", TONE));
		host.settle();
		assertSame(reordered, service.getPlaylist());
		assertEquals(0, reordered.getCurrentIndex());
		// The new instance also takes over the Playing state.
		assertEquals(AudioService.State.Playing, reordered.playerState);
	}

	@Test
	public void aShortFocusLossResumesUnlessTheUserActs()
	{
		service.setPlaylist(playlist("Audio600804/test", BELL));
		play(0);
		AudioManager audioManager = (AudioManager)host.app.getSystemService(Context.AUDIO_SERVICE);
		// The listener of the service's last audio focus request.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// With auto-resume turned off during the pause, regaining focus leaves playback paused.
		service.setAutoResume(false);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
	}
}
