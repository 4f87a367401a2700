/*
 * Robolectric tests of what the two screens share and show. Each test launches a screen through
 * AppHost and acts through its context and options menus with host.choose. It then checks the
 * share intents the screen started, which menu items are checked, the latest toast, and the
 * toolbar's title, display options and colours.
 */
package com.jaldeZo.ostnarutooffline;

import static com.jaldeZo.ostnarutooffline.ScreenFixture.showTracks;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Share texts, the options menu, the toolbar and the theme's colours. */
@RunWith(RobolectricTestRunner.class)
public class ScreenMenuTest {
	/** The text of the share intent the screen starts next. */
	private static String sharedText(AppHost host) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each call checks
		// one share, in order. If no activity was started it returns null and the next line fails.
		Intent send = shadowOf(host.screen()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void sharesTheTrackAndWhatIsPlaying() {
		AppHost host = AppHost.launch(Audio609710.class);
		// Item 4 of a row's context menu shares that row; row 2 of the bundled list is Low Hum.
		host.choose(host.contextMenu(2).getItem(4));
		assertEquals("Listening to Low Hum", sharedText(host));
		// Nothing chosen yet: the app's name stands in.
		host.choose(host.optionsMenu().findItem(R.id.share));
		assertEquals("Listening to Offline Audio", sharedText(host));

		RecyclerView list = (RecyclerView) host.screen().findViewById(R.id.recycler);
		// Clicking row 1 (Soft Chime) makes it the current track, and settle lets the click's work
		// finish before the share.
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		host.settle();
		host.choose(host.optionsMenu().findItem(R.id.share));
		assertEquals("Listening to Soft Chime", sharedText(host));
	}

	@Test
	public void listeningTextNamesAlbumArtistDetailAndTheLink() {
		AppHost host = AppHost.launch(Audio612404.class);
		String[] uris = { "http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3", "bundled.ogg" };
		// One row of each case: remote with a title, stream, remote with an empty title, and a
		// bundled asset.
		Playlist list = showTracks(host, uris, new String[] { "Song", "Tune", "", "Hum" }, new String[] { "remote", "stream", "remote", "asset" });
		// These fields are set on the list the screen already holds, so the share texts below see
		// them without another broadcast.
		list.getItem(0).album = "Live";
		list.getItem(0).artist = "Band";
		list.getItem(0).detail = "Encore";
		list.getItem(1).artist = "Solo";
		list.getItem(3).detail = "Take 2";
		List<String> texts = new ArrayList<>();
		for (int row = 0; row < uris.length; row++) {
			host.choose(host.contextMenu(row).getItem(4));
			texts.add(sharedText(host));
		}
		// Album, artist and detail appear in brackets in that order, joined by ", " and only when
		// set. A remote or stream track adds its url, an empty title falls back to the url alone,
		// and an asset adds no link.
		assertEquals(asList("Listening to Song (Live, Band, Encore) http://127.0.0.1/a.mp3", "Listening to Tune (Solo) http://127.0.0.1/b.mp3",
				"Listening to http://127.0.0.1/c.mp3", "Listening to Hum (Take 2)"), texts);
	}

	@Test
	public void optionsMenuToolbarAndThemeColours() {
		AppHost host = AppHost.launch(Audio609710.class);
		// The menu the toolbar shows.
		Menu menu = ((Toolbar) host.screen().findViewById(R.id.toolbar)).getMenu();
		List<CharSequence> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle());
		}
		// A list built from the bundled tracks cannot be refreshed.
		assertEquals(asList("Share", "Go to current track", "Shuffle", "Repeat", "Stop"), titles);
		// The menu is fetched again so its checked states come from the screen itself and not from
		// the toolbar copy read above.
		menu = host.optionsMenu();
		// Both repeat and shuffle start off.
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		// Shuffle off is drawn dimmed: the toolbar theme's white at the theme's disabled alpha.
		assertEquals(new PorterDuffColorFilter(0x42ffffff, PorterDuff.Mode.SRC_IN),
				((ImageView) host.screen().findViewById(R.id.indicator_shuffle)).getColorFilter());

		host.choose(menu.findItem(R.id.repeat_mode_all));
		host.choose(menu.findItem(R.id.shuffle_mode_on));
		// Re-read after the choices so the checked marks reflect the options now in force.
		menu = host.optionsMenu();
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		host.choose(menu.findItem(R.id.goto_current_track));
		// Nothing is playing yet, so going to the current track only shows this toast.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		ActionBar bar = ((AppCompatActivity) host.screen()).getSupportActionBar();
		assertEquals("Morning Tracks", bar.getTitle());
		// The home-as-up flag is cleared, so the bar shows no back arrow.
		assertFalse((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// The controls take the theme's primary colour, their texts the toolbar theme's.
		assertEquals(host.screen().getResources().getColor(R.color.primary),
				((ColorDrawable) host.screen().findViewById(R.id.music_controls).getBackground()).getColor());
		assertEquals(0xffffffff, ((TextView) host.screen().findViewById(R.id.track_title)).getCurrentTextColor());
	}
}
