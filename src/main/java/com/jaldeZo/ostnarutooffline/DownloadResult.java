/*
 * A plain holder of the statistics fields that ItemFetchTask fills; the shared empty() instance
 * keeps every count at 0 and an empty title.
 */
package com.jaldeZo.ostnarutooffline;

/**
 * A live stream's statistics, as its station's statistics page gives them. empty() is the one
 * shared value for "nothing known"; the screens compare against it by reference.
 */
final class DownloadResult {
	/**
	 * Every caller of empty() gets this same object, so changing its fields would change them for
	 * all of them.
	 */
	private static final DownloadResult EMPTY = new DownloadResult();

	/** 0 when the stream is offline, any other value when it is online. */
	int streamStatus;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String streamTitle = "";

	static DownloadResult empty() { return EMPTY; }

	/** The title the stream is playing; empty, never null, when unknown. */
	String getStreamTitle() { return streamTitle; }
}
