/*
 * Screen that lists a fixed set of audio tracks, plays them through a bound AudioService, and
 * offers caching, set-as-sound, sharing and a track info dialog from a per-row context menu. The
 * track list is either built straight from string-array resources or, when those resources mark it
 * expandable, loaded and expanded by Audio612404_PlaylistManager, whose results come back as local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the audio and cache services and
 * registers the receivers, and onStop saves, unbinds and unregisters, so both service fields can
 * be null at any time and are checked before use. When the service holds the same list, the
 * playlist field is switched to the service's instance, and CacheSyncTask walks that list in the
 * background to bring cache records in line with files and playback. Shuffle and repeat modes are
 * stored in shared preferences and applied to both the local list and the service.
 */
package com.jaldeZo.ostnarutooffline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and as the adapter's row click and
 * long-click target, so PlaylistAdapter calls back into onTrackClick and onCreateTrackContextMenu.
 */
public class Audio612404 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemLongClickListener {
	private static boolean isFirstRun = true;
	/**
	 * Set in onRetainCustomNonConfigurationInstance when the activity is rebuilt for a
	 * configuration change, and cleared in onPause.
	 */
	private boolean returningFromConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	/**
	 * Background colour last supplied by onToolbarSwatchReady, which also paints it onto the music
	 * controls bar.
	 */
	private int toolbarColor;
	/**
	 * Text last put in the track title line. setTrackTitleText records it, onSaveInstanceState
	 * saves it, and several handlers compare it with the no_track string before overwriting the
	 * title.
	 */
	private String statusText;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and set back to null when the menu
	 * drops that item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when showRefreshAnimation was called before refreshMenuItem existed;
	 * onCreateOptionsMenu starts the animation then and the flag is saved across rebuilds.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open. Its OK and cancel handlers clear it, and it is
	 * saved so a rebuilt activity knows the dialog was showing.
	 */
	boolean showingTrackInfo;
	/**
	 * Track list shown by the adapter. It is replaced by the service's instance when both hold the
	 * same list, and by the manager's playlist on load and expand broadcasts.
	 */
	private Playlist playlist;
	/**
	 * -1 until onCreate resolves the app label resource, which feeds the fallback share text.
	 */
	int appLabelRes = -1;
	/**
	 * Set-as state: the menu group (1, 2 or 3) and playlist row waiting for a permission answer,
	 * or -1 for none. The settings screen result and the runtime permission callback carry no row,
	 * so they read it from these fields.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Replaced in onStart by the player type from PodcastPreferences.
	 */
	private PlayerType connectionType = PlayerType.STREAM;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * One toast reused by showToast, so rapid toggles replace its text instead of queueing a toast
	 * per tap.
	 */
	private Toast currentToast = null;
	/**
	 * Tint for active controls, with darkColor below for inactive ones. applyThemeColors
	 * recomputes both, lightColor first because darkColor is derived from it.
	 */
	private int lightColor = 0xDFFFFFFF;
	private int darkColor = 0xDFFFFFFF;
	/**
	 * Looked up lazily by onCreate and updatePlayPauseButtons; updatePlayPauseButtons keeps
	 * exactly one of the two visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Label used inside the failure toasts of setAsRingtoneOrSound. Only the three RingtoneManager
	 * types are accepted; any other value throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * The request code is the menu group constant that retryStoragePermission passed to
	 * requestPermissions, so each case maps a group back to its RingtoneManager type. An empty
	 * grant array, as for an interrupted request, or a denied first entry does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_AUDIO_ITEM_GROUP:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_AUDIO_ITEM_GROUP:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_AUDIO_ITEM_GROUP:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending row is cleared after every result, including codes handed to super, so a
		// later answer cannot act on a stale row.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Checks run in order and the first failure toasts and returns: no mounted external storage,
	 * no playlist, an index outside the list, a live stream, or a ringtone on a device without
	 * telephony. Only then is SetRingtoneService started with the item, the playlist folder and
	 * the type; its answer arrives as a broadcast that SetRingtoneReceiver is registered for.
	 */
	private void setAsRingtoneOrSound(int trackIndex, int type) {
		String extStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist.isValidIndex(trackIndex)) {
			audioItem = playlist.getItem(trackIndex);
		}
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.mediaType.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Notification and alarm sounds are still allowed without telephony; only the ringtone is
		// refused.
		if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent startServiceIntent = new Intent(this, SetRingtoneService.class);

		startServiceIntent.putExtra("com.jaldeZo.ostnarutooffline.SetRingtoneService.AUDIO_ITEM", audioItem);
		startServiceIntent.putExtra("com.jaldeZo.ostnarutooffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		startServiceIntent.putExtra("com.jaldeZo.ostnarutooffline.SetRingtoneService.RINGTONE_TYPE", type);

		startService(startServiceIntent);
	}

