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
 * An {@link IntentService} subclass that manages
 * {@link Playlist} loading, saving and expansion.
 * Results are reported asynchronously via local broadcasts.
 * The client wakes the service up via a new Intent, often including
 * the filename to load/save, then the service runs in the background.
 * Note: The instance of the active {@link Playlist} is stored statically
 * in the {@link Audio628072_PlaylistManager}, so any interested client can
 * access the status and the playlist when needed.
 * <p>Broadcasts are sent by the Audio628072_PlaylistManager in two
 * cases - when operations are completed successfully and
 * when there is an error. The broadcast actions are stored in the
 * Audio628072_PlaylistManager as constants, to be used in IntentFilters.
 * The Intents are broadcast through a {@link LocalBroadcastManager},
 * so a locally registered receiver is needed to receive them.</p>
 *
 * @see Playlist
 * @see PlaylistStatus
 */
public class Audio628072_PlaylistManager extends IntentService {

    /**
     * The prefix of the action names of this service
     */
    private final static String actionPrefix = "com.callelor.music.Audio628072.PlaylistManager.";

    // intent action names
    static final String ACTION_LOAD = "com.callelor.music.Audio628072.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.callelor.music.Audio628072.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.callelor.music.Audio628072.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.callelor.music.Audio628072.PlaylistManager.action.CANCEL";

    static final String ACTION_ERROR = "com.callelor.music.Audio628072.PlaylistManager.broadcast.ERROR";

    static final String ACTION_PLAYLIST_LOADED = "com.callelor.music.Audio628072.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.callelor.music.Audio628072.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.callelor.music.Audio628072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = "com.callelor.music.Audio628072.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String EXTRA_FILENAME = "com.callelor.music.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.callelor.music.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.callelor.music.PlaylistManager.extra.STATUS";

    // the following extras are for the intent to expand a Playlist
    static final String EXTRA_TITLES_RES_ID = "com.callelor.music.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_FILES_RES_ID = "com.callelor.music.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.callelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.callelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // name of the SharedPreferences of this class
    static final String PREFS_NAME = "com.callelor.music.Audio628072.PlaylistManager";

    // keys for the SharedPreferences of this class
    static final String SPK_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read and change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    /**
     * The current (and only) Playlist managed by the
     * {@link Audio628072_PlaylistManager} service.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an Audio628072_PlaylistManager.
     */
    public Audio628072_PlaylistManager() {
        // The name is used for the worker thread of the IntentService.
        super("Audio628072_PlaylistManager");
    }


