/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, mirroring its state in a control bar with play/pause, previous/next, seek bar,
 * times, title, and shuffle/repeat toggles. The playlist is either built at once from resource
 * arrays or loaded and expanded by the Audio628059_PlaylistManager service, which answers through
 * local broadcasts that PlaylistManagerReceiver turns into a new playlist for both the list and
 * the player. onStart binds the playback service and registers the receivers, and onStop undoes
 * both, so UI code checks audioService for null before each use. Per-track context actions open
 * track-info dialogs fed by background tasks, set a track as a system sound after a settings-write
 * and storage permission flow, share text, or manage cached downloads. Shuffle and repeat modes
 * are saved to SharedPreferences, and that saved value takes precedence when the modes are read
 * back.
 */
package com.callelor.music;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
 * The adapter calls back into onItemClick and onCreateItemContextMenu, and the control-bar buttons
 * share the single onClick handler through View.OnClickListener.
 */
public class Audio628059 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean debug = true;
	/**
	 * Name of the shared-preferences file that holds the shuffle and repeat modes (see getPrefs);
	 * the list scroll position is kept separately in the activity's own getPreferences file.
	 */
	private static final String PREFS_NAME = "com.callelor.music.AudioActivity";
	/**
	 * File name handed to the cache service in cacheConnection as soon as it connects.
	 */
	private static final String CURRENT_AUDIO_FILE = "audio_cache.dat";

	/**
	 * Launch-intent extra naming a track index to auto-play; onCreate reads it only when there is
	 * no saved state, so recreating the activity does not play the track again.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_AUTO_PLAY_NOTIFICATION = "fromNotification";

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

	/**
	 * Codes 1 to 3 serve both as runtime-permission request codes and as the selector that
	 * setAsWithPermission and onRequestPermissionsResult map to a RingtoneManager type.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;
	/**
	 * Activity-result code for the system write-settings screen opened by requestSettingsWrite;
	 * onActivityResult matches on it.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * The action and track waiting on a permission answer; -1 means none. Both are set together
	 * and cleared together, and onActivityResult resumes only when both are set.
	 */
	private int pendingRequestCode = -1, pendingTrackIndex = -1;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private int toolbarColor;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Track-info dialog text: setTrackInfoText fills it, onSaveInstanceState and onCreate carry it
	 * across recreation, and onPrepareDialog shows it.
	 */
	String trackInfoShoutcast, trackInfoDescription, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear;
	/**
	 * Last text given to setTrackTitle; it is saved with the instance state and compared against
	 * the no_track string to decide whether the title still needs a real value.
	 */
	private String statusText;
	private Toast toast = null;
	/**
	 * ARGB tints for active controls and inactive toggles; applyColors replaces both from the
	 * toolbar theme or swatch.
	 */
	private int controlColor = 0xDFFFFFFF, dimColor = 0xDFFFFFFF;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
	 * bindingRequested marks a bindService call whose connection has not yet arrived, which blocks
	 * a second bind and tells onStop to unbind.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false, cacheBound;
	private boolean autoPlayFirst;
	/**
	 * Gates for the per-track context-menu entries and their handlers in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	private MenuItem refreshItem;
	private boolean playlistExpandable;
	/**
	 * startProgressWhenReady records a refresh indicator asked for before the refresh menu item
	 * existed; needRefreshAction decides whether the options menu keeps that item.
	 */
	private boolean startProgressWhenReady, needRefreshAction;
	private boolean retaining;
	int appId = -1;

	private Playlist playlist;
	/**
	 * Created on the thread that constructs the activity, so posted runnables run there and can
	 * touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	private View trackInfoView;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	private TextView titleView, currentTimeView, totalTimeView;
	private SeekBar seekBar;
	private LocalBroadcastManager localBroadcastManager;
	private ImageButton playButton, pauseButton;
	private int rotation = -1;
	private AudioCacheService cacheService;
	private AudioCacheManager cacheManager;
	/**
	 * Track index to play once both playlist and service are ready; -1 means none.
	 */
	private int autoPlayTrack = -1;
	AudioItem pendingInfoItem;
	private CacheSyncTask cacheSyncTask;
	TrackInfoTask infoTask;
	/**
	 * Compared by isNewBadUrl; saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastFailedUrl;
	/**
	 * Playback binding: on connect it reconciles the activity's playlist with the service's and
	 * runs any pending auto-play; on disconnect it only clears the bound flag.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service reference may come back null; each use below checks audioService first.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// The UI is refreshed before the playlists are reconciled, so it shows the service's
			// current track and position at once.
			updateTrackUi();
			if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlink();
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already plays an equal playlist, the activity adopts the
					// service's instance so both share one current index and playback state, and
					// the adapter is repointed to it.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					// A service with no playlist or an empty one is given this activity's list,
					// with auto-play off so nothing starts by itself.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// The explicit track from the launch intent wins over autoPlayFirst; both flags
				// are cleared so the auto-play runs at most once per launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Runs even when there is no playlist, so the shuffle and repeat icons match the saved
			// modes.
			refreshModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Cache binding: on connect it gives the service the current cache file name and then the
	 * per-activity file for mergeAndDelete, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFilename(CURRENT_AUDIO_FILE);
			cacheService.mergeAndDelete("Audio628059_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheManager is dropped together with the binding.
			cacheManager = null;
		}
	};
	// Toggles the current time display while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips visibility, so with a steady timer period the time text is shown on
			// one tick and hidden on the next.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Updates the seek bar and current time from the service and reposts itself every 1000 ms only
	 * while the service reports isPlaying, so it stops by itself on pause or stop; updateTrackUi
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position; the bar is given -1, which ProgressBar
					// clamps to its minimum, and the time shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Builds the share text for a track: title (details) and, for remote items, the uri
	private String describeTrack(AudioItem item) {
		// Example: title "Song", artist "A", empty album, year "2001", remote uri u gives "Song
		// (A, 2001) u" before the listening_to wrapper. With no title the uri alone is used, and
		// with neither the result is "" so callers fall back to the app name.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					StringBuilder details = new StringBuilder();
					if (hasArtist)
						details.append(artist);
					if (hasAlbum) {
						if (details.length() > 0)
							details.append(", ");
						details.append(album);
					}
					if (hasYear) {
						if (details.length() > 0)
							details.append(", ");
						details.append(year);
					}
					title = title + " (" + details + ")";
				}
				if (item.isRemote())
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				else
					text = title;
			}
			else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		// An empty result is returned unwrapped so callers can test length() == 0 and substitute
		// the app name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Stores the pending action first, because the rationale dialog and onRequestPermissionsResult
	 * finish the request later and read these fields. With storage permission already granted it
	 * applies the sound type at once and clears the pending state itself.
	 */
	private void setAsWithPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// With a rationale due, the system request is made only after the user accepts the
			// confirmation dialog; refusing or cancelling clears the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode equals the requestCode argument here, so
								// onRequestPermissionsResult receives the 1 to 3 code that selects
								// the sound type.
								ActivityCompat.requestPermissions(Audio628059.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// User refused to grant permission
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// User cancelled the permission request
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
			}
			else {
				// With no rationale needed the system prompt opens directly; the answer arrives in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// We already have permission to write to external storage
			switch (requestCode) {
				case REQUEST_CODE_SET_RINGTONE:
					setAsType(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_SET_NOTIFICATION:
					setAsType(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_SET_ALARM:
					setAsType(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	// Load the playlist with expiration
	private void loadPlaylist(long maxAgeMillis) {
		// The manager service answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
		// which PlaylistManagerReceiver handles. Example: onCreate passes 86400000 ms, that is 24
		// hours.
		Intent intent = new Intent("com.callelor.music.Audio628059.PlaylistManager.action.LOAD", null, this, Audio628059_PlaylistManager.class);
		intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628059_playlist.json");
		intent.putExtra("com.callelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * A null result, or the DownloadResult.empty() instance itself (compared by reference), yields
	 * just the item title and no stream section. Otherwise the song title is appended after two
	 * line separators when non-empty, and the status line reads online when streamStatus is
	 * non-zero.
	 */
	private void setTrackInfoText(AudioItem item, DownloadResult result) {
		if (result == null || result == DownloadResult.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
			int resultId = result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
			trackInfoShoutcast = getString(resultId) + newline +
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
					getString(R.string.metadata_peak_listeners, result.peakListeners) +  newline +
					getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
					getString(R.string.metadata_bitrate, result.bitrate);
		}
		// Artist, album and year are cleared, so onPrepareDialog hides those sections for these
		// results.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the in-flight task state at once, then posts the dialog swap to the handler. The
	 * live-stream branch of onPrepareDialog calls this while that callback is still running, so
	 * the progress dialog is removed and the info dialog shown from a later message rather than
	 * inline.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		infoTask = null;
		pendingInfoItem = null;

		if (handler == null)
			return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Clear whatever is showing
				removeDialog(DIALOG_TRACK_INFO_PROGRESS);

				setTrackInfoText(item, result);
				// A fresh result starts the description scrolled to the top; only a restored
				// dialog keeps its saved scroll.
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewBadUrl(item.uri);
			}
		});
	}

	/**
	 * SHUFFLE only re-tints whatever drawable the button holds with the bright control color;
	 * every other mode sets the shuffle drawable and the dim color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// The activity's list is shuffled first. The service's list is shuffled only if it is
		// another instance, so when both hold the same instance it is not shuffled twice.
		Playlist p = null;
		if (playlist != null) {
			// Make sure both playlist instances are randomized consistently
			boolean doRandomize = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
			// The mode is stored even when switching to SEQUENTIAL; shuffle() is called only when
			// turning shuffle on.
			playlist.shuffleMode = shuffleMode;
			if (doRandomize)
				playlist.shuffle();
		}
		if (audioService != null)
			p = audioService.getPlaylist();
		if (p != null) {
			p.shuffleMode = shuffleMode;
			// The service's list is shuffled when it is a different instance, or whenever the
			// activity has no playlist. Example: both holding instance X means X is shuffled once
			// at the first block only.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.isSameInstance(playlist) : true))
				p.shuffle();
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// The enum name, such as "SHUFFLE", is what readSavedShuffleMode parses back;
				// commit() writes synchronously, so an immediate getShuffleMode sees the new
				// value.
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		// Options-menu paths pass null, so they change the mode silently; the toggle button passes
		// a message.
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * ONE_TRACK and ALL_TRACKS get the bright control color with their own drawables; OFF and any
	 * other value get the plain repeat drawable dimmed.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// The service receives the mode directly as well as through the activity's playlist, in
		// case the two hold different instances.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Saved under "REPEAT_MODE", which readSavedRepeatMode reads and getRepeatMode
				// prefers over the playlist's own mode.
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * One listener serves both buttons and tells them apart by the `which` value; the cancel
	 * listener covers back presses and taps outside, where neither button fires.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog alert = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		alert.show();
	}

	private void updatePlayButtons(boolean isPlaying) {
		// Pause shows only when the service is playing and its playlist matches this one, so
		// another screen's playback leaves Play visible here.
		boolean doTogglePause = isPlaying && isPlayingCurrent();

		// Show the Play button unless this playlist is playing
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// The button views are looked up once and cached; each branch shows exactly one of Play
		// and Pause.
		if (playButton != null) {
			if (doTogglePause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		// Show the Pause button only while this playlist is playing
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (doTogglePause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Static with the activity passed in, so CacheSyncTask can call it from its background thread.
	 * True only when the cache service is bound, the name is non-empty and the file at the
	 * service-resolved path exists.
	 */
	private static boolean isCacheFileReady(Audio628059 activity, String cacheFilename) {
		boolean hasFile = false;
		if (activity.cacheService != null && cacheFilename != null && cacheFilename.length() > 0) {
			String filepath = activity.cacheService.getFilePath(cacheFilename);
			File file = new File(filepath);
			if (file.exists()) {
				hasFile = true;
			}
		}
		return hasFile;
	}

	/**
	 * True when url is non-null and differs from the last failed URL; with lastFailedUrl still
	 * null, any non-null url counts as new.
	 */
	private boolean isNewBadUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Records the pending action and asks for confirmation before opening the system
	 * write-settings screen for this package. The outcome comes back through onActivityResult with
	 * REQUEST_CODE_WRITE_SETTINGS, which re-enters setAsWithPermission for the storage step.
	 */
	private void requestSettingsWrite(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.callelor.music"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// User refused to grant permission
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// User cancelled the permission request
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * False when either the service or the playlist is missing; otherwise isSamePlaylist decides,
	 * so a distinct instance of the same playlist still counts as current.
	 */
	private boolean isPlayingCurrent() {
		boolean isCurrent = false;
		if (audioService != null && playlist != null) {
			Playlist playerList = audioService.getPlaylist();
			isCurrent = this.playlist.isSamePlaylist(playerList);
		}
		return isCurrent;
	}

	/**
	 * Hands newList to the service, first carrying over the service's track position when the
	 * service holds a different instance of the same playlist. A service playing an unrelated
	 * playlist is left untouched by the early return.
	 */
	private void adoptPlaylist(Playlist newList) {
		Playlist servicePlaylist = null;

		if (audioService != null && newList != null) {
			servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Check if the Service playlist matches the playlist this activity is using
				if (!servicePlaylist.isSameInstance((Object) this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newList))
						return;
					// Take the current playback position from the service
					int serviceIndex = servicePlaylist.getCurrentIndex();
					// The service list's own index is trusted only if it points at the service's
					// current item; otherwise the item is looked up in newList, first with indexOf
					// and then by uri. Example: index 3 with current item "b.mp3" at position 5 of
					// newList gives 5.
					if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem newItem = audioService.getCurrentItem();
						if (newItem != null) {
							serviceIndex = newList.indexOf(newItem);
							if (serviceIndex == -1)
								serviceIndex = newList.indexOfUri(newItem.uri);
						}
						else {
							serviceIndex = -1;
						}
					}
					// Set the newList index from the service
					if (newList.isValidIndex(serviceIndex))
						newList.setCurrentIndex(serviceIndex);
				}
				// Sync the playerState between the lists
				newList.playbackState = audioService.getState();
			}
			// Reached also when the service had no playlist at all, so a fresh service receives
			// the list too.
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused and its text replaced, so rapid messages overwrite each other instead of
	 * queueing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {
		// Update View with the color values first, if provided
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(titleColor);
	}

	/**
	 * With titleColor -1 the foreground color of the toolbar theme becomes controlColor. If no
	 * theme attribute resolves, controlColor keeps its previous value, initially 0xDFFFFFFF.
	 */
	private void applyColors(int titleColor) {
		if (titleColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				titleColor = ThemeUtils.getForegroundColor(ThemeUtils.getStyledTheme(this, themeId));
				controlColor = titleColor;
			}
		}
		else {
			controlColor = titleColor;
		}
		// dimColor defaults to controlColor and is replaced by the theme's inactive variant when a
		// toolbar theme exists.
		dimColor = controlColor;
		// Dim the current controlColor for the toggle indicators (if applicable)
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyledTheme(this, themeId), controlColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(controlColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(controlColor);
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		// Both toggles start dimmed here; refreshModeIcons brightens whichever modes are active.
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(controlColor);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and a phone device for ringtones only. Each failure shows a long toast, and success
	 * hands the item, folder and type to SetRingtoneService.
	 */
	private void setAsType(final int position, final int type) {
		String msg;

		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Notification and alarm sounds pass on any device; only the ringtone type
						// needs telephony.
						if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.callelor.music.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.callelor.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.callelor.music.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						msg = getString(R.string.unable_to_set_live_stream, typeLabel(type));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			msg = getString(R.string.unable_to_set_no_external_storage, typeLabel(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String timeStr) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}

	/**
	 * The item comes from the adapter's playlist, so recyclerView must already be set, which
	 * onCreate does. The play intent carries only the index, and the service is given the
	 * activity's playlist just before it.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			item = (AudioItem) adapter.getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.callelor.music.extra.TRACK_INDEX", index);
			// startService keeps playback running on its own rather than only while this activity
			// is bound.
			startService(intent);
			// Dropping the cached title view makes updateTrackUi fetch the now-playing text again,
			// because it refreshes the title whenever titleView is null.
			titleView = null;
			if (!serviceBound) {
				bindingRequested = true;
				int flags = Context.BIND_AUTO_CREATE;
				// Binding with the play intent; onServiceConnected then refreshes the UI, so
				// updateTrackUi is only called directly when already bound.
				bindService(intent, playbackConnection, flags);
			}
			else {
				updateTrackUi();
			}
		}
	}

	private void setCurrentTime(String timeStr) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	private static String eventName() {
		// Returns "audio_event"; the callers discard the result.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// The group id encodes the action and the item id carries the track position;
		// onContextItemSelected decodes both. The track-info entry (group 6) is added only when
		// the item exists.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone device, matching the check in setAsType.
			if (ringtoneEnabled && isPhoneDevice())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio628059_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// After the settings screen, a granted write permission resumes the stored action through
		// setAsWithPermission, which next checks storage permission; a refusal clears it.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					// User granted permission
					setAsWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				// User refused to grant permission
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the activity's playlist to the service and starts at its current index,
			// or 0 without a playlist. Pause and stop only send the matching action to the
			// service.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.callelor.music.extra.TRACK_INDEX", index);
					intent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// isPlayingCurrent is true only with a non-null service, so the service calls
				// below are reached only with a bound service. When another playlist plays, only
				// the local current index moves and the list redraws.
				if (isPlayingCurrent()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrent()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// SEQUENTIAL turns shuffle on; any other mode turns it off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
				// toast.
				switch (getRepeatMode()) {
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the track position given to menu.add; -1 marks an entry not built by this
		// screen and goes to super.
		final int itemPos = item.getItemId();

		if (itemPos == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		Intent intent = null;
		// Groups: 1 to 3 set a sound, 4 shares, 6 shows track info, 11 downloads then auto-plays,
		// 12 downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 resets
		// saved progress, 19 deletes the cached copy.
		switch (groupId) {
			case 1: {
				if (ringtoneEnabled) {
					// Below API 23 canWriteSettings is true, so these go straight to the
					// storage-permission step.
					if (canWriteSettings())
						setAsWithPermission(REQUEST_CODE_SET_RINGTONE, itemPos);
					else
						requestSettingsWrite(REQUEST_CODE_SET_RINGTONE, itemPos);
				}
			} break;
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings())
						setAsWithPermission(REQUEST_CODE_SET_NOTIFICATION, itemPos);
					else
						requestSettingsWrite(REQUEST_CODE_SET_NOTIFICATION, itemPos);
				}
			} break;
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings())
						setAsWithPermission(REQUEST_CODE_SET_ALARM, itemPos);
					else
						requestSettingsWrite(REQUEST_CODE_SET_ALARM, itemPos);
				}
			} break;
			case 4: {
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemPos);
						if (audioItem != null) {
							String text = describeTrack(audioItem);
							// An empty description falls back to "listening to" plus the app name.
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
			} break;
			case 6: {
				// Track Info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemPos);
					if (audioItem != null) {
						// The item is stored before showDialog so onPrepareDialog can read it and
						// start the matching loader.
						pendingInfoItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			} break;
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemPos);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// A fresh request code per PendingIntent keeps intents for different
						// tracks from being matched to one PendingIntent, since extras alone do
						// not make them distinct.
						int requestCode = NotificationIds.next();
						Playlist autoPlayList = playlist;
						String autoPlayTitle = audioItem.title;
						// Intent that starts this track once the download completes
						Intent pendingIntent = new Intent("com.callelor.music.audio.action.PLAY", null, this, AudioService.class);
						pendingIntent.putExtra("com.callelor.music.extra.TRACK_INDEX", itemPos);
						pendingIntent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
						if (autoPlayList != null) {
							pendingIntent.putExtra("com.callelor.music.extra.PLAYLIST_ID", autoPlayList.id);
						}
						pendingIntent.putExtra("com.callelor.music.extra.PLAYLIST_MANAGER_PREFIX", Audio628059_PlaylistManager.getActionPrefix());
						// Save the track title, if provided, so the notification can use it
						if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
							pendingIntent.putExtra("com.callelor.music.extra.TITLE", autoPlayTitle);
						}
						// Add an Intent that loads this playlist
						Intent loadIntent = Audio628059_PlaylistManager.createLoadIntent(this, "Audio628059_playlist.json");
						int loadRequestCode = NotificationIds.next();
						int loadFlags = 0;
						PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, loadFlags);
						pendingIntent.putExtra("com.callelor.music.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						int flags = 0;
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, pendingIntent, flags);
						if (autoPlayIntent != null) {
							// A bound cache service is called directly with doCancel false and
							// doLock true; otherwise a DOWNLOAD intent with AUTOPLAY true and the
							// same PendingIntent starts the service.
							if (cacheService != null) {
								boolean doCancel = false;
								boolean doLock = true;
								cacheService.queueDownload(audioItem.uri, doCancel, doLock, autoPlayIntent);
							}
							else {
								Intent serviceIntent = new Intent("com.callelor.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.callelor.music.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.callelor.music.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.callelor.music.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(serviceIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
						}
						else {
							String msg = getString(R.string.error_unable_to_start_audio_service);
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						}
					}
				}
			} break;
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemPos);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Same download without auto-play; the unbound path sends AUTOPLAY false
						// and no PendingIntent.
						if (cacheService != null)
							cacheService.download(audioItem.uri);
						else {
							intent = new Intent("com.callelor.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.callelor.music.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.callelor.music.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			} break;
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemPos);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
			} break;
			case 15:
			case 14: {
				playTrack(itemPos);
				eventName();
				getActivityTitleForAnalytics();
			} break;
			case 16: {
				// Pause and stop act only when this exact track is current in the service's
				// playlist, and auto-play is switched off first.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPos)) {
					// Turn off auto play, then send a command to pause
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} break;
			case 17: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPos)) {
					// Turn off auto play, then send a command to stop
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} break;
			case 18: {
				boolean didReset = false;
				if (audioService != null && playlist != null) {
					boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					// For the current track the player also seeks to 0; for any other track only
					// the cached progress is zeroed, and only with the cache service bound.
					// didReset triggers the list redraw.
					if (isPlayingCurrent && playlist.isCurrentIndex(itemPos)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress2(playlist.getUri(itemPos), 0);
						didReset = true;
					}
					else if (cacheService != null) {
						// Reset the cached progress even when this track is not playing
						cacheService.setProgress2(playlist.getUri(itemPos), 0);
						didReset = true;
					}
					if (didReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			} break;
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemPos);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
						}
						else {
							intent = new Intent("com.callelor.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.callelor.music.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
			} break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports the selection as consumed, even when its guards skipped the
		// work.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio628059_activity_title);
		// The controls layout is inflated into the ViewStub; with an inflated id of -1
		// (View.NO_ID) the inflated root keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Setting this option can provide performance optimization for the RecyclerView
		boolean hasFixedSize = true;
		recyclerView.setHasFixedSize(hasFixedSize);
		// Use a LinearLayoutManager with default vertical orientation
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The app-name resource id is looked up once and used later in share fallbacks.
		if (appId == -1)
			appId = AppInfo.getAppNameResId(this);
		// Restore the saved track info state
		boolean trackInfoPending;
		// The keys must match onSaveInstanceState. A saved pendingInfoItem means a track-info
		// request was in flight, so trackInfoPending is set even if the info dialog was not yet
		// showing.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once, before the service connects.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		// Read only on a fresh launch; the notification extra is read and discarded.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_AUTO_PLAY_NOTIFICATION, false);
		}
		autoPlayFirst = false;
		// With no load in progress, an expandable playlist is read back from its file through the
		// manager, and a plain one is built here from the resource arrays and shown at once.
		// During a load the list comes later by broadcast.
		if (!Audio628059_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio628059_track_types, R.array.Audio628059_track_files);
			if (playlistExpandable) {
				// Re-load the expanded Playlist from file; accept a day-old file unless track info is being restored
				needRefreshAction = true;
				// Example: with no track info being shown or restored the limit is 86400000 ms (24
				// hours); otherwise 0 is passed.
				long fileAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				loadPlaylist(fileAge);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio628059/playlist_1074575_794668_628059";
				builder = builder.withResources(this, R.array.Audio628059_track_files, R.array.Audio628059_track_titles, R.array.Audio628059_track_descriptions, R.array.Audio628059_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else {
			// On recreation the restored needRefreshAction and playlistExpandable are kept; on a
			// fresh launch they are derived again so the refresh item appears.
			if (savedInstanceState == null) {
				// Detect playlistExpandable so a Refresh action will appear in the menu options
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio628059_track_types, R.array.Audio628059_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already running shows the refresh indicator, deferred by startRefresh
			// if the menu does not yet exist.
			if (Audio628059_PlaylistManager.isExpanding(this))
				startRefresh();
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null)
			rotation = d.getRotation();
		int titleColor = -1;
		// Theme colors apply until onToolbarSwatchReady supplies real ones.
		applyColors(titleColor);
	}

	/**
	 * Managed dialogs are built once per id and cached by the Activity; onPrepareDialog fills
	 * their content on every show, and removeDialog drops the cache so the next showDialog builds
	 * a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// OK and cancel both clear showingTrackInfo, so a closed dialog is
								// not restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
			} break;
			case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running loader and forgets the item; with no task
						// the dialog just dismisses.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
			} break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the action bar with its icon, or removed entirely when disabled.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needed; an indicator requested earlier starts now
		// that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefresh();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled, and the service reference dropped, before super.onDestroy, so
		// later work sees no task and no service.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Repeat items count as handled only with a playlist; the shuffle items change the mode
		// but leave handled false, so the return value then comes from super.
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.share: {
				handled = true;
				String text = "";
				// A prepared service supplies the now-playing text, skipped when it is the
				// no_track placeholder, plus the uri of a remote current item. Otherwise the
				// playlist's current item is described, and an empty result falls back to the app
				// name.
				if (audioService != null && audioService.isPrepared()) {
					String carTitle = audioService.getNowPlayingText();
					if (carTitle != null && carTitle.length() > 0) {
						if (!carTitle.equals(getString(R.string.no_track)))
							text = getString(R.string.listening_to, carTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				}
				else if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						AudioItem selectedItem = playlist.getCurrentItem();
						text = describeTrack(selectedItem);
					}
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
			} break;
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				handled = true;
				// Save the list position, then expand the playlist again
				saveListState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause keeps the list position and current track stored even if the
		// process is killed later.
		saveListState();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Filled only while the dialog is meant to be showing and its view has been
				// inflated.
				if (!showingTrackInfo || trackInfoView == null)
					break;
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0)
						text.setText(getString(R.string.track_has_no_title));
					else
						text.setText(trackInfoTitle);
				}
				View line = null;
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream details, description) hides
				// its heading, divider and text together when its value is null or empty.
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				final String description = trackInfoDescription;
				if (description == null || description.length() == 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(description);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout; scrolling earlier
							// would have no content height to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			} break;
			// Starts the loader for pendingInfoItem by type: live streams use MetadataLoadTask,
			// bundled assets use AssetMetadataTask on a file descriptor, and anything else uses
			// HttpTrackInfoTask. A missing item posts Audio628059_ShowNoItemRunnable instead.
			case DIALOG_TRACK_INFO_PROGRESS: {
				final AudioItem item = pendingInfoItem;
				if (item == null) {
					if (handler != null)
						handler.post(new Audio628059_ShowNoItemRunnable(this));
					break;
				}
				if (item.type.isLiveStream()) {
					// A stream equal to lastFailedUrl is not fetched again; the dialog shows the
					// title alone through showTrackInfo with the empty result.
					if (isNewBadUrl(item.uri)) {
						pendingInfoItem = item;
						Audio628059_MetadataCallback callback = new Audio628059_MetadataCallback(this, item);
						MetadataLoadTask task = new MetadataLoadTask(callback);
						infoTask = task;
						task.execute(new String[] { item.uri });
					}
					else {
						showTrackInfo(item, DownloadResult.empty());
					}
				}
				else {
					pendingInfoItem = item;
					Audio628059_TrackInfoCallbackImpl callback = new Audio628059_TrackInfoCallbackImpl(this, item);
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						infoTask = task;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens the uri as is.
							if (folder != null && ! "".equals(folder))
								path = folder + "/" + path;
							AssetFileDescriptor fd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[] { fd });
						}
						catch (IOException ioX) {
							ioX.printStackTrace();
							// On failure the state is cleared and the item alone is shown in a
							// posted call, outside this prepare callback.
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null)
								handler.post(new Audio628059_ShowTrackInfoFailedRunnable(this, item));
						}
					}
					else {
						HttpTrackInfoTask task = new HttpTrackInfoTask(callback);
						infoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Radio checks come from getShuffleMode and getRepeatMode, which prefer the saved
		// preferences; anything but ONE_TRACK or ALL_TRACKS checks the Off item.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int checkItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkMenuItem = shuffleMenu.findItem(checkItemId);
				if (checkMenuItem != null)
					checkMenuItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkMenuItem = repeatMenu.findItem(checkItemId);
				if (checkMenuItem != null)
					checkMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Uses the track index saved before the request. The pending fields are cleared afterwards
		// whether permission was granted, denied or the code was unknown.
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				// Permission was denied; do nothing
			} break;
			case REQUEST_CODE_SET_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				// Permission was denied; do nothing
			} break;
			case REQUEST_CODE_SET_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				// Permission was denied; do nothing
			} break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react: EXPANDED triggers a fresh expansion, SAVED reloads the
		// file with a 24-hour limit, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio628059_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the activity is torn down for a configuration change; the next onPause clears
		// it.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog only while it is showing; otherwise no
		// TrackInfoScrollY is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Read on every start so a preference change takes effect on return.
		playerType = PodcastPreferences.getPlayerType(this);
		// The START intent binds with BIND_AUTO_CREATE; bindingRequested blocks a second bind
		// before onServiceConnected arrives.
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent intent = new Intent("com.callelor.music.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
			int flags = Context.BIND_AUTO_CREATE;
			bindService(intent, playbackConnection, flags);
		}
		if (audioServiceReceiver == null) {
			// Local broadcasts from the playback service, the ringtone service and the playlist
			// manager each get their own receiver, registered once and dropped in onStop.
			IntentFilter localFilter = new IntentFilter("com.callelor.music.broadcast.STATE_CHANGED");
			localFilter.addAction("com.callelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			localFilter.addAction("com.callelor.music.broadcast.POSITION_CHANGED");
			localFilter.addAction("com.callelor.music.broadcast.TRACK_CHANGED");
			localFilter.addAction("com.callelor.music.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, localFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter localFilter = new IntentFilter("com.callelor.music.SetRingtoneService.RINGTONE_SET");
			localFilter.addAction("com.callelor.music.SetRingtoneService.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, localFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter localFilter = new IntentFilter("com.callelor.music.Audio628059.PlaylistManager.broadcast.PLAYLIST_LOADED");
			localFilter.addAction("com.callelor.music.Audio628059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			localFilter.addAction("com.callelor.music.Audio628059.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localFilter.addAction("com.callelor.music.Audio628059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			localFilter.addAction("com.callelor.music.Audio628059.PlaylistManager.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, localFilter);
			}
		}
		// Until the connection arrives audioService may still be null, and updateTrackUi then
		// shows the disabled, reset controls.
		updateTrackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is written back to its file on every stop, unless the manager is
		// already saving.
		if (playlistExpandable && !Audio628059_PlaylistManager.isSaving(this))
			savePlaylistFile();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// bindingRequested is checked as well because bindService was called even if the
		// connection never arrived, and the unbind balances that call.
		if (serviceBound || bindingRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next updateTrackUi looks them up again.
		titleView = null;
		seekBar = null;
		// onServiceConnected starts the blink again after the next onStart binds.
		resetBlinkTitle();
		stopRefresh();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position. A pending auto-play starts only if the service is stopped, or paused
	 * on a different playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628059);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListIndex(); // Need to reset position after updating the list
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: service paused on this same playlist means no play; the request is
				// still cleared, so it never fires later.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayFirst)
					return;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			autoPlayFirst = false;
		}
	}

	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// readSavedRepeatMode returns a value whenever the preferences exist (defaulting to OFF),
		// so the playlist and service fallbacks apply only if getPrefs gives null.
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode readSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException for a stored string that names no RepeatMode
			// constant.
			repeatMode = Playlist.RepeatMode.valueOf(modeStr);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// Same rule as the repeat mode: the default is SEQUENTIAL and an unknown stored name
			// throws.
			shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
		}
		return shuffleMode;
	}
	//
	//	Save/restore list index
	//
	private void restoreListIndex() {
		// Restore the user's list position from preferences
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is saved; RecyclerView.NO_POSITION (nothing fully
			// visible, or an empty list) becomes 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The playback state and current track are stored alongside the scroll
						// position.
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private void resetProgressDisplay() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 there is no separate write-settings grant, so it counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules a device out.
		boolean isPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return isPhone;
	}

	private void startBlink() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private static boolean isStorageMounted() {
		boolean didMount = false;

		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; read-only or absent storage fails.
		if (Environment.MEDIA_MOUNTED.equals(state))
			didMount = true;

		return didMount;
	}

	private String typeLabel(int type) {
		String label;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				label = getString(R.string.ringtone);
			} break;
			case RingtoneManager.TYPE_NOTIFICATION: {
				label = getString(R.string.notification_sound);
			} break;
			case RingtoneManager.TYPE_ALARM: {
				label = getString(R.string.alarm_sound);
			} break;
			default:
				// Only the three RingtoneManager types used by setAsType have labels.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	// Shows progress on the refresh action, or defers it until the menu item exists
	private void startRefresh() {
		// Shows the indicator at once when the item exists, otherwise records the request for
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefresh() {
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		// The deferred flag is cleared too, so a menu built later does not restart the indicator.
		startProgressWhenReady = false;
	}

	private void refreshModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	//
	//	Update the UI with the track position and title AND
	//	Update the play|pause buttons based on whether THIS track is playing
	//
	private void updateTrackUi() {
		// Looked up on every call because onStop clears the cached seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only when the service plays this playlist; otherwise they are
			// disabled and reset to 0:00 and the no_track title.
			if (audioService != null && isPlayingCurrent()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is fetched from the service only when none is cached, none was
					// set, or it still shows the placeholder, so an error or status message set
					// earlier is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String name = audioService.getNowPlayingText();
						setTrackTitle(name);
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					// -1 means no duration is known yet, shown as 0:00.
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this playlist is current; the displayed
				// time follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrent())
									audioService.seekTo(progress);
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seek) {}

					@Override
					public void onStopTrackingTouch(SeekBar seek) {}
				});
				updatePlayButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlinkTitle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist is published through Audio628059_PlaylistManager.setCurrentPlaylist before the
	 * SAVE intent starts; the intent itself carries only the file name.
	 */
	private void savePlaylistFile() {
		// Save the expanded Playlist to file
		Intent intent = new Intent("com.callelor.music.Audio628059.PlaylistManager.action.SAVE", null, this, Audio628059_PlaylistManager.class);
		intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628059_playlist.json");
		Audio628059_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		// Uses the application context, so the request does not hold on to this activity. A bare
		// playlist with the same id and current modes is published, while the intent carries the
		// resource array ids, the target file and a save-after-expanding flag.
		Intent intent = new Intent("com.callelor.music.Audio628059.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio628059_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio628059/playlist_1074575_794668_628059";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Playlist expandablePlaylist = builder.build();
		Audio628059_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
		intent.putExtra("com.callelor.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628059_track_files);
		intent.putExtra("com.callelor.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628059_track_titles);
		intent.putExtra("com.callelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628059_track_descriptions);
		intent.putExtra("com.callelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628059_track_types);
		intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628059_playlist.json");
		intent.putExtra("com.callelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh indicator stays on until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
		// calls stopRefresh.
		startRefresh();
	}

	private void resetBlinkTitle() {
		// Needs the time view to be known; the text is left visible after the blink stops.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitle(String str) {
		// statusText is updated even when the view is missing, so the text is still saved and
		// restored.
		statusText = str;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(str);
		}
	}

	/**
	 * Background pass that reconciles cache entries with the playlist and player state. The
	 * activity field must be set before execute; the result is a Boolean telling onPostExecute
	 * whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio628059 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean didTouchPlaylist = false;
			if (playlist != null && activity.cacheService != null) {
				// Both flags come from the same NetworkState.isAvailable() call, so they are
				// always equal.
				boolean haveNetwork = NetworkState.isAvailable();
				boolean haveWifi = NetworkState.isAvailable();
				if (activity.audioService != null) {
					boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is compared instead of
					// the service's item.
					AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String url = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (activity.cacheService.contains(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							// A locked entry stays locked only with network available and its file
							// on disk; otherwise it is unlocked.
							if (cacheItem.locked) {
								// Unlock the item unless its cached file is usable
								if (!(haveNetwork && isCacheFileReady(activity, cacheItem.fileName))) {
									activity.cacheService.setLocked(url, false);
									didTouchPlaylist = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (haveNetwork && isCacheFileReady(activity, cacheItem.fileName))
									activity.cacheService.setLocked(url, true);
								else
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								didTouchPlaylist = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// Queued remote, non-live items start downloading; a PLAYING or
							// STREAMING status on any item that is not the player's current one
							// becomes STOPPED.
							if (haveWifi && status == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream())
									activity.cacheService.download(item.uri);
							}
							else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!isCurrentList || !isCurrentItem)) {
								activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								didTouchPlaylist = true;
							}
						}
						// The current item mirrors the player: STREAMING or PLAYING while playing,
						// PAUSED when paused, and unchanged when neither.
						if (isCurrentList && isCurrentItem) {
							// Mirror the player state on the current item
							CacheItem.CacheState status;
							if (activity.audioService.isPlaying()) {
								status = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else {
								if (!activity.audioService.isPaused())
									continue;
								status = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setStatus(url, status);
							didTouchPlaylist = true;
						}
					}
				}
				else {
					// Without a bound player only the lock and DOWNLOADED checks run.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String url = item.uri;
						if (activity.cacheService.contains(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.locked) {
								if (haveNetwork && isCacheFileReady(activity, cacheItem.fileName))
									continue;
								activity.cacheService.setLocked(url, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (haveNetwork && isCacheFileReady(activity, cacheItem.fileName))
									activity.cacheService.setLocked(url, true);
								else
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
							}
							didTouchPlaylist = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return didTouchPlaylist;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean didUpdateUI = (Boolean) result;
			// Runs on the main thread, so it may touch the adapter; it redraws only when the pass
			// was not cancelled and changed something.
			if (!isCancelled() && didUpdateUI && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reflects playback-service broadcasts in the control bar; every action is ignored unless this
	 * activity's playlist is the one playing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only react to broadcasts while this activity's playlist is the one playing
			if (!isPlayingCurrent()) {
				return;
			}

			if ("com.callelor.music.broadcast.STATE_CHANGED".equals(action)) {
				String name = intent.getStringExtra("com.callelor.music.extra.STATE");
				intent.getIntExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
				switch (state) {
					case Stopped: {
						resetProgressDisplay();
						updatePlayButtons(false);
						resetBlinkTitle();
						// On stop the title is cleared to "" unless it is null or already the
						// no_track placeholder.
						if (statusText == null || statusText.equals(getString(R.string.no_track)))
							break;
						setTrackTitle("");
					} break;
					case Playing: {
						updateTrackUi();
						updatePlayButtons(true);
						resetBlinkTitle();
					} break;
					// While preparing, the pause button shows and progress resets to 0:00 before
					// any position arrives.
					case Preparing: {
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						resetBlinkTitle();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
					} break;
					case Paused: {
						updatePlayButtons(false);
						startBlink();
					} break;
					default:
						break;
				}
				// Every state change redraws the list so row indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.callelor.music.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.callelor.music.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.callelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String msg = intent.getStringExtra("com.callelor.music.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder. With the player stopped and a real
				// title already on screen, new text is replaced by "".
				if (msg == null || msg.length() == 0) {
					msg = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							msg = "";
					}
				}
				setTrackTitle(msg);
			}
			else if ("com.callelor.music.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update
			}
			else if ("com.callelor.music.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.callelor.music.extra.ERROR_MESSAGE");
				// A null error message leaves the title as it was.
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for both ringtone-service results; neither result changes the UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.callelor.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to update
			}
			else if ("com.callelor.music.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to report
			}
		}
	}

	/**
	 * Applies playlist-manager results: a loaded or expanded list replaces the activity's
	 * playlist, a missing file triggers an expansion, and an expansion error stops the refresh
	 * indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.callelor.music.Audio628059.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service adopts the new list only if it is playing this playlist or none at all
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the swap, so the new list keeps the user's saved shuffle
				// and repeat rather than its own.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio628059_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshPlaylistView();
					refreshModeIcons();
					// The loaded list is written back through savePlaylistFile, which republishes
					// it before the SAVE request.
					savePlaylistFile();
					if (samePlaylist) {
						// Handed to the service a second time when it was playing this playlist or
						// none, because adoptPlaylist returns early for an unrelated list.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateTrackUi(); // Set the current time and title from the player
					boolean isPlaying = audioService != null && isPlayingCurrent();
					// A paused player restarts the time blink that onStop had stopped.
					if (isPlaying && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlink();
				}
			}
			else if ("com.callelor.music.Audio628059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too-old file falls back to a full expansion from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.callelor.music.Audio628059.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as PLAYLIST_LOADED, but without re-saving (the manager was told
				// to save after expanding) and without a track-UI refresh; the refresh indicator
				// stops afterwards.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio628059_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshPlaylistView();
					refreshModeIcons();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefresh();
			}
			else if ("com.callelor.music.Audio628059.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to update
			}
			else if ("com.callelor.music.Audio628059.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.callelor.music.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefresh();
							break;
						default:
							break;
					}
				}
			}
		}

	}

}
