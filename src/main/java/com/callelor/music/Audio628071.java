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
 * The activity is its own click listener for the control buttons and the adapter's item click and
 * context menu listener, so a row tap reaches onItemClick and a long press reaches
 * onCreateItemContextMenu.
 */
public class Audio628071 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Set as the id of every playlist this screen builds, both in onCreate from resources and in
     * expandPlaylist, so the two paths give playlists with one id.
     */
    static final String PLAYLIST_ID = "Audio628071/playlist_1074575_794668_628071";

    /**
     * Walks the playlist off the main thread and reconciles each cache entry in audioCacheService
     * with the files on disk and, when the player is bound, with the player's state, returning
     * whether any entry changed so onPostExecute can redraw. It dereferences its activity field
     * without a check, so that field must be set before execute; onStop cancels the task held in
     * cacheTask.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The enclosing screen whose playlist, services and list view the task reads and updates.
         */
        Audio628071 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // With no playlist or no bound cache service, the loop is skipped and false comes
            // back, so onPostExecute redraws nothing.
            if (playlist != null && activity.audioCacheService != null) {
                boolean wifi = NetworkState.isAvailable();
                boolean connected = NetworkState.isAvailable();
                // With the player bound, the loop also moves the current item's cache state to
                // match playback; without it, the else branch only settles locks and downloaded
                // entries.
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty()
                    // and samePlaylist is false, so the current-item step further down never runs
                    // for this list.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before every item, so a cancel from onStop ends the
                    // walk after the item in progress.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A locked entry stays locked only while its cached file can be
                                // confirmed on disk; otherwise it is unlocked and counted as a
                                // change.
                                if (cacheItem.locked) {
                                    if (!(wifi && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setLocked(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setLocked(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only while connected, and only
                                // for remote items that are not live streams.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's cache state mirrors the player: STREAMING when
                            // playing a stream, PLAYING when playing a local or cached file,
                            // PAUSED when paused.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused (for example stopped or
                                    // preparing) leaves the entry as it was, and continue skips
                                    // the change flag.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the lock rules above are applied; the state matching
                    // for queued, playing and current items is left out.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.locked) {
                                    // A locked entry whose file is present needs no change, so
                                    // continue skips setting changed.
                                    if (wifi && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setLocked(uri, false);
                                } else {
                                    // Unlocked entries that are not DOWNLOADED are left alone
                                    // here, including queued ones, which only start downloading
                                    // when the player is bound.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setLocked(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The primitive result is boxed to a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // A redraw happens only when the task was not cancelled, some entry changed and the
            // list view exists; notifyDataSetChanged rebinds every row so cache badges pick up the
            // new states.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for both of SetRingtoneService's result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.callelor.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.callelor.music.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the results of LOAD, EXPAND and SAVE requests sent to Audio628071_PlaylistManager;
     * the new playlist is read from the manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // attach turns false when no service is bound or the service holds a different
            // playlist, so a load never takes over playback of another list; a service with no
            // playlist at all still gets this one.
            boolean attach = true;
            if ("com.callelor.music.Audio628071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attach = false;
                }
                // The modes are read before the playlist field is replaced, because getRepeatMode
                // and getShuffleMode fall back to the current playlist's modes when no preferences
                // are available.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio628071_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the screen as it was.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track is carried into the loaded list before
                    // refreshPlaylistView draws it, so the highlighted row matches what is
                    // playing.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Writes the loaded list back through the manager, which answers with
                    // PLAYLIST_SAVED.
                    savePlaylist();
                    if (attach) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // updateSeekBar never starts blinking, so a paused service on this list
                    // restarts it here.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.callelor.music.Audio628071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is rebuilt from the resource
                // arrays instead, and PLAYLIST_EXPANDED follows.
                expandPlaylist();
                return;
            }
            // Same steps as PLAYLIST_LOADED without the save, since the expand request itself asks
            // for SAVE_AFTER_EXPANDING; the refresh animation stops even when no playlist came
            // back.
            if ("com.callelor.music.Audio628071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attach = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio628071_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (attach) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.callelor.music.Audio628071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.callelor.music.Audio628071.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.callelor.music.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra holds a PlaylistStatus constant name; only ERROR_EXPANDING
                    // has an effect, stopping the refresh animation that expandPlaylist started.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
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
     * Turns the player's broadcasts into control updates, but returns at once unless the service
     * plays this screen's playlist, so another screen's playback never drives these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.callelor.music.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.callelor.music.extra.STATE");
                intent.getIntExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
                // The STATE extra names an AudioService.PlaybackState constant; each state sets
                // the play or pause button and the blinking, then all rows are redrawn.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the seek bar and
                        // time to zero, so the controls reflect the track about to start.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked, except when it already holds the no-track
                        // text, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing reloads duration, position and title through updateSeekBar,
                        // which also starts the one-second progress poll.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change rebinds all rows, so the row of the current track shows its
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.callelor.music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's maximum, which
                    // updateSeekBar sets from getDuration, and it is also formatted for the
                    // current time label.
                    int position = intent.getIntExtra("com.callelor.music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.callelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.callelor.music.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string; a real text is blanked when
                // the service is stopped and the title is not already that placeholder.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.callelor.music.broadcast.TRACK_CHANGED".equals(action)
                    && "com.callelor.music.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing message leaves the title as
                // it was.
                String message = intent.getStringExtra("com.callelor.music.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }


    /**
     * A value of -1 means "none" for appNameResId, the pending permission request and track,
     * rotation and autoPlayTrack.
     */
    public Audio628071()
    {
        appNameResId = -1;
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
        streamMode = PlayerType.STREAM;
        toast = null;
        // Both colors start as one value until applyThemeColors recomputes them at the end of
        // onCreate and again when the toolbar swatch is ready.
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        // bindRequested turns true when bindService is called and serviceBound when the connection
        // arrives; onStop unbinds if either is true, so a bind still in flight is released too.
        serviceBound = false;
        bindRequested = false;
        // These flags decide which context menu entries and which share action exist; nothing in
        // this class sets them to false.
        ringtoneAllowed = true;
        notificationAllowed = true;
        alarmAllowed = true;
        shareAllowed = true;
        shareMenuEnabled = true;
        blinkOn = false;
        // Created with the constructing thread's looper, so runnables posted to it from
        // showTrackInfo and onPrepareDialog run on that thread.
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        // Receives the player service once the bind started in onStart or playTrack completes.
        playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Every later step checks audioService for null before using it.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                updateSeekBar();
                if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                // If the service already holds a non-empty copy of this playlist, the screen
                // adopts the service's instance so both share one object; if the service has none,
                // it gets this one; a different non-empty playlist in the service is left playing
                // untouched.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // A track index passed in the starting intent plays once the service is ready;
                    // pendingAutoRefresh plays the first track instead. Both are cleared so the
                    // auto-play happens only once.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoRefresh = false;
                    } else if (pendingAutoRefresh) {
                        playTrack(0);
                        pendingAutoRefresh = false;
                    }
                }
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only serviceBound is cleared; bindRequested stays set, so onStop still calls
                // unbindService.
                serviceBound = false;
            }
        };
        // Receives the cache service; cacheBound and audioCacheService follow its connection.
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                // The shared cache file is selected before the screen-specific cache file is
                // merged and deleted.
                audioCacheService.setCurrentFilename("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio628071_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // cacheConnector is dropped with the connection.
                cacheConnector = null;
            }
        };
        // Toggles the current time label to make it blink while paused.
        blinker = new BlinkTimer(new Runnable() {

            @Override
            public final void run() {
                // INVISIBLE keeps the label's layout space, so the controls do not shift while
                // blinking.
                if (currentTimeView != null) {
                    // Each tick flips blinkOn, so the label alternates between visible and
                    // invisible; stopBlinking forces it back to visible.
                    if (blinkOn)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });
        // Polls the player position while playing; it reposts itself every 1000 ms only while
        // isPlaying is true, so the loop ends on its own when playback stops, and updateSeekBar
        // starts it.
        progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows 0:00 in the label.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Builds the share text for one item: the title followed by whichever of artist, album and
     * year are non-empty, in parentheses and comma-separated, then the uri for remote items,
     * wrapped in the listening_to string. For example, title Intro with only album Demo gives
     * Intro (Demo); with only a year Y it gives Intro (Y).
     */
    private String describeItem(AudioItem audioItem)
    {
        // A null item, or one with neither title nor uri, gives an empty string.
        String s = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With no artist, album or year the title is used bare, with no empty parentheses.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    } else
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // Remote items get their uri appended after a space, so the shared text points to
                // the stream or file.
                s = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else
            {
                // An item with no title falls back to its uri alone.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    s = audioItem.uri;
            }
        }
        // An empty result stays empty rather than wrapped, so callers can replace it with the app
        // name.
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Continues a ringtone, notification or alarm request once writing settings is allowed, by
     * checking the storage permission. The request code and row are stored first so the rationale
     * dialog and onRequestPermissionsResult can pick them up later. Codes 1, 2 and 3 map to sound
     * types 1, 2 and 4, the types getSoundTypeName knows.
     */
    private void requestWriteAndSet(int requestCode, int position)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = position;
        // A result other than 0, the granted value, means storage permission is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            // When Android asks for a rationale, a confirm dialog explains first and requests the
            // permission only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                String s = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // which is -1 for the positive button and -2 for the negative one;
                        // anything but OK drops the pending request.
                        switch (which) {
                            case -1:
                                // The stored request code is reused so onRequestPermissionsResult
                                // sees 1, 2 or 3 and knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio628071.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingPermissionRequest);
                                return;
                            case -2:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(s, onClickListener, onCancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestCode);
            return;
        }
        // Permission is already held, so the item is set at once; an unknown code does nothing.
        switch (requestCode) {
            case 1:
                setRingtoneForItem(position, 1);
                break;
            case 2:
                setRingtoneForItem(position, 2);
                break;
            case 3:
                setRingtoneForItem(position, 4);
                break;
            default:
                break;
        }
        // Cleared after a direct set so a later settings result cannot repeat it.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist from its JSON file, passing maxAge in
     * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.callelor.music.Audio628071.PlaylistManager.action.LOAD", null, this, Audio628071_PlaylistManager.class);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628071_playlist.json");
        intent.putExtra("com.callelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields that onPrepareDialog shows. A non-empty stream result puts the
     * song title two line separators below the item title and builds five stream lines: status,
     * current and unique listeners, peak, maximum and bitrate. Artist, album and year are always
     * cleared, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem audioItem, DownloadResult result)
    {
        String shoutcast;
        if (result != null && result != DownloadResult.empty())
        {
            String s = System.getProperty("line.separator");
            // An empty song title leaves only the item title, with no trailing blank lines.
            trackInfoTitle = result.getSongTitle().length() > 0 ? audioItem.title + s + s + result.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(s)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(s)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(s)
                    .append(getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else
        {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Finishes a track info request: it clears the running task and pending item at once, then
     * posts the dialog work to handler. removeDialog(3) closes the progress dialog before
     * setTrackInfo fills the fields, and those fields must be set before showDialog(2), whose
     * onPrepareDialog reads them.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    setTrackInfo(audioItem, result);
                    // Scroll is reset so a new track's description starts at the top; a restored
                    // offset comes only from the saved bundle.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button from the mode: SHUFFLE uses the active color, SEQUENTIAL and any
     * other value the inactive one with the plain shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's playlist, shuffles each
     * list at most once, updates the indicator, stores the mode under PLAYLIST_MODE and shows the
     * message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String s)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled separately only when there is no local playlist or
            // it is another instance, so one list is never shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call already reads the
                // new mode.
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Picks the repeat icon and tint: OFF uses the plain icon with the inactive color, ONE_TRACK
     * the repeat-one icon and ALL_TRACKS the plain icon, both with the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode through the service's own setter and to the screen's playlist, updates
     * the indicator, stores it under REPEAT_MODE and shows the message if given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String s)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside tap goes to the cancel listener instead, so each way out is handled.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing this screen's
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause;
        if (playing && isPlayingCurrentPlaylist())
            showPause = true;
        else
            showPause = false;
        // The buttons are looked up once and kept in fields for later calls.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the cache service gives for it.
     */
    private boolean hasCachedFile(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True when uri differs from the last live stream whose statistics page failed for good, so
     * that stream is not asked again.
     */
    private boolean hasChangedHtml(String s)
    {
        return s != null && !s.equals(lastHtml);
    }

    /**
     * Asks the user to allow writing system settings before a sound can be set. OK opens the
     * system screen for this package with request code 50, and onActivityResult continues from
     * there; cancel or the negative button drops the pending request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int position)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = position;
        String s = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.callelor.music"));
                        Audio628071.this.startActivityForResult(intent, 50);
                        return;
                    case -2:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(s, onClickListener, onCancelListener);
    }

    // Hands the freshly loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist loaded)
    {
        if (audioService != null && loaded != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                // When the service already holds this screen's playlist instance, no index needs
                // mapping and only the playback state is copied.
                if (!current.isSameInstance((Object) playlist))
                {
                    // A different playlist in the service is left alone and not replaced.
                    if (!current.isSamePlaylist(loaded))
                        return;
                    // The service list's own index is reused when it still points at the playing
                    // item; otherwise the playing item is looked up in the loaded list by item and
                    // then by uri. For example, if the service is on index 3 with that item at 3,
                    // index 3 is used as is.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            index = loaded.indexOf(audioItem);
                            if (index == -1)
                                index = loaded.indexOfUri(audioItem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index not found, -1, leaves the loaded list's current index unchanged.
                    if (loaded.isValidIndex(index))
                        loaded.setCurrentIndex(index);
                }
                // The playback state is copied so rows drawn from the loaded list show the right
                // state.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is kept and reused, so a new message replaces the text shown instead of queueing
     * another toast.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Sets the control colors. A color of -1 means derive the active color from the toolbar
     * theme's foreground, keeping the old one if no toolbar theme exists; the inactive color is
     * derived from the theme and the active color, or equals the active color without a theme.
     * Buttons and time and title texts take the active color, the two indicators the inactive one
     * until their update methods tint them by mode.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getStyledTheme(this, toolbarTheme));
                activeColor = color;
            }
        } else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyledTheme(this, toolbarTheme), activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(activeColor);
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(activeColor);
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(activeColor);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
     * a valid item, that it is not a live stream and, for a ringtone, that the device has a phone;
     * the first failing check shows a toast. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type (1 ringtone, 2 notification, 4 alarm).
     */
    private void setRingtoneForItem(int position, int type)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem;
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);
                else
                    audioItem = null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.callelor.music.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.callelor.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.callelor.music.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The label is looked up once and kept for later calls.
     */
    private void setTotalTime(String s)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * Plays one row. It moves the playlist to that index, and only when the adapter has an item
     * there and the service is bound does it hand the playlist to the service and start the play
     * action with the index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.callelor.music.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // Without a finished binding, the same play intent is used to bind; onServiceConnected
            // then refreshes the seek bar, so updateSeekBar is skipped here.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, 1);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTime(String s)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name: 4 alarm, 1 ringtone, 2 notification; any other value
     * throws, and the callers in this class pass only 1, 2 and 4.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        if (type != 4)
        {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText keeps the text even when the view is missing; it is saved in onSaveInstanceState
     * and compared with the no-track string elsewhere.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(s);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. An empty playlist with
     * this screen's id, modes and owner class is stored in the manager's static slot before the
     * EXPAND request, and PlaylistManagerReceiver reads that slot on PLAYLIST_EXPANDED. The
     * refresh animation runs until that broadcast or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.callelor.music.Audio628071.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio628071_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio628071_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.callelor.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628071_track_files);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628071_track_titles);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628071_track_descriptions);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628071_track_types);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628071_playlist.json");
        intent.putExtra("com.callelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, restores the
     * saved scroll position and then runs any pending auto-play once.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628071));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null)
        {
            // autoPlayTrack plays only when the service is stopped, or paused on another list, so
            // running playback is never cut; it is cleared either way.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as stopped, or paused together with a different playlist; playing
                // anything, or paused on this list, skips the auto-play.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // With no pending refresh there is nothing to start; with no service both pending
                // values survive for onServiceConnected.
                if (!pendingAutoRefresh)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            pendingAutoRefresh = false;
        }
    }

    /**
     * The modes live in a preferences file shared by name, while scroll position uses the
     * activity's own preferences from getPreferences.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.callelor.music.AudioActivity", 0);
    }

    /**
     * The saved preference wins. getSavedRepeatMode returns OFF when nothing is stored and null
     * only without a preferences object, so the playlist and service fallbacks apply only in that
     * case.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences sharedPreferences = getPrefs();
        // Names are written by setRepeatMode with name(), so valueOf reads back the same constant.
        return sharedPreferences != null
                ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences sharedPreferences = getPrefs();
        return sharedPreferences != null
                ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row index stored by saveScrollPosition, or row 0 if none was stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences sharedPreferences = getPreferences(0);
        if (sharedPreferences != null)
        {
            int index = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's state and current index when a
     * playlist exists.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, and is stored as row 0.
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences sharedPreferences = getPreferences(0);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * The main guard for control updates: true only when both the service and the playlist exist
     * and the service holds this playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 no runtime grant for writing settings exists, so it counts as allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // Phone type 0 means no phone radio; a missing TelephonyManager counts as capable.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    private static boolean isStorageMounted()
    {
        // Compares with the mounted state string Environment reports for usable external storage.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressPending is
     * set so onCreateOptionsMenu starts it once the item is created, and the flag survives
     * recreation through the saved bundle.
     */
    private void startRefreshAnimation()
    {
        boolean pending;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else
        {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Clears progressPending as well, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * Brings the whole control bar up to date with the service. The seek bar is looked up on every
     * call because onStop clears the field. It is enabled only while the service holds this
     * playlist; then a prepared player sets the maximum, title, position and total time and starts
     * the progress poll when playing.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when no view is cached yet or the
                    // title is empty or the no-track placeholder, so a longer text set by a
                    // broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service plays this list; the
                        // label follows the thumb in any case.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Not playing this list: the bar is disabled and zeroed, the placeholder title shows,
            // blinking stops and rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts the current playlist into the manager's static slot before the SAVE request, which the
     * manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.callelor.music.Audio628071.PlaylistManager.action.SAVE", null, this,
                Audio628071_PlaylistManager.class);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628071_playlist.json");
        Audio628071_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Nothing happens until the time label has been looked up; the label is forced visible so it
     * is not left hidden mid-blink.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // A negative position, such as RecyclerView's -1 for a row no longer bound, is ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        // The menu's group id names the action and its item id carries the row, which
        // onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. An invalid row gets no menu entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A device without a phone gets no ringtone entry.
            if (ringtoneAllowed && isPhoneCapable())
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio628071_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request code 50 is the settings screen opened by requestWriteSettingsAndSet; when the
        // grant now holds and a request is pending, requestWriteAndSet checks storage next,
        // otherwise the pending request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                    requestWriteAndSet(pendingPermissionRequest, pendingPermissionTrack);
            } else
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        // Play gives the service this playlist and starts at the playlist's current index, or 0
        // without a playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.callelor.music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev)
        {
            // While the service plays this list, previous and next go to the service; otherwise
            // only the local index moves and rows redraw, and nothing starts playing.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 carries no row, so the item goes to the base class.
        if (itemId == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Group 6 stores the item and shows the progress dialog, whose onPrepareDialog starts the
        // info fetch.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneAllowed)
                {
                    // When settings can be written the storage check comes next, otherwise the
                    // settings grant is asked for first; both routes end in setRingtoneForItem.
                    if (canWriteSettings())
                        requestWriteAndSet(1, itemId);
                    else
                        requestWriteSettingsAndSet(1, itemId);
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestWriteAndSet(2, itemId);
                    else
                        requestWriteSettingsAndSet(2, itemId);
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestWriteAndSet(3, itemId);
                    else
                        requestWriteSettingsAndSet(3, itemId);
                }
                break;
            case 4:
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // The item's description is shared, or the listening_to text with the
                            // app name when the item yields none.
                            String description = describeItem(audioItem);
                            String text = description.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from NotificationIds, so
                        // one download's play extras are not mixed with an earlier matching
                        // PendingIntent created with flags 0.
                        int requestCode = NotificationIds.next();
                        Playlist current = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.callelor.music.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.callelor.music.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
                        if (current != null)
                            playIntent.putExtra("com.callelor.music.extra.PLAYLIST_ID", current.id);
                        playIntent.putExtra("com.callelor.music.extra.PLAYLIST_MANAGER_PREFIX", Audio628071_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.callelor.music.extra.TITLE", title);
                        // The load intent lets the play request reload this screen's saved
                        // playlist.
                        Intent loadIntent = Audio628071_PlaylistManager.createLoadIntent(this, "Audio628071_playlist.json");
                        playIntent.putExtra("com.callelor.music.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // With the cache service bound the download is queued directly;
                            // otherwise the same uri and auto-play intent go to the cache service
                            // through startService.
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
                            } else
                            {
                                Intent downloadIntent = new Intent("com.callelor.music.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.callelor.music.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.callelor.music.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.callelor.music.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Plain download without auto-play, only for remote items that are not live
                    // streams.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.callelor.music.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.callelor.music.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.callelor.music.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service plays this playlist and the item is
                // the current one.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    } else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.callelor.music.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.callelor.music.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Local broadcasts connect this screen with the player, ringtone and playlist manager
        // services.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio628071_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        ImageButton imagebutton1 = (ImageButton) findViewById(R.id.next);
        if (imagebutton1 != null)
            imagebutton1.setOnClickListener(this);
        ImageButton imagebutton2 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton2 != null)
            imagebutton2.setOnClickListener(this);
        ImageButton imagebutton3 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imagebutton3 != null)
            imagebutton3.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);
        boolean restoringTrackInfo;
        // A saved bundle restores the dialog, title and menu state; a pending info fetch counts as
        // restoring track info even when the dialog was not yet showing.
        if (bundle != null)
        {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The auto-play index comes only from a fresh start, so a recreated activity does not
        // start the track again.
        if (intent != null && bundle == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoRefresh = false;
        // When the manager is not already loading or expanding, an expandable list is loaded from
        // its JSON file and a fixed list is built straight from the resource arrays.
        if (!Audio628071_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio628071_track_types, R.array.Audio628071_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // The load may use a saved playlist up to 86400000 ms old; while track info is
                // being shown or restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio628071_track_files,
                        R.array.Audio628071_track_titles, R.array.Audio628071_track_descriptions,
                        R.array.Audio628071_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else
        {
            // While the manager is busy, the result will arrive by broadcast; a fresh start only
            // works out whether the refresh action is needed, and the spinner shows if an expand
            // is running.
            if (bundle == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio628071_track_types,
                        R.array.Audio628071_track_files);
            }
            if (Audio628071_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // 3 is the music audio stream, so hardware volume keys adjust playback volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // -1 makes applyThemeColors derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 2:
                // Dialog 2 shows track info; OK or cancel clears showingTrackInfo so it is not
                // restored after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Dialog 3 shows while track info is fetched; cancelling stops the running task
                // and removes the dialog so the next request builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share shows as an always-visible action, value 2, with its own icon, or is removed when
        // disabled.
        if (shareMenuEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(2);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh action exists only for expandable playlists, and a pending spinner starts
        // now that the item exists.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // A running info task is cancelled and the service reference dropped before the activity
        // goes away.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so when PLAYLIST_EXPANDED redraws the list,
                // refreshPlaylistView returns to the same rows.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat menu entries act only with a playlist; without one the item goes to
                // the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String text = "";
                // Share prefers the service's now-playing text plus the uri of a remote current
                // item, then the description of the list's current item, then the app name.
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeItem(playlist.getCurrentItem());
                }
                // When nothing describes a track, the app name is shared instead.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop is sent to the service when bound and the item counts as handled either
                // way.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Scroll position is saved here, so leaving the screen keeps the list place for
        // restoreScrollPosition.
        saveScrollPosition();
        changingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Each section is shown only when its text is non-empty, and its heading and divider
            // line follow the text's visibility.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog lays out its text;
                            // before layout the scroll view cannot reach the saved offset.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3)
        {
            // Preparing the progress dialog starts the fetch for pendingItem, picking the task by
            // item type; each task gets a callback holding this activity and the item.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null)
            {
                // Live streams are fetched unless the uri is the last one whose statistics page
                // failed. Otherwise the info is shown with an empty result.
                if (audioItem.type.isLiveStream())
                {
                    if (hasChangedHtml(audioItem.uri))
                    {
                        pendingItem = audioItem;
                        Audio628071_MetadataCallback streamListener = new Audio628071_MetadataCallback(this, audioItem);
                        MetadataLoadTask metadataLoadTask = new MetadataLoadTask(streamListener);
                        trackInfoTask = metadataLoadTask;
                        metadataLoadTask.execute(new String[] {
                            audioItem.uri
                        });
                        return;
                    }
                    showTrackInfo(audioItem, DownloadResult.empty());
                    return;
                }
                pendingItem = audioItem;
                Audio628071_TrackInfoCallbackImpl trackListener = new Audio628071_TrackInfoCallbackImpl(this, audioItem);
                if (audioItem.isAsset())
                {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackListener);
                    trackInfoTask = assetMetadataTask;
                    try
                    {
                        String uri = audioItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Assets sit under the playlist folder when one is set, so the path is
                        // folder/uri, or the bare uri otherwise.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetMetadataTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch (IOException ioexception)
                    {
                        ioexception.printStackTrace();
                        // If the asset cannot be opened, the info dialog still shows, with the
                        // title and description only.
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio628071_ShowTrackInfoFailedRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read over HTTP.
                HttpTrackInfoTask httpTrackInfoTask = new HttpTrackInfoTask(trackListener);
                trackInfoTask = httpTrackInfoTask;
                httpTrackInfoTask.execute(new String[] {
                    audioItem.uri
                });
                return;
            }
            // With no pending item, removal and the toast are posted so they run after
            // onPrepareDialog returns.
            if (handler != null)
            {
                handler.post(new Audio628071_ShowNoItemRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The checked submenu entries follow the current modes each time the menu opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                // A first result of 0 means granted; the row comes from pendingPermissionTrack,
                // and codes 1, 2 and 3 map to sound types 1, 2 and 4.
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtoneForItem(pendingPermissionTrack, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtoneForItem(pendingPermissionTrack, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtoneForItem(pendingPermissionTrack, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whether granted or not, so it never runs twice.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For expandable lists the manager's stored status decides the next step: EXPANDED
        // rebuilds from the arrays, SAVED reloads the saved file with a one-day age, other
        // statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio628071_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        changingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The pending item is saved so onCreate sees an info fetch in progress and loads the
        // playlist with age 0.
        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken only while the dialog shows; otherwise the last known value
        // is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The player type preference is read on each start.
        streamMode = PodcastPreferences.getPlayerType(this);
        // bindRequested keeps a second bind from starting before the first connects.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.callelor.music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, 1);
        }
        // Each receiver is registered once per start and set to null on stop, so a start after a
        // stop registers it again.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.callelor.music.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callelor.music.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callelor.music.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callelor.music.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter1 = new IntentFilter("com.callelor.music.SetRingtoneService.RINGTONE_SET");
            intentFilter1.addAction("com.callelor.music.SetRingtoneService.ERROR");
            intentFilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter1);
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter2 = new IntentFilter("com.callelor.music.Audio628071.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter2.addAction("com.callelor.music.Audio628071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter2.addAction("com.callelor.music.Audio628071.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter2.addAction("com.callelor.music.Audio628071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter2.addAction("com.callelor.music.Audio628071.PlaylistManager.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter2);
        }
        // Until the service connects this shows the disabled, zeroed state; onServiceConnected
        // refreshes it.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio628071_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whether connected or only requested, and resets both flags so onStart binds
        // again.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title and seek bar views are cleared so they are looked up again after
        // restart.
        titleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means no swatch color, leaving the control bar background as it is; the text color
        // goes to applyThemeColors either way.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private static boolean enabled = true;
    private static AndromoActivity.ParentReachabilityChecker reachabilityChecker = new AndromoActivity.ParentReachabilityChecker();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; compared with the no-track string to decide when the
     * service's text may replace it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * The track info fields hold the dialog's content, filled by setTrackInfo or restored from the
     * bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set from context menu selection until showTrackInfo or a
     * cancel clears it.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose statistics page failed, checked by hasChangedHtml and kept
     * across recreation.
     */
    volatile String lastHtml;
    /**
     * True when the playlist comes through the manager's load and expand requests rather than
     * straight from resources.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoRefresh;
    private boolean changingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean progressPending;
    /**
     * Whether the refresh action is placed in the options menu; set only for expandable playlists.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheManager cacheConnector;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appNameResId;
    /**
     * Pending ringtone request code and row, both -1 when nothing is pending.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionTrack;
    private PlayerType streamMode;
    private Toast toast;
    private int activeColor;
    private int inactiveColor;
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuEnabled;
    private boolean blinkOn;
    private final Handler handler;
    private int rotation;
    /**
     * Row to play once the service and list are ready, -1 when none.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinker;
    private Runnable progressUpdater;

}
