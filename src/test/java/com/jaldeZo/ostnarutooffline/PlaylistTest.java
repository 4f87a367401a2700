/*
 * Tests the Playlist model directly and through the Audio609710 screen and its bundled tracks.
 * Model checks build lists with list(), which expands asset-typed file names through a
 * context-free PlaylistExpander. Screen checks read rows through rows() and tap them through
 * tapRow(), and both first run layOut. layOut lays out the RecyclerView at a fixed size so every
 * row has a view holder. rows and tapRow are package-visible and reused by PlaylistManagerTest.
 */
package com.jaldeZo.ostnarutooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The playlist model and its rows, on the Audio609710 screen with its three bundled tracks. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/** Rows in list order with title and description, the current row's state mark, and the track context menu. */
	@Test
	public void plainListShowsRowsMarksCurrentTrackAndOpensContextMenu() {
		AppHost host = AppHost.launch(Audio609710.class);
		assertEquals(Arrays.asList("Morning Bell", "A bright bell tone.", "Soft Chime", "A gentle high chime.",
				"Low Hum", "A low steady hum."), rows(host));

		// tapRow settles the host, so the service is already playing row 1 when it is read.
		tapRow(host, 1);
		AudioService audio = host.service(AudioService.class);
		assertEquals("Soft Chime", audio.getCurrentItem().title);
		// The state text shows only in the current row, after its description, which puts
		// "Playing" at index 4.
		assertEquals(Arrays.asList("Morning Bell", "A bright bell tone.", "Soft Chime", "A gentle high chime.", "Playing",
				"Low Hum", "A low steady hum."), rows(host));
		host.click(R.id.pause);
		assertEquals("Paused", rows(host).get(4));
		host.choose(host.optionsMenu().findItem(R.id.stop));
		assertEquals("Stopped", rows(host).get(4));

		// The menu belongs to the long-pressed row: its header is that track and every item carries its position.
		ContextMenuBuilder menu = (ContextMenuBuilder) host.contextMenu(2);
		assertEquals("Low Hum", menu.getHeaderTitle().toString());
		assertEquals("Track info", menu.getItem(0).getTitle().toString());
		for (int i = 0; i < menu.size(); i++) {
			// Every item's id is the row position, 2, not a per-action id.
			assertEquals(2, menu.getItem(i).getItemId());
		}
		host.stop();
	}

	/**
	 * The shuffle and repeat buttons and menu items reach the service's list, or the screen's
	 * own list where next and previous only move the selection while the service holds another list;
	 * the modes are stored in the shared preference file and are in force on the list of a new start.
	 */
	@Test
	public void modesFromButtonsAndMenuReachBothListsAndSurviveRestart() {
		AppHost host = AppHost.launch(Audio609710.class);
		AudioService audio = host.service(AudioService.class);
		// Mode 0 opens the file privately; the screen stores its modes here as enum names.
		SharedPreferences prefs = AppHost.app().getSharedPreferences("com.jaldeZo.ostnarutooffline.AudioActivity", 0);

		// The service holds the screen's list: next plays the first track, previous keeps it, and
		// with all tracks repeated previous wraps to the last.
		host.click(R.id.next);
		assertEquals("Morning Bell", audio.getCurrentItem().title);
		host.click(R.id.prev);
		assertEquals("Morning Bell", audio.getCurrentItem().title);
		// Two presses take the repeat mode from its start to ALL_TRACKS, which the stored value
		// confirms.
		host.click(R.id.indicator_repeat);
		host.click(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		host.click(R.id.prev);
		assertEquals("Low Hum", audio.getCurrentItem().title);
		// Index 6 is the third row's state text: two rows of two texts, then Low Hum's title and
		// description.
		assertEquals("Playing", rows(host).get(6));

		// The service holds another list: next moves only the screen's selection, past the end to the first row.
		Playlist other = list("Other/list", 5);
		audio.setPlaylist(other);
		host.click(R.id.next);
		assertEquals("Low Hum", audio.getCurrentItem().title);
		// The screen's selection wrapped from the last row to the first; index 2 is that row's
		// state, after its title and description.
		assertEquals("Stopped", rows(host).get(2));
		host.click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		// The mode lands on the service's list, not only in preferences.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, other.shuffleMode);
		host.choose(host.optionsMenu().findItem(R.id.repeat_mode_single));
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, other.repeatMode);
		host.choose(host.optionsMenu().findItem(R.id.shuffle_mode_off));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, other.shuffleMode);
		// Pressing shuffle again after turning it off stores SHUFFLE, which the restarted screen
		// must apply.
		host.click(R.id.indicator_shuffle);
		host.stop();

		AppHost again = AppHost.launch(Audio609710.class);
		// Tapping a row hands the screen's list to the new service, so the restored modes can be
		// read from it.
		tapRow(again, 2);
		Playlist list = again.service(AudioService.class).getPlaylist();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
		again.stop();
	}

	/** The shuffle and repeat rules: repeat off stops at the end, one track repeats an ended track, all tracks wraps, shuffle order is followed. */
	@Test
	public void advanceAndPreviousFollowRepeatAndShuffleModes() {
		// A new list has current index -1, so a manual advance lands on 0.
		Playlist list = list("L/a", 20);
		assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		// With repeat off there is nothing before index 0.
		assertFalse(list.previous());
		list.setCurrentIndex(19);
		// At the last index with repeat off, neither reason moves, and the index stays 19.
		assertFalse(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(19, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		list.setCurrentIndex(5);
		// ONE_TRACK replays only a track that ended; a manual advance still moves to 6.
		assertTrue(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(5, list.getCurrentIndex());
		assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(6, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(19);
		// ALL_TRACKS wraps forward from 19 to 0 and back from 0 to 19.
		assertTrue(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.previous());
		assertEquals(19, list.getCurrentIndex());

		// A new shuffle order starts at the current track and reaches every track once; previous walks it back.
		list.repeatMode = Playlist.RepeatMode.OFF;
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.setCurrentIndex(7);
		// visited starts with 7 because the new order begins at the current track; repeat OFF ends
		// the loop after the last of the order.
		list.reshuffle();
		List<Integer> visited = new ArrayList<>(Arrays.asList(7));
		while (list.advance(Playlist.AdvanceReason.MANUAL)) {
			visited.add(list.getCurrentIndex());
		}
		assertEquals(20, new HashSet<>(visited).size());
		// visited[19] is the end of the order, so previous steps back through visited[18] down to
		// visited[0], which is 7.
		for (int k = 18; k >= 0; k--) {
			assertTrue(list.previous());
			assertEquals((int) visited.get(k), list.getCurrentIndex());
		}
		assertTrue(list.hasSameOrder(list));
		// The shuffled list no longer matches a fresh list with the same id and files; two fresh
		// lists do.
		assertFalse(list.hasSameOrder(list("L/a", 20)));
		assertTrue(list("L/a", 20).hasSameOrder(list("L/a", 20)));

		list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		list.setCurrentIndex(3);
		// SEQUENTIAL ignores the shuffle order kept above and goes from 3 to 4.
		assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(4, list.getCurrentIndex());
	}

	/** One list by id, the same content by id and uris in order, and lookups that miss. */
	@Test
	public void identityAndLookupRules() {
		Playlist list = list("X/1", "a", "b", "c");
		// isSameAs compares ids only, so a one-file list with id X/1 counts as the same list.
		assertTrue(list.isSameAs(list("X/1", "c")));
		assertFalse(list.isSameAs(list("Y/1", "a", "b", "c")));
		assertFalse(list.isSameAs(null));
		assertTrue(list.matchesContent(list("X/1", "a", "b", "c")));
		// matchesContent needs the same id and the same uris in the same order and count.
		assertFalse(list.matchesContent(list("X/1", "a", "c", "b")));
		assertFalse(list.matchesContent(list("X/1", "a", "b")));
		assertFalse(list.matchesContent(list("Y/1", "a", "b", "c")));
		// The folder is the id up to its slash.
		assertEquals("X", list.folder);

		assertNull(list.getItem(-1));
		assertNull(list.getItem(3));
		assertNull(list.getUri(3));
		assertFalse(list.isValidIndex(-1));
		// The item comes from another list, so the index is found by content rather than by
		// object.
		assertEquals(1, list.indexOfItem(list("X/1", "a", "b", "c").getItem(1)));
		assertEquals(-1, list.indexOfItem(AudioItem.empty()));
		assertEquals(2, list.indexOfUri("c"));
		assertEquals(-1, list.indexOfUri("d"));
		assertFalse(list.getItem(0).matches(AudioItem.empty()));
		assertFalse(AudioItem.isSameTrack(null, null));
		// Tracks in lists with different ids still match when their uri, "c", is the same.
		assertTrue(AudioItem.isSameTrack(list.getItem(2), list("Y/1", "c").getItem(0)));

		assertEquals(-1, list.getCurrentIndex());
		list.setCurrentIndex(1);
		// 7 lies outside the three items.
		list.setCurrentIndex(7);
		assertTrue(list.canPlayAt(1));
		assertFalse(list.canPlayAt(2));
	}

	private static Playlist list(String id, int size) {
		String[] files = new String[size];
		for (int i = 0; i < size; i++) {
			// Names t0.ogg to t19.ogg for a list of 20.
			files[i] = "t" + i + ".ogg";
		}
		return list(id, files);
	}

	private static Playlist list(String id, String... files) {
		String[] types = new String[files.length];
		Arrays.fill(types, "asset");
		// The file names double as titles; descriptions are null and every type is "asset".
		return new Playlist.PlaylistExpander(id, null).expand(files, files, null, types).build();
	}

	/** The shown texts of the list's rows, top to bottom. */
	static List<String> rows(AppHost host) {
		RecyclerView list = layOut(host);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			ViewGroup row = (ViewGroup) list.findViewHolderForAdapterPosition(i).itemView;
			for (int j = 0; j < row.getChildCount(); j++) {
				View child = row.getChildAt(j);
				// Hidden or empty texts are skipped, so a row gives its title and description,
				// plus a state text when it is current; every child is cast to TextView.
				if (child.getVisibility() == View.VISIBLE && ((TextView) child).length() > 0) {
					texts.add(((TextView) child).getText().toString());
				}
			}
		}
		return texts;
	}

	static void tapRow(AppHost host, int position) {
		layOut(host).findViewHolderForAdapterPosition(position).itemView.performClick();
		// Settled so the service acts on the tap before the caller checks.
		host.settle();
	}

	private static RecyclerView layOut(AppHost host) {
		RecyclerView list = (RecyclerView) host.screen().findViewById(R.id.recycler);
		// A fixed 480 by 2000 box, so every row is bound and findViewHolderForAdapterPosition does
		// not return null for it.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}
}
