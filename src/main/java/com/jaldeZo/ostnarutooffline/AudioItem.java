/*
 * Holds one playlist entry and the rules for comparing two entries. The media type decides how a
 * track is treated: whether it is bundled, downloadable or shareable. Two entries are the same
 * track only when they have equal, non-empty uris. The empty placeholder can therefore stand for
 * "no track" without ever matching anything. Entries cross process and state boundaries by writing
 * their fields to a Parcel in a fixed order.
 */
package com.jaldeZo.ostnarutooffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it comes from (uri and media type) and the texts the screens
 * show for it. It travels in intents and saved state as a Parcelable.
 */
public class AudioItem implements Parcelable {
	/** The kind of a track, from the track-types array. */
	public enum MediaType {
		/** A bundled file: assets/&lt;playlist folder&gt;/&lt;uri&gt;. */
		ASSET("asset"),
		/** A remote http(s) file that can be downloaded into the cache. */
		REMOTE("remote"),
		/** A live stream; it is never downloaded. */
		LIVE_STREAM("stream"),
		/** A podcast feed URL, turned into its episodes when the playlist is expanded. */
		FEED("feed");

		/** The value of this type in the track-types arrays. */
		final String token;

		MediaType(String token) {
			this.token = token;
		}

		boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** The type a track-types value names; a missing or unknown value is a bundled asset. */
		static MediaType fromToken(String token) {
			for (MediaType type : values()) {
				// A null token equals no type's token, so it falls through to ASSET.
				if (type.token.equals(token)) {
					return type;
				}
			}
			return ASSET;
		}
	}

	/** Shared by every caller of empty(); its null uri matches no track. */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, MediaType.ASSET);

	String uri;
	String title;
	String description;
	String album;
	String artist;
	String detail;
	/** Never null. */
	MediaType mediaType = MediaType.ASSET;

	AudioItem(String uri, String title, String description, MediaType mediaType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// Turning null into ASSET keeps mediaType non-null; createFromParcel passes null here and
		// sets the type afterwards.
		this.mediaType = mediaType != null ? mediaType : MediaType.ASSET;
	}

	/** A placeholder for "no track": it matches no item, itself included. */
	static AudioItem empty() {
		return EMPTY;
	}

	/** True when both items are given and name the same track; two nulls are not the same track. */
	static boolean isSameTrack(AudioItem a, AudioItem b) {
		// A null first item gives false here; matches itself handles a null second item.
		return a != null && a.matches(b);
	}

	/** The same track: equal, non-empty uris. False for null and for the empty item. */
	boolean matches(AudioItem other) {
		// Example: "a.mp3" against "a.mp3" is true, "" against "" is false, and null against null
		// is false.
		return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
	}

	boolean isDownloadable() {
		return mediaType == MediaType.REMOTE;
	}

	boolean isAsset() {
		return mediaType == MediaType.ASSET;
	}

	/** True when the uri is a URL worth sharing: remote files and live streams. */
	boolean includesUri() {
		return mediaType == MediaType.REMOTE || mediaType == MediaType.LIVE_STREAM;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(detail);
		// The type is written by its enum name, not its token, so reading must use valueOf rather
		// than fromToken.
		dest.writeString(mediaType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Reads must follow writeToParcel's order. Java evaluates arguments left to right, so
			// the three reads fill uri, title and description in that order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.detail = in.readString();
			item.mediaType = MediaType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
