/*
 * from asks the retriever for three keys and keeps each answer in a field.
 */
package com.jaldeZo.ostnarutooffline;

import android.media.MediaMetadataRetriever;

/** Artist, album and year read from a track's own tags. A missing tag is an empty string. */
final class TrackMetadata {
	String artist = "";
	String album = "";
	String year = "";

	/** The tags of the retriever's data source. */
	static TrackMetadata from(MediaMetadataRetriever retriever) {
		TrackMetadata metadata = new TrackMetadata();
		metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return metadata;
	}

	/**
	 * extractMetadata returns null for an absent tag. Mapping that to an empty string lets callers
	 * print the fields with no null checks, and instances made with new start empty in the same
	 * way.
	 */
	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
