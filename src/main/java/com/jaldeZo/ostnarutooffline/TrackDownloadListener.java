package com.jaldeZo.ostnarutooffline;

final class TrackDownloadListener implements ItemFetchTask.Listener {
	final Audio609710 owner;
	final AudioItem item;

	TrackDownloadListener(Audio609710 metaactivity, AudioItem audioitem) {
		owner = metaactivity;
		item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult downloadresult) {
		owner.showTrackInfo(item, downloadresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Codes -1 and -3 keep the text in lastBadHtml; -2 and any other code are ignored.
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
