/*
 * Runs playlist jobs (load from a file, expand the current playlist from string-array resources,
 * save it to a file) one at a time on the IntentService worker thread, and reports each outcome as
 * a local broadcast. Each step records a PlaylistStatus through setStatus, which keeps it in a
 * volatile field and commits it to shared preferences, so the static helpers can read progress
 * without a service instance. The loaded or expanded playlist is kept in a static field that
 * outlives any one service instance, and SAVE and EXPAND work from it. A CANCEL intent is acted on
 * in onStartCommand on the main thread, setting flags and loader or builder state that the worker
 * checks after each step.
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

/**
 * {@link IntentService} that loads, expands and saves playlists on a separate handler thread
 * and reports the results through local broadcasts.
 */
public class Audio628068_PlaylistManager extends IntentService {
    /**
     * The action and broadcast names share the prefix that getPrefix returns, followed by
     * "action." or "broadcast.".
     */
    static final String ACTION_ = "com.callelor.music.Audio628068.PlaylistManager.action.";
    static final String ACTION_LOAD = ACTION_ + "LOAD";
    private static final String ACTION_SAVE = ACTION_ + "SAVE";
    private static final String ACTION_EXPAND = ACTION_ + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_ + "CANCEL";
    private static final String BROADCAST_ = "com.callelor.music.Audio628068.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_ + "ERROR";

    private static final String EXTRA_ = "com.callelor.music.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_ + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_ + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_ + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_ + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_ + "PLAYLIST_ID";

    private static final String PREFS_NAME = "com.callelor.music.Audio628068.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError and the not-loaded broadcast send its current name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and checked by the worker; no shown code clears it
     * within an instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it survives from one service instance to the next for as long as the process
     * lives; LOAD and EXPAND replace it, while SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by each load and each save, so onDestroy and a CANCEL intent act on whichever job
     * ran most recently.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio628068_PlaylistManager() {
        super("Audio628068_PlaylistManager");
    }

    /**
     * Creates an {@link Intent} for loading a playlist asynchronously.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio628068_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero turns off the age check in loadPlaylist, so these intents never
        // get the one-day default from onHandleIntent.
        long maxAgeMillisecs = 0L;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return intent;
    }

    /**
     * @param filename Name of the file to read the playlist from.
     * @param maxAgeMillisecs Maximum age of the stored data; zero or less accepts any age.
     * @return A Playlist object, or null if not found, corrupt, or too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) { return null; }

        try {
            // The clock is read before opening, so time spent opening does not count toward the
            // data's age.
            long timeNow = System.currentTimeMillis();
            loader.open(this, filename);
            // Returns null when the load is cancelled, leaving the status unchanged, or has failed,
            // as with an empty file, which sets ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed())
            {
                if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // A negative age means the stored timestamp lies in the future, and such data is also
            // treated as stale when an age limit applies.
            long dataAgeMillisecs = timeNow - loader.timestamp;
            // Example with the one-day default of 86,400,000 ms: data written 90,000,000 ms ago is
            // STALE, while data written 3,600,000 ms ago is read.
            if (maxAgeMillisecs > 0L && (dataAgeMillisecs < 0 || dataAgeMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            } else {
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent stores the playlist in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers can
            // tell the two apart.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the current playlist manager status from shared preferences.
     * @param context Context to use for finding the shared prefs.
     * @return The status, or {@link PlaylistStatus#UNKNOWN} if the status was never saved, or if
     * the shared prefs are unreadable.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus manager = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE, the same file and mode that persistStatus writes to.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null && settings.contains(PREF_STATUS)) {
            // The stored string must be the name of a PlaylistStatus constant, as persistStatus
            // writes it, because valueOf throws IllegalArgumentException for any other string.
            manager = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return manager;
    }

    /**
     * The same text as PREFS_NAME with a trailing dot, and the prefix of the action and broadcast
     * names.
     */
    public static String getPrefix() {
        return "com.callelor.music.Audio628068.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later SAVE or EXPAND intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename is reported in the same way as a missing playlist; with a null
        // filename the error broadcast carries no filename extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the given playlist for writing, and setting SAVING beforehand stops
        // onDestroy from cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);

        try {
            if (loader != null) {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated before the preference write, so a broadcast sent right after this
        // call carries the new status.
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String preferenceName, PlaylistStatus preferenceValue) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings == null) { return; }
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) { return; }
        editor.putString(preferenceName, preferenceValue.name());
        // commit writes synchronously on the worker thread, so readStatus in other components sees
        // the new value once this returns.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers call setStatus first, so the error broadcast carries the failure status, for
        // example ERROR_SAVING or CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return The current playlist or <code>null</code> if unknown or not yet loaded.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * The three static checks read the persisted status rather than the field, so they work from
     * any component without a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper relies on this manager, so no intent can be handled before
        // onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a busy loader unless a save is in progress.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            // The loader is cancelled by setting its state directly.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and sends no broadcast.
        if (intent == null) { return; }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Load a playlist from a file.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60L*60L*24L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a playlist that loaded before the
                // cancel arrived is still reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before it is broadcast, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expand the current playlist with the tracks given by resource arrays.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Captured at the start, so the expansion starts from the playlist that was current
            // when this intent began.
            Playlist oldPlaylist = currentPlaylist;

            if (oldPlaylist != null) {
                String oldPlaylistId = oldPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename also reads the flag, since "".equals(null) is false; a later
                // save then fails with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder receives the old id and name, and the copied version,
                        // created, source and modified fields, so the expanded playlist keeps its
                        // identity.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            // All four array ids must be given: a missing extra reads as 0, and
                            // getStringArray throws Resources.NotFoundException for an unknown id.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.version = oldPlaylist.version;
                            expander.created = oldPlaylist.created;
                            expander.source = oldPlaylist.source;
                            expander.modified = oldPlaylist.modified;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrived during expand or build wins over a built playlist, as in
                // the load branch.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving after expansion runs on the same worker call and moves the status on
                    // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else {
                // No current playlist exists, so the error broadcast carries neither a filename
                // nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Save the current playlist to a file.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the static current playlist, which is null if nothing was loaded, expanded or
            // set, and savePlaylist reports that as ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is done in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so a cancel
                // takes effect during the running job instead of waiting behind it in the queue.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any loader or builder that is still
                // busy.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued to the worker, where onHandleIntent takes no action on
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
