/*
 * Runs the audio playlist screen. It lists tracks in a RecyclerView, mirrors an AudioService's
 * playback in a control bar, and offers per-track actions through a long-press context menu. On
 * start it binds the audio service and registers local broadcast receivers. Service and
 * playlist-manager broadcasts then drive the seek bar, title, play/pause buttons and list
 * refreshes, and most of that is gated on isPlayingCurrentPlaylist. The playlist is either built
 * from resource arrays in onCreate or, when expandable, loaded, expanded and saved as a JSON file
 * by a separate playlist manager service that hands the result back through its static current
 * playlist. Shuffle and repeat modes live in shared preferences and override the playlist's own
 * values, while setting a track as a system sound passes through a write-settings check and a
 * storage permission request before a service does the work.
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
 * The activity is its own click listener for the control bar and its own item-click and
 * context-menu listener for the PlaylistAdapter, so onClick, onItemClick and
 * onCreateItemContextMenu all run here against the same playlist and audioService fields.
 */
public class Audio628062 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * 0xFFFFFFFF is -1 as an int, so the check in onCreate replaces this default with
     * AppInfo.getAppNameResId.
     */
    int appNameResId = 0xFFFFFFFF;

    @Override
    protected String getActivityTypeForAnalytics() {
        // The same literal "Audio" is lower-cased by getEventName to give "audio_event".
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628062_activity_title);
    }

    /**
     * Reconciles the cache service's per-url records with the playlist on a background thread,
     * then repaints the list if anything changed. The activity field must be assigned before
     * execute, because doInBackground reads it with no null check. Cancelling stops the loops
     * between items, and onStop cancels whatever task is held in cacheTask.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio628062 activity;
        CacheSyncTask() {}

        @Override
        protected Boolean doInBackground(Void... params) {
            // Set whenever a lock flag or status is written, so onPostExecute notifies the adapter
            // only when some row's cache state may look different.
            boolean changed = false;

            // Without both a playlist and a cache service there is nothing to reconcile, and false
            // is returned.
            if ( ( activity.playlist != null ) && ( activity.audioCacheService != null ) ) {
                boolean hasWiFi = NetworkState.isAvailable();
                boolean hasInternet = NetworkState.isAvailable();

                // With a service, the loop also starts queued downloads and corrects playing
                // states. Without one, only the lock flags are reconciled in the branch below.
                if ( activity.audioService != null ) {
                    // We have an audio service.
                    boolean onCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of a real item, and the final block of the loop also requires onCurrentList,
                    // so no row here is treated as the current track.
                    AudioItem currentItem = onCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // count is read once, so the loop walks the size the list had at the start.
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the walk early.
                    for ( int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem(i);

                        if ( item != null ) {
                            String url = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);

                            if ( activity.audioCacheService.contains(url) ) {
                                // We know about this one.
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A locked entry stays locked only while WiFi is reported and its
                                // file still exists on disk. Otherwise it is unlocked. Example: a
                                // locked item whose file was removed is unlocked here, and changed
                                // becomes true.
                                if ( cacheItem.locked ) {
                                    if ( !( hasWiFi && activity.isCachedFilePresent(cacheItem.fileName) ) ) {
                                        activity.audioCacheService.setLocked(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    CacheItem.CacheState cacheState = cacheItem.state;

                                    // An unlocked DOWNLOADED entry becomes locked when its file is
                                    // present on WiFi and otherwise falls back to NONE. Either way
                                    // the row is marked changed.
                                    if ( cacheState == CacheItem.CacheState.DOWNLOADED ) {
                                        if ( hasWiFi && activity.isCachedFilePresent(cacheItem.fileName) ) {
                                            activity.audioCacheService.setLocked(url, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading only when a connection is
                                // reported and the item is remote and not a live stream. Local
                                // items and live streams are left in QUEUED.
                                if ( hasInternet && ( state == CacheItem.CacheState.QUEUED ) ) {
                                    // Start the download now.
                                    if ( item.isRemote() && !item.type.isLiveStream() ) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
                                        && ( !onCurrentList || !currentTrack ) ) {
                                    // If we're in a "playing" state, but no longer playing, change state to stopped.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If this is the current track, show proper state.
                            if ( onCurrentList && currentTrack ) {
                                // This block sits outside the contains check, so the current
                                // track's state is written even when the cache had no record for
                                // its url. A service that is neither playing nor paused leaves
                                // state null, and nothing is written.
                                CacheItem.CacheState state = null;

                                if ( activity.audioService.isPlaying() ) {
                                    // Playing is split by isStreaming, so a row can show STREAMING
                                    // or PLAYING.
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if ( activity.audioService.isPaused() ) {
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                if ( state != null ) {
                                    activity.audioCacheService.setStatus(url, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Service-less pass: the same lock reconciliation as above, but without
                    // starting queued downloads or correcting playing states, because there is no
                    // current track to compare with.
                    for ( int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem(i);

                        if ( item != null ) {
                            String url = item.uri;

                            if ( activity.audioCacheService.contains(url) ) {
                                // We know about this one.
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if ( cacheItem.locked ) {
                                    if ( !( hasWiFi && activity.isCachedFilePresent(cacheItem.fileName) ) ) {
                                        activity.audioCacheService.setLocked(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                        if ( hasWiFi && activity.isCachedFilePresent(cacheItem.fileName) ) {
                                            activity.audioCacheService.setLocked(url, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null ) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // onPostExecute runs on the UI thread. A cancelled task or an unchanged result skips
            // the full adapter refresh.
            if ( !isCancelled() && changed && ( activity.recyclerView != null ) ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Whether the cached file of the given name exists on disk.
    private boolean isCachedFilePresent(String fileName) {
        // Short-circuits, so a missing service, a null name or an empty name returns false without
        // touching the file system. The cache service turns the name into the path that is tested.
        return ( audioCacheService != null ) && ( fileName != null ) && ( fileName.length() > 0 )
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds the share text for one item. With a title, the details follow in parentheses in the
     * order album, artist, year, separated by commas, and a remote item's uri is appended after a
     * space. Example: title "Intro", artist "Band", no album or year, remote uri u gives "Intro
     * (Band) u". Without a title, only the uri is used. The result is wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        StringBuilder sb = new StringBuilder();

        if ( item != null ) {
            // Format nicely.
            String text = item.title;

            if ( text != null && text.length() > 0 ) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ( album != null && album.length() > 0 );
                boolean hasArtist = ( artist != null && artist.length() > 0 );
                boolean hasYear = ( year != null && year.length() > 0 );

                // Parentheses are added only when at least one detail exists, so a bare title
                // never shows "()".
                if ( hasAlbum || hasArtist || hasYear ) {
                    sb.append(text);
                    sb.append(" (");

                    if ( hasAlbum ) {
                        sb.append(album);

                        if ( hasArtist ) {
                            sb.append(", ").append(artist);
                        }

                        if ( hasYear )
                            sb.append(", ").append(year);
                    }
                    else if ( hasArtist ) {
                        sb.append(artist);

                        if ( hasYear )
                            sb.append(", ").append(year);
                    }
                    else if ( hasYear ) {
                        sb.append(year);
                    }

                    sb.append(')');
                }
                else {
                    sb.append(text);
                }

                // The uri is appended only on the titled path. An untitled item already shows its
                // uri through the else branch.
                if ( item.isRemote() ) {
                    if ( sb.length() > 0 )
                        sb.append(' ');

                    sb.append(item.uri);
                }
            }
            else {
                // An untitled item falls back to its uri whether it is remote or not, and a null
                // or empty uri leaves the builder empty.
                text = item.uri;

                if ( ( text != null ) && ( text.length() > 0 ) )
                    sb.append(item.uri);
            }
        }

        // An empty builder yields "" rather than a bare listening_to message. Both share paths
        // test for length 0 and substitute the app name.
        return ( sb.length() > 0 ) ? getString(R.string.listening_to, sb.toString()) : "";
    }

    /**
     * Last check before setting a sound: the storage write permission. type is one of the three
     * PERMISSION_READ_STORAGE_FOR_* codes and doubles as the permission request code, so
     * onRequestPermissionsResult can map the answer back to a sound type. The pending fields are
     * filled first, so both the rationale dialog and the permission result can find the track
     * again.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        // If permission is already granted, the sound is set at once and the pending pair is
        // cleared, because no callback will follow.
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ) {
            // Permission's been granted.
            switch ( type ) {
                case PERMISSION_READ_STORAGE_FOR_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_READ_STORAGE_FOR_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_READ_STORAGE_FOR_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                // An unknown type does nothing here but still clears the pending pair below.
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
            showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The default label falls through to the negative case, so any button
                            // other than OK clears the pending request.
                            switch ( which ) {
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // They don't want to.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio628062.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // They canceled the dialog.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
        }
        else {
            // This is a first request, or one the platform will not explain. The permission is
            // asked for directly, with type as the request code.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as
     * MAX_AGE_MILLISECS. Callers pass 86400000 (one day) or 0. The outcome arrives later as a
     * broadcast handled by PlaylistManagerReceiver, where PLAYLIST_LOADED installs the list and
     * PLAYLIST_NOT_LOADED starts expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.callelor.music.Audio628062.PlaylistManager.action.LOAD", null, Audio628062.this, Audio628062_PlaylistManager.class);

        intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628062_playlist.json");
        intent.putExtra("com.callelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Contents of the track info dialog. They are kept in fields and written to the saved state,
     * so onPrepareDialog can refill the dialog after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null while the progress dialog's task runs
     * and is saved as GettingTrackInfo, which makes onCreate load the playlist with a max age of
     * 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml. When a live stream's uri equals it, onPrepareDialog skips the
     * metadata probe and shows info without a result. It is saved and restored under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml = null;

    /**
     * Final step of a track info fetch. It clears the running task and item, then swaps the
     * progress dialog for the info dialog. Artist, album and year are always cleared here, so only
     * the title, stream status and description can show, and onPrepareDialog hides each empty
     * section.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        trackInfoItem = null;

        if ( handler != null ) {
            // This may be called from a metadata callback, so the UI work is posted to the
            // handler. The result is compared by identity with DownloadResult.empty(), so only
            // that shared instance counts as no data.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // If the dialog is showing, hide it now.
                    removeDialog(DIALOG_BACKGROUNDING_TRACK_INFO);

                    // Display the information to the user.
                    if ( ( result != null ) && ( result != DownloadResult.empty() ) ) {
                        // getSongTitle must not return null, because its length is read. Example:
                        // a song title "Live set" makes the dialog title read the item title, a
                        // blank line, then "Live set". An empty song title leaves just the item
                        // title.
                        String nl = System.getProperty("line.separator");
                        String extra = result.getSongTitle();

                        trackInfoTitle = ( extra.length() > 0 )
                            ? ( item.title + nl + nl + result.getSongTitle() )
                            : item.title;
                        // Builds five lines. The first is online or offline from streamStatus,
                        // where any non-zero value counts as online. The others give current and
                        // unique listeners, peak listeners, max listeners and bitrate, each from a
                        // format string resource.
                        trackInfoShoutcast = getString(( result.streamStatus != 0 ) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                            + nl + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                            + nl + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + nl + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + nl + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset, so a new dialog starts at the top. Only a dialog
                    // rebuilt after recreation restores a saved offset.
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only when it is set. The dialog's OK button and cancel reset
                    // it.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Whether the URL differs from the last one that returned bad HTML.
    private boolean isNewHtml(String url) {
        // A null url returns false, which sends a live stream straight to showTrackInfo without a
        // probe.
        if ( url != null ) {
            if ( !( url.equals(lastBadHtml) ) ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tints the shuffle button with activeColor for SHUFFLE and inactiveColor for SEQUENTIAL.
     * SHUFFLE keeps whatever drawable the button already has. The colors come from
     * applyToolbarTheme, so the tint matches the bar only after that has run.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if ( indicator != null ) {
            int color;

            switch ( shuffleMode ) {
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

    /**
     * Applies a shuffle mode to both this activity's list and the service's list, updates the
     * indicator, stores the mode under PLAYLIST_MODE, and optionally shows a toast. Lists are
     * reordered only on a switch to SHUFFLE. Switching back to SEQUENTIAL only changes the flag
     * here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if ( playlist != null ) {
            playlist.shuffleMode = shuffleMode;

            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        // This local hides the field. From here on, playlist means the service's list and
        // this.playlist means the activity's list.
        Playlist playlist = ( audioService != null ) ? audioService.getPlaylist() : null;

        if ( playlist != null ) {
            playlist.shuffleMode = shuffleMode;

            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is not shuffled a second time when it is our own list object.
                if ( ( this.playlist == null ) || !playlist.isSameInstance(this.playlist) ) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save preference.
        SharedPreferences prefs = getAudioPreferences();

        if ( prefs != null ) {
            SharedPreferences.Editor prefsEdit = prefs.edit();

            if ( prefsEdit != null ) {
                prefsEdit.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the stored mode is on disk before the indicator
                // toast appears.
                prefsEdit.commit();
            }
        }

        // Menu selections pass null and get no toast. The indicator button passes a message.
        if ( toastMessage != null && toastMessage.length() > 0 )
            showToast(toastMessage);
    }

    /**
     * Picks the repeat drawable and tint. OFF uses the plain icon in inactiveColor, ONE_TRACK the
     * repeat-one icon in activeColor, and ALL_TRACKS the plain icon in activeColor. The
     * setColorFilter call after the switch replaces any filter set inside it.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if ( indicator != null ) {
            int color;

            switch ( repeatMode ) {
                default:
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
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, repeat goes to the service through setRepeatMode and to the activity's list
     * as a field. It is then saved under REPEAT_MODE. Changing repeat never reorders a list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if ( audioService != null ) {
            audioService.setRepeatMode(repeatMode);
        }

        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the preference.
        SharedPreferences prefs = getAudioPreferences();

        if ( prefs != null ) {
            SharedPreferences.Editor prefsEdit = prefs.edit();

            if ( prefsEdit != null ) {
                prefsEdit.putString(PREF_REPEAT_MODE, repeatMode.name());
                prefsEdit.commit();
            }
        }

        if ( ( toastMessage != null ) && ( toastMessage.length() > 0 ) )
            showToast(toastMessage);
    }

    /**
     * Both buttons share the confirm listener, which tells them apart by its which argument. The
     * cancel listener covers the back key and outside taps, which press no button.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener confirm, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, confirm)
                .setNegativeButton(android.R.string.cancel, confirm)
                .setOnCancelListener(cancel)
                .create().show();
    }

    /**
     * Shows one of play and pause. Pause shows only when playing is true and the service is on
     * this activity's list. Example: the service playing another list passes true, but play still
     * shows. The buttons are looked up once and cached in fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean play = playing && isPlayingCurrentPlaylist();

        if ( playButton == null )
            playButton = (ImageButton) findViewById(R.id.play);

        if ( playButton != null ) {
            if ( play )
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if ( pauseButton != null ) {
            if ( play )
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Used when Settings.System.canWrite is false. After the user confirms, it opens the system
     * write-settings page for this package with REQUEST_CODE_WRITE_SETTINGS. The result returns to
     * onActivityResult, which resumes setSoundWithPermission from the pending fields or clears
     * them.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch ( which ) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                // They don't want to.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Launch the system page for managing this permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.callelor.music"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // They canceled the dialog.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast is created lazily and reused. Each call replaces the text of the same toast
     * instead of stacking a new one, and null or empty messages show nothing.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if ( ( message != null ) && ( message.length() > 0 ) ) {
            if ( toast == null )
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * activeColor tints the playback controls and time texts. inactiveColor tints the shuffle and
     * repeat indicators when they are off. Both start at the same constant until applyToolbarTheme
     * replaces them. toolbarColor is the control bar background set by onToolbarSwatchReady.
     */
    private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF, toolbarColor;

    /**
     * A value of -1 means no palette color, so the foreground color of the toolbar theme is used.
     * If that theme attribute resolves to 0, activeColor keeps its previous value. inactiveColor
     * starts equal to activeColor and is derived from the theme only when a toolbar theme exists.
     * onCreate calls this with -1, and onToolbarSwatchReady calls it again.
     */
    private void applyToolbarTheme(int toolbarPrimaryColor) {
        if ( toolbarPrimaryColor == -1 ) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if ( themeId != 0 ) {
                toolbarPrimaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getStyledTheme(this, themeId));
                activeColor = toolbarPrimaryColor;
            }
        }
        else
            activeColor = toolbarPrimaryColor;

        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if ( toolbarThemeId != 0 ) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyledTheme(this, toolbarThemeId), activeColor);
        }

        // Play.
        ImageView view = (ImageView) findViewById(R.id.play);

        if ( view != null ) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause.
        view = (ImageView) findViewById(R.id.pause);

        if ( view != null ) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if ( trackTitle != null ) {
            trackTitle.setTextColor(activeColor);
        }

        // Current time.
        TextView time = (TextView) findViewById(R.id.time_current);

        if ( time != null ) {
            time.setTextColor(activeColor);
        }

        // Previous.
        view = (ImageView) findViewById(R.id.prev);

        if ( view != null ) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Next.
        view = (ImageView) findViewById(R.id.next);

        if ( view != null ) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle.
        view = (ImageView) findViewById(R.id.indicator_shuffle);

        // The indicators start inactive. updateShuffleIndicator and updateRepeatIndicator switch
        // them to activeColor once a mode is on.
        if ( view != null ) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat.
        view = (ImageView) findViewById(R.id.indicator_repeat);

        if ( view != null ) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time.
        time = (TextView) findViewById(R.id.time_total);

        if ( time != null ) {
            time.setTextColor(activeColor);
        }
    }

    /**
     * The checks run in order: external storage mounted, a playlist, a valid index with an item,
     * not a live stream, and for ringtones a phone radio. Each failure shows a long toast naming
     * the problem. Only when all pass is SetRingtoneService started with the item, the playlist's
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int track, int soundType) {
        if ( hasSDCard() ) {
            AudioItem item = null;

            if ( playlist != null ) {
                if ( playlist.isValidIndex(track) )
                    item = playlist.getItem(track);

                if ( item != null ) {
                    if ( item.type.isLiveStream() ) {
                        // getSoundTypeName throws for any type other than the three
                        // RingtoneManager types, so soundType must be one of them.
                        Toast.makeText(Audio628062.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if ( !hasPhoneRadio() && ( soundType == RingtoneManager.TYPE_RINGTONE ) ) {
                        Toast.makeText(Audio628062.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Launch the service that will set it.
                        Intent intent = new Intent(Audio628062.this, SetRingtoneService.class);
                        intent.putExtra("com.callelor.music.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.callelor.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.callelor.music.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Audio628062.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio628062.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio628062.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
     */
    private static boolean hasSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts one track on the service. The activity's list gets the index first, then the service
     * gets that same list with startIndex 0 and autoplay off, and a play intent carries the index.
     * recyclerView must already exist, because its adapter supplies the item that confirms the
     * index. With no service, only the list's current index moves.
     */
    private void playTrack(int index) {
        if ( playlist != null ) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = ( adapter != null ) ? (AudioItem) adapter.getItem(index) : null;

        if ( item != null && ( audioService != null ) ) {
            // Always set the playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            // Don't autoplay.
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.callelor.music.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Either bind to service or refresh playback UI.
            trackTitleView = null;

            // Clearing trackTitleView above makes refreshPlaybackUi rewrite the title from the
            // service. Without a bound service, the bind request sets serviceBindRequested, so
            // onStart does not bind a second time and onStop knows to unbind.
            if ( !serviceBound ) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Rebuilds the playlist from resource arrays in the playlist manager service. The builder's
     * id, modes and owner class match the list built in onCreate. The result comes back as a
     * PLAYLIST_EXPANDED broadcast, and SAVE_AFTER_EXPANDING is passed to the manager. The refresh
     * animation runs until that broadcast, or an ERROR_EXPANDING status, stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.callelor.music.Audio628062.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio628062_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio628062/playlist_1074575_794668_628062";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();

        // The playlist is handed over through setCurrentPlaylist because the intent carries only
        // resource ids and the file name.
        Audio628062_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.callelor.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628062_track_files);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628062_track_titles);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628062_track_descriptions);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628062_track_types);

        intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628062_playlist.json");
        intent.putExtra("com.callelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Returns "audio_event", built from the same "Audio" label used for the analytics type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean enabled = true;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable asks
     * it about the theme name "material".
     */
    private static AndromoActivity.ParentReachabilityChecker themeChecker = new AndromoActivity.ParentReachabilityChecker();

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested marks a bind
     * already made, so onStart and playTrack do not bind twice, and onStop unbinds even before the
     * connection arrives.
     */
    private boolean serviceBound = false, serviceBindRequested = false;

    /**
     * Runs on the main thread after bindService succeeds. audioService is read from the binder's
     * serviceReference and may be null, which is why every later use checks it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Make sure the playback controls reflect the service state.
            refreshPlaybackUi();

            // A service paused on this list starts the blinking time display, so the pause is
            // visible as soon as the screen returns.
            if ( ( audioService != null ) && isPlayingCurrentPlaylist() ) {
                if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
                    if ( progressBlinker != null )
                        progressBlinker.start();
                }
            }

            if ( ( playlist != null ) && ( audioService != null ) ) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // There are three cases here. If the service has no list or an empty one, it takes
                // ours. If its list isSamePlaylist ours, we adopt the service's object so both share one
                // current index. If the lists differ, neither is changed and the controls show the
                // not-playing state.
                if ( ( audioPlaylist == null ) || ( audioPlaylist.size() == 0 ) ) {
                    // Service doesn't have one. Give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if ( playlist.isSamePlaylist(audioPlaylist) ) {
                    // Make ours the same.
                    playlist = audioPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if ( adapter != null )
                        adapter.setPlaylist(audioPlaylist);
                }

                // An AutoPlayTrack from the launching intent wins over autoPlayPending. Unlike
                // refreshPlaylistView, this path plays without first checking whether the service
                // is stopped or paused. Both flags are consumed, so a later reconnect does not
                // play again.
                if ( autoPlayTrack >= 0 ) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if ( autoPlayPending ) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Always set shuffle and repeat according to what's been set.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy or
            // the next connection.
            serviceBound = false;
        }
    };

    private boolean autoPlayPending;

    /**
     * The gate used throughout: true only when the service exists and its list isSamePlaylist this
     * activity's list. Service broadcasts, the seek bar, the play/pause buttons and prev/next all
     * behave differently when it is false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ( audioService != null ) && ( playlist != null ) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean cacheBound;

    /**
     * Stores the cache service reference and sets cacheBound. The current file name is set before
     * mergeAndDelete is called with this activity's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Set up the current file and merge any temporary cache.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio628062_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops pendingLoader.
            pendingLoader = null;
        }
    };

    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * Set only by audioServiceConnection and cleared in onDestroy. Nearly every control path
     * checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * startProgressWhenReady remembers a refresh animation requested before the options menu
     * existed. needRefreshAction keeps the refresh item in the menu. Both are saved with the
     * instance state.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    private SeekBar seekBar;
    private TextView trackTitleView, currentTimeView, totalTimeView;
    /**
     * The list the screen shows. A playlist-manager broadcast or the service's own instance in
     * onServiceConnected can replace it, so a reference taken earlier may point to a previous
     * object.
     */
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    private AudioCacheManager pendingLoader;
    /**
     * The running cache reconciliation, cancelled and cleared in onStop.
     */
    private Audio628062.CacheSyncTask cacheTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    private ImageButton playButton, pauseButton;
    protected RecyclerView recyclerView;
    /**
     * True when the resource arrays need expansion. In that case the playlist comes from the
     * playlist manager, onRestart reloads or re-expands it, and onStop saves it.
     */
    private boolean playlistExpandable;

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_BACKGROUNDING_TRACK_INFO = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private String statusText; // To keep track of the status (or title that's showing), even when view is invalid.
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * by whichever of onServiceConnected and refreshPlaylistView first runs with both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private boolean configChanging;
    boolean showingTrackInfo;
    /**
     * -1 means no sound request is pending. Together these fields carry the sound type and track
     * index across the write-settings page, the rationale dialog and the permission dialog.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * These codes are both the type passed to setSoundWithPermission and the request code of the
     * storage permission request.
     */
    private static final int PERMISSION_READ_STORAGE_FOR_RINGTONE = 1;
    private static final int PERMISSION_READ_STORAGE_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_READ_STORAGE_FOR_ALARM = 3;

    /**
     * Maps the request code back to a sound type and sets that sound for pendingTrackIndex when
     * the first result is granted. An empty result array counts as denied. The pending pair is
     * cleared in every case, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch ( requestCode ) {
        case PERMISSION_READ_STORAGE_FOR_RINGTONE:
            if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSION_READ_STORAGE_FOR_NOTIFICATION:
            if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSION_READ_STORAGE_FOR_ALARM:
            if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Return from the write-settings page. If the permission is now held and a request is pending,
     * the flow continues with setSoundWithPermission, which then checks storage. Otherwise the
     * pending pair is dropped. Any other request code only reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch ( requestCode ) {
        case REQUEST_CODE_WRITE_SETTINGS:
            if ( canWriteSettings() ) {
                if ( ( pendingRequestCode != -1 ) && ( pendingTrackIndex != -1 ) )
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Created with the activity on the main thread, so runnables posted by showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Flips on each blink tick. Its value when blinking stops does not matter, because
     * stopBlinkingTitle forces the view visible.
     */
    private boolean blinkVisible = false;

    @Override
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Receives toolbar colors, where -1 marks a missing color. The background goes to the layout
     * found under music_controls, which is cast to LinearLayout. The primary color, or -1, goes to
     * applyToolbarTheme, which resolves -1 from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarPrimaryColor) {
        if ( toolbarBackgroundColor != -1 ) {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if ( layout != null )
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(toolbarPrimaryColor);
    }

    /**
     * Order matters here. The music controls stub is inflated before any control lookup. The
     * RecyclerView and its layout manager exist before the playlist is built or shown. Saved state
     * is restored before deciding whether to load, build or wait for the playlist. Theme colors
     * are applied last, so the controls are tinted even before a swatch arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get our LocalBroadcastManager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title.
        setToolbarTitle(R.string.Audio628062_activity_title);

        // Inflate the music controls stub view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // If the layout has no stub, each lookup below returns null and that control is skipped.
        if ( stub != null ) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place, so later lookups use the
            // ids defined in music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if ( inflated == null )
                stub.setVisibility(View.GONE);
        }

        // Set up the playback buttons.
        if ( playButton == null )
            playButton = (ImageButton) findViewById(R.id.play);

        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        // Set button click listeners to this activity for playback control.
        ImageButton view = (ImageButton) findViewById(R.id.prev);

        if ( view != null ) {
            view.setOnClickListener(this);
        }

        view = (ImageButton) findViewById(R.id.next);

        if ( view != null ) {
            view.setOnClickListener(this);
        }

        // Add an indicator listener.
        view = (ImageButton) findViewById(R.id.indicator_shuffle);

        if ( view != null ) {
            view.setOnClickListener(this);
        }

        view = (ImageButton) findViewById(R.id.indicator_repeat);

        if ( view != null ) {
            view.setOnClickListener(this);
        }

        // Assume/assert that the RecyclerView exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never change its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( appNameResId == -1 )
            appNameResId = AppInfo.getAppNameResId(this);

        boolean gettingInfo = false;

        // Restore previously saved state.
        if ( savedInstanceState != null ) {
            // These keys must match onSaveInstanceState exactly, including "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a fetch was running. gettingInfo then makes the playlist load
            // below use a max age of 0.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if ( trackInfoItem != null )
                gettingInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore text.
            statusText = savedInstanceState.getString("StatusText");

            // Restoring the title text keeps the last status visible until refreshPlaybackUi
            // overwrites it.
            if ( statusText != null )
                setTrackTitle(statusText);

            // The menu and expansion flags come back too, so a refresh animation requested before
            // recreation resumes in onCreateOptionsMenu.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the intent too.
        Intent intent = getIntent();

        // AutoPlayTrack is read only on a fresh start, so recreating the activity does not start
        // the track again.
        if ( intent != null && savedInstanceState == null ) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Either load the saved playlist or build it from resources.
        if ( !Audio628062_PlaylistManager.isLoading(this) ) {
            // When no load or expansion runs, an expandable one is loaded through the manager. A
            // non-expandable one is built right here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio628062_track_types, R.array.Audio628062_track_files);

            if ( playlistExpandable ) {
                needRefreshAction = true;
                // Uses 0 instead of 86400000 ms when track info was showing or being fetched.
                loadPlaylist(( showingTrackInfo || gettingInfo ) ? 0 : 86400000L);
            }
            else {
                // Build the Playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string as expandPlaylist's builder.
                builder.id = "Audio628062/playlist_1074575_794668_628062";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio628062_track_files,
                        R.array.Audio628062_track_titles,
                        R.array.Audio628062_track_descriptions,
                        R.array.Audio628062_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // A list built from resources is ready at once, so the view is filled now instead
                // of waiting for a broadcast.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // While a load or expansion runs, nothing is loaded here, and playlist stays null until a
            // manager broadcast delivers one. The expandable flag is recomputed only on a fresh
            // start; after recreation the saved value is used.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio628062_track_types, R.array.Audio628062_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If an expansion is already running, its refresh animation keeps going on the new
            // screen.
            if ( Audio628062_PlaylistManager.isExpanding(this) ) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add the ad control.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save last rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if ( display != null )
            lastRotation = display.getRotation();

        // -1 resolves the colors from the toolbar theme. onToolbarSwatchReady may apply palette
        // colors later.
        applyToolbarTheme(-1);
    }

    /**
     * Puts playlist into the list and runs any pending autoplay. The adapter is created on the
     * first call and afterwards only receives the new playlist. The saved scroll position is
     * restored each time.
     */
    private void refreshPlaylistView() {
        // Refresh the adapter.
        if ( recyclerView == null )
            return;

        if ( recyclerView.getAdapter() == null )
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628062));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if ( adapter != null )
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        if ( ( playlist != null ) && ( audioService != null ) ) {
            if ( autoPlayTrack >= 0 ) {
                boolean onCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // A pending autoplay runs only if the service is stopped, or paused on another
                // list. It is consumed either way, so a request made while paused on this list is
                // dropped.
                if ( audioService.isStopped() || ( audioService.isPaused() && !onCurrentPlaylist ) )
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if ( autoPlayPending ) {
                boolean onCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ( audioService.isStopped() || ( audioService.isPaused() && !onCurrentPlaylist ) )
                    playTrack(0);

                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file for shuffle and repeat, separate from getPreferences, which holds
     * the scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.callelor.music.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference comes first. getSavedRepeatMode falls back to OFF when no value is
     * stored, so the playlist and service fallbacks are reached only when the preferences object
     * is null. Example: on a fresh install this returns OFF even if the loaded playlist says
     * ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if ( repeatMode == null ) {
            if ( playlist != null )
                repeatMode = playlist.repeatMode;
            else if ( audioService != null )
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode. A stored value, or SEQUENTIAL when none is stored, beats the
     * modes of the playlist and the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if ( shuffleMode == null ) {
            if ( playlist != null )
                shuffleMode = playlist.shuffleMode;
            else if ( audioService != null )
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();

        if ( prefs != null )
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();

        if ( prefs != null )
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        return shuffleMode;
    }

    /**
     * Saves dialog contents, the fetch in progress, the title text and the menu flags under the
     * keys onCreate reads. The info dialog's scroll offset is written only while that dialog
     * shows, so otherwise onCreate reads the default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if ( trackInfoItem != null )
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ( showingTrackInfo && ( trackInfoView != null ) ) {
            View trackInfo = trackInfoView.findViewById(R.id.scrollview);

            if ( trackInfo != null ) {
                trackInfoScrollY = trackInfo.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs when the activity comes back from stopped, not on first creation. For an expandable
     * list, the ad is refreshed and the list is brought up to date from its saved status: EXPANDED
     * triggers a new expansion, and SAVED triggers a reload.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Expand playlist if necessary.
        if ( playlistExpandable ) {
            AdManager.refresh();
            PlaylistStatus status = Audio628062_PlaylistManager.getSavedStatus(this);

            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED ) {
                // Reload if older than a day.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Pairs with onStop. It binds the audio service and registers three local receivers, each
     * guarded so a repeated onStart does not register twice, then brings the controls in line with
     * the service.
     */
    @Override
    public void onStart() {
        super.onStart();

        // playerType is refreshed from the podcast preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to our audioService now.
        if ( !serviceBound && !serviceBindRequested ) {
            serviceBindRequested = true;

            // Make sure to start the service.
            Intent intent = new Intent("com.callelor.music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for important broadcasts from Audio service.
        if ( audioServiceReceiver == null ) {
            // These five actions are the ones AudioServiceReceiver tells apart. TRACK_CHANGED is
            // received but changes nothing there.
            IntentFilter filter = new IntentFilter("com.callelor.music.broadcast.STATE_CHANGED");
            filter.addAction("com.callelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callelor.music.broadcast.POSITION_CHANGED");
            filter.addAction("com.callelor.music.broadcast.TRACK_CHANGED");
            filter.addAction("com.callelor.music.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if ( audioServiceReceiver != null )
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Track ringtone service broadcasts.
        if ( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.callelor.music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callelor.music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if ( setRingtoneReceiver != null )
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // PlaylistManager service broadcasts.
        if ( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.callelor.music.Audio628062.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callelor.music.Audio628062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callelor.music.Audio628062.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callelor.music.Audio628062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callelor.music.Audio628062.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if ( playlistManagerReceiver != null )
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // If the service is not connected yet, this shows the not-playing state.
        // onServiceConnected calls it again once the service arrives.
        refreshPlaybackUi();
    }

    /**
     * Updates the control bar from service broadcasts. Every broadcast is ignored while the
     * service is on another list, so another screen's playback never moves this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( !isPlayingCurrentPlaylist() )
                return;

            if ( "com.callelor.music.broadcast.STATE_CHANGED".equals(action) ) {
                String stateName = intent.getStringExtra("com.callelor.music.extra.STATE");
                intent.getIntExtra("com.callelor.music.extra.PLAYER_TYPE", 0);

                // stateName must be a PlaybackState name. valueOf throws on an unknown name and on
                // null.
                switch ( AudioService.PlaybackState.valueOf(stateName) ) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkingTitle();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blinking the current time marks the pause. The Playing, Stopped and
                        // Preparing cases all stop it.
                        if ( progressBlinker != null )
                            progressBlinker.start();
                        break;
                    case Stopped:
                        // Stopped resets the bar to the start and clears the title unless it
                        // already shows no_track, so a stopped track leaves no old name behind.
                        if ( seekBar == null )
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if ( seekBar != null )
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkingTitle();

                        // If we're not already showing no track, set the track title to an empty string.
                        if ( ( statusText != null ) && !statusText.equals(getString(R.string.no_track)) )
                            setTrackTitle("");
                        break;
                    case Preparing:
                        // Preparing shows the upcoming title and switches to the pause button
                        // before the service reports Playing. The seek bar is reset only if it was
                        // already looked up.
                        if ( audioService != null )
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinkingTitle();

                        if ( seekBar != null )
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    default:
                        // Do nothing.
                        break;
                }

                // Every state change repaints the list, so rows can show the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if ( "com.callelor.music.broadcast.POSITION_CHANGED".equals(action) ) {
                // Update the progress.
                if ( seekBar != null ) {
                    // The same value sets the bar's progress and the formatted time, so it is in
                    // the same units as the getDuration value used for the bar's max.
                    int seekPosition = intent.getIntExtra("com.callelor.music.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ( "com.callelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                // Set the title.
                String text = intent.getStringExtra("com.callelor.music.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text on a stopped service becomes ""
                // unless the title already reads no_track, which matches the Stopped case above.
                if ( ( text == null ) || ( text.length() == 0 ) )
                    text = getString(R.string.no_track);
                else if ( ( audioService != null ) && ( audioService.getState() == AudioService.PlaybackState.Stopped ) ) {
                    if ( ( statusText != null ) && !statusText.equals(getString(R.string.no_track)) )
                        text = "";
                }

                setTrackTitle(text);
            }
            else if ( !"com.callelor.music.broadcast.TRACK_CHANGED".equals(action) && "com.callelor.music.broadcast.ERROR".equals(action) ) {
                String errorText = intent.getStringExtra("com.callelor.music.extra.ERROR_MESSAGE");

                if ( errorText != null ) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( !"com.callelor.music.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.callelor.music.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED take the manager's current
     * playlist as this activity's list. NOT_LOADED starts an expansion. An ERROR carrying
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( "com.callelor.music.Audio628062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // We're ready to sync the playlists.
                boolean audioServiceIsPlayingThis = ( audioService != null ) && ( ( audioService.getPlaylist() == null ) || audioService.getPlaylist().isSamePlaylist(playlist) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the list over through its static current playlist, not through
                // the broadcast intent.
                Playlist loadedPlaylist = Audio628062_PlaylistManager.getCurrentPlaylist();

                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    // The stored preferences win over any modes read from the file, because
                    // getRepeatMode and getShuffleMode consult them first.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylists runs before refreshPlaylistView, so the current index copied
                    // from the service is in place when rows are drawn and autoplay is decided.
                    syncPlaylists();
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only a loaded list is saved back here. An expanded list was requested with
                    // SAVE_AFTER_EXPANDING, and onStop saves it when the manager is idle.
                    savePlaylist();

                    // This also holds when the service had no list at all, so a fresh service
                    // receives the loaded list.
                    if ( audioServiceIsPlayingThis ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if ( ( audioService != null ) && isPlayingCurrentPlaylist() ) {
                        if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
                            if ( progressBlinker != null )
                                progressBlinker.start();
                        }
                    }
                }
            }
            else if ( "com.callelor.music.Audio628062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // Need to expand.
                expandPlaylist();
            }
            else if ( "com.callelor.music.Audio628062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // The service check is made before playlist is replaced. Afterwards, isSamePlaylist
                // would compare against the new list instead of the one the service was given. A
                // service with no playlist at all also counts as playing this one.
                boolean audioServiceIsPlayingThis = ( audioService != null ) && ( ( audioService.getPlaylist() == null ) || audioService.getPlaylist().isSamePlaylist(playlist) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio628062_PlaylistManager.getCurrentPlaylist();

                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylists();
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if ( audioServiceIsPlayingThis ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when no playlist was returned.
                stopRefreshAnimation();
            }
            else if ( !"com.callelor.music.Audio628062.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.callelor.music.Audio628062.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String status = intent.getStringExtra("com.callelor.music.PlaylistManager.extra.STATUS");

                if ( status != null ) {
                    // status must be a PlaylistStatus name, or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch ( playlistStatus ) {
                        case ERROR_EXPANDING:
                            // Stop the refresh animation.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the service and this activity onto one playlist object. If the service holds a list
     * that isSamePlaylist ours but is another instance, the service's selected item is copied into ours
     * first. If the lists are not the same at all, the method returns early and the service keeps
     * its own list.
     */
    private void syncPlaylists() {
        // If the audio service is playing this playlist, make sure the controls and playing state are set.
        if ( ( audioService != null ) && ( playlist != null ) ) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if ( servicePlaylist != null ) {
                if ( !servicePlaylist.isSameInstance(playlist) ) {
                    if ( !servicePlaylist.isSamePlaylist(playlist) )
                        return;

                    // Same tracks. Figure out which item the service has selected.
                    int itemIndex;
                    // The service's own index is trusted only if its item at that index is the
                    // item the service reports as current. Otherwise that item is looked up in
                    // this list, first as an object and then by uri. Example: the service's index
                    // is 3, but its current item sits at 5 in this list, so indexOf gives 5 and
                    // this list's current index becomes 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if ( currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        itemIndex = ( currentItem != null ) ? playlist.indexOf(currentItem) : -1;

                        if ( itemIndex == -1 ) {
                            itemIndex = ( currentItem != null ) ? playlist.indexOfUri(currentItem.uri) : -1;
                        }
                    }
                    else
                        itemIndex = currentIndex;

                    // An item found neither way gives -1, which isValidIndex rejects, so the
                    // current index is left unchanged.
                    if ( playlist.isValidIndex(itemIndex) )
                        playlist.setCurrentIndex(itemIndex);
                }

                // The playback state is copied from the service whenever it had a list, so
                // saveListScroll stores the service's state as playerState.
                playlist.playbackState = audioService.getState();
            }

            // Now set the Audio service's playlist, which actually may be the same.
            audioService.setPlaylist(playlist);
            // Every setPlaylist call in this activity is followed by resetting startIndex to 0.
            audioService.startIndex = 0;
        }
    }

    /**
     * Undoes onStart. An expandable list is saved unless the playlist manager reports itself busy.
     * Then the cache task is cancelled, the service unbound, the receivers removed, the cached
     * views released and both animations stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // If we expanded the playlist and it hasn't been saved, save it.
        if ( playlistExpandable && !Audio628062_PlaylistManager.isBusy(this) )
            savePlaylist();

        // Kill the cache task if we need to.
        if ( cacheTask != null ) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind service.
        if ( serviceBound || serviceBindRequested ) {
            // Unbinding when only serviceBindRequested is set covers a bind that has not connected
            // yet.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unbind receivers.
        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release the objects we collected.
        trackTitleView = null;
        // With seekBar null, progressUpdater stops rescheduling itself.
        seekBar = null;
        stopBlinkingTitle();

        stopRefreshAnimation();
    }

    /**
     * Cancels any running track info fetch before the activity goes away, and drops the service
     * reference.
     */
    @Override
    public void onDestroy() {
        if ( infoTask != null ) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A PLAYLIST_SAVED broadcast, if one arrives, is accepted by PlaylistManagerReceiver with no
     * action.
     */
    private void savePlaylist() {
        // Save the expanded playlist.
        Intent intent = new Intent("com.callelor.music.Audio628062.PlaylistManager.action.SAVE", null, Audio628062.this, Audio628062_PlaylistManager.class);
        intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628062_playlist.json");

        // The playlist goes through setCurrentPlaylist because the SAVE intent carries only the file
        // name.
        Audio628062_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The scroll position is saved on every pause, so restoreListScroll can return to it after
     * recreation or when a new playlist arrives.
     */
    @Override
    public void onPause() {
        // Save the list index.
        super.onPause();
        saveListScroll();
        configChanging = false;
    }

    /**
     * Rebuilds the control bar from the service. With the service on this list, the seek bar is
     * enabled and, once the track is prepared, sized to the duration and set to the position, with
     * -1 for either shown as 0:00. A playing track starts the once-a-second progressUpdater.
     * Otherwise every control resets to no_track. Nothing happens if the layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        // Connect the playback UI with the audio service.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ( seekBar == null )
            return;

        if ( ( audioService != null ) && isPlayingCurrentPlaylist() ) {
            seekBar.setEnabled(true);

            if ( audioService.isPrepared() ) {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when none is shown yet or the title
                // reads no_track, so a message set by a broadcast is kept.
                if ( ( trackTitleView == null ) || ( statusText == null ) || statusText.equals(getString(R.string.no_track)) )
                    setTrackTitle(audioService.getNowPlayingText());

                int seekPosition = audioService.getCurrentPosition();
                String currentTime;

                if ( seekPosition != -1 ) {
                    seekBar.setProgress(seekPosition);
                    currentTime = TimeFormatter.format(seekPosition);
                }
                else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }

                setCurrentTimeText(currentTime);

                int duration = audioService.getDuration();
                String totalTime = ( duration != -1 ) ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(totalTime);

                // Track playing. Make sure the timer is started.
                if ( audioService.isPlaying() ) {
                    // Posts progressUpdater after 1000 ms, and it reposts itself while the service
                    // plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
                seekBar.setProgress(0);

            // A drag moves the service only while the service is still on this list, but the time
            // text follows the drag in either case.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                            // User has changed the seek bar position. Update the audioService.
                            if ( fromUser && ( audioService != null ) ) {
                                if ( isPlayingCurrentPlaylist() )
                                    audioService.seekTo(progress);

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekbar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinkingTitle();

            // Refresh the list's playing indicators, too.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if ( adapter != null )
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Toggles the current time between visible and invisible on each tick of the BlinkTimer. It is
     * started when playback pauses and stopped by stopBlinkingTitle.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Blink the time text.
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the timer and forces the time visible, so blinking never ends with the time hidden.
     * Both steps need currentTimeView, which setCurrentTimeText looks up.
     */
    private void stopBlinkingTitle() {
        // Reset the blinking.
        if ( progressBlinker != null ) {
            if ( currentTimeView != null ) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text goes into the saved state
     * and is shown again after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if ( trackTitleView == null )
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if ( trackTitleView != null ) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up once and caches it. The blinker and stopBlinkingTitle use the same cached
     * view.
     */
    private void setCurrentTimeText(String text) {
        if ( currentTimeView == null )
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if ( currentTimeView != null ) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if ( totalTimeView == null )
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if ( totalTimeView != null )
            totalTimeView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its display name for the failure toasts in setAsSound.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch ( type ) {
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
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return getString(resId);
    }

    /**
     * Polls the service once per tick, and a position of -1 shows as 0:00. It keeps going by
     * posting itself again 1000 ms later while the service plays. It stops when playback stops,
     * when the service is gone, or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ( audioService == null )
                return;

            if ( seekBar != null ) {
                // Update the seek bar position.
                int position = audioService.getCurrentPosition();

                if ( position != -1 ) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Keep it going.
                if ( audioService.isPlaying() )
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control-bar clicks by view id. Play always hands the service this activity's list
     * and the list's current index. Prev and next go to the service when it plays this list, and
     * otherwise only move the list's selection and repaint it.
     */
    @Override
    public void onClick(View view) {
        if ( view != null ) {
            int id = view.getId();

            if ( id == R.id.play ) {
                if ( audioService != null ) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A null playlist plays index 0.
                    intent.putExtra("com.callelor.music.extra.TRACK_INDEX", ( playlist != null ) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( id == R.id.pause ) {
                if ( audioService != null )
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if ( id == R.id.stop ) {
                if ( audioService != null )
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if ( id == R.id.prev ) {
                // Off the current list, prev only changes which row is selected, and nothing
                // starts playing.
                if ( isPlayingCurrentPlaylist() ) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if ( id == R.id.next ) {
                if ( isPlayingCurrentPlaylist() ) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if ( playlist != null ) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if ( id == R.id.indicator_shuffle ) {
                // The toggle reads getShuffleMode, so the stored preference decides the next
                // state.
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if ( id == R.id.indicator_repeat ) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                switch ( getRepeatMode() ) {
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

    // Clicking a playlist entry will start that item playing.
    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored. Valid ones start playing at once through playTrack.
        if ( index < 0 )
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names its action and its item
     * id is the row index, which onContextItemSelected reads back. The ringtone entry appears only
     * on devices with a phone radio, the same condition setAsSound checks.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ( playlist != null && playlist.isValidIndex(index) ) {
            AudioItem item = playlist.getItem(index);

            if ( item != null ) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ( ringtoneMenuEnabled && hasPhoneRadio() )
                menu.add(GROUP_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

            if ( notificationMenuEnabled )
                menu.add(GROUP_ID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);

            if ( alarmMenuEnabled )
                menu.add(GROUP_ID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);

            if ( shareMenuEnabled )
                menu.add(GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids name the context menu action. onContextItemSelected switches on them, so each must
     * be distinct.
     */
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_DOWNLOAD_AND_AUTOPLAY = 11;
    private static final int GROUP_ID_DELETE = 19;
    private static final int GROUP_ID_CANCEL = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_AUTOPLAY = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_REWIND = 18;

    /**
     * True when the device reports a phone type, and also when no TelephonyManager is available.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ( ( telephony == null ) || ( telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) );
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so it counts as held.
     */
    private boolean canWriteSettings() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Flags gating each context menu entry. The same flags are checked again when an entry is
     * chosen. shareActionEnabled controls the toolbar share action instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The item id is the playlist index set in onCreateItemContextMenu, and the group id picks the
     * action. An item id of -1 and unknown groups go to super. Stop, pause and rewind act on the
     * service only when the chosen row is the service's current track on this list.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int itemId = item.getItemId();

        if ( itemId == -1 ) {
            return super.onContextItemSelected(item);
        }
        else {
            switch ( item.getGroupId() ) {
            case GROUP_ID_TRACK_INFO:
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if ( audioItem != null ) {
                        // trackInfoItem must be set before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to choose and start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_BACKGROUNDING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_ID_PLAY:
            case GROUP_ID_AUTOPLAY:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_ID_STOP:
                if ( ( audioService != null ) && ( playlist != null ) ) {
                    boolean onCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

                    if ( onCurrentList && ( playlist.isCurrentIndex(itemId) ) ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio628062.this, audioService.getClass()));
                    }
                }
                break;
            case GROUP_ID_REWIND:
                if ( ( audioService != null ) && ( playlist != null ) ) {
                    boolean showProgressBar = false;
                    boolean onCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Rewinding the current track seeks the service to 0 and clears its stored
                    // cache progress. Any other row only has its cache progress cleared, and only
                    // when a cache service is present.
                    if ( onCurrentList && playlist.isCurrentIndex(itemId) ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if ( audioCacheService != null )
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);

                        showProgressBar = true;
                    }
                    else if ( audioCacheService != null ) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        showProgressBar = true;
                    }

                    if ( showProgressBar ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case GROUP_ID_CANCEL:
                if ( ( playlist != null ) && ( audioCacheService != null ) ) {
                    // Get the item we're trying to cancel.
                    AudioItem audioItem = playlist.getItem(itemId);

                    if ( audioItem != null ) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case GROUP_ID_PAUSE:
                if ( ( audioService != null ) && ( playlist != null ) ) {
                    boolean onCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

                    if ( onCurrentList && playlist.isCurrentIndex(itemId) ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio628062.this, audioService.getClass()));
                    }
                }
                break;
            // Queues a download that should start playback when done. A playlist load
            // PendingIntent is carried inside a play PendingIntent. Each takes a fresh
            // NotificationIds value as its request code, so separate downloads do not reuse one
            // PendingIntent.
            case GROUP_ID_DOWNLOAD_AND_AUTOPLAY: {
                if ( playlist != null ) {
                    // Get the item we're trying to download.
                    AudioItem audioItem = playlist.getItem(itemId);

                    if ( ( audioItem != null ) && audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
                        int requestCode = NotificationIds.next();
                        Playlist downloadPlaylist = playlist;
                        String filenameTitle = audioItem.title;
                        PendingIntent autoPlayIntent = null;

                        Intent playIntent = new Intent("com.callelor.music.audio.action.PLAY", null, Audio628062.this, AudioService.class);
                        playIntent.putExtra("com.callelor.music.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);

                        if ( downloadPlaylist != null )
                            playIntent.putExtra("com.callelor.music.extra.PLAYLIST_ID", downloadPlaylist.id);

                        playIntent.putExtra("com.callelor.music.extra.PLAYLIST_MANAGER_PREFIX", Audio628062_PlaylistManager.getPrefix());

                        if ( ( filenameTitle != null ) && !filenameTitle.isEmpty() )
                            playIntent.putExtra("com.callelor.music.extra.TITLE", filenameTitle);

                        // Attach the playlist load intent.
                        Intent playlistLoadIntent = Audio628062_PlaylistManager.createLoadIntent(Audio628062.this, "Audio628062_playlist.json");
                        playIntent.putExtra("com.callelor.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio628062.this, NotificationIds.next(), playlistLoadIntent, 0));
                        autoPlayIntent = PendingIntent.getService(Audio628062.this, requestCode, playIntent, 0);

                        if ( autoPlayIntent != null ) {
                            // With a cache service the download is queued directly. Otherwise a
                            // DOWNLOAD intent with the same uri and autoplay intent starts the
                            // cache service.
                            if ( audioCacheService != null )
                                audioCacheService.queueDownload(audioItem.uri, false, true, autoPlayIntent);
                            else {
                                // Build a simple intent.
                                Intent downloadIntent = new Intent("com.callelor.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.callelor.music.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.callelor.music.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.callelor.music.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(Audio628062.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download: the same checks as above, but no play intent and AUTOPLAY set to
            // false.
            case GROUP_ID_DOWNLOAD:
                if ( playlist != null ) {
                    // Get the item we're trying to download.
                    AudioItem audioItem = playlist.getItem(itemId);

                    if ( ( audioItem != null ) && audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
                        Intent downloadIntent = null;

                        if ( audioCacheService != null )
                            audioCacheService.download(audioItem.uri);
                        else {
                            // Build a simple intent.
                            downloadIntent = new Intent("com.callelor.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.callelor.music.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.callelor.music.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case GROUP_ID_DELETE:
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if ( audioItem != null ) {
                        // Delete the item.
                        if ( audioCacheService != null ) {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.callelor.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.callelor.music.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case GROUP_ID_ALARM:
                if ( alarmMenuEnabled ) {
                    // Alarm, notification and ringtone all take one route. With write-settings
                    // access the flow goes straight to the storage check. Without it, the flow
                    // asks for write-settings access first. The type and row travel in
                    // pendingRequestCode and pendingTrackIndex.
                    if ( canWriteSettings() ) {
                        setSoundWithPermission(PERMISSION_READ_STORAGE_FOR_ALARM, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_READ_STORAGE_FOR_ALARM, itemId);
                    }
                }
                break;
            case GROUP_ID_NOTIFICATION:
                if ( notificationMenuEnabled ) {
                    if ( canWriteSettings() ) {
                        setSoundWithPermission(PERMISSION_READ_STORAGE_FOR_NOTIFICATION, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_READ_STORAGE_FOR_NOTIFICATION, itemId);
                    }
                }
                break;
            case GROUP_ID_SHARE:
                if ( shareMenuEnabled ) {
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if ( audioItem != null ) {
                            // An empty text from buildNowPlayingText is replaced by the
                            // listening_to message with the app name.
                            String sound = buildNowPlayingText(audioItem);

                            if ( sound.length() == 0 )
                                sound = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                            // Create an intent to share.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sound);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if ( intent != null )
                        startActivity(intent);
                }
                break;
            case GROUP_ID_RINGTONE:
                if ( ringtoneMenuEnabled ) {
                    if ( canWriteSettings() ) {
                        setSoundWithPermission(PERMISSION_READ_STORAGE_FOR_RINGTONE, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_READ_STORAGE_FOR_RINGTONE, itemId);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Creates each managed dialog the first time it is shown: the indeterminate progress dialog
     * while info loads, and the track info dialog. The info dialog wraps an inflated view kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch ( id ) {
        case DIALOG_BACKGROUNDING_TRACK_INFO:
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog) dialog).setIndeterminate(true);
            ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the fetch and removes the dialog, so
                    // the next request creates it fresh. When no task is running, cancel leaves
                    // trackInfoItem as it was.
                    if ( infoTask != null ) {
                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_BACKGROUNDING_TRACK_INFO);
                    }
                }
            });
            break;
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(Audio628062.this).inflate(
                    R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog either way clears showingTrackInfo, so
                            // onPrepareDialog and onSaveInstanceState treat the dialog as closed.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Runs before every show of a managed dialog. For the info dialog, it copies the buffered
     * fields into the views and hides each heading, divider and text whose value is null or empty.
     * For the progress dialog, it starts the fetch that later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch ( id ) {
        case DIALOG_TRACK_INFO:
            if ( showingTrackInfo && ( trackInfoView != null ) ) {
                // Track title.
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);

                if ( view != null ) {
                    // An empty or null title shows track_has_no_title instead.
                    view.setText(( trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ( ( trackInfoArtist != null ) && ( trackInfoArtist.length() > 0 ) ) {
                    if ( artistHeading != null )
                        artistHeading.setVisibility(View.VISIBLE);

                    if ( artistLine != null )
                        artistLine.setVisibility(View.VISIBLE);

                    if ( artistView != null ) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( artistHeading != null )
                        artistHeading.setVisibility(View.GONE);

                    if ( artistLine != null )
                        artistLine.setVisibility(View.GONE);

                    if ( artistView != null ) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Album.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ( ( trackInfoAlbum != null ) && ( trackInfoAlbum.length() > 0 ) ) {
                    if ( albumHeading != null )
                        albumHeading.setVisibility(View.VISIBLE);

                    if ( albumLine != null )
                        albumLine.setVisibility(View.VISIBLE);

                    if ( albumView != null ) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( albumHeading != null )
                        albumHeading.setVisibility(View.GONE);

                    if ( albumLine != null )
                        albumLine.setVisibility(View.GONE);

                    if ( albumView != null ) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Year.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ( ( trackInfoYear != null ) && ( trackInfoYear.length() > 0 ) ) {
                    if ( yearHeading != null )
                        yearHeading.setVisibility(View.VISIBLE);

                    if ( yearLine != null )
                        yearLine.setVisibility(View.VISIBLE);

                    if ( yearView != null ) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( yearHeading != null )
                        yearHeading.setVisibility(View.GONE);

                    if ( yearLine != null )
                        yearLine.setVisibility(View.GONE);

                    if ( yearView != null ) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ( ( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length() > 0 ) ) {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if ( shoutcastView != null ) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility(View.GONE);

                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility(View.GONE);

                    if ( shoutcastView != null ) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // Description.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ( ( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ) ) {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if ( descriptionLine != null )
                        descriptionLine.setVisibility(View.VISIBLE);

                    if ( descriptionView != null ) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if ( scrollView != null ) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // description text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility(View.GONE);

                    if ( descriptionLine != null )
                        descriptionLine.setVisibility(View.GONE);

                    if ( descriptionView != null ) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_BACKGROUNDING_TRACK_INFO:
            // The item is copied to a final local because the helpers below clear trackInfoItem
            // before they use it.
            final AudioItem trackInfoDialogItem = trackInfoItem;

            if ( trackInfoDialogItem != null ) {
                // Live streams are probed for stream metadata unless isNewHtml rejects the uri.
                // Other items use an asset task for packaged assets, or an HTTP task for
                // everything else.
                if ( trackInfoDialogItem.type.isLiveStream() ) {
                    if ( isNewHtml(trackInfoDialogItem.uri) ) {
                        trackInfoItem = trackInfoDialogItem;
                        TrackProbeListener callback = new TrackProbeListener(this, trackInfoDialogItem);

                        // Start downloading now.
                        MetadataLoadTask metadataLoadTask = new MetadataLoadTask(callback);
                        infoTask = metadataLoadTask;
                        metadataLoadTask.execute(trackInfoDialogItem.uri);
                    }
                    else
                        showTrackInfo(trackInfoDialogItem, DownloadResult.empty());
                }
                else {
                    trackInfoItem = trackInfoDialogItem;
                    InfoResultListener callback = new InfoResultListener(this, trackInfoDialogItem);

                    // Load it.
                    if ( trackInfoDialogItem.isAsset() ) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                        infoTask = assetMetadataTask;

                        // We have an asset.
                        try {
                            String url = trackInfoDialogItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            // A non-empty playlist folder prefixes the asset path. Example: folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3".
                            if ( ( folder != null ) && !"".equals(folder) ) {
                                url = folder + "/" + url;
                            }

                            assetMetadataTask.execute(getAssets().openFd(url));
                        }
                        catch (IOException e) {
                            // Unable to load asset.
                            e.printStackTrace();
                            // If the asset cannot be opened, the fetch is dropped and
                            // ShowTrackInfoRunnable is posted for the item.
                            infoTask = null;
                            trackInfoItem = null;

                            if ( handler != null ) {
                                handler.post(new ShowTrackInfoRunnable(this, trackInfoDialogItem));
                            }
                        }
                    }
                    else {
                        HttpTrackInfoTask trackInfoTask = new HttpTrackInfoTask(callback);
                        infoTask = trackInfoTask;
                        trackInfoTask.execute(trackInfoDialogItem.uri);
                    }
                }
            }
            else if ( handler != null ) {
                // Without an item there is nothing to fetch, so the progress dialog is removed and
                // a toast says that no track info could be had.
                handler.post(new InfoErrorRunnable(this));
            }
            break;
        }
    }

    /**
     * Expands the refresh item's action view when the menu already exists, and clears
     * startProgressWhenReady. Otherwise it sets the flag, so onCreateOptionsMenu starts the
     * animation later.
     */
    private void startRefreshAnimation() {
        boolean startProgress = false;

        if ( refreshMenuItem != null )
            MenuItemCompat.expandActionView(refreshMenuItem);
        else
            startProgress = true;

        startProgressWhenReady = startProgress;
    }

    /**
     * Collapses the refresh action view if the menu exists, and in every case clears the pending
     * request.
     */
    private void stopRefreshAnimation() {
        if ( refreshMenuItem != null )
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Keeps the share item only when shareActionEnabled is set, and the refresh item only when
     * needRefreshAction is set. refreshMenuItem is captured here, so an animation requested before
     * the menu existed can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if ( shareActionEnabled ) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if ( shareMenuItem != null ) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if ( shareMenuItem != null ) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if ( startProgressWhenReady )
                startRefreshAnimation();
        }
        else {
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
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

        if ( shuffleModeMenuItem != null ) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();

            if ( shuffleModeSubMenu != null ) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeItem = shuffleModeSubMenu.findItem(( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if ( shuffleModeItem != null )
                    shuffleModeItem.setChecked(true);
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if ( repeatModeMenuItem != null ) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();

            if ( repeatModeSubMenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch ( repeatMode ) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem repeatModeItem = repeatModeSubMenu.findItem(itemId);

                if ( repeatModeItem != null )
                    repeatModeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle entries leave isHandled false, so super also receives them. The repeat entries
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent = null;
        boolean isHandled = false;

        switch ( item.getItemId() ) {
        case R.id.stop:
            // Stop playback completely.
            if ( audioService != null ) {
                startService(new Intent(audioService.getStopAction(), null, Audio628062.this, audioService.getClass()));
            }

            isHandled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if ( playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                isHandled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if ( playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                isHandled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if ( playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                isHandled = true;
            }
            break;
        case R.id.goto_current_track:
            // Tell the user there isn't a current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            isHandled = true;
            break;
        case R.id.refresh:
            saveListScroll();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            isHandled = true;
            break;
        // Prefers the service's now-playing text, plus the current item's uri when it is remote.
        // It falls back to the list's selected item, and finally to the app name. Example: a
        // prepared service with text "Intro" and remote uri u shares the listening_to text for
        // "Intro" followed by " u".
        case R.id.share: {
            // Find the current playing track.
            String sound = "";

            if ( ( audioService != null ) && audioService.isPrepared() ) {
                String trackName = audioService.getNowPlayingText();
                if ( ( trackName != null ) && ( trackName.length() > 0 ) && !trackName.equals(getString(R.string.no_track)) )
                    sound = getString(R.string.listening_to, trackName);

                AudioItem currentItem = audioService.getCurrentItem();

                if ( currentItem != null ) {
                    if ( currentItem.isRemote() ) {
                        // Add the URL to it.
                        if ( sound.length() > 0 )
                            sound += " ";

                        sound += currentItem.uri;
                    }
                }
            }
            else if ( ( playlist != null ) && ( playlist.getCurrentIndex() != -1 ) ) {
                // Use the most recently played item.
                sound = buildNowPlayingText(playlist.getCurrentItem());
            }

            if ( sound.length() == 0 )
                sound = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

            // Create an intent to share.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, sound);
            startActivity(intent);

            isHandled = true;
            break;
        }
        }

        if ( !isHandled )
            isHandled = super.onOptionsItemSelected(item);

        return isHandled;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state and current index. Of these, only listIndex is read back, by
     * restoreListScroll.
     */
    private void saveListScroll() {
        // Find the first completely visible index. If that item doesn't exist, use 0.
        if ( layoutManager != null ) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if ( index == -1 )
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if ( prefs != null ) {
                SharedPreferences.Editor prefsEdit = prefs.edit();

                if ( prefsEdit != null ) {
                    prefsEdit.putInt("listIndex", index);

                    if ( playlist != null ) {
                        prefsEdit.putString("playerState", playlist.playbackState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if ( prefs != null ) {
            int index = prefs.getInt("listIndex", 0);

            if ( layoutManager != null )
                layoutManager.scrollToPosition(index);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause clears the
        // flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