    /**
     * Creates an Intent which makes this service load the playlist
     * from the given file regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio628072_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Loads the playlist from the given file, if the file is not older
     * than the given maximum age. The age is measured relative to the
     * time stored in the playlist file. If the maxAge is less than or
     * equal to zero, the playlist is loaded regardless of its age.
     *
     * @param filename String representing the file to load the playlist from.
     * @param maxAge The maximum age of the file in milliseconds to load it.
     *               If the maxAge is less than or equal to zero, the
     *               file is loaded regardless of its age.
     * @return The loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist list = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return list;
        }
        try {
            // The time is taken before opening, so age is measured from the start of the request.
            long time = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                // don't load - loading was cancelled or failed
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return list;
            }
            long age = time - loader.timestamp;
            // A maxAge of zero or less loads regardless of age. A timestamp in the future
            // (negative age) counts as stale. With maxAge 86400000 (24 hours), a file stamped 25
            // hours ago has age 90000000, which is over the limit, so it is STALE and not read.
            if ((maxAge > 0l) && (age < 0 || age > maxAge)) {
                // playlist otherwise too old to load
                setStatus(PlaylistStatus.STALE);
                return list;
            }
            list = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new playlist before the LOADED broadcast goes out.
            AudioService.onPlaylistLoaded(list);
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return list;
    }


    /**
     * Tries to read the current status for the Audio628072_PlaylistManager.
     * If the context does not contain any cached status information
     * the default "UNKNOWN" status will be returned.
     *
     * @param context The context in which to do the reading.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences cache;
        cache = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (cache != null && cache.contains(SPK_STATUS)) {
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(cache.getString(
                    SPK_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Helper method which tells you whether the service
     * is expanding a {@link Playlist}. The status is read
     * from the given {@link Context}.
     *
     * @param context The current context for which to read the status.
     * @return A boolean saying whether the {@link Playlist} is expanding or not.
     */
    static boolean isExpanding(ContextWrapper context) {
        // see whether status is expanding
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper method which tells you whether the service
     * is loading a {@link Playlist}. It checks whether
     * the status is loading or expanding.
     *
     * @param context The current context for which to read the status.
     * @return A boolean saying whether the {@link Playlist} is loading.
     */
    static boolean isLoading(ContextWrapper context) {
        // see whether status is loading or expanding
        PlaylistStatus s = readStatus(context);
        // An expansion counts as loading, so callers wait for either one.
        return (s == PlaylistStatus.LOADING
                || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Helper method which tells you whether the service
     * is saving a {@link Playlist}. It checks whether
     * the status is saving or expanding.
     *
     * @param context The current context for which to read the status.
     * @return A boolean saying whether the {@link Playlist} is saving.
     */
    static boolean isSaving(ContextWrapper context) {
        // see whether status is saving or expanding
        PlaylistStatus s = readStatus(context);
        // An expansion counts as saving, since it may save afterwards.
        return (s == PlaylistStatus.SAVING
                || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the active {@link Playlist}.
     *
     * @param list The {@link Playlist} to make the active one.
     */
    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    /**
     * Returns the active {@link Playlist}.
     *
     * @return The current and only {@link Playlist}. It may be null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress its loader is left uncancelled when the service is
        // destroyed.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent because onHandleIntent runs
            // queued intents one at a time on a worker thread, so a cancel queued behind a running
            // load or expand would only be seen after that work ended. This runs on the main
            // thread while the worker may still be busy.
            if (ACTION_CANCEL.equals(action)) {
                // This flag is set here only and is not cleared in this class, so later loads and
                // expands handled by the same service instance report cancellation.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, so it later reaches onHandleIntent,
        // where it has no further effect.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores the status of the Audio628072_PlaylistManager in its
     * {@link SharedPreferences}, so it can be recalled by clients
     * when needed.
     *
     * @param status The new status to be saved.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SPK_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus called from another component right
                // after sees the new status.
                editor.commit();
            }
        }
    }

    /**
     * Handles the incoming load, expand and save Intents.
     * The Intents are queued and handled one at a time, and the results
     * are broadcast through a {@link LocalBroadcastManager} as one of:
     * <ul>
     * <li>{@link #ACTION_PLAYLIST_LOADED}</li>
     * <li>{@link #ACTION_PLAYLIST_NOT_LOADED}</li>
     * <li>{@link #ACTION_PLAYLIST_EXPANDED}</li>
     * <li>{@link #ACTION_PLAYLIST_SAVED}</li>
     * <li>{@link #ACTION_ERROR}</li>
     * </ul>
     *
     * @param intent Intent giving the command to the Audio628072_PlaylistManager
     *               for the operation to perform.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is stored in SharedPreferences so other components can see it through
                // isLoading without binding to the service.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                // Without the extra, the maximum age is 86400000 ms, which is 24 hours.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
                Playlist list = null;
                // A null or empty filename is reported as ERROR_LOADING with no attempt to open a
                // file.
                if (filename != null && !"".equals(filename)) {
                    list = loadPlaylist(filename, maxAge);
                } else {
                    // don't know what file to load from
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist returns null on cancellation without setting a status, so this
                // check turns that null into CANCELLED_LOADING instead of NOT_LOADED. A cancelled
                // earlier expander also makes this load report cancellation.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // playlist cancelled or being cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) goes along
                // as EXTRA_STATUS.
                if (list == null) {
                    // failure loading for some reason
                    broadcastResult(ACTION_PLAYLIST_NOT_LOADED,
                            filename, null);
                } else {
                    broadcastResult(ACTION_PLAYLIST_LOADED,
                            filename, list);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // expand the current playlist only; the filename
                // is only used for saving afterwards
                final Playlist pPlaylist = currentPlaylist;
                if (pPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = pPlaylist.id;
                // A missing extra gives id 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                // A null filename passes this check. savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)
                        && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist list = null;
                // When a cancel arrived before this intent was handled, no expander is created for
                // it.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pPlaylist.id);
                    return;
                } else {
                    // first create a PlaylistBuilder to expand it
                    if (pPlaylist != null) {
                        Resources resources = super.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(
                                    pPlaylist.id,
                                    pPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(
                                        filesResId);
                                String[] titles = resources.getStringArray(
                                        titlesResId);
                                String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                String[] trackTypes = resources.getStringArray(
                                        trackTypesResId);
                                // The source playlist's id, prefix, suffix and format are
                                // copied so the expanded entries are named like the source.
                                expander.id = pPlaylist.id;
                                expander.prefix = pPlaylist.prefix;
                                expander.suffix = pPlaylist.suffix;
                                expander.format = pPlaylist.format;
                                // then start expanding the files
                                list = expander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes)
                                        .build();
                            }
                        }
                    }
                }
                // The expander's own cancel state takes priority over a produced list.
                if (expander != null && expander.isCancelled()) {
                    // expansion cancelled or being cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (list != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(list);
                    // broadcastResult makes the expanded list the current playlist. It runs before
                    // the save, so PLAYLIST_EXPANDED is always sent before PLAYLIST_SAVED or the
                    // save error.
                    broadcastResult(ACTION_PLAYLIST_EXPANDED, null, list);
                    if (saveAfterExpanding) {
                        savePlaylist(list, filename);
                    }
                } else {
                    // failure expanding for some reason
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saving always writes the current playlist. If none is set, savePlaylist reports
                // ERROR_SAVING.
                Playlist list = currentPlaylist;
                String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                savePlaylist(list, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist list, String filename) {
        boolean ok = (list != null && filename != null
                && !"".equals(filename));
        if (ok) {
            // Set again because the expand path arrives here with status EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced, so cancel and onDestroy act on this saving loader, not
            // on an earlier loading one.
            loader = new Playlist.PlaylistLoader(list);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for a null list or empty filename and after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the result of the Intent call handled
     * by the Audio628072_PlaylistManager. This is sent
     * using a {@link LocalBroadcastManager}.
     * Without a playlist the current status is sent along; with a playlist
     * it becomes the current playlist and its id is sent along.
     *
     * @param action The result action, one of {@link #ACTION_PLAYLIST_NOT_LOADED},
     *               {@link #ACTION_PLAYLIST_LOADED} or {@link #ACTION_PLAYLIST_EXPANDED}.
     *               May not be null.
     * @param filename Filename used in the handled intent, or null to leave it out.
     * @param list The resulting playlist, or null if there is none.
     */
    private void broadcastResult(String action, String filename, Playlist list) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (list == null) {
            // The status is sent only when there is no playlist; with a playlist the receiver gets
            // its id instead.
            intent.putExtra(EXTRA_STATUS, status.name());
        }
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (list != null) {
            // Broadcasting a result with a playlist also replaces the static current playlist.
            currentPlaylist = list;
            intent.putExtra(EXTRA_PLAYLIST_ID, list.id);
        }
        // broadcast only to the local context
        broadcastManager.sendBroadcast(
                intent);
    }

    /**
     * Broadcasts the error result of the Intent call handled
     * by the Audio628072_PlaylistManager. This is sent
     * using a LocalBroadcastManager. The current status is used,
     * and this should be set in the method which called this error
     * broadcast.
     *
     * @param filename Filename used in an intent which caused
     *                 this error, if any.
     * @param playlistId playlist Id of the {@link Playlist} used in an intent
     *                   which caused this error, if any.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
