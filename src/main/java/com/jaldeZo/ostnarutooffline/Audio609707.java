package com.jaldeZo.ostnarutooffline;

/** SKELETON: the third audio screen; to be written like Audio609710. */
public class Audio609707 extends android.app.Activity {
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoSource;
	boolean infoDialogRequested;
	volatile String statusMessage;

	void showTrackInfo(AudioItem item, DownloadResult result) { }
	void clearTrackInfo() { }
	void updateTrackInfoViews() { }
	void resetBlink() { }
}
