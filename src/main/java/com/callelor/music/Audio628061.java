/*
 * Hosts an audio playlist screen with transport controls, a seek bar and a track list, and drives
 * playback through a bound AudioService. The playlist is either built directly from resource
 * arrays or, when it is expandable, loaded or expanded by the Audio628061_PlaylistManager service,
 * which reports back through local broadcasts handled by PlaylistManagerReceiver. Playback state
 * arrives the same way through AudioServiceReceiver, and the handlers keep the title, time labels,
 * seek bar and play/pause buttons in step with it. Row context menus set a track as ringtone,
 * notification or alarm sound through a write-settings and storage permission flow, share it, show
 * its metadata in a dialog or manage its cache entry. Shuffle and repeat modes are stored in
 * shared preferences and mirrored onto both the activity's playlist and the service's playlist.
 * onStart binds the service and registers the receivers, and onStop undoes both and saves an
 * expandable playlist.
 */
package com.callelor.music;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Listens to its own transport buttons through onClick and to PlaylistAdapter for row taps and row
 * context menus, so every user action on the screen lands in one of these callbacks.
 */
public class Audio628061 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Intent extra keys that onCreate reads only on a fresh start; AUTOPLAY_TRACK carries a track
	 * index to play once the service is reachable, with -1 meaning none.
	 */
	private static final String FROM_NOTIFICATION = "fromNotification";
	private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

	/**
	 * Initial value for the notification, alarm, share menu and share action flags below; the
	 * ringtone flag is set to true on its own.
	 */
	private static boolean defaultEnabled = true;
	/**
	 * Keys under which onSaveInstanceState stores the track-info dialog state, the refresh-action
	 * flags and the title text, read back in onCreate.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog: dialog 2 shows
	 * the collected track details and dialog 3 is the spinner shown while they are being fetched.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing, so
	 * refreshPlaybackUi and the receivers can compare it with the no_track string and it survives
	 * recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared by cacheServiceConnection; audioCacheService stays assigned after a
	 * disconnect.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so a reconciliation pass does not outlive the visible
	 * screen.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Root view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
	 * onSaveInstanceState also reads the scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Fields shown by the track-info dialog; each empty or null field hides its section in
	 * onPrepareDialog, and all are saved and restored across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; non-null means a fetch is in flight, and it is saved
	 * so that onCreate can tell a fetch was interrupted.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task, kept so the progress dialog's cancel handler and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTaskRef;
	/**
	 * hasNewHtml reports a URI as new only when it differs from this value, and onPrepareDialog
	 * starts a live-stream metadata fetch only for a new URI.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track list is expandable, meaning the playlist goes through the manager
	 * service rather than being built directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both a playlist and the service exist; onCreate clears it and
	 * the code that consumes it clears it again.
	 */
	private boolean startPlaybackPending;
	/**
	 * Set when the activity is retained for a configuration change and cleared in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView playlistView;
	protected LinearLayoutManager listLayoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh progress was requested before the options menu existed, so
	 * onCreateOptionsMenu expands the refresh item when it is built.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item at all; onCreateOptionsMenu removes it when
	 * false.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheManager pendingCacheService;
	/**
	 * View lookups are cached lazily by their setters and re-found when null; onStop and playTrack
	 * clear some of them to force a fresh lookup.
	 */
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Resource id of the app name, resolved once in onCreate and used in share text when no track
	 * text is available.
	 */
	int fallbackTitleId = -1;
	/**
	 * Context-menu action (1, 2 or 3) and track index held while a permission dialog or settings
	 * screen is open; both return to -1 whenever the flow ends, whatever the outcome.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Placeholder tints replaced by applyToolbarTheme from onCreate and from onToolbarSwatchReady.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound is set on connection; serviceBinding marks a bindService call in flight so
	 * onStart does not bind twice, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Gates for the row context menu entries, checked both when building the menu and again when
	 * an entry is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = defaultEnabled;
	private boolean alarmMenuEnabled = defaultEnabled;
	private boolean shareMenuEnabled = defaultEnabled;
	private boolean shareActionEnabled = defaultEnabled;
	/**
	 * Visibility the next blink tick applies to the elapsed-time label; it flips on every tick.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it, where views
	 * may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation captured in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track requested by the launching intent; consumed once, by whichever of onServiceConnected
	 * and refreshPlaylistView runs with both a playlist and a service, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to the playback service, bound in onStart and in playTrack when not yet bound.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The service instance comes from the binder's serviceReference, and get() can return
			// null, which is why the steps below check audioService before use.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A service already paused on this playlist resumes the blinking elapsed time straight
			// away.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && progressBlinker != null) {
				progressBlinker.start();
			}
			// With an empty service, the activity's playlist is handed over; with the same
			// playlist, the activity adopts the service's instance so both share one current index
			// and playback state. A service holding a different playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist serviceData = audioService.getPlaylist();
				if (serviceData == null || serviceData.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(serviceData)) {
					playlist = serviceData;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(serviceData);
					}
				}
				// The intent's autoplay track wins over a plain start request, and both requests
				// are cleared so playback starts once only.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			// Indicators are recoloured from the saved preferences, which getShuffleMode and
			// getRepeatMode read before the playlist or the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps pointing at the old instance until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the download cache service; on connect it selects audio_cache.dat as the
	 * current file and passes the per-activity file name to mergeAndDelete.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio628061_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			pendingCacheService = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time label between visible and invisible; the blinker is started
	 * when playback is paused, and resumeTimeBlink stops it and leaves the label visible.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	// Updates the seek bar and elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Nothing is scheduled when the service or the seek bar is missing, so the loop ends
			// by itself after onStop clears progressBar.
			if (audioService != null) {
				if (progressBar != null) {
					// A position of -1 means the service has none; the label then shows 0:00.
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The repost happens only while playing, so pausing ends the loop;
					// refreshPlaybackUi starts it again.
					if (audioService.isPlaying()) {
						progressBar.postDelayed(Audio628061.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * True only when the cache service is connected, the name is non-empty and a file exists at
	 * the path the service builds for that name.
	 */
	private boolean isCachedFile(String filename) {
		return this.audioCacheService != null && filename != null && filename.length() > 0
				&& new File(this.audioCacheService.getFilePath(filename)).exists();
	}

	/**
	 * Hands newPlaylist to the service while carrying over the service's current track. If the
	 * service holds a different playlist, nothing is changed. If it holds another instance of the
	 * same playlist, its current index is reused when it still points at the playing item;
	 * otherwise the playing item is looked up in newPlaylist, first as an item and then by URI.
	 * For example, if the service index is 3 but the playing item sits at index 5 of newPlaylist,
	 * the new current index becomes 5.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service still holds the activity's previous instance, the index mapping
				// is skipped and only the playback state is copied.
				if (!servicePlaylist.isSameInstance(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// An index of -1, or an index whose item is not the item the service is
					// playing, means the service index cannot be trusted.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one outside newPlaylist leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = this.audioService.getState();
			}
			// Reached also when the service has no playlist at all, so a fresh service receives
			// the new list with start index 0.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Builds share text of the form "title (artist, album, year)", leaving out empty parts and
	 * appending the URI for remote items. For example, title "Song", artist "A", no album and year
	 * "1999" gives "Song (A, 1999)". Without a title, only the URI is used. A non-empty result is
	 * wrapped in the listening_to string; an empty one yields "".
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String str = "";
		if (audioItem != null) {
			String itemTitle = audioItem.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemArtist = audioItem.artist;
				String itemAlbum = audioItem.album;
				String itemYear = audioItem.year;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if (itemArtist != null && itemArtist.length() > 0) {
					hasArtist = true;
				}
				if (itemAlbum != null && itemAlbum.length() > 0) {
					hasAlbum = true;
				}
				if (itemYear != null && itemYear.length() > 0) {
					hasYear = true;
				}
				// The parenthesis is added only when at least one of artist, album and year is
				// present, and commas separate only the parts that are present.
				if (hasArtist || hasAlbum || hasYear) {
					itemTitle = itemTitle + " (";
					if (hasArtist) {
						itemTitle = itemTitle + itemArtist;
						if (hasAlbum) {
							itemTitle = itemTitle + ", " + itemAlbum;
						}
						if (hasYear) {
							itemTitle = itemTitle + ", " + itemYear;
						}
					} else if (hasAlbum) {
						itemTitle = itemTitle + itemAlbum;
						if (hasYear) {
							itemTitle = itemTitle + ", " + itemYear;
						}
					} else if (hasYear) {
						itemTitle = itemTitle + itemYear;
					}
					itemTitle = itemTitle + ")";
				}
				// At this point itemTitle is non-empty, so the URI always follows a space.
				if (audioItem.isRemote()) {
					if (itemTitle.length() > 0) {
						itemTitle = itemTitle + " ";
					}
					itemTitle = itemTitle + audioItem.uri;
				}
				str = itemTitle;
			} else {
				// The URI is used as the whole text here, even for remote items, so it is not
				// repeated.
				itemTitle = audioItem.uri;
				if (itemTitle != null && itemTitle.length() > 0) {
					str = audioItem.uri;
				}
			}
		}
		return str.length() > 0 ? getString(R.string.listening_to, str) : "";
	}

	/**
	 * Second step of the sound-setting flow, after write-settings access is confirmed. Menu codes
	 * 1, 2 and 3 map to sound types 1, 2 and 4, and the menu code also serves as the permission
	 * request code so that onRequestPermissionsResult can map it back. The pending fields are
	 * stored first because the dialog and the permission callback read them later.
	 */
	private void saveWithStoragePermission(int soundType, int trackIndex) {
		this.pendingPermissionCode = soundType;
		this.pendingTrackIndex = trackIndex;
		// A result other than 0 (PERMISSION_GRANTED) means external storage cannot be written yet.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// When Android suggests explaining first, a confirmation dialog appears, and only its
			// positive button goes on to the system permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						// -2 and -1 are the negative and positive button codes of DialogInterface;
						// any other code, or cancelling, abandons the pending request.
						switch (i) {
							case -2:
								Audio628061.this.pendingPermissionCode = -1;
								Audio628061.this.pendingTrackIndex = -1;
								return;
							case -1:
								ActivityCompat.requestPermissions(Audio628061.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio628061.this.pendingPermissionCode);
								return;
							default:
								Audio628061.this.pendingPermissionCode = -1;
								Audio628061.this.pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio628061.this.pendingPermissionCode = -1;
						Audio628061.this.pendingTrackIndex = -1;
					}
				});
				return;
			}
			// Request code equals the menu code, so onRequestPermissionsResult cases 1 to 3 match.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
			return;
		}
		// Permission is already held, so the sound is set at once and the pending request is
		// cleared.
		switch (soundType) {
			case 1:
				setAsRingtoneOrSound(trackIndex, 1);
				break;
			case 2:
				setAsRingtoneOrSound(trackIndex, 2);
				break;
			case 3:
				setAsRingtoneOrSound(trackIndex, 4);
				break;
		}
		this.pendingPermissionCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, giving the largest age it
	 * accepts. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.callelor.music.Audio628061.PlaylistManager.action.LOAD", null, this, Audio628061_PlaylistManager.class);
		intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628061_playlist.json");
		intent.putExtra("com.callelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called once track metadata has been collected. It clears the in-flight markers at once, then
	 * on the handler thread closes the progress dialog, builds the dialog text and opens dialog 2.
	 * Artist, album and year are blanked, so only title, stream details and description can
	 * appear.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		this.trackInfoTaskRef = null;
		this.trackInfoItem = null;
		// Posting moves the dialog work onto the handler's thread, which matters when this is
		// called from a background task.
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog discards the managed progress dialog entirely, so the next
					// showDialog(3) creates a fresh one.
					Audio628061.this.removeDialog(3);
					String trackInfoShoutcast = "";
					String trackInfoTitle = item.title;
					// Stream details are built only for a real result; a null result or the
					// DownloadResult.empty() instance leaves them empty, which hides that section.
					if (result != null && result != DownloadResult.empty()) {
						String str = System.getProperty("line.separator");
						// The song title goes below the item title, separated by a blank line made
						// of two line separators.
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = trackInfoTitle + str + str + result.getSongTitle();
						}
						// A non-zero streamStatus counts as online. The five lines that follow are
						// status, current and unique listeners, peak, maximum and bitrate, each
						// ending with a line separator.
						String statusText = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						StringBuilder append = new StringBuilder().append(statusText).append(str).append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(str);
						trackInfoShoutcast = getString(R.string.metadata_peak_listeners, result.peakListeners);
						append = append.append(trackInfoShoutcast).append(str);
						trackInfoShoutcast = getString(R.string.metadata_max_listeners, result.maxListeners);
						trackInfoShoutcast = append.append(trackInfoShoutcast).append(str).append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
					}
					// Values are stored in fields rather than passed along because onPrepareDialog
					// reads them, and onSaveInstanceState saves them for recreation.
					Audio628061.this.trackInfoTitle = trackInfoTitle;
					Audio628061.this.trackInfoShoutcast = trackInfoShoutcast;
					Audio628061.this.trackInfoArtist = "";
					Audio628061.this.trackInfoAlbum = "";
					Audio628061.this.trackInfoYear = "";
					Audio628061.this.trackInfoDescription = item.description;
					Audio628061.this.trackInfoScrollY = 0;
					Audio628061.this.showingTrackInfo = true;
					Audio628061.this.showDialog(Audio628061.TRACK_INFO_DIALOG);
					Audio628061.this.hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Only SHUFFLE tints the icon with the active colour and keeps its drawable; SEQUENTIAL and
	 * any other value reset the drawable and use the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
	 * instance once, then updates the icon, stores the mode and shows the optional toast. A null
	 * or empty message skips the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		// The service's playlist is looked up separately because it may be a different instance
		// from this.playlist.
		Playlist serviceData = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (serviceData != null) {
			serviceData.shuffleMode = shuffleMode;
			// The service's playlist is not shuffled a second time when it is the same instance
			// as the playlist just shuffled above.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !serviceData.isSameInstance(this.playlist))) {
				serviceData.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Stored under PLAYLIST_MODE in the file that getShuffleMode reads first, so this value
		// wins over the playlist's own field on later reads. commit writes synchronously.
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS finish tinted with the
	 * active colour, while OFF and any other value use the plain icon with the inactive colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	/**
	 * Mirrors setShuffleMode for repeat: the service first, then the activity's playlist, the
	 * icon, the REPEAT_MODE preference and the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * an outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows pause only when the service is playing and playing this screen's playlist; otherwise
	 * play is shown. When both buttons exist, exactly one is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingThis = playing && isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playingThis) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playingThis) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null URI other than lastBadHtml; null counts as not new.
	 */
	private boolean hasNewHtml(String htmlBad) {
		return htmlBad != null && !htmlBad.equals(this.lastBadHtml);
	}

	/**
	 * First step of the sound-setting flow on devices that require write-settings access. The
	 * positive button opens the system screen for this package with request code 50, and
	 * onActivityResult continues from the pending fields. Every other outcome clears them.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIndex) {
		this.pendingPermissionCode = soundType;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case -2:
						Audio628061.this.pendingPermissionCode = -1;
						Audio628061.this.pendingTrackIndex = -1;
						return;
					case -1:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.callelor.music"));
						Audio628061.this.startActivityForResult(intent, 50);
						return;
					default:
						Audio628061.this.pendingPermissionCode = -1;
						Audio628061.this.pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				Audio628061.this.pendingPermissionCode = -1;
				Audio628061.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * One Toast is reused, so rapid toggles replace the shown text instead of queueing several
	 * toasts; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Derives the active and inactive control colours and tints the controls with them. An
	 * argument of -1 means the colour comes from the theme's toolbar_theme attribute; when that
	 * attribute is missing too, activeColor keeps its previous value. Shuffle and repeat start
	 * with the inactive colour, and the indicator updates recolour them later.
	 */
	private void applyToolbarTheme(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.getStyledTheme(this, toolbarThemeAttr));
				this.activeColor = toolbarColor;
			}
		} else {
			this.activeColor = toolbarColor;
		}
		// The inactive colour equals the active one unless toolbar_theme is set, in which case
		// getInactiveColor derives it from the active colour.
		this.inactiveColor = this.activeColor;
		int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyledTheme(this, toolbarThemeAttr), this.activeColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
	}

	/**
	 * Runs the checks in a fixed order and shows one long toast for the first that fails: external
	 * storage mounted, playlist present, index valid with an item, item not a live stream, and
	 * telephony present when type 1 is asked for. Only after all pass does SetRingtoneService
	 * receive the item, the playlist folder and the type.
	 */
	private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem item;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					} else if (hasTelephony() || ringtoneType != 1) {
						Intent intentSetRingtone = new Intent(this, SetRingtoneService.class);
						intentSetRingtone.putExtra("com.callelor.music.SetRingtoneService.AUDIO_ITEM", item);
						intentSetRingtone.putExtra("com.callelor.music.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intentSetRingtone.putExtra("com.callelor.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intentSetRingtone);
						return;
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Selects trackIndex in the activity's playlist, gives the playlist to the service and sends a
	 * play command for that index. The local current index changes even when the adapter or the
	 * service is missing and nothing plays.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		// The item is taken from the adapter, so a position the adapter cannot resolve stops here.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
		AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			// Started as well as bound, so the service keeps playing after this activity unbinds
			// in onStop.
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.callelor.music.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi rewrite the title from the
			// service instead of keeping the old text.
			this.trackTitleView = null;
			// Already bound: the UI refreshes now. Otherwise the bind below leads to
			// onServiceConnected, which refreshes it.
			if (this.serviceBound) {
				refreshPlaybackUi();
				return;
			}
			this.serviceBinding = true;
			bindService(intent, this.audioServiceConnection, 1);
		}
	}

	private void setCurrentTimeText(String currentText) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(currentText);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Names the sound type for toasts; only types 1, 2 and 4 are valid, so callers pass the mapped
	 * type and not the menu code 3.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private void setTrackTitle(String title) {
		// The text is recorded even when no title view exists, so comparisons against no_track and
		// state saving still see it.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Asks the playlist manager to build the expandable playlist from the track resource arrays
	 * and save it afterwards. The descriptor built here has the same id as the playlist built in
	 * onCreate and the current modes, and it reaches the service through the static
	 * setCurrentPlaylist because the intent carries only resource ids. The result comes back as
	 * PLAYLIST_EXPANDED, and the refresh progress is shown meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.callelor.music.Audio628061.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio628061_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio628061/playlist_1074575_794668_628061";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio628061_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.callelor.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628061_track_files);
		intent.putExtra("com.callelor.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628061_track_titles);
		intent.putExtra("com.callelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628061_track_descriptions);
		intent.putExtra("com.callelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628061_track_types);
		intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628061_playlist.json");
		intent.putExtra("com.callelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Shows the current playlist in the list, creating the adapter on the first call and swapping
	 * its playlist afterwards. It then restores the saved scroll position and, when a playlist and
	 * the service both exist, carries out any pending start request.
	 */
	private void refreshPlaylistView() {
		if (this.playlistView == null) {
			return;
		}
		PlaylistAdapter playlistAdapter;
		if (this.playlistView.getAdapter() == null) {
			this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio628061));
		} else {
			playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		restoreListScroll();
		if (this.playlist != null && this.audioService != null) {
			Playlist audioData;
			boolean sameSong;
			// Autoplay runs only when the service is stopped, or paused on a different playlist. A
			// pending request is dropped either way.
			if (this.autoPlayTrack >= 0) {
				audioData = this.audioService.getPlaylist();
				sameSong = this.playlist.isSamePlaylist(audioData);
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameSong)) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else if (this.startPlaybackPending) {
				audioData = this.audioService.getPlaylist();
				sameSong = this.playlist.isSamePlaylist(audioData);
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameSong)) {
					playTrack(0);
				}
			} else {
				return;
			}
			// Reached after either branch, so the start request is dropped even when the service
			// was busy and nothing was started.
			this.startPlaybackPending = false;
		}
	}

	/**
	 * Preference file shared under the name com.callelor.music.AudioActivity that holds shuffle
	 * and repeat modes; list position and playback state go to this activity's own
	 * getPreferences(0) file instead.
	 */
	private SharedPreferences getPreferences2() {
		return getSharedPreferences("com.callelor.music.AudioActivity", 0);
	}

	/**
	 * Resolves the repeat mode, preferring the stored value. The preference read returns null only
	 * when no preference file is available, so the playlist, service and OFF fallbacks apply only
	 * then.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * A missing key yields OFF; the stored text must name a RepeatMode constant, as valueOf
	 * accepts nothing else.
	 */
	private Playlist.RepeatMode loadRepeatModePref() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Same as loadRepeatModePref for PLAYLIST_MODE, with SEQUENTIAL as the value when the key is
	 * missing.
	 */
	private Playlist.ShuffleMode loadShuffleModePref() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row stored by saveListState, or to row 0 when nothing was stored.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int firstVisible = prefs.getInt("listIndex", 0);
			if (this.listLayoutManager != null) {
				this.listLayoutManager.scrollToPosition(firstVisible);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state and current index. Nothing is written before the layout manager
	 * exists.
	 */
	private void saveListState() {
		if (this.listLayoutManager != null) {
			int firstVisibleItem = this.listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is reachable and holds the same playlist as this screen; most UI
	 * updates and every service broadcast are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
	}

	/**
	 * Below API 23 there is no separate write-settings grant, so access counts as given.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Phone type 0 means the device has no phone radio; a missing TelephonyManager is counted as
	 * having telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService("phone");
		if (tm != null && tm.getPhoneType() == 0) {
			hasTelephony = false;
		}
		return hasTelephony;
	}

	/**
	 * Compares with the "mounted" state string of Environment.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view now when the menu exists; otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu does it once the item is built.
	 */
	private void showRefreshAction() {
		boolean startWhenReady = true;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			startWhenReady = false;
		}
		this.startProgressWhenReady = startWhenReady;
	}

	/**
	 * Also cancels any deferred expansion, so a menu built later does not show progress.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Brings the playback area in line with the service. The seek bar is re-found on each call
	 * because onStop clears it. When the service is missing or plays another playlist, everything
	 * resets to an idle state; otherwise the bar, times and title follow the service and a
	 * progress loop starts while playing.
	 */
	private void refreshPlaybackUi() {
		this.progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.progressBar != null) {
			// Idle state: disabled bar, 0:00 times, no_track title, steady elapsed time and a
			// redrawn list so no row stays marked as playing.
			if (this.audioService == null || !isPlayingThisPlaylist()) {
				this.progressBar.setEnabled(false);
				this.progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resumeTimeBlink();
				RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			this.progressBar.setEnabled(true);
			// Before the player is prepared, neither duration nor position is asked for and the
			// bar shows 0.
			if (this.audioService.isPrepared()) {
				this.progressBar.setMax(this.audioService.getDuration());
				// The title is taken from the service only when nothing meaningful is shown yet,
				// so a title set by a broadcast is not overwritten.
				if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				// A position or duration of -1 shows as 0:00.
				int progress = this.audioService.getCurrentPosition();
				if (progress != -1) {
					this.progressBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					this.progressBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				progress = this.audioService.getDuration();
				if (progress != -1) {
					setTotalTimeText(TimeFormatter.format(progress));
				} else {
					setTotalTimeText("0:00");
				}
				if (this.audioService.isPlaying()) {
					this.progressBar.postDelayed(this.progressUpdater, 1000);
				}
			} else {
				this.progressBar.setProgress(0);
			}
			// Only drags by the user seek, and only while the service still plays this playlist;
			// the label follows the thumb either way.
			this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && Audio628061.this.audioService != null) {
						if (Audio628061.this.isPlayingThisPlaylist()) {
							Audio628061.this.audioService.seekTo(progress);
						}
						Audio628061.this.setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Publishes the current playlist through the static setCurrentPlaylist before starting the
	 * manager, since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.callelor.music.Audio628061.PlaylistManager.action.SAVE", null, this, Audio628061_PlaylistManager.class);
		intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628061_playlist.json");
		Audio628061_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Stops the blinker and forces the label visible; does nothing until the label has been looked
	 * up.
	 */
	private void resumeTimeBlink() {
		if (this.progressBlinker != null && this.currentTimeView != null) {
			this.progressBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions are ignored; any other row tap plays that row.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu, encoding the action as the group id and the row position as the
	 * item id for onContextItemSelected. The track-info entry is added only when the row has an
	 * item, and the ringtone entry only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio628061_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Class names of the screens treated as parents, read from a string array resource.
	 */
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

	/**
	 * Request code 50 comes from the write-settings screen opened by
	 * requestWriteSettingsPermission. resultCode is not used; access is checked again with
	 * canWriteSettings, and when granted the flow continues to the storage permission step with
	 * the pending values.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingPermissionCode != -1 && this.pendingTrackIndex != -1) {
					saveWithStoragePermission(this.pendingPermissionCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingPermissionCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport controls. Play, pause and stop are sent to the service as start
	 * commands and do nothing without a service. Previous and next go to the service only while it
	 * plays this playlist; otherwise they just move the activity's current track and redraw the
	 * list. Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
	 * and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent intentPlayerControl;
			int id = view.getId();
			// Play hands over this playlist and resumes at its current index, or at 0 when there
			// is no playlist.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					intentPlayerControl = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intentPlayerControl.putExtra("com.callelor.music.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intentPlayerControl.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
					startService(intentPlayerControl);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					intentPlayerControl = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intentPlayerControl);
					return;
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					intentPlayerControl = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intentPlayerControl);
					return;
				}
			} else if (id == R.id.prev) {
				// isPlayingThisPlaylist guarantees audioService is non-null on this branch.
				if (isPlayingThisPlaylist()) {
					intentPlayerControl = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					startService(intentPlayerControl);
					return;
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return;
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intentPlayerControl = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					startService(intentPlayerControl);
					return;
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return;
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					return;
				}
			} else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
					default:
						return;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position and the group id the action, as set in
		// onCreateItemContextMenu. Id -1 is not a track and goes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		Intent intentShare = null;
		Intent intentPlay;
		Intent intentCacheTrack;
		// Codes 1 to 3 first need write-settings access and then storage access, each of which can
		// detour through a dialog.
		switch (groupId) {
			case 1:
				if (this.ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						saveWithStoragePermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (this.notificationMenuEnabled) {
					if (canWriteSettings()) {
						saveWithStoragePermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (this.alarmMenuEnabled) {
					if (canWriteSettings()) {
						saveWithStoragePermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			// Share text comes from buildNowPlayingText, falling back to the app name; no chooser
			// is opened when the item or playlist is missing.
			case 4:
				if (this.shareMenuEnabled) {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String listeningTo = buildNowPlayingText(audioItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, this.fallbackTitleId));
							}
							intentShare = new Intent("android.intent.action.SEND");
							intentShare.setType("text/plain");
							intentShare.putExtra("android.intent.extra.TEXT", listeningTo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intentShare != null) {
						startActivity(intentShare);
					}
				}
				break;
			// Only marks the item and opens the progress dialog; onPrepareDialog for dialog 3
			// starts the actual fetch.
			case 6:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						this.trackInfoItem = audioItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				break;
			// Remote, non-live tracks are queued for download with a PendingIntent that plays the
			// track when the download finishes. The PendingIntent carries the playlist id, the
			// manager's action prefix, the title and a second PendingIntent that reloads the
			// playlist.
			case 11:
				if (this.playlist != null) {
					AudioItem audioItem2 = this.playlist.getItem(trackIndex);
					if (!(audioItem2 == null || !audioItem2.isRemote() || audioItem2.type.isLiveStream())) {
						// Each PendingIntent gets its own request code from NotificationIds.next,
						// so Android does not merge it with another PendingIntent for an equal
						// intent.
						int alarmId = NotificationIds.next();
						Playlist playlist = this.playlist;
						String title = audioItem2.title;
						intentPlay = new Intent("com.callelor.music.audio.action.PLAY", null, this, AudioService.class);
						intentPlay.putExtra("com.callelor.music.extra.TRACK_INDEX", trackIndex);
						intentPlay.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							intentPlay.putExtra("com.callelor.music.extra.PLAYLIST_ID", playlist.id);
						}
						intentPlay.putExtra("com.callelor.music.extra.PLAYLIST_MANAGER_PREFIX", Audio628061_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intentPlay.putExtra("com.callelor.music.extra.TITLE", title);
						}
						Intent playlistLoadIntent = Audio628061_PlaylistManager.createLoadIntent(this, "Audio628061_playlist.json");
						intentPlay.putExtra("com.callelor.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), playlistLoadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, alarmId, intentPlay, 0);
						if (autoPlayIntent != null) {
							// A connected cache service queues the download directly; otherwise a
							// DOWNLOAD start command carries the same data.
							if (this.audioCacheService != null) {
								this.audioCacheService.queueDownload(audioItem2.uri, false, true, autoPlayIntent);
							} else {
								Intent intentDownload = new Intent("com.callelor.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intentDownload.putExtra("com.callelor.music.extra.FROM_URI", audioItem2.uri);
								intentDownload.putExtra("com.callelor.music.extra.AUTOPLAY", true);
								intentDownload.putExtra("com.callelor.music.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intentDownload);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							break;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Plain download without autoplay, for remote, non-live tracks only.
			case 12:
				if (this.playlist != null) {
					AudioItem audioItem2 = this.playlist.getItem(trackIndex);
					if (!(audioItem2 == null || !audioItem2.isRemote() || audioItem2.type.isLiveStream())) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(audioItem2.uri);
						} else {
							intentCacheTrack = new Intent("com.callelor.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intentCacheTrack.putExtra("com.callelor.music.extra.FROM_URI", audioItem2.uri);
							intentCacheTrack.putExtra("com.callelor.music.extra.AUTOPLAY", false);
							startService(intentCacheTrack);
						}
					}
				}
				break;
			// Cancelling needs a connected cache service; without one this does nothing.
			case 13:
				if (!(this.playlist == null || this.audioCacheService == null)) {
					AudioItem audioItem2 = this.playlist.getItem(trackIndex);
					if (audioItem2 != null) {
						this.audioCacheService.cancelDownload(audioItem2.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the track the service is currently playing from this
			// playlist.
			case 16:
				if (!(this.audioService == null || this.playlist == null)) {
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						intentPlay = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						startService(intentPlay);
					}
				}
				break;
			case 17:
				if (!(this.audioService == null || this.playlist == null)) {
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						intentPlay = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						startService(intentPlay);
					}
				}
				break;
			// Resets the saved listening position to 0; for the playing track it also seeks the
			// player back to the start. The list is redrawn only when something was reset.
			case 18:
				if (!(this.audioService == null || this.playlist == null)) {
					boolean playlistChanged = false;
					if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
						}
						playlistChanged = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
						playlistChanged = true;
					}
					if (playlistChanged) {
						RecyclerView.Adapter adapter = this.playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy, through the connected service or a DELETE start command.
			case 19:
				if (this.playlist != null) {
					AudioItem audioItem2 = this.playlist.getItem(trackIndex);
					if (audioItem2 != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCached(audioItem2.uri);
						} else {
							intentCacheTrack = new Intent("com.callelor.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intentCacheTrack.putExtra("com.callelor.music.extra.FROM_URI", audioItem2.uri);
							startService(intentCacheTrack);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the screen in a fixed order: controls, list, restored state, then the playlist
	 * source. An expandable playlist that the manager is already working on is left to the
	 * broadcast receiver registered in onStart. Other expandable playlists are loaded through the
	 * manager, and non-expandable ones are built from resources right here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio628061_activity_title);
		// The controls layout is inflated into a stub; NO_ID leaves the inflated root's own id in
		// place.
		ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (playerControlsStub != null) {
			playerControlsStub.setLayoutResource(R.layout.music_controls);
			playerControlsStub.setInflatedId(View.NO_ID);
			if (playerControlsStub.inflate() == null) {
				playerControlsStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		this.playlistView = (RecyclerView) findViewById(R.id.recycler);
		this.playlistView.setHasFixedSize(true);
		this.listLayoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.listLayoutManager);
		// Becomes true when a track-info fetch was in flight at the last save, which makes the
		// playlist reload below use a maximum age of 0.
		boolean trackInfoWasShowing = false;
		if (this.fallbackTitleId == -1) {
			this.fallbackTitleId = AppInfo.getAppNameResId(this);
		}
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			this.lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (this.trackInfoItem != null) {
				trackInfoWasShowing = true;
			}
			this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			this.statusText = savedInstanceState.getString(STATUS_TEXT);
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		// The autoplay request is read only on a fresh start, so recreation after rotation does
		// not replay the track.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}
		// Cleared before the playlist is obtained, so no earlier request can trigger playback in
		// refreshPlaylistView below.
		this.startPlaybackPending = false;
		// The manager is already busy: on a fresh start the flags are computed here, since there
		// is no saved state to restore them from.
		if (Audio628061_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio628061_track_types, R.array.Audio628061_track_files);
			}
			if (Audio628061_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio628061_track_types, R.array.Audio628061_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours; a dialog that was showing, or a fetch that was in
				// flight, asks for a maximum age of 0 instead.
				loadPlaylist(this.showingTrackInfo || trackInfoWasShowing ? 0 : 86400000);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio628061/playlist_1074575_794668_628061";
				builder = builder.withResources(this, R.array.Audio628061_track_files, R.array.Audio628061_track_titles, R.array.Audio628061_track_descriptions, R.array.Audio628061_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				this.playlist = builder.build();
				refreshPlaylistView();
			}
		}
		// Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys control playback volume on
		// this screen.
		setVolumeControlStream(3);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 means the control colours come from the theme until onToolbarSwatchReady supplies a
		// text colour.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog, and OK or cancel mark
	 * it as no longer showing so it is not restored. Cancelling dialog 3 cancels the running task
	 * and removes the dialog, but only when a task exists.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG /*2*/:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						Audio628061.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio628061.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case TRACK_INFO_PROGRESS_DIALOG /*3*/:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (Audio628061.this.trackInfoTaskRef != null) {
							Audio628061.this.trackInfoTaskRef.cancel(true);
							Audio628061.this.trackInfoTaskRef = null;
							Audio628061.this.trackInfoItem = null;
							Audio628061.this.removeDialog(Audio628061.TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Shows share as an always-visible action when enabled, and keeps the refresh item only when
	 * the playlist can be refreshed, expanding it at once if progress was requested before the
	 * menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem share;
		if (this.shareActionEnabled) {
			share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(2);
				if (share != null) {
					share.setShowAsAction(2);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running metadata task so its callback does not open a dialog, then drops the
	 * service reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTaskRef != null) {
			trackInfoTaskRef.cancel(true);
			trackInfoTaskRef = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * justHandled left false passes the item on to the superclass; the shuffle items do this even
	 * after applying the mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean justHandled = true;
		Intent sharingIntent;
		String share;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					break;
				}
				justHandled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					break;
				}
				justHandled = false;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					break;
				}
				justHandled = false;
				break;
			case R.id.share:
				// With a prepared service the text comes from the service's now-playing text plus
				// the URI of a remote item; otherwise it is built from the playlist's current
				// item. Empty text falls back to the app name.
				share = "";
				if (this.audioService == null || !this.audioService.isPrepared()) {
					if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
						share = buildNowPlayingText(this.playlist.getCurrentItem());
					}
				} else {
					String title = this.audioService.getNowPlayingText();
					if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
						share = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (share.length() > 0) {
							share = share + " ";
						}
						share = share + currentItem.uri;
					}
				}
				if (share.length() == 0) {
					share = getString(R.string.listening_to, AppInfo.getAppName(this, this.fallbackTitleId));
				}
				sharingIntent = new Intent("android.intent.action.SEND");
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra("android.intent.extra.TEXT", share);
				startActivity(sharingIntent);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				justHandled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				justHandled = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					sharingIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(sharingIntent);
					break;
				}
				break;
			default:
				justHandled = false;
				break;
		}
		return justHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves list position and playback state every time the screen loses focus.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		this.configChanging = false;
	}

	/**
	 * Fills dialogs just before they show. For dialog 2, each section is shown with its text or
	 * hidden when empty, and the scroll position is restored after layout. For dialog 3, the
	 * metadata fetch starts on a background task chosen by item kind, and the task's callback
	 * later calls showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				CharSequence htmlTitle;
				if (titleText != null) {
					if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
						htmlTitle = getString(R.string.track_has_no_title);
					} else {
						htmlTitle = this.trackInfoTitle;
					}
					titleText.setText(htmlTitle);
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				// Each section has a heading, a divider line and a text view, all hidden together
				// when the value is empty.
				if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
						return;
					}
					return;
				}
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(this.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// Scrolling is posted so it runs after the dialog is laid out; it is restored
					// only when a description is shown.
					final ScrollView trackInfoScroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (trackInfoScroll != null) {
						trackInfoScroll.post(new Runnable() {
							@Override
							public final void run() {
								trackInfoScroll.scrollTo(0, Audio628061.this.trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) {
			if (this.trackInfoItem != null) {
				final AudioItem item = this.trackInfoItem;
				// Live streams query stream metadata only for a URI that differs from lastBadHtml;
				// otherwise the dialog opens at once without stream details.
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						this.trackInfoItem = item;
						Audio628061_MetadataCallback callback = new Audio628061_MetadataCallback(this, item);
						MetadataLoadTask metadataLoadTask = new MetadataLoadTask(callback);
						this.trackInfoTaskRef = metadataLoadTask;
						metadataLoadTask.execute(new String[]{item.uri});
						return;
					}
					// DownloadResult.empty() makes showTrackInfo leave the Shoutcast text empty, so
					// that section is hidden.
					showTrackInfo(item, DownloadResult.empty());
					return;
				}
				this.trackInfoItem = item;
				Audio628061_TrackInfoCallbackImpl callback = new Audio628061_TrackInfoCallbackImpl(this, item);
				// Bundled assets are opened from the playlist folder when one is set; for example,
				// folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
				if (item.isAsset()) {
					AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
					this.trackInfoTaskRef = assetMetadataTask;
					try {
						String assetName = item.uri;
						String folder = (this.playlist != null) ? this.playlist.folder : null;
						if (!(folder == null || "".equals(folder))) {
							assetName = folder + "/" + assetName;
						}
						AssetFileDescriptor fileDescriptor = getAssets().openFd(assetName);
						assetMetadataTask.execute(new AssetFileDescriptor[]{fileDescriptor});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoTaskRef = null;
						this.trackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new Audio628061_ShowTrackInfoFailedRunnable(this, item));
							return;
						}
						return;
					}
				}
				// Any item that is neither live nor an asset is read over HTTP.
				HttpTrackInfoTask httpTrackInfoTask = new HttpTrackInfoTask(callback);
				this.trackInfoTaskRef = httpTrackInfoTask;
				httpTrackInfoTask.execute(new String[]{item.uri});
			} else if (this.handler != null) {
				this.handler.post(new Audio628061_ShowNoItemRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current modes, which come from the saved
	 * preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int resId;
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleMenu = shuffleMode.getSubMenu();
			if (shuffleMenu != null) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					resId = R.id.shuffle_mode_off;
				} else {
					resId = R.id.shuffle_mode_on;
				}
				shuffleMode = shuffleMenu.findItem(resId);
				if (shuffleMode != null) {
					shuffleMode.setChecked(true);
				}
			}
		}
		shuffleMode = menu.findItem(R.id.repeat_mode);
		if (shuffleMode != null) {
			SubMenu repeatMenu = shuffleMode.getSubMenu();
			if (repeatMenu != null) {
				switch (getRepeatMode()) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				shuffleMode = repeatMenu.findItem(resId);
				if (shuffleMode != null) {
					shuffleMode.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from saveWithStoragePermission and map to sound types 1, 2 and 4.
	 * A grant result of 0 is PERMISSION_GRANTED; an empty result array, as after an interrupted
	 * request, does nothing. The pending fields are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsRingtoneOrSound(this.pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsRingtoneOrSound(this.pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsRingtoneOrSound(this.pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingPermissionCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Returning to the screen refreshes an expandable playlist: an EXPANDED status expands it
	 * again, and a SAVED status reloads it when it is younger than 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio628061_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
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

	/**
	 * Marks a configuration change in progress; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the in-flight item, the dialog contents, the refresh flags and the title text. The
	 * dialog's scroll position is read live from its scroll view, and only while the dialog is
	 * showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, this.trackInfoItem);
		}
		outState.putString(LAST_BAD_7_HTML, this.lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLLY, this.trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY, this.startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
		outState.putString(STATUS_TEXT, this.statusText);
	}

	/**
	 * Binds to the service with a START action unless a binding exists or is pending, registers
	 * each local receiver once, and resets the playback area before the connection arrives.
	 * onServiceConnected refreshes it again when the binding completes.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.callelor.music.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
			bindService(intent, this.audioServiceConnection, 1);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callelor.music.broadcast.STATE_CHANGED");
			filter.addAction("com.callelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.callelor.music.broadcast.POSITION_CHANGED");
			filter.addAction("com.callelor.music.broadcast.TRACK_CHANGED");
			filter.addAction("com.callelor.music.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callelor.music.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.callelor.music.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callelor.music.Audio628061.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.callelor.music.Audio628061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.callelor.music.Audio628061.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.callelor.music.Audio628061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.callelor.music.Audio628061.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves the playlist on stop unless the manager is already saving or expanding it.
		if (this.playlistExpandable && !Audio628061_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// Unbinds also when a bind is still pending, so that call does not leak the connection.
		if (this.serviceBound || this.serviceBinding) {
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next onStart and refresh look them up again; the blinker
		// stops and the refresh progress collapses.
		this.trackTitleView = null;
		this.progressBar = null;
		resumeTimeBlink();
		hideRefreshAction();
	}

	/**
	 * A primary colour of -1 leaves the controls' background unchanged, while the text colour is
	 * always forwarded, with -1 meaning it comes from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		if (primaryColor != -1) {
			this.toolbarColor = primaryColor;
			LinearLayout playerControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playerControlsLayout != null) {
				playerControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles cache states of the playlist's items on a background thread and reports whether
	 * any state changed. The activity field must be set before execute. Locked entries are
	 * unlocked when there is no network or their file is gone; unlocked downloaded entries are
	 * locked when the network and the file are both present, and otherwise reset to NONE.
	 * onPostExecute redraws the list only for a change that was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio628061 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			Playlist playlist = this.activity.playlist;
			String uri;
			CacheItem.CacheState status;
			if (playlist == null || this.activity.audioCacheService == null) {
				if (this.activity.playlist != null) {
					AudioCacheService cacheService = this.activity.audioCacheService;
				}
			} else {
				boolean networkPresent = NetworkState.isAvailable();
				boolean isWiFi = NetworkState.isAvailable();
				// With a service, the pass also starts queued downloads and aligns the playing,
				// streaming and paused states with what the service reports.
				if (this.activity.audioService != null) {
					boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// Every use of matchesEpisode below is paired with isCurrentPlaylist, so when
					// the service plays another playlist this comparison has no effect.
					AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on every item, so cancelling in onStop ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							boolean matchesEpisode;
							uri = item.uri;
							matchesEpisode = item.isSameAs(currentItem);
							if (this.activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if (cacheItem.locked) {
									if (!networkPresent || !this.activity.isCachedFile(cacheItem.fileName)) {
										this.activity.audioCacheService.setLocked(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = networkPresent && this.activity.isCachedFile(cacheItem.fileName);
									if (exists) {
										this.activity.audioCacheService.setLocked(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								status = cacheItem.state;
								// Queued remote, non-live entries start downloading when isWiFi
								// holds.
								if (isWiFi && status == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.download(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !matchesEpisode)) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED to
							// match the service; in any other service state it is skipped and
							// changed is left as it was.
							if (isCurrentPlaylist && matchesEpisode) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the lock and download checks run.
					int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							if (this.activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem2 = this.activity.audioCacheService.getItem(uri);
								if (cacheItem2.locked) {
									if (!networkPresent || !this.activity.isCachedFile(cacheItem2.fileName)) {
										this.activity.audioCacheService.setLocked(uri, false);
										changed = true;
									}
								} else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = networkPresent && this.activity.isCachedFile(cacheItem2.fileName);
									if (exists) {
										this.activity.audioCacheService.setLocked(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed.booleanValue() && this.activity.playlistView != null) {
				RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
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
	 * Applies playback broadcasts from the service to the screen, ignoring every broadcast while
	 * the service plays another playlist. The STATE extra must name a PlaybackState constant.
	 * After any state change the list is redrawn so the playing row updates.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int seekPosition;
			String action = intent.getAction();
			if (!Audio628061.this.isPlayingThisPlaylist()) {
				return;
			}
			String text;
			if ("com.callelor.music.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.callelor.music.extra.STATE");
				intent.getIntExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the pause button and resets the position before any audio
					// plays.
					case Preparing:
						if (Audio628061.this.audioService != null) {
							Audio628061.this.setTrackTitle(Audio628061.this.audioService.getNowPlayingText());
						}
						Audio628061.this.updatePlayPauseButtons(true);
						Audio628061.this.resumeTimeBlink();
						if (Audio628061.this.progressBar != null) {
							Audio628061.this.progressBar.setProgress(0);
						}
						Audio628061.this.setCurrentTimeText("0:00");
						break;
					case Playing:
						Audio628061.this.refreshPlaybackUi();
						Audio628061.this.updatePlayPauseButtons(true);
						Audio628061.this.resumeTimeBlink();
						break;
					// Paused keeps the position and starts the blinking elapsed time.
					case Paused:
						Audio628061.this.updatePlayPauseButtons(false);
						if (Audio628061.this.progressBlinker != null) {
							Audio628061.this.progressBlinker.start();
						}
						break;
					// Stopped resets position and buttons, and blanks the title unless it already
					// reads no_track.
					case Stopped:
						if (Audio628061.this.progressBar == null) {
							Audio628061.this.progressBar = (SeekBar) Audio628061.this.findViewById(R.id.seekbar);
						}
						if (Audio628061.this.progressBar != null) {
							Audio628061.this.progressBar.setProgress(0);
						}
						Audio628061.this.setCurrentTimeText("0:00");
						Audio628061.this.updatePlayPauseButtons(false);
						Audio628061.this.resumeTimeBlink();
						if (!(Audio628061.this.statusText == null || Audio628061.this.statusText.equals(Audio628061.this.getString(R.string.no_track)))) {
							Audio628061.this.setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = Audio628061.this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.callelor.music.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves bar and label to the seek position carried by the broadcast, defaulting to
				// 0.
				if (Audio628061.this.progressBar != null) {
					seekPosition = intent.getIntExtra("com.callelor.music.extra.SEEK_POSITION", 0);
					Audio628061.this.progressBar.setProgress(seekPosition);
					Audio628061.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.callelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track; text that arrives while the service is stopped and
				// a real title is shown blanks the title instead.
				text = intent.getStringExtra("com.callelor.music.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = Audio628061.this.getString(R.string.no_track);
				} else {
					if (Audio628061.this.audioService != null) {
						AudioService.PlaybackState playbackState = Audio628061.this.audioService.getState();
						if (playbackState == AudioService.PlaybackState.Stopped && Audio628061.this.statusText != null && !Audio628061.this.statusText.equals(Audio628061.this.getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				Audio628061.this.setTrackTitle(text);
			} else if ("com.callelor.music.broadcast.TRACK_CHANGED".equals(action)) {
			} else {
				// An error message replaces the title; a null message leaves it.
				if ("com.callelor.music.broadcast.ERROR".equals(action)) {
					text = intent.getStringExtra("com.callelor.music.extra.ERROR_MESSAGE");
					if (text != null) {
						Audio628061.this.setTrackTitle(text);
					}
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
	 * playlist with the stored modes, sync it with the service and refresh the list; LOADED also
	 * saves it and refreshes playback. NOT_LOADED starts an expansion. SAVED needs nothing, and an
	 * ERROR hides the refresh progress only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			PlaylistStatus status;
			if (!"com.callelor.music.Audio628061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (!"com.callelor.music.Audio628061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					if ("com.callelor.music.Audio628061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
						// Decided before this.playlist is replaced: true when the service is
						// reachable and either has no playlist or holds the same playlist as the
						// screen's previous one. A null service gives false, so the service calls
						// below are skipped.
						boolean sendToService = Audio628061.this.audioService == null || (Audio628061.this.audioService.getPlaylist() != null && !Audio628061.this.audioService.getPlaylist().isSamePlaylist(Audio628061.this.playlist)) ? false : true;
						boolean doPlayback = sendToService;
						Playlist.RepeatMode repeatMode = Audio628061.this.getRepeatMode();
						Playlist.ShuffleMode shuffleMode = Audio628061.this.getShuffleMode();
						Playlist playlist = Audio628061_PlaylistManager.getCurrentPlaylist();
						if (playlist != null) {
							Audio628061.this.playlist = playlist;
							Audio628061.this.playlist.repeatMode = repeatMode;
							Audio628061.this.playlist.shuffleMode = shuffleMode;
							Audio628061.this.syncPlaylist(Audio628061.this.playlist);
							Audio628061.this.refreshPlaylistView();
							Audio628061.this.updateShuffleIndicator(Audio628061.this.getShuffleMode());
							Audio628061.this.updateRepeatIndicator(Audio628061.this.getRepeatMode());
							if (doPlayback) {
								Audio628061.this.audioService.setPlaylist(Audio628061.this.playlist);
								Audio628061.this.audioService.startIndex = 0;
							}
						}
						// Runs whether or not the manager had a playlist, so the progress always
						// stops after an expansion.
						Audio628061.this.hideRefreshAction();
					} else if (!"com.callelor.music.Audio628061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
						if ("com.callelor.music.Audio628061.PlaylistManager.broadcast.ERROR".equals(action)) {
							String statusName = intent.getStringExtra("com.callelor.music.PlaylistManager.extra.STATUS");
							if (statusName != null) {
								status = PlaylistStatus.valueOf(statusName);
								switch (status) {
									case ERROR_EXPANDING:
										Audio628061.this.hideRefreshAction();
										break;
									default:
										break;
								}
							}
						}
					}
				} else {
					Audio628061.this.expandPlaylist();
				}
			} else {
				// Same decision as for EXPANDED, taken before the loaded playlist replaces
				// this.playlist.
				boolean autoplay = Audio628061.this.audioService == null || (Audio628061.this.audioService.getPlaylist() != null && !Audio628061.this.audioService.getPlaylist().isSamePlaylist(Audio628061.this.playlist)) ? false : true;
				boolean doPlayback = autoplay;
				Playlist.RepeatMode repeatMode = Audio628061.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio628061.this.getShuffleMode();
				Playlist playlist = Audio628061_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio628061.this.playlist = playlist;
					Audio628061.this.playlist.repeatMode = repeatMode;
					Audio628061.this.playlist.shuffleMode = shuffleMode;
					Audio628061.this.syncPlaylist(Audio628061.this.playlist);
					Audio628061.this.refreshPlaylistView();
					Audio628061.this.updateShuffleIndicator(Audio628061.this.getShuffleMode());
					Audio628061.this.updateRepeatIndicator(Audio628061.this.getRepeatMode());
					// Saves the loaded playlist again right after loading.
					Audio628061.this.savePlaylist();
					if (doPlayback) {
						Audio628061.this.audioService.setPlaylist(Audio628061.this.playlist);
						Audio628061.this.audioService.startIndex = 0;
					}
					// Unlike the EXPANDED path, a load also refreshes the playback area and
					// restarts the blinker when the service is paused on this playlist.
					Audio628061.this.refreshPlaybackUi();
					if (Audio628061.this.audioService != null && Audio628061.this.isPlayingThisPlaylist() && Audio628061.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio628061.this.progressBlinker != null) {
						Audio628061.this.progressBlinker.start();
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.callelor.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.callelor.music.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
