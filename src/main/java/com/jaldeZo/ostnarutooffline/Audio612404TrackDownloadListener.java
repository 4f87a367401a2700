package com.jaldeZo.ostnarutooffline;

final class Audio612404TrackDownloadListener implements ItemFetchTask.Listener {
	final Audio612404 owner;
	final AudioItem item;

	Audio612404TrackDownloadListener(Audio612404 metaactivity, AudioItem audioitem) {
		owner = metaactivity;
		item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult downloadresult) {
		owner.onTrackInfoReady(item, downloadresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Codes -1 and -3 store the text in lastBadHtml; -2 and all other codes are dropped.
		switch (i) {
		case -3:
		case -1:
			owner.lastBadHtml = s;
			break;
		case -2:
		default:
			break;
		}
	}
}
