/*
 * A non-null result carries empty strings, never null, for missing tags.
 */
package com.jaldeZo.ostnarutooffline;

/** Receives the result of a metadata read on the UI thread; null when nothing could be read. */
interface TrackInfoCallback {
	void onTrackInfo(TrackMetadata trackMetadata);
}
