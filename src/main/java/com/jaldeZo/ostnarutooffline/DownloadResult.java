package com.jaldeZo.ostnarutooffline;

/** SKELETON: a live stream's statistics. */
final class DownloadResult {
	private static final DownloadResult EMPTY = new DownloadResult();

	int streamStatus;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String streamTitle = "";

	static DownloadResult empty() { return EMPTY; }
	String getStreamTitle() { return streamTitle; }
}
