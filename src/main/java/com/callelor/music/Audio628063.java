/*
 * Shows a fixed list of audio tracks, plays it through a bound background audio service and keeps
 * the on-screen controls in step with that service. The list is either built at once from resource
 * arrays or, when expandable, loaded or expanded by a separate playlist manager service that
 * reports back through local broadcasts handled by PlaylistManagerReceiver. The audio service
 * reports state, position and now-playing text as local broadcasts, and AudioServiceReceiver uses
 * them to update the seek bar, time labels, title and play/pause buttons. onStart binds the
 * service and registers the receivers, and onStop undoes both, so broadcasts are handled only
 * between those calls. Shuffle and repeat modes are stored in shared preferences and applied to
 * both the screen's playlist and the service's playlist. Context-menu actions set a track as a
 * system sound after permission checks, share text, fetch track info through async tasks and drive
 * a cache service.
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
 * The activity is itself the click listener for the control buttons and the item-click and
 * context-menu listener for the playlist adapter, so all row and button events come back to
 * methods in this class.
 */
public class Audio628063 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the audio service's local broadcasts for state, position, now-playing text, track
     * change and error. It acts on none of them unless the service is playing this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checking isPlayingCurrentPlaylist first means that playback of some other playlist
            // cannot move these controls. Before the service connects, audioService is null, so
            // every broadcast is dropped until then.
            if (isPlayingCurrentPlaylist()) {
                if ("com.callelor.music.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.callelor.music.extra.STATE");
                    intent.getIntExtra("com.callelor.music.extra.PLAYER_TYPE",
                            0);
                    // valueOf needs an exact PlaybackState constant name and throws
                    // IllegalArgumentException for any other text, or NullPointerException when
                    // the extra is missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing means a new track is loading. The title is refreshed from the
                        // service, the pause button is shown, any pause blinking stops, and the
                        // position is reset to 0 and "0:00" until position broadcasts arrive.
                        case Preparing:
                            if (Audio628063.this.audioService != null) {
                                Audio628063.this.setTrackTitle(Audio628063.this.audioService.getNowPlayingText());
                            }
                            Audio628063.this.updatePlayPauseButtons(true);
                            Audio628063.this.stopBlinking();
                            if (Audio628063.this.seekBar != null) {
                                Audio628063.this.seekBar.setProgress(0);
                            }

                            Audio628063.this.setCurrentTimeText("0:00");
                            break;
                        // onStop clears seekBar, so it is looked up again here before it is reset.
                        // The stopped state shows the play button and a steady time label.
                        case Stopped:
                            if (Audio628063.this.seekBar == null) {
                                Audio628063.this.seekBar = (SeekBar) Audio628063.this
                                        .findViewById(R.id.seekbar);
                            }

                            if (Audio628063.this.seekBar != null) {
                                Audio628063.this.seekBar.setProgress(0);
                            }

                            Audio628063.this.setCurrentTimeText("0:00");
                            Audio628063.this.updatePlayPauseButtons(false);
                            Audio628063.this.stopBlinking();
                            // The break leaves a null status or the no_track text alone; any other
                            // title, for example "Listening to X", is replaced by an empty string.
                            if (Audio628063.this.statusText == null || Audio628063.this
                                    .statusText.equals(Audio628063.this
                                    .getString(
                                            R.string.no_track))) break;
                            Audio628063.this.setTrackTitle("");
                            break;
                        // updateSeekBar reads duration and position from the service and, while
                        // playing, schedules progressUpdater to tick each second.
                        case Playing:
                            Audio628063.this.updateSeekBar();
                            Audio628063.this.updatePlayPauseButtons(true);
                            Audio628063.this.stopBlinking();
                            break;

                        // Paused starts the blinker that flashes the elapsed-time label.
                        // Preparing, Stopped and Playing all call stopBlinking, which ends it.
                        case Paused:
                            Audio628063.this.updatePlayPauseButtons(false);
                            if (Audio628063.this.progressBlinker != null) {
                                Audio628063.this.progressBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after each state change so the rows can show the new
                    // state. recyclerView is set in onCreate and is used here without a null
                    // check.
                    RecyclerView.Adapter rvAdapter = Audio628063.this.recyclerView.getAdapter();
                    if (rvAdapter != null) {
                        rvAdapter.notifyDataSetChanged();
                    }
                } else if ("com.callelor.music.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    if (Audio628063.this.seekBar != null) {
                        // The position is in the same units as the seek bar maximum, which
                        // updateSeekBar takes from the service duration, and it defaults to 0 when
                        // the extra is missing.
                        int nPosition = intent.getIntExtra(
                                "com.callelor.music.extra.SEEK_POSITION", 0);
                        Audio628063.this.seekBar.setProgress(nPosition);
                        Audio628063.this
                                .setCurrentTimeText(TimeFormatter
                                        .format(nPosition));
                    }
                } else if ("com.callelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.callelor.music.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows the no_track string instead of a blank title.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = Audio628063.this.getString(R.string.no_track);
                    } else {
                        // While the service is stopped, a new text blanks the title unless it
                        // already shows no_track. This matches the Stopped branch above, so a late
                        // text broadcast does not bring a stopped title back.
                        if ((Audio628063.this.audioService != null) && (Audio628063.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio628063.this.statusText != null) && (!Audio628063.this.statusText.equals(Audio628063.this.getString(R.string.no_track))))
                            nowPlayingText = "";
                    }
                    Audio628063.this.setTrackTitle(nowPlayingText);
                } else if ("com.callelor.music.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.callelor.music.broadcast.ERROR".equals(action)) {
                    // A broadcast with no message leaves the current title as it is.
                    String errorMessage = intent.getStringExtra("com.callelor.music.extra.ERROR_MESSAGE");
                    if (errorMessage != null) Audio628063.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callelor.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.callelor.music.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles replies from the playlist manager service. LOADED and EXPANDED adopt the list the
     * manager left in its static holder, NOT_LOADED starts an expansion, SAVED is ignored, and
     * ERROR with ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callelor.music.Audio628063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before this.playlist is replaced, so it compares the service's
                // list with the old screen list. It is true only when the service is bound and
                // either has no list or holds the same playlist.
                boolean updateServicePlaylist = ((Audio628063.this.audioService != null) && ((Audio628063.this.audioService.getPlaylist() == null) || (Audio628063.this.audioService.getPlaylist().isSamePlaylist(Audio628063.this.playlist))));

                // The modes are read before the list is replaced, so the loaded list takes the
                // stored preferences, or the old list's modes when no preferences exist, instead
                // of whatever the file carried.
                Playlist.RepeatMode repeatMode = Audio628063.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio628063.this.getShuffleMode();

                // The loaded list comes from a static holder on the manager class and not from the
                // broadcast intent. A null holder leaves the screen unchanged.
                Playlist loadedPlaylist = Audio628063_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio628063.this.playlist = loadedPlaylist;
                    Audio628063.this.playlist.repeatMode = repeatMode;
                    Audio628063.this.playlist.shuffleMode = shuffleMode;
                    // Runs after this.playlist is replaced, so the isSameInstance check inside
                    // syncServicePlaylist compares the service's list with the newly loaded one.
                    Audio628063.this.syncServicePlaylist(Audio628063.this.playlist);
                    Audio628063.this.refreshList();

                    Audio628063.this.updateShuffleIcon(Audio628063.this.getShuffleMode());
                    Audio628063.this.updateRepeatIcon(Audio628063.this.getRepeatMode());

                    // The list is saved right after loading so that the file carries the modes
                    // just applied.
                    Audio628063.this.savePlaylist();

                    // When the service had no list or the same playlist, it is given this new
                    // instance and its start index is reset to 0. A service playing a different
                    // playlist is left alone.
                    if (updateServicePlaylist) {
                        Audio628063.this.audioService.setPlaylist(Audio628063.this.playlist);
                        Audio628063.this.audioService.startIndex = 0;
                    }
                    Audio628063.this.updateSeekBar();
                    // updateSeekBar does not start blinking, so a service paused on this playlist
                    // needs the blinker started here to keep the paused look after a reload.
                    if ((Audio628063.this.audioService != null) && (Audio628063.this.isPlayingCurrentPlaylist()) && (Audio628063.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (Audio628063.this.progressBlinker != null) {
                            Audio628063.this.progressBlinker.start();
                        }
                    }
                }
            } else if ("com.callelor.music.Audio628063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so the list is rebuilt from the resource arrays.
                // The result arrives later as PLAYLIST_EXPANDED or as ERROR.
                Audio628063.this.expandPlaylist();
            } else if ("com.callelor.music.Audio628063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as LOADED, without a save call here, because expandPlaylist
                // asks the manager to save after expanding.
                boolean updateServicePlaylist = ((Audio628063.this.audioService != null) && ((Audio628063.this.audioService.getPlaylist() == null) || (Audio628063.this.audioService.getPlaylist().isSamePlaylist(Audio628063.this.playlist))));

                Playlist.RepeatMode repeatMode = Audio628063.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio628063.this.getShuffleMode();

                Playlist loadedPlaylist = Audio628063_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio628063.this.playlist = loadedPlaylist;
                    Audio628063.this.playlist.repeatMode = repeatMode;
                    Audio628063.this.playlist.shuffleMode = shuffleMode;
                    Audio628063.this.syncServicePlaylist(Audio628063.this.playlist);
                    Audio628063.this.refreshList();

                    Audio628063.this.updateShuffleIcon(Audio628063.this.getShuffleMode());
                    Audio628063.this.updateRepeatIcon(Audio628063.this.getRepeatMode());

                    if (updateServicePlaylist) {
                        Audio628063.this.audioService.setPlaylist(Audio628063.this.playlist);
                        Audio628063.this.audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a list was delivered, so the refresh progress never stays
                // open after an expansion reply.
                Audio628063.this.hideRefreshAction();
            } else if (!"com.callelor.music.Audio628063.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.callelor.music.Audio628063.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.callelor.music.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        // valueOf throws for a status name that is not a PlaylistStatus constant.
                        // Only ERROR_EXPANDING changes anything, by closing the refresh progress
                        // that expandPlaylist opened.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_EXPANDING:
                                Audio628063.this.hideRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Lower-cases the fixed tab title and appends "_event", which gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        String lcTabTitleNoSpaces = "Audio".toLowerCase();
        return lcTabTitleNoSpaces + "_event";
    }

    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached
     * under the "material" theme.
     */
    private static AndromoActivity.ParentReachabilityChecker themeHelper = new AndromoActivity.ParentReachabilityChecker();
    private static boolean flagEnabled = true;
    /**
     * Stays -1 until onCreate resolves the app name resource. The share actions use it for
     * fallback text when a track gives no text.
     */
    int appNameResId = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only in onCreateOptionsMenu and only when needRefreshAction is true. While it is null,
     * showRefreshAction and hideRefreshAction only update startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress should be shown once the menu exists. onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. onCreate sets it for expandable
     * lists, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is up. onPrepareDialog fills the dialog only when
     * this is set, and the OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info text, captured in onSaveInstanceState and applied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for progress dialog 3. When non-null after recreation,
     * onCreate treats track info as showing and loads the list with max age 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch task. Cancelling dialog 3 and onDestroy both cancel it, and showTrackInfo
     * clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it may be read and written on different threads. When a live stream's uri
     * equals this value, opening its track info skips the metadata fetch and shows an empty
     * result.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    /**
     * The screen's own list. On connection it may be replaced by the service's instance, after
     * which both share one object and its current index.
     */
    private Playlist playlist;
    /**
     * Sound type waiting for a permission: 1 ringtone, 2 notification, 3 alarm. It is -1 when
     * nothing is pending and is reset after every outcome.
     */
    private int permissionRequestCode = -1;
    /**
     * Row index waiting with permissionRequestCode, and -1 when nothing is pending.
     * onActivityResult replays the request only when both are set.
     */
    private int pendingItemIndex = -1;
    /**
     * Whether the list must be expanded by the manager instead of being built from resources. It
     * selects the load path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList plays from track 0 and then clears it.
     * onCreate sets it false.
     */
    private boolean startFromBeginning;
    /**
     * Set when the activity is retained for a configuration change and cleared in onPause.
     */
    private boolean configChanging;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation and compared with no_track to decide whether a title may be overwritten.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio628063.CacheSyncTask cacheTask;
    private Toast toast = null;
    /**
     * Default tint until applyThemeColors replaces it with a theme or swatch color.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    private int toolbarColor;
    private View trackInfoView;
    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop. playTrackAt binds
     * again when it is false.
     */
    private boolean serviceBound = false;
    private Audio628063.AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True from the moment bindService is called until onStop. Together with serviceBound it stops
     * onStart from binding twice and makes onStop unbind even before the connection arrives.
     */
    private boolean serviceStarting = false;

    private Audio628063.PlaylistManagerReceiver playlistManagerReceiver;
    private Audio628063.SetRingtoneReceiver setRingtoneReceiver;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blinker applies on its next tick; true means VISIBLE.
     */
    private boolean blinkVisible = false;
    private AudioCacheManager pendingTask;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread. This
     * is how dialog work from fetch results reaches the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, or -1 if no display was found.
     */
    private int displayRotation = -1;
    /**
     * Track requested by the starting intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * whichever of onServiceConnected or refreshList sees it first with a playlist and service
     * present.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each tick flips the elapsed-time label between VISIBLE and INVISIBLE. INVISIBLE
     * keeps the label's space, so the controls do not shift. The flag is flipped after it is
     * applied.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio628063.this.currentTimeView != null) {
                Audio628063.this.currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = (!blinkVisible);
            }
        }
    });

    /**
     * Each run copies the service position to the seek bar and elapsed label, then reposts itself
     * after 1000 ms while the service is playing. A position of -1 means unknown; SeekBar clamps
     * the negative progress to its minimum and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((Audio628063.this.audioService != null) && (Audio628063.this.seekBar != null)) {
                int position = Audio628063.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio628063.this.seekBar.setProgress(position);
                    Audio628063.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio628063.this.seekBar.setProgress(position);
                    Audio628063.this.setCurrentTimeText("0:00");
                }
                // Rescheduling only while playing ends the loop on pause or stop. A later Playing
                // broadcast restarts it through updateSeekBar.
                if (Audio628063.this.audioService.isPlaying())
                    Audio628063.this.seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Connection for the audio service bound in onStart and playTrackAt. On connect it catches up
     * the controls, merges playlists and starts any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is read from the binder's serviceReference.
            Audio628063.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio628063.this.serviceBound = true;

            // Broadcasts sent before this point were dropped because audioService was null, so the
            // controls are refreshed from the service's current state here.
            Audio628063.this.updateSeekBar();
            if ((Audio628063.this.audioService != null) && (Audio628063.this.isPlayingCurrentPlaylist()) && (Audio628063.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (Audio628063.this.progressBlinker != null) {
                    Audio628063.this.progressBlinker.start();
                }
            }
            if ((Audio628063.this.playlist != null) && (Audio628063.this.audioService != null)) {
                Playlist servicePlaylist = Audio628063.this.audioService.getPlaylist();

                // A service with an empty or missing list gets this screen's list without
                // autoplay. A service on the same playlist shares its instance with the screen and
                // adapter so the index and state stay common. A service playing a different
                // playlist is left untouched.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    Audio628063.this.audioService.setPlaylist(Audio628063.this.playlist);
                    Audio628063.this.audioService.startIndex = 0;
                    Audio628063.this.audioService.setAutoPlay(false);
                } else if (Audio628063.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio628063.this.playlist = servicePlaylist;

                    Audio628063.this.audioService.startIndex = 0;
                    Audio628063.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio628063.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit autoplay track takes precedence over startFromBeginning. Both flags
                // are consumed so a later reconnect does not play again.
                if (Audio628063.this.autoPlayTrack >= 0) {
                    playTrackAt(Audio628063.this.autoPlayTrack);
                    Audio628063.this.autoPlayTrack = -1;
                    Audio628063.this.startFromBeginning = false;
                } else if (Audio628063.this.startFromBeginning) {
                    playTrackAt(0);
                    Audio628063.this.startFromBeginning = false;
                }
            }
            // With a service present, getShuffleMode and getRepeatMode can fall back to the
            // service's modes, so the icons are refreshed after binding.
            Audio628063.this.updateShuffleIcon(getShuffleMode());
            Audio628063.this.updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Audio628063.this.serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is given the shared cache file name and the per-screen cache
     * file name is passed to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Audio628063.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio628063.this.cacheServiceBound = true;

            Audio628063.this.audioCacheService.setCurrentFilename("audio_cache.dat");

            Audio628063.this.audioCacheService.mergeAndDelete("Audio628063_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Audio628063.this.cacheServiceBound = false;
            // pendingTask is dropped together with the cache binding.
            Audio628063.this.pendingTask = null;
        }
    };

    /**
     * Builds "title (album, artist, year)" from the non-empty parts only, then appends the URI
     * after a space when the item has a web URL. Example: title "Song", album "Live", empty artist
     * and year "1999" give "Song (Live, 1999)". With no title the URI alone is used, and a
     * null item gives an empty string. A non-empty result goes through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String trackTitle = item.title;
            String album = item.album;
            String artist = item.artist;
            // The year field is kept under the shoutcast name here and becomes the third bracketed
            // part.
            String shoutcast = item.year;
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasShoutcast = (shoutcast != null) && (shoutcast.length() > 0);
            if ((hasAlbum) || (hasArtist) || (hasShoutcast)) {
                trackTitle = trackTitle + " (";
                if (hasAlbum) {
                    trackTitle = trackTitle + album;
                    if (hasArtist)
                        trackTitle = trackTitle + ", " + artist;
                    if (hasShoutcast)
                        trackTitle = trackTitle + ", " + shoutcast;
                } else if (hasArtist) {
                    trackTitle = trackTitle + artist;
                    if (hasShoutcast)
                        trackTitle = trackTitle + ", " + shoutcast;
                } else if (hasShoutcast) {
                    trackTitle = trackTitle + shoutcast;
                }
                trackTitle = trackTitle + ")";
            }
            if (!item.isRemote()) {
                nowPlayingText = trackTitle;
            } else {
                nowPlayingText = trackTitle;
                if (nowPlayingText.length() > 0) nowPlayingText = nowPlayingText + " ";
                nowPlayingText = nowPlayingText + item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            nowPlayingText = item.uri;
        }
        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Sets a track as a system sound once storage write permission is granted. Without the
     * permission it asks, through a rationale dialog when Android says one is due, and the answer
     * arrives in onRequestPermissionsResult with the same request code. With the permission it
     * applies the sound at once and clears the pending state.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code equals the requestCode argument, so
                                // onRequestPermissionsResult routes the answer to the same sound
                                // type.
                                ActivityCompat.requestPermissions(Audio628063.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative and any other button clear the pending request so a
                                // later onActivityResult cannot replay it.
                                Audio628063.this.permissionRequestCode = -1;
                                Audio628063.this.pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio628063.this.permissionRequestCode = -1;
                        Audio628063.this.pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // request codes 1, 2 and 3 stand for ringtone, notification and alarm
            switch (requestCode) {
                case 1:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.permissionRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is younger than maxAge milliseconds.
     * PlaylistManagerReceiver handles the LOADED or NOT_LOADED reply. For example, 86400000 ms is
     * 24 hours, and 0 accepts no saved copy by age.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent service = new Intent("com.callelor.music.Audio628063.PlaylistManager.action.LOAD", null, this, Audio628063_PlaylistManager.class);
        service.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628063_playlist.json");
        service.putExtra("com.callelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(service);
    }

    /**
     * Clears the task fields at once, then on the handler's thread removes progress dialog 3,
     * fills the track-info fields from the result and opens dialog 2. onPrepareDialog reads those
     * fields, so they must be set before showDialog(2).
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.trackInfoTask = null;

        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio628063.this.removeDialog(3);
                    String metadata = "";
                    // DownloadResult.empty() is compared by reference, so only the shared empty
                    // instance counts as no data.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        String newLine = System.getProperty("line.separator");

                        // With a song title, the item title, a blank line and the song title are
                        // joined; for example "Radio" and "Tune" give "Radio", an empty line, then
                        // "Tune".
                        Audio628063.this.trackInfoTitle = ((result.getSongTitle().length() > 0) ? new StringBuilder().append(item.title).append(newLine).append(newLine).append(result.getSongTitle()).toString() : item.title);

                        // A nonzero streamStatus selects the online text and zero selects offline.
                        int messageId = result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

                        // Five lines of stream statistics separated by the system line separator:
                        // status, current and unique listeners, peak, maximum, bitrate.
                        metadata = new StringBuilder().append(Audio628063.this.getString(messageId)).append(newLine).append(Audio628063.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newLine).append(Audio628063.this.getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newLine).append(Audio628063.this.getString(R.string.metadata_max_listeners, result.maxListeners)).append(newLine).append(Audio628063.this.getString(R.string.metadata_bitrate, result.bitrate)).toString();
                    } else {
                        Audio628063.this.trackInfoTitle = item.title;
                    }
                    Audio628063.this.trackInfoShoutcast = metadata;
                    // Artist, album and year are emptied so dialog 2 hides those rows and shows
                    // only title, stream statistics and description.
                    Audio628063.this.trackInfoArtist = "";
                    Audio628063.this.trackInfoAlbum = "";
                    Audio628063.this.trackInfoYear = "";
                    Audio628063.this.trackInfoDescription = item.description;

                    Audio628063.this.trackInfoScrollY = 0;
                    Audio628063.this.showingTrackInfo = true;
                    // On first use showDialog creates the dialog through onCreateDialog; every
                    // show then runs onPrepareDialog, which copies the fields set above into the
                    // view.
                    Audio628063.this.showDialog(2);

                    Audio628063.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and tints it inactive, SHUFFLE keeps the current
     * drawable and tints it active. Any other value also resets and tints inactive, then returns
     * early. No view found means nothing changes.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = this.activeIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's list, stores it under
     * PLAYLIST_MODE with a synchronous commit, and toasts the message when one is given. Menu
     * paths pass null, so they change the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when it is a different object from the screen's
            // list, so a shared instance is not shuffled twice. A null screen list counts as
            // different.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSameInstance(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPrefs = getPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon tinted inactive, ONE_TRACK shows the repeat-one icon tinted
     * active, and ALL_TRACKS shows the plain icon tinted active. An unknown value resets the icon,
     * tints it inactive and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveIconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeIconColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeIconColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through its setter and the screen list through its field. The
     * mode is then stored under REPEAT_MODE with a synchronous commit, and the message is toasted
     * when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPrefs = getPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, so the listener tells them apart by the button
     * constant. The cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this screen's playlist; otherwise play shows.
        // Exactly one of the two is VISIBLE and the other GONE.
        boolean shouldPause = (playing) && (isPlayingCurrentPlaylist());
        // The buttons are looked up lazily because the controls come from a ViewStub inflated in
        // onCreate.
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) this.playButton.setVisibility(shouldPause ? View.GONE : View.VISIBLE);
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) this.pauseButton.setVisibility(shouldPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false whenever the cache service is not bound or the name is null or empty;
     * otherwise it tests whether the file the cache service maps the name to exists.
     */
    private boolean isCachedFile(String fileName) {
        return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null uri gives false. Any other uri gives true unless it equals lastBadHtml; for example,
     * with lastBadHtml "a" a uri "b" gives true and a uri "a" gives false.
     */
    private boolean hasNewHtml(String html) {
        return (html != null) && (!html.equals(this.lastBadHtml));
    }

    /**
     * Writing system sounds from Android 6 on needs the user to allow it in system settings.
     * Confirming opens this package's settings page with request code 50, and onActivityResult
     * re-checks and resumes setSoundWithPermission with the stored code and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.callelor.music"));
                        Audio628063.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio628063.this.permissionRequestCode = -1;
                        Audio628063.this.pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio628063.this.permissionRequestCode = -1;
                Audio628063.this.pendingItemIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                // When the service already holds this exact object, its index is kept as is.
                // Otherwise only a list with the same playlist identity is synced, and a different
                // playlist returns without touching the service.
                if (!oldPlaylist.isSameInstance((Object) this.playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when it still points at the service's current item.
                    // Otherwise the new list is searched for that item, first by item and then by
                    // uri. Example: old index 3 that no longer matches, with the track found at 5
                    // in the new list, moves the current index to 5.
                    int newIndex = oldPlaylist.getCurrentIndex();
                    if ((newIndex == -1) || (!AudioItem.areSame(oldPlaylist.getItem(newIndex), this.audioService.getCurrentItem()))) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1)
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) newPlaylist.setCurrentIndex(newIndex);
                }
                // The playback state is copied whenever the service had a list, so the rows can
                // show that state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // This is reached also when the service had no list, which gives the new list to the
            // service outright.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the shown text instead of queuing behind it.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * A value of -1 means no color was supplied, so the active color comes from the toolbar
     * theme's foreground. Otherwise the given color is used. The inactive color starts equal to
     * the active one and is derived from the theme when a toolbar theme exists. Play, pause,
     * previous, next, title and both times get the active color; shuffle and repeat get the
     * inactive one.
     */
    private void applyThemeColors(int darkIconColor) {
        if (darkIconColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeIconColor = ThemeUtils.getForegroundColor(ThemeUtils.getStyledTheme(this, themeId));
            }
        } else {
            this.activeIconColor = darkIconColor;
        }
        this.inactiveIconColor = this.activeIconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            this.inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyledTheme(this, themeId), this.activeIconColor);
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(this.activeIconColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(this.activeIconColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(this.activeIconColor);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and a phone for the ringtone type. Each failure shows a long toast of its own. When
     * all pass, SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setItemAsSound(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemIndex)) item = this.playlist.getItem(itemIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // These messages bypass the shared toast.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // RingtoneManager.TYPE_RINGTONE is 1, so only the ringtone needs
                        // telephony; notification and alarm sounds pass this check.
                        if ((!hasPhoneService()) && (ringtoneType == 1)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.callelor.music.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.callelor.music.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            serviceIntent.putExtra("com.callelor.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) this.totalTimeView = ((TextView) findViewById(R.id.time_total));
        if (this.totalTimeView != null) this.totalTimeView.setText(time);
    }

    /**
     * Moves the screen list's current index, then hands the list to the service and starts its
     * play action with the track index. Nothing plays when the adapter has no item at that
     * position or the service is not connected. recyclerView must be set.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) this.playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;

                this.audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

                serviceIntent.putExtra("com.callelor.music.extra.TRACK_INDEX", position);

                startService(serviceIntent);

                // Clearing titleView makes the next setTrackTitle look the view up again.
                this.titleView = null;

                if (!this.serviceBound) {
                    this.serviceStarting = true;
                    // Flag 1 is Context.BIND_AUTO_CREATE; serviceStarting is set so onStart does
                    // not bind a second time.
                    bindService(serviceIntent, this.audioConnection, 1);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null)
            this.currentTimeView = ((TextView) findViewById(R.id.time_current));
        if (this.currentTimeView != null) this.currentTimeView.setText(time);
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(stringId);
    }

    /**
     * statusText is set even when no title view is found, so later comparisons and saved state
     * still see the text.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.titleView == null) this.titleView = ((TextView) findViewById(R.id.track_title));
        if (this.titleView != null) this.titleView.setText(trackTitle);
    }

    /**
     * Puts a builder result without track data into the manager's static holder, carrying the
     * playlist id, current modes and owner class. It then sends the resource array ids so the
     * manager fills in the tracks and saves the result to the playlist file, and shows the refresh
     * progress until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.callelor.music.Audio628063.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio628063_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the list onCreate builds from resources.
        builder.id = "Audio628063/playlist_1074575_794668_628063";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        builder.ownerClassName = getClass().getName();
        Audio628063_PlaylistManager.setLoadedPlaylist(builder.build());

        service.putExtra("com.callelor.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628063_track_files);
        service.putExtra("com.callelor.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628063_track_titles);
        service.putExtra("com.callelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628063_track_descriptions);
        service.putExtra("com.callelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628063_track_types);
        service.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628063_playlist.json");
        service.putExtra("com.callelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);

        showRefreshAction();
    }

    /**
     * The first call creates the adapter and later calls swap its list. The saved scroll position
     * is then restored. A pending autoplay or start-from-beginning plays only when the service is
     * stopped, or paused on a different playlist, so current playback is never interrupted.
     * Example: service paused on this list, autoPlayTrack 2, so nothing plays and the request is
     * still dropped.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio628063));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(this.playlist);
        }
        this.restoreListPosition();
        if ((this.playlist != null) && (this.audioService != null)) {
            boolean startPlayback = false;

            if (this.autoPlayTrack >= 0) {
                boolean playingCurrentList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!playingCurrentList)))
                    startPlayback = true;
                if (startPlayback) {
                    playTrackAt(this.autoPlayTrack);
                }
                // The request is dropped even when playback did not start, so it cannot fire
                // later.
                this.autoPlayTrack = -1;
            } else if (this.startFromBeginning) {
                boolean playingCurrentList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!playingCurrentList)))
                    startPlayback = true;
                if (startPlayback) playTrackAt(0);
            } else return;
            this.startFromBeginning = false;
        }
    }

    /**
     * The shared file for modes uses private mode 0. The list position is kept separately in the
     * activity's own preferences through getPreferences(0).
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.callelor.music.AudioActivity", 0);
    }

    /**
     * The fallbacks run only when loadRepeatMode returns null, which happens only when
     * getPreferences gives null. A missing key yields OFF, not null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) repeatMode = this.playlist.repeatMode;
            else if (this.audioService != null)
                repeatMode = this.audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) shuffleMode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                shuffleMode = this.audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        String repeatModeKey = "REPEAT_MODE";
        SharedPreferences sharedPrefs = getPreferences();
        if (sharedPrefs != null) {
            String repeatModeName = sharedPrefs.getString(repeatModeKey, Playlist.RepeatMode.OFF.name());

            return Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return null;
    }

    /**
     * Same as loadRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        String shuffleModeKey = "PLAYLIST_MODE";
        SharedPreferences sharedPrefs = getPreferences();
        if (sharedPrefs != null) {
            String shuffleModeName = sharedPrefs.getString(shuffleModeKey, Playlist.ShuffleMode.SEQUENTIAL.name());

            return Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return null;
    }

    /**
     * Scrolls to the stored first visible row, or to row 0 when nothing is stored.
     */
    private void restoreListPosition() {
        String lastPositionKey = "listIndex";
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt(lastPositionKey, 0);
            if (this.layoutManager != null) this.layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) stored as 0. When a list
     * exists, its playback state name and current index are stored in the same commit.
     */
    private void saveListPosition() {
        String lastPositionKey = "listIndex";
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(lastPositionKey, index);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Means the service holds the same playlist, whatever its state, so it is also true while
     * paused or stopped on this list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no runtime write-settings check, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * "phone" is the telephony service and type 0 is PHONE_TYPE_NONE. A null manager counts as
     * having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return (tm == null) || (tm.getPhoneType() != 0);
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED, so read-only or removed storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * With a menu item present, its action view is expanded at once. Otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean load = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            load = false;
        }
        this.startProgressWhenReady = load;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null)
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.startProgressWhenReady = false;
    }

    /**
     * seekBar is looked up on every call because onStop clears it. With the service on this
     * playlist, the bar is enabled and, once prepared, gets the duration as maximum plus the
     * position, title and times, and the updater is scheduled while playing. Otherwise the bar is
     * disabled and every label is reset to the no-track look.
     */
    private void updateSeekBar() {
        this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (this.seekBar != null) {
            if ((this.audioService != null) && (isPlayingCurrentPlaylist())) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when nothing meaningful is shown:
                    // no cached view, no status, or the no_track text.
                    if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(this.audioService.getNowPlayingText());
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        String curTime = TimeFormatter.format(position);
                        setCurrentTimeText(curTime);
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = this.audioService.getDuration();
                    if (total != -1) {
                        String totalTime = TimeFormatter.format(total);
                        setTotalTimeText(totalTime);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only when the service is on this playlist. The elapsed
                // label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if ((fromUser) && (Audio628063.this.audioService != null)) {
                            if (Audio628063.this.isPlayingCurrentPlaylist())
                                Audio628063.this.audioService.seekTo(progress);
                            String positionText = TimeFormatter.format(progress);
                            Audio628063.this.setCurrentTimeText(positionText);
                        }
                    }
                });
                // Play or pause visibility is taken from the service's isPlaying.
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // recyclerView is set in onCreate and is used here without a null check.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list is handed over through the manager's static holder and the intent carries only the
     * file name.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.callelor.music.Audio628063.PlaylistManager.action.SAVE", null, this, Audio628063_PlaylistManager.class);
        service.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628063_playlist.json");

        Audio628063_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(service);
    }

    /**
     * Does nothing until the time view has been looked up. Setting VISIBLE matters because the
     * blinker may have stopped on an INVISIBLE tick.
     */
    private void stopBlinking() {
        if ((this.progressBlinker != null) && (this.currentTimeView != null)) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other position is played through playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the row, both read back in onContextItemSelected. Invalid rows get
     * no items, and the ringtone item appears only on devices with a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((this.ringtoneMenuEnabled) && (hasPhoneService()))
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628063_activity_title);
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

    /**
     * The shared checker decides this for the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed and a request
     * is pending, the storage permission step resumes; otherwise the pending request is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.permissionRequestCode != -1) && (this.pendingItemIndex != -1))
                    setSoundWithPermission(this.permissionRequestCode,
                            this.pendingItemIndex);
            } else {
                this.permissionRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the screen's list to the service and plays from its current index. Previous and
     * next go to the service when it is on this list, and otherwise only move the list's index and
     * redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;

                    Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

                    // The index may be -1 when the list has no current track, as other code here
                    // checks; 0 is used only when there is no list.
                    int playTrackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;

                    serviceIntent.putExtra("com.callelor.music.extra.TRACK_INDEX", playTrackIndex);
                    serviceIntent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());

                    startService(serviceIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());

                    startService(serviceIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position. -1 means the item did not come from
        // onCreateItemContextMenu.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem playlistItem;
        // Groups 1 to 3 need write-settings first and storage permission second. Groups 11 to 19
        // act on the cache service and on playback of the given row.
        switch (item.getGroupId()) {
            // With write-settings granted, the storage step runs at once; otherwise the settings
            // screen opens and onActivityResult resumes with the same code and row.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            // Shares the track's now-playing text and falls back to "listening to" plus the app
            // name when the text is empty. Errors show a toast and send no share intent.
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        playlistItem = this.playlist.getItem(itemIndex);
                        if (playlistItem != null) {
                            String sharedText = buildNowPlayingText(playlistItem);
                            if (sharedText.length() == 0) {
                                sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", sharedText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;
            // Only stores the item and opens progress dialog 3; onPrepareDialog starts the actual
            // fetch.
            case 6:
                if (this.playlist != null) {
                    playlistItem = this.playlist.getItem(itemIndex);
                    if (playlistItem != null) {
                        this.gettingTrackInfo = playlistItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads a remote non-live track and then plays it. The play intent carries the
            // row, player type 0, playlist id, manager prefix, title and a pending intent that
            // reloads the saved playlist, and is wrapped in a pending intent. A bound cache
            // service queues it directly; otherwise the cache service is started with a download
            // action.
            case 11:
                if (this.playlist != null) {
                    playlistItem = this.playlist.getItem(itemIndex);
                    if ((playlistItem != null) && (playlistItem.isRemote()) && (!playlistItem.type.isLiveStream())) {
                        int nid = NotificationIds.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = playlistItem.title;

                        Intent playIntent = new Intent("com.callelor.music.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.callelor.music.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                            playIntent.putExtra("com.callelor.music.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.callelor.music.extra.PLAYLIST_MANAGER_PREFIX", Audio628063_PlaylistManager.getActionPrefix());

                        if ((title != null) && (!title.isEmpty()))
                            playIntent.putExtra("com.callelor.music.extra.TITLE", title);
                        final Intent loadIntent = Audio628063_PlaylistManager.createLoadIntent(this, "Audio628063_playlist.json");

                        // Each pending intent gets its own request code from NotificationIds.next.
                        playIntent.putExtra("com.callelor.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent play = PendingIntent.getService(this, nid, playIntent, 0);
                        if (play != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(playlistItem.uri, false, true, play);
                            } else {
                                Intent serviceIntent = new Intent("com.callelor.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.callelor.music.extra.FROM_URI", playlistItem.uri);
                                serviceIntent.putExtra("com.callelor.music.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.callelor.music.extra.AUTOPLAY_INTENT", play);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same remote non-live check as group 11 but downloads without autoplay.
            case 12:
                if (this.playlist != null) {
                    playlistItem = this.playlist.getItem(itemIndex);
                    if ((playlistItem != null) && (playlistItem.isRemote()) && (!playlistItem.type.isLiveStream())) {
                        if (this.audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.callelor.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra("com.callelor.music.extra.FROM_URI", playlistItem.uri);
                            serviceIntent.putExtra("com.callelor.music.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            this.audioCacheService.download(playlistItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (this.playlist != null) {
                    if (this.audioCacheService != null) {
                        playlistItem = this.playlist.getItem(itemIndex);
                        if (playlistItem != null) {
                            this.audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the row is the current track of the service's list, so a menu on
            // another row does nothing.
            case 16:
                if (this.audioService != null) {
                    if ((this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemIndex))) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

                        startService(serviceIntent);
                    }
                }
                break;
            // Stops under the same rule as group 16.
            case 17:
                if (this.audioService != null) {
                    if ((this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemIndex))) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

                        startService(serviceIntent);
                    }
                }
                break;
            // On the current track, the service seeks to 0. Either way, a bound cache service has
            // the row's stored progress reset to 0, and the list is redrawn only when something
            // changed.
            case 18:
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean updateIcons = false;

                    if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemIndex))) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(itemIndex), 0);
                        }
                        updateIcons = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(itemIndex), 0);
                        updateIcons = true;
                    }

                    if (updateIcons) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy directly when the cache service is bound, or through a
            // delete intent otherwise.
            case 19:
                if (this.playlist != null) {
                    playlistItem = this.playlist.getItem(itemIndex);
                    if (playlistItem != null) {
                        if (this.audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.callelor.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra("com.callelor.music.extra.FROM_URI", playlistItem.uri);
                            startService(serviceIntent);
                        } else {
                            this.audioCacheService.deleteCached(playlistItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
     * and layout manager exist before refreshList, and saved state is restored before choosing the
     * load path, which uses showingTrackInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio628063_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            musicControlsStub.setInflatedId(-1);

            View viewInflated = musicControlsStub.inflate();

            if (viewInflated == null) musicControlsStub.setVisibility(View.GONE);
        }
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) this.playButton.setOnClickListener(this);
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameResId == -1) this.appNameResId = AppInfo.getAppNameResId(this);
        // Local flag that is also true while a fetch was pending, which makes the load below
        // accept no saved copy by age.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            if (this.gettingTrackInfo != null) showingTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) setTrackTitle(this.statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startingIntent = getIntent();

        // Autoplay is read only on first creation, so recreation does not play again.
        if ((startingIntent != null) && (savedInstanceState == null)) {
            this.autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        this.startFromBeginning = false;
        // When no load or expansion runs, a list that needs no expansion is built from the resource
        // arrays at once. Otherwise it is loaded asynchronously and the refresh action is offered.
        if (!Audio628063_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio628063_track_types, R.array.Audio628063_track_files);
            if (!this.playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio628063/playlist_1074575_794668_628063";
                builder = builder.withResources(this, R.array.Audio628063_track_files, R.array.Audio628063_track_titles, R.array.Audio628063_track_descriptions, R.array.Audio628063_track_types);

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();

                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();

                refreshList();
            } else {
                this.needRefreshAction = true;
                // 86400000 ms accepts a saved list up to 24 hours old, and 0 accepts none by age
                // when track info is pending.
                loadPlaylistWithMaxAge(showingTrackInfo ? 0L : 86400000L);
            }
        } else {
            // A load or expansion is already running, so none is started. On first creation the
            // flags are computed here; on recreation they came from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio628063_track_types, R.array.Audio628063_track_files);

                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio628063_PlaylistManager.isExpanding(this)) showRefreshAction();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
        setVolumeControlStream(3);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // "window" is the window service.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and is filled in onPrepareDialog. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the fetch and removes the dialog, so the next
     * showDialog(3) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio628063.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio628063.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleanup runs only when a task exists.
                        if (Audio628063.this.trackInfoTask != null) {
                            Audio628063.this.trackInfoTask.cancel(true);
                            Audio628063.this.trackInfoTask = null;
                            Audio628063.this.gettingTrackInfo = null;
                            Audio628063.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;

                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share stays on the toolbar.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured here, so a showRefreshAction call made before this point
        // only sets startProgressWhenReady, and it is replayed now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) showRefreshAction();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any fetch and drops the service reference before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items set handled to false, so the superclass also receives them. Repeat items do so
     * only when no list exists. Refresh saves the scroll position before expanding, so the
     * position survives the rebuilt list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

                    startService(serviceIntent);
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String nowPlayingText = "";

                // A prepared service gives its now-playing text (ignored when it is no_track) plus
                // the uri of a remote item. Without one, the screen list's current item is used,
                // and empty text falls back to the app name.
                if ((this.audioService != null) && (this.audioService.isPrepared())) {
                    String stationName = this.audioService.getNowPlayingText();
                    if ((stationName != null) && (stationName.length() > 0) && (!stationName.equals(getString(R.string.no_track))))
                        nowPlayingText = getString(R.string.listening_to, stationName);
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if ((item2 != null) && (item2.isRemote())) {
                        if (nowPlayingText.length() > 0) nowPlayingText = nowPlayingText + " ";
                        nowPlayingText = nowPlayingText + item2.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    AudioItem item2 = this.playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(item2);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here lets refreshList restore the scroll position later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.configChanging = false;
    }

    /**
     * For dialog 2, each optional row's heading, line and text are shown only when that field is
     * non-empty. For dialog 3, the fetch is chosen: metadata for live streams, asset metadata for
     * bundled files, HTTP for the rest.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        String title = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title);

                        textView.setText(title);
                    }
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the scroll until after layout, when the text has
                                // its height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio628063.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem item = this.gettingTrackInfo;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // When the uri equals lastBadHtml, no fetch runs and an empty result is
                        // shown at once.
                        if (hasNewHtml(item.uri)) {
                            this.gettingTrackInfo = item;
                            Audio628063_MetadataCallback listener = new Audio628063_MetadataCallback(this, item);
                            MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
                            this.trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        this.gettingTrackInfo = item;
                        Audio628063_TrackInfoCallbackImpl listener = new Audio628063_TrackInfoCallbackImpl(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            this.trackInfoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder = (this.playlist != null) ? this.playlist.folder : null;
                                // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a
                                // null or empty folder gives "a.mp3".
                                String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + filename : filename;

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.gettingTrackInfo = null;
                                if (this.handler != null) {
                                    this.handler.post(new Audio628063_ShowTrackInfoFailedRunnable(this, item));
                                }
                            }
                        } else {
                            HttpTrackInfoTask httpTask = new HttpTrackInfoTask(listener);
                            this.trackInfoTask = httpTask;
                            httpTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (this.handler != null) {
                    // With no item to fetch, the no-item runnable is posted instead.
                    this.handler.post(new Audio628063_ShowNoItemRunnable(this));
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the current modes; repeat defaults to
     * the off item for OFF or any unknown value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(menuItemId);

                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant is grantResults[0] equal to 0, PERMISSION_GRANTED. The pending request is cleared
     * afterwards for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                    setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                    setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                    setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Returning to an expandable list refreshes it: status EXPANDED expands again, SAVED reloads a
     * copy up to 24 hours old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio628063_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylistWithMaxAge(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while dialog 2 shows; otherwise no offset
     * is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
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

    /**
     * Binds the service with the START action, flag 1 being BIND_AUTO_CREATE, unless it is bound
     * or already starting. Each receiver is registered only when its field is null, so a second
     * onStart without onStop does not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if ((!this.serviceBound) && (!this.serviceStarting)) {
            this.serviceStarting = true;

            Intent serviceIntent = new Intent("com.callelor.music.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.audioConnection, 1);
        }

        String SERVICE_STATE_CHANGED = "com.callelor.music.broadcast" + ".STATE_CHANGED";
        String SERVICE_DATA_CHANGED = "com.callelor.music.broadcast" + ".NOW_PLAYING_TEXT_CHANGED";
        String SERVICE_TIME_CHANGED = "com.callelor.music.broadcast" + ".POSITION_CHANGED";
        String SERVICE_STATION_CHANGED = "com.callelor.music.broadcast" + ".TRACK_CHANGED";
        String SERVICE_ERROR = "com.callelor.music.broadcast" + ".ERROR";
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(SERVICE_STATE_CHANGED);

            audioServiceFilter.addAction(SERVICE_DATA_CHANGED);
            audioServiceFilter.addAction(SERVICE_TIME_CHANGED);
            audioServiceFilter.addAction(SERVICE_STATION_CHANGED);
            audioServiceFilter.addAction(SERVICE_ERROR);
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio628063.AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.callelor.music.SetRingtoneService.RINGTONE_SET");

            setRingtoneFilter.addAction("com.callelor.music.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio628063.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.callelor.music.Audio628063.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistManagerFilter.addAction("com.callelor.music.Audio628063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.callelor.music.Audio628063.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.callelor.music.Audio628063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.callelor.music.Audio628063.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio628063.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
        }
        // Refreshes the controls with whatever service reference is held; onServiceConnected
        // refreshes them again once bound.
        updateSeekBar();
    }

    /**
     * An expandable list is saved, pending work is cancelled, the service is unbound, the
     * receivers are removed and cached views are dropped so the next onStart starts clean.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved before leaving unless a save or an expansion is running.
        if ((this.playlistExpandable) && (!Audio628063_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding when only starting is needed because bindService was already called.
        if ((this.serviceBound) || (this.serviceStarting)) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cleared view references are looked up again on next use.
        this.titleView = null;
        this.seekBar = null;
        stopBlinking();
        hideRefreshAction();
    }

    /**
     * A background of -1 means no swatch color, so the controls background is left as it is. The
     * title color is passed to applyThemeColors, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int titleText) {
        if (background != -1) {
            this.toolbarColor = background;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsLayout != null) musicControlsLayout.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(titleText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache entries for each row with the files on disk and the service's playback
     * state off the main thread, and reports whether anything changed. It reads everything through
     * the activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio628063 activity;

        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean modified = false;
            if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
                // Both flags come from network availability. Offline, fileExists is false, so
                // locked entries are unlocked and downloaded ones reset to NONE.
                boolean loadCache = NetworkState.isAvailable();
                boolean loadAutomatically = NetworkState.isAvailable();
                if (this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When another list is playing, an empty item is used so isSameAs matches no
                    // row.
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A locked entry is unlocked once its file is gone. An unlocked
                                // DOWNLOADED entry is locked when its file exists and reset to
                                // NONE otherwise, which counts as a change in both cases.
                                if (cacheItem.locked) {
                                    boolean fileExists = (loadCache) && (this.activity.isCachedFile(cacheItem.fileName));

                                    if (!fileExists) {
                                        this.activity.audioCacheService.setLocked(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (loadCache) && (this.activity.isCachedFile(cacheItem.fileName));

                                    if (fileExists) {
                                        this.activity.audioCacheService.setLocked(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                // cacheState comes from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote, non-live rows start downloading when the network
                                // is available.
                                if ((loadAutomatically) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isRemote()) && (!item.type.isLiveStream()))
                                        this.activity.audioCacheService.download(item.uri);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((!playingThisPlaylist) || (!isCurrentItem)) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current row is marked STREAMING or PLAYING while the service
                            // plays and PAUSED while it is paused.
                            if ((playingThisPlaylist) && (isCurrentItem))
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    modified = true;
                                }
                        }
                    }
                } else {
                    // Without a service only the lock and file checks run, since there is no
                    // playback state to mirror.
                    int count = this.activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.locked) {
                                    boolean fileExists = (loadCache) && (this.activity.isCachedFile(cacheItem.fileName));

                                    if (!fileExists) {
                                        this.activity.audioCacheService.setLocked(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (loadCache) && (this.activity.isCachedFile(cacheItem.fileName));

                                    if (fileExists) {
                                        this.activity.audioCacheService.setLocked(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(modified);
        }

        @Override
        protected void onPostExecute(Boolean modified) {
            // The list is redrawn only when the task was not cancelled and something changed.
            if ((!isCancelled()) && (modified.booleanValue()) && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
