/*
 * Runs a music player screen that lists a playlist in a RecyclerView and drives a transport bar
 * with a seek bar, elapsed and total time, play/pause, previous/next, and shuffle and repeat
 * indicators. Play, pause, stop, previous and next go to AudioService as Intents; seeking and
 * handing over the playlist are direct calls on the bound service. A playlist is built straight
 * from resource arrays, or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio628065_PlaylistManager, which answers with local broadcasts; the playlist objects travel
 * both ways through that class's static last-playlist slot. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters, so service events only reach
 * the screen between those calls. A long-press menu offers track info through managed dialogs and
 * background lookups, sharing, and setting a track as a system sound after the write-settings and
 * storage permission steps.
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
 * Serves as the click listener for the transport buttons and as the row-click and row-context-menu
 * listener for the PlaylistAdapter it creates in refreshPlaylistView.
 */
public class Audio628065 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids passed to showDialog, and switched on again in onCreateDialog and onPrepareDialog.
     * PROGRESS starts a lookup, and the lookup's result opens TRACK_INFO.
     */
    private static final class Dialogs {
        static final int TRACK_INFO = 2;
        static final int PROGRESS = 3;
    }

    /**
     * RINGTONE, NOTIFICATION and ALARM serve as runtime-permission request codes and are also kept
     * in permissionRequestCode to remember which sound type the user asked for. WRITE_SETTINGS is
     * the request code for the system settings screen, checked in onActivityResult.
     */
    private static final class RequestCodes {
        static final int RINGTONE = 1;
        static final int NOTIFICATION = 2;
        static final int ALARM = 3;
        static final int WRITE_SETTINGS = 50;
    }

    /**
     * Context menu group ids. Each menu entry uses one of these as its group and the track
     * position as its item id, so onContextItemSelected can recover both the action and the row
     * from a single MenuItem.
     */
    private static final class Menus {
        static final int AUDIO_AS_RINGTONE = 1;
        static final int AUDIO_AS_NOTIFICATION_SOUND = 2;
        static final int AUDIO_AS_ALARM_SOUND = 3;
        static final int AUDIO_SHARE = 4;
        static final int AUDIO_INFO = 6;
        static final int AUDIO_DOWNLOAD_AND_PLAY = 11;
        static final int AUDIO_DOWNLOAD = 12;
        static final int AUDIO_CANCEL_DOWNLOAD = 13;
        static final int AUDIO_PLAY = 14;
        static final int AUDIO_PLAY_LIVE = 15;
        static final int AUDIO_PAUSE = 16;
        static final int AUDIO_STOP = 17;
        static final int AUDIO_REWIND = 18;
        static final int AUDIO_DELETE = 19;
    }

    private static boolean enabled = true;

    /**
     * One static checker shared by every instance of this screen; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentReachabilityChecker themeHelper =
            new AndromoActivity.ParentReachabilityChecker();

    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. Several
     * places compare it with the no_track string to decide whether a title may be cleared, and it
     * is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder's reference and cleared in onDestroy. It is not
     * cleared on disconnect or unbind, so every use checks it for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Receiver fields are non-null exactly while registered. onStart registers only when a field
     * is null, and onStop unregisters it and nulls it, so a receiver is never registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for TRACK_INFO, filled by onPrepareDialog, and read by
     * onSaveInstanceState to capture the dialog's scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfo writes these fields, onSaveInstanceState
     * and onCreate carry them across recreation, and onPrepareDialog hides the heading, line and
     * text of any section whose string is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. The context menu sets it before showing PROGRESS,
     * onPrepareDialog starts a task for it, and showTrackInfo or a cancel clears it. It is saved
     * as a Parcelable so a recreated screen knows a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. It is cancelled with interruption when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with a live stream's uri in isNewHtml. When they are equal, onPrepareDialog skips
     * the metadata download and shows the item's own info at once. Marked volatile because lookup
     * results may be produced off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Decided in onCreate from the track type and file arrays. When true, the playlist comes from
     * the manager service, is saved in onStop and is reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both the service and a playlist are available. onCreate
     * sets it false, and each path that acts on it resets it, so it fires at most once.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem exists only after onCreateOptionsMenu keeps the refresh item. progressActive
     * records a request to show refresh progress that arrived before the item existed, and
     * needRefreshAction decides whether the item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressActive;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible. OK and cancel clear it, and
     * onCreate uses it to shorten the playlist's allowed age.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private AudioCacheManager infoTask;

    /**
     * View handles cached on first use by findViewById. onStop nulls seekBar and trackTitleView,
     * and playTrack nulls trackTitleView, so those are looked up again on the next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A value of -1 means the app name resource has not been resolved yet; onCreate resolves it
     * once.
     */
    int appNameResId = -1;
    /**
     * A sound-type request code and track position that wait across the permission dialogs and the
     * settings screen. A value of -1 in either means no request is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceStarted is set as soon as bindService is called and serviceBound only when the
     * connection arrives. onStart binds only when both are false, and onStop unbinds when either
     * is true, which covers a bind still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Feature switches that decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. showShareAction decides whether the share toolbar action
     * is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility that the next blink tick applies to the elapsed-time view. It is flipped after
     * each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so the lookup callbacks' Runnables posted to it run on the main
     * thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * onServiceConnected or refreshPlaylistView consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The empty body means the superclass's handling of this hint never runs for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives AudioService broadcasts through the LocalBroadcastManager registration made in
     * onStart and mirrors them into the transport bar. Broadcasts are ignored while the service
     * plays some other playlist, so this screen never shows another screen's progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.callelor.music.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.callelor.music.extra.STATE");
                intent.getIntExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlaybackState constant exactly; a
                // missing extra or an unknown name throws.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // While preparing, the bar shows the service's now-playing text and the pause
                    // button, stops blinking and rewinds the position display to zero ahead of the
                    // first POSITION_CHANGED.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:
                        // onStop nulls seekBar, so a stop that arrives after a restart looks the
                        // view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // A real title is cleared to blank, but a "no track" title is left in
                        // place, so a stop never wipes that placeholder.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        isControlsRefreshEnabled();
                        // updateControls rereads the duration and position and, because the
                        // service is playing, schedules progressUpdater to tick once a second.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused playback is shown by blinking the elapsed time until the state
                        // changes again.
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Every state change refreshes all rows so row icons and highlights follow the new
                // playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.callelor.music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent. It moves the bar and the
                    // elapsed-time text together so they never disagree.
                    final int seekPosition = intent.getIntExtra("com.callelor.music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    isSeekBarLoggingEnabled();
                }

            } else if ("com.callelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingLoggingEnabled();
                String nowPlayingText = intent.getStringExtra("com.callelor.music.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string. A non-empty text is blanked only if
                // the service is stopped and a real title is on screen. For example, a late "Song
                // A" broadcast after Stop, while "Song A" is still shown, leaves the title blank
                // instead of restoring it.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.callelor.music.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes

            } else if ("com.callelor.music.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.callelor.music.extra.ERROR_MESSAGE");

                // A null message keeps the current title; otherwise the error replaces it, and
                // statusText records it for saving.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the files on disk and with the service's
     * playback state. doInBackground returns true when any entry changed, and onPostExecute then
     * refreshes the list. The activity field must be set before execute, because both methods read
     * the activity's playlist, services and RecyclerView through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio628065 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean newCache = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Both flags come from the same NetworkState.isAvailable call, so caching and
                // downloading are either both allowed or both refused in a given run.
                final boolean cachingEnabled = NetworkState.isAvailable();
                final boolean downloadingEnabled = NetworkState.isAvailable();

                if (activity.audioService != null) {
                    final boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, each item is compared with an empty
                    // item rather than with that playlist's track, so none of this playlist's rows
                    // is marked as current.
                    final AudioItem currentItem = (isPlayingCurrentPlaylist) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every item so that onStop's cancel ends the
                    // scan early. count is read once, before the loop.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean itemCached;

                                // A locked entry stays locked only while caching is allowed and
                                // its named file exists. Otherwise it is unlocked and the list is
                                // flagged for refresh.
                                if (cacheItem.locked) {
                                    itemCached = ((cachingEnabled) &&
                                        (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (!itemCached) {
                                        activity.cacheService.setLocked(uri, false);
                                        newCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    itemCached = ((cachingEnabled) &&
                                        (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (itemCached) {
                                        activity.cacheService.setLocked(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    newCache = true;
                                }

                                // Queued downloads start only with network available, and only for
                                // remote items that are not live streams, since a live stream has
                                // no end to download.
                                if ((downloadingEnabled) &&
                                    (cacheItem.state == CacheItem.CacheState.QUEUED)) {
                                    // Start the new downloads that are queued
                                    if ((item.isRemote()) && (!item.type.isLiveStream())) {
                                        activity.cacheService.download(uri);
                                    }
                                } else if ((cacheItem.state == CacheItem.CacheState.PLAYING) ||
                                           (cacheItem.state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark left on a track that is no
                                    // longer the service's current one is turned into STOPPED.
                                    if ((!isPlayingCurrentPlaylist) || (!isCurrentItem)) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        newCache = true;
                                    }
                                }
                            }

                            if (isPlayingCurrentPlaylist) {
                                // Update the audio item status
                                if (isCurrentItem) {
                                    // The current item's state comes from the service: playing and
                                    // streaming gives STREAMING, playing otherwise gives PLAYING,
                                    // paused gives PAUSED, and any other state gives null, which
                                    // leaves the entry unchanged.
                                    final CacheItem.CacheState cacheItemState =
                                            (activity.audioService.isPlaying()) ?
                                                    ((activity.audioService.isStreaming()) ?
                                                            CacheItem.CacheState.STREAMING :
                                                            CacheItem.CacheState.PLAYING) :
                                                    ((activity.audioService.isPaused()) ?
                                                            CacheItem.CacheState.PAUSED :
                                                            null);
                                    if (cacheItemState != null) {
                                        activity.cacheService.setStatus(uri, cacheItemState);
                                        newCache = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run; no playback state
                    // is written.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;

                            if (activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.locked) {
                                    final boolean itemCached = ((cachingEnabled) &&
                                            (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (!itemCached) {
                                        activity.cacheService.setLocked(uri, false);
                                        newCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean itemCached = ((cachingEnabled) &&
                                            (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (itemCached) {
                                        activity.cacheService.setLocked(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    newCache = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Autoboxed to Boolean; onPostExecute casts it back and uses it to decide whether to
            // refresh.
            return newCache;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean boolResult = (Boolean) result;
            // A run cancelled after finishing its work still skips the refresh, because
            // isCancelled is checked here on the main thread.
            if ((!isCancelled()) && (boolResult)) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            isCacheSyncEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.callelor.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.callelor.music.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles replies from Audio628065_PlaylistManager. The loaded or expanded playlist is not
     * carried in the intent; it is fetched from the manager's static getLastPlaylist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.callelor.music.Audio628065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist currentPlaylist = playlist;
                // Computed against the old playlist before it is replaced. A service with no
                // playlist at all counts as playing this one, so it receives the new playlist.
                boolean isPlayingCurrentPlaylist = ((audioService != null) &&
                                                    ((audioService.getPlaylist() == null) ||
                                                     (audioService.getPlaylist().isSamePlaylist(currentPlaylist))));

                // The modes are read before the swap, so the user's stored shuffle and repeat
                // choices override whatever the loaded playlist carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio628065_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Passes the new playlist to the service when the service is on the same
                    // playlist or has none, keeping the current track selected; see
                    // applyPlaylistToService.
                    applyPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the freshly loaded playlist back through the manager, which is handed
                    // the same object via setLastPlaylist.
                    savePlaylist();

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isControlsRefreshEnabled();
                    updateControls();
                    isSeekBarLoggingEnabled();

                    // This call is the method, so it tests the newly installed playlist, not the
                    // local flag computed before the swap. Blinking resumes if that playlist is
                    // paused in the service.
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }

                    isCacheSyncEnabled();
                }
            } else if ("com.callelor.music.Audio628065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is rebuilt from the resource arrays
                // through an EXPAND request.
                expandPlaylist();
            } else if ("com.callelor.music.Audio628065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, without the save, because expandPlaylist
                // already asks the manager to save after expanding. The refresh progress is hidden
                // afterwards in every case.
                Playlist currentPlaylist = playlist;
                boolean isPlayingCurrentPlaylist = ((audioService != null) &&
                                                    ((audioService.getPlaylist() == null) ||
                                                     (audioService.getPlaylist().isSamePlaylist(currentPlaylist))));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio628065_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isCacheSyncEnabled();
                }

                hideRefreshAction();
            } else if ("com.callelor.music.Audio628065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.callelor.music.Audio628065.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateStr = intent.getStringExtra("com.callelor.music.PlaylistManager.extra.STATUS");
                if (stateStr != null) {
                    // valueOf needs the STATUS extra to name a PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes the screen, by stopping the refresh progress that
                    // expandPlaylist started.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateStr);

                    switch (state) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    private static boolean isControlsRefreshEnabled() {
        return true;
    }

    private static boolean isSeekBarLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingLoggingEnabled() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when the caller reports playing and
     * the service is on this screen's playlist, so another playlist's playback still shows play.
     */
    private void updatePlayPauseButtons(final boolean stateIsPlaying) {
        boolean isPlaying = ((stateIsPlaying) && (isPlayingCurrentPlaylist()));

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Binding callback for AudioService. On connect it takes the service from the binder's
     * reference, refreshes the bar, reconciles the service's playlist with this screen's, and
     * fires any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateControls();
            isSeekBarLoggingEnabled();

            // Resume blinking the time display when playback is paused
            if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
                (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startBlink();
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist newPlaylist = audioService.getPlaylist();
                    // There are three cases. A service with no playlist, or an empty one, receives
                    // this one. A service on the same playlist has its instance adopted here, so
                    // index and state are shared. A service on a different playlist is left alone.
                    if ((newPlaylist == null) || (newPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        isCacheSyncEnabled();

                        // The adapter is pointed at the service's instance too, so the rows show
                        // the same current index the service uses.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(newPlaylist);
                        }
                    }

                    isCacheSyncEnabled();

                    // An explicit track from the launch intent wins over pendingAutoPlay. Both are
                    // cleared, so a reconnect does not start playback a second time.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService. It records the bound instance, points the service at
     * "audio_cache.dat", and passes "Audio628065_cache.dat" to mergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName arg0, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.mergeAndDelete("Audio628065_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            cacheBound = false;
            infoTask = null;
            isCacheSyncEnabled();
        }
    };

    /**
     * Each tick applies blinkVisible to the elapsed-time view and then flips it, so consecutive
     * ticks alternate visible and invisible. stopBlink forces the view back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the bar and elapsed time from the service, then reposts itself on the seek bar one
     * second later for as long as the service reports playing. The chain ends by itself once
     * playback stops or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();

                    // A position of -1 from the service shows "0:00" as the elapsed text, while
                    // the bar is given the -1 unchanged.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        final String currentTimeText = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(currentTimeText);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isSeekBarLoggingEnabled();
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628065_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the manager service to load "Audio628065_playlist.json". The reply arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. The max age
     * goes along as an extra; onCreate passes 0 when track info is showing or pending, otherwise
     * 86,400,000 ms, that is 24 hours.
     */
    private void loadPlaylist(final long orphanTimeoutInMillis) {
        Intent intent = new Intent("com.callelor.music.Audio628065.PlaylistManager.action.LOAD", null, this,
                Audio628065_PlaylistManager.class);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628065_playlist.json");
        intent.putExtra("com.callelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", orphanTimeoutInMillis);
        startService(intent);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when nothing was stored. It returns
     * null only when the preferences object is null. valueOf throws if the stored text does not
     * name a ShuffleMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences savedState = getAudioPreferences();
        if (savedState != null) {
            final String playlistModeText = savedState.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeText);
        }

        return shuffleMode;
    }

    /**
     * The preference wins whenever it can be read. Otherwise the mode falls back to this
     * playlist's, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, shuffling when the
     * mode is SHUFFLE. It then updates the indicator, stores the mode and shows the optional
     * message. Switching to SEQUENTIAL only sets the mode and does not restore any earlier order.
     */
    private void setShuffleMode(Playlist.ShuffleMode state, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = state;
            if (state == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playingPlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = state;

            if (state == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when it is not our own playlist
                // object, so the playlist shuffled above is not shuffled a second time.
                if ((playlist == null) || (!playingPlaylist.isSameInstance(playlist))) {
                    playingPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(state);

        // Save the new value
        final SharedPreferences savedState = getAudioPreferences();
        if (savedState != null) {
            final SharedPreferences.Editor editor = savedState.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", state.name());
                // commit writes synchronously, so the mode is on disk before the toast appears and
                // before any later getShuffleMode call.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same pattern as loadShuffleMode, with OFF as the default repeat mode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences savedState = getAudioPreferences();
        if (savedState != null) {
            final String repeatModeText = savedState.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
        }

        return repeatMode;
    }

    /**
     * Same fallback order as getShuffleMode: preference, then this playlist, then the service,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The service gets the mode through its own setter, while this screen's playlist field is
     * written directly. The mode is then shown, stored and optionally announced.
     */
    private void setRepeatMode(Playlist.RepeatMode state, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(state);
        }
        if (playlist != null) {
            playlist.repeatMode = state;
        }

        updateRepeatIndicator(state);

        // Save the new value
        final SharedPreferences savedState = getAudioPreferences();
        if (savedState != null) {
            final SharedPreferences.Editor editor = savedState.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", state.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Setup order: the bars and buttons are wired first, then saved state is restored, and
        // then the playlist is built or requested. The playlist step needs recyclerView and the
        // restored flags.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean hiddenInfo;

        setToolbarTitle(R.string.Audio628065_activity_title);

        ViewStub stub;

        // The controls stub is inflated once. With setInflatedId(-1), the inflated root keeps the
        // id from its own layout; the stub is hidden if inflation yields nothing.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each transport button sends its clicks to onClick, which tells them apart by view id.
        // Buttons absent from the layout are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since the view is used here without a null check.
        // Fixed size lets RecyclerView skip relayout when only item contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // hiddenInfo becomes true when the info dialog was showing or a lookup was pending. Either
        // makes the playlist load below accept only a fresh file, with a max age of 0.
        if (savedInstanceState != null) {
            hiddenInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hiddenInfo;

            // These bundle keys must match the ones written in onSaveInstanceState exactly,
            // including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) hiddenInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A restored title is pushed to the view immediately, so the bar shows it before
                // the service reconnects.
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hiddenInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, never on recreation, so a rotation
        // does not restart the requested track.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // If the manager is not already loading, an expandable playlist is requested from the
        // manager with the refresh action shown, and any other playlist is built synchronously
        // from the resource arrays.
        if (!Audio628065_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio628065_track_types,
                    R.array.Audio628065_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long orphanTimeoutInMillis = ((showingTrackInfo) ||
                                              (hiddenInfo)) ? 0 : 86400000;
                loadPlaylist(orphanTimeoutInMillis);
            } else {
                // expandPlaylist uses the same id string, so a playlist built here and one
                // expanded later share the same id.
                final String resourceId = "Audio628065/playlist_1074575_794668_628065";

                Playlist.PlaylistBuilder builder2 = new Playlist.PlaylistBuilder(this);
                builder2.id = resourceId;

                Playlist.PlaylistBuilder resourceBuilder = builder2
                        .withResources(this, R.array.Audio628065_track_files, R.array.Audio628065_track_titles, R.array.Audio628065_track_descriptions, R.array.Audio628065_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The owner class name is set on the built playlist.
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // A load started by an earlier instance is still running. Expandability is recomputed
            // only on a fresh start, since otherwise it came from the bundle, and refresh progress
            // is shown while an expand is in progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio628065_track_types,
                        R.array.Audio628065_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio628065_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainerLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // With -1, colors are derived from the toolbar theme; onToolbarSwatchReady later calls
        // applyColorTheme again with the swatch's title color.
        applyColorTheme(-1);
    }

    /**
     * The share item becomes an always-visible action or is removed. The refresh item is kept only
     * when needRefreshAction is set, and a progress request made before the menu existed, recorded
     * in progressActive, is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu opens. Any
        // shuffle mode other than SEQUENTIAL checks "on".
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = subMenu.findItem(
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // The share text comes from the prepared service's now-playing text, followed by
                // the track's uri when remote. Otherwise it comes from the current row through
                // buildNowPlayingText, and failing that from the app name. For example, text
                // "Song" on a remote track gives the listening_to string for "Song", a space, then
                // the uri.
                String nowPlayingText = "";

                if ((audioService != null) && (audioService.isPrepared())) {
                    String text = audioService.getNowPlayingText();
                    if ((text != null) && (text.length() > 0) && (!text.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, text);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentItem);
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;

                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;
            }

            case R.id.refresh:
                // The scroll position is saved before the playlist is re-expanded, so
                // refreshPlaylistView can return to the same row.
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists; otherwise the item falls
                // through to the superclass.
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

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an Intent using the action name the service itself reports.
                    Intent playTrackIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(playTrackIntent);
                }

                handled = true;

                break;

            default:
                break;
        }

        return ((handled) || (super.onOptionsItemSelected(item)));
    }

    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is always updated, even if the view is missing, so the title survives into
     * onSaveInstanceState.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, a playlist exists and the service's playlist is the
        // same playlist by isSamePlaylist. Most updates and commands are gated on this.
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    private void updateControls() {
        // seekBar is always looked up again here rather than cached, so a relaunched layout gets a
        // fresh handle.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);

                // The bar's maximum is the service's duration, so progress and duration share one
                // unit. For example, a duration of 180000 with a position of 61000 puts the thumb
                // about a third of the way along.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown one only when none is shown, when it
                    // is the placeholder, or when the view is not found yet, so an error message
                    // is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    String currentTimeText;

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTimeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    // seekPosition is reused for the duration; -1 again shows "0:00".
                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        currentTimeText = TimeFormatter.format(seekPosition);
                    } else {
                        currentTimeText = "0:00";
                    }
                    setTotalTimeText(currentTimeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call, replacing the previous one. User
                // drags seek only while this playlist is playing, but the elapsed text follows the
                // drag whenever a service is bound.
                SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {}

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {}

                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                String currentTimeText = TimeFormatter.format(progress);
                                setCurrentTimeText(currentTimeText);
                            }
                        }
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekChangeListener);

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service or another playlist playing, the bar is reset and disabled, the
                // placeholder title is shown and all rows are refreshed.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the playing track selected. If the index
     * stored in the service's playlist still names the service's current item, that index is kept;
     * otherwise the item is searched in newPlaylist by identity and then by uri. For example, a
     * track at index 3 that moved to index 5 in a reloaded list becomes index 5.
     */
    private void applyPlaylistToService(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                // When the service holds our own playlist object, only the playback state is
                // copied. A different playlist makes the method return without handing anything
                // over, so whatever is playing keeps playing.
                if (!playingPlaylist.isSameInstance(playlist)) {
                    if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the track that is currently playing selected in the new playlist
                    int index = playingPlaylist.getCurrentIndex();
                    if ((index == -1) ||
                        (!AudioItem.areSame(playingPlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not found (-1), or that lies outside the new list, leaves
                    // newPlaylist's own current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so the new playlist's rows show playing or paused
                // correctly. Both the same-instance case and the same-playlist case get here.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service has no playlist, which makes newPlaylist the service's
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use, with this screen as its click and context-menu listener,
     * and afterwards only swaps its playlist. It then restores the scroll position and, once a
     * playlist and a service exist, performs a pending auto-play.
     */
    private void refreshPlaylistView() {
        final RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_audio628065));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist == null) || (audioService == null)) return;

        if (autoPlayTrack >= 0) {
            boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Auto-play starts only when the service is stopped or paused on another playlist, so
            // it never interrupts this playlist's own playback. autoPlayTrack is cleared even when
            // nothing is started.
            if ((audioService.isStopped()) ||
                ((audioService.isPaused()) && (!isPlayingCurrentPlaylist))) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (pendingAutoPlay) {
            boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if ((audioService.isStopped()) ||
                ((audioService.isPaused()) && (!isPlayingCurrentPlaylist))) {
                playTrack(0);
            }
        } else {
            return;
        }

        // Reached only through the two auto-play branches, so pendingAutoPlay stays set until a
        // service and playlist are both present.
        pendingAutoPlay = false;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Stopping needs the elapsed-time view; the view is then forced visible so a blink never
        // leaves it hidden.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the lookup callbacks with the fetched stats, or with an empty result. The pending
     * state is cleared at once, while building the dialog text is posted to the handler so it runs
     * on the main thread.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult updatedAudioStats) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Done getting the info
                    removeDialog(Dialogs.PROGRESS);

                    String audioInfoText;

                    // With no stats, only the item's title is shown. With stats, the stream's song
                    // title is appended after two line separators, for example "Station", a blank
                    // line, then "Tune". The stats text lists status, current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    if ((updatedAudioStats == null) || (updatedAudioStats == DownloadResult.empty())) {
                        trackInfoTitle = item.title;
                        audioInfoText = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        trackInfoTitle = (updatedAudioStats.getSongTitle().length() > 0) ?
                                (item.title + lineSeparator + lineSeparator +
                                updatedAudioStats.getSongTitle()) : item.title;

                        audioInfoText = getString(
                                (updatedAudioStats.streamStatus != 0) ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                                 lineSeparator +
                                 getString(R.string.metadata_current_listeners,
                                         updatedAudioStats.currentListeners, updatedAudioStats.uniqueListeners) +
                                 lineSeparator +
                                 getString(R.string.metadata_peak_listeners, updatedAudioStats.peakListeners) +
                                 lineSeparator +
                                 getString(R.string.metadata_max_listeners, updatedAudioStats.maxListeners) +
                                 lineSeparator +
                                 getString(R.string.metadata_bitrate, updatedAudioStats.bitrate);
                    }

                    trackInfoShoutcast = audioInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // All fields are set before showDialog, because onPrepareDialog reads them to
                    // fill the dialog.
                    showDialog(Dialogs.TRACK_INFO);

                    String badHtml = item.uri;

                    isNewHtml(badHtml);
                }
            });
        }
    }

    /**
     * True when html is non-null and differs from lastBadHtml. When lastBadHtml is null, any
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * The mode must be non-null, since a switch on a null enum throws. SHUFFLE keeps the current
     * drawable tinted with the accent color; SEQUENTIAL and any other value reset the drawable and
     * tint it with the secondary color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode state) {
        ImageView shuffleIndicator = ((ImageView) findViewById(R.id.indicator_shuffle));
        if (shuffleIndicator != null) {
            int color;

            switch (state) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and any unknown value show the plain repeat icon in the secondary color, ALL_TRACKS the
     * plain icon in the accent color, and ONE_TRACK the single-repeat icon in the accent color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode state) {
        ImageView repeatIndicator = ((ImageView) findViewById(R.id.indicator_repeat));
        if (repeatIndicator != null) {
            int color;

            switch (state) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(Audio628065.this,
                                    R.attr.colorPrimary));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and to save it to the
     * JSON file afterwards. A template playlist carrying the id, the load mode, the current modes
     * and the owner class is placed in the manager's static slot before the service starts.
     */
    private void expandPlaylist() {
        Intent intentReceiver = new Intent("com.callelor.music.Audio628065.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio628065_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio628065/playlist_1074575_794668_628065";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio628065_PlaylistManager.setLastPlaylist(builder.build());

        intentReceiver.putExtra("com.callelor.music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio628065_track_files);
        intentReceiver.putExtra("com.callelor.music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio628065_track_titles);
        intentReceiver.putExtra("com.callelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio628065_track_descriptions);
        intentReceiver.putExtra("com.callelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio628065_track_types);
        intentReceiver.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME",
                "Audio628065_playlist.json");
        intentReceiver.putExtra("com.callelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intentReceiver);

        // Progress is shown at once; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it
        // again.
        showRefreshAction();
    }

    /**
     * The playlist is handed to the manager through setLastPlaylist, not through the intent,
     * before the SAVE request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.callelor.music.Audio628065.PlaylistManager.action.SAVE", null, this,
                Audio628065_PlaylistManager.class);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628065_playlist.json");

        Audio628065_PlaylistManager.setLastPlaylist(playlist);

        startService(intent);
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog. Closing the info
     * dialog, by OK or by cancel, clears showingTrackInfo. Cancelling the progress dialog stops
     * the lookup and removes the dialog, so the next showDialog builds and prepares it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case Dialogs.TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).
                    setCancelable(true).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();

                break;

            case Dialogs.PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(Dialogs.PROGRESS);
                        }
                    }
                };

                progressDialog.setOnCancelListener(onCancelListener);

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    // Called just before the dialog is shown.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info dialog is filled only while showingTrackInfo is set. Each optional section's
        // heading, line and text are shown together or hidden together, depending on whether its
        // string is empty.
        if (id == Dialogs.TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleView, artistText, albumText, yearText, shoutcastText, descriptionText;
                View album1View, album2View;
                View artist1View, artist2View;
                View year1View, year2View;
                View shoutcast1View, shoutcast2View;
                View description1View, description2View;
                ScrollView scrollView;

                titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank heading.
                    titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                artist1View = trackInfoView.findViewById(R.id.artist_heading);
                artist2View = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artist1View != null) {
                        artist1View.setVisibility(View.VISIBLE);
                    }
                    if (artist2View != null) {
                        artist2View.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artist1View != null) {
                        artist1View.setVisibility(View.GONE);
                    }
                    if (artist2View != null) {
                        artist2View.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                album1View = trackInfoView.findViewById(R.id.album_heading);
                album2View = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (album1View != null) {
                        album1View.setVisibility(View.VISIBLE);
                    }
                    if (album2View != null) {
                        album2View.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ((album1View != null)) {
                        album1View.setVisibility(View.GONE);
                    }
                    if (album2View != null) {
                        album2View.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                year1View = trackInfoView.findViewById(R.id.year_heading);
                year2View = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (year1View != null) {
                        year1View.setVisibility(View.VISIBLE);
                    }
                    if (year2View != null) {
                        year2View.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ((year1View != null)) {
                        year1View.setVisibility(View.GONE);
                    }
                    if (year2View != null) {
                        year2View.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                shoutcast1View = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcast2View = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcast1View != null) {
                        shoutcast1View.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast2View != null) {
                        shoutcast2View.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ((shoutcast1View != null)) {
                        shoutcast1View.setVisibility(View.GONE);
                    }
                    if (shoutcast2View != null) {
                        shoutcast2View.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                description1View = trackInfoView.findViewById(R.id.description_heading);
                description2View = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (description1View != null) {
                        description1View.setVisibility(View.VISIBLE);
                    }
                    if (description2View != null) {
                        description2View.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView finalScrollView = scrollView;
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once could be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    finalScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (description1View != null) {
                        description1View.setVisibility(View.GONE);
                    }
                    if (description2View != null) {
                        description2View.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == Dialogs.PROGRESS) {
            // Preparing the progress dialog starts the lookup for pendingItem. A live stream gets
            // a metadata download unless its uri equals lastBadHtml, in which case the info is
            // shown at once without stats. Other items read tags from a bundled asset, or over
            // HTTP when not an asset.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        Audio628065_MetadataCallback callback = new Audio628065_MetadataCallback(this, item);

                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        currentTask = task;

                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;

                    Audio628065_TrackInfoCallbackImpl callback = new Audio628065_TrackInfoCallbackImpl(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        currentTask = task;

                        try {
                            String assetPath = item.uri;
                            // The asset path is prefixed with the playlist's folder when one is
                            // set; for example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                assetPath = folder + "/" + assetPath;
                            }

                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // A missing asset clears the pending lookup and then, on the handler,
                            // closes the progress dialog and shows the item's own info.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio628065_ShowTrackInfoFailedRunnable(this, item));
                            }
                        }
                    } else {
                        HttpTrackInfoTask task = new HttpTrackInfoTask(callback);
                        currentTask = task;

                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no pending item, for example after a cancel, the progress dialog is closed
                // and a toast says the track info could not be read.
                if (handler != null) {
                    handler.post(new Audio628065_ShowNoItemRunnable(this));
                }
            }
        }
    }

    /**
     * Builds the share text, wrapped in the "listening to" string; empty when there is nothing to name.
     */
    private String buildNowPlayingText(final AudioItem currentItem) {
        String nowPlayingText = "";
        // A null item yields an empty string, and the callers then fall back to the app name.
        if (currentItem == null) return nowPlayingText;

        String text = currentItem.title;
        if ((text != null) && (text.length() > 0)) {
            nowPlayingText = text;

            String artist = currentItem.artist;
            String album = currentItem.album;
            String year = currentItem.year;

            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));

            // The details go in one parenthesis in album, artist, year order, joined by ", ". For
            // example, title "Song" with album "A" and year "1999" but no artist gives "Song (A,
            // 1999)".
            if ((hasAlbum) || (hasArtist) || (hasYear)) {
                nowPlayingText += " (";
                if (hasAlbum) {
                    nowPlayingText += album;
                    if (hasArtist) {
                        nowPlayingText += ", " + artist;
                    }
                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (hasArtist) {
                    nowPlayingText += artist;
                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlayingText += year;
                }
                nowPlayingText += ")";
            }

            if (currentItem.isRemote()) {
                if (nowPlayingText.length() > 0) nowPlayingText += " ";
                nowPlayingText += currentItem.uri;
            }
        } else {
            // Without a title, the uri alone is used, whether or not the item is remote.
            text = currentItem.uri;
            if ((text != null) && (text.length() > 0)) {
                nowPlayingText = currentItem.uri;
            }
        }

        if (nowPlayingText.length() > 0) nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and phone service for a ringtone. The first failure shows its message as a long
     * toast. Otherwise SetRingtoneService is started with the item, the playlist folder and the
     * sound type.
     */
    private void setItemAsSound(final int itemIndex, final int type) {
        boolean errorOccurred = true;
        String errorMessage;

        if (!isExternalStorageMounted()) {
            // getSoundTypeName throws for any type other than the three RingtoneManager constants
            // used by the callers.
            errorMessage = getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type));
        } else if (playlist == null) {
            errorMessage = getString(R.string.error_no_playlist);
        } else {
            AudioItem item = null;

            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }

            if (item == null) {
                errorMessage = getString(R.string.error_could_not_get_selected_item);
            } else if (item.type.isLiveStream()) {
                errorMessage = getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type));
            } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                // A ringtone needs telephony; notification and alarm sounds are allowed on a
                // device without phone service.
                errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.callelor.music.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.callelor.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.callelor.music.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);

                errorMessage = null;
                errorOccurred = false;
            }
        }

        if (errorOccurred) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which value;
     * dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Records the pending request, then asks the user to open the system write-settings screen. OK
     * opens it for this package, and the answer returns in onActivityResult under WRITE_SETTINGS.
     * Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package in this uri must match the app's own package, or the
                                // settings screen would open for another app.
                                intent.setData(Uri.parse("package:com.callelor.music"));
                                startActivityForResult(intent, RequestCodes.WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Second step of setting a sound. Without storage permission it asks for it, first through a
     * rationale dialog if the system wants one, and the requestCode doubles as the permission
     * request code so onRequestPermissionsResult knows the sound type. With permission already
     * granted it sets the sound at once and clears the pending request.
     */
    private void saveItemWithPermission(final int requestCode,
                                        final int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio628065.this,
                                                new String[] {permission},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
            }
        } else {
            switch (requestCode) {
                case RequestCodes.RINGTONE:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RequestCodes.NOTIFICATION:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RequestCodes.ALARM:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no per-app grant, so the check passes.
        return (Build.VERSION.SDK_INT >= 23) ?
                Settings.System.canWrite(this) : true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults)
    {
        // The stored pendingItemIndex names the track, since the permission callback carries only
        // the request code. Denial, or an empty result array from an interrupted request, sets
        // nothing.
        switch (requestCode) {
            case RequestCodes.RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case RequestCodes.NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case RequestCodes.ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, including codes passed to the
        // superclass.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Returning from the settings screen re-enters the flow only if writing is now allowed and
        // a request is still pending. For example, a ringtone request resumes with RINGTONE and
        // its track, then moves on to the storage check.
        if (requestCode == RequestCodes.WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
                    saveItemWithPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int typeResId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(typeResId);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; onServiceConnected then
        // fills audioService. The flags stop a second bind while one is pending or live.
        if ((!serviceBound) && (!serviceStarted)) {
            serviceStarted = true;
            Intent playTrackIntent = new Intent("com.callelor.music.audio.action.START",
                null, this, AudioService.class);
            playTrackIntent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
            bindService(playTrackIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receiver for the audio service events
        if (audioServiceReceiver == null) {
            // The service's state, title, position, track and error broadcasts all go to one
            // receiver; CATEGORY_DEFAULT is added to each filter.
            IntentFilter boundFilter = new IntentFilter("com.callelor.music.broadcast.STATE_CHANGED");
            boundFilter.addAction("com.callelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            boundFilter.addAction("com.callelor.music.broadcast.POSITION_CHANGED");
            boundFilter.addAction("com.callelor.music.broadcast.TRACK_CHANGED");
            boundFilter.addAction("com.callelor.music.broadcast.ERROR");
            boundFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, boundFilter);
            }
        }

        // Register the broadcast receiver for the ringtone service events
        if (ringtoneReceiver == null) {
            IntentFilter boundFilter =
                    new IntentFilter("com.callelor.music.SetRingtoneService.RINGTONE_SET");
            boundFilter.addAction("com.callelor.music.SetRingtoneService.ERROR");
            boundFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, boundFilter);
            }
        }

        // Register the broadcast receiver for the playlist manager service events
        if (playlistReceiver == null) {
            IntentFilter boundFilter =
                    new IntentFilter("com.callelor.music.Audio628065.PlaylistManager.broadcast.PLAYLIST_LOADED");
            boundFilter.addAction("com.callelor.music.Audio628065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            boundFilter.addAction("com.callelor.music.Audio628065.PlaylistManager.broadcast.PLAYLIST_SAVED");
            boundFilter.addAction("com.callelor.music.Audio628065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            boundFilter.addAction("com.callelor.music.Audio628065.PlaylistManager.broadcast.ERROR");
            boundFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, boundFilter);
            }
        }

        // The bar is refreshed here too, so it is correct even before the service reconnects, for
        // example showing the placeholder when nothing is bound.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving one.
        if ((playlistExpandable) && (!Audio628065_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding does not invoke onServiceDisconnected, so both flags are reset here to let the
        // next onStart bind again.
        if (serviceBound || serviceStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached view handles are dropped and blinking is stopped, so nothing updates views while
        // the screen is hidden and the next start looks them up fresh.
        trackTitleView = null;
        seekBar = null;
        stopBlink();

        hideRefreshAction();
    }

    /**
     * A themeColor of -1 means the accent comes from the toolbar theme's foreground color; if the
     * theme attribute is missing, the previous accent is kept. The secondary color is the theme's
     * inactive version of the accent, or the accent itself without a theme. The transport views
     * are then tinted: indicators with the secondary color, everything else with the accent.
     */
    private void applyColorTheme(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getStyledTheme(this, toolbarThemeId));
                accentColor = themeColor;
            }
        } else {
            accentColor = themeColor;
        }
        secondaryColor = accentColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyledTheme(this, toolbarThemeId),
                    accentColor);
        }

        ImageView showing;

        showing = (ImageView) findViewById(R.id.play);
        if (showing != null) {
            showing.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        showing = (ImageView) findViewById(R.id.pause);
        if (showing != null) {
            showing.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = ((TextView) findViewById(R.id.track_title));
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = ((TextView) findViewById(R.id.time_current));
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        showing = (ImageView) findViewById(R.id.prev);
        if (showing != null) {
            showing.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        showing = (ImageView) findViewById(R.id.next);
        if (showing != null) {
            showing.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        showing = (ImageView) findViewById(R.id.indicator_shuffle);
        if (showing != null) {
            showing.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        showing = (ImageView) findViewById(R.id.indicator_repeat);
        if (showing != null) {
            showing.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = ((TextView) findViewById(R.id.time_total));
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int toolbarTitleColor) {
        // A background of -1 is treated as no color, so only the accent is updated from the title
        // color.
        int toolbarColor = backgroundColor;

        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout mediaControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControlLayout != null) {
                mediaControlLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColorTheme(toolbarTitleColor);
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored, so an unbound row, which reports -1, cannot start
        // playback.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. Each entry's group is the action and its item id is the row
     * position. The info entry needs a readable item, and the ringtone entry also needs phone
     * service.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist == null) return;

        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(Menus.AUDIO_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneMenuEnabled) && (hasPhoneService())) {
                menu.add(Menus.AUDIO_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(Menus.AUDIO_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(Menus.AUDIO_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(Menus.AUDIO_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean logEvent = false;

        final int trackIndex = item.getItemId();
        // The item id carries the track position (see onCreateItemContextMenu). An id of -1 is
        // passed on unhandled.
        if (trackIndex == -1) return super.onContextItemSelected(item);

        final int itemGroupId = item.getGroupId();
        Intent intent;

        switch (itemGroupId) {
            // pendingItem must be set before showDialog, because onPrepareDialog starts the lookup
            // for whatever it holds at that moment.
            case Menus.AUDIO_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(Dialogs.PROGRESS);
                    }
                }

                break;

            case Menus.AUDIO_AS_RINGTONE:
                // Setting a sound asks for the write-settings grant first, then for the storage
                // permission; each step resumes the next.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        saveItemWithPermission(RequestCodes.RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(RequestCodes.RINGTONE, trackIndex);
                    }
                }

                break;

            case Menus.AUDIO_AS_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveItemWithPermission(RequestCodes.NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(RequestCodes.NOTIFICATION, trackIndex);
                    }
                }

                break;

            case Menus.AUDIO_AS_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveItemWithPermission(RequestCodes.ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(RequestCodes.ALARM, trackIndex);
                    }
                }

                break;

            case Menus.AUDIO_SHARE: {
                if (shareMenuEnabled) {
                    intent = null;

                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            // An empty share text falls back to the listening_to string with the
                            // app name.
                            String nowPlayingText = buildNowPlayingText(currentItem);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            }

            case Menus.AUDIO_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);

                    if ((item1 != null) && (item1.isRemote()) &&
                        (!item1.type.isLiveStream())) {
                        // A PLAY intent is wrapped in a PendingIntent that fires after the
                        // download, along with the playlist id, the manager prefix, the title and
                        // a PendingIntent that reloads the saved playlist. Each PendingIntent gets
                        // its own NotificationIds.next() request code, so it does not match an
                        // earlier one that differs only in extras.
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = item1.title;

                        Intent playIntent = new Intent("com.callelor.music.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.callelor.music.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.callelor.music.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.callelor.music.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio628065_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.callelor.music.extra.TITLE", title);
                        }

                        Intent continueIntent = Audio628065_PlaylistManager.createLoadIntent(this,
                                "Audio628065_playlist.json");
                        playIntent.putExtra("com.callelor.music.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), continueIntent, 0));

                        final PendingIntent autoPlayIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound, the download is queued on it directly;
                            // otherwise a DOWNLOAD intent starts the service with autoplay and the
                            // PendingIntent as extras.
                            if (cacheService != null) {
                                cacheService.queueDownload(item1.uri, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent("com.callelor.music.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callelor.music.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.callelor.music.extra.AUTOPLAY", true);
                                intent.putExtra("com.callelor.music.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                startService(intent);
                            }

                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case Menus.AUDIO_DOWNLOAD: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) &&
                        (audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
                        // The same download goes through the bound service when available, or
                        // through a DOWNLOAD intent to the cache service otherwise.
                        if (cacheService == null) {
                            intent = new Intent("com.callelor.music.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callelor.music.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.callelor.music.extra.AUTOPLAY", false);

                            startService(intent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }

                break;
            }

            case Menus.AUDIO_CANCEL_DOWNLOAD: {
                // Cancelling a download needs the bound cache service; without it the action does
                // nothing.
                if ((playlist != null) && (cacheService != null)) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            case Menus.AUDIO_PLAY:
            case Menus.AUDIO_PLAY_LIVE:
                playTrack(trackIndex);
                logEvent = true;
                break;

            case Menus.AUDIO_PAUSE:
                // Pause and stop apply only when the row is the current track of the playlist the
                // service is playing, so a long press on another row cannot stop unrelated
                // playback.
                if ((audioService != null) && (playlist != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            case Menus.AUDIO_STOP:
                if ((audioService != null) && (playlist != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            case Menus.AUDIO_REWIND:
                // A current track is rewound in the service and its stored progress reset. Any
                // other track has only its stored progress reset. The rows are refreshed only when
                // something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;

                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(trackIndex))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        // Update the audio item position even if we're not playing it
                        cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        updated = true;
                    }

                    if (updated) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case Menus.AUDIO_DELETE: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.callelor.music.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callelor.music.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        } else {
                            cacheService.deleteCached(audioItem.uri);
                        }
                    }
                }

                break;
            }

            default:
                // Other groups go to the superclass, and the event calls after the switch are
                // skipped for them.
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Selects the position in the playlist, then hands the playlist to the service and sends PLAY
     * with the track index, provided the adapter has an item there and a service reference exists.
     * If the connection is not live, the same intent is also used to bind, so onServiceConnected
     * refreshes the bar; otherwise the bar is refreshed directly.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ?
            (AudioItem) adapter.getItem(position) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.callelor.music.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    @Override
    public void onClick(final View v) {
        if (v == null) return;

        final int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and starts the playlist's current index,
                // or index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.callelor.music.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service while it plays this playlist. Otherwise they
            // only move the playlist's own selection and refresh the rows, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                    null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
            // toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row is stored each time the screen pauses, so it can be restored
        // on return.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a live lookup is saved; onCreate treats its presence as a reason to request a fresh
        // playlist.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read from the live view, because trackInfoScrollY is
        // otherwise only reset by showTrackInfo.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, an expandable playlist is expanded again if the manager's last status was
        // EXPANDED, or reloaded from the file, accepting up to 24 hours of age, if it was SAVED.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                Audio628065_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // A running info lookup is cancelled so it cannot post results to this destroyed screen.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContainerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainerLayout);
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to the top row, and
     * scrolls the list there.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Get the first item that is fully visible
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                // Otherwise start from the top
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // Along with the row, the playlist's playback state and current track
                        // index are stored in the same preferences file.
                        prefsEdit.putString("playerState", playlist.playbackState.name());

                        int index = playlist.getCurrentIndex();
                        prefsEdit.putInt("currentTrack", index);
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * Empty or null messages are skipped; setShuffleMode and setRepeatMode pass null when called
     * from the options menu.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * One named preferences file holds the shuffle and repeat modes, separate from the
     * per-activity file used for the scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.callelor.music.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * A missing telephony manager counts as having phone service. Only PHONE_TYPE_NONE, as on
     * devices without a cellular radio, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyService = ((TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE));

        return ((telephonyService == null) ||
                (telephonyService.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, its action view is expanded to show progress. Before the menu
     * exists, the request is kept in progressActive and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * The request flag is cleared even without a menu item, so a later onCreateOptionsMenu does
     * not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActive = false;
    }
}
