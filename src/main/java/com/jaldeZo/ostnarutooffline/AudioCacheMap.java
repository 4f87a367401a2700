package com.jaldeZo.ostnarutooffline;

/** SKELETON: the cache entries of one cache file, by track uri. */
final class AudioCacheMap {
	interface MapListener {
		void onDeleteResult(String key, String path, boolean deleted);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	volatile MapListener mapListener;
	volatile StatusListener statusListener;

	AudioCacheMap(MapListener mapListener) {
		this.mapListener = mapListener;
	}

	void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException("TODO"); }
	boolean isDownloaded(String key) { throw new UnsupportedOperationException("TODO"); }
	void setDownloaded(String key, boolean downloaded) { throw new UnsupportedOperationException("TODO"); }
	void setItemStatus(String key, CacheItem.CacheState state) { throw new UnsupportedOperationException("TODO"); }
	CacheItem.CacheState getStatus(String key) { throw new UnsupportedOperationException("TODO"); }
	boolean hasCache(String key) { throw new UnsupportedOperationException("TODO"); }
	String getCachePath(String keyOrStoredPath) { throw new UnsupportedOperationException("TODO"); }
	void setCachePath(String key, String path) { throw new UnsupportedOperationException("TODO"); }
	String getNewFilePath(String key) { throw new UnsupportedOperationException("TODO"); }
	String getCacheDirectory() { throw new UnsupportedOperationException("TODO"); }
	CacheItem getItem(String key) { throw new UnsupportedOperationException("TODO"); }
	void setProgress(String key, int value) { throw new UnsupportedOperationException("TODO"); }
}
