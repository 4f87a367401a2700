/*
 * Keeps per-track cache records in memory and on disk, each with a state, a downloaded flag, an
 * absolute file path and a playback position. The setters report real changes to statusListener.
 * read builds a new map from a file, and mergeFrom folds one map into another and deletes the
 * files that lose. read and write share one static file lock, and new file paths depend on
 * setContext having run.
 */
package com.jaldeZo.ostnarutooffline;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, by track uri. Used from the main thread, the screens' sync
 * task and the loader, saver and updater workers, so every access to the entries holds the map's
 * lock; listeners are called after it is released. Entries store absolute file paths.
 */
final class AudioCacheMap {
	interface MapListener {
		void onDeleteResult(String key, String path, boolean deleted);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * The application context, for the cache directory and the cache files. The map gets no
	 * Context (AudioCacheService builds its first map in its constructor), so the service sets this
	 * in onCreate, before any map of it is used.
	 */
	private static volatile Context appContext;

	/** Held while a cache file is read or written, so the saver and the updater never mix. */
	private static final Object FILE_LOCK = new Object();

	/**
	 * Read once into a local before each call, so another thread setting it to null between the
	 * check and the call cannot cause a NullPointerException.
	 */
	volatile MapListener mapListener;
	volatile StatusListener statusListener;

	/**
	 * A plain HashMap guarded by this map's monitor, so every access must be inside synchronized
	 * (this) or a synchronized method.
	 */
	private final Map<String, CacheItem> items = new HashMap<>();

	AudioCacheMap(MapListener mapListener) {
		this.mapListener = mapListener;
	}

	static void setContext(Context context) {
		// Only the application context is kept, so the static field never holds an Activity or
		// Service alive; a later call replaces it.
		appContext = context.getApplicationContext();
	}

	/**
	 * Copies every entry of other into this map. On a key held by both, other's state and position
	 * win, and the file of whichever side is downloaded is kept (other's when both are, or
	 * neither). A different file of the other side that is still on disk is deleted and reported to
	 * mapListener.
	 */
	void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> others;
		// other is copied under its own lock and merged under this one, never both at once, so two
		// maps merging into each other cannot deadlock. The copies leave other's records
		// unchanged.
		synchronized (other) {
			others = new HashMap<>();
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				others.put(entry.getKey(), copyOf(entry.getValue()));
			}
		}

