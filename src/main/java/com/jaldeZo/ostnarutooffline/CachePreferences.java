/*
 * Fixed switches for the offline cache: each method returns true unconditionally, so every check
 * of them passes and the behaviour each one guards always runs.
 */
package com.jaldeZo.ostnarutooffline;

/**
 * Switches of the offline cache. No Context reaches the callers (the cache service and the
 * screens' background sync), and the app offers no setting for them, so all three are on.
 */
final class CachePreferences {
	/**
	 * Not instantiable; only the static switches are used.
	 */
	private CachePreferences() { }

	/** Downloads into the cache, and deletions from it, are allowed. */
	static boolean canDownload() {
		return true;
	}

	/** Downloaded files are kept and count as cached. */
	static boolean isOfflineEnabled() {
		return true;
	}

	/** Queued downloads are handed to the cache service again by the screens' sync. */
	static boolean isQueueEnabled() {
		return true;
	}
}
