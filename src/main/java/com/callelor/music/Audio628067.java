/*
 * Drives a music screen: it shows one fixed playlist in a RecyclerView, sends playback commands to
 * AudioService as intents, and updates the controls from the service's local broadcasts. The
 * playlist is either built directly from resource arrays or loaded or expanded by
 * Audio628067_PlaylistManager. The manager returns it through a static handoff plus a broadcast,
 * which PlaylistManagerReceiver adopts and pushes into the service. Shuffle and repeat modes live
 * in shared preferences and are written onto both this playlist and the service's. onStart binds
 * the service and registers the receivers, and onStop undoes both. The track context menu adds
 * sound-setting, sharing, caching and track-info actions, some behind permission steps.
 */
package com.callelor.music;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * The activity is the click listener for the control buttons and the item and context-menu
 * listener for PlaylistAdapter. refreshList passes it three times to the adapter's constructor, so
 * row clicks come back through onItemClick and row menus through onCreateItemContextMenu.
 */
public class Audio628067 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Track info
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the track info dialog shows. showTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation so an open dialog is redrawn with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the multi-line stream status block built from a DownloadResult. It is empty when no
     * result was obtained, which hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is non-null from the context-menu choice until
     * showTrackInfo or a cancel clears it, and it is saved as a parcelable so a recreated activity
     * knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for pendingItem. It is cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against a live stream's URI by hasNewHtml to decide whether stream metadata is
     * fetched again. It is volatile because it can be read off the main thread, and it is saved
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    // BroadcastReceiver for AudioService
    private AudioServiceReceiver audioServiceReceiver;
    // BroadcastReceiver for AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    // BroadcastReceiver for AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Turns AudioService broadcasts into UI changes. STATE_CHANGED switches buttons, blinking
         * and seek position; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and
         * ERROR replace the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The service is shared, so when it holds another playlist its updates would describe
            // a different list. Every action is dropped in that case, including errors.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.callelor.music.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.callelor.music.extra.STATE");
                intent.getIntExtra("com.callelor.music.extra.PLAYER_TYPE", 0);

                // PlaybackState.valueOf throws IllegalArgumentException for a name that matches no
                // constant, and NullPointerException when the STATE extra is absent, so the
                // service must always send a valid name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A pause starts the blinker, which toggles the current-time label until a
                        // later Playing, Preparing or Stopped state calls stopBlinking.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi re-reads duration and position from the service and,
                        // while playing, schedules progressRunnable, so the seek bar starts moving
                        // again.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // While preparing, the pause button is shown at once
                    // (updatePlayPauseButtons(true)), and the position resets to 0:00 because the
                    // new track has not started yet.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast arriving after a
                        // restart looks the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder, which is kept so the bar never goes fully empty after
                        // refreshPlaybackUi set it.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn so the playing-state marks in the list follow the new state.
                // recyclerView is assumed non-null here because onCreate always assigns it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.callelor.music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position is in the same units as the seek bar's max, which refreshPlaybackUi
                    // sets from getDuration, so it maps straight onto the bar.
                    int position = intent.getIntExtra("com.callelor.music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.callelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.callelor.music.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the no_track string. Non-empty text that arrives
                // while the service is stopped is replaced by an empty title unless the
                // placeholder is already showing.
                if (text != null && text.length() != 0) {
                    // If we receive this message while stopped then ignore.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.callelor.music.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            }
            else if ("com.callelor.music.broadcast.ERROR".equals(action)) {
                // Only a present message changes the title; an ERROR broadcast without the extra
                // leaves the current title as it is.
                String error = intent.getStringExtra("com.callelor.music.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
    /**
     * Set by cacheConnection when the cache service binds and cleared when it disconnects.
     */
    private boolean cacheServiceBound;
    /**
     * Null until cacheConnection receives the binder. The context-menu handlers fall back to
     * sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    // Task that syncs the cache states with the playlist; cancelled in onStop.
    private CacheSyncTask cacheTask;
    /**
     * Reconciles cache entries with the playlist off the main thread. doInBackground returns
     * whether anything changed, and onPostExecute then redraws the list. The activity field must
     * be set before execute, because every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio628067 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Activity fields are read from the worker thread, so the playlist and service seen
            // here can change while the loop runs; the loop re-reads activity.playlist each time.
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Both flags come from the same network check. Offline, every locked entry is
                // unlocked and every DOWNLOADED entry is reset to NONE, because the file-exists
                // test below is combined with allowCaching.
                boolean allowCaching = NetworkState.isAvailable();
                boolean allowDownloading = NetworkState.isAvailable();

                if (activity.audioService != null) {
                    // When the service plays another playlist, the current-item test compares
                    // against AudioItem.empty(), so no item of this list is treated as playing.
                    boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playing = (playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    // The loop stops early once the task is cancelled (onStop cancels it), leaving
                    // the remaining entries unchecked for this pass.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(playing);

                            // Only URIs the cache service already tracks are reconciled; tracks
                            // never queued or downloaded are skipped.
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Check the cached files to ensure they exist.
                                if (cacheItem.locked) {
                                    // A locked entry stays locked only if caching is allowed and
                                    // its file is still on disk; otherwise the lock is dropped so
                                    // the entry can be cleaned up.
                                    boolean ok = (allowCaching && activity.cachedFileExists(cacheItem.fileName));
                                    if (!ok) {
                                        activity.audioCacheService.setLocked(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry with its file present gets locked;
                                    // without the file it falls back to NONE. changed is set in
                                    // both cases so the row is redrawn.
                                    boolean ok = (allowCaching && activity.cachedFileExists(cacheItem.fileName));
                                    if (ok) {
                                        activity.audioCacheService.setLocked(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // See if any queued items should be downloading now.
                                if (allowDownloading && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                // See if any playing items should be stopped
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any track that is not the
                                    // service's current one is left over from earlier playback, so
                                    // it becomes STOPPED.
                                    if (!playingCurrent || !itemIsCurrent) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other service state the
                            // mark is left as it is.
                            if (playingCurrent && itemIsCurrent) {
                                // Reset state of this item
                                AudioCacheService cacheService = activity.audioCacheService;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                        cacheService.setStatus(uri, newState);
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                        cacheService.setStatus(uri, newState);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                    cacheService.setStatus(uri, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the file checks run, since no item can
                    // be known to be playing.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Check the cached files
                                if (cacheItem.locked) {
                                    boolean ok = (allowCaching && activity.cachedFileExists(cacheItem.fileName));
                                    if (!ok) {
                                        activity.audioCacheService.setLocked(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean ok = (allowCaching && activity.cachedFileExists(cacheItem.fileName));
                                    if (ok) {
                                        activity.audioCacheService.setLocked(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. The list is redrawn only when the background pass changed
            // something and the task was not cancelled meanwhile.
            Boolean changed = (boolean)((Boolean)result);

            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name or when no cache service is bound; otherwise it
     * checks the path the service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds the share line for one track. Example: title "Song", artist "Ann", no album, year
     * "1999" gives "Song (Ann, 1999)", and a remote item then adds a space and its URI. Without a
     * title, the URI alone is used. An empty result is returned as "".
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    text = item.uri;
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Present fields go in artist, album, year order, separated by ", ", inside one
                // pair of parentheses. Example: only album "Live" and year "2001" gives " (Live,
                // 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += (", " + album);
                            if (haveYear) {
                                title += (", " + year);
                            }
                        }
                        else if (haveYear) {
                            title += (", " + year);
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += (", " + year);
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items always carry their URI so the receiver of the share can open the
                // track.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
        }
        // An empty text stays empty, so the caller falls back to the app name.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Resolved once in onCreate and used to build the app-name fallback text when a share has
     * nothing else to say.
     */
    int appNameResId = -1;
    private static boolean enabled = true;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Static, so every instance of this activity uses the same checker for isParentReachable.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    private int toolbarColor;
    /**
     * These two fields remember which sound action (1 ringtone, 2 notification, 3 alarm) and which
     * playlist index are waiting on a settings screen or permission prompt. Both are -1 when
     * nothing is pending, and every exit path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    private View trackInfoView;
    // Colors of the music controls; updated from the toolbar theme.
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyToolbarTheme recomputes
     * it from the toolbar theme and the active color.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is true once playbackConnection has connected. serviceStarting is set as soon
     * as a bind is requested, so onStart and playTrack do not bind twice before the connection
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareMenuEnabled controls the toolbar share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blink: each tick shows the time when it is true, hides it when it is false,
     * then flips it.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    /**
     * Created on the main thread in the field initialiser, so runnables posted to it run on the UI
     * thread; showTrackInfo and the dialog code rely on that.
     */
    private final Handler handler = new Handler();
    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick alternates the current-time label between visible and invisible. The tick rate
        // comes from BlinkTimer, and stopBlinking leaves the label visible afterwards.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Mirrors the text last given to setTrackTitle. Other methods compare it with the no_track
     * string to decide whether the title may be overwritten, and it is saved across recreation.
     */
    private String statusText;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceReference. The get() result can be null,
            // which the null checks in the rest of this method allow for.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Updates the controls right away, so a screen opened while the service is already
            // playing shows the current position and buttons.
            refreshPlaybackUi();

            // If we are paused AND the current playlist is playing, start
            // blinking.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Sync our playlist with the one loaded in the service.
            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();

                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    // The service has tracks; adopt its playlist if it is
                    // the same one as ours.
                    if (playlist.isSamePlaylist(loadedPlaylist)) {
                        // The service's instance replaces ours, so the activity and the service
                        // share one object and its current index and shuffle order stay in step.
                        playlist = loadedPlaylist;
                        // startIndex goes back to 0 and autoplay is turned off, so the service
                        // does not start a track on its own; playback starts only through the
                        // playTrack calls below.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                } else {
                    // The service has no tracks, so hand it our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // If we have a pending track, play it now.
                // Otherwise, if a refresh was requested, play the first
                // track.
                if (autoPlayIndex >= 0) {
                    // The auto-play index from the launching intent is used once. Clearing
                    // needsPlaylistRefresh as well stops a second start of track 0.
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    needsPlaylistRefresh = false;
                } else if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }
            // The indicators are redrawn here because getShuffleMode and getRepeatMode can fall
            // back to the service's values now that it is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheManager cacheBinding;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's reference. The calls below use it without a null
            // check, so the reference must resolve on connect.
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            // Make sure we setup our cache before continuing.
            audioCacheService.setCurrentFilename("audio_cache.dat");

            // Merge the activity's own cache file into the shared one.
            audioCacheService.mergeAndDelete("Audio628067_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };
    // If this activity is started with a track to play, that track is
    // played once the playlist and the service are ready.
    private int autoPlayIndex = -1;
    /**
     * True when the track resources need the playlist manager to expand them. It chooses between
     * loading through the manager and building the playlist in onCreate, and it enables the save
     * in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both a playlist and the service are available, unless the
     * service is already busy with this list.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose expanded view is the progress animation. It is null before the menu
     * exists or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh animation was requested before the menu existed, so
     * onCreateOptionsMenu can start it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Returns true for any non-null string different from lastBadHtml and false for null.
     * onPrepareDialog passes a live stream's URI to decide whether to fetch its metadata again.
     */
    private boolean hasNewHtml(String html) {
        boolean hasNew = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                hasNew = true;
            }
        }
        return hasNew;
    }

    /**
     * Records the pending action, then asks the user to allow system-settings writes. OK opens the
     * system screen for this package with request code 50, and onActivityResult then resumes
     * through applyWithPermission. Cancel, the negative button or dismissing clears the pending
     * action.
     */
    private void showWriteSettingsDialog(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.callelor.music"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Below API 23, writing system settings is granted at install time, so this returns true
     * without asking the system.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Second step after system settings can be written: the storage permission. The action code
     * (1, 2 or 3) doubles as the permission request code, so onRequestPermissionsResult can tell
     * which sound type to set.
     */
    private void applyWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user sees an explanation first,
            // and only OK triggers the system prompt, using the stored pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio628067.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // With storage already granted, the sound is set at once: 1 ringtone, 2 notification,
            // 3 alarm. Any other code does nothing, but the pending state is cleared all the same.
            switch (requestCode) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.callelor.music.Audio628067.PlaylistManager.action.LOAD", null, this, Audio628067_PlaylistManager.class);
        i.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628067_playlist.json");
        i.putExtra("com.callelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Request code 50 is the return from the write-settings screen. If writing is now allowed and
     * an action is pending, it continues to the storage-permission step; otherwise the pending
     * action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        applyWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Uses pendingItemIndex saved before the prompt, since the permission callback carries no
     * playlist index. An empty or denied result sets nothing, and the pending state is reset for
     * every request code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Each entry's group id encodes the action and its item id carries the playlist index, so
     * onContextItemSelected can recover both from the MenuItem alone. Track info is offered only
     * when an item exists at that index, and the ringtone entry also needs a phone-capable device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && isPhoneCapable()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item ids here are playlist indices of 0 or more, so -1 marks an entry this activity did
        // not add and is passed to super.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 (track info) stores the item and opens the progress dialog; the actual fetch
        // starts in onPrepareDialog when that dialog is shown.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // Groups 1 to 3 set a sound. Each first needs permission to write system settings, then
        // the storage permission, before setAsSound runs.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(1, itemId);
                    }
                    else {
                        showWriteSettingsDialog(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(2, itemId);
                    }
                    else {
                        showWriteSettingsDialog(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(3, itemId);
                    }
                    else {
                        showWriteSettingsDialog(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            // Share text falls back to the app name when the track yields nothing,
                            // so the sent text is never empty.
                            String text = buildListeningText(selected);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            startActivity(sharingIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Group 11 queues a download that starts playback when it finishes. The PendingIntent
            // it carries starts AudioService with the track index, playlist id, manager action
            // prefix, optional title and a pending load intent, so the service can reload this
            // playlist on its own.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.next(). PendingIntents with equal intents and request
                        // codes would be the same object, so a later download would replace an
                        // earlier one.
                        int requestCode = NotificationIds.next();
                        String title = selected.title;
                        Intent playIntent = new Intent("com.callelor.music.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.callelor.music.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.callelor.music.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.callelor.music.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio628067_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.callelor.music.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio628067_PlaylistManager.createLoadIntent(this, "Audio628067_playlist.json");
                        playIntent.putExtra("com.callelor.music.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With a bound cache service the download is queued directly;
                            // otherwise an intent starts AudioCacheService with the same URI and
                            // autoplay data.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(selected.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.callelor.music.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.callelor.music.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.callelor.music.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.callelor.music.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 12 downloads a remote, non-live track without autoplay, either directly or
            // through an intent when the cache service is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.callelor.music.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.callelor.music.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.callelor.music.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.download(selected.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;

            // Groups 14 and 15 both start the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop (groups 16 and 17) act only when the service holds this playlist
                // and the chosen row is its current track, so they cannot stop a different list's
                // playback.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the service seeks to 0 and the stored progress is
                    // cleared. For any other track only the stored progress is cleared, which
                    // needs the cache service. The list is redrawn only if something was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Group 19 deletes the cached copy, either directly or through a DELETE intent when
            // the cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.callelor.music.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.callelor.music.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCached(selected.uri);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to super. Every handled group returns true even when its
                // conditions failed and nothing happened.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Runs the checks in order: external storage mounted, a playlist, a valid index, not a live
     * stream, and telephony for ringtones. It then hands the item, the playlist folder and the
     * sound type to SetRingtoneService. Each failed check shows its own toast.
     */
    private void setAsSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio628067.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (isPhoneCapable() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.callelor.music.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.callelor.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.callelor.music.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio628067.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(Audio628067.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio628067.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio628067.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager constants; every caller in this
     * class passes one of those three.
     */
    private String getSoundTypeName(int soundType) {
        String name = null;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * A null TelephonyManager counts as capable. Only PHONE_TYPE_NONE, as on devices without
     * telephony, disables the ringtone option.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628067_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The activity's playlist. It is replaced wholesale when the manager reports a load or
     * expansion, or built directly in onCreate, and it may be the same object the service holds
     * after playbackConnection adopts it.
     */
    private Playlist playlist;

    /**
     * Creates the adapter on first use or swaps in the current playlist, then restores the saved
     * scroll position. If a playlist and the service are both present, it starts any pending
     * auto-play or refresh play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
        if (currentAdapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628067));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // If we have an auto-play index or a pending refresh, and a
        // playlist and service, then start playing that track.
        if (playlist != null && audioService != null) {
            boolean currentPlaylistIsPlaying = false;

            if (autoPlayIndex >= 0) {
                currentPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                // Pending playback starts only when the service is stopped, or paused on another
                // playlist. For example, if this list is paused mid-track, reopening with
                // AutoPlayTrack=2 does not jump to track 2. The index is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistIsPlaying)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (needsPlaylistRefresh) {
                currentPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistIsPlaying)) {
                    playTrack(0);
                }
            }
            else {
                // With nothing pending, the method returns before the refresh flag is cleared.
                return;
            }
            needsPlaylistRefresh = false;
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the main thread, since the
     * fetch callbacks can call this from elsewhere. An empty or null result shows only the item
     * title; otherwise the song title and stream figures are added.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio628067.this.removeDialog(Audio628067.DIALOG_GETTING_TRACK_INFO);
                    String string = "";
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title goes two line breaks below the item title.
                        // Example: "Radio One", blank line, "Artist - Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds one line each for online/offline (any non-zero streamStatus
                        // counts as online), current and unique listeners, peak, maximum and
                        // bitrate, joined by the platform line separator.
                        string = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = string;
                    // Artist, album and year are cleared, so their dialog sections are hidden for
                    // this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio628067.this.showDialog(Audio628067.DIALOG_TRACK_INFO);
                    Audio628067.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL gets the shuffle icon in the inactive color and SHUFFLE the active color with the
     * icon unchanged; any other mode is tinted inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = activeColor;

            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Our playlist is reshuffled on every switch to SHUFFLE. The service's playlist is
            // reshuffled only when it is not the same object as ours, so one list is never shuffled
            // twice, or when we have no playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist loadedPlaylist = null;
        if (audioService != null) {
            loadedPlaylist = audioService.getPlaylist();
        }
        if (loadedPlaylist != null) {
            loadedPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = (playlist != null ? !loadedPlaylist.isSameInstance(playlist) : true);
                if (reshuffle) {
                    loadedPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // The mode is stored under PLAYLIST_MODE with a synchronous commit, so getShuffleMode sees
        // it immediately. The toast appears only for a non-empty message; the options-menu path
        // passes null.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. The final
     * tint is inactive for OFF and active for both repeat modes.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = activeColor;

            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated through its setter and our playlist through its field, then the mode
     * is stored under REPEAT_MODE, so the three agree.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons, so callers switch on `which` to tell OK from
     * Cancel; dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only while playing and this playlist is the service's; in every other
     * case the play button shows. Both views are looked up lazily because onCreate may run before
     * the controls exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean wasPlaying = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        View v = playButton;
        if (v != null) {
            if (wasPlaying) {
                v.setVisibility(View.GONE);
            }
            else {
                v.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (wasPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Null until playbackConnection connects; onDestroy clears it. Most commands check it and do
     * nothing while it is null.
     */
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Hands a newly loaded playlist to the audio service, keeping the
    // position of the track that is currently playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different playlist, the method returns early and the service
        // keeps its own. When it holds nothing, newPlaylist is given to it directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds our playlist object, the current index is left
                // as newPlaylist has it.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the playing item.
                    // Otherwise the item is looked up in newPlaylist. Example: service index 3
                    // while the playing track is now at 5 in the reloaded list; indexOf returns 5.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // Look up the playing track in the new playlist,
                        // first by instance and then by URI.
                        AudioItem audioTrack = audioService.getCurrentItem();
                        if (audioTrack != null) {
                            newIndex = newPlaylist.indexOf(audioTrack);
                            if (newIndex == -1) {
                                // Matching by URI covers a reload that produced new AudioItem
                                // objects for the same tracks.
                                newIndex = newPlaylist.indexOfUri(audioTrack.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new playlist takes the service's playback state so adapter rows draw the
                // right status.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean connectService;

            if ("com.callelor.music.Audio628067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it asks whether the service is empty or
                // holds the old version of this list.
                connectService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist)));

                // Restore the current repeat mode since we may have loaded another.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the playlist through a static field, not the intent, so it
                // must be read here right after the broadcast.
                Playlist newPlaylist = Audio628067_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Enforce our repeat and shuffle modes on the new playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the UI
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Resave the loaded playlist.
                    savePlaylist();

                    // Handing the adopted list to the service again keeps both on the same object
                    // when the service was free or already held this list.
                    if (connectService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A paused service holding this list restarts the time blink, as on connect.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.callelor.music.Audio628067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Build a new playlist
                expandPlaylist();
            }
            else if ("com.callelor.music.Audio628067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                connectService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // Restore the current repeat mode since we may have loaded another.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio628067_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // Expansion is handled like a load, except nothing is saved here, because
                    // expandPlaylist already asks the manager to save after expanding.
                    playlist = newPlaylist;

                    // Enforce our repeat and shuffle modes on the new playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the UI
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (connectService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the refresh animation.
                stopRefreshAnimation();
            }
            else if ("com.callelor.music.Audio628067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Noop
            }
            else if ("com.callelor.music.Audio628067.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.callelor.music.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING needs
                    // handling, because it ends a refresh that would otherwise keep animating.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callelor.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Noop
            }
            else if ("com.callelor.music.SetRingtoneService.ERROR".equals(action)) {
                // Noop
            }
        }
    }

    /**
     * Builds an empty playlist carrying the id, load mode, current modes and owner class, hands it
     * to the manager through the static slot, then sends EXPAND with the resource array ids. The
     * manager fills it, saves it and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.callelor.music.Audio628067.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio628067_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id is used when onCreate builds the playlist directly, so both paths produce a
        // list with one identity.
        builder.id = "Audio628067/playlist_1074575_794668_628067";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio628067_PlaylistManager.setLoadedPlaylist(builder.build());
        i.putExtra("com.callelor.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628067_track_files);
        i.putExtra("com.callelor.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628067_track_titles);
        i.putExtra("com.callelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628067_track_descriptions);
        i.putExtra("com.callelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628067_track_types);
        i.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628067_playlist.json");
        i.putExtra("com.callelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        startRefreshAnimation();
    }

    /**
     * A named preferences file rather than getPreferences, so the stored shuffle and repeat modes
     * are shared by every screen that opens this name, while list position stays per-activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.callelor.music.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns null only when no preferences object is available, because a missing
     * key defaults to OFF. The playlist and service fallbacks apply only in that case. On a fresh
     * install the result is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
               mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored string is not a ShuffleMode name; a missing key yields
            // SEQUENTIAL.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Reads listIndex from this activity's own preferences, written by saveListPosition; 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int item = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(item);
            }
        }
    }

    /**
     * If the menu item exists, its action view is expanded now. Otherwise startProgressWhenReady
     * is set, and onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        boolean start = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        }
        startProgressWhenReady = start;
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start an animation for a
     * finished refresh.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar on every call. With this playlist in the service it sets max to the
     * duration, shows position and total time (a -1 from the service shows 0:00), installs the
     * seek listener and schedules progress updates while playing. Otherwise it disables the bar
     * and shows the no_track placeholder.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, no status is known or the
                    // placeholder is showing, so text from a NOW_PLAYING broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-per-second updates; progressRunnable then reschedules
                        // itself while the service keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Installed on each refresh, replacing the previous listener. A user drag seeks
                // only while this playlist is the service's, but the time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Set the new position
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // Show the new time
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Noop
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Noop
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Refresh the adapter to show no currently playing item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only with a bound service whose playlist this one matches by isSamePlaylist; most
     * service updates and seeks are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * statusText is updated even when the view cannot be found, so later placeholder checks and
     * saved state stay right.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Moves the seek bar to the service's position once a second. It stops rescheduling once the
     * service is no longer playing, and refreshPlaybackUi or a Playing broadcast starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Hands the current playlist to the manager through the static slot, then sends SAVE for the
     * same JSON file; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.callelor.music.Audio628067.PlaylistManager.action.SAVE", null, this, Audio628067_PlaylistManager.class);
        i.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628067_playlist.json");
        // Set the loaded playlist.
        Audio628067_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    /**
     * Stops the blinker only when the label exists and leaves it visible, so a stop during the
     * hidden phase does not leave the time blank.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores saved dialog and menu state, then either asks the manager for
     * the playlist or builds it from resources. If the manager is already loading or expanding,
     * this waits for its broadcast. Binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio628067_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id, so later lookups of R.id.music_controls find
            // the controls layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list view is assumed present; several methods later call recyclerView.getAdapter()
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track-info fetch was under way, which counts as
            // restoring track info and changes the playlist load age below.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so rotating the screen does not
        // restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsPlaylistRefresh = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file.
        // Otherwise the list is built right here from the four resource arrays and shown at once.
        if (!Audio628067_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio628067_track_types,
                    R.array.Audio628067_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload a saved playlist at most a day old unless track
                // info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio628067/playlist_1074575_794668_628067";
                Playlist.PlaylistBuilder tracks = builder.withResources(this, R.array.Audio628067_track_files,
                        R.array.Audio628067_track_titles,
                        R.array.Audio628067_track_descriptions,
                        R.array.Audio628067_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, expandability is worked out here; on
                // recreation these flags came from the saved state above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio628067_track_types,
                        R.array.Audio628067_track_files);
            }
            // An expansion already running gets its refresh animation back.
            if (Audio628067_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take colors from the toolbar theme until onToolbarSwatchReady
        // supplies a real one.
        applyToolbarTheme(-1);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices from the adapter are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets the playlist's current index, then reads the item through the adapter. Nothing is sent
     * when the adapter has no item there or the service is not yet bound. Otherwise the service
     * receives this playlist and a play intent for the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.callelor.music.extra.TRACK_INDEX", index);
                startService(intent);
                // The cached title view is dropped so the next setTrackTitle looks it up again.
                trackTitleView = null;
                // Bind to the service if we are not bound yet.
                if (!serviceBound) {
                    serviceStarting = true;
                    // Binding with the same play intent attaches this activity if it is not bound;
                    // when it is bound, the controls are refreshed at once.
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Plays the playlist's current index, or 0 without a playlist, with player
                        // type 0.
                        intent.putExtra("com.callelor.music.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When the service is on this list, previous and next go to the service.
                    // Otherwise only the local selection moves and the list is redrawn, without
                    // starting playback.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE; any other stored mode counts as
                    // shuffled and switches to SEQUENTIAL.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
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
                    break;
            }
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. onPrepareDialog fills
     * them each time they are shown, so the view inflated here is kept in trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * For the info dialog, each section (artist, album, year, stream status, description) shows
     * only when its string is non-empty, and the title falls back to track_has_no_title. For the
     * progress dialog, the fetch that suits the item type is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = (View)trackInfoView.findViewById(R.id.description_heading);
                    View descLine = (View)trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // The scroll offset restored from saved state is applied in a posted
                            // runnable so it runs after the dialog has laid out its text.
                            final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Live streams fetch stream metadata only when hasNewHtml allows it, and otherwise
                // show the item with an empty result. Other tracks read tags from the bundled
                // asset or over HTTP. Each path ends in showTrackInfo through its callback.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        boolean start = hasNewHtml(item.uri);
                        if (start) {
                            pendingItem = item;
                            Audio628067_MetadataCallback listener = new Audio628067_MetadataCallback(this, item);
                            MetadataLoadTask task = new MetadataLoadTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        Audio628067_TrackInfoCallbackImpl listener = new Audio628067_TrackInfoCallbackImpl(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            infoTask = task;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder. Example: folder
                                // "audio" and URI "a.mp3" open "audio/a.mp3"; an empty or null
                                // folder uses the URI as is.
                                String playlistFolder = (playlist != null ? playlist.folder : null);
                                if (playlistFolder != null && (!"".equals(playlistFolder))) {
                                    path = playlistFolder + "/" + path;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio628067_ShowTrackInfoFailedRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Tracks that are neither live nor bundled assets have their info
                            // fetched over HTTP from their URI.
                            HttpTrackInfoTask task = new HttpTrackInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    // With nothing pending, the progress dialog is removed and a toast says the info
                    // is unavailable. This is posted rather than done while the dialog is still
                    // being prepared.
                    handler.post(new Audio628067_ShowNoItemRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is either removed or pinned to the toolbar with the share icon.
        if (!shareMenuEnabled) {
            menu.removeItem(R.id.share);
        }
        else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // The refresh item is kept only for expandable playlists, and an animation deferred by
        // startRefreshAnimation starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Saves the first fully visible row (0 when none is, since the layout manager returns -1) plus
     * the playlist's playback state and current index in this activity's preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat choices count as handled only with a playlist. Shuffle choices leave handled
        // false, so super.onOptionsItemSelected also receives them.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                handled = true;
                // The scroll position is saved before expanding, so refreshList can restore it
                // when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                handled = true;
                String text = "";
                // With a prepared service the share text comes from its now-playing text plus the
                // URI of a remote current item; this can describe another playlist's track.
                // Otherwise the playlist's current item is used, and finally the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = buildListeningText(item2);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items that match the stored modes each time the menu opens, since the
        // modes can change from the control buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the list position here means any exit from the screen keeps the scroll offset for
        // the next restoreListPosition.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's saved status picks the reload: EXPANDED runs a
        // new expansion, SAVED reloads a file at most one day old (86400000 ms = 24 × 60 × 60 ×
        // 1000).
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio628067_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The dialog's scroll offset is read from the live view only while it is showing;
        // otherwise the last stored trackInfoScrollY is not written again.
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds with a START intent so the service is created if needed. Each receiver is
        // registered only if it is not already, and onStop unregisters and nulls them, so the
        // pairs stay balanced.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service. If the service is not running,
        // it is started on the first bind.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.callelor.music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter1 = new IntentFilter("com.callelor.music.broadcast.STATE_CHANGED");
            filter1.addAction("com.callelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter1.addAction("com.callelor.music.broadcast.POSITION_CHANGED");
            filter1.addAction("com.callelor.music.broadcast.TRACK_CHANGED");
            filter1.addAction("com.callelor.music.broadcast.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter1);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.callelor.music.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.callelor.music.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter2);
            }
        }
        if (playlistManagerReceiver == null) {
            // This prefix must match the actions the playlist manager broadcasts for this
            // activity, or loads and expansions would never be seen.
            String actionPrefix = "com.callelor.music.Audio628067";
            IntentFilter filter3 = new IntentFilter(actionPrefix + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction(actionPrefix + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction(actionPrefix + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction(actionPrefix + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction(actionPrefix + ".PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter3);
            }
        }
        // Refreshes the controls from whatever service state is known now; the bind callback
        // refreshes them again when the connection arrives.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The playlist is saved only when the manager is not already saving or expanding, so
            // the save does not overlap work in progress.
            if (!Audio628067_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding happens when bound or when a bind is pending. Both flags are reset so the next
        // onStart binds again.
        if (serviceBound || serviceStarting) {
            // The unbind is skipped when neither a connection nor a pending bind exists, because
            // unbinding an unbound connection throws.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Null out these views so future lookups can return correctly.
        trackTitleView = null;
        // The seek bar and title view are looked up afresh after restart, since handlers
        // null-check and re-find them.
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The running info fetch is cancelled so its callback does not post into a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int contrastingTextColor) {
        // -1 means no swatch was found, so only the control colors are updated and the controls
        // background is left as it is.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(contrastingTextColor);
    }

    /**
     * The parameter is the color to use for the active controls; -1 derives it as the contrast
     * color of the toolbar theme. The inactive tint is then taken from the theme color and the
     * active color, and both are applied to every control.
     */
    private void applyToolbarTheme(int toolbarColor) {
        // Without a given color, derive the active color from the toolbar theme.
        if (toolbarColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int toolbarThemeColor = ThemeUtils.getThemeColor(this, toolbarThemeId);
                int textColor = ThemeUtils.getContrastColor(toolbarThemeColor);
                activeColor = textColor;
            }
        }
        else {
            activeColor = toolbarColor;
        }

        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int toolbarThemeColor = ThemeUtils.getThemeColor(this, toolbarThemeId);
            inactiveColor = ThemeUtils.getInactiveColor(toolbarThemeColor, activeColor);
        }

        // Theme the music controls
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Empty or null messages are ignored, and one Toast is reused for every message.
     */
    private void showToast(String set_as_ringtone) {
        if (set_as_ringtone != null && set_as_ringtone.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(set_as_ringtone);
                toast.show();
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return (("Audio".toLowerCase() + "_event"));
    }
}
