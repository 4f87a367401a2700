package com.jaldeZo.ostnarutooffline;

import android.content.Context;

import java.io.IOException;

/** SKELETON: an ordered list of tracks with a current index, repeat and shuffle modes. */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum PlaylistOrigin { AUTOMATIC }
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	String id;
	String name;
	String folder;
	String ownerClassName;
	PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
	String[] files;
	String[] titles;
	String[] descriptions;
	String[] trackTypes;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) { throw new UnsupportedOperationException("TODO"); }
	static void resetLoader() { }

	int size() { throw new UnsupportedOperationException("TODO"); }
	AudioItem getItem(int index) { throw new UnsupportedOperationException("TODO"); }
	boolean isValidIndex(int index) { throw new UnsupportedOperationException("TODO"); }
	int getCurrentIndex() { throw new UnsupportedOperationException("TODO"); }
	void setCurrentIndex(int index) { throw new UnsupportedOperationException("TODO"); }
	AudioItem getCurrentItem() { throw new UnsupportedOperationException("TODO"); }
	String getUri(int index) { throw new UnsupportedOperationException("TODO"); }
	int indexOfItem(AudioItem item) { throw new UnsupportedOperationException("TODO"); }
	int indexOfUri(String uri) { throw new UnsupportedOperationException("TODO"); }
	boolean canPlayAt(int index) { throw new UnsupportedOperationException("TODO"); }
	boolean isSameAs(Playlist other) { throw new UnsupportedOperationException("TODO"); }
	boolean matchesContent(Playlist other) { throw new UnsupportedOperationException("TODO"); }
	boolean hasSameOrder(Playlist other) { throw new UnsupportedOperationException("TODO"); }
	void reshuffle() { throw new UnsupportedOperationException("TODO"); }
	/** Moves to the previous track; false when there is none. */
	boolean previous() { throw new UnsupportedOperationException("TODO"); }
	/** Moves to the next track by the repeat and shuffle modes; false when playback should stop. */
	boolean advance(AdvanceReason reason) { throw new UnsupportedOperationException("TODO"); }

	/** Reads and writes a playlist file in app-private storage. */
	public static class PlaylistLoader {
		public enum LoadState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		volatile LoadState state = LoadState.IDLE;
		long savedAt;

		PlaylistLoader() { }
		PlaylistLoader(Playlist playlist) { }

		void load(Context context, String fileName) throws IOException { throw new UnsupportedOperationException("TODO"); }
		void save(Context context, String fileName) throws IOException { throw new UnsupportedOperationException("TODO"); }
		boolean isCancelled() { return state == LoadState.CANCELLED; }
		boolean hasError() { return state == LoadState.FAILED; }
		boolean isLoading() { return state == LoadState.LOADING; }
		boolean isSaving() { return state == LoadState.SAVING; }
		Playlist build(Context context) { throw new UnsupportedOperationException("TODO"); }
	}

	/** Builds a playlist from resource arrays, expanding feed entries into their episodes. */
	public static class PlaylistExpander {
		String id;
		String name;
		String folder;
		String ownerClassName;
		PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;

		PlaylistExpander(Context context) { }
		PlaylistExpander(String id, String name) { this.id = id; this.name = name; }

		PlaylistExpander loadFromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) { throw new UnsupportedOperationException("TODO"); }
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { throw new UnsupportedOperationException("TODO"); }
		Playlist build() { throw new UnsupportedOperationException("TODO"); }
		void cancel() { throw new UnsupportedOperationException("TODO"); }
		boolean isCancelled() { throw new UnsupportedOperationException("TODO"); }
		boolean isExpanding() { throw new UnsupportedOperationException("TODO"); }
		boolean isDone() { throw new UnsupportedOperationException("TODO"); }
	}
}
