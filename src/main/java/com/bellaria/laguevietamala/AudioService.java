/*
 * A started and bindable service that owns one MediaPlayer at a time. Intents land in
 * onStartCommand, which routes PLAY, PAUSE, STOP, NEXT and PREVIOUS; a PLAY for a different
 * playlist waits until the playlist manager calls onPlaylistLoaded. play() releases the old
 * player, marks the index, broadcasts, goes foreground, takes audio focus and prepares
 * asynchronously. onPrepared then starts playback, onCompletion moves on through the playlist, and
 * onError retries before giving up. Every state change goes through setState, which mirrors it
 * into the playlist and broadcasts it.
 */
package com.bellaria.laguevietamala;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of its playlist with a MediaPlayer, moves through the playlist at the
 * end of each track, and tells the activity about every change through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum State { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PREFIX = "com.bellaria.laguevietamala.audio.action.";
	private static final String EXTRA_PREFIX = "com.bellaria.laguevietamala.extra.";
	private static final String BROADCAST_PREFIX = "com.bellaria.laguevietamala.broadcast.";
	private static final String CHANNEL_ID = "audio_player";
	/**
	 * Times a track that fails is prepared again before the error is reported.
	 */
	static final int MAX_RETRIES = 3;

	/**
	 * The running instance, which the playlist manager's calls reach.
	 */
	private static AudioService instance;

	/**
	 * Retries of a failing track; a track played to its end clears it.
	 */
	public int retryCount;

	private Playlist playlist;
	private AudioItem currentItem;
	private State state = State.Stopped;
	private MediaPlayer player;
	/**
	 * Set when a focus loss that is not lasting pauses playback, and cleared once focus returns,
	 * whether or not playback resumed.
	 */
	private boolean autoResume;
	private LocalBroadcastManager broadcastManager;
	private AudioManager audioManager;

	/**
	 * The playlist asked for by a PLAY of another playlist, and its track, until it is loaded.
	 */
	private String pendingPlaylistId;
	/**
	 * Meaningful only while pendingPlaylistId is non-null.
	 */
	private int pendingIndex;

	private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener()
	{
		@Override
		public void onAudioFocusChange(int focusChange)
		{
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
			{
				if (autoResume && state == State.Paused)
					resume();
				autoResume = false;
			}
			else if (state == State.Playing)
			{
				// A short loss resumes by itself when the focus comes back; a lasting one does not.
				pause();
				autoResume = (focusChange != AudioManager.AUDIOFOCUS_LOSS);
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Notification channels exist from API 26 on; buildNotification uses the same id.
		if (Build.VERSION.SDK_INT >= 26)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		// Cleared only if it still points here, so a newer instance that is already created is not
		// forgotten.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		// Comparing against the constant first means a null action cannot throw.
		if (getPlayAction().equals(action))
		{
			String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
			// A PLAY without a playlist id, or with the current playlist's id, plays from the
			// current playlist.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				// Another playlist: the manager loads it and onPlaylistLoaded() plays the track.
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
				if (loadIntent != null)
				{
					pendingPlaylistId = playlistId;
					pendingIndex = index;
					try
					{
						// The pending fields are set before sending, so they are in place whenever
						// onPlaylistLoaded runs.
						loadIntent.send();
					}
					catch (PendingIntent.CanceledException e)
					{
						// A cancelled load intent drops the request, so a later load of that
						// playlist does not start playing.
						pendingPlaylistId = null;
					}
				}
			}
			else
			{
				// The play button sends -1 when the list has no current track: the first plays.
				playOrResume(Math.max(index, 0));
			}
		}
		else if (getPauseAction().equals(action))
		{
			pause();
		}
		else if (getStopAction().equals(action))
		{
			stop();
		}
		else if (getNextAction().equals(action))
		{
			// NEXT and PREVIOUS act only when the playlist reports that it moved, and then play
			// the new current index from its start.
			if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL))
				play(playlist.getCurrentIndex());
		}
		else if (getPreviousAction().equals(action))
		{
			if (playlist != null && playlist.previous())
				play(playlist.getCurrentIndex());
		}
		// START_NOT_STICKY: a service the system kills is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// The new playlist learns the current state at once, since setState updates only the
		// playlist already held.
		if (playlist != null)
			playlist.playerState = state;
	}

	/**
	 * @param autoResume True to resume playback by itself when the audio focus lost for a while
	 *                   comes back.
	 */
	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	public State getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	/**
	 * @return True while the track is a live stream.
	 */
	public boolean isStreaming()
	{
		return currentItem != null && currentItem.type.isLiveStream();
	}

	public boolean hasTrack()
	{
		return currentItem != null;
	}

	/**
	 * @return The position in the track in milliseconds, or -1 before the track is prepared.
	 */
	public int getCurrentPosition()
	{
		// The position is read only in Playing or Paused; a player that is still preparing is not
		// asked.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * @return The track's duration in milliseconds, or -1 when it is not known.
	 */
	public int getDuration()
	{
		return isPrepared() ? player.getDuration() : -1;
	}

	public String getNowPlayingText()
	{
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	/**
	 * @return The track being played, or null when stopped.
	 */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public void seekTo(int position)
	{
		if (isPrepared())
		{
			player.seekTo(position);
			// POSITION_CHANGED carries the requested position, not one read back from the player.
			Intent broadcast = broadcast("POSITION_CHANGED");
			broadcast.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// With no playlist, the modes report OFF and SEQUENTIAL.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction()
	{
		return ACTION_PREFIX + "NEXT";
	}

	public String getPreviousAction()
	{
		return ACTION_PREFIX + "PREVIOUS";
	}

	/**
	 * Called by the playlist manager, on its own thread, with the playlist it loaded.
	 */
	static void onPlaylistLoaded(final Playlist playlist)
	{
		// Both callbacks post to the main looper, so the service's fields change on the same
		// thread that onStartCommand runs on.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				// instance is read when the post runs rather than when it was queued, so a service
				// destroyed in between is skipped.
				AudioService service = instance;
				if (service == null || playlist == null)
					return;
				// Any other loaded playlist replaces the current one only if it is the same
				// playlist, which adopt decides.
				if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(playlist.id))
				{
					// The playlist a PLAY asked for: play its track now.
					service.pendingPlaylistId = null;
					service.setPlaylist(playlist);
					service.play(service.pendingIndex);
				}
				else
				{
					service.adopt(playlist);
				}
			}
		});
	}

	/**
	 * Called by the playlist manager, on its own thread, when it has expanded a playlist.
	 */
	static void onPlaylistExpanded(final Playlist playlist)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (instance != null && playlist != null)
					instance.adopt(playlist);
			}
		});
	}

	/**
	 * Takes a new instance of the service's own playlist, with the track being played kept current.
	 */
	private void adopt(Playlist newPlaylist)
	{
		// A playlist that isSameAs does not match is ignored, and playback is left untouched.
		if (playlist == null || !playlist.isSameAs(newPlaylist))
			return;
		if (currentItem != null)
		{
			// The track is found by equality of all its fields. If the item was changed in the new
			// copy it is not matched, and the index stays as the new playlist has it.
			int index = newPlaylist.items.indexOf(currentItem);
			if (index != -1)
				newPlaylist.setCurrentIndex(index);
		}
		setPlaylist(newPlaylist);
	}

	private void playOrResume(int index)
	{
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null)
			return;
		// A different track, or any track when stopped, restarts from the beginning; the same
		// track resumes if paused and is left alone while playing or preparing.
		if (state == State.Stopped || !AudioItem.areSame(item, currentItem))
			play(index);
		else if (state == State.Paused)
			resume();
	}

	/**
	 * Starts preparing track index of the playlist; it starts playing once prepared.
	 */
	private void play(int index)
	{
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null)
			return;

		// The old player is released first, so only one player exists at a time.
		releasePlayer();
		playlist.setCurrentIndex(index);
		// currentItem must be set before the broadcasts and the notification below, because they
		// all read the title from it.
		currentItem = item;
		setState(State.Preparing);
		broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
		sendNowPlayingText();
		startForeground(R.id.audio_player_notification, buildNotification());
		audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				// Asset urls are relative to the playlist's folder: folder "music" with url
				// "a.mp3" opens "music/a.mp3".
				AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.url);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The descriptor is closed right after setDataSource returns; MediaPlayer holds
				// its own duplicate of it.
				afd.close();
			}
			else
			{
				player.setDataSource(item.url);
			}
			// prepareAsync returns at once, and onPrepared or onError follows when preparing ends.
			player.prepareAsync();
		}
		catch (IOException e)
		{
			// A source that cannot be opened fails at once, with no retries.
			fail();
		}
	}

	private void resume()
	{
		// Reached from onPrepared for a new track, and from PLAY or a focus gain for a paused one.
		player.start();
		setState(State.Playing);
	}

	private void pause()
	{
		// Ignored unless playing, so a pause while preparing does nothing.
		if (state == State.Playing)
		{
			player.pause();
			setState(State.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		currentItem = null;
		setState(State.Stopped);
		sendNowPlayingText();
		// Stopping gives up focus, removes the notification and ends the service; a later PLAY
		// starts it again.
		audioManager.abandonAudioFocus(focusListener);
		stopForeground(true);
		stopSelf();
	}

	/**
	 * Stops and tells the activity the track could not be played.
	 */
	private void fail()
	{
		// The title is read before stop() clears currentItem; otherwise the message would name no
		// track.
		String title = getNowPlayingText();
		stop();
		Intent broadcast = broadcast("ERROR");
		broadcast.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		resume();
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		retryCount = 0;
		// The playlist picks the next track by its repeat and shuffle modes; none is left only at
		// the end with repeat off.
		if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC))
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// With MAX_RETRIES at 3, a failing track is prepared four times in all (the first try plus
		// three retries) before fail().
		if (retryCount < MAX_RETRIES && playlist != null)
		{
			retryCount++;
			play(playlist.getCurrentIndex());
		}
		else
		{
			fail();
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private boolean isPrepared()
	{
		// Preparing and Stopped count as not prepared, even with a player present.
		return player != null && (state == State.Playing || state == State.Paused);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(State state)
	{
		this.state = state;
		if (playlist != null)
			playlist.playerState = state;
		Intent broadcast = broadcast("STATE_CHANGED");
		broadcast.putExtra(EXTRA_PREFIX + "STATE", state.name());
		broadcastManager.sendBroadcast(broadcast);
	}

	private void sendNowPlayingText()
	{
		Intent broadcast = broadcast("NOW_PLAYING_TEXT_CHANGED");
		broadcast.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
		broadcastManager.sendBroadcast(broadcast);
	}

	private Intent broadcast(String name)
	{
		Intent broadcast = new Intent(BROADCAST_PREFIX + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		return broadcast;
	}

	/**
	 * The notification shown while playing; a tap opens the player screen.
	 */
	private Notification buildNotification()
	{
		Intent intent = new Intent(this, Audio600804.class);
		intent.putExtra("fromNotification", true);
		// Rebuilt on every play(), so its title follows the current track.
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_play)
				.setContentTitle(getNowPlayingText())
				.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}
}
