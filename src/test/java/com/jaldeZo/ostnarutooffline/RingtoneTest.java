/*
 * Checks that a track chosen from a screen's context menu becomes the ringtone, notification sound
 * or alarm. launch installs LegacyMediaStore under the "media" authority, mounts external storage
 * and records SetRingtoneService's broadcasts as "ACTION message". assertSoundSet checks three
 * results together: the bytes copied into the type's public directory, the newest store row with
 * its path and one true flag, and RingtoneManager's default for the type pointing at that row. The
 * write-settings step is driven through app-ops modes and the storage step through shadow
 * permission grants.
 */
package com.jaldeZo.ostnarutooffline;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.jaldeZo.ostnarutooffline.ScreenFixture.showTracks;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A track becomes the ringtone, notification sound or alarm. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private static final String SERVICE = "com.jaldeZo.ostnarutooffline.SetRingtoneService.";
	/**
	 * JUnit makes a new instance per test, so each test starts with an empty list.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private LegacyMediaStore store;

	/** Starts a screen with storage mounted and records what SetRingtoneService broadcasts. */
	private AppHost launch(Class<? extends Activity> screen) {
		// The provider is registered before the screen starts, so MediaStore inserts and opens
		// reach it.
		store = Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppHost host = AppHost.launch(screen);
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.screen()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String message = intent.getStringExtra(SERVICE + "MESSAGE");
				// For example an ERROR carrying "Audio609710/missing.ogg" is recorded as "ERROR
				// Audio609710/missing.ogg".
				broadcasts.add(intent.getAction().substring(SERVICE.length()) + (message != null ? " " + message : ""));
			}
		}, filter);
		return host;
	}

	/**
	 * Reads the whole asset in 4096-byte chunks, giving the bytes a copied file must equal.
	 */
	private static byte[] asset(String path) throws IOException {
		try (InputStream in = AppHost.app().getAssets().open(path)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int count; (count = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		}
	}

	/**
	 * The media store as the device runs it for this app (targetSdk 28, legacy storage): a row keeps
	 * the file path it is given and opens that file. Robolectric's own fake follows the scoped rules
	 * of later targets, which refuse the path.
	 */
	public static class LegacyMediaStore extends ContentProvider {
		/**
		 * Rows in insert order; a row's id is its 1-based position.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The first insert returns id 1, the second id 2, and so on.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The id goes back to a 0-based index, and the path stored in DATA is opened
			// read-only.
			File file = new File(rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA));
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The copy in the type's public directory, its media store row, and the type's default. */
	private void assertSoundSet(int type, String directory, String name, byte[] content, String flag) throws IOException {
		File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
		assertArrayEquals(content, Files.readAllBytes(file.toPath()));
		// The newest row belongs to the latest sound set, since every set inserts one.
		ContentValues row = store.rows.get(store.rows.size() - 1);
		assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		for (String column : new String[] { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM }) {
			// Exactly the flag column is true; the column name is the failure message.
			assertEquals(column, column.equals(flag), row.getAsBoolean(column));
		}
		// The expected default is the store id rows.size(), the same id insert returned for the
		// newest row.
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, store.rows.size()),
				RingtoneManager.getActualDefaultRingtoneUri(AppHost.app(), type));
	}

	private static void allowWriteSettings(int mode) {
		// Sets the WRITE_SETTINGS app-op for this app's uid and package; MODE_ERRORED refuses it
		// and MODE_ALLOWED permits it.
		shadowOf(AppHost.app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				AppHost.app().getPackageName(), mode);
	}

	@Test
	public void alarmIsSetAfterThePermissionSteps() throws Exception {
		// Write settings is refused at first so the screen must ask for it.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		AppHost host = launch(Audio609710.class);
		Activity screen = host.screen();
		ShadowActivity shadow = shadowOf(screen);
		// Row 1 is Soft Chime; items 1 to 3 are ringtone, notification and alarm.
		host.choose(host.contextMenu(1).getItem(3));
		// The screen asks to write settings and opens the system page for it; the user allows it.
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent settings = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Allowed before the result arrives, so the screen's check after returning passes.
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadow.receiveResult(settings, Activity.RESULT_OK, null);
		// Then it asks for storage, which the user grants.
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		assertEquals(asList(WRITE_EXTERNAL_STORAGE), asList(request.requestedPermissions));
		// The grant comes before the result callback, so the screen finds the permission held when
		// it continues.
		shadowOf(AppHost.app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		host.settle();

		assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "soft_chime.ogg", asset("Audio609710/soft_chime.ogg"),
				MediaStore.Audio.AudioColumns.IS_ALARM);
		// One broadcast for the one sound set after both permission steps.
		assertEquals(asList("RINGTONE_SET"), broadcasts);
	}

	@Test
	public void eachMenuItemSetsItsOwnSoundType() throws Exception {
		// Storage is granted before launch, so no permission dialog comes first.
		shadowOf(AppHost.app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		AppHost host = launch(Audio612404.class);
		byte[] content = asset("Audio612404/quiet_pulse.ogg");
		host.choose(host.contextMenu(1).getItem(1));
		assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "quiet_pulse.ogg", content,
				MediaStore.Audio.AudioColumns.IS_RINGTONE);
		// Each type copies to its own directory under the same file name, and each set adds a row
		// checked as the newest.
		host.choose(host.contextMenu(1).getItem(2));
		assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "quiet_pulse.ogg", content,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
		host.choose(host.contextMenu(1).getItem(3));
		assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "quiet_pulse.ogg", content,
				MediaStore.Audio.AudioColumns.IS_ALARM);
		assertEquals(asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
	}

	@Test
	public void remoteFilesAreDownloadedStreamsRefusedAndFailuresReported() throws Exception {
		shadowOf(AppHost.app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		try (ScreenFixture.Station station = new ScreenFixture.Station()) {
			station.pages.put("/tone.mp3", "not really audio");
			AppHost host = launch(Audio609710.class);
			// The screen's tracks are replaced by a served file, a stream and an asset that does
			// not exist.
			showTracks(host, new String[] { station.url("/tone.mp3"), station.url("/live"), "missing.ogg" },
					new String[] { "Tone", "Radio", "Gone" }, new String[] { "remote", "stream", "asset" });
			// The remote file is downloaded, and its bytes are stored under the last segment of
			// its URL path, tone.mp3.
			host.choose(host.contextMenu(0).getItem(2));
			assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone.mp3",
					"not really audio".getBytes("UTF-8"), MediaStore.Audio.AudioColumns.IS_NOTIFICATION);

			host.choose(host.contextMenu(1).getItem(3));
			// A stream is refused on the screen with a toast and adds no broadcast.
			assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
			host.choose(host.contextMenu(2).getItem(3));
			// The missing asset reaches the service and fails there; its message names the folder
			// and file.
			assertEquals(asList("RINGTONE_SET", "ERROR Audio609710/missing.ogg"), broadcasts);
		}
	}
}