	/**
	 * Second step of the set-as flow, reached once write-settings access is held. Without
	 * write-external-storage permission it asks for it, through a rationale dialog first when the
	 * system says one should be shown, and returns; the answer comes to
	 * onRequestPermissionsResult. With the permission already granted it applies the sound at once
	 * and clears the pending row.
	 */
	private void retryStoragePermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored pending type is the request code, so
								// onRequestPermissionsResult can tell which sound type was asked
								// for.
								ActivityCompat.requestPermissions(Audio612404.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;

							// Cancel, like dismissing the dialog, drops the pending row so no
							// later result reuses it.
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// type is one of the group constants 1, 2 or 3 and goes out as the request code.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}

		switch (type) {
			case RINGTONE_AUDIO_ITEM_GROUP:
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case NOTIFICATION_AUDIO_ITEM_GROUP:
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case ALARM_AUDIO_ITEM_GROUP:
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the age limit as
	 * MAX_AGE_MILLISECS. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long loadIfOlderThanMillisecs) {
		Intent startServiceIntent = new Intent("com.example.ostnarutooffline.Audio612404.PlaylistManager.action.LOAD", null, this, Audio612404_PlaylistManager.class);
		startServiceIntent.putExtra("com.example.ostnarutooffline.PlaylistManager.extra.FILENAME", "Audio612404_playlist.json");
		startServiceIntent.putExtra("com.example.ostnarutooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", loadIfOlderThanMillisecs);
		startService(startServiceIntent);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * URI that isNewBadHtml compares against: a live stream whose URI equals it is answered with
	 * an empty result instead of a fetch. Saved and restored with the instance state, and cleared
	 * by TrackInfoErrorRunnable.
	 */
	volatile String lastBadHtml;

	/** Drops the finished fetch and its item, as onTrackInfoReady does first. */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/** A new result opens the dialog at its top; onPrepareDialog fills the views from the fields. */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Result callback for the fetches started in onPrepareDialog, also called directly with an
	 * empty result. The task fields are cleared at once, while the dialog work is posted to
	 * handler so it runs on the thread that created handler whichever thread calls in. There the
	 * progress dialog is removed, the fields onPrepareDialog reads are filled, and showDialog
	 * brings up the info dialog.
	 */
	void onTrackInfoReady(final AudioItem audioItem, final DownloadResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(UPDATING_TRACK_INFO_DIALOG);
					String shoutcast = "";
					if ((result != null) && (result != DownloadResult.empty())) {
						String newLine = System.getProperty("line.separator");
						// With a stream title the dialog title stacks both: title "Track A" and
						// stream title "Live" give "Track A", a blank line, then "Live". An empty
						// stream title leaves just the item title.
						trackInfoTitle = (result.getStreamTitle().length() > 0) ?
								audioItem.title + newLine + newLine + result.getStreamTitle() : audioItem.title;
						// Five lines built from the result: online or offline by streamStatus
						// (non-zero means online), current and unique listeners, peak listeners,
						// maximum listeners, then bitrate.
						shoutcast =
								getString(result.streamStatus != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) + newLine +
										getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
										getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
										getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
										getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked so onPrepareDialog hides those sections;
					// this path fills only the title, the stream status and the description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, reshuffling when shuffle is
	 * turned on, then repaints the indicator, stores the mode name under PLAYLIST_MODE and toasts
	 * any given text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String onScreenText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.reshuffle();
			}
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				audioServicePlaylist.shuffleMode = shuffleMode;

				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
					// The service's list is reshuffled only when there is no local list or
					// hasSameOrder reports that the two orders differ.
					if ((playlist == null) || (!audioServicePlaylist.hasSameOrder(playlist))) {
						audioServicePlaylist.reshuffle();
					}
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so the stored name is already in place when
				// getShuffleMode reads it back for the indicator and the menu.
				editor.commit();
			}
		}

		if ((onScreenText != null) && (onScreenText.length() > 0)) {
			showToast(onScreenText);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive colour; SHUFFLE keeps the current drawable
	 * and tints it in the active colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			int colour;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colour = darkColor;
					break;

				case SHUFFLE:
					colour = lightColor;
					break;

				default:
					shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleImageView.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same pattern as setShuffleMode: the service first, then the local list, the indicator, the
	 * stored REPEAT_MODE name and an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String onScreenText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if ((onScreenText != null) && (onScreenText.length() > 0)) {
			showToast(onScreenText);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; the final
	 * tint is inactive for OFF and active for the other two modes.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			int colour;
			switch (repeatMode) {
				case OFF:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colour = darkColor;
					break;

				case ONE_TRACK:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colour = lightColor;
					break;

				case ALL_TRACKS:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					colour = lightColor;
					break;

				default:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatImageView.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * a touch outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Pause is shown only when the caller allows it and the service holds this activity's
	 * playlist; otherwise play is shown, even while the service plays some other list.
	 */
	private void updatePlayPauseButtons(boolean allowPause) {
		boolean showPause = (allowPause && isServiceHoldingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True when the cache service knows a local file for this name and that file exists on disk.
	private boolean isCachedFilePresent(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Null or empty text shows nothing. The single toast is created on first use and then only has
	 * its text replaced.
	 */
	private void showToast(String onScreenText) {
		if ((onScreenText != null) && (onScreenText.length() > 0)) {
			if (currentToast == null) {
				currentToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (currentToast != null) {
				currentToast.setText(onScreenText);
				currentToast.show();
			}
		}
	}

	/**
	 * True only for a non-null URI that differs from lastBadHtml; a null URI gives false.
	 */
	private boolean isNewBadHtml(String uri) {
		boolean result = false;
		if (uri != null) {
			if (!uri.equals(lastBadHtml)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * First step of the set-as flow when the app may not write system settings. OK opens the
	 * system write-settings screen for this package with request code 50, and onActivityResult
	 * resumes with the stored type and row when the user comes back.
	 */
	private void requestWriteSettingsPermission(final int type, int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent writePermissionPane = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writePermissionPane.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(writePermissionPane, 50);
						break;

					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so the answer is true
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE, as
	 * on a device without a phone radio, counts as absent.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used for the write-settings screen. If access is now granted and a row is
		// still pending, the flow moves on to the storage permission step; otherwise the pending
		// row is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					retryStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio612404_activity_title);
	}

	/**
	 * foregroundColor -1 means no explicit colour: lightColor then takes the toolbar theme's base
	 * colour when that theme attribute resolves, and otherwise keeps its previous value. darkColor
	 * is derived afterwards, from the toolbar theme when present, else equal to lightColor. Active
	 * controls get lightColor and the shuffle and repeat indicators darkColor, until
	 * updateShuffleIndicator and updateRepeatIndicator retint them for their modes.
	 */
	private void applyThemeColors(int foregroundColor) {
		if (foregroundColor == -1) {
			int toolbarPopupTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
			if (toolbarPopupTheme != 0) {
				lightColor = ThemeUtils.getBaseColor(ThemeUtils.createThemedContext(this, toolbarPopupTheme));
			}
		} else {
			lightColor = foregroundColor;
		}
		darkColor = lightColor;
		int toolbarPopupTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
		if (toolbarPopupTheme != 0) {
			darkColor = ThemeUtils.deriveInactiveColor(ThemeUtils.createThemedContext(this, toolbarPopupTheme), lightColor);
		}
		ImageView imageViewPlay = (ImageView) findViewById(R.id.play);
		if (imageViewPlay != null) {
			imageViewPlay.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageViewPause = (ImageView) findViewById(R.id.pause);
		if (imageViewPause != null) {
			imageViewPause.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textViewTrackTitle = (TextView) findViewById(R.id.track_title);
		if (textViewTrackTitle != null) {
			textViewTrackTitle.setTextColor(lightColor);
		}
		TextView textViewTimeCurrent = (TextView) findViewById(R.id.time_current);
		if (textViewTimeCurrent != null) {
			textViewTimeCurrent.setTextColor(lightColor);
		}
		ImageView imageViewPrev = (ImageView) findViewById(R.id.prev);
		if (imageViewPrev != null) {
			imageViewPrev.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageViewNext = (ImageView) findViewById(R.id.next);
		if (imageViewNext != null) {
			imageViewNext.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageViewIndicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageViewIndicatorShuffle != null) {
			imageViewIndicatorShuffle.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageViewIndicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageViewIndicatorRepeat != null) {
			imageViewIndicatorRepeat.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textViewTimeTotal = (TextView) findViewById(R.id.time_total);
		if (textViewTimeTotal != null) {
			textViewTimeTotal.setTextColor(lightColor);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Vertical scroll offset of the info dialog's ScrollView, reapplied in onPrepareDialog; 0
	 * opens the dialog at its top.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the info dialog, filled by onTrackInfoReady and saved across rebuilds; a null
	 * or empty field hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is saved as a Parcelable, so onCreate of a rebuilt
	 * activity sees it and flags the dialog for restoring.
	 */
	AudioItem pendingTrackItem;
	private View trackInfoView;
	/**
	 * The running fetch, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoLoader trackInfoTask;
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	/**
	 * Named file holding the shuffle and repeat modes. The list scroll position and player state
	 * go to getPreferences, the activity's own file, instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.jaldeZo.ostnarutooffline.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name wins, with SEQUENTIAL as the default when nothing is stored; Enum.valueOf
	 * throws IllegalArgumentException for a stored name that is not a constant. The playlist and
	 * the service are consulted only when prefs itself is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same lookup for the repeat mode, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Order matters here: the music controls must be inflated before their buttons are looked up,
	 * and the RecyclerView and layout manager must exist before refreshTrackList runs, since it
	 * returns early without a RecyclerView. applyThemeColors runs last so every view it tints is
	 * present.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio612404_activity_title);

		// The controls layout is inflated into the stub, and the stub is hidden if inflation gives
		// back no view.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps whatever id the inflated layout root already has.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; a value already set is kept.
		if (appLabelRes == -1)
			appLabelRes = AppInfo.getAppLabelRes(this);

		// showTrackInfoDialog is set when the saved state had the info dialog open or a fetch in
		// progress.
		boolean showTrackInfoDialog = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showTrackInfoDialog = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7HTML);

			pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_ITEM);
			if (pendingTrackItem != null) {
				showTrackInfoDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		// AutoPlayTrack, when given, is the row to start once both the playlist and the service
		// are ready; -1 means none.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is already loading, no second load is started: a fresh launch only
		// works out whether the list is expandable so the refresh action appears, and a running
		// expansion gets its spinner.
		if (!Audio612404_PlaylistManager.isBusyLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio612404_track_types,
					R.array.Audio612404_track_files);

			if (playlistIsExpandable) {
				needRefreshAction = true;
				// The one-day max age is used on an ordinary
				// start, and 0 when a track info dialog is being restored.
				boolean ordinaryStart = !showingTrackInfo && !showTrackInfoDialog;
				startPlaylistLoad(ordinaryStart ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				// A non-expandable list is built synchronously from the string-array resources
				// with the stored modes and shown at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio612404/playlist_1050024_886996_612404";
				playlistExpander = playlistExpander.loadFromResources(this,
						R.array.Audio612404_track_files,
						R.array.Audio612404_track_titles,
						R.array.Audio612404_track_descriptions,
						R.array.Audio612404_track_types);
				playlistExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();

				playlist = playlistExpander.build();
				refreshTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio612404_track_types,
						R.array.Audio612404_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio612404_PlaylistManager.isExpanding(this)) {
				showRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);

		// The current rotation is recorded in displayRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors use the toolbar theme until onToolbarSwatchReady supplies
		// colours.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);
	}

	/**
	 * Points the adapter at the current playlist, creating the adapter the first time, starts a
	 * cache sync pass, restores the scroll position saved by savePlaybackState and then serves any
	 * pending autoplay request.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio612404);
			recyclerView.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// The rows of the list shown now get their cache records checked.
		startCacheSync();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Row 0 when no position was saved.
			int firstVisibleItem = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			// An autoplay row from the intent starts only when the service is stopped, or paused
			// on a different list, so a track already playing or paused on this list is not
			// interrupted. The request is used up either way.
			if (autoPlayTrackIndex >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistIsInService = playlist.isSameAs(servicePlaylist);

				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistIsInService)
						) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistIsInService = playlist.isSameAs(servicePlaylist);

				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistIsInService)
						) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Moves the list cursor to the row and, when the service is known, hands it the list and sends
	 * the play action with the row index. Nothing reaches the service when audioService is null or
	 * the adapter has no item at that row.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem audioItem = null;
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null) {
			audioItem = playlistAdapter.getItem(trackIndex);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startServiceIntent.putExtra("com.jaldeZo.ostnarutooffline.extra.TRACK_INDEX", trackIndex);

				startService(startServiceIntent);

				// Clearing the cached title view makes the next setTrackTitleText look it up
				// again.
				trackTitleView = null;

				// audioService can still be set while serviceBound is false, after
				// onServiceDisconnected; binding again lets onServiceConnected refresh the
				// controls, otherwise they are refreshed here.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(startServiceIntent, playlistServiceConnection, BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Negative indexes, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
	 * ignored.
	 */
	@Override
	public void onTrackClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrackAt(trackIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Group ids for the row context menu, with the playlist row carried as the item id. The first
	 * three double as permission request codes in the set-as flow.
	 */
	private static final int RINGTONE_AUDIO_ITEM_GROUP		= 1;
	private static final int NOTIFICATION_AUDIO_ITEM_GROUP	= 2;
	private static final int ALARM_AUDIO_ITEM_GROUP			= 3;
	private static final int SHARE_AUDIO_ITEM_GROUP			= 4;
	private static final int TRACK_INFO_AUDIO_ITEM_GROUP	= 6;
	private static final int DOWNLOAD_AND_PLAY_AUDIO_ITEM_GROUP	= 11;
	private static final int CACHE_NOW_AUDIO_ITEM_GROUP		= 12;
	private static final int CANCEL_CACHE_AUDIO_ITEM_GROUP	= 13;
	private static final int PLAY_AUDIO_ITEM_HERE_GROUP		= 14;
	private static final int PLAY_FROM_LIST_AUDIO_ITEM_GROUP	= 15;

	/**
	 * These four are used as group ids as well, again with the row as item id.
	 */
	private static final int PAUSE_SERVICE_AUDIO_ITEM		= 16;
	private static final int STOP_SERVICE_AUDIO_ITEM		= 17;
	private static final int RESTART_SERVICE_AUDIO_ITEM		= 18;
	private static final int DELETE_CACHE_AUDIO_ITEM		= 19;

	/**
	 * Builds the menu only for a valid row of a loaded playlist. A null item at a valid row still
	 * gets the generic header and the set-as and share entries, but none of the item-specific
	 * ones.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int indexInPlaylist) {
		if (playlist != null) {
			if (playlist.isValidIndex(indexInPlaylist)) {
				AudioItem audioItem = playlist.getItem(indexInPlaylist);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);

					menu.add(TRACK_INFO_AUDIO_ITEM_GROUP, indexInPlaylist, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry needs both its flag and telephony; the notification and alarm
				// entries need only their flags.
				if (showSetRingtoneOption) {
					if (hasTelephony()) {
						menu.add(RINGTONE_AUDIO_ITEM_GROUP, indexInPlaylist, Menu.NONE, R.string.audio_context_menu_ringtone);
					}
				}
				if (showNotificationOption) {
					menu.add(NOTIFICATION_AUDIO_ITEM_GROUP, indexInPlaylist, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (showAlarmOption) {
					menu.add(ALARM_AUDIO_ITEM_GROUP, indexInPlaylist, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}

				if (showShareOption) {
					menu.add(SHARE_AUDIO_ITEM_GROUP, indexInPlaylist, Menu.NONE, R.string.audio_context_menu_share);
				}

				// Each of these is offered only when its handler in onContextItemSelected would act.
				if (audioItem != null) {
					if (audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
						menu.add(DOWNLOAD_AND_PLAY_AUDIO_ITEM_GROUP, indexInPlaylist, Menu.NONE, R.string.audio_context_menu_download_and_play);
						menu.add(CACHE_NOW_AUDIO_ITEM_GROUP, indexInPlaylist, Menu.NONE, R.string.audio_context_menu_download);
					}
					if (audioCacheService != null) {
						// cancelDownload acts on a queued or downloading record, deleteCache on a
						// downloaded one.
						CacheItem.CacheState cacheState = audioCacheService.getItem(audioItem.uri).state;
						if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
							menu.add(CANCEL_CACHE_AUDIO_ITEM_GROUP, indexInPlaylist, Menu.NONE, R.string.audio_context_menu_cancel_download);
						}
						if (audioCacheService.hasCache(audioItem.uri)) {
							menu.add(DELETE_CACHE_AUDIO_ITEM, indexInPlaylist, Menu.NONE, R.string.audio_context_menu_remove_from_cache);
						}
					}

					// Pause, stop and restart act on the service's current track of this list.
					// That track gets Play while it does not play; every other row gets Play from
					// here.
					boolean isServiceIndex = (audioService != null) && playlist.isSameAs(audioService.getPlaylist())
							&& playlist.canPlayAt(indexInPlaylist);
					if (isServiceIndex) {
						if (audioService.isPlaying()) {
							menu.add(PAUSE_SERVICE_AUDIO_ITEM, indexInPlaylist, Menu.NONE, R.string.audio_context_menu_pause);
						} else {
							menu.add(PLAY_AUDIO_ITEM_HERE_GROUP, indexInPlaylist, Menu.NONE, R.string.audio_context_menu_play);
						}
						if (!audioService.isStopped()) {
							menu.add(STOP_SERVICE_AUDIO_ITEM, indexInPlaylist, Menu.NONE, R.string.audio_context_menu_stop);
						}
						menu.add(RESTART_SERVICE_AUDIO_ITEM, indexInPlaylist, Menu.NONE, R.string.audio_context_menu_replay);
					} else {
						menu.add(PLAY_FROM_LIST_AUDIO_ITEM_GROUP, indexInPlaylist, Menu.NONE, R.string.audio_context_menu_play_from_list);
					}
				}
			}
		}
	}

	/**
	 * The item id is the playlist row and the group id the action; an id of -1 goes straight to
	 * super. Most cases return true themselves, while the cases that break out fall through to the
	 * analytics calls and then return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			String textMessage;
			int groupId = item.getGroupId();
			switch (groupId) {
				// The progress dialog starts the fetch, and onPrepareDialog reads
				// pendingTrackItem, so the item must be set before showDialog.
				case TRACK_INFO_AUDIO_ITEM_GROUP:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.mediaType.isLiveStream();
							pendingTrackItem = audioItem;
							showDialog(UPDATING_TRACK_INFO_DIALOG);
						}
					}
					return true;

				// Without write-settings access the system screen comes first; with it the storage
				// permission step runs directly.
				case RINGTONE_AUDIO_ITEM_GROUP:
					if (showSetRingtoneOption) {
						if (canWriteSettings()) {
							retryStoragePermission(RINGTONE_AUDIO_ITEM_GROUP, position);
						} else {
							requestWriteSettingsPermission(RINGTONE_AUDIO_ITEM_GROUP, position);
						}
					}
					return true;

				case NOTIFICATION_AUDIO_ITEM_GROUP:
					if (showNotificationOption) {
						if (canWriteSettings()) {
							retryStoragePermission(NOTIFICATION_AUDIO_ITEM_GROUP, position);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_AUDIO_ITEM_GROUP, position);
						}
					}
					return true;

				case ALARM_AUDIO_ITEM_GROUP:
					if (showAlarmOption) {
						if (canWriteSettings()) {
							retryStoragePermission(ALARM_AUDIO_ITEM_GROUP, position);
						} else {
							requestWriteSettingsPermission(ALARM_AUDIO_ITEM_GROUP, position);
						}
					}
					return true;

				case SHARE_AUDIO_ITEM_GROUP:
					if (showShareOption) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								// buildTrackLabel already wraps the label in the listening_to
								// string.
								String title = buildTrackLabel(audioItem);
								if (title.length() == 0) {
									title = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								textMessage = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(this, textMessage, Toast.LENGTH_LONG).show();
							}
						} else {
							textMessage = getString(R.string.error_no_playlist);
							Toast.makeText(this, textMessage, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					return true;

				// Download then play: the play request is wrapped in a PendingIntent and given to
				// the cache service, through the bound service or, when unbound, a DOWNLOAD
				// intent.
				case DOWNLOAD_AND_PLAY_AUDIO_ITEM_GROUP:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
							// A fresh request code per tap keeps separate PendingIntents apart,
							// since the system treats intents that differ only in extras as the
							// same PendingIntent.
							final int requestCode = IdGenerator.next();

							// This local copy shadows the field for the rest of the case.
							final Playlist playlist = this.playlist;

							final String title = audioItem.title;
							Intent intent = new Intent("com.jaldeZo.ostnarutooffline.audio.action.PLAY", null, this, AudioService.class);

							intent.putExtra("com.jaldeZo.ostnarutooffline.extra.TRACK_INDEX", position);
							intent.putExtra("com.jaldeZo.ostnarutooffline.extra.PLAYER_TYPE", 0);

							if (playlist != null) {
								intent.putExtra("com.jaldeZo.ostnarutooffline.extra.PLAYLIST_ID", playlist.id);
							}

							intent.putExtra("com.jaldeZo.ostnarutooffline.extra.PLAYLIST_MANAGER_PREFIX", Audio612404_PlaylistManager.getActionPrefix());
							if ((title != null) && (!title.isEmpty())) {
								intent.putExtra("com.jaldeZo.ostnarutooffline.extra.TITLE", title);
							}

							// A PendingIntent that reloads the saved playlist file travels inside
							// the play request as an extra.
							Intent loadPlaylistIntent = Audio612404_PlaylistManager.buildLoadIntent(this, "Audio612404_playlist.json");
							PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
							intent.putExtra("com.jaldeZo.ostnarutooffline.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (autoplayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
								} else {
									// Unbound path: the cache service is started with the URI, the
									// autoplay flag and the play PendingIntent as extras.
									Intent startServiceIntent = new Intent("com.sampledev.ostnarutooffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

									startServiceIntent.putExtra("com.sampledev.ostnarutooffline.extra.FROM_URI", audioItem.uri);
									startServiceIntent.putExtra("com.sampledev.ostnarutooffline.extra.AUTOPLAY", true);
									startServiceIntent.putExtra("com.sampledev.ostnarutooffline.extra.AUTOPLAY_INTENT", autoplayIntent);

									startService(startServiceIntent);
								}
								break;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					return true;

				// Caches a downloadable, non-live item without playing it, through the bound
				// service or, when unbound, a DOWNLOAD intent with autoplay false.
				case CACHE_NOW_AUDIO_ITEM_GROUP:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(audioItem.uri);
									return true;
								} else {
									Intent startServiceIntent = new Intent("com.sampledev.ostnarutooffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

									startServiceIntent.putExtra("com.sampledev.ostnarutooffline.extra.FROM_URI", audioItem.uri);
									startServiceIntent.putExtra("com.sampledev.ostnarutooffline.extra.AUTOPLAY", false);

									startService(startServiceIntent);

									return true;
								}
							}
						}
					}
					return true;

				// Cancelling needs the bound cache service; when it is unbound the tap has no
				// effect.
				case CANCEL_CACHE_AUDIO_ITEM_GROUP:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					return true;

				case PLAY_AUDIO_ITEM_HERE_GROUP:
				case PLAY_FROM_LIST_AUDIO_ITEM_GROUP:
					playTrackAt(position);
					break;

				// Pause and stop act only when this list is the service's list and canPlayAt
				// accepts the row; otherwise the tap is consumed with no effect.
				case PAUSE_SERVICE_AUDIO_ITEM:
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean playListIsInService = playlist.isSameAs(servicePlaylist);
						if (playListIsInService) {
							boolean isServiceIndex = playlist.canPlayAt(position);

							if (isServiceIndex) {
								audioService.startIndex = 0;
								audioService.setAutoStart(false);

								Intent startServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(startServiceIntent);

								return true;
							}
						}
					}
					return true;

				case STOP_SERVICE_AUDIO_ITEM:
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean playListIsInService = playlist.isSameAs(servicePlaylist);
						if (playListIsInService) {
							boolean isServiceIndex = playlist.canPlayAt(position);

							if (isServiceIndex) {
								audioService.startIndex = 0;
								audioService.setAutoStart(false);

								Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(startServiceIntent);

								return true;
							}
						}
					}
					return true;

				// Replay seeks the service to 0 when it holds this list at this row. In either
				// branch the cache service's stored progress for the row's URI is reset to 0 and
				// the rows are redrawn.
				case RESTART_SERVICE_AUDIO_ITEM:
					if (audioService != null && playlist != null) {
						boolean fireUpdate = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayAt(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							fireUpdate = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							fireUpdate = true;
						}

						if (fireUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					return true;

				// Removes the cached copy through the bound service, or with a DELETE intent when
				// unbound.
				case DELETE_CACHE_AUDIO_ITEM:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.uri);
								return true;
							} else {
								Intent startServiceIntent = new Intent("com.sampledev.ostnarutooffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

								startServiceIntent.putExtra("com.sampledev.ostnarutooffline.extra.FROM_URI", audioItem.uri);

								startService(startServiceIntent);

								return true;
							}
						}
					}
					return true;

				default:
					return super.onContextItemSelected(item);
			}

			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * The refresh item stays only when needRefreshAction is set. If showRefreshAnimation ran
	 * before the menu existed, refreshAnimating was left true and the spinner starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				showRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	/**
	 * Checks the submenu entries matching the stored modes each time the menu opens, so changes
	 * made with the indicator buttons show here as well.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem modeItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				int resId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case OFF:
						break;

					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
				}
				MenuItem modeItem = repeatSubMenu.findItem(resId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items that leave result false go on to super.onOptionsItemSelected, among them the shuffle
	 * entries and the repeat entries when no playlist is loaded.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position and player state are saved before the expansion replaces the
				// list.
				savePlaybackState();

				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				String message = getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;

			// Share text prefers the service's now-playing text formatted with listening_to,
			// followed by the current item's URI when the item includes one. With no current
			// service track it uses the playlist's current item, and with neither the app name.
			case R.id.share:
				String text = "";

				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					// The no_track placeholder is not shared.
					if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track)))) {
						text = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.includesUri()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += audioItem.uri;
						}
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					text = buildTrackLabel(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			default:
				result = false;
				break;
		}

		if (result) {
			return true;
		} else if (super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}

	/**
	 * Managed dialog ids used with showDialog and removeDialog.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int UPDATING_TRACK_INFO_DIALOG = 3;

	/**
	 * Builds each managed dialog once; removeDialog discards it so the next showDialog builds it
	 * afresh. The content for each showing is filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog;
		switch (id) {
			case UPDATING_TRACK_INFO_DIALOG:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner cancels the running fetch and drops the pending item and
				// the dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingTrackItem = null;
							removeDialog(UPDATING_TRACK_INFO_DIALOG);
						}
					}
				});
				return progressDialog;

			case TRACK_INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its child views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag stops onSaveInstanceState from marking the
								// dialog as showing.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Runs on every showDialog. For the info dialog it copies the trackInfo fields into the views;
	 * for the progress dialog it starts the fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View labelView;
		final ScrollView scrollView;
		switch (id) {
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							// A null or empty title falls back to the track_has_no_title string.
							textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
						}

						// Each of the five sections follows one rule: heading, divider and text
						// are all shown when the field is non-empty and all hidden otherwise.
						labelView = trackInfoView.findViewById(R.id.artist_heading);
						View horizontalLineView = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
							if (labelView != null) {
								labelView.setVisibility(View.VISIBLE);
							}
							if (horizontalLineView != null) {
								horizontalLineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (labelView != null) {
								labelView.setVisibility(View.GONE);
							}
							if (horizontalLineView != null) {
								horizontalLineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						labelView = trackInfoView.findViewById(R.id.album_heading);
						horizontalLineView = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
							if (labelView != null) {
								labelView.setVisibility(View.VISIBLE);
							}
							if (horizontalLineView != null) {
								horizontalLineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (labelView != null) {
								labelView.setVisibility(View.GONE);
							}
							if (horizontalLineView != null) {
								horizontalLineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						labelView = trackInfoView.findViewById(R.id.year_heading);
						horizontalLineView = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
							if (labelView != null) {
								labelView.setVisibility(View.VISIBLE);
							}
							if (horizontalLineView != null) {
								horizontalLineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (labelView != null) {
								labelView.setVisibility(View.GONE);
							}
							if (horizontalLineView != null) {
								horizontalLineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
						horizontalLineView = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
							if (labelView != null) {
								labelView.setVisibility(View.VISIBLE);
							}
							if (horizontalLineView != null) {
								horizontalLineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (labelView != null) {
								labelView.setVisibility(View.GONE);
							}
							if (horizontalLineView != null) {
								horizontalLineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						labelView = trackInfoView.findViewById(R.id.description_heading);
						horizontalLineView = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
							if (labelView != null) {
								labelView.setVisibility(View.VISIBLE);
							}
							if (horizontalLineView != null) {
								horizontalLineView.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);

								// post defers the scroll until after the new text has been laid
								// out, when the content height is known.
								scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (labelView != null) {
								labelView.setVisibility(View.GONE);
							}
							if (horizontalLineView != null) {
								horizontalLineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			case UPDATING_TRACK_INFO_DIALOG:
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					// A live stream gets a fetch only when its URI differs from lastBadHtml;
					// otherwise the dialog is answered at once with an empty result, which shows
					// only the title and description.
					if (trackItem.mediaType.isLiveStream()) {
						if (isNewBadHtml(trackItem.uri)) {
							pendingTrackItem = trackItem;

							final Audio612404TrackDownloadListener listener = new Audio612404TrackDownloadListener(this, trackItem);
							ItemFetchTask fetchTask = new ItemFetchTask(listener);
							trackInfoTask = fetchTask;
							fetchTask.execute(new String[]{trackItem.uri});
						} else {
							onTrackInfoReady(trackItem, DownloadResult.empty());
						}
					} else {
						pendingTrackItem = trackItem;
						final Audio612404TrackInfoResultHandler resultListener = new Audio612404TrackInfoResultHandler(this, trackItem);

						// Assets are opened through a file descriptor under the playlist folder:
						// folder "music" and uri "a.mp3" open "music/a.mp3", and an empty folder
						// uses the uri alone.
						if (trackItem.isAsset()) {
							AssetMetadataLoader assetLoader = new AssetMetadataLoader(resultListener);
							trackInfoTask = assetLoader;
							try {
								String assetName = trackItem.uri;
								String audioFolder = playlist.folder;
								if ((audioFolder != null) && (!"".equals(audioFolder))) {
									assetName = audioFolder + '/' + assetName;
								}

								AssetManager assets = getAssets();
								AssetFileDescriptor assetFd = assets.openFd(assetName);

								assetLoader.execute(new AssetFileDescriptor[]{assetFd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null) {
									handler.post(new Audio612404ResetTrackRunnable(this, trackItem));
								}
							}
						} else {
							// Any other item has its metadata fetched from its URI.
							MetadataFetchTask metadataTask = new MetadataFetchTask(resultListener);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{trackItem.uri});
						}
					}
				} else if (handler != null) {
					// With no pending item the error runnable closes the spinner and shows an
					// error.
					handler.post(new TrackInfoErrorRunnable(this));
				}
				break;
		}
	}

	/**
	 * Gives the manager a playlist built with only this screen's id, stored modes and owner class,
	 * then asks it to expand the list from the string-array resources and save the result to the
	 * playlist file. The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
	 * status.
	 */
	private void expandPlaylist() {
		Intent startServiceIntent = new Intent("com.example.ostnarutooffline.Audio612404.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio612404_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio612404/playlist_1050024_886996_612404";

		playlistExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();

		Audio612404_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

		startServiceIntent.putExtra("com.example.ostnarutooffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612404_track_files);
		startServiceIntent.putExtra("com.example.ostnarutooffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612404_track_titles);
		startServiceIntent.putExtra("com.example.ostnarutooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612404_track_descriptions);
		startServiceIntent.putExtra("com.example.ostnarutooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612404_track_types);
		startServiceIntent.putExtra("com.example.ostnarutooffline.PlaylistManager.extra.FILENAME", "Audio612404_playlist.json");
		startServiceIntent.putExtra("com.example.ostnarutooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(startServiceIntent);

		showRefreshAnimation();
	}

	/**
	 * The manager saves whichever playlist is registered as loaded, so the current one is
	 * registered before the SAVE request.
	 */
	private void savePlaylist() {
		Intent startServiceIntent = new Intent("com.example.ostnarutooffline.Audio612404.PlaylistManager.action.SAVE", null, this, Audio612404_PlaylistManager.class);
		startServiceIntent.putExtra("com.example.ostnarutooffline.PlaylistManager.extra.FILENAME", "Audio612404_playlist.json");
		Audio612404_PlaylistManager.setLoadedPlaylist(playlist);

		startService(startServiceIntent);
	}

	/**
	 * The list position is saved on every pause so refreshTrackList can restore it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		returningFromConfig = false;
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, and, with a playlist, its
	 * player state name and current index, all in the activity's own preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Runs when the activity is rebuilt for a configuration change, after onPause has already
	 * cleared the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		returningFromConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;

	/**
	 * Saved state is read back in onCreate instead.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Mirrors the restore block in onCreate, using the STATE_ keys below.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_ITEM, pendingTrackItem);
		}
		outState.putString(STATE_LAST_BAD_7HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

		// The live scroll offset is saved only while the info dialog shows; otherwise no offset is
		// written and onCreate reads 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}

		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);

		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Bundle keys shared by onSaveInstanceState and the restore block in onCreate; renaming one
	 * loses state saved under the old key.
	 */
	private static final String STATE_GETTING_TRACK_ITEM			= "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE				= "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM				= "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST				= "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR				= "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST			= "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION		= "TrackInfoDescription";
	private static final String STATE_LAST_BAD_7HTML				= "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO			= "ShowingTrackInfo";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY	= "StartProgressWhenActionReady";
	private static final String STATE_STATUS_TEXT					= "StatusText";
	private static final String STATE_TRACK_INFO_SCROLL_Y			= "TrackInfoScrollY";
	private static final String STATE_NEED_REFRESH_ACTION			= "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE		= "PlaylistIsExpandable";

	/**
	 * Keys in the getPrefs file for the stored mode names.
	 */
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Re-reads the bound service into the seek bar, time texts, title and play/pause buttons. When
	 * the service is missing or holds another list, everything resets to 0:00 and the no_track
	 * title, blinking stops and the rows are redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService == null) || (!isServiceHoldingPlaylist())) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (audioService != null) {
				seekBar.setEnabled(true);
				// The bar's max is the track duration, so progress and seekTo share the units of
				// getPosition; -1 from getPosition or getDuration shows 0:00.
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title comes from the service only when no title view is cached or the
					// status is null or the no_track text, so other text already shown, such as an
					// error, is kept.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					String textString;
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						textString = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						textString = "0:00";
					}
					setCurrentTimeText(textString);
					String endText = "0:00";
					int length = audioService.getDuration();
					if (length != -1) {
						endText = TimeFormatter.format(length);
					}
					setTotalTimeText(endText);

					if (audioService.isPlaying()) {
						// progressRunnable then keeps the bar moving every second while playback
						// continues.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek the service; programmatic setProgress calls also reach this
				// listener, but with fromUser false.
				SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isServiceHoldingPlaylist()) {
									audioService.seekTo(progress);
								}
								String message = TimeFormatter.format(progress);
								setCurrentTimeText(message);
							}
						}
					}
				};
				seekBar.setOnSeekBarChangeListener(listener);

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Binds the audio service unless a bind is outstanding, binds the cache service, registers the
	 * three local receivers, then refreshes the controls from any service already known.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		connectionType = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested stops a second bind before onServiceConnected has run; onStop
		// unbinds when either flag is set, matching each bind.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startServiceIntent = new Intent("com.jaldeZo.ostnarutooffline.audio.action.START",
					null, this, AudioService.class);
			startServiceIntent.putExtra("com.jaldeZo.ostnarutooffline.extra.PLAYER_TYPE", 0);
			bindService(startServiceIntent, playlistServiceConnection,
					BIND_AUTO_CREATE);
		}

		// cacheServiceBound turns true only in onServiceConnected, so a bind is issued on each
		// start until that callback has arrived.
		if (!cacheServiceBound) {
			bindService(new Intent("com.sampledev.ostnarutooffline.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered when its field is null and the field is cleared in onStop,
		// keeping register and unregister in pairs.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.jaldeZo.ostnarutooffline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.jaldeZo.ostnarutooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.jaldeZo.ostnarutooffline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.jaldeZo.ostnarutooffline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.jaldeZo.ostnarutooffline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.jaldeZo.ostnarutooffline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.jaldeZo.ostnarutooffline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.ostnarutooffline.Audio612404.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.example.ostnarutooffline.Audio612404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.example.ostnarutooffline.Audio612404.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.example.ostnarutooffline.Audio612404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.example.ostnarutooffline.Audio612404.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * For an expandable list, a manager status of EXPANDED reruns the expansion and SAVED reloads
	 * the file with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistIsExpandable) {
			AdHelper.resume();

			PlaylistStatus playlistStatus = Audio612404_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it, cancels any
	 * cache sync pass, unbinds both services, unregisters the receivers, drops cached views and
	 * stops the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistIsExpandable && !Audio612404_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so the views are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAnimation();
	}

	/**
	 * Cancels any running info fetch and drops the service reference before the activity goes
	 * away.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means the swatch gave no background colour, so the controls' background is left alone.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// The swatch foreground is passed on; -1 there makes applyThemeColors fall back to the
		// toolbar theme.
		applyThemeColors(foregroundColor);
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise records the request
	 * in refreshAnimating for onCreateOptionsMenu to replay.
	 */
	private void showRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Collapses the action view and drops any recorded request.
	 */
	private void hideRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Polls the service position into the bar and the time text once a second, reposting itself
	 * only while the service reports playing, so it stops by itself after a pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						String message = TimeFormatter.format(seekPosition);
						setCurrentTimeText(message);
					} else {
						// -1 goes to the bar, which clamps progress to its range, while the text
						// shows 0:00.
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Posted when the progress dialog had no item: closes the spinner, toasts an error and clears
	 * lastBadHtml and the pending item.
	 */
	private class TrackInfoErrorRunnable implements Runnable {
		final Audio612404 activity;

		TrackInfoErrorRunnable(Audio612404 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(UPDATING_TRACK_INFO_DIALOG);

			String errorMessage = activity.getString(R.string.error_unable_to_access_audio_service);
			Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();

			activity.lastBadHtml = null;
			activity.pendingTrackItem = null;
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetLoader();
				// When the service's list matches the local list in content, the current index is
				// left alone. Otherwise a service list that is a different list altogether means
				// the service is left untouched and the method returns.
				if (!servicePlaylist.matchesContent(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is kept when the item there is the service's current
					// item; otherwise the current item is searched for in the new list, first as
					// an item, then by URI. E.g. index -1 with the current item found at row 5
					// selects row 5; not found leaves the new list's index unchanged.
					int serviceCurrentTrack = servicePlaylist.getCurrentIndex();
					if (serviceCurrentTrack == -1
							|| !AudioItem.isSameTrack(servicePlaylist.getItem(serviceCurrentTrack), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							serviceCurrentTrack = newPlaylist.indexOfItem(serviceItem);
							if (serviceCurrentTrack == -1) {
								serviceCurrentTrack = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							serviceCurrentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceCurrentTrack)) {
						newPlaylist.setCurrentIndex(serviceCurrentTrack);
					}
				}
				// The new list takes over the service's playback state before it is handed over.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Handles the manager's local broadcasts. LOADED and EXPANDED both adopt the manager's
	 * playlist with the stored modes; NOT_LOADED falls back to expanding from resources; ERROR
	 * stops the spinner only for an expansion failure.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean audioServiceOrPlaylistIsChanging;

			if ("com.example.ostnarutooffline.Audio612404.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, since it compares the service's list
				// with the old local one: true when the service has no list or the same one.
				audioServiceOrPlaylistIsChanging = (audioService != null)
						&& ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio612404_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back to the playlist file straight away.
					savePlaylist();

					if (audioServiceOrPlaylistIsChanging) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					// A paused service on this list starts the blinking time display.
					if ((audioService != null) && (isServiceHoldingPlaylist())) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.example.ostnarutooffline.Audio612404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.example.ostnarutooffline.Audio612404.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				audioServiceOrPlaylistIsChanging = (audioService != null)
						&& ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio612404_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (audioServiceOrPlaylistIsChanging) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs even when no playlist came back, so the spinner stops after any expansion
				// broadcast.
				hideRefreshAnimation();
			} else if ("com.example.ostnarutooffline.Audio612404.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.example.ostnarutooffline.Audio612404.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.example.ostnarutooffline.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAnimation();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings each row's cache record in line with the files on disk, the
	 * offline and queue settings and the service's playback state. It reads the activity's fields
	 * through activity, which must be set before execute, checks isCancelled before each row, and
	 * when any record changed redraws the list in onPostExecute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio612404 activity;

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean cachedFileUsable;
			Playlist playlist = activity.playlist;

			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// The offline and queue settings are read once per pass.
				boolean offlineEnabled = CachePreferences.isOfflineEnabled();
				boolean isDownloadEnabled = CachePreferences.isQueueEnabled();

				String audioId;
				boolean audioIsCurrent;
				if (activity.audioService != null) {
					boolean serviceHoldsPlaylist;

					serviceHoldsPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another list, rows are matched against
					// AudioItem.empty().
					AudioItem audioItem = serviceHoldsPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem rowItem = activity.playlist.getItem(i);
						if (rowItem != null) {
							audioId = rowItem.uri;
							audioIsCurrent = rowItem.matches(audioItem);
							// Only rows with a downloaded record are checked against disk.
							if (activity.audioCacheService.isDownloaded(audioId)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioId);
								// cachedFileUsable holds whether caching is enabled and the cached
								// file exists. A complete record failing that is marked
								// incomplete.
								if (cacheItem.pinned) {
									cachedFileUsable = (offlineEnabled && activity.isCachedFilePresent(cacheItem.filePath));

									if (!cachedFileUsable) {
										activity.audioCacheService.setDownloaded(audioId, false);
										changed = true;
									}
								} else {
									// Unpinned records are touched only in the DOWNLOADED state: a
									// usable file confirms them, otherwise they are reset to NONE.
									CacheItem.CacheState cacheState = cacheItem.state;

									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										cachedFileUsable = (offlineEnabled && activity.isCachedFilePresent(cacheItem.filePath));

										if (cachedFileUsable) {
											activity.audioCacheService.setDownloaded(audioId, true);
										} else {
											activity.audioCacheService.setItemStatus(audioId, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// With queueing on, a QUEUED downloadable, non-live row is sent to
								// downloadFile; a row still marked PLAYING or STREAMING that is
								// not the service's current track is set to STOPPED.
								if (isDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (rowItem.isDownloadable() && !rowItem.mediaType.isLiveStream()) {
										activity.audioCacheService.downloadFile(rowItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING)) {
									if (!serviceHoldsPlaylist || !audioIsCurrent) {
										activity.audioCacheService.setItemStatus(audioId, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current row is marked STREAMING or PLAYING while
							// playing and PAUSED while paused; a stopped service leaves the record
							// as it is.
							if (serviceHoldsPlaylist) {
								if (audioIsCurrent) {
									boolean updated = true;
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setItemStatus(audioId, CacheItem.CacheState.STREAMING);
										} else {
											activity.audioCacheService.setItemStatus(audioId, CacheItem.CacheState.PLAYING);
										}
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setItemStatus(audioId, CacheItem.CacheState.PAUSED);
									} else {
										updated = false;
									}
									if (updated) {
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without the audio service only the downloaded-file checks run; a pinned
					// record with a usable file and an unpinned one outside DOWNLOADED are skipped
					// without counting as changes.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							audioId = audioItem.uri;
							if (activity.audioCacheService.isDownloaded(audioId)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioId);
								if (cacheItem.pinned) {
									cachedFileUsable = (offlineEnabled && activity.isCachedFilePresent(cacheItem.filePath));
									if (!cachedFileUsable) {
										activity.audioCacheService.setDownloaded(audioId, false);
									} else {
										continue;
									}
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									cachedFileUsable = (offlineEnabled && activity.isCachedFilePresent(cacheItem.filePath));
									if (cachedFileUsable) {
										activity.audioCacheService.setDownloaded(audioId, true);
									} else {
										activity.audioCacheService.setItemStatus(audioId, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled pass never redraws, and a finished one redraws only when a record
			// changed.
			if (!isCancelled()) {
				if ((result) && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Starts a CacheSyncTask pass over the rows when the cache service is bound. A pass still
	 * running is cancelled, since the new one covers the same records.
	 */
	private void startCacheSync() {
		if (audioCacheService != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			// Set before execute, because doInBackground reads every field through activity.
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * On connect it stores the service, refreshes the controls and starts blinking for a paused
	 * service on this list. A non-empty service list that is the same list then replaces the local
	 * one, so both refer to one instance and the adapter shows it; an empty or missing service
	 * list is given the local one. Any autoplay request runs last.
	 */
	private ServiceConnection playlistServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder) serviceBinder;

			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();
			if (audioService != null) {
				if (isServiceHoldingPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					boolean playlistsMatch = (playlist.isSameAs(servicePlaylist));
					if (playlistsMatch) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);

					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);

					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag changes; audioService keeps its last value until a new connection or
		// onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private boolean isServiceHoldingPlaylist() {
		// True whenever the service holds a playlist matching this one, whether
		// playing, paused or stopped.
		boolean result = ((audioService != null)
				&& (playlist != null)
				&& (playlist.isSameAs(audioService.getPlaylist()))
		);

		return result;
	}

	/**
	 * Tick for the paused state: each run flips the current-time text between visible and
	 * invisible. blinkVisible starts false, so the first tick hides the text.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Stops the ticks and leaves the time text visible; does nothing when the time view has not
	 * been looked up yet.
	 */
	void stopBlinking() {
		if ((blinkTimer != null) && (timeCurrentView != null)) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean blinkVisible = false;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.jaldeZo.ostnarutooffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.jaldeZo.ostnarutooffline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the service's local broadcasts to the controls, ignoring every broadcast while the
	 * service holds another list or none.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int seekPosition;
			String titleText;
			String action = intent.getAction();

			if (!isServiceHoldingPlaylist()) {
				return;
			}

			if ("com.jaldeZo.ostnarutooffline.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.jaldeZo.ostnarutooffline.extra.STATE");
				intent.getIntExtra("com.jaldeZo.ostnarutooffline.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name; a missing extra gives null, and valueOf then
				// throws.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing resets the bar and time, shows the pause button and takes the new
					// title from the service.
					case Preparing:
						if (audioService != null) {
							titleText = audioService.getNowPlayingText();
							setTrackTitleText(titleText);
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						// The full refresh also restarts progressRunnable while playing.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					// Stopped clears the title only when it holds something other than null or the
					// no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
							break;
						}
						setTrackTitleText("");
						break;
				}
				// Rows are redrawn after each state change so they can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.jaldeZo.ostnarutooffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when absent.
					seekPosition = intent.getIntExtra("com.jaldeZo.ostnarutooffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String message = TimeFormatter.format(seekPosition);
					setCurrentTimeText(message);
				}
			} else if ("com.jaldeZo.ostnarutooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				titleText = intent.getStringExtra("com.jaldeZo.ostnarutooffline.extra.NOW_PLAYING_TEXT");
				// While the service is stopped and a title other than no_track is on screen,
				// incoming text is shown as blank; empty or missing text shows the no_track
				// string.
				if ((titleText != null) && (titleText.length() != 0)) {
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						titleText = "";
					}
				} else {
					titleText = getString(R.string.no_track);
				}
				setTrackTitleText(titleText);
			} else if (!"com.jaldeZo.ostnarutooffline.broadcast.TRACK_CHANGED".equals(action)
					&& "com.jaldeZo.ostnarutooffline.broadcast.ERROR".equals(action)) {
				// An error broadcast puts the service's message in the title line; a null message
				// leaves the title as it was.
				titleText = intent.getStringExtra("com.jaldeZo.ostnarutooffline.extra.ERROR_MESSAGE");
				if (titleText != null) {
					setTrackTitleText(titleText);
				}
			}
		}

	}

	/**
	 * Stores the bound cache service, passes it its two data file names and starts a sync pass,
	 * since startCacheSync does nothing until audioCacheService is set.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Audio612404_cache.dat");

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			audioCacheApi = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Joins the title with album, artist and detail in parentheses, skipping empty ones: title
	 * "Song", album "A", artist "B" and empty detail give "Song (A, B)", and artist alone gives
	 * "Song (B)". A URI the item includes is appended after a space. Without a title the label is
	 * the URI alone, or empty. The result is formatted through listening_to in every case.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String trackLabel = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.detail;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					String albumAndArtistLabel = title + " (";
					if (hasAlbum) {
						albumAndArtistLabel = albumAndArtistLabel + album;
						if (hasArtist) {
							albumAndArtistLabel = albumAndArtistLabel + ", " + artist;
						}
						if (hasYear) {
							albumAndArtistLabel = albumAndArtistLabel + ", " + year;
						}
					} else if (hasArtist) {
						albumAndArtistLabel = albumAndArtistLabel + artist;
						if (hasYear) {
							albumAndArtistLabel = albumAndArtistLabel + ", " + year;
						}
					} else if (hasYear) {
						albumAndArtistLabel = albumAndArtistLabel + year;
					}
					albumAndArtistLabel = albumAndArtistLabel + ")";
					title = albumAndArtistLabel;
				}
				if (audioItem.includesUri()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + audioItem.uri;
				}
				trackLabel = title;
			} else {
				String url = audioItem.uri;
				if ((url != null) && (url.length() > 0)) {
					trackLabel = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackLabel);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Created on the thread that constructs the activity, so runnables posted to it run there and
	 * may touch views.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands the local list to the service and asks it for the list's current
				// index, or 0 without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startServiceIntent.putExtra("com.jaldeZo.ostnarutooffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startServiceIntent.putExtra("com.jaldeZo.ostnarutooffline.extra.PLAYER_TYPE", 0);

					startService(startServiceIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent startServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startServiceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startServiceIntent);
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service when it holds this list; otherwise they only
				// move the local list's cursor and redraw the rows, without starting playback.
				if (isServiceHoldingPlaylist()) {
					Intent startServiceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(startServiceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						String message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isServiceHoldingPlaylist()) {
					Intent startServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(startServiceIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						String message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes and toasts the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
				// each new mode.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the saved and compared status
	 * follows what was last requested.
	 */
	private void setTrackTitleText(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Whether the resource lists call for the manager's load and expand path; saved across
	 * rebuilds.
	 */
	private boolean playlistIsExpandable;

	private LocalBroadcastManager localBroadcastManager;
	private Audio612404.AudioServiceReceiver audioServiceReceiver;
	private Audio612404.SetRingtoneReceiver setRingtoneReceiver;
	private Audio612404.PlaylistManagerReceiver playlistManagerReceiver;
	private Audio612404.CacheSyncTask cacheSyncTask;
	/**
	 * serviceBound is true from onServiceConnected until disconnect or onStop;
	 * serviceBindRequested from bindService until onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheServiceBound;
	/**
	 * Null before the first connection and after onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCacheApi audioCacheApi;

	/**
	 * Row from the AutoPlayTrack extra, -1 for none; used up by refreshTrackList or
	 * onServiceConnected, whichever has both the playlist and the service first.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean autoPlayPending;

	/**
	 * These flags gate both the context menu entries and their handlers.
	 */
	private boolean showSetRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;
}
