/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting each outcome as a local broadcast and writing the current status to shared preferences
 * so other components can poll it through the static getStatus, isLoading, isExpanding and
 * isSaving helpers. LOAD reads a file through Playlist.PlaylistLoader, stores the result in the
 * static lastPlaylist and hands it to AudioService. EXPAND builds a new playlist from lastPlaylist
 * plus four string-array resources and can chain a save, while SAVE writes lastPlaylist. CANCEL is
 * handled in onStartCommand on the main thread, flagging the loader and expander that the worker
 * thread checks after each step.
 */
package com.callelor.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio628065_PlaylistManager extends IntentService {
    /**
     * Created in onCreate, so it exists before any intent reaches onHandleIntent; every broadcast
     * method dereferences it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * setStatus keeps the persisted copy in step with it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand, on the main thread, marks as cancelled the loader or
     * builder the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and not cleared in this class, so once set, any LOAD or EXPAND
     * later handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; set by a successful LOAD or EXPAND or by
     * setLastPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist lastPlaylist;
    
    public Audio628065_PlaylistManager() {
        super("Audio628065_PlaylistManager");
    }
    
    /**
     * Builds a LOAD intent for startService; a max age of 0 makes loadPlaylist skip its staleness
     * test, which only applies when the age limit is above zero, whereas an intent lacking the
     * extra gets the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        final Intent i = new Intent("com.callelor.music.Audio628065.PlaylistManager.action.LOAD", null, ctx,
                Audio628065_PlaylistManager.class);
        i.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.callelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // Always load
        return i;
    }

    /**
     * Returns a playlist only on the FRESH path, which also notifies AudioService; on
     * cancellation, failure, staleness or a missing file it returns null with status describing
     * why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(loader != null) {
            try {
                // Taken before opening, so time spent in open does not count towards the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled load returns without a status change, leaving LOADING for
                // onHandleIntent to replace with CANCELLED_LOADING.
                if(loader.isCancelled() || loader.hasFailed()) {
                    if(!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                else {
                    // Example: a timestamp 90,000,000 ms before now with the default limit of
                    // 86,400,000 ms gives STALE and nothing is read; a timestamp in the future
                    // makes age negative and is also treated as stale.
                    final long age = now - loader.timestamp;
                    if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(final FileNotFoundException e) {
                // This catch must precede the IOException one because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Reads the persisted status, so any component with a ContextWrapper can query it even when
     * the service is not running; UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(
                "com.callelor.music.Audio628065.PlaylistManager", 0);
        if(prefs != null) {
            if(prefs.contains("STATUS")) {
                // Enum valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus constant name.
                s = PlaylistStatus.valueOf(prefs.getString("STATUS", 
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }
    
    public static String getActionPrefix() {
        // The action and broadcast strings start with this. Extra keys use the different
        // "com.callelor.music.PlaylistManager.extra." prefix.
        return "com.callelor.music.Audio628065.PlaylistManager.";
    }
    
    /**
     * Lets other code choose the playlist that a later EXPAND uses as its base or a later SAVE
     * writes.
     */
    static void setLastPlaylist(final Playlist p) {
        lastPlaylist = p;
    }
    
    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; broadcastError
     * then omits the filename extra when it is null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field, but onDestroy leaves it alone while status is SAVING, so a write
            // in progress is not cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch(final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Every status change is persisted immediately, so getStatus in another component sees it as
     * soon as this returns.
     */
    private void setStatus(final PlaylistStatus s) {
        status = s;
        putStatus("STATUS", status);
    }

    private void broadcastSaved(final String filename) {
        final Intent i = new Intent();
        i.setAction("com.callelor.music.Audio628065.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(i);
    }
    
    private void putStatus(final String key, final PlaylistStatus s) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.callelor.music.Audio628065.PlaylistManager", 0);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, s.name());
                // commit writes synchronously; that blocking happens on the worker thread, not the
                // main thread.
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the current status name, so callers must set the failure status first for receivers to
     * learn which error occurred.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent i = new Intent();
        i.setAction("com.callelor.music.Audio628065.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.callelor.music.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            i.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            i.putExtra("com.callelor.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
     * save.
     */
    static boolean isLoading(final ContextWrapper ctx) {
        final PlaylistStatus s = getStatus(ctx);
        return s == PlaylistStatus.LOADING
                || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper ctx) {
        final PlaylistStatus s = getStatus(ctx);
        return s == PlaylistStatus.SAVING 
                || s == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Outstanding loads are marked cancelled and expansion is cancelled, but a loader used for
        // saving is spared while status is SAVING.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread one intent at a time, so LOAD, EXPAND and SAVE
     * never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if("com.callelor.music.Audio628065.PlaylistManager.action.LOAD".equals(action)) {
                // Set before validation so that pollers see work in progress even if the filename
                // then turns out to be invalid.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.callelor.music.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms is 24 hours, used when the intent carries no age
                // limit.
                final long maxAge = intent.getLongExtra("com.callelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading because a CANCEL can arrive mid-load from the main
                    // thread; cancellation outranks any result, even a loaded playlist.
                    if(cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist == null) {
                        // not loaded
                        final Intent i = new Intent();
                        i.setAction("com.callelor.music.Audio628065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.callelor.music.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(i);
                    }
                    else {
                        // loaded
                        if(playlist != null) {
                            final Intent i = new Intent();
                            i.setAction("com.callelor.music.Audio628065.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call getLastPlaylist
                            // get the newly loaded playlist.
                            lastPlaylist = playlist;
                            i.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("com.callelor.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                    }
                }
            }
            else if("com.callelor.music.Audio628065.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so that setLastPlaylist or another assignment cannot swap
                // the base out mid-expansion.
                final Playlist baseList = lastPlaylist;
                if(baseList != null) {
                    final String id = baseList.id;
                    Playlist expandedList = null;
                    // All four resource ids are required; a missing extra leaves 0, which is not a
                    // valid resource id for getStringArray.
                    final int filesResId = intent.getIntExtra("com.callelor.music.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.callelor.music.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.callelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.callelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.callelor.music.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a null filename still enables the save, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean willSaveAfter = (!"".equals(filename) && intent.getBooleanExtra(
                            "com.callelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A cancel that is already pending stops the expansion before any resources
                    // are read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseList.id);
                        return;
                    }
                    else {
                        if(baseList == null || getResources() == null) {
                            expandedList = null;
                        }
                        else {
                            expander = new Playlist.PlaylistBuilder(baseList.id, baseList.name);
                            if(expander != null) {
                                final String[] f = getResources().getStringArray(filesResId);
                                final String[] t = getResources().getStringArray(titlesResId);
                                final String[] d = getResources().getStringArray(descriptionsResId);
                                final String[] y = getResources().getStringArray(trackTypesResId);
                                // Carries the base playlist's metadata over so the expanded
                                // playlist keeps the same name, description, author and version.
                                expander.name = baseList.name;
                                expander.description = baseList.description;
                                expander.author = baseList.author;
                                expander.version = baseList.version;
                                expandedList = expander.expand(f, t, d, y).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand or build is reported as
                    // CANCELLED_EXPANDING, and the result is dropped.
                    if(expander == null || !expander.isCancelled()) {
                        if(expandedList == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                        else {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedList);
                            if(expandedList != null) {
                                // broadcast
                                final Intent i = new Intent();
                                i.setAction("com.callelor.music.Audio628065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the optional save, so savePlaylist below writes
                                // the expanded list rather than the base.
                                lastPlaylist = expandedList;
                                i.putExtra("com.callelor.music.PlaylistManager.extra.PLAYLIST_ID", expandedList.id);
                                broadcaster.sendBroadcast(i);
                            }
                            // Saving moves status on from EXPANDED to SAVING and then SAVED or
                            // ERROR_SAVING, with its own broadcast.
                            if(willSaveAfter) {
                                savePlaylist(expandedList, filename);
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    // With no base playlist there is no id to report, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if("com.callelor.music.Audio628065.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.callelor.music.PlaylistManager.extra.FILENAME");
                // Writes whatever lastPlaylist currently holds, whether it came from LOAD, EXPAND
                // or setLastPlaylist.
                savePlaylist(lastPlaylist, filename);
            }
            else if("com.callelor.music.Audio628065.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand takes care of this
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as the intent arrives, before it joins the queue, so
        // cancellation takes effect during the running job instead of after it.
        if(intent != null && "com.callelor.music.Audio628065.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, which is why onHandleIntent has an
        // empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
