package com.callelor.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist an activity shares with it, one MediaPlayer on the music stream. Clients bind
 * to read its state and send commands with startService, so it stays started while playback goes
 * on after they unbind, and in the foreground with a notification while preparing or playing.
 * Every change is reported through local broadcasts with category DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.callelor.music.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.callelor.music.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.callelor.music.audio.action.STOP";
    private static final String ACTION_NEXT = "com.callelor.music.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.callelor.music.audio.action.PREVIOUS";

    private static final String BROADCAST_STATE_CHANGED = "com.callelor.music.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.callelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.callelor.music.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.callelor.music.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.callelor.music.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.callelor.music.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.callelor.music.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.callelor.music.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.callelor.music.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.callelor.music.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.callelor.music.extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.callelor.music.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.callelor.music.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.callelor.music.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";

    /**
     * The running instance, for the static calls the playlist managers make on their worker
     * threads. Set in onCreate, cleared in onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * The track index a pending auto-play starts at, once its playlist is loaded. The activities
     * set it to 0 whenever they hand the service a list.
     */
    public int startIndex;

    /**
     * Set by a PLAY intent naming a playlist the service does not hold (the auto-play
     * PendingIntent): that playlist is loaded, and onPlaylistLoaded plays it. Volatile because
     * onPlaylistLoaded reads them on a worker thread.
     */
    private volatile boolean autoPlay;
    private volatile String pendingPlaylistId;

    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private int notificationId;

    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    /** Shared with the activity that set it, so both see the same current index. */
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationId = NotificationIds.next();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);

            notificationManager.createNotificationChannel(chan);
        }
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        if (instance == this) {
            instance = null;
        }
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        stopForeground(true);
        notificationManager.cancel(notificationId);
        super.onDestroy();
    }

    /**
     * Clients bind with the START intent and with a PLAY intent; the action does not matter here.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            play(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    /**
     * The same instance last passed to setPlaylist, or null.
     */
    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Only swaps the reference: playback goes on, so a loaded or expanded copy of the playing list
     * can be handed over mid-track. A non-null list brings its repeat mode along.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
            playlist.playbackState = state;
        }
    }

    /**
     * false cancels a pending auto-play: a playlist loaded later is then not started.
     */
    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a track is loaded, so getDuration and getCurrentPosition have values.
     */
    public boolean isPrepared()
    {
        return prepared;
    }

    /**
     * True while the current item plays from a remote URL.
     */
    public boolean isStreaming()
    {
        return streaming;
    }

    /**
     * In milliseconds, or -1 without a loaded track.
     */
    public int getCurrentPosition()
    {
        return (prepared && (player != null)) ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds, or -1 without a loaded track.
     */
    public int getDuration()
    {
        return (prepared && (player != null)) ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if (prepared && (player != null)) {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    /**
     * The title of the current item, or no_track when there is none.
     */
    public String getNowPlayingText()
    {
        if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
            return nowPlayingText;
        }
        return getString(R.string.no_track);
    }

    /**
     * The item being played, or null.
     */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by the playlist managers on their worker threads after loading a saved playlist. A
     * service waiting for that playlist (auto-play) takes it and plays its start index on the main
     * thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist)
    {
        final AudioService service = instance;

        if ((service != null) && (playlist != null) && service.isWaitingFor(playlist)) {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (service.isWaitingFor(playlist)) {
                        int index = service.startIndex;

                        service.autoPlay = false;
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                        service.playTrack(index);
                    }
                }
            });
        }
    }

    /**
     * Called by the playlist managers on their worker threads with the expanded playlist. The
     * activities hand the expanded list over themselves.
     */
    public static void onPlaylistExpanded(Playlist playlist)
    {
    }

    private boolean isWaitingFor(Playlist playlist)
    {
        String id = pendingPlaylistId;

        return autoPlay && (id != null) && id.equals(playlist.id);
    }

    /**
     * PLAY: track TRACK_INDEX of the shared playlist, or the paused track again. A PLAYLIST_ID
     * other than the held list's (the auto-play PendingIntent) loads that list first.
     */
    private void play(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            startIndex = index;
            pendingPlaylistId = playlistId;
            autoPlay = true;

            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                nowPlayingText = title;
                broadcastNowPlayingText();
            }

            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                }
            }
            return;
        }

        if (playlist == null) {
            return;
        }
        // The Play button sends the list's current index, -1 before any track was chosen.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        if ((state == PlaybackState.Paused) && (player != null) && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        }
        else {
            playTrack(index);
        }
    }

    /**
     * Starts preparing item index of the playlist; onPrepared starts it. A packaged track is read
     * from the assets under the playlist's folder, anything else by its URI.
     */
    private void playTrack(int index)
    {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;

        if (item == null) {
            return;
        }

        boolean trackChanged = !AudioItem.areSame(item, currentItem);

        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String name = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(name);

                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally {
                    afd.close();
                }
            }
            else {
                player.setDataSource(item.uri);
                streaming = item.isRemote();
            }
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            failed();
            return;
        }

        broadcastNowPlayingText();
        if (trackChanged) {
            broadcastTrackChanged();
        }
        setState(PlaybackState.Preparing);
    }

    private void pause()
    {
        if ((state == PlaybackState.Playing) && (player != null)) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Releases the player and leaves the started state; a bound client keeps the service alive.
     */
    private void stop()
    {
        releasePlayer();
        currentItem = null;
        nowPlayingText = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Stops, then reports the current track as unplayable; the message comes after STATE_CHANGED,
     * so it is not blanked by the Stopped handling.
     */
    private void failed()
    {
        String message = getString(R.string.unable_to_play_track, getNowPlayingText());

        stop();
        broadcastError(message);
    }

    private void releasePlayer()
    {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if (mp == player) {
            prepared = true;
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * By the repeat mode: ONE_TRACK plays the track again, otherwise the playlist advances
     * (ALL_TRACKS wraps) and playback stops at its end.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player) {
            return;
        }
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            mp.seekTo(0);
            mp.start();
            broadcastPosition(0);
        }
        else if ((playlist != null) && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == player) {
            failed();
        }
        return true;
    }

    /**
     * The playlist's state follows the service's before anyone is told.
     */
    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        updateNotification();
        broadcastState();
    }

    /**
     * In the foreground while preparing or playing; a paused track keeps a notification that can
     * be swiped away; none when stopped.
     */
    private void updateNotification()
    {
        switch (state) {
            case Preparing:
            case Playing:
                startForeground(notificationId, buildNotification());
                break;

            case Paused:
                stopForeground(false);
                notificationManager.notify(notificationId, buildNotification());
                break;

            default:
                stopForeground(true);
                notificationManager.cancel(notificationId);
                break;
        }
    }

    /**
     * Tapping it opens the playlist's owner activity with fromNotification set.
     */
    private Notification buildNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                                                .setContentTitle(getString(R.string.app_name))
                                                .setContentText(getNowPlayingText())
                                                .setCategory(Notification.CATEGORY_SERVICE)
                                                .setSmallIcon((state == PlaybackState.Paused) ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                                                .setOnlyAlertOnce(true)
                                                .setOngoing(state != PlaybackState.Paused)
                                                .setShowWhen(false);
        String ownerClassName = (playlist != null) ? playlist.ownerClassName : null;

        if (ownerClassName != null) {
            Intent intent = new Intent();
            intent.setClassName(this, ownerClassName);
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, notificationId, intent, 0));
        }
        return builder.build();
    }

    private void broadcastState()
    {
        Intent stateIntent = new Intent();
        stateIntent.setAction(BROADCAST_STATE_CHANGED);
        stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        stateIntent.putExtra(EXTRA_STATE, state.name());
        stateIntent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        localBroadcastManager.sendBroadcast(stateIntent);
    }

    private void broadcastNowPlayingText()
    {
        Intent textIntent = new Intent();
        textIntent.setAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.addCategory(Intent.CATEGORY_DEFAULT);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        localBroadcastManager.sendBroadcast(textIntent);
    }

    private void broadcastPosition(int position)
    {
        Intent positionIntent = new Intent();
        positionIntent.setAction(BROADCAST_POSITION_CHANGED);
        positionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        positionIntent.putExtra(EXTRA_SEEK_POSITION, position);
        localBroadcastManager.sendBroadcast(positionIntent);
    }

    private void broadcastTrackChanged()
    {
        Intent trackIntent = new Intent();
        trackIntent.setAction(BROADCAST_TRACK_CHANGED);
        trackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(trackIntent);
    }

    private void broadcastError(String errorMessage)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(errorIntent);
    }
}
