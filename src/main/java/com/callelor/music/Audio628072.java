/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with play, pause, seek, shuffle, repeat and share controls. When the track list is
 * expandable, the playlist comes from Audio628072_PlaylistManager, which answers through local
 * broadcasts to PlaylistManagerReceiver; otherwise it is built directly from resource arrays.
 * AudioServiceReceiver turns service broadcasts into title, seek bar, time and button updates, but
 * only while the service is playing this activity's playlist. onStart binds the service and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters, so the fields
 * holding the service and views are valid only between the two. Context menu items run a chain of
 * write-settings check, storage permission check and SetRingtoneService, or fetch track info
 * through progress dialog 3 and then info dialog 2.
 */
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
 * Serves as the click listener for the transport buttons and as both listener interfaces of
 * PlaylistAdapter, so row taps go to onItemClick and row context menus to onCreateItemContextMenu
 * and onContextItemSelected.
 */
public class Audio628072 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass that reconciles each playlist entry's cache record with the files on disk
     * and with the service's playback state, returning a Boolean that says whether any record
     * changed. The activity field must be assigned before execute, because doInBackground
     * dereferences it without a null check. onStop cancels the task, which both ends the loops
     * early and blocks the adapter refresh in onPostExecute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio628072 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Reconciliation needs both a playlist and a bound cache service; in every other case
            // changed stays false and nothing is touched.
            if (playlist != null && activity.cacheService != null) {
                // cacheReadable decides whether a locked or downloaded record may be kept on the
                // strength of its file, and canDownload decides whether QUEUED records start
                // downloading.
                boolean cacheReadable = NetworkState.isAvailable();
                boolean canDownload = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    // When the service plays a different playlist, currentItem becomes
                    // AudioItem.empty(), so no entry of this playlist counts as current and any
                    // PLAYING or STREAMING record below is demoted to STOPPED.
                    boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The cancellation check in the loop condition lets onStop end a long pass at
                    // the next item instead of finishing the whole playlist.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A locked record is kept locked only while its file still exists
                                // and the cache is readable; otherwise it is unlocked so it can be
                                // handled again.
                                if (cacheItem.locked) {
                                    if (!(cacheReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setLocked(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setLocked(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED records start downloading only for remote items that are
                                // not live streams, because a live stream has no finished file to
                                // store.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isActivePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs whether or not the current item has a cache record: the current
                            // item of the active playlist is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused; in a stopped state nothing is
                            // written.
                            if (isActivePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the lock state is reconciled; the continue
                    // statements skip the changed flag when nothing was altered. Example: a locked
                    // record with its file present is skipped, while a DOWNLOADED record with its
                    // file present gets locked and sets changed to true.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.locked) {
                                    if (cacheReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setLocked(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setLocked(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Autoboxed to a Boolean; it is false whenever the playlist or cache service was
            // missing.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // The adapter is redrawn only when the pass finished uncancelled and at least one
            // record changed, which avoids needless list rebuilds.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
        }
    }

    /**
     * Ignores every broadcast unless isTrackPlaying is true, that is, unless the service's
     * playlist equals this activity's playlist, so playback started from another screen never
     * drives these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String action = paramIntent.getAction();
            if (!Audio628072.this.isTrackPlaying()) {
                return;
            }
            if ("com.callelor.music.broadcast.STATE_CHANGED".equals(action)) {
                String state = paramIntent.getStringExtra("com.callelor.music.extra.STATE");
                paramIntent.getIntExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; a missing or
                // unknown value makes Enum.valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: the title shows the service's now-playing text, the pause button
                    // replaces the play button, and the seek bar and elapsed time return to zero
                    // before the new track starts.
                    case Preparing:
                        if (Audio628072.this.audioService != null) {
                            Audio628072.this.setTitle(Audio628072.this.audioService.getNowPlayingText());
                        }
                        Audio628072.this.updatePlayButtons(true);
                        Audio628072.this.stopBlink();
                        if (Audio628072.this.seekBar != null) {
                            Audio628072.this.seekBar.setProgress(0);
                        }
                        Audio628072.this.setCurrentTime("0:00");
                        break;
                    // Stopped: progress is reset and the play button shown; the title is cleared
                    // unless it already reads the no_track text, which is left in place.
                    case Stopped:
                        Audio628072.this.resetProgress();
                        Audio628072.this.updatePlayButtons(false);
                        Audio628072.this.stopBlink();
                        if ((Audio628072.this.statusText != null) && (!Audio628072.this.statusText.equals(Audio628072.this.getString(R.string.no_track)))) {
                            Audio628072.this.setTitle("");
                        }
                        break;
                    // Playing: updateControls reloads duration and position and restarts the
                    // once-per-second progressUpdater, which stops rescheduling itself when
                    // playback stops.
                    case Playing:
                        Audio628072.this.updateControls();
                        Audio628072.this.updatePlayButtons(true);
                        Audio628072.this.stopBlink();
                        break;
                    // Paused keeps the play button visible and makes the elapsed time blink
                    // through blinkTimer.
                    case Paused:
                        Audio628072.this.updatePlayButtons(false);
                        Audio628072.this.startBlink();
                        break;
                    default:
                        break;
                }
                // Any state change can move the current-track highlight, so the whole list is
                // redrawn; recyclerView is set in onCreate and assumed non-null here.
                RecyclerView.Adapter localAdapter = Audio628072.this.recyclerView.getAdapter();
                if (localAdapter != null) {
                    localAdapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.callelor.music.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio628072.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is absent, which moves the bar to
                    // the start and shows the formatted zero time.
                    int seekBarPosition = paramIntent.getIntExtra("com.callelor.music.extra.SEEK_POSITION", 0);
                    Audio628072.this.seekBar.setProgress(seekBarPosition);
                    Audio628072.this.setCurrentTime(formatTime(seekBarPosition));
                }
                return;
            }
            if ("com.callelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = paramIntent.getStringExtra("com.callelor.music.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string; non-empty text is blanked
                // when the service is stopped and the title does not already read no_track, so a
                // stopped player shows no stale track name.
                if ((text != null) && (text.length() != 0)) {
                    if ((Audio628072.this.audioService != null) && (Audio628072.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio628072.this.statusText != null) && (!Audio628072.this.statusText.equals(Audio628072.this.getString(R.string.no_track)))) {
                        text = "";
                    }
                } else {
                    text = Audio628072.this.getString(R.string.no_track);
                }
                Audio628072.this.setTitle(text);
                return;
            }
            // TRACK_CHANGED matches the first test and falls through with no action; only ERROR
            // puts its message into the title, and a null message leaves the title unchanged.
            if (!"com.callelor.music.broadcast.TRACK_CHANGED".equals(action)
                    && "com.callelor.music.broadcast.ERROR".equals(action)) {
                String message = paramIntent.getStringExtra("com.callelor.music.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio628072.this.setTitle(message);
                }
            }
        }
    }

    /**
     * Applies results from Audio628072_PlaylistManager: a loaded or expanded playlist replaces the
     * local one, a failed load triggers expansion from resources, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String action = paramIntent.getAction();
            boolean equals = "com.callelor.music.Audio628072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean serviceMatching = true;
            if (equals) {
                // serviceMatching stays true when the service has no playlist or an equal one, and
                // becomes false when no service is bound or it holds a different playlist, so
                // playback of another playlist is not replaced.
                if ((Audio628072.this.audioService == null) || ((Audio628072.this.audioService.getPlaylist() != null) && (!Audio628072.this.audioService.getPlaylist().isSamePlaylist(Audio628072.this.playlist)))) {
                    serviceMatching = false;
                }
                // The modes are read before the playlist is replaced because the fallback in
                // getRepeatModeOrDefault and getShuffleModeOrDefault reads the current playlist,
                // which the loaded file must not override.
                Playlist.RepeatMode repeatMode = Audio628072.this.getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = Audio628072.this.getShuffleModeOrDefault();
                // The manager publishes its result through a static field; a null result means
                // nothing usable was loaded and the screen keeps its old playlist.
                Playlist currentPlaylist = Audio628072_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio628072.this.playlist = currentPlaylist;
                    Audio628072.this.playlist.repeatMode = repeatMode;
                    Audio628072.this.playlist.shuffleMode = shuffleMode;
                    // Order matters: syncServicePlaylist copies the service's current index and
                    // state into the new playlist before refreshList builds rows from it, and the
                    // save then writes that aligned playlist to the JSON file.
                    Audio628072.this.syncServicePlaylist(Audio628072.this.playlist);
                    Audio628072.this.refreshList();
                    Audio628072.this.updateModeIndicators();
                    Audio628072.this.savePlaylistToFile();
                    if (serviceMatching) {
                        Audio628072.this.audioService.setPlaylist(Audio628072.this.playlist);
                        Audio628072.this.audioService.startIndex = 0;
                    }
                    Audio628072.this.updateControls();
                    // A track paused before the reload would otherwise lose its blinking time
                    // display, since updateControls does not start the blink.
                    if ((Audio628072.this.audioService != null) && (Audio628072.this.isTrackPlaying())
                            && (Audio628072.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                        Audio628072.this.startBlink();
                    }
                }
                return;
            }
            if ("com.callelor.music.Audio628072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unreadable saved playlist is rebuilt from the resource arrays; the
                // manager then answers with PLAYLIST_EXPANDED.
                Audio628072.this.expandPlaylist();
                return;
            }
            // Handled like PLAYLIST_LOADED but without a save, because expandPlaylist already asks
            // the manager to save after expanding; the refresh animation stops even when no
            // playlist came back.
            if ("com.callelor.music.Audio628072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((Audio628072.this.audioService == null) || ((Audio628072.this.audioService.getPlaylist() != null) && (!Audio628072.this.audioService.getPlaylist().isSamePlaylist(Audio628072.this.playlist)))) {
                    serviceMatching = false;
                }
                Playlist.RepeatMode repeatMode = Audio628072.this.getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = Audio628072.this.getShuffleModeOrDefault();
                Playlist currentPlaylist = Audio628072_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio628072.this.playlist = currentPlaylist;
                    Audio628072.this.playlist.repeatMode = repeatMode;
                    Audio628072.this.playlist.shuffleMode = shuffleMode;
                    Audio628072.this.syncServicePlaylist(Audio628072.this.playlist);
                    Audio628072.this.refreshList();
                    Audio628072.this.updateModeIndicators();
                    if (serviceMatching) {
                        Audio628072.this.audioService.setPlaylist(Audio628072.this.playlist);
                        Audio628072.this.audioService.startIndex = 0;
                    }
                }
                Audio628072.this.stopRefreshAnimation();
                return;
            }
            if (!"com.callelor.music.Audio628072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.callelor.music.Audio628072.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = paramIntent.getStringExtra("com.callelor.music.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, ending the refresh animation started by expandPlaylist.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING:
                            Audio628072.this.stopRefreshAnimation();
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
        public void onReceive(Context paramContext, Intent paramIntent) {
            String action = paramIntent.getAction();
            if (!"com.callelor.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.callelor.music.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean featureEnabled = true;
    /**
     * Shared by all instances so the reachability lookup for the parent screen is kept in one
     * place.
     */
    private static AndromoActivity.ParentReachabilityChecker reachabilityChecker = new AndromoActivity.ParentReachabilityChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTitle; it is saved across recreation and compared with the no_track
     * string to decide whether a title may be replaced.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched for dialog 3; a non-null value is saved in instance
     * state so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewHtml; a live stream whose uri equals it skips the metadata download and
     * shows its info with an empty result.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when the refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu starts the animation once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheManager cacheManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appId = -1;
    /**
     * The pending request code and track index carry a ringtone, notification or alarm request
     * across the permission dialogs and screens; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index taken from the AutoPlayTrack intent extra on a fresh start; -1 means no track
     * should start automatically.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
            // The binder is expected to be a ServiceBinder; the service reference it yields is
            // null-checked below before use.
            Audio628072.this.audioService = (AudioService) ((ServiceBinder) paramIBinder).serviceReference.get();
            Audio628072.this.serviceBound = true;
            Audio628072.this.updateControls();
            // A service that was already paused on this playlist before binding shows the blinking
            // time at once.
            if ((Audio628072.this.audioService != null) && (Audio628072.this.isTrackPlaying()) && (Audio628072.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                Audio628072.this.startBlink();
            }
            if ((Audio628072.this.playlist != null) && (Audio628072.this.audioService != null)) {
                Playlist servicePlaylist = Audio628072.this.audioService.getPlaylist();
                // If the service already holds a non-empty playlist equal to ours, its instance is
                // adopted so both sides share one object and its current index; a different
                // non-empty playlist is left playing untouched.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (Audio628072.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio628072.this.playlist = servicePlaylist;
                        Audio628072.this.audioService.startIndex = 0;
                        Audio628072.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio628072.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one receives ours, without autoplay
                    // and starting from index 0.
                    Audio628072.this.audioService.setPlaylist(Audio628072.this.playlist);
                    Audio628072.this.audioService.startIndex = 0;
                    Audio628072.this.audioService.setAutoPlay(false);
                }
                // A requested track index from the launching intent wins over autoPlayFirst; both
                // are consumed here so a later reconnection does not start playback again.
                if (Audio628072.this.autoPlayTrack >= 0) {
                    Audio628072.this.playTrack(Audio628072.this.autoPlayTrack);
                    Audio628072.this.autoPlayTrack = -1;
                    Audio628072.this.autoPlayFirst = false;
                } else if (Audio628072.this.autoPlayFirst) {
                    Audio628072.this.playTrack(0);
                    Audio628072.this.autoPlayFirst = false;
                }
            }
            Audio628072.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramComponentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio628072.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
            Audio628072.this.cacheService = (AudioCacheService) ((ServiceBinder) paramIBinder).serviceReference.get();
            Audio628072.this.cacheBound = true;
            // Switches the cache service to its shared data file and folds the older per-screen
            // file into it.
            Audio628072.this.cacheService.setCurrentFilename("audio_cache.dat");
            Audio628072.this.cacheService.mergeAndDelete("Audio628072_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramComponentName) {
            Audio628072.this.cacheBound = false;
            Audio628072.this.cacheManager = null;
        }
    };

    // Toggles the current time view to make it blink while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the view according to blinkVisible and then flips the flag,
            // so with the flag false the first tick hides the time, the next shows it, and so on
            // until stopBlink.
            if (Audio628072.this.currentTimeView != null) {
                if (Audio628072.this.blinkVisible) {
                    Audio628072.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio628072.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio628072.this.blinkVisible = !Audio628072.this.blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the service position into the seek bar and time text; a position of -1 shows
            // 0:00. It reposts itself after 1000 ms only while the service is playing, so the loop
            // ends by itself on pause or stop and is restarted by updateControls.
            if (Audio628072.this.audioService != null) {
                if (Audio628072.this.seekBar != null) {
                    int seekBarPosition = Audio628072.this.audioService.getCurrentPosition();
                    if (seekBarPosition != -1) {
                        Audio628072.this.seekBar.setProgress(seekBarPosition);
                        Audio628072.this.setCurrentTime(formatTime(seekBarPosition));
                    } else {
                        Audio628072.this.seekBar.setProgress(seekBarPosition);
                        Audio628072.this.setCurrentTime("0:00");
                    }
                    if (Audio628072.this.audioService.isPlaying()) {
                        Audio628072.this.seekBar.postDelayed(Audio628072.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private static String getEventName() {
        // Builds "audio" plus "_event", giving "audio_event"; callers in this class discard the
        // result.
        return "Audio".toLowerCase() + "_event";
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    @Override
    protected boolean isParentReachable() {
        // Checks with the shared checker, under the "material" key, whether the parent screen can
        // be reached from here.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628072_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private SharedPreferences getPrefs() {
        // Named preference file, opened with mode 0, that stores REPEAT_MODE and PLAYLIST_MODE for
        // every instance of this screen.
        return getSharedPreferences("com.callelor.music.AudioActivity", 0);
    }

    /**
     * Fallback chain: stored preference, then the playlist's mode, then the service's mode, then
     * OFF. Because loadRepeatMode supplies OFF as the stored default, the later fallbacks apply
     * only when getPrefs returns null; with nothing stored the result is OFF even if the playlist
     * holds ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode localRepeatMode = loadRepeatMode();
        if (localRepeatMode == null) {
            if (this.playlist != null) {
                localRepeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                localRepeatMode = this.audioService.getRepeatMode();
            } else {
                localRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return localRepeatMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences localSharedPreferences = getPrefs();
        // A stored name that is not a RepeatMode constant makes valueOf throw.
        return localSharedPreferences != null
                ? Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same fallback chain as getRepeatModeOrDefault, ending at SEQUENTIAL; with nothing stored the
     * stored default SEQUENTIAL is returned.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode localShuffleMode = loadShuffleMode();
        if (localShuffleMode == null) {
            if (this.playlist != null) {
                localShuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                localShuffleMode = this.audioService.getShuffleMode();
            } else {
                localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return localShuffleMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences localSharedPreferences = getPrefs();
        return localSharedPreferences != null
                ? Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void restoreListPosition() {
        // Reads the activity-private preferences from getPreferences, separate from the getPrefs
        // file; listIndex defaults to 0, the top of the list.
        SharedPreferences localSharedPreferences = getPreferences(0);
        if (localSharedPreferences != null) {
            int listIndex = localSharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The layout manager returns -1 when no row is completely visible, for example on an
            // empty list, so 0 is stored instead.
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    // Also records the playlist's playback state name and current index; within
                    // this class only listIndex is read back.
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
    public final void onItemClick(int position) {
        // Negative positions, such as an adapter reporting no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the local current index first so the row highlights even without a service. Playback
     * starts only when the adapter has an item at the position and the service is bound; the play
     * intent carries the index as TRACK_INDEX.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.callelor.music.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next setTitle look it up again.
            titleView = null;
            // When not yet bound, the same intent is used to bind, and updateControls runs later
            // from onServiceConnected.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * True whenever the service holds a playlist equal to ours, including while paused or stopped;
     * it says nothing about whether sound is playing.
     */
    private boolean isTrackPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        // Compares with the "mounted" state string of Environment.getExternalStorageState.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 writing system settings needs no runtime grant, so the check passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the pending request and asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles, while Cancel
     * or back clears the pending values.
     */
    private void requestWriteSettingsPermission(int pendingRequestCode, int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        switch (paramInt) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio628072.this.pendingRequestCode = -1;
                                Audio628072.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                localIntent.setData(Uri.parse("package:com.callelor.music"));
                                Audio628072.this.startActivityForResult(localIntent, 50);
                                return;
                            default:
                                Audio628072.this.pendingRequestCode = -1;
                                Audio628072.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface paramDialogInterface) {
                        Audio628072.this.pendingRequestCode = -1;
                        Audio628072.this.pendingTrackIndex = -1;
                    }
                });
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // Reports a phone when no TelephonyManager is available or the phone type is not
        // PHONE_TYPE_NONE; without a phone, ringtone options are hidden and refused.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
    }

    /**
     * Asks the manager to load the saved playlist JSON, treating it as stale when older than the
     * given age in milliseconds, for example 86400000 ms, one day.
     */
    private void requestPlaylistLoad(long paramLong) {
        Intent localIntent = new Intent("com.callelor.music.Audio628072.PlaylistManager.action.LOAD", null, this, Audio628072_PlaylistManager.class);
        localIntent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628072_playlist.json");
        localIntent.putExtra("com.callelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
        startService(localIntent);
    }

    private void startRefreshAnimation() {
        boolean pending;
        // If the menu item does not exist yet, the request is remembered in startProgressWhenReady
        // and replayed by onCreateOptionsMenu.
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll position.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio628072));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // Autoplay runs only when the service is stopped, or paused on a different playlist;
            // the expression groups as isStopped() or (isPaused() and not samePlaylist). Example:
            // with the service playing another playlist nothing starts, yet autoPlayTrack is still
            // cleared so it is not retried.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    private void savePlaylistToFile() {
        // The playlist is published through the static setter before the service starts, so the
        // manager saves this exact object.
        Intent intent = new Intent("com.callelor.music.Audio628072.PlaylistManager.action.SAVE", null, this, Audio628072_PlaylistManager.class);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628072_playlist.json");
        Audio628072_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.callelor.music.Audio628072.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio628072_PlaylistManager.class);
        // Builds an empty playlist with the fixed id and current modes and publishes it; the
        // manager fills it from the four resource arrays passed by id, saves it to the JSON file
        // afterwards, and answers with PLAYLIST_EXPANDED or ERROR.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio628072/playlist_1074575_794668_628072";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleModeOrDefault();
        builder.repeatMode = this.getRepeatModeOrDefault();
        builder.ownerClassName = this.getClass().getName();
        Audio628072_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.callelor.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628072_track_files);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628072_track_titles);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628072_track_descriptions);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628072_track_types);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628072_playlist.json");
        intent.putExtra("com.callelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    private void setTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcast;
        // With a metadata result the title gets two line separators and the stream's song title
        // appended, for example "Station" then a blank line then "Song", and the stream summary
        // lists status, current and unique listeners, peak, maximum and bitrate on separate lines.
        if (result != null && result != DownloadResult.empty()) {
            String property = System.getProperty("line.separator");
            this.trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + property + property + result.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(result.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(property)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                    .append(property)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                    .append(property)
                    .append(getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared here, so dialog 2 hides those sections after this
        // method runs.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise asks the
        // file system whether the cache path for that name exists.
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a new playlist to the service while keeping the service's current track selected in
     * it. A different service playlist that is not equal to the new one is left alone and the
     * method returns early. Example: the service plays item X at index 2 of an equal copy; if
     * index 2 of that copy is not X, X is looked up in the new playlist by item, then by uri, and
     * the index found becomes current.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this.playlist itself, the index is already
                // shared, so only the playback state is copied.
                if (!servicePlaylist.isSameInstance((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, from a missing or unmatched current item, leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Reached when the service has no playlist, the same instance, or an equal playlist;
            // startIndex is reset on every playlist hand-over in this class.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Looks up the seek bar lazily because onStop sets it to null.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Marks the shuffle submenu item matching the effective mode: SEQUENTIAL checks
                // the off item, any other mode the on item.
                MenuItem checkedItem = subMenu.findItem(this.getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode repeatMode = this.getRepeatModeOrDefault();
                // OFF and any unlisted mode leave the off item checked.
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(repeatId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always answers with a no_current_track toast and performs no scrolling.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before expansion replaces the list contents.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one they return false and fall through to
                // the superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // With a prepared service the text is the listening_to phrase around the
                // now-playing text, plus the uri for remote items; otherwise the playlist's
                // current item is described by getNowPlayingText; when both give nothing, the app
                // name is shared.
                String playingText = "";
                if ((this.audioService != null) && (this.audioService.isPrepared())) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(this.getString(R.string.no_track)))) {
                        playingText = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (playingText.length() > 0) {
                            playingText = playingText + " ";
                        }
                        playingText = playingText + audioItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    playingText = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = playingText.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appId)) : playingText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Shuffle items return false after changing the mode, so
                // super.onOptionsItemSelected is still consulted.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        // Cleared here and set again by onRetainCustomNonConfigurationInstance when the pause is
        // part of a configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded: an EXPANDED status means the expansion was not
        // saved, so it is redone; SAVED means a file exists and is reloaded if older than 86400000
        // ms, one day.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus localPlaylistStatus = Audio628072_PlaylistManager.readStatus(this);
            if (localPlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (localPlaylistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running track info fetch so its callback does not reach a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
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
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindingStarted keeps a second bind from starting while the first connection is still
        // pending.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.callelor.music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when absent, and onStop unregisters and
        // nulls it, so registrations never stack up across start and stop cycles; localBroadcast
        // must already be set by onCreate.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callelor.music.broadcast.STATE_CHANGED");
            filter.addAction("com.callelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callelor.music.broadcast.POSITION_CHANGED");
            filter.addAction("com.callelor.music.broadcast.TRACK_CHANGED");
            filter.addAction("com.callelor.music.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callelor.music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callelor.music.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callelor.music.Audio628072.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callelor.music.Audio628072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callelor.music.Audio628072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callelor.music.Audio628072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callelor.music.Audio628072.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving, so changes to the
        // current track and modes survive the screen going away.
        if (playlistExpandable && !Audio628072_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // Cancelling the cache pass ends its loop and prevents its adapter update after the screen
        // has stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or when a bind is pending, so a connection that never completed is
        // released too.
        if (serviceBound || bindingStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingStarted = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are found again after restart; stopping the blink and
        // refresh animation leaves no timer or action view running while stopped.
        titleView = null;
        seekBar = null;
        stopBlink();
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int parentToolbarColor, int childToolbarColor) {
        // A parent color of -1 means none was supplied and the controls keep their current
        // background.
        if (parentToolbarColor != -1) {
            toolbarColor = parentToolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(childToolbarColor);
    }

    private void applyToolbarTheme(int paramInt) {
        // A color of -1 means the foreground color of the toolbar theme is used; if that theme
        // cannot be resolved, activeColor keeps its previous value.
        if (paramInt == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                paramInt = ThemeUtils.getForegroundColor(ThemeUtils.getStyledTheme(this, themeId));
                this.activeColor = paramInt;
            }
        } else {
            this.activeColor = paramInt;
        }
        // inactiveColor defaults to the active color and is dimmed through the theme when one
        // resolves; play, pause, previous, next and the texts use the active color, while the
        // shuffle and repeat indicators start with the inactive one.
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyledTheme(this, themeId), this.activeColor);
        }
        ImageView localImageView = (ImageView) findViewById(R.id.play);
        if (localImageView != null) {
            localImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        localImageView = (ImageView) findViewById(R.id.pause);
        if (localImageView != null) {
            localImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView localTextView = (TextView) findViewById(R.id.track_title);
        if (localTextView != null) {
            localTextView.setTextColor(this.activeColor);
        }
        localTextView = (TextView) findViewById(R.id.time_current);
        if (localTextView != null) {
            localTextView.setTextColor(this.activeColor);
        }
        localImageView = (ImageView) findViewById(R.id.prev);
        if (localImageView != null) {
            localImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        localImageView = (ImageView) findViewById(R.id.next);
        if (localImageView != null) {
            localImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        localImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (localImageView != null) {
            localImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        localImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (localImageView != null) {
            localImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        localTextView = (TextView) findViewById(R.id.time_total);
        if (localTextView != null) {
            localTextView.setTextColor(this.activeColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio628072_activity_title);
        // Replaces the ViewStub with the music controls layout before the buttons are looked up,
        // since they exist only after inflation; a failed inflate hides the stub.
        ViewStub paramBundle = (ViewStub) findViewById(R.id.music_controls);
        if (paramBundle != null) {
            paramBundle.setLayoutResource(R.layout.music_controls);
            paramBundle.setInflatedId(-1);
            if (paramBundle.inflate() == null) {
                paramBundle.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton localImageButton = (ImageButton) findViewById(R.id.prev);
        if (localImageButton != null) {
            localImageButton.setOnClickListener(this);
        }
        ImageButton localImageButton2 = (ImageButton) findViewById(R.id.next);
        if (localImageButton2 != null) {
            localImageButton2.setOnClickListener(this);
        }
        ImageButton localImageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (localImageButton3 != null) {
            localImageButton3.setOnClickListener(this);
        }
        ImageButton localImageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (localImageButton4 != null) {
            localImageButton4.setOnClickListener(this);
        }
        // The layout must contain the recycler view: the following calls and later adapter
        // accesses do not check for null.
        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appId == -1) {
            this.appId = AppInfo.getAppNameResId(this);
        }
        boolean showingTrackInfo;
        // The local showingTrackInfo becomes true when the track info dialog was open or a fetch
        // was pending, which later forces a fresh playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }
        Intent localIntent = getIntent();
        // Autoplay is taken from the intent only on a fresh start, so a recreated screen does not
        // restart a track.
        if (localIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
            localIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // While the manager is not loading, an expandable playlist is loaded, with a maximum age
        // of 0, forcing a reload, when track info was being shown, and one day otherwise; a fixed
        // playlist is built at once from the four resource arrays and shown.
        if (!Audio628072_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio628072_track_types, R.array.Audio628072_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                requestPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio628072/playlist_1074575_794668_628072";
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this, R.array.Audio628072_track_files,
                        R.array.Audio628072_track_titles, R.array.Audio628072_track_descriptions,
                        R.array.Audio628072_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleModeOrDefault();
                tracksBuilder.repeatMode = this.getRepeatModeOrDefault();
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshList();
            }
        } else {
            // While a load is running, the PlaylistManagerReceiver result will supply the
            // playlist; a fresh start only needs to know whether the refresh action applies, and a
            // running expansion shows the refresh animation.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio628072_track_types, R.array.Audio628072_track_files);
            }
            if (Audio628072_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Stores the display rotation at creation time.
        Display defaultDisplay = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // Passing -1 takes the control colors from the toolbar theme.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Dialog 2 shows the track info view kept in trackInfoView so onPrepareDialog can
                // fill it; both OK and cancel clear showingTrackInfo so the dialog is not reopened
                // after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        Audio628072.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface paramDialogInterface) {
                        Audio628072.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                // Dialog 3 is an indeterminate progress dialog; cancelling it cancels the fetch
                // and removes the dialog so the next showDialog creates it afresh.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface paramDialogInterface) {
                        if (Audio628072.this.trackInfoTask != null) {
                            Audio628072.this.trackInfoTask.cancel(true);
                            Audio628072.this.trackInfoTask = null;
                            Audio628072.this.pendingItem = null;
                            Audio628072.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int paramInt, Intent paramIntent) {
        // Request code 50 comes back from the write-settings screen; once the grant exists the
        // storage permission step continues for the recorded track, otherwise the pending request
        // is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    this.requestSoundPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, paramInt, paramIntent);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog paramDialog) {
        super.onPrepareDialog(dialogId, paramDialog);
        if (dialogId == 2) {
            // Each section below shows its heading, divider and text only when its field is
            // non-empty; the title falls back to track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView localScrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (localScrollView != null) {
                            // The scroll position is applied in a posted runnable because the
                            // scroll view has not been laid out yet, and scrollTo before layout
                            // has no effect.
                            localScrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    localScrollView.scrollTo(0, Audio628072.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (dialogId == 3) {
            final AudioItem localAudioItem = this.pendingItem;
            if (localAudioItem != null) {
                // Live streams fetch stream metadata unless their uri equals lastBadHtml, in which
                // case the dialog opens at once with an empty result.
                if (localAudioItem.type.isLiveStream()) {
                    if (this.isNewHtml(localAudioItem.uri)) {
                        this.pendingItem = localAudioItem;
                        Audio628072_MetadataCallback streamListener = new Audio628072_MetadataCallback(this, localAudioItem);
                        MetadataLoadTask metadataLoadTask = new MetadataLoadTask(streamListener);
                        this.trackInfoTask = metadataLoadTask;
                        metadataLoadTask.execute(new String[]{localAudioItem.uri});
                        return;
                    }
                    this.showTrackInfo(localAudioItem, DownloadResult.empty());
                    return;
                }
                this.pendingItem = localAudioItem;
                Audio628072_TrackInfoCallbackImpl fileListener = new Audio628072_TrackInfoCallbackImpl(this, localAudioItem);
                // Assets are opened from the playlist folder when it is non-empty, for example
                // folder "music" and uri "a.mp3" give "music/a.mp3"; if opening fails, the pending
                // fetch is cleared and a failure runnable is posted.
                if (localAudioItem.isAsset()) {
                    AssetMetadataTask localAssetMetadataTask = new AssetMetadataTask(fileListener);
                    this.trackInfoTask = localAssetMetadataTask;
                    try {
                        String uri = localAudioItem.uri;
                        String folder = (this.playlist != null) ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        localAssetMetadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException localIOException) {
                        localIOException.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio628072_ShowTrackInfoFailedRunnable(this, localAudioItem));
                        }
                        return;
                    }
                }
                // Any other item has its tags read over HTTP from its uri.
                HttpTrackInfoTask httpTrackInfoTask = new HttpTrackInfoTask(fileListener);
                this.trackInfoTask = httpTrackInfoTask;
                httpTrackInfoTask.execute(new String[]{localAudioItem.uri});
                return;
            }
            // With no pending item, for example after state restore lost it, a runnable reporting
            // the missing item is posted instead.
            if (this.handler != null) {
                this.handler.post(new Audio628072_ShowNoItemRunnable(this));
            }
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog switch to the Handler, which was
     * created on the thread that built the activity, so callbacks from background tasks update the
     * UI on that thread.
     */
    void showTrackInfo(final AudioItem paramAudioItem, final DownloadResult paramDownloadResult) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: the progress dialog is removed and the fields filled before
                    // dialog 2 is shown, because onPrepareDialog reads those fields.
                    Audio628072.this.removeDialog(3);
                    Audio628072.this.setTrackInfo(paramAudioItem, paramDownloadResult);
                    Audio628072.this.trackInfoScrollY = 0;
                    Audio628072.this.showingTrackInfo = true;
                    Audio628072.this.showDialog(2);
                    Audio628072.this.isNewHtml(paramAudioItem.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String paramString) {
        // True for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
        return paramString != null && !paramString.equals(this.lastBadHtml);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is captured only while the info dialog is shown, so onPrepareDialog
        // can restore it after recreation.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; otherwise it is removed and
        // refreshItem nulled so the animation methods skip it.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class variant that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onClick(View customItemClickListener) {
        if (customItemClickListener != null) {
            switch (customItemClickListener.getId()) {
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                    // state.
                    if (this.getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = this.getRepeatModeOrDefault();
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.play: {
                    if (this.audioService != null) {
                        // Play hands the playlist to the service and sends the play action with
                        // the playlist's current index, or 0 when there is no playlist.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.callelor.music.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // While the service plays this playlist it moves to the previous track;
                    // otherwise only the local selection moves back and the list is redrawn to
                    // show it.
                    if (isTrackPlaying()) {
                        Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    // Mirrors the previous button: the service advances when it plays this
                    // playlist, otherwise the local playlist steps forward as a manual advance.
                    if (isTrackPlaying()) {
                        Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int v2) {
        // Items are added only for a valid position; every item uses the row position as its id,
        // so onContextItemSelected reads the track index from getItemId. Group ids: 6 track info,
        // 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
        if ((this.playlist != null) && (this.playlist.isValidIndex(v2))) {
            AudioItem audioItem = this.playlist.getItem(v2);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, v2, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone option needs a phone, as reported by hasPhone.
            if ((this.showRingtoneOption) && (this.hasPhone())) {
                menu.add(1, v2, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                menu.add(2, v2, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                menu.add(3, v2, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                menu.add(4, v2, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem paramMenuItem) {
        int s = paramMenuItem.getItemId();
        // An id of -1 carries no track index, so the superclass handles it.
        if (s == -1) {
            return super.onContextItemSelected(paramMenuItem);
        }
        int groupId = paramMenuItem.getGroupId();
        // Group 6 opens progress dialog 3, whose onPrepareDialog starts fetching info for the item
        // stored in pendingItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(s);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.showRingtoneOption) {
                    // Groups 1 to 3 need permission to write system settings first; without it the
                    // write-settings dialog records the request, and onActivityResult resumes it.
                    if (this.canWriteSettings()) {
                        this.requestSoundPermission(1, s);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, s);
                }
                break;
            case 2:
                if (this.showNotificationOption) {
                    if (this.canWriteSettings()) {
                        this.requestSoundPermission(2, s);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, s);
                }
                break;
            case 3:
                if (this.showAlarmOption) {
                    if (this.canWriteSettings()) {
                        this.requestSoundPermission(3, s);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, s);
                }
                break;
            case 4:
                // Group 4 shares the item's now-playing text, or the listening_to phrase with the
                // app name when that text is empty; errors are reported by toast.
                if (this.showShareOption) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(s);
                        if (audioItem != null) {
                            String nowPlayingText = this.getNowPlayingText(audioItem);
                            String shareText = nowPlayingText.length() == 0
                                    ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appId)) : nowPlayingText;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Group 11 applies to remote items that are not live streams: it queues a download
                // whose completion sends the play intent; the play intent carries the track,
                // playlist id and a pending load intent so the playlist can be reloaded before
                // playing.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(s);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.callelor.music.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.callelor.music.extra.TRACK_INDEX", s);
                        playIntent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.callelor.music.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.callelor.music.extra.PLAYLIST_MANAGER_PREFIX", Audio628072_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.callelor.music.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio628072_PlaylistManager.createLoadIntent(this, "Audio628072_playlist.json");
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.next(), so the load and play intents are created as
                        // separate entries.
                        playIntent.putExtra("com.callelor.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // Without a bound cache service the same autoplay download is
                            // requested through a DOWNLOAD intent to AudioCacheService.
                            if (this.cacheService != null) {
                                this.cacheService.queueDownload(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.callelor.music.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.callelor.music.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.callelor.music.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.callelor.music.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                // Group 12 downloads without autoplay, through the bound cache service when
                // present and by intent otherwise.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(s);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.callelor.music.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.callelor.music.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.callelor.music.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            break;
                        }
                        this.cacheService.download(audioItem.uri);
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(s);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both play the selected track.
            case 15:
                this.playTrack(s);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Groups 16 and 17 pause or stop only when the selected row is the current track
                // of the playlist the service plays; other rows are ignored.
                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(s))) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(s))) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Group 18 rewinds: the playing current track seeks to 0, and in either case the
                // stored cache progress for the uri is reset to 0 when the cache service is bound,
                // followed by a list redraw.
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean changed = false;
                    if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(s))) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(s), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(s), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Group 19 deletes the cached copy, through the bound service or by a DELETE
                // intent when unbound.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(s);
                    if (audioItem != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.callelor.music.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.callelor.music.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                            break;
                        }
                        this.cacheService.deleteCached(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(paramMenuItem);
        }
        return true;
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; external
     * items add a space and their uri. With no title the uri alone is used. A non-empty result is
     * wrapped in the "listening to" string.
     */
    private String getNowPlayingText(AudioItem item) {
        String playingText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    title = text + ")";
                }
                playingText = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    playingText = item.uri;
                }
            }
        }
        return playingText.length() > 0 ? this.getString(R.string.listening_to, playingText) : "";
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        // Accepts only types 1, 2 and 4; any other value throws IllegalArgumentException. Menu
        // group 3, the alarm sound, is mapped to type 4 before reaching here.
        if (type != 4) {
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
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void setRingtone(int index, int type) {
        // Checks in order, each failure ending with a toast: storage mounted, playlist present,
        // valid index with an item, not a live stream, and for type 1 a phone; then
        // SetRingtoneService receives the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.callelor.music.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.callelor.music.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument;
        // cancelListener covers back or outside taps.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] array, int[] intAry) {
        // Request codes are the menu type ids 1 to 3; a grant, result 0 in the first slot, sets
        // the matching sound, with 3 mapped to type 4. The pending values are cleared afterwards
        // whatever the outcome.
        switch (requestCode) {
            case 1:
                if (intAry.length > 0 && intAry[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (intAry.length > 0 && intAry[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (intAry.length > 0 && intAry[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, array, intAry);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Records the request, then, without storage permission, either shows a rationale dialog whose
     * OK requests it or requests it directly, using typeId as the request code;
     * onRequestPermissionsResult continues from there. With permission the sound is set at once
     * and the pending values cleared.
     */
    private void requestSoundPermission(int typeId, int index) {
        this.pendingRequestCode = typeId;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        switch (paramInt) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio628072.this.pendingRequestCode = -1;
                                Audio628072.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio628072.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio628072.this.pendingRequestCode);
                                return;
                            default:
                                Audio628072.this.pendingRequestCode = -1;
                                Audio628072.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface paramDialogInterface) {
                        Audio628072.this.pendingRequestCode = -1;
                        Audio628072.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, typeId);
            return;
        }
        switch (typeId) {
            case 1:
                this.setRingtone(index, 1);
                break;
            case 2:
                this.setRingtone(index, 2);
                break;
            case 3:
                this.setRingtone(index, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // A single Toast is reused and its text replaced, so rapid mode toggles update one
            // toast instead of queueing many.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setTitle(String status) {
        // statusText is stored even when the view is missing, so it still reaches instance state.
        this.statusText = status;
        if (this.titleView == null) {
            this.titleView = ((TextView) this.findViewById(R.id.track_title));
        }
        if (this.titleView != null) {
            this.titleView.setText(status);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            // OFF shows the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the
            // active color, ALL_TRACKS the plain icon in the active color; an unlisted mode gets
            // the plain icon, inactive.
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Applies the mode to the service and the playlist, updates the indicator, and persists it
        // under REPEAT_MODE so getRepeatModeOrDefault returns it later; the toast appears only for
        // non-empty text.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            this.showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                // SHUFFLE keeps the drawable already shown and only tints it with the active
                // color.
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist audioPlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Shuffling reorders the local playlist at once; SEQUENTIAL only changes the mode
            // field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled on its own only when there is no local playlist
            // or it is not the same instance as this.playlist, which was already shuffled above.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!audioPlaylist.isSameInstance(this.playlist)))) {
                audioPlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Persisted under PLAYLIST_MODE, the key loadShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            this.showToast(toastMessage);
        }
    }

    private void updatePlayButtons(boolean showPlayButton) {
        // The pause button is shown only when requested and this playlist is the service's
        // playlist; for example, a service playing another playlist leaves the play button visible
        // here.
        boolean playing = showPlayButton && this.isTrackPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlink() {
        // Needs the time view to have been found by setCurrentTime; otherwise the timer is left as
        // it is.
        if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateControls() {
        // The seek bar is looked up again on every call because onStop clears the field.
        this.seekBar = ((SeekBar) this.findViewById(R.id.seekbar));
        if (this.seekBar != null) {
            // The active branch runs only when the service plays this playlist; an unprepared
            // track gets progress 0 and no duration.
            if ((this.audioService != null) && (this.isTrackPlaying())) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view or text is set yet or it reads
                    // no_track, so an error message or other status text stays visible.
                    if (this.titleView == null || this.statusText == null || (statusText.equals(getString(R.string.no_track)))) {
                        this.setTitle(this.audioService.getNowPlayingText());
                    }
                    int currentTime = this.audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        this.seekBar.setProgress(currentTime);
                        this.setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int totalTime = this.audioService.getDuration();
                    // A duration of -1 is shown as 0:00 instead of a formatted time.
                    this.setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each call; only user drags, where fromUser is true,
                // seek the service, and only while it plays this playlist.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean) {
                        if ((paramBoolean) && (Audio628072.this.audioService != null)) {
                            if (Audio628072.this.isTrackPlaying()) {
                                Audio628072.this.audioService.seekTo(paramInt);
                            }
                            Audio628072.this.setCurrentTime(formatTime(paramInt));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar paramSeekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar paramSeekBar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
                return;
            }
            // With no service or another playlist playing, the controls are disabled and reset,
            // the title reads no_track, and the list is redrawn to clear any current-track
            // highlight.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTitle(this.getString(R.string.no_track));
            this.stopBlink();
            RecyclerView.Adapter realAdapter = this.recyclerView.getAdapter();
            if (realAdapter != null) {
                realAdapter.notifyDataSetChanged();
            }
        }
    }
}
