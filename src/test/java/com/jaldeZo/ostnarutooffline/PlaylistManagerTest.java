/*
 * Drives the three playlist manager services end to end by starting their intents and recording
 * the local broadcasts they answer with, so each check compares an ordered list of "ACTION STATUS"
 * strings. A Manager bundles everything that differs between managers: service class, action
 * prefix, extra prefix, list id, the four resource arrays and the static setter and getter of the
 * current list. That lets one loop run the same sequence against all three. Feeds come from an
 * embedded HttpServer on a free loopback port, and two latches let a test hold its answer. send
 * clears the answers, starts the service and settles the host, so each assertion sees only what
 * that one intent produced.
 */
package com.jaldeZo.ostnarutooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** LOAD, EXPAND and SAVE through the three playlist managers; feeds come from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * One day in milliseconds, used as a max age long enough that a list saved moments earlier
	 * still counts as fresh.
	 */
	private static final long DAY = 86400000L;
	/**
	 * Two items whose enclosures become the episodes an expansion adds; their titles and
	 * descriptions are the rows the first test expects ahead of the screen's own tracks.
	 */
	private static final String FEED = "<rss version=\"2.0\"><channel><title>Test feed</title>"
			+ "<item><title>Episode One</title><description>First episode.</description>"
			+ "<enclosure url=\"http://127.0.0.1/one.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>Episode Two</title><description>Second episode.</description>"
			+ "<enclosure url=\"http://127.0.0.1/two.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

	/**
	 * Counted down only in stopServer, so a handler held by holdFeed waits until the test ends, at
	 * most ten seconds.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Counted down on the first request the server receives, so the cancel test can wait until the
	 * expander is really blocked on its feed.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * volatile because the server's handler thread reads it while the test thread sets it.
	 */
	private volatile boolean holdFeed;
	/**
	 * Stays null in tests that never call startServer; stopServer checks for that.
	 */
	private HttpServer server;

	/** One manager's strings, arrays and list holder. */
	private static final class Manager {
		final Class<?> service;
		final String prefix;
		final String extra;
		final String id;
		/**
		 * Order matters: 0 files, 1 titles, 2 descriptions, 3 track types, matching the EXPAND
		 * extras and the title lookup through arrays[1].
		 */
		final int[] arrays;
		/**
		 * Both point at the manager's static current-list holder; expand() stores the source list
		 * through setList before its intent is sent.
		 */
		final Consumer<Playlist> setList;
		final Supplier<Playlist> list;

		Manager(Class<?> service, String prefix, String extra, String id, int[] arrays, Consumer<Playlist> setList, Supplier<Playlist> list) {
			this.service = service;
			this.prefix = prefix;
			this.extra = extra;
			this.id = id;
			this.arrays = arrays;
			this.setList = setList;
			this.list = list;
		}
	}

	/**
	 * This manager's action prefix is written out as a literal, while the other two read theirs
	 * from their service class; each manager also has its own extra prefix.
	 */
	private static final Manager PM609707 = new Manager(Audio609707_PlaylistManager.class,
			"com.sampledev.ostnarutooffline.Audio609707.PlaylistManager.", "com.sampledev.ostnarutooffline.PlaylistManager.extra.",
			"Audio609707/playlist_1050024_886996_609707", new int[] { R.array.Audio609707_track_files, R.array.Audio609707_track_titles,
					R.array.Audio609707_track_descriptions, R.array.Audio609707_track_types },
			Audio609707_PlaylistManager::setCurrentPlaylist, Audio609707_PlaylistManager::getCurrentPlaylist);
	private static final Manager PM609710 = new Manager(Audio609710_PlaylistManager.class,
			Audio609710_PlaylistManager.ACTION_PREFIX, "com.jaldeZo.ostnarutooffline.PlaylistManager.extra.",
			"Audio609710/playlist_1050024_886996_609710", new int[] { R.array.Audio609710_track_files, R.array.Audio609710_track_titles,
					R.array.Audio609710_track_descriptions, R.array.Audio609710_track_types },
			Audio609710_PlaylistManager::setCurrentPlaylist, Audio609710_PlaylistManager::getCurrentPlaylist);
	private static final Manager PM612404 = new Manager(Audio612404_PlaylistManager.class,
			Audio612404_PlaylistManager.getActionPrefix(), "com.example.ostnarutooffline.PlaylistManager.extra.",
			"Audio612404/playlist_1050024_886996_612404", new int[] { R.array.Audio612404_track_files, R.array.Audio612404_track_titles,
					R.array.Audio612404_track_descriptions, R.array.Audio612404_track_types },
			Audio612404_PlaylistManager::setLoadedPlaylist, Audio612404_PlaylistManager::getLoadedPlaylist);

	/**
	 * LocalBroadcastManager is a process-wide singleton that Robolectric does not reset, so screens
	 * other tests left running would still answer these managers' broadcasts.
	 */
	@Before
	public void freshBroadcastManager() {
		// With the field cleared, the next getInstance builds a fresh manager with no receivers,
		// which also drops those registered by listen in earlier tests.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	@After
	public void stopServer() {
		// The held handler is released before stopping, because stop(0) gives open exchanges no
		// time to finish.
		release.countDown();
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * As the Audio609710 screen joins its manager: NOT_FOUND makes the screen expand and the
	 * manager save; a list holding a feed entry expands into the feed's episodes before the screen's
	 * tracks and is shown; the saved list loads FRESH and is shown; a feed that cannot be fetched
	 * reports ERROR_EXPANDING and the screen keeps its rows.
	 */
	@Test
	public void screenListIsLoadedExpandedFromItsFeedAndSaved() throws Exception {
		// Receivers are registered after launch, so broadcasts from the screen's own start are
		// never recorded.
		AppHost host = AppHost.launch(Audio609710.class);
		List<String> answers = listen(PM609710);
		String file = "Audio609710_playlist.json";

		// With no saved file, the one LOAD intent yields three answers in a single settle:
		// NOT_FOUND, then the screen's expansion and the manager's save.
		send(host, answers, load(PM609710, file, 0));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers);
		assertEquals(Arrays.asList("Morning Bell", "Soft Chime", "Low Hum"), titles(host));

		String feed = startServer() + "/feed.xml";
		// The source holds a single feed entry, and the screen's arrays are appended after the
		// episodes it expands into.
		send(host, answers, expand(PM609710, source(PM609710, feed), file));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers);
		// Rows list each visible text in turn, so the first five are title, description, title,
		// description and the first bundled title.
		assertEquals(Arrays.asList("Episode One", "First episode.", "Episode Two", "Second episode.", "Morning Bell"),
				PlaylistTest.rows(host).subList(0, 5));
		// Item 1 is the second episode; its uri comes from the feed's enclosure url.
		AudioItem episode = PM609710.list.get().getItem(1);
		assertEquals("http://127.0.0.1/two.mp3", episode.uri);
		assertTrue(episode.isDownloadable() && episode.includesUri() && !episode.isAsset());

		// The file was saved moments ago, so a one-day max age loads it fresh, and the screen's
		// list is saved once more.
		send(host, answers, load(PM609710, file, DAY));
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), answers);
		PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) host.screen().findViewById(R.id.recycler)).getAdapter();
		// assertSame shows the adapter holds the very item object of the manager's loaded list.
		assertSame(PM609710.list.get().getItem(1), rows.getItem(1));

		// The handler answers 200 only for /feed.xml, so gone.xml gets a 404 and the expansion
		// fails.
		send(host, answers, expand(PM609710, source(PM609710, feed.replace("feed.xml", "gone.xml")), file));
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), answers);
		// The screen keeps the five rows of the earlier load; descriptions are not part of
		// titles().
		assertEquals(Arrays.asList("Episode One", "Episode Two", "Morning Bell", "Soft Chime", "Low Hum"), titles(host));
		host.stop();
	}

	/**
	 * For every manager alike: NOT_FOUND, EXPAND of the screen's arrays with SAVE, SAVE, FRESH
	 * with the saved mode, index and folder, STALE, ERROR_LOADING for a broken file and
	 * ERROR_EXPANDING without a list.
	 */
	@Test
	public void allThreeManagersLoadExpandAndSaveAlike() throws Exception {
		// With the screen stopped, NOT_FOUND below draws no expansion from it, unlike the first
		// test, and the host is kept only for settle.
		AppHost host = AppHost.launch(Audio609710.class);
		host.stop();
		for (Manager manager : Arrays.asList(PM609707, PM609710, PM612404)) {
			List<String> answers = listen(manager);
			// One file per manager, for example Audio609707_PlaylistManager.json, so the runs
			// never read each other's saves.
			String file = manager.service.getSimpleName() + ".json";

			send(host, answers, load(manager, file, DAY));
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), answers);

			// A null URL leaves the shell empty, so the expanded list holds just the screen's
			// arrays.
			send(host, answers, expand(manager, source(manager, null), file));
			assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers);
			// The playback service is told of the expanded list, not of its source.
			assertSame(manager.list.get(), ReflectionHelpers.getStaticField(AudioService.class, "loadedPlaylist"));
			String firstTitle = AppHost.app().getResources().getStringArray(manager.arrays[1])[0];
			assertEquals(firstTitle, manager.list.get().getItem(0).title);
			// Mode and index are changed before SAVE so the later load can prove both were
			// written.
			manager.list.get().repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			manager.list.get().setCurrentIndex(1);
			send(host, answers, new Intent(manager.prefix + "action.SAVE", null, AppHost.app(), manager.service)
					.putExtra(manager.extra + "FILENAME", file));
			assertEquals(Arrays.asList("PLAYLIST_SAVED"), answers);

			// Clearing the holder makes the PLAYLIST_LOADED list come from the file alone.
			manager.setList.accept(null);
			send(host, answers, load(manager, file, DAY));
			assertEquals(Arrays.asList("PLAYLIST_LOADED"), answers);
			Playlist loaded = manager.list.get();
			assertEquals(manager.id, loaded.id);
			// The folder is the id up to its slash: "Audio609707/playlist_..." gives its first 11
			// characters, "Audio609707".
			assertEquals(manager.id.substring(0, 11), loaded.folder);
			assertEquals(firstTitle, loaded.getItem(0).title);
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
			assertEquals(1, loaded.getCurrentIndex());

			// Both the scheduler and the wall clock move 20 ms, so the saved file is older than
			// the 10 ms max age below.
			host.advance(20);
			Thread.sleep(20);
			send(host, answers, load(manager, file, 10));
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), answers);

			// Mode 0 is MODE_PRIVATE, which replaces the saved file with text that cannot be
			// parsed.
			try (OutputStream out = AppHost.app().openFileOutput(file, 0)) {
				out.write("not json".getBytes(StandardCharsets.UTF_8));
			}
			send(host, answers, load(manager, file, 0));
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), answers);

			manager.setList.accept(null);
			// Neither a list in the holder nor any extras, so there is nothing to expand.
			send(host, answers, new Intent(manager.prefix + "action.EXPAND", null, AppHost.app(), manager.service));
			assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), answers);

			// A cancel that is flagged before the EXPAND reaches the worker gives one answer.
			answers.clear();
			AppHost.app().startService(new Intent(manager.prefix + "action.CANCEL", null, AppHost.app(), manager.service));
			// Both intents wait until settle, so CANCEL is handled first; answers are cleared by
			// hand because send would settle after the first intent.
			AppHost.app().startService(expand(manager, source(manager, null), file));
			host.settle();
			assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), answers);
		}
	}

	/** A cancel from another thread ends an expansion that waits for its feed at once, and nothing is built. */
	@Test
	public void cancelStopsAnExpansionWaitingForItsFeed() throws Exception {
		// Makes the handler block on release, keeping the expander inside its fetch.
		holdFeed = true;
		String feed = startServer() + "/feed.xml";
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("A/list", null);
		// Starts non-null so assertNull proves build's result replaced it.
		final Playlist[] built = { source(PM609710, null) };
		Thread worker = new Thread(() -> built[0] = expander.expand(new String[] { feed }, null, null, new String[] { "feed" }).build());
		worker.start();
		// Once the server has the request, the expander is blocked waiting for the body.
		assertTrue(requested.await(5, TimeUnit.SECONDS));
		assertTrue(expander.isExpanding());

		// release is only counted down in stopServer, so the worker ending within two seconds
		// shows the cancel, not the feed, ended the wait.
		expander.cancel();
		worker.join(2000);
		assertFalse(worker.isAlive());
		assertTrue(expander.isCancelled());
		assertNull(built[0]);
	}

	private String startServer() throws Exception {
		// Port 0 asks for any free port; a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Counted before any holding, so requested opens even while the answer is held.
			requested.countDown();
			if (holdFeed) {
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
			boolean found = exchange.getRequestURI().getPath().equals("/feed.xml");
			// A length of -1 sends a 404 with no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The shell list a screen hands its manager, holding a feed entry when a URL is given. */
	private static Playlist source(Manager manager, String feedUrl) {
		// The context-built expander gives an empty list; only the id is set before build.
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(AppHost.app());
		shell.id = manager.id;
		Playlist source = shell.build();
		if (feedUrl != null) {
			// Feed entries are written straight into the built list, not through the expander.
			source.files = new String[] { feedUrl };
			source.trackTypes = new String[] { "feed" };
		}
		return source;
	}

	private static Intent load(Manager manager, String file, long maxAge) {
		return new Intent(manager.prefix + "action.LOAD", null, AppHost.app(), manager.service)
				.putExtra(manager.extra + "FILENAME", file)
				.putExtra(manager.extra + "MAX_AGE_MILLISECS", maxAge);
	}

	private static Intent expand(Manager manager, Playlist source, String file) {
		// Side effect: the manager expands whatever the holder contains, so this call must precede
		// sending the intent.
		manager.setList.accept(source);
		return new Intent(manager.prefix + "action.EXPAND", null, AppHost.app(), manager.service)
				.putExtra(manager.extra + "FILES_RES_ID", manager.arrays[0])
				.putExtra(manager.extra + "TITLES_RES_ID", manager.arrays[1])
				.putExtra(manager.extra + "DESCRIPTIONS_RES_ID", manager.arrays[2])
				.putExtra(manager.extra + "TRACK_TYPES_RES_ID", manager.arrays[3])
				.putExtra(manager.extra + "FILENAME", file)
				.putExtra(manager.extra + "SAVE_AFTER_EXPANDING", true);
	}

	/** Starts the intent as the app does, after clearing the answers heard before. */
	private static void send(AppHost host, List<String> answers, Intent intent) {
		answers.clear();
		AppHost.app().startService(intent);
		host.settle();
	}

	/** Records each broadcast of the manager as "ACTION STATUS" (the status only when the broadcast has one). */
	private static List<String> listen(final Manager manager) {
		final List<String> answers = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(manager.prefix + "broadcast." + action);
		}
		// An intent that carries categories matches only a filter listing all of them, so the
		// default category is added.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(manager.extra + "STATUS");
				// For example "<prefix>broadcast.ERROR" with status ERROR_EXPANDING is recorded as
				// "ERROR ERROR_EXPANDING".
				answers.add(intent.getAction().substring(manager.prefix.length() + "broadcast.".length())
						+ (status != null ? " " + status : ""));
			}
		}, filter);
		return answers;
	}

	/** The titles of the screen's rows, top to bottom. */
	private static List<String> titles(AppHost host) {
		// Called for its layout, which gives every position a view holder before they are read
		// below.
		PlaylistTest.rows(host);
		RecyclerView list = (RecyclerView) host.screen().findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}
}
