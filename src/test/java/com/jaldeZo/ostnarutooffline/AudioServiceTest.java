/*
 * Robolectric tests that drive AudioService through the app's real screens and intents, then check
 * both the service's state and the screen's views. Each test launches a screen with AppHost, takes
 * the bound service from it, and acts through row taps, buttons, the options menu or
 * PendingIntents. After each action it settles or advances the scheduler before reading results.
 * Recording broadcasts with listen() is order-sensitive: the receiver only collects events sent
 * after it is registered. Tests that replace the ShadowMediaPlayer media info provider decide the
 * duration and errors of every source the player opens.
 */
package com.jaldeZo.ostnarutooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Playback through the screens as the app joins them; the tracks
 * are the bundled Audio609710 assets, 2000 ms each on the host's device.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of the local broadcast actions; tests append the event name, as in BROADCAST +
	 * "STATE_CHANGED".
	 */
	private static final String BROADCAST = "com.jaldeZo.ostnarutooffline.broadcast.";
	/**
	 * Prefix of the extra keys, used both to read broadcast payloads and to build the PLAY request
	 * in downloadAndPlay.
	 */
	private static final String EXTRA = "com.jaldeZo.ostnarutooffline.extra.";

	/** A tapped row plays; Preparing then Playing reach the screen, which shows title, times, pause button. */
	@Test
	public void tappedRowPlaysAndScreenFollows() {
		AppHost host = AppHost.launch(Audio609710.class);
		// The receiver is registered before the tap so it catches Preparing; registering it
		// afterwards would record neither state change.
		List<String> heard = listen(BROADCAST + "STATE_CHANGED", EXTRA + "STATE");
		AudioService audio = host.service(AudioService.class);

		// Row 1 is the second bundled track, Soft Chime.
		tapRow(host, 1);

		assertEquals(Arrays.asList("Preparing", "Playing"), heard);
		assertEquals("Soft Chime", audio.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaylist().playerState);
		assertEquals("Soft Chime", text(host, R.id.track_title));
		// The 2000 ms duration shown as minutes and seconds gives 0:02.
		assertEquals("0:02", text(host, R.id.time_total));
		assertEquals(View.VISIBLE, host.screen().findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, host.screen().findViewById(R.id.play).getVisibility());

		// 1100 ms in, the current-time label shows whole seconds, so 0:01, and the millisecond
		// seek bar has passed 1000.
		host.advance(1100);
		assertEquals("0:01", text(host, R.id.time_current));
		assertTrue(((SeekBar) host.screen().findViewById(R.id.seekbar)).getProgress() >= 1000);
	}

	/** Pause, resume with the play button, seek bar drag, next, previous and stop, each shown by the screen. */
	@Test
	public void controlsReachServiceAndScreen() {
		AppHost host = AppHost.launch(Audio609710.class);
		AudioService audio = host.service(AudioService.class);
		tapRow(host, 0);
		// 500 ms of play gives a nonzero position to compare after pausing.
		host.advance(500);

		host.click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, host.screen().findViewById(R.id.play).getVisibility());
		// The position is read once paused and must not move over the following second.
		int pausedAt = audio.getPosition();
		host.advance(1000);
		assertEquals(pausedAt, audio.getPosition());

		// The play button resumes the paused track where it stopped instead of restarting it.
		host.click(R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals("Morning Bell", audio.getCurrentItem().title);
		assertTrue(audio.getPosition() - pausedAt < 100);

		SeekBar seekBar = (SeekBar) host.screen().findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would report it, because
		// no touch is simulated on the bar.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		// Running the pending work lets the seek reach the service and the bar before either is
		// read.
		host.settle();
		// The third argument is a tolerance, so any position from 1450 to 1550 passes.
		assertEquals(1500, audio.getPosition(), 50);
		assertEquals(1500, seekBar.getProgress(), 50);

		// From Morning Bell at index 0, next goes to Soft Chime and prev returns to index 0.
		host.click(R.id.next);
		assertEquals("Soft Chime", text(host, R.id.track_title));
		assertTrue(audio.isPlaying());
		host.click(R.id.prev);
		assertEquals("Morning Bell", text(host, R.id.track_title));
		assertEquals(0, audio.getPlaylist().getCurrentIndex());

		// Stop is an options-menu item, not a view button.
		chooseOption(host, R.id.stop);
		assertTrue(audio.isStopped());
		assertFalse(audio.hasCurrentTrack());
		// With no current track the service reports position -1, while the screen resets its label
		// to 0:00.
		assertEquals(-1, audio.getPosition());
		assertEquals("0:00", text(host, R.id.time_current));
		assertEquals(View.VISIBLE, host.screen().findViewById(R.id.play).getVisibility());
	}

	/** Playback goes on after the screen is gone, in the foreground; the notification opens the owning screen. */
	@Test
	public void playsOnInForegroundAfterScreenCloses() {
		AppHost host = AppHost.launch(Audio609710.class);
		AudioService audio = host.service(AudioService.class);
		tapRow(host, 1);
		// Stopping the host leaves only the service running.
		host.stop();

		// 2100 ms passes Soft Chime's 2000 ms end, so the service moves on to Low Hum with no
		// screen attached.
		host.advance(2100);
		assertTrue(audio.isPlaying());
		assertEquals("Low Hum", audio.getCurrentItem().title);
		Notification notification = shadowOf(audio).getLastForegroundNotification();
		assertEquals("Low Hum", shadowOf(notification).getContentText());
		// The notification's content intent targets the screen class that owns the list and
		// carries fromNotification.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio609710.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		// Repeat is off, so the last track's end stops playback and leaves the foreground.
		host.advance(2100);
		assertTrue(audio.isStopped());
		// Both checks are made, so the service must leave the foreground and also end itself, not
		// just stop playback.
		assertTrue(shadowOf(audio).isForegroundStopped());
		assertTrue(shadowOf(audio).isStoppedBySelf());
	}

	/**
	 * A download-and-play request for a list the
	 * service does not hold loads it through its manager and plays the downloaded track from the
	 * cache; a request on the held list plays at once, streaming a track the cache lacks; a list
	 * that cannot be loaded gives ERROR and the playing track goes on.
	 */
	@Test
	public void downloadAndPlayLoadsListThenPlaysCachedFile() throws Exception {
		AppHost host = AppHost.launch(Audio612404.class);
		AudioService audio = host.service(AudioService.class);
		Context app = host.screen().getApplicationContext();
		// ERROR is recorded from the start, so the final check proves that only the unloadable
		// request failed.
		List<String> errors = listen(BROADCAST + "ERROR", EXTRA + "ERROR_MESSAGE");
		List<DataSource> sources = new ArrayList<>();
		// Every source handed to the player is kept, and each reports 2000 ms; the last entry
		// shows whether a track was opened from a file or a URL.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(2000, 0);
		});

		// Both URLs use the reserved .invalid domain, which never resolves.
		String cached = "http://tracks.invalid/cached.ogg";
		String streamed = "http://tracks.invalid/streamed.ogg";
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("Audio609710/downloads", "Downloads")
				.expand(new String[] { cached, streamed }, new String[] { "Cached Song", "Streamed Song" }, null,
						new String[] { "remote", "remote" });
		// The owner class ties this list to the Audio609710 screen even though the host shows
		// Audio612404.
		builder.ownerClassName = Audio609710.class.getName();
		Audio609710_PlaylistManager.setCurrentPlaylist(builder.build());
		// The list is saved under the same file name that the load intent in downloadAndPlay reads
		// later.
		app.startService(new Intent(Audio609710_PlaylistManager.ACTION_SAVE, null, app, Audio609710_PlaylistManager.class)
				.putExtra(Audio609710_PlaylistManager.EXTRA_FILENAME, "Audio609710_playlist.json"));
		File file = new File(app.getFilesDir(), "cached.ogg");
		// An empty file is enough, because the provider supplies the duration and only the path is
		// compared.
		new FileOutputStream(file).close();
		// Only the first URL is marked downloaded with a local path; the second has no cache
		// entry.
		AudioCacheMap cache = AudioCacheService.findMap("audio_cache.dat");
		cache.setCachePath(cached, file.getAbsolutePath());
		cache.setDownloaded(cached, true);
		host.settle();

		// The service holds a different list at this point, so the request has to go through the
		// load intent.
		downloadAndPlay(app, "Audio609710/downloads", 0, "Audio609710_playlist.json");
		host.settle();
		assertEquals("Audio609710/downloads", audio.getPlaylist().id);
		assertEquals("Cached Song", audio.getCurrentItem().title);
		assertTrue(audio.isPlaying());
		assertFalse(audio.isStreaming());
		// The cached track is opened from the local file path, not its URL.
		assertEquals(DataSource.toDataSource(file.getAbsolutePath()), sources.get(sources.size() - 1));

		// Kept to show that a request on the held list leaves that list in use.
		Playlist held = audio.getPlaylist();
		downloadAndPlay(app, "Audio609710/downloads", 1, "Audio609710_playlist.json");
		host.settle();
		assertEquals(held, audio.getPlaylist());
		assertEquals("Streamed Song", audio.getCurrentItem().title);
		assertTrue(audio.isStreaming());
		// The uncached track is opened from its URL, which isStreaming() also reports.
		assertEquals(DataSource.toDataSource(streamed), sources.get(sources.size() - 1));
		assertTrue(errors.isEmpty());

		downloadAndPlay(app, "gone", 0, "missing_playlist.json");
		host.settle();
		// The message ends with the request's TITLE extra, "Track".
		assertEquals(Arrays.asList("Unable to load the playlist of Track"), errors);
		assertEquals("Streamed Song", audio.getCurrentItem().title);
		assertTrue(audio.isPlaying());

		// Expanded with no screen to hand the new list over, the held list is stale: the request's
		// index counts in the expanded list.
		app.startService(new Intent(Audio609710_PlaylistManager.ACTION_EXPAND, null, app, Audio609710_PlaylistManager.class)
				.putExtra(Audio609710_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio609710_track_files)
				.putExtra(Audio609710_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio609710_track_titles)
				.putExtra(Audio609710_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio609710_track_descriptions)
				.putExtra(Audio609710_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio609710_track_types)
				.putExtra(Audio609710_PlaylistManager.EXTRA_FILENAME, "Audio609710_playlist.json")
				.putExtra(Audio609710_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
		host.settle();
		// Index 2 exists only in the expanded list; the two-track list held until now has no such
		// track.
		downloadAndPlay(app, "Audio609710/downloads", 2, "Audio609710_playlist.json");
		host.settle();
		assertEquals("Low Hum", audio.getCurrentItem().title);
		assertEquals(3, audio.getPlaylist().size());
	}

	/** A player error and a missing bundled file each stop playback and show the ERROR message on the screen. */
	@Test
	public void unplayableSourceStopsWithErrorOnScreen() {
		AppHost host = AppHost.launch(Audio609710.class);
		AudioService audio = host.service(AudioService.class);
		// Every source fails with MEDIA_ERROR_UNKNOWN at 500 ms, so advancing 600 ms passes the
		// error.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
			info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		tapRow(host, 0);
		host.advance(600);
		assertTrue(audio.isStopped());
		assertEquals("Unable to play Morning Bell", text(host, R.id.track_title));
		assertEquals(View.VISIBLE, host.screen().findViewById(R.id.play).getVisibility());

		// The item's uri is changed in place, so the next tap plays a bundled name with no file
		// and stops without any time passing.
		audio.getPlaylist().getItem(1).uri = "missing.ogg";
		tapRow(host, 1);
		assertTrue(audio.isStopped());
		assertEquals("Unable to play Soft Chime", text(host, R.id.track_title));
	}

	/**
	 * At a track's end and on next/previous the service moves by the list's repeat and shuffle modes:
	 * all tracks wraps, one track repeats, off stops after the last, previous at the first keeps the
	 * track, and shuffle plays every track once.
	 */
	@Test
	public void advanceFollowsRepeatAndShuffle() {
		AppHost host = AppHost.launch(Audio609710.class);
		AudioService audio = host.service(AudioService.class);

		// Repeat all is set before row 2, the last track, so its end wraps to row 0.
		chooseOption(host, R.id.repeat_mode_all);
		tapRow(host, 2);
		host.advance(2100);
		assertEquals("Morning Bell", audio.getCurrentItem().title);
		assertTrue(audio.isPlaying());

		chooseOption(host, R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		// Under repeat one, another 2100 ms restarts the same track, which is then less than 500
		// ms in.
		host.advance(2100);
		assertEquals("Morning Bell", audio.getCurrentItem().title);
		assertTrue(audio.getPosition() < 500);

		// Previous at the first track keeps that track playing.
		host.click(R.id.prev);
		assertEquals("Morning Bell", audio.getCurrentItem().title);
		assertTrue(audio.isPlaying());

		chooseOption(host, R.id.repeat_mode_off);
		// With repeat off, next on the last track stops playback.
		tapRow(host, 2);
		host.click(R.id.next);
		assertTrue(audio.isStopped());

		chooseOption(host, R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		// Registered after the earlier steps, so only titles from the shuffled run are counted.
		List<String> played = listen(BROADCAST + "NOW_PLAYING_TEXT_CHANGED", EXTRA + "NOW_PLAYING_TEXT");
		host.click(R.id.play);
		// 6500 ms covers three 2000 ms tracks, so three distinct titles and a stop show each track
		// played once.
		host.advance(6500);
		assertEquals(3, played.size());
		assertEquals(new HashSet<>(Arrays.asList("Morning Bell", "Soft Chime", "Low Hum")), new HashSet<>(played));
		assertTrue(audio.isStopped());
	}

	/**
	 * Builds the service's PLAY request, with the manager's load intent wrapped in a PendingIntent
	 * for when the service needs the list loaded from fileName.
	 */
	private static void downloadAndPlay(Context app, String playlistId, int track, String fileName) throws Exception {
		// Android matches PendingIntents by intent and request code and ignores extras, so with
		// flags 0 a reused code would return an earlier PendingIntent with stale extras; each one
		// takes its code from IdGenerator.next().
		Intent play = new Intent("com.jaldeZo.ostnarutooffline.audio.action.PLAY", null, app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", track)
				.putExtra(EXTRA + "PLAYER_TYPE", 0)
				.putExtra(EXTRA + "PLAYLIST_ID", playlistId)
				.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio609710_PlaylistManager.getActionPrefix())
				.putExtra(EXTRA + "TITLE", "Track")
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(),
						Audio609710_PlaylistManager.createLoadIntent(app, fileName), 0));
		// Sent through a PendingIntent, as a notification action would be; callers settle
		// afterwards so the start reaches the service.
		PendingIntent.getService(app, IdGenerator.next(), play, 0).send();
	}

	/** Records one String extra of every local broadcast with the action. */
	private static List<String> listen(String action, final String extra) {
		// The list fills as broadcasts arrive, so callers read it only after acting.
		final List<String> values = new ArrayList<>();
		IntentFilter filter = new IntentFilter(action);
		// A filter with DEFAULT also matches broadcasts that carry that category, since every
		// category on an intent must appear in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				values.add(intent.getStringExtra(extra));
			}
		}, filter);
		return values;
	}

	private static void tapRow(AppHost host, int position) {
		RecyclerView list = (RecyclerView) host.screen().findViewById(R.id.recycler);
		// A RecyclerView has no view holders until it is measured and laid out; an exact 480x800
		// size gives the rows a place, so the holder lookup finds the tapped one.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		// Lets the click's work run before the test checks its effects.
		host.settle();
	}

	private static void chooseOption(AppHost host, int itemId) {
		// Finds the item in the screen's options menu and selects it as a user would.
		host.choose(host.optionsMenu().findItem(itemId));
	}

	private static String text(AppHost host, int viewId) {
		// Reads a TextView's current text as a String for comparison.
		return ((TextView) host.screen().findViewById(viewId)).getText().toString();
	}
}
