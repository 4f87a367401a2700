package com.jaldeZo.ostnarutooffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON: plays the screens' playlists. */
public class AudioService extends Service {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	static final String PREFIX = "com.jaldeZo.ostnarutooffline.";
	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	/** Track index an automatic start begins at; every hand-over sets it to 0. */
	public int startIndex;

	public static void onPlaylistLoaded(Playlist playlist) { }
	public static void onPlaylistExpanded(Playlist sourcePlaylist) { }

	public Playlist getPlaylist() { throw new UnsupportedOperationException("TODO"); }
	public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }
	public void setAutoStart(boolean autoStart) { throw new UnsupportedOperationException("TODO"); }
	public PlaybackState getPlaybackState() { throw new UnsupportedOperationException("TODO"); }
	public String getNowPlayingText() { throw new UnsupportedOperationException("TODO"); }
	public boolean hasCurrentTrack() { throw new UnsupportedOperationException("TODO"); }
	public int getDuration() { throw new UnsupportedOperationException("TODO"); }
	public int getPosition() { throw new UnsupportedOperationException("TODO"); }
	public boolean isPlaying() { throw new UnsupportedOperationException("TODO"); }
	public boolean isPaused() { throw new UnsupportedOperationException("TODO"); }
	public boolean isStreaming() { throw new UnsupportedOperationException("TODO"); }
	public boolean isStopped() { throw new UnsupportedOperationException("TODO"); }
	public AudioItem getCurrentItem() { throw new UnsupportedOperationException("TODO"); }
	public void seekTo(int ms) { throw new UnsupportedOperationException("TODO"); }
	public void setRepeatMode(Playlist.RepeatMode mode) { throw new UnsupportedOperationException("TODO"); }
	public Playlist.RepeatMode getRepeatMode() { throw new UnsupportedOperationException("TODO"); }
	public Playlist.ShuffleMode getShuffleMode() { throw new UnsupportedOperationException("TODO"); }
	public String getPlayAction() { return ACTION_PLAY; }
	public String getPauseAction() { return ACTION_PAUSE; }
	public String getStopAction() { return ACTION_STOP; }
	public String getPrevAction() { return ACTION_PREV; }
	public String getNextAction() { return ACTION_NEXT; }

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
