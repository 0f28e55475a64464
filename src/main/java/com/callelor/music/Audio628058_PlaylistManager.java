package com.callelor.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service for managing playlist files on background threads.
 */
public class Audio628058_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives this service instance. It holds the last loaded or expanded playlist
     * that EXPAND and SAVE work on.
     */
    private static Playlist sharedPlaylist;
    
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
	private static final String ACTION_PREFIX = "com.callelor.music.Audio628058.PlaylistManager.";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
		
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
		
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	static final String EXTRA_FILES_RES_ID = 
		"com.callelor.music.PlaylistManager" + ".extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = 
		"com.callelor.music.PlaylistManager" + ".extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.callelor.music.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.callelor.music.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_FILENAME = 
		"com.callelor.music.PlaylistManager" + ".extra.FILENAME";

	static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.callelor.music.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";

	static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.callelor.music.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
	
	static final String BROADCAST_NAMESPACE = 
		ACTION_PREFIX + "broadcast";

	static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_NAMESPACE + ".PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_NAMESPACE + ".PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_NAMESPACE + ".PLAYLIST_SAVED";
	
	/**
	 * Status is persisted so other components can read it through readStatus without binding to
	 * the service.
	 */
	private static final String PREFS_PLAYLIST_MANAGER = 
		"com.callelor.music.Audio628058.PlaylistManager";
	
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	static final String BROADCAST_NOT_LOADED =
		BROADCAST_NAMESPACE + ".PLAYLIST_NOT_LOADED";
	
	static final String BROADCAST_ERROR =
		BROADCAST_NAMESPACE + ".ERROR";
	
	static final String EXTRA_STATUS =
		"com.callelor.music.PlaylistManager" + ".extra.STATUS";
	
	static final String EXTRA_PLAYLIST_ID =
		"com.callelor.music.PlaylistManager" + ".extra.PLAYLIST_ID";
	
	public Audio628058_PlaylistManager() {
		super("Audio628058_PlaylistManager");		
	}
    
    /**
     * Intent to load the file from storage.
     * @param context
     * @param file
     */
    static Intent createLoadIntent(final Context context, final String file) {
    	Intent intent = new Intent(Audio628058_PlaylistManager.ACTION_LOAD, null,
    			context, Audio628058_PlaylistManager.class);	
    	intent.putExtra(Audio628058_PlaylistManager.EXTRA_FILENAME, file);
    	// use 0 to disable from expiring
    	intent.putExtra(Audio628058_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /**
     * Loads a file into a new playlist. If the file was not found or the age has been 
     * exceeded, null will be returned. 
     * @param file the playlist storage location
     * @param maxAgeMilliseconds milliseconds since the last save. A saved age less than zero or
     *        greater than this value results in null and {@link PlaylistStatus#STALE}.
     *        Use 0 or values less than zero to disable staleness checking.
     * @return the playlist or null.
     */
    private Playlist loadPlaylistFile(final String file, final long maxAgeMilliseconds) {
		// initialize the playlist loader
		Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				loader.open(this, file);
				// If the loader reports cancelled or failed, nothing is read; a failure that threw
				// nothing is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// check expired
					long savedAge = now - loader.timestamp;
					// Example: a one-day limit (86400000) with a save two hours ago (age 7200000)
					// is read. A savedAt in the future gives a negative age and STALE.
					if (maxAgeMilliseconds <= 0 || (savedAge >= 0 && savedAge <= maxAgeMilliseconds)) {
						playlist = loader.readPlaylist(this);
						// notify the service playlist has been loaded if we were able to give the user a playlist
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported apart from other I/O errors; both return null.
				setStatus(PlaylistStatus.NOT_FOUND);					
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);					
			}
    	}
    	return playlist;
    }
    
    /**
     * Reads the playlist manager status from shared preferences storage.
     * @return the playlist manager status
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				// The key holds an enum constant name, as written by saveStatus.
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
	    			PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
    }
    
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * Sets the shared playlist.
	 * @param playlist
	 */
	static void setSharedPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

    /**
     * Saves a playlist.
     * @param playlist playlist to save.
     * @param file file to save it to.
     */
    private void savePlaylist(final Playlist playlist, final String file) {
    	// A null playlist or a null or empty file skips writing and ends in ERROR_SAVING with an
    	// error broadcast.
    	if (playlist != null && file != null && !"".equals(file)) {
			setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		}
			try {
			    loader.write(this, file);
				// SAVED is stored before the broadcast, so receivers calling readStatus already
				// see it.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(file);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}			    		
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(file, null);			
    }
    
	/**
	 * Every status change goes through here so the in-memory and persisted values stay the same.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREFS_KEY_STATUS, status);
	}

	private void broadcastSaved(final String file) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, file);
		broadcaster.sendBroadcast(intent);
	}

    /**
     * Saves the playlist manager status to shared preferences storage.
     * @param status the playlist manager status
     */
	private void saveStatus(final String key, final PlaylistStatus status) {
    	final SharedPreferences prefs = this.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
    	if (prefs != null) {
    		final SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			// commit() writes synchronously on the worker thread, so a readStatus afterwards
    			// sees the new value.
    			editor.commit();
    		}
    	}
	}
	
	private void broadcastError(String file, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so setStatus must come before this call for receivers to learn
		// the failure kind.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (file != null) {
			intent.putExtra(EXTRA_FILENAME, file);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);		
	}
	
	/**
	 * @return the last shared playlist or null if one was not initialized
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}	

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING 
		|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING
		|| status == PlaylistStatus.EXPANDING;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts are more efficient & secure
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a running playlist load or expand.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loads and expansions are cancelled here.
		if (status != PlaylistStatus.SAVING 
				&& loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * {@link #ACTION_LOAD file} will be loaded.
	 * {@link #ACTION_EXPAND sharedPlaylist} will be expanded. 
	 * {@link #ACTION_SAVE sharedPlaylist} will be saved.
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
	    	if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the file name is checked, so an empty name goes from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
	    		final String file = intent.getStringExtra(EXTRA_FILENAME);
	    		// defaults to one day
	    		final long maxAgeMilliseconds = 
	    			intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	    		if (file == null || "".equals(file)) { 
					setStatus(PlaylistStatus.ERROR_LOADING);	    			
				    broadcastError(file, null);
	    			return;
	    		}
	    		playlist = loadPlaylistFile(file, maxAgeMilliseconds);
				// Any of these counts as cancelled, even when a playlist was read.
				if (cancelled 
						|| (loader != null && loader.isCancelled())
						|| (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
				    broadcastError(file, null);					
				} else if (playlist != null) {
					// sends broadcast that playlist has been loaded if we were able to give the 
					// user a playlist
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The shared playlist is replaced before the broadcast, so receivers
						// calling getSharedPlaylist get the new one.
						sharedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, file);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					return; // success
				} else {
				    // could not load playlist
	    			Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status left by loadPlaylistFile: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, file);
					broadcaster.sendBroadcast(broadcastIntent);
					
					return; // failure
				}
	    	} // end if load
	    	if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot, so a later setSharedPlaylist does not change which playlist this
				// expansion uses.
				final Playlist originalPlaylist = sharedPlaylist;
				if (originalPlaylist != null) {
					final String originalPlaylistTitle = originalPlaylist.name;
					final String originalPlaylistId = originalPlaylist.id;
			    	// get string resources
			    	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	final String file = intent.getStringExtra(EXTRA_FILENAME);
			    	// A null file passes this check; savePlaylist then rejects it with
			    	// ERROR_SAVING.
			    	final boolean saveAfterExpand = 
			    		// don't allow saving to an empty file name
			    		!"".equals(file) && intent
			    		.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				    Playlist expandedPlaylist = null;
					// Set by onStartCommand on the main thread; checked once before building.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, originalPlaylistId);					
						return;
					} else if (originalPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the original id and title. Entries come
							// from the resource arrays and the other metadata is copied.
							this.builder = new Playlist.PlaylistBuilder(
									originalPlaylistId, originalPlaylistTitle);
							if (this.builder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.builder.description = originalPlaylist.description;
								this.builder.artist = originalPlaylist.artist;
								this.builder.thumbnail = originalPlaylist.thumbnail;
								this.builder.author = originalPlaylist.author;				
								expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();	
							}
						} // end if we have resources
					} // end if the original playlist exists
			    	// Checked after build because cancel() can arrive from onStartCommand while
			    	// building.
			    	if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, originalPlaylistId);
					    return;
			    	}
				    if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// if we were able to give the user a playlist, send a broadcast that
						// the playlist has been expanded.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
			    			Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
								expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
				    	// only save after expanding 
				    	if (saveAfterExpand) {
				    		// The save runs on the same worker thread and moves the status on to
				    		// SAVING, then SAVED or ERROR_SAVING.
				    		savePlaylist(expandedPlaylist, file);
				    	}
				    	return; // success
				    } else {
				    	// could not expand playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
					    broadcastError(null, originalPlaylistId);
				    	return;
				    }
				} else {
					// could not expand playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, null);
				    return;
				}
	    	} // end if expand
	    	if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. A null shared playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
		    	final String file = intent.getStringExtra(EXTRA_FILENAME);
		    	savePlaylist(sharedPlaylist, file);
		    	return;
	    	} // end if save
	    	if (ACTION_CANCEL.equals(action)) {
	    		// The cancel work is done in onStartCommand, so nothing is left to do here.
	    		return;
	    	}
	     }
	}
	
	/**
	 * A system-delivered call used for cancelling an IntentService operation.
	 * @param startId the start id of the (cancelled) operation 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, so a cancel reaches the running
		// operation instead of waiting in the queue behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			// stopSelf() without a start id stops the service even with intents still queued;
			// onDestroy then cancels the loader and builder again.
			stopSelf();
		}
		// The cancel intent is still queued through super and reaches onHandleIntent, which
		// returns without doing anything.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
} // end playlist manager
