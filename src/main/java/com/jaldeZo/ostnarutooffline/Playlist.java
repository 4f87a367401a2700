/*
 * Holds a fixed array of AudioItem tracks with a movable current index and a separate shuffle
 * order, and steps through them under the repeat and shuffle modes. PlaylistExpander builds
 * instances either straight from resource string arrays or by fetching RSS feeds into episode
 * items. PlaylistLoader saves and restores them as JSON in app-private files. Both nested classes
 * use the private constructor and fields, and both keep volatile flags so the main thread can
 * cancel while a worker thread runs. The order array stays a permutation of 0..size-1 throughout,
 * and fromJson rejects a saved file that breaks this.
 */
package com.jaldeZo.ostnarutooffline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, repeat and shuffle modes. The items never change
 * after the list is built; the shuffle order is replaced as a whole and the index is volatile, so
 * a worker thread may read the list while the UI thread moves the index or reshuffles.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum PlaylistOrigin { AUTOMATIC }
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/**
	 * One generator is shared by every playlist; java.util.Random is safe to use from several
	 * threads.
	 */
	private static final Random RANDOM = new Random();

	/** Names the logical list across rebuilds, e.g. "Audio609710/playlist_1050024_886996_609710". */
	String id;
	String name;
	/** The assets folder of the bundled tracks, e.g. "Audio609710". */
	String folder;
	/** The screen that owns the list. */
	String ownerClassName;
	/**
	 * AUTOMATIC is the only origin the enum has.
	 */
	PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
	/**
	 * Entries the list holds besides the screen's resource arrays (null = none). An expansion
	 * starts from them and appends the resource arrays, so expanding again gives the same list.
	 */
	String[] files;
	/**
	 * Parallel to files: entry i of each array describes the same entry.
	 */
	String[] titles;
	String[] descriptions;
	String[] trackTypes;
	/**
	 * Read by previous and advance on every call, so a change takes effect at the next step.
	 */
	RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Setting SHUFFLE does not reshuffle by itself; the existing order array is used until
	 * reshuffle runs.
	 */
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The player's state, shown on the row of the current track. Never null. */
	AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * Set only in the constructor, and no method replaces or changes it, so an index stays valid
	 * for the object's whole life.
	 */
	private final AudioItem[] items;
	/** The shuffle order: order[k] is the index played k-th while shuffling. */
	private volatile int[] order;
	/** -1 = no current track. */
	private volatile int currentIndex = -1;

	/**
	 * Starts with the identity order, which fromJson relies on when it checks a saved order.
	 */
	private Playlist(AudioItem[] items) {
		this.items = items;
		order = new int[items.length];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/** True when any entry of the arrays is a feed, which only an expansion can turn into tracks. */
	static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesRes);
		// Only the first min(types, files) entries count, so a type without a matching file is
		// ignored.
		int count = Math.min(types.length, resources.getStringArray(trackFilesRes).length);
		for (int i = 0; i < count; i++) {
			if (AudioItem.MediaType.fromToken(types[i]) == AudioItem.MediaType.FEED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before a screen compares the service's list with a new one. Lists share no loading
	 * state, so there is nothing to reset.
	 */
	static void resetLoader() {
	}

	int size() {
		return items.length;
	}

	/** Null for an index outside the list. */
	AudioItem getItem(int index) {
		return isValidIndex(index) ? items[index] : null;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.length;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	/** Takes a valid index or -1 (no current track); any other value is ignored. */
	void setCurrentIndex(int index) {
		// Example: in a 3-track list, 2 and -1 are stored, while 3 and -2 leave the index as it
		// was.
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The uri of the item at the index, null for an index outside the list. */
	String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * The index of the same item: the very object, or one with the same uri, type, title and
	 * description. -1 when absent.
	 */
	int indexOfItem(AudioItem item) {
		if (item == null) {
			return -1;
		}
		for (int i = 0; i < items.length; i++) {
			AudioItem candidate = items[i];
			// The identity check comes first and skips the field comparison for the very same
			// object.
			if (candidate == item || (candidate.matches(item) && candidate.mediaType == item.mediaType
					&& equal(candidate.title, item.title) && equal(candidate.description, item.description))) {
				return i;
			}
		}
		return -1;
	}

	/** The first index with this uri, -1 when absent. */
	int indexOfUri(String uri) {
		if (uri == null) {
			return -1;
		}
		for (int i = 0; i < items.length; i++) {
			// Calling equals on the argument tolerates items with a null uri, which simply never
			// match.
			if (uri.equals(items[i].uri)) {
				return i;
			}
		}
		return -1;
	}

	/** True when the index is the current index. */
	boolean canPlayAt(int index) {
		// With no current track (-1) this is false for every index.
		return isValidIndex(index) && index == currentIndex;
	}

	/** The same logical list: equal ids. False for null. */
	boolean isSameAs(Playlist other) {
		// Two distinct lists with null ids are never the same, even when their content matches.
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/** The same list with the same items (by uri) in the same order. */
	boolean matchesContent(Playlist other) {
		// Only the uris are compared, position by position; titles, descriptions and types are
		// not.
		if (!isSameAs(other) || other.items.length != items.length) {
			return false;
		}
		for (int i = 0; i < items.length; i++) {
			if (!equal(items[i].uri, other.items[i].uri)) {
				return false;
			}
		}
		return true;
	}

	/** True for the same instance, else when both lists have the same shuffle order. */
	boolean hasSameOrder(Playlist other) {
		// Only the order arrays are compared, whatever shuffleMode is, so two unshuffled lists of
		// equal size always match.
		return other == this || (other != null && Arrays.equals(order, other.order));
	}

	/**
	 * Makes a new random order; previous and advance follow it while shuffleMode is SHUFFLE. The
	 * current track goes first, so playing on from it plays every track once.
	 */
	void reshuffle() {
		// This is the inside-out Fisher–Yates shuffle: each i goes to a random slot j ≤ i, and the
		// value that was there moves to slot i, which gives a uniform permutation in one pass.
		// When j == i, the slot first copies itself and is then set to i. Example: for 3 items and
		// j = 0, 0, 1, the array goes [0] → [1,0] → [1,2,0].
		int[] newOrder = new int[items.length];
		for (int i = 0; i < newOrder.length; i++) {
			int j = RANDOM.nextInt(i + 1);
			newOrder[i] = newOrder[j];
			newOrder[j] = i;
		}
		// With no current track, positionOf gives -1 and the random order stays as it is; when the
		// current track is already at position 0, nothing moves. Example: current 0 in [1,2,0] is
		// at position 2, so the swap gives [0,2,1].
		int current = positionOf(newOrder, currentIndex);
		if (current > 0) {
			newOrder[current] = newOrder[0];
			newOrder[0] = currentIndex;
		}
		// The finished array is published in one write to the volatile field, so a reader sees
		// either the old order or the new one, never a half-built one.
		order = newOrder;
	}

	/**
	 * Moves to the previous track; false when there is none. Before the first track it wraps to the
	 * last only with ALL_TRACKS.
	 */
	boolean previous() {
		int[] sequence = playOrder();
		// An empty list has no track to move to under any mode.
		if (sequence.length == 0) {
			return false;
		}
		// With no current track, position is -2, so the call fails or wraps to the last track just
		// as it would before the first one. Example: 4 tracks in sequence, current 0, ALL_TRACKS
		// gives 3.
		int position = positionOf(sequence, currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = sequence.length - 1;
		}
		currentIndex = sequence[position];
		return true;
	}

	/**
	 * Moves to the next track by the repeat and shuffle modes; false when playback should stop. A
	 * track that ended under ONE_TRACK stays current; a manual move always goes on. After the last
	 * track it wraps to the first only with ALL_TRACKS; otherwise the index stays.
	 */
	boolean advance(AdvanceReason reason) {
		int[] sequence = playOrder();
		if (sequence.length == 0) {
			return false;
		}
		// Under ONE_TRACK the index is kept, and the call succeeds only if there is a current
		// track; a MANUAL advance skips this and steps on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
			return isValidIndex(currentIndex);
		}
		// With no current track, the position becomes 0, so playback starts at the head of the
		// order. Example: order [2,0,1] with current 0 moves to 1; from 1 the position 3 is past
		// the end, so OFF returns false and ALL_TRACKS goes to 2.
		int position = positionOf(sequence, currentIndex) + 1;
		if (position >= sequence.length) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = sequence[position];
		return true;
	}

	/** The order previous and advance walk: the shuffle order while shuffling, else 0..size-1. */
	private int[] playOrder() {
		// Returns the live shuffle array itself, not a copy; previous and advance only read it.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			return order;
		}
		// A fresh identity array is built on each call, so sequential stepping ignores the stored
		// shuffle order.
		int[] sequence = new int[items.length];
		for (int i = 0; i < sequence.length; i++) {
			sequence[i] = i;
		}
		return sequence;
	}

	/** The position of the index in the sequence, -1 when it is not there (no current track). */
	private static int positionOf(int[] sequence, int index) {
		for (int k = 0; k < sequence.length; k++) {
			if (sequence[k] == index) {
				return k;
			}
		}
		return -1;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** The part of the id before the first '/', or null when the id has none. */
	private static String folderOf(String id) {
		int slash = id != null ? id.indexOf('/') : -1;
		// slash > 0 also rejects an id that starts with '/', which gives null rather than an empty
		// folder. Example: "Audio609710/playlist_1" gives "Audio609710".
		return slash > 0 ? id.substring(0, slash) : null;
	}

	private static String at(String[] array, int index) {
		// A missing array or an index past its end gives null, so shorter parallel arrays yield
		// null fields instead of an exception.
		return array != null && index < array.length ? array[index] : null;
	}

	/**
	 * Reads and writes a playlist file (JSON) in app-private storage. The managers run it on their
	 * worker thread and cancel it from the main thread by writing CANCELLED into state.
	 */
	public static class PlaylistLoader {
		public enum LoadState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile, so the worker sees the main thread's CANCELLED at its next check.
		 */
		volatile LoadState state = LoadState.IDLE;
		/** The time the loaded file was saved, epoch ms. */
		long savedAt;
		/**
		 * The playlist to save, or the one load produced; build hands it out only in DONE.
		 */
		private Playlist playlist;

		PlaylistLoader() {
		}

		/** A loader that saves this playlist. */
		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and rebuilds its playlist, which build then returns. A missing file throws
		 * FileNotFoundException, an unreadable or broken one IOException. A cancel while reading
		 * ends the load without a playlist.
		 */
		void load(Context context, String fileName) throws IOException {
			// This overwrites any earlier state, including CANCELLED, so only a cancel written
			// after this point takes effect.
			state = LoadState.LOADING;
			try {
				StringBuilder text = new StringBuilder();
				// A missing file passes through the IOException branch below, which resets the
				// state before rethrowing.
				try (Reader reader = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8)) {
					char[] buffer = new char[4096];
					int count;
					while ((count = reader.read(buffer)) != -1) {
						// Checked once per 4096-char chunk; returning here keeps CANCELLED and the
						// old playlist, so build returns null.
						if (state == LoadState.CANCELLED) {
							return;
						}
						text.append(buffer, 0, count);
					}
				}
				JSONObject json = new JSONObject(text.toString());
				Playlist loaded = fromJson(json);
				// A file without savedAt fails as broken through the JSONException from getLong.
				savedAt = json.getLong("savedAt");
				// A cancel that arrives during parsing throws away the parsed list.
				if (state == LoadState.CANCELLED) {
					return;
				}
				playlist = loaded;
				state = LoadState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				endFailedLoad();
				throw new IOException("Broken playlist file " + fileName, e);
			} catch (IOException e) {
				endFailedLoad();
				throw e;
			}
		}

		/** A load that threw leaves nothing running; a cancel stays visible. */
		private void endFailedLoad() {
			if (state != LoadState.CANCELLED) {
				state = LoadState.IDLE;
			}
		}

		/** Writes the playlist given to the constructor, stamped with the save time. */
		void save(Context context, String fileName) throws IOException {
			state = LoadState.SAVING;
			try {
				// The new stamp is kept even when the write then fails.
				savedAt = System.currentTimeMillis();
				byte[] bytes = toJson(playlist, savedAt).toString().getBytes(StandardCharsets.UTF_8);
				// A cancel seen here returns before the file is opened, so the old file stays
				// untouched and the state stays CANCELLED.
				if (state == LoadState.CANCELLED) {
					return;
				}
				// MODE_PRIVATE replaces any existing file of that name.
				try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
					out.write(bytes);
				}
				state = LoadState.DONE;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Cannot write playlist " + fileName, e);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
		}

		boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/** True after a save that failed; a failed load throws instead. */
		boolean hasError() {
			return state == LoadState.FAILED;
		}

		boolean isLoading() {
			return state == LoadState.LOADING;
		}

		boolean isSaving() {
			return state == LoadState.SAVING;
		}

		/** The playlist the last load read, null before a successful load. */
		Playlist build(Context context) {
			// After a successful save the state is also DONE, so this then returns the saved list;
			// the context is not used.
			return state == LoadState.DONE ? playlist : null;
		}

		/**
		 * JSONObject.put drops a key whose value is null, and fromJson's text and optJSONArray
		 * read a missing key back as null, so null fields survive the round trip.
		 */
		private static JSONObject toJson(Playlist playlist, long savedAt) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("savedAt", savedAt);
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("folder", playlist.folder);
			json.put("ownerClassName", playlist.ownerClassName);
			json.put("origin", playlist.origin.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			// May be -1, which setCurrentIndex accepts on reload.
			json.put("currentIndex", playlist.currentIndex);
			json.put("files", toJson(playlist.files));
			json.put("titles", toJson(playlist.titles));
			json.put("descriptions", toJson(playlist.descriptions));
			json.put("trackTypes", toJson(playlist.trackTypes));
			// The order is stored even in sequential mode, so a reshuffled order survives a round
			// trip.
			JSONArray order = new JSONArray();
			for (int index : playlist.order) {
				order.put(index);
			}
			json.put("order", order);
			JSONArray items = new JSONArray();
			// The items keep their positions, which order and currentIndex refer to.
			for (AudioItem item : playlist.items) {
				JSONObject entry = new JSONObject();
				entry.put("uri", item.uri);
				entry.put("title", item.title);
				entry.put("description", item.description);
				entry.put("album", item.album);
				entry.put("artist", item.artist);
				entry.put("detail", item.detail);
				entry.put("type", item.mediaType.name());
				items.put(entry);
			}
			json.put("items", items);
			return json;
		}

		private static JSONArray toJson(String[] array) {
			return array != null ? new JSONArray(Arrays.asList(array)) : null;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray itemsJson = json.getJSONArray("items");
			AudioItem[] items = new AudioItem[itemsJson.length()];
			for (int i = 0; i < items.length; i++) {
				JSONObject entry = itemsJson.getJSONObject(i);
				// A missing uri, title or description reads as null, but type must be present and
				// name a valid constant, or the file counts as broken.
				AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"), text(entry, "description"),
						AudioItem.MediaType.valueOf(entry.getString("type")));
				item.album = text(entry, "album");
				item.artist = text(entry, "artist");
				item.detail = text(entry, "detail");
				items[i] = item;
			}
			// The new playlist's order is the identity 0..n-1 until it is replaced below.
			Playlist playlist = new Playlist(items);
			playlist.id = text(json, "id");
			playlist.name = text(json, "name");
			playlist.folder = text(json, "folder");
			playlist.ownerClassName = text(json, "ownerClassName");
			playlist.origin = PlaylistOrigin.valueOf(json.getString("origin"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.files = strings(json.optJSONArray("files"));
			playlist.titles = strings(json.optJSONArray("titles"));
			playlist.descriptions = strings(json.optJSONArray("descriptions"));
			playlist.trackTypes = strings(json.optJSONArray("trackTypes"));
			JSONArray orderJson = json.getJSONArray("order");
			int[] order = new int[orderJson.length()];
			for (int k = 0; k < order.length; k++) {
				order[k] = orderJson.getInt(k);
			}
			// A saved order that is not a permutation of the items is a broken file.
			int[] sorted = order.clone();
			Arrays.sort(sorted);
			// The comparison is with the still-identity order from the constructor. Example: with
			// 3 items, [2,0,1] sorts to [0,1,2] and passes, while [0,0,1] or [0,1] fail.
			if (!Arrays.equals(sorted, playlist.order)) {
				throw new JSONException("Bad shuffle order");
			}
			playlist.order = order;
			// This goes through setCurrentIndex, so an out-of-range saved index leaves -1 instead
			// of failing the load; the items must already be in place for the check.
			playlist.setCurrentIndex(json.getInt("currentIndex"));
			return playlist;
		}

		/** The string under the key, null when it is absent. */
		private static String text(JSONObject json, String key) {
			// optString returns the text form of a non-string value, so 5 is read as "5".
			return json.isNull(key) ? null : json.optString(key);
		}

		private static String[] strings(JSONArray array) throws JSONException {
			if (array == null) {
				return null;
			}
			String[] strings = new String[array.length()];
			for (int i = 0; i < strings.length; i++) {
				// An explicit JSON null stays null instead of becoming the text "null".
				strings[i] = array.isNull(i) ? null : array.getString(i);
			}
			return strings;
		}
	}

	/**
	 * Builds a playlist: straight from the resource arrays (loadFromResources, on the UI thread), or
	 * by expansion (expand, on a manager's worker thread), where every feed entry is fetched and
	 * turned into its episodes.
	 */
	public static class PlaylistExpander {
		/** The id of the built list; callers may set it after construction. */
		String id;
		String name;
		/** Taken from the id at build time when not set. */
		String folder;
		String ownerClassName;
		PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
		/**
		 * Copied onto the built list; SHUFFLE also makes build reshuffle.
		 */
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		/** The source list's own entries, which expand() puts before the resource arrays. */
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;

		/**
		 * Filled in order by loadFromResources and expand; build copies it into the fixed array of
		 * the list.
		 */
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * These flags are volatile because cancel and the query methods run on a thread other than
		 * the expansion's.
		 */
		private volatile boolean cancelled;
		private volatile boolean expanding;
		private volatile boolean done;
		private volatile boolean failed;
		/** The feed request in progress, disconnected by cancel(). */
		private volatile HttpURLConnection connection;

		/**
		 * The context is not kept.
		 */
		PlaylistExpander(Context context) {
		}

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds one item per entry of the four parallel arrays, each of its own type. */
		PlaylistExpander loadFromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
			Resources resources = context.getResources();
			String[] resourceFiles = resources.getStringArray(filesRes);
			String[] resourceTitles = resources.getStringArray(titlesRes);
			String[] resourceDescriptions = resources.getStringArray(descriptionsRes);
			String[] resourceTypes = resources.getStringArray(trackTypesRes);
			// The files array sets the count; shorter title, description or type arrays give null
			// for the missing entries. Feed entries are added as single items here, not as
			// episodes, and a second call appends again.
			for (int i = 0; i < resourceFiles.length; i++) {
				items.add(new AudioItem(resourceFiles[i], at(resourceTitles, i), at(resourceDescriptions, i),
						AudioItem.MediaType.fromToken(at(resourceTypes, i))));
			}
			return this;
		}

		/**
		 * Adds the entries of the copied arrays and then those given, turning every feed entry into
		 * its episodes (remote tracks). A feed that cannot be fetched or parsed, or a cancel, makes
		 * build() return null.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// expanding covers both passes; done is set even after a failure or a cancel, so
			// isDone only means that expand has returned.
			expanding = true;
			try {
				// The copied arrays go first, then the parameters, and the built list keeps that
				// order; a null files array in either set is skipped.
				expandEntries(this.files, this.titles, this.descriptions, this.trackTypes);
				expandEntries(files, titles, descriptions, trackTypes);
			} finally {
				expanding = false;
				done = true;
			}
			return this;
		}

		/** The built list, or null after a failed or cancelled expansion. */
		Playlist build() {
			// A failed or cancelled run gives null even when items were added before the problem.
			if (cancelled || failed) {
				return null;
			}
			// The items are copied into a new array, so additions after this do not change the
			// built list.
			Playlist playlist = new Playlist(items.toArray(new AudioItem[0]));
			playlist.id = id;
			playlist.name = name;
			// Example: id "Audio609710/playlist_1" with no folder set gives the folder
			// "Audio609710".
			playlist.folder = folder != null ? folder : folderOf(id);
			playlist.ownerClassName = ownerClassName;
			playlist.origin = origin;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The arrays are shared with the built list, not copied.
			playlist.files = files;
			playlist.titles = titles;
			playlist.descriptions = descriptions;
			playlist.trackTypes = trackTypes;
			// The new list has currentIndex -1 at this point, so the random order is used as it
			// is.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.reshuffle();
			}
			return playlist;
		}

		/** Stops an expansion from another thread; build() then returns null. */
		void cancel() {
			cancelled = true;
			// The field is read once into a local, so a concurrent clear by fetchFeed cannot null
			// it between the check and the call. Because cancelled is set first, build returns
			// null however the fetch ends.
			HttpURLConnection running = connection;
			if (running != null) {
				running.disconnect();
			}
		}

		boolean isCancelled() {
			return cancelled;
		}

		boolean isExpanding() {
			return expanding;
		}

		/** True once an expansion has finished. */
		boolean isDone() {
			return done;
		}

		private void expandEntries(String[] entryFiles, String[] entryTitles, String[] entryDescriptions, String[] entryTypes) {
			if (entryFiles == null) {
				return;
			}
			// The loop stops at the first failure or cancel, so later entries are never added.
			for (int i = 0; i < entryFiles.length && !cancelled && !failed; i++) {
				AudioItem.MediaType type = AudioItem.MediaType.fromToken(at(entryTypes, i));
				if (type == AudioItem.MediaType.FEED) {
					try {
						fetchFeed(entryFiles[i]);
					} catch (IOException | XmlPullParserException | RuntimeException e) {
						failed = true;
					}
				} else {
					// Non-feed entries are added unchanged, with their own type.
					items.add(new AudioItem(entryFiles[i], at(entryTitles, i), at(entryDescriptions, i), type));
				}
			}
		}

		/** Fetches an RSS 2.0 feed and adds each channel item with an enclosure as a remote track. */
		private void fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection request = (HttpURLConnection) new URL(feedUrl).openConnection();
			// Published so that cancel can disconnect it; finally clears it again.
			connection = request;
			try {
				if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
					// Only 200 is accepted; the code is read again to build the message.
					throw new IOException("Feed " + feedUrl + " answered " + request.getResponseCode());
				}
				try (InputStream in = request.getInputStream()) {
					XmlPullParser parser = Xml.newPullParser();
					// A null encoding makes the parser take the encoding from the document itself.
					parser.setInput(in, null);
					String title = null;
					String description = null;
					String enclosure = null;
					boolean inItem = false;
					// A cancel ends the loop between events; items already added stay in the list,
					// but build returns null.
					for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
						if (event == XmlPullParser.START_TAG) {
							String tag = parser.getName();
							// Only tags inside an item are taken, so the channel's own title and
							// description are ignored.
							if ("item".equals(tag)) {
								inItem = true;
								// Clearing the values at each item start keeps one item's values
								// from leaking into the next.
								title = null;
								description = null;
								enclosure = null;
							} else if (inItem && "title".equals(tag)) {
								// nextText leaves the parser on the closing tag, so the loop's
								// next() moves on normally.
								title = parser.nextText();
							} else if (inItem && "description".equals(tag)) {
								description = parser.nextText();
							} else if (inItem && "enclosure".equals(tag)) {
								// Only the url attribute is read; a later enclosure in the same
								// item replaces an earlier one.
								enclosure = parser.getAttributeValue(null, "url");
							}
						} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
							inItem = false;
							// An item without an enclosure url, or with an empty one, adds
							// nothing. Example: an item with title "Ep 1" and enclosure url
							// "ep1.mp3" becomes a REMOTE item with that uri and title.
							if (enclosure != null && enclosure.length() > 0) {
								items.add(new AudioItem(enclosure, title, description, AudioItem.MediaType.REMOTE));
							}
						}
					}
				}
			} finally {
				// Cleared before the disconnect, so a cancel after this point finds no connection
				// to disconnect.
				connection = null;
				request.disconnect();
			}
		}
	}
}
