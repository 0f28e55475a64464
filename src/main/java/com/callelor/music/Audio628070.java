/*
 * Runs a music player screen: a RecyclerView of playlist tracks above a footer with play, pause,
 * previous, next, a seek bar, time labels and shuffle and repeat indicators, all driven by a bound
 * AudioService. onStart binds the service and registers local receivers for playback, ringtone and
 * playlist-manager broadcasts, and onStop unbinds, unregisters and, for an expandable playlist,
 * saves it. The playlist comes either straight from resource arrays or from
 * Audio628070_PlaylistManager, which loads, expands and saves it and answers by broadcast; when
 * the service already holds the same playlist, the activity adopts the service's instance so index
 * and state are shared. Per-track context menus set ringtone, notification or alarm sounds through
 * a permission chain, share, show fetched track details in managed dialogs, and drive
 * AudioCacheService downloads. Shuffle and repeat choices persist in shared preferences and
 * override whatever a loaded playlist carries.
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
import android.graphics.Color;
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
 * Acts as its own click, row-click and row-context-menu listener. PlaylistAdapter calls back into
 * onItemClick and onCreateItemContextMenu with the row's track index, which then travels as the
 * menu item id into onContextItemSelected.
 */
public class Audio628070 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Intent extra holding a track index to start automatically. onCreate reads it only on a fresh
     * start with no saved state, and -1 means none, so a rotation does not start playback again.
     */
    private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";

    /**
     * Cache data file handed to AudioCacheService once it connects. The per-activity file
     * Audio628070_cache.dat is then passed to mergeAndDelete.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog. The progress
     * dialog (3) is shown while metadata is fetched and is removed before the details dialog (2)
     * is shown with the result.
     */
    private static final int DIALOG_TRACK_INFORMATION = 2;
    private static final int DIALOG_GETTING_TRACK_INFORMATION = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to retry a
     * pending ringtone, notification or alarm action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final String ADSENSE_CHANNEL = "material";
    /**
     * Preferences file for the shuffle and repeat modes, read through getAppPreferences. The list
     * scroll position goes to the activity's own getPreferences file instead, so the two are kept
     * apart.
     */
    private static final String PLAYER_PREFS = "com.callelor.music.AudioActivity";
    /**
     * Keys in the activity's own preferences: the first fully visible list row, the playlist's
     * playback state name and its current index, all written by saveListScroll.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    /**
     * Keys in PLAYER_PREFS. Values are enum names written with name() and read back with valueOf,
     * so renaming a constant makes values stored earlier throw on read.
     */
    private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is passed as the maximum age
     * of the stored playlist when loading on create and on restart.
     */
    private static final long PLAYLIST_REFRESH_INTERVAL = 24 * 60 * 60 * 1000L;

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by all instances of this activity.
     */
    private static AndromoActivity.ParentReachabilityChecker reachabilityChecker = new AndromoActivity.ParentReachabilityChecker();

    /**
     * Last non-white swatch background, painted onto the music controls footer.
     */
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation of cache entries; cancelled and dropped in onStop.
     */
    private Audio628070.PlaylistCacheTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the details dialog. It is captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog, so a rotation keeps the reader's place.
     */
    int trackInfoScrollY;

    /**
     * Texts for the details dialog, filled by fillTrackInfo and round-tripped through the
     * saved-state bundle so the dialog can be rebuilt after recreation. A null or empty value
     * hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched, cleared when the result is shown or the fetch is
     * cancelled. It is saved under GettingTrackInfo, and its presence on restore makes onCreate
     * act as if the details dialog were open.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for the details dialog, kept so that cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Stream URI whose statistics are not queried again. isNewFailedUrl compares against it, and
     * it is kept across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe an expandable playlist. Such a playlist is loaded,
     * expanded and saved through the playlist manager instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts once both the playlist and the service are available; an explicit
     * autoPlayTrack takes precedence.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, null while the menu is not built or the refresh action is removed.
     * refreshSpinning records a spin requested before the item existed, and needRefreshAction
     * decides whether the menu keeps the item.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * True while the details dialog is meant to be on screen. onPrepareDialog fills the dialog
     * only then, and OK or cancel clears the flag.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When the service already holds the same playlist, this field is
     * pointed at the service's instance so both see one current index and state.
     */
    private Playlist playlist;
    private AudioCacheManager serviceHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource for the app name, -1 until onCreate resolves it. It is used in share text
     * when a track yields none.
     */
    int appNameResId = -1;
    /**
     * Sound action waiting on a permission. The type is 1 for ringtone, 2 for notification and 3
     * for alarm, matching the context menu groups and the permission request codes; the index is
     * the row. -1 in both means nothing is pending.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick successive messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * Color.WHITE is 0xFFFFFFFF, so masking with 0xDFFFFFFF gives white with alpha 0xDF (223 of
     * 255, about 87% opaque). Both colors start here and are replaced by applyToolbarColors.
     */
    private int activeColor = Color.WHITE & 0xdfffffff;
    private int inactiveColor = Color.WHITE & 0xdfffffff;
    /**
     * serviceBound follows the connection callbacks. serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind twice before the callback arrives, and
     * onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gates for the context menu entries and the share action. onCreateItemContextMenu adds an
     * entry, and onContextItemSelected acts on it, only when its flag is set.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    /**
     * Which visibility the next blink tick applies.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the main thread; showTrackInfo and
     * onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent that is still to be started, -1 when none. It is
     * cleared once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it refreshes the footer, starts the paused blink,
     * reconciles the two playlists and then runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            PlaylistAdapter adapter;
            Playlist servicePlaylist;

            // The service object comes through the binder's serviceReference; the null checks that
            // follow cover a get() that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist exchange below, so it judges against the playlist the
            // activity held so far.
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();

                // Three cases. If the service holds the same non-empty playlist, the activity
                // adopts the service's instance and updates the adapter. If it holds a different
                // non-empty one, that is left alone. If it holds none or an empty one, it is given
                // the activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The hand-over resets startIndex to 0 and turns service auto-play off, as
                        // playTrack also does.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Unlike refreshPlaylistView, this plays whatever state the service is in. An
                // explicit track wins over pendingAutoPlay, and both are cleared so a reconnect
                // does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators reflect the saved preferences first, falling back to the playlist or
            // the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Once it is connected, the cache menu actions and cache file
     * checks use the service object directly instead of start intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFilename(CACHE_FILENAME);
            audioCacheService.mergeAndDelete("Audio628070_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            serviceHandle = null;
        }
    };

    /* Toggles the current time display while playback is paused. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Shows or hides according to blinkVisible, then flips it, so successive BlinkTimer
                // runs alternate.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Footer refresh loop that copies the service position into the seek bar and the current time
     * once per second.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            String title;

            // onStop nulls seekBar, so a tick after stopping ends the loop here.
            if (audioService == null || seekBar == null) {
                return;
            }

            position = audioService.getCurrentPosition();

            // The service reports -1 when it has no position; the label then shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                title = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(position);
                title = "0:00";
            }

            setCurrentTimeText(title);

            // Reposts itself only while playing. After a pause or stop the loop ends, and
            // updatePlaybackUi starts a new one when playback resumes.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Builds the share text from item metadata. The title comes first, with any artist, album and
     * year in brackets. For example, title "Intro", artist "Band" and year "2001" give "Intro
     * (Band, 2001)", and album only gives "Intro (Album)". Without a title the metadata is ignored
     * and the URI alone is used. A null item or an empty URI gives an empty string, and anything
     * else is wrapped in R.string.listening_to.
     */
    private String getListeningToText(AudioItem item) {
        String title = "";

        if (item != null) {
            String metadataText = item.title;

            if (metadataText != null && metadataText.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist;
                final boolean hasAlbum;
                final boolean hasYear;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = metadataText + " (";

                    if (hasArtist) {
                        details += artist;

                        if (hasAlbum) {
                            details += ", " + album;
                        }

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    metadataText = details + ")";
                }

                // Remote items get their URI after the metadata, separated by a space, for example
                // Intro (Band) followed by the stream URI; local items get the metadata only.
                if (item.isRemote()) {
                    if (metadataText.length() > 0) {
                        metadataText += " ";
                    }

                    metadataText += item.uri;
                }

                title = metadataText;
            } else {
                // Title-less items use the URI alone. A null or empty URI leaves title empty, and
                // the method then returns an empty string.
                final String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return (title.length() > 0) ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Records the request first, so the permission callbacks know which sound and row to act on.
     * The storage permission request code is the sound type itself, 1 to 3, which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void setSoundWithPermission(int soundType, int index) {
        pendingSoundType = soundType;
        pendingItemIndex = index;

        /* Check for access permission first. */
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // True after an earlier denial without "don't ask again". An explanation dialog then
            // comes first, and its OK button makes the same request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio628070.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                            }
                        });
                // The pending values stay set until onRequestPermissionsResult uses and clears
                // them.
                return;
            }

            /* The callback method eventually gets called with the result. */
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }

        // Permission is already granted, so the sound is applied now. Types outside 1 to 3 do
        // nothing but still clear the pending state.
        switch (soundType) {
            case 1:
                setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the stored JSON playlist, no older than maxAge
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; on
     * the latter the receiver expands the playlist from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent;

        intent = new Intent("com.callelor.music.Audio628070.PlaylistManager.action.LOAD", null, this, Audio628070_PlaylistManager.class);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628070_playlist.json");
        intent.putExtra("com.callelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Builds the details texts for a stream. A song title, when present, goes under the station
     * title after two line separators, so Radio and Song give Radio, a blank line, then Song. The
     * statistics block lists status, current and unique listeners, peak, maximum and bitrate, one
     * per line. Artist, album and year are blanked on each call, so those sections hide.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastInfo;

        // The comparison is by reference: null, or the very object DownloadResult.empty() returns,
        // counts as no result and gives the title and description only.
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A streamStatus of 0 reads as offline, and any other value as online.
            shoutcastInfo = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch finishes. The task and item are cleared at once, so neither a cancel nor
     * a saved state refers to the finished fetch. The dialog swap is posted to the main thread:
     * the progress dialog is removed, the texts are filled, the scroll is reset to the top and the
     * details dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFORMATION);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFORMATION);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SHUFFLE keeps the current drawable and uses the active color;
     * SEQUENTIAL and any other value reset the drawable and use the inactive color. Returns
     * quietly when the footer lacks the button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator == null) {
            return;
        }

        int color;

        switch (shuffleMode) {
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

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, stores the mode name
     * under PLAYLIST_MODE, and toasts when a message is given. Menu choices pass null and stay
     * silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            /* Only shuffle the service's playlist when it is not the one just shuffled. */
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so a getSavedShuffleMode that follows already sees the new
        // value.
        SharedPreferences settings = getAppPreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PREFS_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Swaps the repeat icon and tint. ONE_TRACK shows the repeat-one drawable, and OFF and
     * ALL_TRACKS show the plain one. Both repeat modes end tinted with the active color, and OFF
     * with the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator == null) {
            return;
        }

        int color;

        switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets repeat on the service first, then on the activity playlist, then stores the name under
     * REPEAT_MODE so the next getEffectiveRepeatMode returns it. Menu choices pass null and show
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getAppPreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the button constant; back or an
     * outside touch goes to cancelListener instead. Each caller clears the pending sound on
     * anything but OK.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows one of play or pause. Pause shows only when playing is true and the service holds this
     * playlist, so playback of another playlist shows play here. Buttons are looked up lazily, and
     * missing ones are skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean playingCurrent = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise it
     * reports whether the cached file exists on disk.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * False for a null URL; true for any other URL that differs from lastBadHtml.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used on API 23 and later when the app may not change system settings. It stores the request
     * and explains; OK opens the system write-settings screen for this package, and cancel or back
     * clears the request.
     */
    private void requestWriteSettingsPermission(int soundType, int index) {
        pendingSoundType = soundType;
        pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent changeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        changeSettingsIntent.setData(Uri.parse("package:com.callelor.music"));
                        /* The pending action gets retried from onActivityResult. */
                        startActivityForResult(changeSettingsIntent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /* Hands the loaded playlist to the service, keeping the service's current track where possible. */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing is done without a bound service or a loaded playlist.
        if (audioService == null || loadedPlaylist == null) {
            return;
        }

        final Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            // When the service already holds the loaded instance itself, its index is kept as is
            // and only the state is copied.
            if (!servicePlaylist.isSameInstance(playlist)) {
                // A service holding a different playlist keeps it, and the loaded one is not
                // handed over.
                if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                    return;
                }

                // The service's index is trusted only if its item at that index is the one
                // playing. Otherwise the playing item is looked up in the loaded playlist, first
                // as an item and then by URI. For example, if the service plays an item now at row
                // 5 of the loaded playlist, row 5 becomes current there.
                int index = servicePlaylist.getCurrentIndex();

                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    final AudioItem currentServiceItem = audioService.getCurrentItem();

                    if (currentServiceItem != null) {
                        index = loadedPlaylist.indexOf(currentServiceItem);

                        if (index == -1) {
                            index = loadedPlaylist.indexOfUri(currentServiceItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                if (loadedPlaylist.isValidIndex(index)) {
                    loadedPlaylist.setCurrentIndex(index);
                }
            }

            // The loaded playlist takes on the service's current playback state.
            loadedPlaylist.playbackState = audioService.getState();
        }

        // Reached when the service has no playlist or the same playlist; the loaded one replaces
        // it.
        audioService.setPlaylist(loadedPlaylist);
        audioService.startIndex = 0;
    }

    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * activeColor is the toolbar text color. Color.WHITE means none was given, so the foreground
     * color of the toolbar_theme attribute is used when it resolves; otherwise the previous color
     * stays. The inactive color is derived from the active one through that same theme, or equals
     * it without a theme. Transport buttons and the title and time texts take the active color;
     * the shuffle and repeat indicators take the inactive one until their update methods retint
     * them.
     */
    private void applyToolbarColors(int activeColor) {
        ImageView iconView;
        TextView textView;

        if (activeColor == Color.WHITE) {
            int resolvedTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resolvedTheme != 0) {
                this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getStyledTheme(this, resolvedTheme));
            }
        } else {
            this.activeColor = activeColor;
        }

        this.inactiveColor = this.activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyledTheme(this, theme), this.activeColor);
        }

        iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /* Set specified item as a ringtone, alarm or notification sound. */
    private void setItemAsSound(final int index, final int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid row, not a live stream,
        // and a phone radio for ringtones. Each failure shows a long toast naming the problem and
        // stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        final AudioItem item;

        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        } else {
            item = null;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The work happens in SetRingtoneService, which gets the item, the playlist's folder and
        // the RingtoneManager type; its outcome comes back as a RINGTONE_SET or ERROR broadcast.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.callelor.music.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.callelor.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.callelor.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Looked up lazily and skipped when the layout lacks the view.
     */
    private void setTotalTimeText(final String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * Starts a row through the service. The playlist's current index changes even when the method
     * then returns without playing, because of no adapter, an invalid row or no service. The item
     * comes from the adapter, so the adapter must be showing this playlist.
     */
    private void playTrack(int index) {
        final PlaylistAdapter adapter;
        AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter == null) {
            item = null;
        } else {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        final Intent intent;

        // The service gets this playlist right before the play intent, so TRACK_INDEX refers to
        // its rows.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.callelor.music.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing the view makes updatePlaybackUi treat the title as stale and replace it with
        // the service's now-playing text.
        trackTitleView = null;

        // When not bound, binding with the play intent lets onServiceConnected refresh the footer
        // once the service answers.
        if (serviceBound) {
            updatePlaybackUi();
        } else {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void setCurrentTimeText(final String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    /**
     * Lower-casing Audio gives audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other type throws
     * IllegalArgumentException; the callers here pass only the three types listed.
     */
    private String getSoundTypeName(int ringtoneType) {
        String ringtoneTypeText;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeText = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeText = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeText = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeText;
    }

    /**
     * statusText keeps the title even when the view is missing. It is saved across recreation and
     * compared with the no-track text to decide whether the title may be replaced.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from resources through the manager. A builder carrying the id, load
     * mode, effective shuffle and repeat modes and owner class goes in through the static
     * setLoadedPlaylist before the EXPAND intent is sent, and the refresh spinner starts. The
     * manager answers with PLAYLIST_EXPANDED, or with ERROR carrying ERROR_EXPANDING; both stop
     * the spinner.
     */
    private void expandPlaylist() {
        final Intent intent;

        /* Expand the playlist, and set it up on return. */
        intent = new Intent("com.callelor.music.Audio628070.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio628070_PlaylistManager.class);

        /* Provide playlist creation details. */
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the resource-built playlist in onCreate; keep the two identical.
        builder.id = "Audio628070/playlist_1074575_794668_628070";

        /* Set the playlist loading mode. */
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;

        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();

        builder.ownerClassName = getClass().getName();

        /* Pass the playlist on to the playlist manager. */
        Audio628070_PlaylistManager.setLoadedPlaylist(builder.build());

        /* Load playlist information from the resource arrays. */
        intent.putExtra("com.callelor.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628070_track_files);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628070_track_titles);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628070_track_descriptions);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628070_track_types);

        intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628070_playlist.json");
        // The manager is asked to save after expanding; unlike the LOADED handler, the EXPANDED
        // handler does not call savePlaylist.
        intent.putExtra("com.callelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. Without a playlist
     * or a service the method returns before auto-play, and the pending flags stay set. Auto-play
     * starts only when the service is stopped, or paused on a different playlist. An explicit track
     * wins over pendingAutoPlay, and the flags are cleared whether or not playback started.
     */
    private void refreshPlaylistView() {
        final PlaylistAdapter adapter;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628070));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restored after the adapter is set, so the saved row exists to scroll to.
        restoreListScroll();

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            // serviceIsPlaying means the service holds this playlist, not that sound is playing.
            // If the service is paused on this playlist, nothing restarts; if it is paused on
            // another playlist or stopped, the track starts.
            final boolean serviceIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlaying)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (pendingAutoPlay) {
            final boolean serviceIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlaying)) {
                playTrack(0);
            }
        } else {
            return;
        }

        pendingAutoPlay = false;
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PLAYER_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode gives null only when no preferences object comes back, and a missing key
     * reads as OFF. So the playlist and service fallbacks are reached only when there are no
     * preferences.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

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
     * Same precedence as getEffectiveRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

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

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings;
        Playlist.RepeatMode repeatMode;

        settings = getAppPreferences();

        if (settings != null) {
            // valueOf throws IllegalArgumentException for a name that is not a constant;
            // setRepeatMode stores only name() values.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(Audio628070.PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings;
        Playlist.ShuffleMode shuffleMode;

        settings = getAppPreferences();

        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(Audio628070.PREFS_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row that saveListScroll stored in the activity's own preferences, or row 0
     * when none was stored.
     */
    private void restoreListScroll() {
        SharedPreferences settings;
        int index;

        settings = getPreferences(MODE_PRIVATE);
        if (settings == null) {
            return;
        }

        index = settings.getInt(Audio628070.PREFS_LIST_INDEX, 0);

        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }

    private void saveListScroll() {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        int index;

        if (layoutManager == null) {
            return;
        }

        // -1 means no row is completely visible, as with an empty list, and row 0 is saved then.
        index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        settings = getPreferences(MODE_PRIVATE);

        if (settings == null) {
            return;
        }

        editor = settings.edit();

        if (editor != null) {
            editor.putInt(Audio628070.PREFS_LIST_INDEX, index);

            // Without a playlist only the scroll row is written.
            if (playlist != null) {
                editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
            }

            editor.commit();
        }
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

    /**
     * True when the service holds the same playlist as this screen, whatever its play state. The
     * footer, the broadcast handling and seeking act on this screen's playlist only when this
     * holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant, so it counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /* A device without a phone radio cannot use a ringtone. */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE hides
        // the ringtone options.
        return telephony == null || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /* Check to see if media storage directory is available. */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * refreshSpinning, so onCreateOptionsMenu starts the spin once the item is built; the flag
     * survives recreation through the bundle.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Refreshes the footer from the service, looking the seek bar up anew on each call because
     * onStop nulls it. With no service, or a service holding another playlist, everything resets
     * to an idle 0:00 no-track state and the list is redrawn.
     */
    private void updatePlaybackUi() {
        String title;
        int position;
        int duration;

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetCurrentTimeBlink();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        // Before the player is prepared only the progress is reset; duration and times wait until
        // preparation.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when the view was reset, nothing was shown, or it shows
            // the no-track text, so a title set by a broadcast is not overwritten on each refresh.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            position = audioService.getCurrentPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                title = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                title = "0:00";
            }

            setCurrentTimeText(title);

            duration = audioService.getDuration();

            if (duration != -1) {
                title = TimeFormatter.format(duration);
            } else {
                title = "0:00";
            }

            setTotalTimeText(title);

            // Starts the one-second progress loop only while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Replaced on each refresh. A user drag seeks the service only when it holds this
        // playlist, but the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The buttons follow the service's playing flag, which updatePlayPauseButtons combines
        // with the playlist check.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to save to the
     * same JSON file that loadPlaylist reads; the manager replies with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent;

        intent = new Intent("com.callelor.music.Audio628070.PlaylistManager.action.SAVE", null, this, Audio628070_PlaylistManager.class);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628070_playlist.json");

        Audio628070_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    /**
     * Stops the paused-state blink and forces the time visible, since a blink may have left it
     * hidden. Does nothing if the time view was never looked up.
     */
    private void resetCurrentTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu. The group id names the action and the item id carries the row index,
     * which onContextItemSelected reads back: 6 for details, 1 ringtone, 2 notification, 3 alarm
     * and 4 share. A row whose item is null gets a generic header and no details entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        final AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only when enabled and the device has a phone radio.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628070_activity_title);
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
     * Reachability is decided by the shared static checker, given ADSENSE_CHANNEL.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, ADSENSE_CHANNEL);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. With the grant, the pending action continues into
        // the storage-permission step; without it, the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingItemIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the footer buttons. Play gives the service this playlist and starts its current row,
     * or row 0 without a playlist; pause and stop are forwarded. Previous and next go to the
     * service only when it holds this playlist; otherwise they just move this playlist's current
     * row and redraw the list, without playing.
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.callelor.music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }

            return;

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent;

                pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }

            return;

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent;

                stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

            return;

        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent;

                prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;

        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent;

                nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes and shows a confirming toast.
            final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            return;

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
            // each step.
            final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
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

    /**
     * Handles row menu choices: the group id picks the action and the item id is the row. An id of
     * -1 is not a row and goes to the superclass. Handled groups return true even when a guard
     * skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id;

        id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound choices need the write-settings grant first on API 23 and later.
            // setSoundWithPermission then checks the external storage permission, and only after
            // that is the sound set.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    String shareText;
                    Intent shareIntent = null;
                    AudioItem item2;

                    // Share text comes from the row's metadata; when that is empty, the app name
                    // is shared instead.
                    if (playlist != null) {
                        item2 = playlist.getItem(id);
                        if (item2 != null) {
                            shareText = getListeningToText(item2);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // matching fetch task.
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);

                    if (item2 != null) {
                        trackInfoItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFORMATION);
                    }
                }
                break;

            /* Cache group numbers. */
            case 11:
                // Download and play, for remote non-live items only. A play PendingIntent is built
                // carrying the row, playlist id, manager prefix, an optional title and a
                // PendingIntent that reloads the playlist, and it is handed to the cache service
                // with the download.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);

                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                        // Each PendingIntent takes a new request code from NotificationIds.next(),
                        // so PendingIntents for different rows are not merged into one.
                        final int requestCode = NotificationIds.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = item2.title;

                        final Intent playIntent = new Intent("com.callelor.music.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.callelor.music.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.callelor.music.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.callelor.music.extra.PLAYLIST_MANAGER_PREFIX", Audio628070_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.callelor.music.extra.TITLE", title);
                        }

                        final Intent loadIntent = Audio628070_PlaylistManager.createLoadIntent(this, "Audio628070_playlist.json");
                        playIntent.putExtra("com.callelor.music.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // Without a connected cache service, the same request is sent as a
                            // DOWNLOAD start intent with AUTOPLAY set to true.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(item2.uri, false, true, playPendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.callelor.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.callelor.music.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.callelor.music.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.callelor.music.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download of remote non-live items, with AUTOPLAY false on the intent path.
            case 12:
                if (playlist != null) {
                    final Intent intent;
                    AudioItem item2 = playlist.getItem(id);

                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.callelor.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callelor.music.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.callelor.music.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(item2.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the connected cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(id);

                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds this playlist and the row is its
            // current one.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Restart. For the current row of this playlist in the service, it seeks to 0 and
            // zeroes the stored progress; for any other row only the stored progress is zeroed,
            // which needs the cache service. The list is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(id), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(id), 0);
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

            // Deletes the row's cached copy, through the service object when connected or through
            // a DELETE start intent otherwise.
            case 19:
                if (playlist != null) {
                    final Intent deleteIntent;
                    AudioItem item2 = playlist.getItem(id);

                    if (item2 != null) {
                        if (audioCacheService == null) {
                            deleteIntent = new Intent("com.callelor.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.callelor.music.extra.FROM_URI", item2.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCached(item2.uri);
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
     * Sets up the screen in order: footer inflation and button wiring, the list, the saved-state
     * restore, the auto-play extra, then the playlist source. If the manager is already loading,
     * no new load starts and the receiver picks up the result. Otherwise an expandable playlist is
     * loaded through the manager and a fixed one is built from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean showingTrackInfoFromBundle = false;

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio628070_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View myFooter = viewStub.inflate();
            if (myFooter == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is used without null checks here and in later methods, so audio_main must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restores the dialog texts, title and refresh flags saved by onSaveInstanceState; a
        // pending fetch item also counts as the details dialog showing.
        if (savedInstanceState != null) {
            showingTrackInfoFromBundle = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoFromBundle;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfoFromBundle = true;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        // The launch extra is read only on a fresh start, so recreation does not auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        if (!Audio628070_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio628070_track_types, R.array.Audio628070_track_files);

            if (playlistExpandable) {
                long interval;

                needRefreshAction = true;

                // A maximum age of 0 is passed while the details dialog is being restored, and one
                // day otherwise.
                if (showingTrackInfo || showingTrackInfoFromBundle) {
                    interval = 0;
                } else {
                    interval = PLAYLIST_REFRESH_INTERVAL;
                }

                loadPlaylist(interval);
            } else {
                // A fixed playlist is built in place with the same id that expandPlaylist uses and
                // shown at once. The service is not bound yet here, so auto-play waits for
                // onServiceConnected.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio628070/playlist_1074575_794668_628070";

                final Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio628070_track_files, R.array.Audio628070_track_titles, R.array.Audio628070_track_descriptions, R.array.Audio628070_track_types);

                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running. On a fresh instance expandability is recomputed from
            // resources; after recreation it came from the bundle.
            if (savedInstanceState == null) {
                /* A new instance, so get the previous playlist's expandability. */
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio628070_track_types, R.array.Audio628070_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Resumes the spinner if the running job is an expansion.
            if (Audio628070_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colors apply until onToolbarSwatchReady supplies swatch colors.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Managed dialogs are created once per id and refilled in onPrepareDialog before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (i) {
            case DIALOG_TRACK_INFORMATION:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFORMATION:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the fetch and removes the dialog, so the next showDialog
                // creates and prepares a fresh one. With no running task, cancel only closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFORMATION);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(i);
                break;
        }

        return dialog;
    }

    /**
     * Shows share as an always-visible action when enabled. The refresh item stays only when
     * needRefreshAction is set, and a spin requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;
        MenuItem shareMenuItem;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareButtonEnabled) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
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
     * Cancels a running fetch and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll row and expands the playlist again, and the repeat options act only
     * with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id;
        boolean handled = false;

        id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String metadataText;
                String shareText;
                Intent shareIntent;

                // Share text prefers the service's now-playing text when the service is prepared,
                // ignoring the no-track text, plus the URI of a remote current item. Otherwise it
                // uses the activity's current item, and finally the app name.
                metadataText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String textTitle = audioService.getNowPlayingText();

                    if (textTitle != null && textTitle.length() > 0) {
                        if (!textTitle.equals(getString(R.string.no_track))) {
                            metadataText = getString(R.string.listening_to, textTitle);
                        }
                    }

                    final AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.isRemote()) {
                        if (metadataText.length() > 0) {
                            metadataText += " ";
                        }

                        metadataText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    metadataText = getListeningToText(playlist.getCurrentItem());
                }

                if (metadataText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                } else {
                    shareText = metadataText;
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            // The shuffle choices leave handled false, so the item also reaches the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Audio628070.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first fully visible row so the list reopens at the same place.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingInstance = false;
    }

    /**
     * Runs before each showing. The progress dialog starts the fetch that matches the item's kind,
     * and the details dialog is filled from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);

        switch (i) {
            case DIALOG_GETTING_TRACK_INFORMATION:
                final AudioItem item = trackInfoItem;
                if (item == null) {
                    // With no item to fetch, the dialog is removed and a toast says the info is
                    // unavailable. This is posted because the dialog is still being prepared for
                    // showing at this point.
                    if (handler != null) {
                        handler.post(new Audio628070_ShowNoItemRunnable(this));
                    }
                    return;
                }

                if (item.type.isLiveStream()) {
                    // A stream whose statistics page failed for good is not queried again, and its
                    // dialog shows the title and description only.
                    if (isNewFailedUrl(item.uri)) {
                        // Fetched with MetadataLoadTask on the stream URI; the task is kept so a
                        // cancel can stop it.
                        trackInfoItem = item;
                        MetadataLoadTask task = new MetadataLoadTask(new Audio628070_MetadataCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                    break;
                }

                trackInfoItem = item;

                final Audio628070_TrackInfoCallbackImpl listener = new Audio628070_TrackInfoCallbackImpl(this, item);

                // Asset items are read from the app's assets under the playlist folder when one is
                // set; folder tracks and file a.mp3 give tracks/a.mp3.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;

                    try {
                        final String filename = item.uri;
                        final String folder = (playlist != null) ? playlist.folder : null;
                        final String assetFilename;

                        if (folder != null && !"".equals(folder)) {
                            assetFilename = folder + "/" + filename;
                        } else {
                            assetFilename = filename;
                        }

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Audio628070_ShowTrackInfoFailedRunnable(this, item));
                        }
                    }
                    break;
                }

                // Any other item is fetched over HTTP from its URI.
                HttpTrackInfoTask remoteTask = new HttpTrackInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                break;

            case Audio628070.DIALOG_TRACK_INFORMATION:
                // The dialog is filled only while it should show and its view exists.
                if (!showingTrackInfo) {
                    break;
                }

                if (trackInfoView == null) {
                    break;
                }

                String details;
                TextView titleText;
                View artistHeading;
                View artistLine;
                View albumHeading;
                View albumLine;
                View yearHeading;
                View yearLine;
                View shoutcastHeading;
                View shoutcastLine;
                View descriptionHeading;
                View descriptionLine;
                TextView artistTextView;
                TextView albumTextView;
                TextView yearTextView;
                TextView descriptionTextView;
                TextView shoutcastTextView;

                /* Update the title. */
                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the no-title text.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        details = getString(R.string.track_has_no_title);
                    } else {
                        details = trackInfoTitle;
                    }

                    titleText.setText(details);
                }

                // Each optional section (artist, album, year, stream statistics and description)
                // has a heading, a divider line and a text, which are hidden together when the
                // value is null or empty.
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is restored after layout via post. Only the description
                        // branch does this, so a dialog without a description opens at the top.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries from the effective modes each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        SubMenu subMenu;
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                menuItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getEffectiveRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from setSoundWithPermission. On a grant the pending
     * row is set as that sound, and on a denial nothing happens. The pending state is cleared for
     * every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable playlists only, the manager's last status decides: EXPANDED triggers a new
     * expansion, SAVED a load with the one-day maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio628070_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_REFRESH_INTERVAL);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending fetch item, the failed stream URI, the dialog
     * state and texts, the refresh flags and the footer title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        View scrollView;

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // not written and restore defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service once per start with a START intent and registers the three local receivers
     * that are not yet registered; onStop undoes both. The footer refresh at the end runs before
     * the connection callback, so it may show the idle state until onServiceConnected refreshes it
     * again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.callelor.music.audio.action.START", null, Audio628070.this, AudioService.class);
            intent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callelor.music.broadcast.STATE_CHANGED");
            filter.addAction("com.callelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callelor.music.broadcast.POSITION_CHANGED");
            filter.addAction("com.callelor.music.broadcast.TRACK_CHANGED");
            filter.addAction("com.callelor.music.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callelor.music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callelor.music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callelor.music.Audio628070.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callelor.music.Audio628070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callelor.music.Audio628070.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callelor.music.Audio628070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callelor.music.Audio628070.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already under way, cancels the cache task,
     * unbinds and unregisters. Views are nulled so the next start looks them up again, and the
     * blink and spinner are stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio628070_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or when a bind is pending, so a connection still being made is
        // released too.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        trackTitleView = null;
        seekBar = null;
        resetCurrentTimeBlink();
        stopRefreshAnimation();
    }

    /**
     * A white swatch background is not applied to the footer. The text color is applied either
     * way, and white there means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        LinearLayout footerLayout;

        if (backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;
            footerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (footerLayout != null) {
                footerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.callelor.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.callelor.music.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager results. It adopts a loaded or expanded playlist, expands when
     * nothing could be loaded, and stops the spinner after an expansion or an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.callelor.music.Audio628070.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field changes: false with no service or when the
                // service holds another non-null playlist, and true when it holds this one or
                // none.
                boolean wasPlaying = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasPlaying = false;
                }

                // The saved shuffle and repeat choices override what the loaded file carried.
                final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                final Playlist loadedPlaylist = Audio628070_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced first, so the loaded playlist gets the service's index
                    // and state before the list and indicators are drawn from it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // Written back right away with the modes just applied.
                    savePlaylist();

                    // A service that held this playlist or none gets the new instance.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // Restarts the blink when the service is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.callelor.music.Audio628070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.callelor.music.Audio628070.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasPlaying = false;
                }

                final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                final Playlist loadedPlaylist = Audio628070_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the spinner whether or not a playlist came back.
                stopRefreshAnimation();
            } else if (!"com.callelor.music.Audio628070.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.callelor.music.Audio628070.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is an enum name; only ERROR_EXPANDING is handled, and it stops the
                // spinner.
                final String statusText = intent.getStringExtra("com.callelor.music.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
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
     * Mirrors service broadcasts into the footer, ignoring all of them when the service holds
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.callelor.music.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.callelor.music.extra.STATE");
                intent.getIntExtra("com.callelor.music.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button, and resets the time to
                    // 0:00 with the blink off.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetCurrentTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar, shows play, and blanks the title unless it is the
                    // no-track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetCurrentTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing does a full refresh, which also restarts the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetCurrentTimeBlink();
                        break;

                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The list is redrawn for each state change.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callelor.music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPos = intent.getIntExtra("com.callelor.music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.callelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String title = intent.getStringExtra("com.callelor.music.extra.NOW_PLAYING_TEXT");
                final String fullTitle;

                // An empty text shows the no-track label. A text that arrives while stopped, with
                // a real title shown, blanks the title instead.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        fullTitle = "";
                    } else {
                        fullTitle = title;
                    }
                } else {
                    fullTitle = getString(R.string.no_track);
                }

                setTrackTitle(fullTitle);
            } else if (!"com.callelor.music.broadcast.TRACK_CHANGED".equals(action)
                    && "com.callelor.music.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message.
                final String errorMessage = intent.getStringExtra("com.callelor.music.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the AudioCacheService entry of each playlist row with
     * whether its cached file exists, the network and the service's playback, and returns whether
     * anything changed; onPostExecute then redraws the list.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio628070 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            // Needs both the playlist and the cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean wifi = NetworkState.isAvailable();
                final boolean mobile = NetworkState.isAvailable();

                // With a service, the pass also starts queued downloads and tracks the playing
                // state; without one it only fixes locks.
                if (activity.audioService != null) {
                    final boolean connectedToActivity = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // connectedToActivity is true when the service holds this playlist; otherwise
                    // a placeholder from AudioItem.empty() stands in for the current item.
                    final AudioItem currentItem = connectedToActivity ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String url = item.uri;
                        final boolean currentTrack = item.isSameAs(currentItem);

                        /* Update lock state. */
                        if (activity.audioCacheService.contains(url)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A locked entry stays locked only while both hold: network available
                            // and file present. An unlocked DOWNLOADED entry is locked when both
                            // hold and reset to NONE otherwise.
                            if (cacheItem.locked) {
                                if (!(wifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setLocked(url, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setLocked(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }

                            final CacheItem.CacheState state = cacheItem.state;

                            // A queued entry is only started while on a mobile network, and never
                            // for live or local items.
                            if (mobile && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!connectedToActivity || !currentTrack)) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The current row takes the service's live state: STREAMING or PLAYING
                        // while playing, and PAUSED while paused. Any other state leaves the entry
                        // as it is.
                        if (connectedToActivity && currentTrack) {
                            final CacheItem.CacheState newState;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setStatus(url, newState);
                            updated = true;
                        }
                    }
                } else {
                    // With no service only the lock rules apply, and any entry that is not skipped
                    // counts as a change.
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String url = item.uri;

                        /* Update lock state. */
                        if (activity.audioCacheService.contains(url)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.locked) {
                                if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setLocked(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setLocked(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.audioCacheService;
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground; a cancelled task or no change leaves the list
            // alone.
            final Boolean updated = (Boolean) result;

            if (!isCancelled() && updated && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
