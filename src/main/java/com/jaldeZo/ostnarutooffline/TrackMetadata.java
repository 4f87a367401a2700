package com.jaldeZo.ostnarutooffline;

/** Artist, album and year read from a track's own tags. A missing tag is an empty string. */
final class TrackMetadata {
	String artist = "";
	String album = "";
	String year = "";
}
