/*
 * An IntentService that handles each request on its worker thread, one at a time. onHandleIntent
 * reads the item, folder and type extras. open picks the source stream, and copy writes it into
 * the directory that getDirectoryName chooses. The media store row and the default setting follow.
 * Every failure on the way, IOException or RuntimeException, ends in the same ERROR broadcast, so
 * each request gets exactly one of the two broadcasts.
 */
package com.jaldeZo.ostnarutooffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm. The track (a bundled file, the
 * shared cache's copy of a remote file, or else the remote file itself) is copied to the public
 * directory of that sound type, entered in the media store and set as the default of the type.
 * RINGTONE_SET is broadcast on success, ERROR with a MESSAGE on failure.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.jaldeZo.ostnarutooffline.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";
	private static final String CACHE_FILE = "audio_cache.dat";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means TYPE_RINGTONE.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		try {
			File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
			// The result of mkdirs is ignored; a directory that cannot be made shows up as an
			// IOException from the FileOutputStream in copy.
			directory.mkdirs();
			// The file takes the last path segment of the item's uri, e.g. gone.ogg for a bundled
			// file of that name, so a repeated request for the same track overwrites the same
			// file.
			File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
			copy(open(item, folder), file);

			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			// For the three known types exactly one of these flags is true.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

			Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A null row becomes an IOException so it takes the same error path as a failed copy.
			if (soundUri == null) {
				throw new IOException("The media store did not take " + file.getAbsolutePath());
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

			broadcast(new Intent(BROADCAST_RINGTONE_SET));
		} catch (IOException | RuntimeException e) {
			Intent error = new Intent(BROADCAST_ERROR);
			// getMessage may be null; String.valueOf turns that into the text null, so the extra
			// is always set.
			error.putExtra(EXTRA_MESSAGE, String.valueOf(e.getMessage()));
			broadcast(error);
		}
	}

	/** The public directory a sound of the type belongs in. */
	private static String getDirectoryName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/** A bundled file is read from the playlist's asset folder, a remote one from the cache or the network. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Bundled paths are relative to the assets root: folder dir with uri a.ogg opens
			// dir/a.ogg. A null or empty folder opens the uri as it stands.
			return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
		}
		// Three cases fall through to the network: no map registered for the shared file (null),
		// no entry for the uri, or a recorded file that no longer exists.
		AudioCacheMap map = AudioCacheService.findMap(CACHE_FILE);
		if (map != null && map.hasCache(item.uri)) {
			File cached = new File(map.getCachePath(item.uri));
			if (cached.exists()) {
				return new FileInputStream(cached);
			}
		}
		return new URL(item.uri).openStream();
	}

	/**
	 * Closes both streams whatever happens: out in the inner finally, then in, even when opening
	 * the output file fails.
	 */
	private static void copy(InputStream in, File file) throws IOException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private void broadcast(Intent intent) {
		// The category is added to every broadcast, so a receiver's filter must list
		// CATEGORY_DEFAULT to match it.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
