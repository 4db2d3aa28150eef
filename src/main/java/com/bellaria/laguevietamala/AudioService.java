package com.bellaria.laguevietamala;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written for real
public class AudioService extends Service
{
	public enum State { Preparing, Playing, Paused, Stopped }

	public int retryCount;

	public Playlist getPlaylist() { return null; }
	public void setPlaylist(Playlist playlist) { }
	public void setAutoResume(boolean autoResume) { }
	public State getState() { return State.Stopped; }
	public boolean isPlaying() { return false; }
	public boolean isPaused() { return false; }
	public boolean isStopped() { return true; }
	public boolean isStreaming() { return false; }
	public boolean hasTrack() { return false; }
	public int getCurrentPosition() { return -1; }
	public int getDuration() { return -1; }
	public String getNowPlayingText() { return ""; }
	public AudioItem getCurrentItem() { return null; }
	public void seekTo(int position) { }
	public void setRepeatMode(Playlist.RepeatMode mode) { }
	public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
	public String getPlayAction() { return "com.bellaria.laguevietamala.audio.action.PLAY"; }
	public String getPauseAction() { return "com.bellaria.laguevietamala.audio.action.PAUSE"; }
	public String getStopAction() { return "com.bellaria.laguevietamala.audio.action.STOP"; }
	public String getNextAction() { return "com.bellaria.laguevietamala.audio.action.NEXT"; }
	public String getPreviousAction() { return "com.bellaria.laguevietamala.audio.action.PREVIOUS"; }

	static void onPlaylistLoaded(Playlist playlist) { }
	static void onPlaylistExpanded(Playlist playlist) { }

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}
}
