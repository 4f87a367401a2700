/*
 * Robolectric tests of the download cache, each run against a local HTTP server that is started
 * before the test and stopped after it. The launch helpers start a screen through AppHost, hand it
 * a playlist of server URLs and then record the cache's broadcasts. Tests act through the screen's
 * context menu, picking items by group id, or call the cache service and its helpers directly.
 * They then check records, files, request logs and the order of broadcasts. The /slow route blocks
 * mid-body on a latch, so a test can act while a download is still running.
 */
package com.jaldeZo.ostnarutooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The offline cache: downloads from the screens' menus, the cache files and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of the cache and downloader actions and extras; actions() strips it, together with
	 * AudioCache.broadcast., from each recorded action.
	 */
	private static final String P = "com.sampledev.ostnarutooffline.";
	/**
	 * Body of every audio answer, 3000 zero bytes, compared byte for byte with the stored files.
	 */
	private static final byte[] AUDIO = new byte[3000];

	private HttpServer server;
	private String base;
	/**
	 * Request paths in arrival order, with each request's Accept header at the same index. The
	 * lists are synchronized because the server's handler threads add to them.
	 */
	private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> accepts = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Filled on the main looper by the receiver that listen registers, and read only after settle.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * /slow counts this down once its first 1000 bytes are flushed. slowRelease then lets it send
	 * the other 2000; the handler stops waiting after 10 seconds.
	 */
	private final CountDownLatch slowRequested = new CountDownLatch(1);
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private AppHost host;

	@Before
	public void setUp() throws IOException {
		// Statics outlive a test: services of earlier tests must not hear this one's broadcasts.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		for (String name : new String[] { "audio_cache.dat", "Audio609710_cache.dat", "other.dat" }) {
			// As with the broadcast manager, maps that earlier tests registered under these file
			// names are replaced by null.
			AudioCacheService.registerMap(name, null);
		}
		// Port 0 takes a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			hits.add(path);
			accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
			// /page answers HTML, a type these downloads refuse; /missing answers 404; /slow sends
			// part of the body and waits; every other path gets the full audio body.
			if (path.startsWith("/page")) {
				send(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes());
			} else if (path.startsWith("/missing")) {
				send(exchange, 404, "text/plain", "gone".getBytes());
			} else if (path.startsWith("/slow")) {
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				// The full length is declared up front, so the client expects 3000 bytes while
				// only 1000 have been sent.
				exchange.sendResponseHeaders(200, AUDIO.length);
				OutputStream out = exchange.getResponseBody();
				out.write(AUDIO, 0, 1000);
				out.flush();
				slowRequested.countDown();
				try {
					slowRelease.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				out.write(AUDIO, 1000, AUDIO.length - 1000);
				out.close();
			} else {
				send(exchange, 200, "audio/mpeg", AUDIO);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void listen() {
		// The filter lists CATEGORY_DEFAULT, which matches broadcasts that carry that category and
		// also those that carry none.
		LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
				P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.DELETED"));
	}

	@After
	public void tearDown() {
		// Releasing the latch first lets a /slow handler that is still waiting finish before
		// stop(0) closes the server.
		slowRelease.countDown();
		server.stop(0);
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static IntentFilter filter(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/** Starts Audio609710 and hands it, as its manager does, a list of remote tracks at these paths. */
	private Audio609710 launch(String... paths) {
		return (Audio609710) launch(Audio609710.class, paths);
	}

	/**
	 * Each path becomes one remote track whose uri is base plus the path, and whose title and
	 * description are the path itself.
	 */
	private Activity launch(Class<? extends Activity> screen, String... paths) {
		host = AppHost.launch(screen);
		String[] uris = new String[paths.length];
		String[] types = new String[paths.length];
		for (int i = 0; i < paths.length; i++) {
			uris[i] = base + paths[i];
			types[i] = "remote";
		}
		boolean first = screen == Audio609710.class;
		// Audio609710's list goes to its manager's current playlist and Audio612404's to its
		// loaded playlist, each under that screen's playlist id.
		Playlist list = new Playlist.PlaylistExpander(first ? "Audio609710/playlist_1050024_886996_609710"
				: "Audio612404/playlist_1050024_886996_612404", "Remote").expand(uris, paths, paths, types).build();
		if (first) {
			Audio609710_PlaylistManager.setCurrentPlaylist(list);
		} else {
			Audio612404_PlaylistManager.setLoadedPlaylist(list);
		}
		// The manager's PLAYLIST_LOADED broadcast makes the screen take the list as if its manager
		// had just loaded it.
		LocalBroadcastManager.getInstance(AppHost.app()).sendBroadcast(new Intent((first ? "com.jaldeZo.ostnarutooffline.Audio609710"
				: "com.example.ostnarutooffline.Audio612404") + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
		// Settling before listen keeps the screen's start-up broadcasts out of the record.
		host.settle();
		listen();
		return host.screen();
	}

	private AudioCacheService cache() {
		return host.service(AudioCacheService.class);
	}

	/** The context-menu item of a group for a row, or null when the menu does not offer it. */
	private MenuItem item(int position, int group) {
		ContextMenu menu = host.contextMenu(position);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				// Every item this helper returns must carry its row position as the item id.
				assertEquals(position, menu.getItem(i).getItemId());
				return menu.getItem(i);
			}
		}
		return null;
	}

	private List<Integer> groups(int position) {
		ContextMenu menu = host.contextMenu(position);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			// Groups below 11 are left out; the rest come back in menu order.
			if (menu.getItem(i).getGroupId() >= 11) {
				groups.add(menu.getItem(i).getGroupId());
			}
		}
		return groups;
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// For example, P + AudioCache.broadcast.DOWNLOADED becomes DOWNLOADED; the filter in
			// listen lets no other action in.
			actions.add(intent.getAction().substring(P.length() + "AudioCache.broadcast.".length()));
		}
		return actions;
	}

	@Test
	public void downloadFromTheMenuStoresTheFileAndAnswersErrorsAndRepeats() throws Exception {
		launch("track.mp3", "page", "missing");
		// The first row starts with groups 11, 12 and 15; group 19 appears only after the
		// download, as checked below.
		assertEquals(Arrays.asList(11, 12, 15), groups(0));

		assertTrue(host.choose(item(0, 12)));
		String url = base + "track.mp3";
		CacheItem record = cache().getItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, record.state);
		assertTrue(record.pinned);
		// The file lies under filesDir/audio_cache, the directory whose file count is checked at
		// the end.
		assertTrue(record.filePath.startsWith(new File(AppHost.app().getFilesDir(), "audio_cache").getPath()));
		assertTrue(Arrays.equals(AUDIO, Files.readAllBytes(new File(record.filePath).toPath())));
		assertEquals(Arrays.asList("audio/*"), accepts);
		assertEquals(Arrays.asList("DOWNLOADED"), actions());
		assertEquals(url, broadcasts.get(0).getStringExtra(P + "extra.FROM_URI"));
		// The download ran under a foreground notification with this id, which was removed when
		// the download ended.
		assertEquals(R.id.audio_download_notification, shadowOf(cache()).getLastForegroundNotificationId());
		assertTrue(shadowOf(cache()).isForegroundStopped());
		assertTrue(groups(0).contains(19));

		// A second request finds the file and fetches nothing.
		host.choose(item(0, 12));
		// Still one request: the second choice was answered from the cache.
		assertEquals(1, hits.size());
		assertEquals("ALREADY_IN_CACHE", actions().get(1));

		// A refused type and a missing file end in ERROR and leave no file.
		host.choose(item(1, 12));
		assertEquals(CacheItem.CacheState.ERROR, cache().getItem(base + "page").state);
		assertEquals(base + "page", broadcasts.get(2).getStringExtra(P + "extra.FILE"));
		// The error message names the refused content type.
		assertTrue(broadcasts.get(2).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		host.choose(item(2, 12));
		assertEquals(CacheItem.CacheState.ERROR, cache().getItem(base + "missing").state);
		assertEquals(Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "ERROR"), actions());
		// Neither failed download left a file beside the first one.
		assertEquals(1, new File(record.filePath).getParentFile().list().length);
		assertFalse(groups(1).contains(19));
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFile() {
		launch("track.mp3");
		host.choose(item(0, 11));
		AudioService player = host.service(AudioService.class);
		// Choosing group 11 downloads and plays: the player plays from the cached file, not as a
		// stream, and the record stays pinned.
		assertTrue(player.isPlaying());
		assertEquals(base + "track.mp3", player.getCurrentItem().uri);
		assertFalse(player.isStreaming());
		assertTrue(cache().getItem(base + "track.mp3").pinned);
	}

	@Test
	public void cancelRemoveReplayAndPlayerItemsFollowTheirConditions() throws Exception {
		Audio609710 screen = launch("track.mp3", "slow.mp3");
		AudioService player = host.service(AudioService.class);

		// Removal deletes the file and resets the record.
		host.choose(item(0, 12));
		String path = cache().getCachePath(base + "track.mp3");
		host.choose(item(0, 19));
		assertFalse(new File(path).exists());
		assertFalse(cache().getItem(base + "track.mp3").pinned);
		assertEquals(CacheItem.CacheState.READY, cache().getItem(base + "track.mp3").state);
		assertEquals("DELETED", actions().get(1));
		assertFalse(groups(0).contains(19));

		// The player's items follow the service's state on its current track.
		host.choose(item(0, 15));
		assertTrue(player.isPlaying());
		assertEquals(Arrays.asList(11, 12, 16, 17, 18), groups(0));
		assertEquals(Arrays.asList(11, 12, 15), groups(1));
		// Playback runs for 500 ms before the pause, so the later check for position 0 comes after
		// real progress.
		host.advance(500);
		host.choose(item(0, 16));
		assertTrue(player.isPaused());
		assertEquals(Arrays.asList(11, 12, 14, 17, 18), groups(0));
		host.choose(item(0, 18));
		assertEquals(0, player.getPosition());
		host.choose(item(0, 17));
		assertTrue(player.isStopped());
		assertEquals(Arrays.asList(11, 12, 14, 18), groups(0));

		// Cancel is offered while the download waits for the server, is answered once, and leaves no file.
		int[] cancels = { 0 };
		LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				cancels[0]++;
			}
		}, filter(P + "FileDownloader.broadcast.CANCELLED"));
		// The downloader is started by hand with the queued intent instead of through settle. This
		// lets the test choose when it starts and cancel while /slow holds back the rest of the
		// body.
		screen.onContextItemSelected(item(1, 12));
		FileDownloader downloader = host.service(FileDownloader.class);
		downloader.onStartCommand(shadowOf(AppHost.app()).getNextStartedService(), 0, 1);
		assertTrue(slowRequested.await(5, TimeUnit.SECONDS));
		Notification notification = shadowOf(cache()).getLastForegroundNotification();
		// The cache service's foreground notification shows the download as in progress.
		assertEquals("Downloading", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(screen.onContextItemSelected(item(1, 13)));
		// Delivers the cancel request that the menu item queued.
		downloader.onStartCommand(shadowOf(AppHost.app()).getNextStartedService(), 0, 2);
		// Releasing the server lets the pending response finish; settle then runs what the cancel
		// queued.
		slowRelease.countDown();
		host.settle();
		assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(base + "slow.mp3").state);
		assertFalse(new File(cache().getCachePath(base + "slow.mp3")).exists());
		assertNull(item(1, 13));
		// Exactly one CANCELLED broadcast.
		assertEquals(1, cancels[0]);
	}

	@Test
	public void cacheFilesAreLoadedMergedSavedAndUpdated() throws Exception {
		Context app = AppHost.app();
		// Both files are written before launch: one as the shared audio_cache.dat, the other as
		// the screen's own file.
		record(base + "one.mp3").write(app, "audio_cache.dat");
		record(base + "two.mp3").write(app, "Audio609710_cache.dat");

		// The screen's shared file is loaded, and its own file merged in and deleted.
		Audio609710 screen = launch("track.mp3");
		assertTrue(cache().hasCache(base + "one.mp3"));
		assertTrue(cache().hasCache(base + "two.mp3"));
		assertFalse(app.getFileStreamPath("Audio609710_cache.dat").exists());

		// SAVE_CACHE writes memory back to the shared file, which is checked by reading it fresh.
		app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
		host.settle();
		assertTrue(AudioCacheMap.read(app, "audio_cache.dat").hasCache(base + "two.mp3"));

		// A change made after the saver has read the map, before its SAVED arrives, is saved by the next request for changes.
		app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
		cache().onStartCommand(shadowOf(AppHost.app()).getNextStartedService(), 0, 1);
		AudioCacheSaver saver = host.service(AudioCacheSaver.class);
		saver.onStartCommand(shadowOf(AppHost.app()).getNextStartedService(), 0, 1);
		shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
		Thread.sleep(2);
		cache().setItemStatus(base + "two.mp3", CacheItem.CacheState.ERROR);
		host.settle();
		// With ONLY_IF_CHANGED, the file still ends up holding the ERROR made after the saver's
		// read.
		app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(P + "extra.ONLY_IF_CHANGED", true));
		host.settle();
		assertEquals(CacheItem.CacheState.ERROR, AudioCacheMap.read(app, "audio_cache.dat").getItem(base + "two.mp3").state);

		// LOAD_CACHE reads the file again and keeps what only the memory holds.
		record(base + "three.mp3").write(app, "audio_cache.dat");
		app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
		host.settle();
		assertTrue(cache().hasCache(base + "three.mp3"));
		assertTrue(cache().hasCache(base + "two.mp3"));

		// A download that ends after the service moved to another file is written to its own file.
		screen.onContextItemSelected(item(0, 12));
		// The switch to other.dat comes before settle runs the download, so the download completes
		// after the switch.
		cache().setCurrentFile("other.dat");
		host.settle();
		AudioCacheMap shared = AudioCacheMap.read(app, "audio_cache.dat");
		assertTrue(shared.hasCache(base + "track.mp3"));
		assertTrue(new File(shared.getCachePath(base + "track.mp3")).exists());
		// The service's current map, now the one for other.dat, does not report the track as
		// downloaded.
		assertFalse(cache().isDownloaded(base + "track.mp3"));
		assertTrue(actions().contains("DOWNLOADED"));
		assertTrue(shadowOf(cache()).isForegroundStopped());
	}

	/**
	 * A one-key map marked downloaded with state DOWNLOADED. The path is filesDir plus the key's
	 * length, so a and c both get filesDir/1. No file is created.
	 */
	private static AudioCacheMap record(String key) {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setCachePath(key, new File(AppHost.app().getFilesDir(), Integer.toString(key.length())).getPath());
		map.setDownloaded(key, true);
		map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
		return map;
	}

	@Test
	public void cacheSyncAlignsRecordsWithFilesAndPlaybackAndRedrawsRows() {
		Audio609710 screen = launch("one.mp3", "two.mp3");
		String one = base + "one.mp3";
		String two = base + "two.mp3";
		host.choose(item(0, 12));
		host.choose(item(1, 12));
		// The file of two is deleted without the cache being told.
		assertTrue(new File(cache().getCachePath(two)).delete());
		host.choose(item(0, 15));
		// Counts full redraws of the list's adapter.
		int[] redraws = { 0 };
		((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().registerAdapterDataObserver(
				new RecyclerView.AdapterDataObserver() {
					@Override
					public void onChanged() {
						redraws[0]++;
					}
				});

		// The reconnect syncs the records, which causes a single redraw.
		reconnectCache(screen);
		assertEquals(1, redraws[0]);
		assertEquals(CacheItem.CacheState.PLAYING, cache().getItem(one).state);
		assertTrue(cache().getItem(one).pinned);
		assertFalse(cache().getItem(two).pinned);

		// The file of two is gone, so it streams; one is no longer the current track.
		host.choose(item(1, 15));
		reconnectCache(screen);
		assertEquals(CacheItem.CacheState.STOPPED, cache().getItem(one).state);
		assertEquals(CacheItem.CacheState.STREAMING, cache().getItem(two).state);
	}

	/** What the system does when the screen binds the cache service again. */
	private void reconnectCache(Activity screen) {
		// cacheServiceConnection is the screen's private ServiceConnection, read by reflection and
		// handed a fresh binder from onBind(null).
		ServiceConnection connection = ReflectionHelpers.getField(screen, "cacheServiceConnection");
		connection.onServiceConnected(new ComponentName(AppHost.app(), AudioCacheService.class), cache().onBind(null));
		host.settle();
	}

	@Test
	public void secondScreenOffersTheCacheItemsAndSyncsItsRecords() {
		Activity screen = launch(Audio612404.class, "track.mp3");
		String url = base + "track.mp3";
		assertTrue(groups(0).containsAll(Arrays.asList(11, 12)));
		host.choose(item(0, 12));
		assertTrue(groups(0).contains(19));
		// The file is deleted outside the cache; the reconnect must then unpin the record and drop
		// group 19 from the menu.
		assertTrue(new File(cache().getCachePath(url)).delete());
		reconnectCache(screen);
		assertFalse(cache().getItem(url).pinned);
		assertFalse(groups(0).contains(19));
	}

	@Test
	public void downloadsAreCountedOnceUntilTheLastOneEnds() {
		launch("one.mp3", "two.mp3");
		AudioCacheService service = cache();
		// Accepted requests return true, and the repeated request for one.mp3 adds no second
		// fetch.
		assertTrue(service.downloadFile(base + "one.mp3"));
		assertTrue(service.downloadFile(base + "one.mp3"));
		assertTrue(service.downloadFile(base + "two.mp3"));
		// Before settle the downloads are still queued, so the service is still in the foreground.
		assertFalse(shadowOf(service).isForegroundStopped());
		host.settle();
		// Each file is fetched once, in request order.
		assertEquals(Arrays.asList("/one.mp3", "/two.mp3"), hits);
		assertTrue(shadowOf(service).isForegroundStopped());

		// An answer from the cache starts nothing and so counts nothing.
		assertTrue(service.downloadFile(base + "one.mp3"));
		host.settle();
		assertEquals(2, hits.size());
		assertTrue(shadowOf(service).isForegroundStopped());
		// An empty url is refused with false and starts nothing.
		assertFalse(service.downloadFile(""));
		assertTrue(shadowOf(service).isForegroundStopped());

		// A cancel of a download queued behind another is no download of its own and reports no error.
		assertTrue(service.downloadFile(base + "three.mp3"));
		assertTrue(service.downloadFile(base + "four.mp3"));
		service.cancelDownload(base + "four.mp3");
		host.settle();
		// No ERROR appears: three and four both end as DOWNLOADED, and the repeat of one.mp3 gave
		// ALREADY_IN_CACHE.
		assertEquals(Arrays.asList("DOWNLOADED", "DOWNLOADED", "ALREADY_IN_CACHE", "DOWNLOADED", "DOWNLOADED"), actions());
		assertTrue(shadowOf(service).isForegroundStopped());

		// A cancel of every download and a request without extras need no extras to answer.
		AppHost.app().startService(new Intent(P + "FileDownloader.action.CANCEL", null, AppHost.app(), FileDownloader.class));
		AppHost.app().startService(new Intent(AppHost.app(), FileDownloader.class));
		host.settle();
	}

	@Test
	public void mapMergesKeepDownloadsAndReportReplacedFiles() throws Exception {
		AudioCacheMap.setContext(AppHost.app());
		List<String> changes = new ArrayList<>();
		List<String> deletes = new ArrayList<>();
		// Records each deleted key with its flag.
		AudioCacheMap.MapListener listener = (key, path, deleted) -> deletes.add(key + " " + deleted);
		AudioCacheMap current = new AudioCacheMap(listener);
		current.statusListener = (key, status) -> changes.add(key + " " + status);

		// Only real changes are reported; clearing an unknown key adds no entry.
		current.setItemStatus("a", CacheItem.CacheState.QUEUED);
		current.setItemStatus("a", CacheItem.CacheState.QUEUED);
		current.setDownloaded("b", false);
		assertFalse(current.isDownloaded("b"));
		// getNewFilePath gives a fresh path; once a has taken pathA, the next call gives another.
		String pathA = current.getNewFilePath("a");
		current.setCachePath("a", pathA);
		assertFalse(pathA.equals(current.getNewFilePath("a")));
		// A path alone is no cache; hasCache turns true only after the downloaded flag is set.
		assertFalse(current.hasCache("a"));
		current.setDownloaded("a", true);
		current.setDownloaded("a", true);
		assertTrue(current.hasCache("a"));
		assertEquals(Arrays.asList("a QUEUED", "a QUEUED"), changes);
		assertEquals(pathA, current.getCachePath("a"));
		// getCachePath also accepts the stored file path in place of the key.
		assertEquals(pathA, current.getCachePath(current.getItem("a").filePath));
		assertEquals("", current.getCachePath(base + "unknown.mp3"));
		assertEquals("", current.getCachePath(null));

		File old = new File(AppHost.app().getFilesDir(), "old.mp3");
		assertTrue(old.createNewFile());
		// loaded holds a, whose file is the existing old.mp3, and c. Written and read back it
		// becomes file, which then merges current, where c is QUEUED and not downloaded.
		AudioCacheMap loaded = record("a");
		loaded.setCachePath("a", old.getPath());
		loaded.mergeFrom(record("c"));
		loaded.write(AppHost.app(), "merge.dat");
		AudioCacheMap file = AudioCacheMap.read(AppHost.app(), "merge.dat");
		file.mapListener = listener;
		current.setDownloaded("c", false);
		current.setItemStatus("c", CacheItem.CacheState.QUEUED);
		file.mergeFrom(current);

		// The newer map's states win; each key keeps the file of its downloaded side, and a file
		// replaced by the other side's download is deleted.
		assertEquals(CacheItem.CacheState.QUEUED, file.getStatus("a"));
		assertEquals(pathA, file.getCachePath("a"));
		// old.mp3 is removed, and the listener heard exactly one delete, for a.
		assertFalse(old.exists());
		assertEquals(Arrays.asList("a true"), deletes);
		assertEquals(CacheItem.CacheState.QUEUED, file.getStatus("c"));
		assertTrue(file.hasCache("c"));
		assertEquals(record("c").getCachePath("c"), file.getCachePath("c"));
	}

	@Test
	public void downloadHelperRefusesBadAnswersReportsProgressAndCancels() throws Exception {
		File file = new File(AppHost.app().getCacheDir(), "x.mp3");
		List<Long> reports = new ArrayList<>();
		// Arguments are the url, the target file, the Accept value, the refused content types and
		// the listener.
		DownloadHelper.download(base + "track.mp3", file, "audio/*", Arrays.asList("text/html"), progress(reports, false));
		// setTotalBytes got the full 3000 first, and the last progress report equals it.
		assertEquals(3000L, (long) reports.get(0));
		assertEquals(3000L, (long) reports.get(reports.size() - 1));
		assertTrue(Arrays.equals(AUDIO, Files.readAllBytes(file.toPath())));
		assertTrue(file.delete());

		// Refused answers and a cancel return no file, and no part file either.
		for (String path : new String[] { "page", "missing" }) {
			try {
				DownloadHelper.download(base + path, file, null, Arrays.asList("text/html"), progress(new ArrayList<>(), false));
				fail(path);
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(path.equals("page") ? "text/html" : "404"));
			}
		}
		// The listener answers true to the first progress report, which cancels; download returns
		// without throwing.
		DownloadHelper.download(base + "track.mp3", file, null, null, progress(new ArrayList<>(), true));
		// No file whose name starts with x.mp3 is left, so there is no partial file either.
		assertEquals(0, file.getParentFile().list((directory, name) -> name.startsWith("x.mp3")).length);
	}

	/**
	 * Both callbacks add to reports. onProgress asserts that each value is larger than the one
	 * before (the first is exempt), and its return value is the cancel request.
	 */
	private static DownloadHelper.ProgressListener progress(List<Long> reports, boolean cancel) {
		return new DownloadHelper.ProgressListener() {
			@Override
			public void setTotalBytes(long totalBytes) {
				reports.add(totalBytes);
			}

			@Override
			public int getProgressStep() {
				return 1000;
			}

			@Override
			public boolean onProgress(long progressBytes) {
				assertTrue(progressBytes > reports.get(reports.size() - 1) || reports.size() == 1);
				reports.add(progressBytes);
				return cancel;
			}
		};
	}
}
