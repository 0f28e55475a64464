/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, storing each
 * step's status in shared preferences and reporting each outcome through local broadcasts.
 * onHandleIntent dispatches on the action: LOAD reads a file through PlaylistLoader under an age
 * limit, EXPAND rebuilds the static current playlist from four string-array resources through
 * PlaylistBuilder and may then save it, and SAVE writes the current playlist. CANCEL is acted on
 * in onStartCommand on the main thread, which sets flags and cancels the in-flight loader or
 * builder that the worker checks once a step returns. The static currentPlaylist and the stored
 * status are shared with other components through the static accessors.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628062_PlaylistManager extends IntentService {

    /**
     * Read on the main thread in onDestroy and on the worker by broadcastError. setStatus keeps it
     * in step with the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance. EXPAND and SAVE read it, and a successful LOAD
     * or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand on the main thread and read by the worker. volatile makes that
     * write visible to the worker.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader the current job created, for reading or writing, so that
     * onStartCommand and onDestroy can mark it cancelled.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder builder;


    public Audio628062_PlaylistManager() {
        super("Audio628062_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age. If the extra is left out,
     * onHandleIntent applies a one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent("com.callelor.music.Audio628062.PlaylistManager.action.LOAD", null, context, Audio628062_PlaylistManager.class);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;

    }

    /**
     * Returns null when the loader is cancelled or fails, when the file is missing or unreadable,
     * or when the playlist is stale. After a cancel the status stays LOADING; a failure sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist result = null;

        loader = new PlaylistLoader();
        if (loader != null) {

            try {

                // The time is taken before the file is opened, so the time spent opening is not
                // counted in the age.
                long currentTime = System.currentTimeMillis();

                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }

                // A non-positive maximum age accepts a playlist of any age
                long age = currentTime - loader.timestamp;
                // Example: timestamp 1000 and current time 5000 give an age of 4000, which the
                // one-day default accepts. A max age of 3000 rejects it as STALE. A timestamp in
                // the future gives a negative age, which is rejected unless maxAge is 0 or less.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {

                    // If readPlaylist throws, the IOException handler below sets ERROR_LOADING.
                    // FRESH is set only after the read returns. AudioService gets the playlist
                    // before onHandleIntent checks for cancellation or publishes it.
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(result);

                } else {
                    setStatus(PlaylistStatus.STALE);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its handler must come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return result;

    }

    /**
     * Matches the prefix of the action and broadcast names, but not of the extra keys, which leave
     * out Audio628062.
     */
    public static String getPrefix() {
        return "com.callelor.music.Audio628062.PlaylistManager.";
    }

    /**
     * Reads the same preferences file that saveStatus writes. Returns UNKNOWN when no status has
     * been stored. valueOf throws IllegalArgumentException if the stored text is not a constant
     * name.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper wrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = wrapper.getSharedPreferences("com.callelor.music.Audio628062.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String temp = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(temp);
            }
        }

        return status;

    }

    /**
     * Replaces the shared playlist that the next EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast. On success the early return skips that error path. An IOException falls through
     * to it. The writing loader is stored in the loader field, and onDestroy leaves it alone while
     * the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * Each change is stored as well as kept in the field, so the static isLoading, isBusy and
     * isExpanding queries see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {

        Intent saveIntent = new Intent();
        saveIntent.setAction("com.callelor.music.Audio628062.PlaylistManager.broadcast.PLAYLIST_SAVED");
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(saveIntent);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * commit writes synchronously on the calling worker thread, so the stored status is current
     * when setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.callelor.music.Audio628062.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the status field as it stands, so callers set the failure status before calling. The
     * filename and id extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent errorIntent = new Intent();
        errorIntent.setAction("com.callelor.music.Audio628062.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.callelor.music.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.callelor.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);

    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getSavedStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getSavedStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * LOADING does not count as busy here.
     */
    static boolean isBusy(ContextWrapper wrapper) {
        PlaylistStatus status = getSavedStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast method finds the manager
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing while SAVING is not marked cancelled. An active builder is
        // cancelled in any case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if ("com.callelor.music.Audio628062.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so even a bad request briefly
                // shows as loading.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.callelor.music.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.callelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation overrides the result. A playlist read just before a cancel is
                    // dropped, and its FRESH status is replaced by CANCELLED_LOADING, even though
                    // AudioService has already received it.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else {
                        if (playlist == null) {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.callelor.music.Audio628062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                            // or ERROR_LOADING.
                            notLoadedIntent.putExtra("com.callelor.music.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        } else {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.callelor.music.Audio628062.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist changes only when a load succeeds and was
                                // not cancelled.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("com.callelor.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        return;
                    }
                }

            } else if ("com.callelor.music.Audio628062.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = oldPlaylist.id;

                // Each id defaults to 0. getStringArray below throws Resources.NotFoundException
                // for an id that does not exist, and nothing here catches it, so each extra must
                // name a real array resource.
                final int filesResId = intent.getIntExtra("com.callelor.music.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.callelor.music.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.callelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.callelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.callelor.music.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty check. If saving is requested, savePlaylist
                // then rejects the null filename with ERROR_SAVING.
                boolean save = (!"".equals(filename)) && intent.getBooleanExtra("com.callelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist newPlaylist = null;
                Resources resources;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;

                } else if (oldPlaylist != null && (resources = getResources()) != null) {
                    // The new builder keeps the old id and name. The four fields copied below
                    // carry the rest of the old playlist's settings into the expanded one.
                    builder = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                    if (builder != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        builder.playlistUrl = oldPlaylist.playlistUrl;
                        builder.form = oldPlaylist.form;
                        builder.userAgent = oldPlaylist.userAgent;
                        builder.matcherText = oldPlaylist.matcherText;
                        newPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
                    }
                }

                // A cancelled builder is reported as a cancellation before the null result is
                // treated as an error.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (newPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the new playlist before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.callelor.music.Audio628062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        expandedIntent.putExtra("com.callelor.music.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // savePlaylist overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING,
                    // so after an expand and save the stored status describes the save.
                    if (save) {
                        savePlaylist(newPlaylist, filename);
                    }
                }

            } else if ("com.callelor.music.Audio628062.PlaylistManager.action.SAVE".equals(action)) {

                // A SAVE with no current playlist ends in ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.callelor.music.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);

            } else if ("com.callelor.music.Audio628062.PlaylistManager.action.CANCEL".equals(action)) {

                // Cancellation is handled in onStartCommand()

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if ("com.callelor.music.Audio628062.PlaylistManager.action.CANCEL".equals(action)) {

                // IntentService handles intents one at a time on its worker, so a CANCEL queued
                // behind a running job would arrive only after that job ends. Setting the flags
                // here, on the main thread, lets the running job see them while it is still in
                // progress.
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the loader and builder cancellation
                // checks.
                stopSelf();

            }

        }

        // super still queues the CANCEL intent, which onHandleIntent receives and ignores.
        return super.onStartCommand(intent, flags, startId);

    }

}
