/*
 * A mutable record of one track's cache and playback state, stored file path and position; empty()
 * returns a fresh default instance, so callers need no null check for unknown keys.
 */
package com.jaldeZo.ostnarutooffline;

/** One entry of the offline cache. AudioCacheMap hands out copies, so a reader sees one moment. */
final class CacheItem {
	enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED }

	CacheState state = CacheState.NONE;
	/** True once the file is downloaded and confirmed. */
	boolean pinned;
	/** Where the file is stored, as given to AudioCacheMap.setCachePath (an absolute path). */
	String filePath = "";
	/** Playback position in milliseconds. */
	int progress;

	/** A record with no state, no file and position 0, for a key the cache does not hold. */
	static CacheItem empty() {
		return new CacheItem();
	}
}
