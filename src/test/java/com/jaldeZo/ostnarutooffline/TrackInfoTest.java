/*
 * Tests the track-info dialog for bundled, remote and streamed tracks, its loading and failure
 * cases, and its restore after a rotation. They then test the ItemFetchTask that reads a station's
 * statistics page. Tags come from Robolectric's ShadowMediaMetadataRetriever, which answers from
 * registered values, and stream statistics come from ScreenFixture.Station at /7.html. Each test
 * launches a screen with AppHost, loads tracks with showTracks where needed, and compares the
 * dialog's visible texts in order.
 */
package com.jaldeZo.ostnarutooffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.jaldeZo.ostnarutooffline.ScreenFixture.dialogTexts;
import static com.jaldeZo.ostnarutooffline.ScreenFixture.showTracks;
import static com.jaldeZo.ostnarutooffline.ScreenFixture.trackInfo;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Track info and the dialog after a rotation, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The fields in order are current listeners, stream status, peak, max, unique listeners,
	 * bitrate and stream title, as the parsing test below reads them. Status 1 shows as "Stream is
	 * online".
	 */
	private static final String STATS = "<html><body>12,1,40,100,9,128,Night Show</body></html>";

	/** Every bundled file opened gets the tags registered for "bundled". */
	private static void tagBundledFiles(String artist, String album, String year) {
		// Every file descriptor maps to the key "bundled", so all bundled assets share one set of
		// tags, whichever file is opened.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		ShadowMediaMetadataRetriever.addMetadata("bundled", METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata("bundled", METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata("bundled", METADATA_KEY_YEAR, year);
	}

	@Test
	public void bundledTrackShowsItsTagsOnBothScreens() {
		tagBundledFiles("The Bells", "Dawn", "2020");
		assertEquals(asList("Track info", "Morning Bell", "Artist", "The Bells", "Album", "Dawn", "Year", "2020",
				"Description", "A bright bell tone.", "OK"), trackInfo(AppHost.launch(Audio609710.class), 0));
		assertEquals(asList("Track info", "Midday Tone", "Artist", "The Bells", "Album", "Dawn", "Year", "2020",
				"Description", "A clear middle tone.", "OK"), trackInfo(AppHost.launch(Audio612404.class), 0));
	}

	@Test
	public void remoteFileShowsItsTagsAndAnUnreadableOneItsTitle() throws Exception {
		try (ScreenFixture.Station station = new ScreenFixture.Station()) {
			String good = station.url("/far.mp3");
			String bad = station.url("/broken.mp3");
			// Robolectric's MediaMetadataRetriever reads the tags registered for a url, not the file.
			ShadowMediaMetadataRetriever.addMetadata(good, METADATA_KEY_ARTIST, "Far Band");
			// Opening this source throws, so the dialog falls back to the track's title with no
			// tag rows.
			ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());
			AppHost host = AppHost.launch(Audio609710.class);
			showTracks(host, new String[] { good, bad }, new String[] { "Far Song", "Broken" }, new String[] { "remote", "remote" });
			// Only the artist is registered for this url, so the album and year rows are hidden.
			assertEquals(asList("Track info", "Far Song", "Artist", "Far Band", "OK"), trackInfo(host, 0));
			assertEquals(asList("Track info", "Broken", "OK"), trackInfo(host, 1));
		}
	}

	@Test
	public void liveStreamShowsTheStationStatistics() throws Exception {
		try (ScreenFixture.Station station = new ScreenFixture.Station()) {
			station.pages.put("/7.html", STATS);
			AppHost host = AppHost.launch(Audio612404.class);
			showTracks(host, new String[] { station.url("/stream") }, new String[] { "Radio" }, new String[] { "stream" });
			// The heading is the track title, a blank line, then the stream title from the
			// statistics page.
			assertEquals(asList("Track info", "Radio\n\nNight Show", "Stream", "Stream is online\nListeners: 12 (9 unique)\n"
					+ "Peak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps", "OK"), trackInfo(host, 0));
		}
	}

	@Test
	public void badStationPageOpensTheDialogAndIsNotFetchedAgain() throws Exception {
		try (ScreenFixture.Station station = new ScreenFixture.Station()) {
			// This page is not in the comma-separated form, so parsing fails and the dialog shows
			// only the title.
			station.pages.put("/7.html", "<html><body>Server is busy</body></html>");
			AppHost host = AppHost.launch(Audio609710.class);
			showTracks(host, new String[] { station.url("/stream") }, new String[] { "Radio" }, new String[] { "stream" });
			assertEquals(asList("Track info", "Radio", "OK"), trackInfo(host, 0));
			assertEquals(asList("Track info", "Radio", "OK"), trackInfo(host, 0));
			// The failed result is remembered: the second info request for the same track sends no
			// request.
			assertEquals(asList("/7.html"), station.requests);
		}
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
		try (ScreenFixture.Station station = new ScreenFixture.Station()) {
			station.pages.put("/7.html", STATS);
			AppHost host = AppHost.launch(Audio609710.class);
			showTracks(host, new String[] { station.url("/stream") }, new String[] { "Radio" }, new String[] { "stream" });
			// Selected without host.settle, so the fetch is still pending and a progress dialog is
			// the newest dialog.
			host.screen().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, host.contextMenu(0).getItem(0));
			Dialog progress = ShadowDialog.getLatestDialog();
			assertEquals(ProgressDialog.class, progress.getClass());
			progress.cancel();
			host.settle();
			// Cancelling opens no further dialog; the progress dialog stays the latest one and is
			// hidden.
			assertSame(progress, ShadowDialog.getLatestDialog());
			assertFalse(progress.isShowing());
			// The fetch was cancelled before it sent any request.
			assertEquals(0, station.requests.size());
		}
	}

	@Test
	public void rotationRestoresTheDialogAndAPendingFetch() throws Exception {
		tagBundledFiles("The Bells", "Dawn", "2020");
		AppHost host = AppHost.launch(Audio609710.class);
		List<String> shown = trackInfo(host, 1);
		// ManagedDialogs saves managed dialogs with the screen's state, so the recreated screen
		// shows the same texts.
		host.recreate();
		assertEquals(shown, dialogTexts());

		// Rotated while the info is being read: the new screen reads it again and shows it.
		host.screen().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, host.contextMenu(0).getItem(0));
		host.recreate();
		// Index 1 is the title row, which shows the first bundled track.
		assertEquals("Morning Bell", dialogTexts().get(1));
	}

	@Test
	public void dialogHidesEmptyRows() {
		// An empty artist and a null year both leave their rows out.
		tagBundledFiles("", "Dawn", null);
		AppHost host = AppHost.launch(Audio609710.class);
		assertEquals(asList("Track info", "Soft Chime", "Album", "Dawn", "Description", "A gentle high chime.", "OK"), trackInfo(host, 1));
		// A bundled file that cannot be opened, and a track with no title.
		showTracks(host, new String[] { "missing.ogg", "soft_chime.ogg" }, new String[] { "Gone", "" }, new String[] { "asset", "asset" });
		assertEquals(asList("Track info", "Gone", "OK"), trackInfo(host, 0));
		// The empty title is replaced by a fixed text, and the album tag still comes from the
		// "bundled" key.
		assertEquals(asList("Track info", "This track has no title", "Album", "Dawn", "OK"), trackInfo(host, 1));
	}

	/** Collects what an ItemFetchTask reports for one stream. */
	private static List<Object> fetch(String uri) throws Exception {
		List<Object> reports = new ArrayList<>();
		// Errors are recorded as "uri code", so one list shows the order of results and errors.
		ItemFetchTask task = new ItemFetchTask(new ItemFetchTask.Listener() {
			@Override
			public void onResult(DownloadResult result) {
				reports.add(result);
			}

			@Override
			public void onError(String failedUri, int code) {
				reports.add(failedUri + " " + code);
			}
		});
		// get waits for the background work. The listener is called through the main looper, so
		// that looper must be idled before the reports are read.
		task.execute(uri).get();
		shadowOf(Looper.getMainLooper()).idle();
		return reports;
	}

	@Test
	public void statisticsPageParsingAndItsFailures() throws Exception {
		try (ScreenFixture.Station station = new ScreenFixture.Station()) {
			String uri = station.url("/stream");
			// Upper-case tags are accepted, the entity is decoded, and the commas inside the title
			// survive: only the first six fields are split off.
			station.pages.put("/7.html", "<HTML><BODY>3,0,7,50,2,64,Talk, News &amp; More</BODY></HTML>");
			DownloadResult result = (DownloadResult) fetch(uri).get(0);
			assertEquals(asList(3, 0, 7, 50, 2, 64, "Talk, News & More"), asList(result.currentListeners, result.streamStatus,
					result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate, result.getStreamTitle()));

			station.pages.put("/7.html", "3,0,7,x,2,64,Title");
			// A field that is not a number reports -1, followed by an empty result.
			assertEquals(asList(uri + " -1", DownloadResult.empty()), fetch(uri));
			station.status = 500;
			// An HTTP 500 reports -3.
			assertEquals(asList(uri + " -3", DownloadResult.empty()), fetch(uri));
			station.close();
			// With the server stopped the connection fails, which reports -2.
			assertEquals(asList(uri + " -2", DownloadResult.empty()), fetch(uri));
		}
	}
}
