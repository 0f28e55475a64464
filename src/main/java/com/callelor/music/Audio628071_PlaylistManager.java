/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one action intent
 * at a time, and reports each outcome as a local broadcast. Every state change goes through
 * setStatus, which also writes the status to SharedPreferences, so the static helpers can read it
 * even after Android recreates the service. The static currentPlaylist is shared state: a
 * successful load or expansion stores it, and expansion and saving read it. Cancel intents are
 * handled on the main thread in onStartCommand by setting volatile flags and loader or expander
 * state. The worker checks these after each long step, and an expansion can chain straight into a
 * save.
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

public class Audio628071_PlaylistManager extends IntentService {

	/**
	 * ACTION_CANCEL has no branch that does work in onHandleIntent; it only takes effect in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.callelor.music.Audio628071.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.callelor.music.Audio628071.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND =  "com.callelor.music.Audio628071.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL =  "com.callelor.music.Audio628071.PlaylistManager.action.CANCEL";
	
	/**
	 * These are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
	 * registered in the same process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.callelor.music.Audio628071.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.callelor.music.Audio628071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.callelor.music.Audio628071.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.callelor.music.Audio628071.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.callelor.music.Audio628071.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The status extra holds PlaylistStatus.name(), which receivers can turn back with valueOf.
	 */
	public final static String EXTRA_STATUS = "com.callelor.music.PlaylistManager.extra.STATUS";
	private final static String EXTRA_FILENAME = "com.callelor.music.PlaylistManager.extra.FILENAME";
	/**
	 * A max age of 0 turns off the age check; when the extra is absent, onHandleIntent uses 24 *
	 * 3600 * 1000 = 86,400,000 ms.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.callelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_PLAYLIST_ID = "com.callelor.music.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * These four extras hold resource ids of string arrays, not the arrays themselves.
	 */
	public final static String EXTRA_FILES_RES_ID = "com.callelor.music.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.callelor.music.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.callelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.callelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.callelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences file and key that hold the persisted status.
     */
    private final static String SP_PLAYLIST_MANAGER = "com.callelor.music.Audio628071.PlaylistManager";
	private final static String SP_PLAYLIST_MANAGER_STATUS = "STATUS";
	
	// Volatile vars used to accommodate modifications from event handling
	// thread (onStartCommand() and onDestroy()).
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * The in-memory status that broadcasts report; it is kept in step with the persisted copy by
	 * setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a destroyed service instance while the process lives, and other
	 * classes in the package reach it through the accessors below.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ constant, but not of the EXTRA_ keys.
	 */
	public static String getActionPrefix() {
		return "com.callelor.music.Audio628071.PlaylistManager.";
	}

    public Audio628071_PlaylistManager() {
        super("Audio628071_PlaylistManager");

    }