		List<String[]> dropped = new ArrayList<>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
				CacheItem theirs = entry.getValue();
				CacheItem mine = items.get(entry.getKey());
				if (mine != null) {
					// Example: mine is pinned with 1_x.mp3 and theirs is not pinned, with 2_x.mp3.
					// Mine is kept, and 2_x.mp3 is deleted if it exists. When theirs has an empty
					// path, mine is kept whatever the flags.
					CacheItem kept = (theirs.pinned || !mine.pinned) && theirs.filePath.length() > 0 ? theirs : mine;
					CacheItem lost = kept == theirs ? mine : theirs;
					if (lost.filePath.length() > 0 && !lost.filePath.equals(kept.filePath) && new File(lost.filePath).exists()) {
						dropped.add(new String[] { entry.getKey(), lost.filePath });
					}
					// The result keeps other's state and progress but takes the kept side's flag
					// and path, then replaces mine.
					theirs.pinned = kept.pinned;
					theirs.filePath = kept.filePath;
				}
				items.put(entry.getKey(), theirs);
			}
		}

		// Files are deleted and the listener is called only after the lock is released, so a
		// listener may call back into this map.
		for (String[] keyAndPath : dropped) {
			boolean deleted = new File(keyAndPath[1]).delete();
			MapListener listener = mapListener;
			if (listener != null) {
				listener.onDeleteResult(keyAndPath[0], keyAndPath[1], deleted);
			}
		}
	}

	/** True when the map has an entry for key, whatever its state. */
	synchronized boolean isDownloaded(String key) {
		return key != null && items.containsKey(key);
	}

	/** Sets the downloaded flag. true creates a missing entry; false leaves an unknown key alone. */
	void setDownloaded(String key, boolean downloaded) {
		CacheItem.CacheState state;
		synchronized (this) {
			CacheItem item = items.get(key);
			if (item == null) {
				if (!downloaded) {
					return;
				}
				item = new CacheItem();
				items.put(key, item);
			} else if (item.pinned == downloaded) {
				return;
			}
			item.pinned = downloaded;
			state = item.state;
		}
		// A flag change is reported like a state change, so the service counts it and saves it.
		notifyStatus(key, state);
	}

	/** Sets the state, creating a missing entry; statusListener hears of real changes only. */
	void setItemStatus(String key, CacheItem.CacheState state) {
		synchronized (this) {
			CacheItem item = items.get(key);
			if (item == null) {
				item = new CacheItem();
				items.put(key, item);
			} else if (item.state == state) {
				return;
			}
			item.state = state;
		}
		notifyStatus(key, state);
	}

	private void notifyStatus(String key, CacheItem.CacheState state) {
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	/** The entry's state, NONE for an unknown key. */
	synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/** True when key is downloaded and its file path is known; getCachePath(key) then gives it. */
	synchronized boolean hasCache(String key) {
		CacheItem item = items.get(key);
		return item != null && item.pinned && item.filePath.length() > 0;
	}

	/**
	 * The absolute file path for a key, or for a stored path as CacheItem.filePath holds it (which
	 * comes back unchanged). "" when neither applies, never null.
	 */
	synchronized String getCachePath(String keyOrStoredPath) {
		if (keyOrStoredPath == null) {
			return "";
		}
		CacheItem item = items.get(keyOrStoredPath);
		if (item != null) {
			return item.filePath;
		}
		// An unknown absolute path comes back as given, and an unknown url or relative name gives
		// "". A known key returns its stored path, even when that is empty.
		return new File(keyOrStoredPath).isAbsolute() ? keyOrStoredPath : "";
	}

	/** Stores the absolute path of key's file, creating a missing entry. */
	synchronized void setCachePath(String key, String path) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		// null is stored as "", because mergeFrom, hasCache and isPathUsed call length() or
		// equals() on every path.
		item.filePath = path != null ? path : "";
	}

	/**
	 * A new absolute file path in the cache directory for key: the last part of the url after a
	 * number that makes it unique among the files there and the paths the entries hold. The file
	 * is not created.
	 */
	synchronized String getNewFilePath(String key) {
		// Example: for a key whose last segment is song.mp3, with 1_song.mp3 already in the
		// directory and 2_song.mp3 neither on disk nor held by an entry, the result is the
		// directory's 2_song.mp3. No segment, or an empty one, gives audio.
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		File directory = new File(getCacheDirectory());
		for (int number = 1; ; number++) {
			File file = new File(directory, number + "_" + name);
			if (!file.exists() && !isPathUsed(file.getAbsolutePath())) {
				return file.getAbsolutePath();
			}
		}
	}

	/**
	 * Reads items without locking, so it must only be called while holding this map's lock, as
	 * getNewFilePath does.
	 */
	private boolean isPathUsed(String path) {
		for (CacheItem item : items.values()) {
			if (item.filePath.equals(path)) {
				return true;
			}
		}
		return false;
	}

	/** The absolute path of the directory the downloads go to, audio_cache in the app's files. */
	String getCacheDirectory() {
		// setContext must have run first; otherwise appContext is null and this throws
		// NullPointerException.
		return new File(appContext.getFilesDir(), "audio_cache").getAbsolutePath();
	}

	/** A copy of key's entry, or CacheItem.empty() for an unknown key. */
	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A copy, so the caller can change it without touching the map or racing other threads.
		return item != null ? copyOf(item) : CacheItem.empty();
	}

	/** Stores the playback position of an entry; an unknown key has none to keep. */
	synchronized void setProgress(String key, int value) {
		CacheItem item = items.get(key);
		if (item != null) {
			item.progress = value;
		}
	}

	private static CacheItem copyOf(CacheItem item) {
		CacheItem copy = new CacheItem();
		copy.state = item.state;
		copy.pinned = item.pinned;
		copy.filePath = item.filePath;
		copy.progress = item.progress;
		return copy;
	}

	/**
	 * Reads a cache file from the app's private files, as write stores it: a JSON object of
	 * {"state", "pinned", "filePath", "progress"} objects by key. The map has no listeners.
	 * A missing file throws FileNotFoundException.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		byte[] bytes;
		// Only the file read holds FILE_LOCK. Parsing happens after the lock is released, so a
		// slow parse does not hold up a write.
		synchronized (FILE_LOCK) {
			FileInputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				bytes = out.toByteArray();
			} finally {
				in.close();
			}
		}

		JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONObject entry = json.getJSONObject(key);
			CacheItem item = new CacheItem();
			// valueOf throws IllegalArgumentException for an unknown state name, and a missing or
			// wrongly typed field throws JSONException, so one bad record fails the whole read.
			item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
			item.pinned = entry.getBoolean("pinned");
			item.filePath = entry.getString("filePath");
			item.progress = entry.getInt("progress");
			map.items.put(key, item);
		}
		return map;
	}

	/**
	 * Writes the entries to a cache file in the app's private files, replacing it. The entries are
	 * taken under the file lock, so of two writes of one map the later one holds the later entries.
	 */
	void write(Context context, String filename) throws IOException {
		// The locks are always taken FILE_LOCK first and then this map; code that takes them the
		// other way round could deadlock with a write.
		synchronized (FILE_LOCK) {
			JSONObject json = new JSONObject();
			try {
				synchronized (this) {
					for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
						CacheItem item = entry.getValue();
						JSONObject value = new JSONObject();
						value.put("state", item.state.name());
						value.put("pinned", item.pinned);
						value.put("filePath", item.filePath);
						value.put("progress", item.progress);
						json.put(entry.getKey(), value);
					}
				}
			} catch (JSONException e) {
				// put throws only for a null key.
				throw new IOException(e);
			}

			// The JSON is built before the file is opened, so a failure while building leaves the
			// old file in place. openFileOutput with MODE_PRIVATE truncates the file it opens.
			byte[] bytes = json.toString().getBytes("UTF-8");
			FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
		}
	}
}
