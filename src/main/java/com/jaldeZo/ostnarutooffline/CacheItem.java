package com.jaldeZo.ostnarutooffline;

/** SKELETON: one entry of the offline cache. */
final class CacheItem {
	enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED }

	CacheState state = CacheState.NONE;
	/** True once the file is downloaded and confirmed. */
	boolean pinned;
	/** Where the file is stored, as given to AudioCacheMap.setCachePath. */
	String filePath = "";
	/** Playback position in milliseconds. */
	int progress;

	static CacheItem empty() { throw new UnsupportedOperationException("TODO"); }
}
