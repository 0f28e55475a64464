/*
 * Runs playlist load, expand and save requests as a queue of intents, handled one at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static
 * readStatus helpers can tell other components what the service is doing. A successful load or
 * expand stores the playlist in a static field that receivers fetch with getLoadedPlaylist,
 * because broadcasts carry only the filename and playlist id. Expand and save therefore work on
 * whatever an earlier load, expand or setLoadedPlaylist left there. A CANCEL intent is seen in
 * onStartCommand on the caller's thread and marks the running loader or builder cancelled, and the
 * worker checks those flags after each long step.
 */
package com.callelor.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.callelor.music.Playlist.PlaylistBuilder;
import com.callelor.music.Playlist.PlaylistLoader;
import com.callelor.music.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628067_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.callelor.music.Audio628067.";

	private static final String ACTION_PREFIX = PACKAGE_NAME + "PlaylistManager.";

	// Extras use a prefix without the "Audio628067" part
	private static final String EXTRA_PREFIX = "com.callelor.music.PlaylistManager.";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers must
	 * register with that manager and filter on these actions.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * The four resource id extras feed the expand step; each defaults to 0 when the intent lacks
	 * it.
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Carries PlaylistStatus.name(), so a receiver can rebuild the enum with valueOf.
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * A value of 0 or less turns off the freshness check in loadPlaylist; if the extra is absent,
	 * onHandleIntent uses one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX	+ "extra.MAX_AGE_MILLISECS";

	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_NAME = PACKAGE_NAME + "PlaylistManager";

	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Holds the loader of the current load or save; each one replaces it, so cancel and onDestroy
	 * reach whichever is in progress.
	 */
	private volatile PlaylistLoader playlistFile;

	private volatile PlaylistBuilder playlistExpander;

	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Puts a max age of 0, so the saved playlist is read whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio628067_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when it was read and fresh; otherwise it returns null and leaves
	 * STALE, NOT_FOUND or ERROR_LOADING as the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		PlaylistStatus errorStatus = null;
		playlistFile = new PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before open, so time spent opening the file does not count toward the
				// playlist's age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistFile.open(this, filename);			
				// A cancelled or failed loader that threw nothing gets ERROR_LOADING here. The
				// caller then reports CANCELLED_LOADING for a cancelled one.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long ageMillis = currentTimeMillis - playlistFile.timestamp;
					// With one day, 86,400,000 ms, a file stamped an hour ago gives ageMillis
					// 3,600,000 and is read; a timestamp in the future gives a negative age and
					// counts as STALE.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						loadedPlaylist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}	
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing was saved yet; Enum.valueOf throws if the stored text names no
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(
					PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	public Audio628067_PlaylistManager() {
		super(Audio628067_PlaylistManager.class.getSimpleName());

		this.status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread even while onHandleIntent is busy, so the running
		// work can be flagged only here. The intent still goes to super and is queued, but
		// onHandleIntent matches no branch for it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing a save is left alone, so destroying the service does not mark
		// the write cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Saved first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Checked before the result, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist came back.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// broadcastError reads the status field, so it must follow setStatus to
						// carry CANCELLED_LOADING.
						broadcastError(filename, null);
						return;	
					}
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so a receiver
							// calling getLoadedPlaylist gets this one.
							Audio628067_PlaylistManager.loadedPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached for a null or empty filename; nothing is opened.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static playlist from an earlier load, not on anything in
				// this intent.
				Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
				}
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean saveAfterExpanding = false;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then ends with ERROR_SAVING if
				// saving was requested.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// A new builder per request, kept in the field so a CANCEL arriving during
						// expand can reach it.
						playlistExpander = new PlaylistBuilder(
								loadedPlaylist.id, loadedPlaylist.name);
						if (playlistExpander != null) {
							String[] filenames = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);									
							PlaylistBuilder expander = playlistExpander;
							// The builder takes the playlist's metadata from the loaded one, while
							// the four resource arrays supply the tracks.
							expander.description = loadedPlaylist.description;
							expander.category = loadedPlaylist.category;
							expander.author = loadedPlaylist.author;
							expander.language = loadedPlaylist.language;
							expandedPlaylist = expander.expand(filenames,
									titles, descriptions, trackTypes).build();
						}
					}
				}
				// The builder may have been cancelled from onStartCommand while expand was
				// running.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the static playlist, so a later SAVE writes the expanded one.
						Audio628067_PlaylistManager.loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// Runs in the same worker pass, before the next queued intent is handled.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} 
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; a null playlist ends in ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null playlist, null filename and empty filename all end with ERROR_SAVING and an error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in playlistFile while status is SAVING, so onDestroy does not cancel the write.
		playlistFile = new PlaylistLoader(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates the field and the shared preferences together, so this instance and readStatus
	 * callers see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFERENCE_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * The status comes from the field, so callers set it first; filename and playlist id are added
	 * only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);			
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Null until a load, an expand or setLoadedPlaylist has stored a playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Lets callers build intent filters that match this service's action and broadcast names.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
