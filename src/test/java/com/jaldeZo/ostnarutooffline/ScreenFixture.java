/*
 * Test helpers shared by the screen tests. Station is a local HTTP server that serves registered
 * pages and records every path it is asked for. showTracks stores a playlist in the running
 * screen's playlist manager, sends the loaded broadcast and settles, so the list is on screen when
 * it returns. trackInfo and dialogTexts then read the visible texts of the newest dialog in layout
 * order. ManagedDialogs is a Robolectric shadow that sends showDialog, dismissDialog and
 * removeDialog to Activity's own code, so managed dialogs survive a recreate as they do on a
 * device.
 */
package com.jaldeZo.ostnarutooffline;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.util.reflector.Reflector.reflector;

/** What the screen tests share: a station on 127.0.0.1, a playlist handed over, the dialog's texts. */
final class ScreenFixture {
	private ScreenFixture() {
	}

	/**
	 * Managed dialogs as Android runs them (prepared on every show, dismissed on remove, saved with
	 * the screen's state); Robolectric's ShadowActivity keeps its own map that does none of this.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		/**
		 * Robolectric injects the Activity instance this shadow stands for.
		 */
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// The @Direct reflector calls Activity's own method and skips this shadow, so
			// Android's managed-dialog bookkeeping runs instead of ShadowActivity's map.
			return reflector(Dialogs.class, activity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void dismissDialog(int id) {
			reflector(Dialogs.class, activity).dismissDialog(id);
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			reflector(Dialogs.class, activity).removeDialog(id);
		}

		@ForType(Activity.class)
		interface Dialogs {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}
	}

	/** A web server on 127.0.0.1 answering the paths in pages (404 otherwise) with status. */
	static final class Station implements AutoCloseable {
		/**
		 * Keys are request paths without the query string (getPath drops it) and must match
		 * exactly. The map is concurrent because the server thread reads it while the test thread
		 * writes it.
		 */
		final Map<String, String> pages = new ConcurrentHashMap<>();
		/**
		 * Holds every path in arrival order, including those answered with 404. It is synchronized
		 * because the handler adds paths from the server's thread.
		 */
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Applies only to paths found in pages; a missing path always gets 404 whatever this is
		 * set to.
		 */
		volatile int status = 200;
		private final HttpServer server;

		Station() throws IOException {
			// Port 0 lets the system pick a free port, and url() reads it back. A backlog of 0
			// means the system default.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				String path = exchange.getRequestURI().getPath();
				requests.add(path);
				String page = pages.get(path);
				byte[] body = (page != null ? page : "").getBytes("UTF-8");
				// A zero length tells HttpServer to use chunked encoding, so an unknown path is
				// answered with a 404 and an empty chunked body.
				exchange.sendResponseHeaders(page != null ? status : 404, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			server.start();
		}

		String url(String path) {
			return "http://127.0.0.1:" + server.getAddress().getPort() + path;
		}

		@Override
		public void close() {
			// Stops at once without waiting for open exchanges; after this, requests to url() fail
			// to connect.
			server.stop(0);
		}
	}

	/** Hands the screen these tracks as its playlist manager does after a load. Types: asset, remote, stream. */
	static Playlist showTracks(AppHost host, String[] files, String[] titles, String[] types) {
		// Any screen other than Audio609710 is handled as Audio612404, with that manager, its
		// broadcast action and its playlist name prefix.
		boolean morning = host.screen() instanceof Audio609710;
		Playlist list = new Playlist.PlaylistExpander(morning ? "Audio609710/test" : "Audio612404/test", null)
				.expand(files, titles, new String[files.length], types).build();
		String action;
		if (morning) {
			Audio609710_PlaylistManager.setCurrentPlaylist(list);
			action = Audio609710_PlaylistManager.ACTION_PLAYLIST_LOADED;
		} else {
			Audio612404_PlaylistManager.setLoadedPlaylist(list);
			action = Audio612404_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED;
		}
		// The list must already be stored in the manager before this broadcast goes out. settle
		// then runs the queued work, so the rows are shown before this method returns.
		LocalBroadcastManager.getInstance(host.screen()).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
		host.settle();
		return list;
	}

	/** Chooses "Track info" on a row and returns the texts of the dialog then shown. */
	static List<String> trackInfo(AppHost host, int row) {
		// Item 0 of a row's context menu is the track-info entry.
		host.choose(host.contextMenu(row).getItem(0));
		return dialogTexts();
	}

	static List<String> dialogTexts() {
		// Fails if the newest dialog is not showing, for example when it is a progress dialog that
		// has already been dismissed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		List<String> texts = new ArrayList<>();
		collect(dialog.getWindow().getDecorView(), texts);
		return texts;
	}

	/**
	 * A depth-first walk that skips hidden subtrees and empty TextViews. Rows hidden by visibility
	 * or left blank therefore drop out, and buttons, which are TextViews, add their labels such as
	 * "OK".
	 */
	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
