package com.jaldeZo.ostnarutooffline;

import android.os.Parcel;
import android.os.Parcelable;

/** SKELETON: one track of a playlist. */
public class AudioItem implements Parcelable {
	/** The kind of a track, from the track-types array. */
	public enum MediaType {
		ASSET, REMOTE, LIVE_STREAM, FEED;

		boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	String uri;
	String title;
	String description;
	String album;
	String artist;
	String detail;
	MediaType mediaType = MediaType.ASSET;

	AudioItem(String uri, String title, String description, MediaType mediaType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.mediaType = mediaType;
	}

	static AudioItem empty() { throw new UnsupportedOperationException("TODO"); }
	static boolean isSameTrack(AudioItem a, AudioItem b) { throw new UnsupportedOperationException("TODO"); }
	boolean matches(AudioItem other) { throw new UnsupportedOperationException("TODO"); }
	boolean isDownloadable() { throw new UnsupportedOperationException("TODO"); }
	boolean isAsset() { throw new UnsupportedOperationException("TODO"); }
	boolean includesUri() { throw new UnsupportedOperationException("TODO"); }

	@Override public int describeContents() { return 0; }
	@Override public void writeToParcel(Parcel dest, int flags) { throw new UnsupportedOperationException("TODO"); }
	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override public AudioItem createFromParcel(Parcel in) { throw new UnsupportedOperationException("TODO"); }
		@Override public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
