package com.jaldeZo.ostnarutooffline;

/** SKELETON: switches of the offline cache. */
final class CachePreferences {
	private CachePreferences() { }
	static boolean canDownload() { throw new UnsupportedOperationException("TODO"); }
	static boolean isOfflineEnabled() { throw new UnsupportedOperationException("TODO"); }
	static boolean isQueueEnabled() { throw new UnsupportedOperationException("TODO"); }
}