    static void setCurrentPlaylist(Playlist audioList) {
    	currentPlaylist = audioList;  
    }
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Creates an intent to load the track list from message handler
     * thread.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// Max age 0 means the stored playlist is accepted however old its timestamp is.
    	Intent i = new Intent(ACTION_LOAD, null, context, Audio628071_PlaylistManager.class);
    	i.putExtra(EXTRA_FILENAME, filename);
    	i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    	return i;
    }

    /**
     * Argument checks and write failure both fall through to ERROR_SAVING; only a successful write
     * returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see it, and onDestroy does not cancel it
			// while status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// if we get here it means failed to write playlist
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
    
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Reads the status field at send time, so each caller sets the error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * A null playlist sends nothing at all.
	 */
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {

		if (playlist == null) {
			return;
		}

		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Storing it as current lets a later ACTION_EXPAND or ACTION_SAVE act on it.
		Audio628071_PlaylistManager.currentPlaylist = playlist;
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(SP_PLAYLIST_MANAGER_STATUS, status);
	}

	/**
	 * Reads the persisted status. This should be used
	 * to ensure the status is always current because an
	 * instance of this class may be destroyed by Android
	 * and created again.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Stays UNKNOWN when nothing has been persisted; valueOf throws if the stored string is
		// not a constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences asp = contextWrapper.getSharedPreferences(SP_PLAYLIST_MANAGER,Context.MODE_PRIVATE);
		if (asp != null && asp.contains(SP_PLAYLIST_MANAGER_STATUS)) {
			status = PlaylistStatus.valueOf(asp.getString(SP_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences asp = getSharedPreferences(SP_PLAYLIST_MANAGER,
				Context.MODE_PRIVATE);
		if (asp != null) {
			SharedPreferences.Editor spe = asp.edit();
			if (spe != null) {
				spe.putString(key, status.name());
				spe.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; stale, missing, failed and
	 * cancelled loads all return null and differ only in the status set.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist audioList = null;
		loader = new PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// Taking the time before opening keeps read time out of the age. For example, with
			// maxAge 86,400,000 and a file stamped 90,000,000 ms before now, the age exceeds
			// maxAge and the result is STALE. A future timestamp gives a negative age and is also
			// STALE.
			long now = System.currentTimeMillis();
			loader.open(this,filename); // read file into playlist
			// A cancelled load returns null without changing the status here; a failed one sets ERROR_LOADING.
			// onHandleIntent then picks the broadcast by checking the cancel flags.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					// The playlist is older than the allowed max age.
					// It needs to be re expanded.
					setStatus(PlaylistStatus.STALE);
				} else {
					// The playlist is loaded and recent enough to be used
					audioList = loader.readPlaylist(this); // build PlayList
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(audioList);
				}
			} else if (!loader.isCancelled()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			// if we get here it means failed to read from file
		}
		return audioList;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is running its loader is left alone; otherwise a pending or running loader
		// is marked CANCELLED directly, and a pending or running expander is cancelled in either
		// case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = "";
		Playlist loadedPlaylist = null;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				filename = intent
						.getStringExtra(EXTRA_FILENAME);
				long millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 3600 * 1000);

				if ( filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename,millis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation is checked after the load and outranks the result, so a playlist
				// that was returned is still reported as CANCELLED_LOADING. A null result without
				// cancellation sends NOT_LOADED carrying STALE, NOT_FOUND or ERROR_LOADING.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist != null) {
					broadcastPlaylistLoaded(loadedPlaylist, filename);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;

				// Expansion needs a current playlist from an earlier load or from
				// setCurrentPlaylist.
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				filename = intent
						.getStringExtra(EXTRA_FILENAME);

				// A cancel that arrives before expansion starts skips the work entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					Resources r = getResources();
					if (r != null) {
						// The string arrays are passed in as resource ids
						// in the intent extras.
						expander = new PlaylistBuilder(playlist.id, playlist.name);
						if (expander != null) {
							// An absent extra yields id 0, and getStringArray throws
							// Resources.NotFoundException for it.
							String[] files = r.getStringArray(intent
									.getIntExtra(EXTRA_FILES_RES_ID, 0));
							String[] titles = r.getStringArray(intent
									.getIntExtra(EXTRA_TITLES_RES_ID, 0));
							String[] descriptions = r
									.getStringArray(intent
											.getIntExtra(
													EXTRA_DESCRIPTIONS_RES_ID,
													0));
							String[] trackTypes = r
									.getStringArray(intent
											.getIntExtra(
													EXTRA_TRACK_TYPES_RES_ID,
													0));
							// Copying these fields gives the expanded playlist the same source,
							// version, format and creation time as the original.
							expander.source = playlist.source;
							expander.version = playlist.version;
							expander.format = playlist.format;
							expander.createdAt = playlist.createdAt;
							expandedPlaylist = expander.expand(files,
									titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// A cancel during expansion outranks any result, and nothing is stored or sent
				// except the error.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Replacing currentPlaylist here means a later ACTION_SAVE writes the expanded
				// list, not the loaded one.
				if (expandedPlaylist != null) {
					Intent doneIntent = new Intent();
					doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio628071_PlaylistManager.currentPlaylist = expandedPlaylist;
					doneIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(doneIntent);
				}

				// A null filename passes the empty-string test and reaches savePlaylist, which
				// then reports ERROR_SAVING.
				if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						&& !"".equals(filename)
						&& expandedPlaylist != null) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, or no filename, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist audioList = Audio628071_PlaylistManager
						.getCurrentPlaylist();
				filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(audioList, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can reach work
		// already running on the worker. stopSelf leads to onDestroy, which cancels again. The
		// cancel intent is still passed to super and later reaches onHandleIntent, which does
		// nothing with it.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio628071_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
