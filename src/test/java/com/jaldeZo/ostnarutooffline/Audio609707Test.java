/*
 * Runs Audio609707 under AppHost in one test with three stages. The first covers the shipped list
 * and a bundled track's tags. The second is a LOAD that finds no saved file and ends with the
 * expanded list saved. The third is a LOAD of a saved list built by hand and served partly by a
 * local Station server. Robolectric state, namely the metadata table and the data source
 * transform, is set inside the test and checked through the dialog texts that trackInfo collects.
 */
package com.jaldeZo.ostnarutooffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.jaldeZo.ostnarutooffline.ScreenFixture.trackInfo;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** The third screen's own joins, with its playlist manager and its track-info helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio609707Test {
	/**
	 * Name of the saved playlist in the app's files directory, used by the manager's load intent
	 * and for the list saved by hand.
	 */
	private static final String FILE = "Audio609707_playlist.json";

	/**
	 * The screen shows its title and tracks, and a bundled track's tags. A LOAD through its
	 * manager's createLoadIntent finds no saved list: the manager's NOT_LOADED reaches the screen,
	 * which expands through the manager, takes the EXPANDED list and has it saved. A saved list
	 * then LOADs into the screen: its live stream's unreadable page sets lastBadHtml and is not
	 * fetched again, its missing bundled file shows the item's own texts, and a progress dialog
	 * prepared with nothing pending closes with a toast.
	 */
	@Test
	public void screenJoinsItsManagerAndItsTrackInfoHelpers() throws Exception {
		AppHost host = AppHost.launch(Audio609707.class);
		Audio609707 screen = (Audio609707) host.screen();
		assertTrue(host.visibleTexts().contains("Evening Tracks"));
		assertEquals(asList("Dusk Drone", "A slow evening drone.", "Night Bell", "A single soft bell.",
				"Last Light", "A fading high tone."), PlaylistTest.rows(host));

		// Every data source opened from a file descriptor is keyed bundled, so the tags added
		// below answer for any bundled track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		ShadowMediaMetadataRetriever.addMetadata("bundled", METADATA_KEY_ARTIST, "Dusk Band");
		ShadowMediaMetadataRetriever.addMetadata("bundled", METADATA_KEY_ALBUM, "Evenings");
		ShadowMediaMetadataRetriever.addMetadata("bundled", METADATA_KEY_YEAR, "2021");
		assertEquals(asList("Track info", "Night Bell", "Artist", "Dusk Band", "Album", "Evenings", "Year", "2021",
				"Description", "A single soft bell.", "OK"), trackInfo(host, 1));

		AudioService service = host.service(AudioService.class);
		// The list the service held at launch, kept to show that the LOAD replaced it.
		Playlist shipped = service.getPlaylist();
		screen.startService(Audio609707_PlaylistManager.createLoadIntent(screen, FILE));
		host.settle();
		Playlist expanded = Audio609707_PlaylistManager.getCurrentPlaylist();
		assertNotSame(shipped, expanded);
		assertSame(expanded, service.getPlaylist());
		assertEquals("Audio609707/playlist_1050024_886996_609707", expanded.id);
		assertEquals(3, expanded.size());
		// The status is read back from preferences, after the save has run.
		assertEquals(PlaylistStatus.SAVED, Audio609707_PlaylistManager.readStatus(screen));
		assertTrue(new File(screen.getFilesDir(), FILE).exists());

		try (ScreenFixture.Station station = new ScreenFixture.Station()) {
			station.pages.put("/7.html", "<html><body>Server is busy</body></html>");
			String stream = station.url("/live");
			// expand takes parallel arrays indexed by track: uris, titles, descriptions and types.
			// The stream's empty description adds no row text.
			Playlist saved = new Playlist.PlaylistExpander(expanded.id, null).expand(new String[] { stream, "gone.ogg" },
					new String[] { "Night Radio", "Gone" }, new String[] { "", "A lost file." }, new String[] { "stream", "asset" })
					.build();
			// Saving under FILE makes this the list that the next LOAD finds.
			new Playlist.PlaylistLoader(saved).save(screen, FILE);
			screen.startService(Audio609707_PlaylistManager.createLoadIntent(screen, FILE));
			host.settle();
			assertEquals(asList("Night Radio", "Gone", "A lost file."), PlaylistTest.rows(host));
			assertSame(Audio609707_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());

			assertEquals(asList("Track info", "Night Radio", "OK"), trackInfo(host, 0));
			// lastBadHtml holds the uri of the stream whose page could not be read.
			assertEquals(stream, screen.lastBadHtml);
			assertEquals(asList("Track info", "Night Radio", "OK"), trackInfo(host, 0));
			// Both dialogs for the stream together made one request.
			assertEquals(asList("/7.html"), station.requests);

			assertEquals(asList("Track info", "Gone", "Description", "A lost file.", "OK"), trackInfo(host, 1));
		}

		// As Android prepares a restored progress dialog whose fetch was not saved.
		screen.showDialog(3);
		host.settle();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// Destroys the screen so its work ends inside this test.
		host.stop();
	}
}
