/*
 * AudioCacheMap's statusListener field holds one; it is called with the key and the new state.
 */
package com.jaldeZo.ostnarutooffline;

/** Told of every state change of a cache entry. */
interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState status);
}
