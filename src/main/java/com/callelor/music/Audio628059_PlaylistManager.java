/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * to in-process receivers through LocalBroadcastManager. onHandleIntent picks a path by action.
 * LOAD reads a file through a PlaylistLoader and checks its age. EXPAND rebuilds the current
 * playlist from four string-array resources through a PlaylistBuilder and can then save it. SAVE
 * writes the current playlist to a file. The current playlist is a static field shared by all
 * instances, and every status change is written to SharedPreferences so that the static is*
 * helpers can read it through any ContextWrapper. CANCEL is handled in onStartCommand, on the
 * calling thread, by flagging the service and marking the active loader or builder cancelled.
 */
package com.callelor.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628059_PlaylistManager extends IntentService {
    /**
     * onHandleIntent dispatches on these actions, and onStartCommand intercepts CANCEL before the
     * intent is queued.
     */
    public static final String ACTION_CANCEL = "com.callelor.music.Audio628059.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.callelor.music.Audio628059.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.callelor.music.Audio628059.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.callelor.music.Audio628059.PlaylistManager.action.SAVE";
    /**
     * These are sent only through the local broadcast manager, each with category DEFAULT.
     */
    public static final String BROADCAST_ERROR = "com.callelor.music.Audio628059.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.callelor.music.Audio628059.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.callelor.music.Audio628059.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.callelor.music.Audio628059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.callelor.music.Audio628059.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys drop the Audio628059 segment that the actions carry, so a key cannot be built
     * from getActionPrefix.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.callelor.music.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.callelor.music.PlaylistManager.extra.FILES_RES_ID";
    /**
     * When this extra is absent, onHandleIntent uses one day (86400000 ms), while createLoadIntent
     * sets 0, which places no limit on age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.callelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.callelor.music.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.callelor.music.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.callelor.music.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.callelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * persistStatus writes the status name under STATUS in this preferences file, and readStatus
     * reads it back.
     */
    private static final String PREFS_NAME = "com.callelor.music.Audio628059.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";
    private static final String TAG = "Audio628059_PlaylistManager";
    /**
     * Static, so it outlives one service instance; it is replaced by a successful LOAD or EXPAND
     * and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread; nothing resets it,
     * so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running builder and loader are kept in fields so that onStartCommand and onDestroy can
     * cancel them from another thread. The loader field is reused for both reads and writes.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the persisted status, and error and not-loaded broadcasts send it as EXTRA_STATUS,
     * so it must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio628059_PlaylistManager() {
        super(TAG);
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio628059_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled, fails, is stale or throws, and sets the status to
     * match. It does not set currentPlaylist; onHandleIntent does that after checking for
     * cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            Playlist playlist = null;
            try {
                // The clock is read before open, so the age is measured from the start of the
                // call.
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                // A cancelled read returns null without changing the status; a failed one sets
                // ERROR_LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (!this.loader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000. A limit of
                // 86,400,000 accepts it, and a limit of 50,000 marks it STALE. When a limit is
                // set, a negative age (a timestamp in the future) also counts as stale.
                long playlistAge = now - this.loader.timestamp;
                // a non-positive maximum age accepts a playlist of any age
                if (maxPlaylistAge <= 0 || !(playlistAge < 0 || playlistAge > maxPlaylistAge)) {
                    // AudioService is told about the playlist before the broadcast that
                    // onHandleIntent sends later.
                    playlist = this.loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // Both catch paths reach this line with playlist still null.
            return playlist;
        }
        return null;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf round-trips the name() written by
     * persistStatus but throws IllegalArgumentException for any other string. Mode 0 is
     * MODE_PRIVATE.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, 0);
        return (prefs == null || !prefs.contains("STATUS")) ? status : PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Yields "com.callelor.music.Audio628059.PlaylistManager.", which prefixes the action and
     * broadcast constants but not the extras.
     */
    public static String getActionPrefix() {
        return "com.callelor.music.Audio628059" + ".PlaylistManager.";
    }

    /**
     * Replaces the playlist that SAVE and EXPAND will work from next.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it moves through SAVING to SAVED, or to ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the write so that onDestroy leaves this loader alone while it
        // writes.
        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces the loader field, so a later CANCEL targets this write.
        this.loader = new Playlist.PlaylistLoader(p);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, and in isSaving also as saving, because an expand can end by
     * saving.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The in-memory field is set first; commit then writes synchronously on the caller's thread,
     * so a readStatus call made afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS_KEY, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current status field, so every caller sets the failure
     * status first. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so none can run before onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled, which leaves an
        // in-progress write alone. Otherwise a running or pending loader or builder is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread while the worker may be busy, which is why cancellation is set here
     * and not in onHandleIntent. The CANCEL intent is still passed to super, so it is also queued
     * and reaches the empty branch in onHandleIntent. stopSelf leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * IntentService calls this on its worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist newPlaylist = null;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSeconds);
                    // Cancellation is checked before the null result, so a cancelled read is
                    // reported as a CANCELLED_LOADING error, not as not-loaded.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is set before the broadcast, so a receiver that
                            // calls getCurrentPlaylist sees the new playlist.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once here, so a concurrent setCurrentPlaylist cannot
                // change the playlist partway through the expand.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent, and that 0 is
                    // passed straight to getStringArray.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag extra is true and the filename is not empty. With a
                    // null filename and the flag true it is still true, and savePlaylist then
                    // fails with ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? false : true;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder gets the old id and name, then the author, url,
                                // description and artwork are copied across. Only the tracks come
                                // from the resources.
                                this.expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                                if (this.expander != null) {
                                    // The four arrays are passed to expand in this order: files,
                                    // titles, descriptions, track types.
                                    String[] files_array = resources.getStringArray(filesResID);
                                    String[] titles_array = resources.getStringArray(titlesResID);
                                    String[] descriptions_array = resources.getStringArray(descriptionsResID);
                                    String[] trackTypes_array = resources.getStringArray(trackTypesResID);
                                    this.expander.author = oldPlaylist.author;
                                    this.expander.url = oldPlaylist.url;
                                    this.expander.description = oldPlaylist.description;
                                    this.expander.artwork = oldPlaylist.artwork;
                                    newPlaylist = this.expander.expand(files_array, titles_array, descriptions_array, trackTypes_array).build();
                                }
                            }
                        }
                    }
                    // Cancellation takes priority over a null result, giving CANCELLED_EXPANDING
                    // rather than ERROR_EXPANDING.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced before the broadcast, so receivers read
                            // the expanded playlist.
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The status then moves from EXPANDED to SAVING and ends as SAVED or
                        // ERROR_SAVING, using the filename from this intent.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist decides the final status; a null currentPlaylist or a missing
                // filename turns SAVING into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
}
