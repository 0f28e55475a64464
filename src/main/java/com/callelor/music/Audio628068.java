/*
 * Shows one playlist in a list and drives a bound AudioService by sending it start-service intents
 * for play, pause, stop, next, previous and chosen tracks. Local broadcasts from the service push
 * state, position, title and errors back into the control bar. The playlist is built here from
 * resource arrays or, when expandable, loaded and expanded by Audio628068_PlaylistManager, whose
 * broadcasts replace currentPlaylist and merge it with the service's playlist. onStart binds and
 * registers receivers, onStop undoes both, and the connection arrives later, so most methods
 * null-check audioService and currentPlaylist. Context-menu actions set ringtones behind
 * permission prompts, share text, manage cached downloads and fetch track info.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Implements the row-click and context-menu callbacks itself, so the adapter reports taps to
 * onItemClick and long presses to onCreateItemContextMenu. All control-bar buttons share onClick,
 * which tells them apart by view id.
 */
public class Audio628068 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    // Logging
    private static boolean loggingEnabled = true;

    // Create parent checker
    private static AndromoActivity.ParentReachabilityChecker parentChecker =
        new AndromoActivity.ParentReachabilityChecker();

    /* Context menu group IDs */
    private static final int CONTEXT_RINGTONE = 1;
    /**
     * These group ids are reused as the request codes of ActivityCompat.requestPermissions in
     * setAudioWithPermission, and onRequestPermissionsResult switches on them to pick the ringtone
     * type. onContextItemSelected also handles groups 11 to 19 by literal numbers, so any new
     * constant here must differ from those or the switch cases there would clash at compile time.
     */
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;

    // Request code used when returning from the write settings screen
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    // Key for pending action
    // This is the action that is buffered until the permission to write
    // to external storage is granted.
    // Set to -1 if there is no action pending
    private int pendingType = -1;
    /**
     * pendingType holds one of the ringtone, notification or alarm group ids and pendingItem a
     * playlist index; both are written together and reset together. onActivityResult resumes the
     * action only when both differ from -1. Neither is written to the saved-state bundle.
     */
    private int pendingItem = -1;

    // Save and restore playlist mode
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Both keys store an enum constant's name() in the file from getPlayerPreferences, and
     * readSavedShuffleMode and readSavedRepeatMode turn the names back with valueOf, so renaming
     * an enum constant makes an old stored value throw when it is read.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    // Local broadcast manager for all receivers
    private LocalBroadcastManager localBroadcastManager;

    // Text for status display
    private String statusText;

    // Background color of the music controls
    private int toolbarColor;

    // Widgets
    private ImageButton playButton;
    /**
     * Play and pause are looked up once and kept, because updatePlayButtons switches their
     * visibility on every state change and would otherwise search the view tree each time.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Tints for the control bar: primaryColor marks active controls and text, secondaryColor the
     * inactive shuffle and repeat icons. applyToolbarTheme derives new values for both, and
     * updateShuffleIcon and updateRepeatIcon choose between them by mode.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Flipped on every blink tick, so the current time alternates between visible and invisible;
     * stopBlinking forces the label visible again whatever this flag holds.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity instance is constructed, so its posts run on the main thread; the
     * track-info code uses it to touch dialogs and fields from there.
     */
    private final Handler handler = new Handler();

    // Device rotation
    private int rotation = -1;

    // The player engine.
    private AudioService audioService;
    /**
     * serviceBinding is raised before bindService so onStart does not bind a second time while a
     * bind is in flight. onStop unbinds when either flag is set, so a bind that never connected is
     * released as well, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Connects the bound service to the screen: it stores the service, refreshes the controls,
     * reconciles which playlist the service holds, runs any pending autoplay, and finally repaints
     * the shuffle and repeat icons.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // serviceReference may yield null, and every use below checks audioService first.
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;
            // Runs before the playlist reconciliation below, so if the service still holds a
            // different playlist the controls show the idle, no-track state at this moment.
            updatePlaybackUi();
            if (audioService != null)
            {
                // A service found paused on this playlist when the screen reconnects makes the
                // current time blink, matching what the receiver does on a Paused broadcast.
                if (isCurrentPlaylistPlaying())
                {
                    AudioService.PlaybackState currentPlaybackState = audioService.getState();
                    if (currentPlaybackState == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if ((currentPlaylist != null) && (audioService != null))
            {
                // Set the playlist on the player engine.
                // This ensures both the engine and activity have the same copy of the playlist.
                Playlist p = audioService.getPlaylist();
                // Three cases: a service without tracks receives this activity's playlist; a
                // service holding the same playlist keeps its own instance, which the activity and
                // adapter then adopt so both sides share one object and its index; any other
                // playlist in the service is left alone, since that playlist is the one playing.
                if ((p == null) || (p.size() == 0))
                {
                    audioService.setPlaylist(currentPlaylist);
                    // startIndex is zeroed and autoplay turned off wherever this class hands a
                    // playlist to the service, so the track to play comes from the TRACK_INDEX
                    // extra of a later play intent.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (currentPlaylist.isSamePlaylist(p))
                {
                    currentPlaylist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Attach the playlist to the adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(p);
                    }
                }

                // Start playback
                if (autoPlayTrack >= 0)
                {
                    // The AutoPlayTrack intent extra wins over playFirstOnLoad, and both are
                    // cleared after use so a later reconnect does not start playback again. For
                    // example an extra of 3 plays track 3 on the first connection, after which
                    // autoPlayTrack is -1.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                }
                else
                {
                    if (playFirstOnLoad)
                    {
                        // Start the first track of a new player
                        playTrack(0);
                        playFirstOnLoad = false;
                    }
                }
            }

            // Update UI
            Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
            // Resolved after the playlist swap above because the resolve methods can fall back to
            // currentPlaylist or the service.
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = resolveRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        // Android calls this when the service's process goes away, not after unbindService; the
        // normal teardown happens in onStop.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    // Audio service receiver
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receives broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Runs on the main thread for each local broadcast admitted by the filter built in
         * onStart. STATE_CHANGED drives buttons, blinking and progress; the other actions update
         * the position, the title or an error text.
         */
        @Override
        public void onReceive(Context context, Intent audioIntent)
        {
            String action = audioIntent.getAction();

            // If this playlist isn't playing, don't update UI with any broadcast from
            // another playlist.
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            // stateName must be one of PlaybackState's constant names; valueOf throws when the
            // extra is missing or not a known name.
            if ("com.callelor.music.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = audioIntent.getStringExtra("com.callelor.music.extra.STATE");
                audioIntent.getIntExtra("com.callelor.music.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // A track about to play: the pause button shows, blinking stops, and progress
                    // restarts from zero before the service reports any position.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress(Audio628068.this);
                        updatePlayButtons(false);
                        stopBlinking();
                        // The title is blanked after a stop unless it already shows the no_track
                        // text, so the placeholder survives while a real track name does not
                        // linger.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi reads duration and position and starts the one-second
                        // progress polling, since the track is now running.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Pausing switches to the play button and starts the blinking time, which
                        // the Preparing, Stopped and Playing branches stop again.
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update the adapter to change the buffer icon.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the whole list so rows can reflect the new playback
                // state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                if ("com.callelor.music.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position is in the same units as the seek bar maximum, which
                        // updatePlaybackUi takes from getDuration, and TimeFormatter turns it into
                        // the time label.
                        int newPosition = audioIntent.getIntExtra("com.callelor.music.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        String newPositionDisplay = TimeFormatter.format(newPosition);
                        setCurrentTime(newPositionDisplay);
                    }
                }
                else if ("com.callelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Update track title text
                    String nowPlayingText = audioIntent.getStringExtra("com.callelor.music.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text falls back to no_track. Non-empty text is blanked when
                    // the service is stopped and the title is not the placeholder; for example,
                    // stopped with title "Song A" and new text "Song B" gives "", while a playing
                    // service shows "Song B".
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else
                    {
                        if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped))
                        {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.callelor.music.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do
                }
                else if ("com.callelor.music.broadcast.ERROR".equals(action))
                {
                    // A missing message leaves the title as it was; otherwise the error replaces
                    // the title and, through setTrackTitle, statusText, so it is kept across a
                    // rotation.
                    String msg = audioIntent.getStringExtra("com.callelor.music.extra.ERROR_MESSAGE");
                    if (msg != null)
                    {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * One Toast reused by showToast, so quick successive mode changes replace the visible text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Null until built in onCreate or delivered by the playlist manager. After a sync it can be
     * the very instance the service holds, so changes to its index or modes are seen by the
     * service too.
     */
    private Playlist currentPlaylist;

    /**
     * Set by cacheConnection; while it is null the context-menu cache actions fall back to
     * starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheManager cacheManager;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop; its doInBackground loops stop early once cancelled.
     */
    private CacheSyncTask cacheSyncTask;

    /* Audio menu settings */
    private boolean ringtoneMenu = true;
    /**
     * The four flags gate both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; showShareAction below decides whether the options menu
     * keeps a share action in the bar.
     */
    private boolean notificationMenu = true;
    private boolean alarmMenu = true;
    private boolean shareMenu = true;

    /* If share menu is not on context menu, use action bar icon */
    private boolean showShareAction = true;

    // Auto play track given on command line at startup
    // Set to index of track to autoplay.
    // Set to -1 if no autoplay is desired.
    private int autoPlayTrack = -1;

    // Cache connection
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // On connect the shared cache file name is set first, then the per-activity file name is
        // handed to mergeAndDelete.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;

            // Setup the cache manager
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio628068_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // cacheManager is dropped along with the bound flag; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            cacheManager = null;
        }
    };

    /**
     * Priority is stored preference, then the activity's playlist, then the service, then
     * SEQUENTIAL. Because readSavedShuffleMode returns SEQUENTIAL when nothing is stored, the
     * later steps are reached only when getPlayerPreferences returns null; with no stored value
     * the result is SEQUENTIAL even if the playlist says SHUFFLE.
     */
    private Playlist.ShuffleMode resolveShuffleMode()
    {
        // Try to load a saved value
        Playlist.ShuffleMode savedMode = readSavedShuffleMode();

        // If no saved value, try to get the value from the player
        Playlist.ShuffleMode mode;
        if (savedMode != null)
        {
            mode = savedMode;
        }
        else
        {
            if (currentPlaylist != null)
            {
                mode = currentPlaylist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getShuffleMode();
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same order as resolveShuffleMode: preference, playlist, service, then OFF. An unstored key
     * already yields OFF from readSavedRepeatMode, so the playlist and service are consulted only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode resolveRepeatMode()
    {
        // Try to load a saved value
        Playlist.RepeatMode savedMode = readSavedRepeatMode();

        // If no saved value, try to get the value from the player
        Playlist.RepeatMode mode;
        if (savedMode != null)
        {
            mode = savedMode;
        }
        else
        {
            if (currentPlaylist != null)
            {
                mode = currentPlaylist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getRepeatMode();
                }
                else
                {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * The file name is fixed rather than derived from this class, so any screen opening the same
     * name reads and writes the same shuffle and repeat choices.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.callelor.music.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // ShuffleMode constant.
            String shuffleModeName = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return null;
    }

    private Playlist.RepeatMode readSavedRepeatMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            // Parsed like the shuffle mode; a stored name that is not a RepeatMode constant
            // throws.
            String repeatModeName = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return null;
    }

    // Action Bar stuff
    private MenuItem refreshItem;
    /**
     * refreshItem is the refresh action whose action view expands while a load or expansion runs;
     * refreshPending records a request made before the menu existed, needRefreshAction decides
     * whether the menu keeps the refresh item, and playFirstOnLoad asks the next playlist attach
     * to start track 0.
     */
    private boolean refreshPending;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean playFirstOnLoad;

    // Track info
    boolean showingTrackInfo;
    /**
     * infoView is the layout of the track info dialog (id 2). showingTrackInfo and the trackInfo
     * fields go into the saved-state bundle so that dialog can be rebuilt after a rotation;
     * pendingInfoItem is the item being fetched while the spinner (id 3) shows, and trackInfoTask
     * the running fetch.
     */
    private View infoView;
    int trackInfoScrollY;
    int appNameResId = -1;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile; isNotLastBadHtml compares a stream url against it to skip a request, and
     * it is saved under its own bundle key.
     */
    volatile String lastBadHtml;

    // Layout manager
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    private PlayerType playerType = PlayerType.STREAM;
    private boolean configChanging;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio628068_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * -1 for either argument means no swatch color; the bar background changes only for a real
     * color, while applyToolbarTheme runs in both cases and recomputes the tints.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    /**
     * With accent -1 the primary tint comes from the toolbar theme's foreground color, and it
     * keeps its previous value if the theme attribute does not resolve. The secondary tint starts
     * equal to primary and becomes the theme's inactive version of it when the theme resolves.
     */
    private void applyToolbarTheme(int accentColor)
    {
        if (accentColor == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getStyledTheme(this, themeId));
            }
        }
        else
        {
            primaryColor = accentColor;
        }

        // Secondary icons take a color derived from the toolbar theme.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyledTheme(this, themeId),
                primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            // SRC_IN keeps each icon's alpha shape and replaces its color with the tint, so black
            // vector icons take the theme color.
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            // Shuffle and repeat start with the inactive tint here; updateShuffleIcon and
            // updateRepeatIcon switch them to primaryColor when their mode is on.
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * SEQUENTIAL and any other value reset the drawable and use the inactive tint; SHUFFLE keeps
     * whatever drawable is already set and only switches the tint to primaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            int order;
            switch (mode)
            {
                case SEQUENTIAL:
                    Resources res = getResources();
                    Drawable icon = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffle.setImageDrawable(icon);
                    order = secondaryColor;
                    break;
                case SHUFFLE:
                    order = primaryColor;
                    break;
                default:
                    res = getResources();
                    icon = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffle.setImageDrawable(icon);
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(order, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode in a fixed order: the activity's playlist, the service's playlist, the
     * icon, the stored preference, then an optional toast. A null or empty toastText shows
     * nothing, which the options-menu path relies on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        // Update playlist
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
            // Choosing SHUFFLE reorders the list right away; SEQUENTIAL only changes the mode
            // field, with no reordering call made here.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }

        // Update playback service
        Playlist p = null;
        if (audioService != null)
        {
            p = audioService.getPlaylist();
        }
        if (p != null)
        {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (currentPlaylist != null)
                {
                    // The service's list is shuffled only if it is not the same instance as ours,
                    // so a list shared with the service is not shuffled a second time.
                    if (!p.isSameInstance(currentPlaylist))
                    {
                        p.shuffle();
                    }
                }
                else
                {
                    p.shuffle();
                }
            }
        }

        // Update shuffle icon
        updateShuffleIcon(mode);

        // Save preferences
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit stores the name synchronously; resolveShuffleMode reads this key first,
                // so from now on the stored value decides the mode everywhere in this class.
                editor.commit();
            }
        }

        // Show toast
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in the inactive tint; ONE_TRACK shows the
     * single-repeat icon and ALL_TRACKS the plain icon, and both end tinted primaryColor through
     * the filter set after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            int order;
            switch (mode)
            {
                case OFF:
                    Resources res = getResources();
                    Drawable icon = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(icon);
                    order = secondaryColor;
                    break;
                case ONE_TRACK:
                    res = getResources();
                    icon = res.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeat.setImageDrawable(icon);
                    order = primaryColor;
                    break;
                case ALL_TRACKS:
                    res = getResources();
                    icon = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(icon);
                    order = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(order);
                    order = primaryColor;
                    break;
                default:
                    res = getResources();
                    icon = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(icon);
                    order = secondaryColor;
            }
            repeat.setColorFilter(order, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike setShuffleMode, the service is updated first and through its own setRepeatMode, then
     * the activity's playlist, icon, preference and optional toast. No reordering happens for any
     * repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // Update playback service
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        // Update playlist
        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = mode;
        }

        // Update repeat icon
        updateRepeatIcon(mode);

        // Save preferences
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // Show toast
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Sets up views and restores saved dialog, status and refresh state, then either builds the
     * playlist from resources, asks the playlist manager to load it, or, when the manager is
     * already busy, waits for its broadcast. The service is bound in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio628068_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id set inside music_controls instead of
            // taking the stub's id.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Save references to widgets
        if (playButton == null)
        {
            // Prev, next, shuffle and repeat are not kept in fields; they only need this activity
            // as click listener, and onClick tells all six buttons apart by id.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton markerButton;
        markerButton = (ImageButton) findViewById(R.id.prev);
        if (markerButton != null)
        {
            markerButton.setOnClickListener(this);
        }
        markerButton = (ImageButton) findViewById(R.id.next);
        if (markerButton != null)
        {
            markerButton.setOnClickListener(this);
        }
        markerButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (markerButton != null)
        {
            markerButton.setOnClickListener(this);
        }
        markerButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (markerButton != null)
        {
            markerButton.setOnClickListener(this);
        }

        // config recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The audio_main layout must contain R.id.recycler: the lookup result is dereferenced
        // here, and playTrack and updatePlaybackUi also use recyclerView without a null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app name resource as not yet looked up; the default share text uses it.
        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Check for dialog state
        boolean startProgressWhenActionReady;
        // startProgressWhenActionReady becomes true when the info dialog was open or an info fetch
        // was running, and then forces a cache max age of 0 for the playlist load below.
        if (savedInstanceState != null)
        {
            startProgressWhenActionReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = startProgressWhenActionReady;
            // Each key read here must match the one written in onSaveInstanceState; a mismatch
            // silently restores null or false.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // The item is kept so that when the activity re-shows managed dialog 3,
            // onPrepareDialog starts the fetch again for it.
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                startProgressWhenActionReady = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Restoring the title through setTrackTitle also puts the text back into
                // statusText for the next save.
                setTrackTitle(statusText);
            }
            // The bundle key says StartProgressWhenActionReady but holds refreshPending, which
            // onCreateOptionsMenu uses to restart the refresh animation.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            startProgressWhenActionReady = false;
        }

        Intent i = getIntent();
        // Extras are read only on first creation, so a rotation does not trigger the requested
        // autoplay a second time.
        if ((i != null) && (savedInstanceState == null))
        {
            // Check if autoplay is indicated.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // Load the playlist
        if (!Audio628068_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The manager is idle here: an expandable playlist is loaded through it, and any other
            // playlist is built right here from resource arrays. When the manager is busy, the
            // else branch starts nothing and the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
            // delivers the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio628068_track_types,
                R.array.Audio628068_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Set the max age for cache loading
                long maxAgeMillis = (!showingTrackInfo && !startProgressWhenActionReady) ? 86400000L : 0L;
                // 86400000 ms is 24 hours, the normal age limit; 0 is used while a dialog is being
                // restored. For example a rotation with the info dialog open passes 0 to
                // startLoadPlaylist.
                startLoadPlaylist(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // startExpandPlaylist builds with the same id string, so the two must stay equal.
                builder.id = "Audio628068/playlist_1074575_794668_628068";
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Audio628068_track_files,
                    R.array.Audio628068_track_titles, R.array.Audio628068_track_descriptions,
                    R.array.Audio628068_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = resolveShuffleMode();
                trackBuilder.repeatMode = resolveRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                currentPlaylist = trackBuilder.build();
                // refreshList attaches the adapter now; if the service is not yet bound, autoplay
                // waits for onServiceConnected.
                refreshList();
            }
        }
        else
        {
            // On a restore the bundle already set playlistExpandable and needRefreshAction, so
            // they are recomputed only on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio628068_track_types,
                    R.array.Audio628068_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio628068_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        WindowManager wm = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Gives the controls a theme-based tint right away; onToolbarSwatchReady can recolor them
        // later.
        applyToolbarTheme(-1);
    }

    /**
     * Stores the track-info dialog fields, the refresh flags and the status text under the keys
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Getting track info
        if (pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        // Last bad html for track info
        outState.putString("LastBad7Html", lastBadHtml);

        // Showing track info?
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save track info scroll position if it is showing
        if (showingTrackInfo)
        {
            // The scroll offset is written only while the info dialog shows; otherwise onCreate
            // falls back to 0.
            if (infoView != null)
            {
                View scrollView = infoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Loading playlist
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Bind to the player service
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound)
        {
            if (!serviceBinding)
            {
                // Must set serviceBinding to true to avoid multiple bind attempts.
                serviceBinding = true;

                // BIND_AUTO_CREATE creates the service if it is not running; the same START intent
                // carries player type 0.
                Intent intent = new Intent("com.callelor.music.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Register to receive broadcasts from audio service
        if (audioServiceReceiver == null)
        {
            // Each receiver is registered only when its field is null, and onStop nulls it after
            // unregistering, so every start registers each of the three receivers exactly once.
            IntentFilter audioServiceFilter;
            audioServiceFilter = new IntentFilter("com.callelor.music.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.callelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.callelor.music.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.callelor.music.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.callelor.music.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Register to receive broadcasts from SetRingtoneService
        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.callelor.music.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.callelor.music.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Register to receive broadcasts from playlist manager
        if (playlistManagerReceiver == null)
        {
            IntentFilter audio628068PlaylistFilter = new IntentFilter(
                "com.callelor.music.Audio628068.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audio628068PlaylistFilter
                .addAction("com.callelor.music.Audio628068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audio628068PlaylistFilter.addAction("com.callelor.music.Audio628068.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audio628068PlaylistFilter
                .addAction("com.callelor.music.Audio628068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audio628068PlaylistFilter.addAction("com.callelor.music.Audio628068.PlaylistManager.broadcast.ERROR");
            audio628068PlaylistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, audio628068PlaylistFilter);
            }
        }

        // Refreshes from whatever service reference is held now; onServiceConnected refreshes
        // again once the bind completes.
        updatePlaybackUi();
    }

    /**
     * The pause button shows only when isPlaying is true and this activity's playlist is the
     * service's; otherwise play shows. For example, with the service playing another playlist,
     * isPlaying true still yields the play button.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        boolean isPlayingCurrentPlaylist = false;
        if (isPlaying)
        {
            if (isCurrentPlaylistPlaying()) isPlayingCurrentPlaylist = true;
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlayingCurrentPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlayingCurrentPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; once stopped, the time is left
     * visible whichever phase the blink was in.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null)
        {
            if (currentTimeView != null)
            {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Blinks the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick toggles the current time's visibility; how often it ticks is decided inside
        // BlinkTimer.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the scroll position and playback summary on every pause, so restoreListIndex finds
        // it when the list is next attached.
        saveListState();

        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // We'll use this to determine if the activity is finishing or if it will be recreated
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status re-runs the expansion,
     * a SAVED one reloads with a 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio628068_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startExpandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                startLoadPlaylist(86400000L);
            }
        }
    }

    /**
     * Teardown order: save the playlist, cancel cache syncing, unbind the service, unregister the
     * three receivers, then drop cached views, stop blinking and stop the refresh animation.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist
        if (playlistExpandable)
        {
            // Only save if not already saving/expanding
            if (!Audio628068_PlaylistManager.isSavingOrExpanding(this))
            {
                // Skipped while the manager is already saving or expanding, so this stop does not
                // start a second write of the playlist file alongside one in progress.
                savePlaylist();
            }
        }

        // Stop cache sync task
        if (cacheSyncTask != null)
        {
            // cancel(true) interrupts the worker, and the loops in doInBackground check
            // isCancelled before each item.
            cacheSyncTask.cancel(true /* interrupt if running */);
            cacheSyncTask = null;
        }

        // Unbind the player
        if (serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Stop receiving local broadcasts from player engine
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop receiving local broadcasts from SetRingtoneService
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop receiving local broadcasts from playlist manager
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Remove references to views
        trackTitleView = null;
        // Nulling the title view and seek bar makes setTrackTitle and updatePlaybackUi look them
        // up again after a restart.
        seekBar = null;
        stopBlinking();

        // Stop any refresh animation
        stopRefreshAnimation();
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
     * preferences, together with the playlist's playback state name and current index.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int currentAudioPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentAudioPosition == RecyclerView.NO_POSITION)
            {
                currentAudioPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", currentAudioPosition);
                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListIndex()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int currentAudioPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(currentAudioPosition);
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy()
    {
        // The info fetch is cancelled with interruption and the pending item forgotten before
        // super, and audioService is dropped so this instance keeps no service reference.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Polls the service once a second while it plays: it moves the seek bar and time label, then
     * reposts itself on the seek bar only if isPlaying is still true, so a pause or stop ends the
     * loop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // Verify that the seek bar is not null
                if (seekBar != null)
                {
                    // Update the progress
                    int progress = audioService.getCurrentPosition();

                    // -1 means the service has no position; SeekBar clamps the -1 to its minimum
                    // while the label shows 0:00.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        String newPositionDisplay = TimeFormatter.format(progress);
                        setCurrentTime(newPositionDisplay);
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * statusText is updated even when no title view is found, so the saved state holds the latest
     * text.
     */
    private void setTrackTitle(String text)
    {
        // Save the text
        statusText = text;

        // Set the track title
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", returning "audio_event".
     */
    private static String getEventName()
    {
        String eventTypeText = "Audio";
        String eventSuffix = "_event";
        StringBuilder eventNameBuilder = new StringBuilder();
        eventNameBuilder.append(eventTypeText.toLowerCase());
        return eventNameBuilder.append(eventSuffix).toString();
    }

    /**
     * Hands the manager a fresh playlist carrying this playlist's id and current modes through its
     * static setter before startService, so the service finds it when the EXPAND intent arrives.
     * The intent carries the four resource array ids and the JSON file name and asks for a save
     * after expanding; the PLAYLIST_EXPANDED or ERROR broadcast ends the refresh animation.
     */
    private void startExpandPlaylist()
    {
        Intent expandIntent = new Intent("com.callelor.music.Audio628068.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio628068_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio628068/playlist_1074575_794668_628068";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio628068_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.callelor.music.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio628068_track_files);
        expandIntent.putExtra("com.callelor.music.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio628068_track_titles);
        expandIntent.putExtra("com.callelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio628068_track_descriptions);
        expandIntent.putExtra("com.callelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio628068_track_types);
        expandIntent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME",
            "Audio628068_playlist.json");
        expandIntent.putExtra("com.callelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /*
     * Attaches the playlist to the list and starts any pending autoplay.
     */
    private void refreshList()
    {
        // Bind to the recyclerView
        if (recyclerView == null)
        {
            return;
        }

        // Attach the adapter
        if (recyclerView.getAdapter() == null)
        {
            // A new adapter is created on first use and later playlists are swapped into the same
            // adapter through setPlaylist.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist,
                R.layout.audio_list_row_audio628068);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Update scroll position
        restoreListIndex();

        // Check for autoplay
        if (currentPlaylist != null)
        {
            if (audioService != null)
            {
                // A requested track starts only if the service is stopped, or paused on a
                // different playlist; a pause on this same playlist is left alone. autoPlayTrack
                // is cleared either way.
                if (autoPlayTrack >= 0)
                {
                    boolean needsStart = false;
                    boolean synced = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped()) needsStart = true;
                    if ((audioService.isPaused()) && (!synced)) needsStart = true;

                    if (needsStart)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else
                {
                    // Without a pending first-track request the method returns here, leaving
                    // playFirstOnLoad untouched; otherwise track 0 follows the same start rule and
                    // the flag is cleared afterwards.
                    if (!playFirstOnLoad)
                    {
                        return;
                    }

                    // Start playing the first track of the new playlist
                    boolean needsStart = false;
                    boolean synced = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped())
                    {
                        needsStart = true;
                    }
                    if ((audioService.isPaused()) && (!synced))
                    {
                        needsStart = true; // Restart
                    }
                    if (needsStart)
                    {
                        playTrack(0);
                    }
                }
                playFirstOnLoad = false;
            }
        }
    }

    /**
     * Static and given the activity: the seek bar is looked up if needed and reset to 0, and the
     * time label set to 0:00.
     */
    private static void resetProgress(Audio628068 activity)
    {
        if (activity.seekBar == null)
        {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null)
        {
            activity.seekBar.setProgress(0);
        }

        activity.setCurrentTime("0:00");
    }

    /**
     * True whenever the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped; false when either side is missing.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        if ((audioService != null) && (currentPlaylist != null))
        {
            if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the given string to its cache path and reports whether that file exists; false when the
     * cache service is not bound or the string is null or empty.
     */
    private boolean isFileInCache(Audio628068 activity, String fromUrl)
    {
        if (activity.audioCacheService != null)
        {
            if ((fromUrl != null) && (fromUrl.length() > 0))
            {
                String cacheFilePath = activity.audioCacheService.getFilePath(fromUrl);
                File f = new File(cacheFilePath);
                return f.exists();
            }
        }
        return false;
    }

    // Returns true if the url differs from the last one that gave bad metadata
    private boolean isNotLastBadHtml(String url)
    {
        // A null url also returns false, so onPrepareDialog treats it like a known-bad url and
        // makes no request.
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Below API 23 there is no per-app write-settings grant to check, so the result there is true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // canWrite() only exists from version 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                canWrite = false;
            }
        }
        return canWrite;
    }

    private void setTotalTime(String text)
    {
        // Set the total time
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * A missing TelephonyManager counts as a phone. A device reporting PHONE_TYPE_NONE returns
     * false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Moves the playlist's index, then, when the adapter yields an item and the service is bound,
     * gives the service this playlist and sends a play intent with the track index. Without an
     * item or a service only the index changes.
     */
    private void playTrack(int trackNumber)
    {
        // Set playlist position
        if (currentPlaylist != null)
        {
            currentPlaylist.setCurrentIndex(trackNumber);
        }

        // Get the track information
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(trackNumber);
        }

        if ((item != null) && (audioService != null))
        {
            // Set the player playlist
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Create the play intent with the track position
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.callelor.music.extra.TRACK_INDEX", trackNumber);

            // Start playback with the intent
            startService(i);

            // Update UI
            trackTitleView = null;

            // Bind to the service
            if (!serviceBound)
            {
                // Not yet bound: the play intent doubles as the bind intent and the method
                // returns, leaving the UI refresh to onServiceConnected.
                serviceBinding = true;
                bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Looks up the seek bar on every call. When the service holds this playlist it enables seeking
     * and, once the track is prepared, fills duration, position, times and possibly the title and
     * starts polling; otherwise it resets every control to the idle, no-track state.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // text exists, or the placeholder shows, so an error message already in the
                    // title is kept.
                    if ((trackTitleView == null) || (statusText == null)
                        || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. User drags seek the service only while it
                // holds this playlist, but the time label follows the drag whenever a service is
                // bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                // updatePlayButtons checks again that this is the service's playlist before
                // showing pause.
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands currentPlaylist to the manager statically, then asks it to write the same JSON file
     * that loading and expansion use.
     */
    private void savePlaylist()
    {
        // Create an intent
        Intent saveIntent = new Intent("com.callelor.music.Audio628068.PlaylistManager.action.SAVE", null, this,
            Audio628068_PlaylistManager.class);
        saveIntent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME",
            "Audio628068_playlist.json");
        Audio628068_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * Invoked during init to give the Activity a chance to set up its Menu.
     *
     * @param menu the Menu to which entries may be added
     * @return true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Turns share into an always-visible action or removes it, and keeps the refresh item only
        // when needRefreshAction is set, replaying a refresh animation requested before the menu
        // existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add Share menu if it is not part of a context menu
        if (showShareAction)
        {
            final MenuItem share = menu.findItem(R.id.share);

            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Add the refresh menu if visible
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false /* useIconMenu */);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                MenuItem modeItem = subMenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                // OFF and unknown repeat modes keep repeat_mode_off checked.
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expands the refresh item's action view. Before the menu exists, refreshPending is set
     * instead, so onCreateOptionsMenu starts the animation later and onSaveInstanceState keeps the
     * request across a rotation.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
        {
            // Keep animation going after restart
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared even without a menu, so a pending start is cancelled too.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored; any other position goes straight to playTrack as the
        // track index.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Invoked when an audio item is being pressed and held.
     *
     * @param menu     the context menu that is being built
     * @param position the position of the audio item selected
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses its group for the action and its item id for the playlist position,
        // which onContextItemSelected reads back. Nothing is added for an invalid position, and
        // the track info entry needs a non-null item.
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(position))
        {
            AudioItem item = currentPlaylist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenu)
            {
                // The ringtone entry appears only on devices that hasPhoneService treats as
                // phones.
                if (hasPhoneService())
                {
                    menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenu)
            {
                menu.add(CONTEXT_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenu)
            {
                menu.add(CONTEXT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenu)
            {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the playlist position, so -1 cannot be one of this class's entries
        // and goes to super.
        int itemId = menuItem.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId)
        {
            case CONTEXT_TRACK_INFO:
            {
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // The item is stored first because showDialog(3) leads to onPrepareDialog,
                        // which starts the fetch for pendingInfoItem.
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case CONTEXT_RINGTONE:
            {
                if (ringtoneMenu)
                {
                    // Two gates: system write-settings access first, checked here, then storage
                    // permission inside setAudioWithPermission. Without the first, the prompt
                    // stores the pending action and resumes through onActivityResult.
                    if (canWriteSettings())
                    {
                        setAudioWithPermission(CONTEXT_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_RINGTONE, itemId);
                    }
                }
                break;
            }
            case CONTEXT_NOTIFICATION_SOUND:
            {
                if (notificationMenu)
                {
                    if (canWriteSettings())
                    {
                        setAudioWithPermission(CONTEXT_NOTIFICATION_SOUND, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            }
            case CONTEXT_ALARM_SOUND:
            {
                if (alarmMenu)
                {
                    if (canWriteSettings())
                    {
                        setAudioWithPermission(CONTEXT_ALARM_SOUND, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_ALARM_SOUND, itemId);
                    }
                }
                break;
            }
            case CONTEXT_SHARE:
            {
                if (shareMenu)
                {
                    Intent shareIntent = null;
                    if (currentPlaylist != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);
                            // buildNowPlayingText returns an empty string for an item with neither
                            // title nor uri, which falls back to the listening_to text with the
                            // app name.
                            String shareText = (text.length() == 0)
                                ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Groups 11 to 19 are not added by onCreateItemContextMenu; they are handled here by
            // their numbers.
            case 11:
            {
                // Download the track and play it when done
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    // Only remote items that are not live streams are downloaded and then played.
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code per PendingIntent keeps intents that differ only in
                        // extras from replacing each other, since PendingIntent matching ignores
                        // extras. The play intent also carries a nested PendingIntent for loading
                        // the playlist file, plus the manager prefix.
                        int requestCode = NotificationIds.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.callelor.music.audio.action.PLAY", null, this,
                            AudioService.class);
                        playIntent.putExtra("com.callelor.music.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.callelor.music.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.callelor.music.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio628068_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.callelor.music.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio628068_PlaylistManager.createLoadIntent(this,
                            "Audio628068_playlist.json");
                        playIntent.putExtra("com.callelor.music.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // A bound cache service takes the download directly; otherwise an
                            // explicit DOWNLOAD intent starts the service with the autoplay
                            // PendingIntent attached.
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.callelor.music.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.callelor.music.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.callelor.music.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.callelor.music.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                }
                break;
            }
            case 12:
            {
                // Download the track without playing it
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // Same remote, non-live rule as group 11, with autoplay off.
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.callelor.music.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.callelor.music.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.callelor.music.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // Cancelling needs the bound cache service; without it nothing happens.
                if ((currentPlaylist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
            {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
            {
                // Pause, and stop in group 17, act only when the chosen row is the service's
                // current track of this same playlist.
                if ((audioService != null) && (currentPlaylist != null)
                    && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                    && currentPlaylist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17:
            {
                if ((audioService != null) && (currentPlaylist != null)
                    && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                    && currentPlaylist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Resetting the current track seeks the service to 0 and clears cached progress when
            // the cache is bound; for another track only the cached progress is cleared, which
            // needs the cache service. The list is redrawn only when something changed.
            case 18:
            {
                if ((audioService != null) && (currentPlaylist != null))
                {
                    boolean changed = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(currentPlaylist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(currentPlaylist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes through the bound cache service, or with a DELETE intent when it is not
            // bound.
            case 19:
            {
                // Delete the downloaded file
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.callelor.music.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.callelor.music.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Each handled group reports true; unhandled groups already returned super's answer.
        return true;
    }

    /**
     * Dispatches the control-bar buttons by view id. Prev and next go to the service when it holds
     * this playlist; otherwise they only move the local selection and redraw the list, and without
     * a playlist a toast reports it.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands this playlist to the service before the intent, so pressing play
                // switches the service from another playlist to this one, starting at the current
                // index, or 0 without a playlist.
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.callelor.music.extra.TRACK_INDEX",
                    (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (currentPlaylist != null)
            {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (currentPlaylist != null)
            {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycle through the repeat modes
            switch (resolveRepeatMode())
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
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
     * Invoked when a Menu selection has been made.
     *
     * @return true if menu click was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items leave result true; the final line passes everything else to super,
        // including the shuffle items, which set result to false after acting and so reach super
        // as well.
        boolean result = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
            {
                saveListState();
                startExpandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(i);
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    null /* toastText */);
                result = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    null /* toastText */);
                result = false;
                break;
            }
            // Each repeat item needs a playlist; without one result turns false and the item is
            // passed to super.
            case R.id.repeat_mode_off:
            {
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        null /* toastText */);
                }
                else
                {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        null /* toastText */);
                }
                else
                {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        null /* toastText */);
                }
                else
                {
                    result = false;
                }
                break;
            }
            case R.id.share:
            {
                String shareText = "";
                // A prepared service yields listening_to with its now-playing text when that text
                // is non-empty and not the placeholder, with a remote item's uri appended after a
                // space; an unprepared one uses the selected playlist item instead.
                boolean prepared = (audioService != null) && (audioService.isPrepared());
                if (prepared)
                {
                    // If a track is loaded, use the now playing text
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
                        && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    // If the current track is a URL, append it
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if ((currentAudioItem != null) && currentAudioItem.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentAudioItem.uri;
                    }
                }
                else
                {
                    // Otherwise use the currently selected item.
                    if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1))
                    {
                        shareText = buildNowPlayingText(currentPlaylist.getCurrentItem());
                    }
                }

                // Use a default message if the user has no music playing
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                // Send the intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            default:
                result = false;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Asks the manager to load the JSON file with the given max age; the manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void startLoadPlaylist(long maxAgeMillis)
    {
        // Create an intent
        Intent loadIntent = new Intent("com.callelor.music.Audio628068.PlaylistManager.action.LOAD", null, this,
            Audio628068_PlaylistManager.class);
        loadIntent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME",
            "Audio628068_playlist.json");
        loadIntent.putExtra("com.callelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Formats "title (album, artist, year)", skipping empty parts and adding the URL for URL
     * items, wrapped in listening_to when not empty. For example, title "Intro" with album "Live" and artist
     * "Band" gives "Intro (Live, Band)", and artist "Band" alone gives "Intro (Band)".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Starts empty, so an item with neither title nor uri yields an empty string.
        String nowPlaying = "";
        if (item != null)
        {
            String fileDescription = item.title;
            if ((fileDescription != null) && (fileDescription.length() > 0))
            {
                boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
                boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean hasYear = (item.year != null) && (item.year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    fileDescription = fileDescription + " (";
                    if (hasAlbum)
                    {
                        fileDescription = fileDescription + item.album;
                        if (hasArtist)
                        {
                            fileDescription = fileDescription + ", " + item.artist;
                        }
                        if (hasYear)
                        {
                            fileDescription = fileDescription + ", " + item.year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            fileDescription = fileDescription + item.artist;
                            if (hasYear)
                            {
                                fileDescription = fileDescription + ", " + item.year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                fileDescription = fileDescription + item.year;
                            }
                        }
                    }
                    fileDescription = fileDescription + ")";
                }
                // A remote item's uri follows a space; for example title "Intro" with artist
                // "Band" gives "Intro (Band)" followed by a space and the uri.
                if (item.isRemote())
                {
                    if (fileDescription.length() > 0)
                    {
                        fileDescription = fileDescription + " ";
                    }
                    fileDescription = fileDescription + item.uri;
                }
                nowPlaying = fileDescription;
            }
            else
            {
                // Without a title, only the file is used, with no metadata.
                if ((item.uri != null) && (item.uri.length() > 0))
                {
                    nowPlaying = item.uri;
                }
            }
        }
        // The listening_to wrap applies only to non-empty text, so callers test for "" to choose
        // their own default.
        return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Stores the action as pending, then either asks for storage permission, with a rationale
     * dialog first when Android says one is due, or, if it is already granted, sets the sound at
     * once and clears the pending action. The request code is the action type, which
     * onRequestPermissionsResult maps back to a ringtone type.
     */
    private void setAudioWithPermission(int type, int item)
    {
        // Set the pending action
        pendingType = type;
        pendingItem = item;

        // Check for permission
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When permission is not granted by user, show them message why this permission is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from pendingType, set at the top of this
                                // method.
                                ActivityCompat.requestPermissions(Audio628068.this, new String[]
                                    {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear pending settings
                                pendingType = -1;
                                pendingItem = -1;
                                break;
                            default:
                                // Clear pending settings
                                pendingType = -1;
                                pendingItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Clear pending settings
                        pendingType = -1;
                        pendingItem = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                // Android M Permission check
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Permission is already available
            switch (type)
            {
                // Maps each context action to its RingtoneManager type; any other type sets
                // nothing but still clears the pending action below.
                case CONTEXT_RINGTONE:
                {
                    int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setItemAsSound(item, ringtoneType);
                    break;
                }
                case CONTEXT_NOTIFICATION_SOUND:
                {
                    int notificationType = RingtoneManager.TYPE_NOTIFICATION;
                    setItemAsSound(item, notificationType);
                    break;
                }
                case CONTEXT_ALARM_SOUND:
                {
                    int alarmType = RingtoneManager.TYPE_ALARM;
                    setItemAsSound(item, alarmType);
                    break;
                }
                default:
                    break;
            }

            // Reset pending settings
            pendingType = -1;
            pendingItem = -1;
        }
    }

    /**
     * Records the action and asks the user whether to open the system screen that grants this app
     * write-settings access; cancel, back or a tap outside clears the pending action.
     */
    private void requestWriteSettingsPermission(int type, int item)
    {
        // Set the pending action
        pendingType = type;
        pendingItem = item;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package so the settings screen opens on
                        // its own entry.
                        intent.setData(Uri.parse("package:com.callelor.music"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Clear pending settings
                        pendingType = -1;
                        pendingItem = -1;
                        break;
                    default:
                        // Clear pending settings
                        pendingType = -1;
                        pendingItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Clear pending settings
                pendingType = -1;
                pendingItem = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * The grant is read with canWriteSettings rather than from resultCode. When granted, the
     * pending action re-enters setAudioWithPermission, which then runs the storage permission
     * step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings())
                {
                    // Permission granted
                    if ((pendingType != -1) && (pendingItem != -1))
                    {
                        setAudioWithPermission(pendingType, pendingItem);
                    }
                }
                else
                {
                    // Reset pending settings
                    pendingType = -1;
                    pendingItem = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the action type stored earlier; a grant sets pendingItem as that kind of
     * sound, and the pending action is cleared afterwards for every request code, including those
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset pending settings
        pendingType = -1;
        pendingItem = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by which; the cancel listener
     * handles back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create();
        alertDialog.show();
    }

    /**
     * Null or empty text shows nothing; otherwise the single shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String text)
    {
        if (text != null)
        {
            if (text.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone; each failure shows a toast and stops. On success it starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setItemAsSound(int itemIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (currentPlaylist != null)
            {
                // Ensure that the item is valid
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(itemIndex))
                {
                    item = currentPlaylist.getItem(itemIndex);
                }

                // Set the ringtone
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String typeText = getTypeLabel(ringtoneType);
                        String unableText = getString(R.string.unable_to_set_live_stream, typeText);
                        Toast.makeText(this, unableText, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                        return;
                    }
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.callelor.music.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.callelor.music.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    i.putExtra("com.callelor.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(i);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeText = getTypeLabel(ringtoneType);
            String unableText = getString(R.string.unable_to_set_no_external_storage, typeText);
            Toast.makeText(this, unableText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this class have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    // Fills the track info fields from stream metadata
    private void setShoutcastTrackInfo(AudioItem item, DownloadResult metadata)
    {
        String shoutcastText;
        // The empty-result test compares references with DownloadResult.empty(). With metadata, a
        // non-empty song title goes under the item title after two line separators, and the status
        // text lists online state, listeners, peak, maximum and bitrate, with nonzero streamStatus
        // read as online. Artist, album and year are cleared in both branches.
        if ((metadata != null) && (metadata != DownloadResult.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = getString((metadata.streamStatus != 0) ? R.string.metadata_status_online
                : R.string.metadata_status_offline) + lineSeparator
                + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                metadata.uniqueListeners) + lineSeparator
                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                + lineSeparator
                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                + lineSeparator
                + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Shows the track info dialog for a stream
    void showShoutcastInfo(final AudioItem item, final DownloadResult metadata)
    {
        // Clears the fetch state at once, then on the main thread removes the spinner, fills the
        // fields, resets the scroll to the top and shows dialog 2.
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setShoutcastTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Dialog 2 shows track info from a layout kept in infoView for onPrepareDialog; dialog 3 is an
     * indeterminate spinner while the info is fetched. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                // Track info dialog
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        // OK and cancel both clear showingTrackInfo, so a later rotation does not
                        // reopen the dialog.
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            case 3:
            {
                // Progress dialog while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the spinner cancels the fetch, forgets the item and removes
                        // the dialog so it is built fresh next time.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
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

    // Shows or hides a heading, line and text of the track info dialog
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a managed dialog is shown, including re-shows after a rotation. For
        // dialog 2 the title falls back to track_has_no_title when empty; for dialog 3 it starts
        // the fetch matching pendingInfoItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // infoView exists only after onCreateDialog has built dialog 2.
            if (showingTrackInfo && (infoView != null))
            {
                TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll happens after the description text is laid out;
                            // the saved offset is applied only when a description is present.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Live streams use the metadata task unless their url matches the last bad one; asset
            // items read their file descriptor; any other item is fetched by url. Each started
            // task is stored in trackInfoTask so the spinner can cancel it.
            final AudioItem infoItem = pendingInfoItem;
            if (infoItem != null)
            {
                if (infoItem.type.isLiveStream())
                {
                    if (isNotLastBadHtml(infoItem.uri))
                    {
                        pendingInfoItem = infoItem;
                        Audio628068_MetadataCallback shoutcastListener = new Audio628068_MetadataCallback(this, infoItem);
                        MetadataLoadTask shoutcastTask = new MetadataLoadTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{infoItem.uri});
                        return;
                    }
                    // isNotLastBadHtml is also false for a null uri, so such a stream gets empty
                    // metadata without a request.
                    showShoutcastInfo(infoItem, DownloadResult.empty());
                    return;
                }
                pendingInfoItem = infoItem;
                Audio628068_TrackInfoCallbackImpl trackListener = new Audio628068_TrackInfoCallbackImpl(this, infoItem);
                // Asset items are read through an AssetFileDescriptor; every other item goes to
                // HttpTrackInfoTask as its uri string.
                if (infoItem.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(trackListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String file = infoItem.uri;
                        String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                        // An asset path gets the playlist folder as prefix when one is set: folder
                        // "music" and uri "a.mp3" give "music/a.mp3", while a null or empty folder
                        // gives "a.mp3".
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + file : file;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the fetch state is cleared and a
                        // failure message is posted to the main thread instead of a result.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio628068_ShowTrackInfoFailedRunnable(this, infoItem));
                        }
                        return;
                    }
                }
                HttpTrackInfoTask streamTask = new HttpTrackInfoTask(trackListener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{infoItem.uri});
                return;
            }
            // With no item to fetch, the spinner is removed and a toast says the info is
            // unavailable. This is posted, so it runs after this prepare call returns.
            if (handler != null)
            {
                handler.post(new Audio628068_ShowNoItemRunnable(this));
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.callelor.music.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.callelor.music.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to the playlist manager: a loaded or expanded playlist replaces currentPlaylist
         * and is merged with the service, a missing saved playlist starts an expansion, and an
         * expansion error stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.callelor.music.Audio628068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // synced is judged against the old currentPlaylist before it is replaced: a
                // service with no playlist or with the same playlist counts as synced and receives
                // the new one below.
                boolean synced = false;
                if (audioService != null)
                {
                    Playlist p = audioService.getPlaylist();
                    if ((p == null) || (p.isSamePlaylist(currentPlaylist)))
                    {
                        synced = true;
                    }
                }
                // Capture the repeat and shuffle mode
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                // Modes are captured before the swap so the loaded playlist takes the resolved
                // modes instead of whatever the file held.
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                // Get the playlist loaded from the file
                Playlist p = Audio628068_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    // The manager's playlist becomes the activity's; mergePlaylist then copies the
                    // service's index and playback state into it and hands it to the service when
                    // both are the same playlist.
                    currentPlaylist = p;

                    // Restore the shuffle and repeat mode
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Merge the player and application playlist
                    mergePlaylist(Audio628068.this, currentPlaylist);

                    // Refresh the list
                    refreshList();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    // Writes the merged playlist back to the JSON file right after loading.
                    savePlaylist();

                    // Update the service
                    if (synced)
                    {
                        // A synced service receives the new playlist here, which also covers a
                        // service that held none.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    // Refreshes the controls and restarts blinking when the service is paused on
                    // this playlist, as onServiceConnected does.
                    updatePlaybackUi();
                    if (audioService != null)
                    {
                        if (isCurrentPlaylistPlaying())
                        {
                            AudioService.PlaybackState currentPlaybackState = audioService.getState();
                            if (currentPlaybackState == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTimer != null)
                                {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // No saved playlist could be loaded, so it is expanded from the resource arrays
                // instead.
                if ("com.callelor.music.Audio628068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                    // Start expansion
                    startExpandPlaylist();
                }
                else
                {
                    if ("com.callelor.music.Audio628068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                    {
                        // Same steps as PLAYLIST_LOADED except that no save follows, since the
                        // expand request already asked the manager to save, and the refresh
                        // animation stops at the end.
                        boolean synced = false;
                        if (audioService != null)
                        {
                            Playlist p = audioService.getPlaylist();
                            if ((p == null) || (p.isSamePlaylist(currentPlaylist)))
                            {
                                synced = true;
                            }
                        }
                        // Capture the repeat and shuffle mode
                        Playlist.RepeatMode repeatMode = resolveRepeatMode();
                        Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                        // Get the playlist expanded from the original file
                        Playlist p = Audio628068_PlaylistManager.getCurrentPlaylist();
                        if (p != null)
                        {
                            currentPlaylist = p;

                            // Restore the shuffle and repeat mode
                            currentPlaylist.repeatMode = repeatMode;
                            currentPlaylist.shuffleMode = shuffleMode;

                            // Merge the player and application playlist
                            mergePlaylist(Audio628068.this, currentPlaylist);

                            // Refresh the list
                            refreshList();
                            updateShuffleIcon(resolveShuffleMode());
                            updateRepeatIcon(resolveRepeatMode());

                            // Update the service
                            if (synced)
                            {
                                audioService.setPlaylist(currentPlaylist);
                                audioService.startIndex = 0;
                            }
                        }
                        stopRefreshAnimation();
                    }
                    else
                    {
                        // PLAYLIST_SAVED needs no action; only ERROR is handled, and only its
                        // ERROR_EXPANDING status stops the animation.
                        if (!"com.callelor.music.Audio628068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                            && "com.callelor.music.Audio628068.PlaylistManager.broadcast.ERROR".equals(action))
                        {
                            String statusName = intent
                                .getStringExtra("com.callelor.music.PlaylistManager.extra.STATUS");
                            if (statusName != null)
                            {
                                // valueOf throws if the status extra is not a PlaylistStatus
                                // constant name.
                                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                                switch (status)
                                {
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
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * If the service holds a different playlist, nothing changes. If it holds the same playlist as
     * another instance, the delegate's index is moved to the service's playing track; if it holds
     * the very instance of currentPlaylist, that search is skipped. In both of these cases the
     * playback state is copied and the delegate is handed to the service.
     */
    private static void mergePlaylist(Audio628068 activity, Playlist delegatePlaylist)
    {
        if ((activity.audioService != null) && (delegatePlaylist != null))
        {
            // A null service playlist skips straight to the hand-over below.
            Playlist p = activity.audioService.getPlaylist();
            if (p != null)
            {
                // Are they already merged?
                if (!p.isSameInstance((Object) activity.currentPlaylist))
                {
                    // Not the currently loaded playlist. Return.
                    if (!p.isSamePlaylist(delegatePlaylist))
                    {
                        return;
                    }

                    // Start with the position in the service
                    int position = p.getCurrentIndex();

                    // If the service's track is not the one playing, find the playing one by instance or URL.
                    if ((position == -1) || !AudioItem.areSame(p.getItem(position), activity.audioService.getCurrentItem()))
                    {
                        // Reached when the service's index is -1 or its item is not the one
                        // playing. The playing item is then looked up in the delegate by instance,
                        // then by uri; for example a track at index 4 in the old list but index 2
                        // in the reloaded one is found at 2 by its uri.
                        AudioItem nowPlaying = activity.audioService.getCurrentItem();
                        if (nowPlaying != null)
                        {
                            position = delegatePlaylist.indexOf(nowPlaying);
                            // Couldn't find it by instance. Try by URL.
                            if (position == -1)
                            {
                                position = delegatePlaylist.indexOfUri(nowPlaying.uri);
                            }
                        }
                        else
                        {
                            position = -1;
                        }
                    }

                    // Try to set the new position
                    if (delegatePlaylist.isValidIndex(position))
                    {
                        // A position of -1 or out of range leaves the delegate's index unchanged.
                        delegatePlaylist.setCurrentIndex(position);
                    }
                }

                // Set the player state
                delegatePlaylist.playbackState = activity.audioService.getState();
            }
            // This is also reached when the service has no playlist at all, so an empty service is
            // given the delegate. startIndex is cleared here, as it is everywhere else the
            // service's playlist is replaced.
            activity.audioService.setPlaylist(delegatePlaylist);
            activity.audioService.startIndex = 0;
        }
    }

    /**
     * Synchronizes the cache states of the playlist items with the cache files and the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute; doInBackground reads the activity's playlist, services
         * and cache through it.
         */
        Audio628068 activity;

        /**
         * Runs on the main thread after doInBackground; the list is redrawn only when an item's
         * cache state changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean playlistChanged = (Boolean) result;
            if (!isCancelled())
            {
                if (playlistChanged)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Walks every playlist item that has a cache entry. Locked entries lose their lock when
         * the file is gone or the network is down; unlocked DOWNLOADED entries are locked again if
         * the file exists, else reset to NONE. With a bound player it also restarts QUEUED
         * downloads, marks stale PLAYING or STREAMING entries STOPPED, and sets the playing item's
         * state.
         */
        @Override
        protected Object doInBackground(Object[] args)
        {
            boolean playlistChanged = false;
            if ((activity.currentPlaylist != null) && (activity.audioCacheService != null))
            {
                // Cache sync process
                boolean streamingAllowed = NetworkState.isAvailable();
                // Both flags come from the same network check, so streaming and downloading are
                // allowed or refused together.
                boolean downloadingAllowed = NetworkState.isAvailable();
                if (activity.audioService != null)
                {
                    boolean playlistIsPlaying = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist is not in the service, the empty item serves as the
                    // comparison item for every row.
                    AudioItem serviceItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.currentPlaylist.size();

                    // Check cached item and playing item
                    for (int i = 0; (i < n) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String fromUrl = item.uri;
                            boolean isTheCurrentItem = item.isSameAs(serviceItem);

                            // Check for cache state, it changes when files are deleted.
                            if (activity.audioCacheService.contains(fromUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUrl);
                                if (cacheItem.locked)
                                {
                                    if (!(streamingAllowed && isFileInCache(activity, cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setLocked(fromUrl, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (streamingAllowed && isFileInCache(activity, cacheItem.fileName))
                                    {
                                        // Recover the download
                                        activity.audioCacheService.setLocked(fromUrl, true /* downloaded */);
                                    }
                                    else
                                    {
                                        // Reset the download
                                        activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }

                                // If downloading is allowed, restart queued downloads
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries restart only for remote, non-live items. A
                                // PLAYING or STREAMING mark on any row other than the service's
                                // current track of this playlist is out of date and becomes
                                // STOPPED.
                                if (downloadingAllowed && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        // Restart the download
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING))
                                    && (!playlistIsPlaying || !isTheCurrentItem))
                                {
                                    // The track is not the playing item.
                                    activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // Update the state of the playing item
                            if (playlistIsPlaying && isTheCurrentItem)
                            {
                                CacheItem.CacheState playState;
                                // The playing item becomes STREAMING or PLAYING by how the service
                                // plays it, or PAUSED; a service that is neither playing nor
                                // paused leaves the state alone and does not set the change flag.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(fromUrl, playState);
                                playlistChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Cache sync without a player
                    int n = activity.currentPlaylist.size();
                    // Without a player only the lock and DOWNLOADED reconciliation runs; a locked
                    // entry whose file still exists while the network is up is skipped without
                    // marking a change.
                    for (int i = 0; (i < n) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String fromUrl = item.uri;

                            // Check for cache state, it changes when files are deleted.
                            if (activity.audioCacheService.contains(fromUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUrl);
                                if (cacheItem.locked)
                                {
                                    if (streamingAllowed && isFileInCache(activity, cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setLocked(fromUrl, false /* downloaded */);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (streamingAllowed && isFileInCache(activity, cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setLocked(fromUrl, true /* downloaded */);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed into a Boolean that onPostExecute unboxes.
            return playlistChanged;
        }
    }
}
