/*
 * Plays playlists with one MediaPlayer at a time and keeps the screens informed through local
 * broadcasts. Start commands arrive in onStartCommand. A PLAY either plays the held list directly
 * or first waits for a playlist manager to load a list. playCurrent builds a player for the
 * current track and picks its source: an asset, the cached file or the remote uri. The player's
 * callbacks then move the state through setState, which also mirrors it into the list and switches
 * the foreground on or off. The managers hand over lists through a static field that is shared
 * with the service instance.
 */
package com.jaldeZo.ostnarutooffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the screens' playlists with a MediaPlayer on the main thread. The screens bind it to read
 * its state and start it with the PLAY, PAUSE, STOP, PREV and NEXT actions; it answers with local
 * broadcasts and stays in the foreground, with a notification, while a track is loaded, so it
 * keeps playing after the screens unbind.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	/**
	 * Names travel as strings in EXTRA_STATE, so receivers compare against these exact spellings.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	static final String PREFIX = "com.jaldeZo.ostnarutooffline.";
	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	/** The offline cache file the screens share; a track cached there plays from its file. */
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The list a playlist manager loaded or expanded last, handed over on its worker thread just
	 * before it broadcasts PLAYLIST_LOADED or PLAYLIST_EXPANDED. An expanded list keeps its id but
	 * not its rows, so a held list with this id that is not this list is not trusted for a
	 * download-and-play track index.
	 */
	private static volatile Playlist loadedPlaylist;

	/**
	 * Track index a PLAY without an index begins at when the list has no current track; every
	 * hand-over sets it to 0.
	 */
	public int startIndex;

	/**
	 * Whether a pending download-and-play request may start its track once its list is loaded. A
	 * request turns it on; a screen that takes control turns it off, so its own choice wins.
	 */
	private boolean autoStart;
	/**
	 * Volatile so a thread other than the writer sees the current values.
	 */
	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile boolean streaming;
	private volatile MediaPlayer player;
	/**
	 * Starts empty, so getNowPlayingText never returns null.
	 */
	private String nowPlayingText = "";
	/**
	 * Taken from the last PLAY and echoed in every STATE_CHANGED broadcast.
	 */
	private int playerType;
	private LocalBroadcastManager broadcaster;
	/** Listens for the playlist manager's answer while a download-and-play request waits for its list. */
	private BroadcastReceiver loadReceiver;
	/**
	 * These fields hold the waiting request until the manager answers; a newer request overwrites
	 * them.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private String pendingTitle;

	/** Called by the playlist managers on their worker threads with every list they load. */
	public static void onPlaylistLoaded(Playlist playlist) {
		// A plain volatile write: the last caller wins, whichever manager it comes from.
		loadedPlaylist = playlist;
	}

	/**
	 * Called by the playlist managers on their worker threads with the list an expansion built.
	 * The owning screen hands it over itself; until then a held list with its id is stale for
	 * download-and-play (see loadedPlaylist).
	 */
	public static void onPlaylistExpanded(Playlist expandedPlaylist) {
		loadedPlaylist = expandedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unregistering first keeps a late manager answer from starting playback in a destroyed
		// service.
		unregisterLoadReceiver();
		releasePlayer();
		state = PlaybackState.Stopped;
		if (playlist != null) {
			playlist.playerState = state;
		}
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and is ignored.
		String action = intent != null ? intent.getAction() : null;

		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
			if (intent.hasExtra(EXTRA_PLAYLIST_LOAD_INTENT)) {
				playWhenLoaded(intent);
			} else {
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// A pause is honoured only while Playing; during Preparing it is dropped, and
			// onPrepared starts the track anyway.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action)) {
			// At the first track with nothing before it the current track goes on.
			if (playlist != null && playlist.previous()) {
				playCurrent();
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				// MANUAL lets the list apply its own rules for a skip; false means there is no
				// next track, so playback ends.
				if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
					playCurrent();
				} else {
					stop();
				}
			}
		}
		// Not sticky: the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Plays a track of the held list; -1 means the current track, or startIndex when there is none.
	 * The track already loaded is not restarted: a paused one resumes.
	 */
	private void play(int index) {
		Playlist list = playlist;
		if (list == null) {
			return;
		}
		// Example: with -1 and current index 3, track 3 plays; with no current track (-1),
		// startIndex is used.
		if (index < 0) {
			index = list.getCurrentIndex();
			if (index < 0) {
				index = startIndex;
			}
		}
		// An out-of-range index changes nothing, not even the list's current index.
		if (!list.isValidIndex(index)) {
			return;
		}
		list.setCurrentIndex(index);
		// When Stopped, the track is always reloaded, even if the same item was played last.
		if (state != PlaybackState.Stopped && AudioItem.isSameTrack(list.getItem(index), currentItem)) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		playCurrent();
	}

	/**
	 * Prepares the list's current track: the bundled asset (folder + "/" + uri), else the cached
	 * file, else the remote uri. Preparing is broadcast with the new now-playing text, then Playing
	 * once the player is ready.
	 */
	private void playCurrent() {
		AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
		if (item == null) {
			stop();
			return;
		}
		// Releasing first keeps at most one MediaPlayer alive.
		releasePlayer();
		currentItem = item;
		nowPlayingText = buildNowPlayingText(item);
		// streaming is reset here and set only when the remote uri itself becomes the source.
		streaming = false;

		MediaPlayer mediaPlayer = new MediaPlayer();
		// A partial wake lock keeps the CPU running through playback when the screen is off.
		mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		// The player is stored before setDataSource, so that fail → stop → releasePlayer also
		// frees it when the source is rejected.
		player = mediaPlayer;
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Example: folder "ost" with uri "a.mp3" gives "ost/a.mp3"; a null or empty folder
				// gives "a.mp3".
				String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				try {
					mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				} finally {
					// The player holds its own reference once setDataSource returns, so the
					// descriptor is closed right away, even when the call throws.
					descriptor.close();
				}
			} else {
				// Every non-asset type, live streams included, checks the cache first; a track
				// without a cached file plays from its uri.
				String cachePath = findCachedFile(item.uri);
				if (cachePath != null) {
					mediaPlayer.setDataSource(cachePath);
				} else {
					mediaPlayer.setDataSource(item.uri);
					streaming = true;
				}
			}
		} catch (IOException | RuntimeException e) {
			fail(item);
			return;
		}

		// Preparing, the text and the track change are broadcast before prepareAsync; Playing
		// follows in onPrepared.
		setState(PlaybackState.Preparing);
		Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcaster.sendBroadcast(textIntent);
		broadcaster.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		mediaPlayer.prepareAsync();
	}

	/** The path of the cached copy of a remote track, or null when the shared cache holds no file for it. */
	private static String findCachedFile(String uri) {
		// Only the map registered in memory is consulted; the file is never read here, so an
		// unregistered cache means streaming.
		AudioCacheMap map = AudioCacheService.findMap(CACHE_FILE);
		if (map != null && map.hasCache(uri)) {
			String path = map.getCachePath(uri);
			// A recorded path whose file was deleted counts as not cached, so the track streams.
			if (path != null && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	/** Example: title "Song", album "Live", artist "Band", no detail give "Song (Live, Band)". The uri never shows. */
	private static String buildNowPlayingText(AudioItem item) {
		StringBuilder parts = new StringBuilder();
		// Null or empty parts are skipped. Example: album "Live" and detail "Disc 2" give "Live,
		// Disc 2".
		for (String part : new String[] { item.album, item.artist, item.detail }) {
			if (part != null && part.length() > 0) {
				parts.append(parts.length() > 0 ? ", " : "").append(part);
			}
		}
		String title = item.title != null ? item.title : "";
		if (parts.length() == 0) {
			return title;
		}
		// Example: an empty title with artist "Band" gives just "Band", with no parentheses.
		return title.length() > 0 ? title + " (" + parts + ")" : parts.toString();
	}

	/**
	 * A download-and-play request. When the held list is the one the request names, its track
	 * plays at once. Otherwise the owning manager is asked to load the list, and its track plays
	 * when PLAYLIST_LOADED arrives, unless a screen took control meanwhile.
	 */
	private void playWhenLoaded(Intent intent) {
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		Playlist list = playlist;
		Playlist latest = loadedPlaylist;
		// The held list is trusted only when nothing newer with its id was handed over. Example:
		// held list A has id "x". If the latest list is A, or has id "y", the track plays now. If
		// the latest is a different list with id "x", such as an expansion, the list is reloaded.
		if (list != null && playlistId != null && playlistId.equals(list.id)
				&& (latest == null || latest == list || !playlistId.equals(latest.id))) {
			play(index);
			return;
		}

		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		pendingTitle = intent.getStringExtra(EXTRA_TITLE);
		autoStart = true;
		// A newer request replaces any earlier waiting one, so only the latest answer is acted on.
		unregisterLoadReceiver();
		final String loaded = managerPrefix + "broadcast.PLAYLIST_LOADED";
		loadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent answer) {
				// Only PLAYLIST_LOADED counts as success; PLAYLIST_NOT_LOADED and ERROR both fail
				// the request.
				onPlaylistAnswer(loaded.equals(answer.getAction()));
			}
		};
		IntentFilter filter = new IntentFilter(loaded);
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.registerReceiver(loadReceiver, filter);
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled PendingIntent never reaches the manager, so it is treated as a failed
			// load at once.
			onPlaylistAnswer(false);
		}
	}

	/** The manager's answer to a download-and-play load: plays the track or broadcasts ERROR. */
	private void onPlaylistAnswer(boolean loaded) {
		// The manager sets loadedPlaylist before broadcasting, so this is the list the answer
		// refers to. The id check below rejects a different list that was handed over in the
		// meantime.
		Playlist list = loadedPlaylist;
		unregisterLoadReceiver();
		if (loaded && list != null && (pendingPlaylistId == null || pendingPlaylistId.equals(list.id))) {
			// With autoStart off, a screen has taken control, so a successful load is dropped
			// silently.
			if (autoStart) {
				autoStart = false;
				setPlaylist(list);
				play(pendingTrackIndex);
			}
		} else {
			autoStart = false;
			// Stops only when idle, so a track that is already playing keeps going while the error
			// is reported.
			if (state == PlaybackState.Stopped) {
				stopSelf();
			}
			broadcastError(pendingTitle != null && pendingTitle.length() > 0
					? getString(R.string.audio_service_error_playlist_not_loaded_for, pendingTitle)
					: getString(R.string.audio_service_error_playlist_not_loaded));
		}
	}

	private void unregisterLoadReceiver() {
		if (loadReceiver != null) {
			broadcaster.unregisterReceiver(loadReceiver);
			loadReceiver = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// The track starts as soon as it is prepared.
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	/** Moves on by the list's repeat and shuffle modes, or stops when the list says so. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail(currentItem);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
		// The position is in ms, read after the seek has settled.
		intent.putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition());
		broadcaster.sendBroadcast(intent);
	}

	/** A track that cannot be played: Stopped, then ERROR with its title (or uri) in the message. */
	private void fail(AudioItem item) {
		stop();
		// Example: an empty title gives the uri; a null item gives an empty name.
		String name = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri;
		broadcastError(getString(R.string.audio_service_error_unable_to_play, name));
	}

	private void broadcastError(String message) {
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcaster.sendBroadcast(intent);
	}

	/** Releases the player and broadcasts Stopped; the service then runs only while a screen is bound. */
	private void stop() {
		releasePlayer();
		// The check avoids a second Stopped broadcast when nothing was playing.
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
		stopSelf();
	}

	private void releasePlayer() {
		MediaPlayer mediaPlayer = player;
		// Cleared before release, so the getters stop using a player that is being freed.
		player = null;
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	/**
	 * Records the state in the service and its list (the rows' marks read it), broadcasts it, and
	 * keeps the service in the foreground until it stops.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		if (newState == PlaybackState.Stopped) {
			// Passing true also removes the notification.
			stopForeground(true);
		} else {
			// Every non-stopped state reposts the notification, which refreshes its now-playing
			// text.
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcaster.sendBroadcast(intent);
	}

	/** Shows the now-playing text; a tap opens the screen that owns the list. */
	private Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Creating a channel that already exists leaves it in place, so this can run on every
			// build.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_service_channel_name), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setOngoing(true);
		Playlist list = playlist;
		if (list != null && list.ownerClassName != null) {
			Intent intent = new Intent().setClassName(this, list.ownerClassName);
			intent.putExtra("fromNotification", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per owner screen
			// and refreshes its extras.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Swaps the list object without touching the player; the screens point the new list's index at
	 * the current track first. The list left behind shows Stopped.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		Playlist old = playlist;
		if (old != null && old != newPlaylist) {
			old.playerState = PlaybackState.Stopped;
		}
		playlist = newPlaylist;
		if (newPlaylist != null) {
			// The new list takes the current state; the player itself is untouched.
			newPlaylist.playerState = state;
		}
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** True while a track is loaded, preparing included. */
	public boolean hasCurrentTrack() {
		return state != PlaybackState.Stopped && currentItem != null;
	}

	/** In ms; -1 until the track is prepared. */
	public int getDuration() {
		MediaPlayer mediaPlayer = player;
		// Only a prepared player reports a duration; while Preparing or Stopped, -1 is returned.
		return mediaPlayer != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
				? mediaPlayer.getDuration() : -1;
	}

	/** In ms; -1 until the track is prepared. */
	public int getPosition() {
		MediaPlayer mediaPlayer = player;
		return mediaPlayer != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
				? mediaPlayer.getCurrentPosition() : -1;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** True when the current track plays from its remote uri rather than a bundled or cached file. */
	public boolean isStreaming() {
		return streaming;
	}

	/** True when nothing is playing, paused or preparing. */
	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** Seeks a prepared track; POSITION_CHANGED follows when the seek completes. Ignored otherwise. */
	public void seekTo(int ms) {
		if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
			// The player is non-null in both states, because only playCurrent and onPrepared lead
			// to them.
			player.seekTo(ms);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			// With no list the mode is dropped, and getRepeatMode reports OFF.
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		Playlist list = playlist;
		return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist list = playlist;
		return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() { return ACTION_PLAY; }
	public String getPauseAction() { return ACTION_PAUSE; }
	public String getStopAction() { return ACTION_STOP; }
	public String getPrevAction() { return ACTION_PREV; }
	public String getNextAction() { return ACTION_NEXT; }
}
