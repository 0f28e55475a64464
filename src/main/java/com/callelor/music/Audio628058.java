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
 * Music activity with previous/next buttons and a list of sounds.
 */
public class Audio628058 extends AndromoActivity implements
      View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   private static boolean initialized = true;

   /**
    * One checker shared by every instance; isParentReachable asks it whether the parent screen can
    * be reached, always passing the key "material".
    */
   private static AndromoActivity.ParentReachabilityChecker compatHelper =
         new AndromoActivity.ParentReachabilityChecker();

   /**
    * Last vibrant swatch color received in onToolbarSwatchReady; it is painted as the background
    * of the music controls container.
    */
   private int toolbarColor;
   /**
    * Text last passed to setTitleText, stored even when the title view cannot be found; it is
    * saved and restored across recreation and compared with the no_track string to decide whether
    * a new now-playing text may replace it.
    */
   private String statusText;
   /**
    * Set when the bound service connects and cleared only in onDestroy; every command path checks
    * it for null, so a tap made before the first connection sends nothing.
    */
   private AudioService audioService;
   /**
    * Non-null exactly while the receiver is registered: onStart creates and registers it, onStop
    * unregisters it and sets it back to null.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheBound;
   /**
    * When this is null, the cache actions in onContextItemSelected fall back to start-service
    * intents carrying the same URI and autoplay extras.
    */
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Obtained in onCreate, before onStart registers receivers with it, so onStart and onStop can
    * use it without a null check.
    */
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Cancelled and cleared in onStop so a background sync does not outlive the visible activity.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Inflated when dialog 2 is created and filled in onPrepareDialog; onSaveInstanceState also
    * reads its scroll view to keep the reading position.
    */
   private View trackInfoView;
   /**
    * The trackInfo fields hold what dialog 2 shows; showTrackInfo fills them, onSaveInstanceState
    * and onCreate carry them across recreation, and onPrepareDialog hides each section whose value
    * is null or empty.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched for dialog 3; saved as a parcelable only when non-null, so a
    * recreated activity can tell a fetch was in progress and then loads the playlist with a max
    * age of 0.
    */
   AudioItem pendingItem;
   /**
    * Task fetching info for pendingItem; cancelled when the progress dialog is cancelled or the
    * activity is destroyed, and cleared by showTrackInfo when a result arrives.
    */
   TrackInfoTask currentTask;
   /**
    * Compared by isNewBadHtml with a live-stream URI; a stream whose URI equals it skips the
    * metadata fetch. Declared volatile so a write on one thread is seen by reads on another.
    */
   volatile String lastBadHtml;
   /**
    * True when the resource arrays describe a list the playlist manager has to expand; it decides
    * whether onRestart reloads and onStop saves the playlist.
    */
   private boolean playlistExpandable;
   /**
    * Reset to false in onCreate; while true, refreshList and the service connection play track 0
    * if nothing else is playing.
    */
   private boolean autoPlayPending;
   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
    */
   private boolean configRetained;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Null when the refresh action was removed from the menu or the menu is not built yet;
    * showRefreshMenu and hideRefreshMenu tolerate both cases.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers that refresh progress must appear once the menu exists: showRefreshMenu sets it
    * while refreshMenuItem is still null, and onCreateOptionsMenu replays it.
    */
   private boolean progressWhenReady;
   /**
    * Whether the refresh action stays in the options menu; set for expandable playlists and
    * restored from saved state.
    */
   private boolean needRefreshAction;
   /**
    * True while dialog 2 is open; both dialog buttons clear it, and a recreated activity that
    * restores it as true loads the playlist with a max age of 0.
    */
   boolean showingTrackInfo;
   /**
    * The activity's list; it can be replaced by the service's own instance on connection and by
    * the shared list on PLAYLIST_LOADED or PLAYLIST_EXPANDED.
    */
   private Playlist playlist;
   private AudioCacheManager cacheConnectionHolder;
   /**
    * The view fields below are looked up lazily by findViewById; onStop clears titleView and
    * seekBar so they are resolved again after a restart.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 until onCreate resolves the app-name resource; the share actions pass it to
    * AppInfo.getAppName for the fallback message.
    */
   int appNameResId = -1;
   /**
    * pendingRequestCode and pendingRequestIndex hold a sound request across permission dialogs and
    * the system settings screen: code 1 is ringtone, 2 notification, 3 alarm, and the index is the
    * playlist position; -1 in either means nothing is pending.
    */
   private int pendingRequestCode = -1;
   private int pendingRequestIndex = -1;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType streamType = PlayerType.STREAM;
   /**
    * Created once and reused by showToast, so a new message replaces the text of the toast already
    * on screen instead of queueing another one.
    */
   private Toast toast = null;
   /**
    * Starting values only; applyToolbarTheme, run at the end of onCreate and again from the swatch
    * callback, replaces activeColor (which tints enabled controls) and inactiveColor (used for the
    * shuffle and repeat indicators when off).
    */
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;
   /**
    * audioServiceBound turns true in the connection callback, while bindRequested is set before
    * bindService; onStart binds only when both are false, so a pending bind is not repeated, and
    * onStop unbinds if either is set.
    */
   private boolean audioServiceBound = false;
   private boolean bindRequested = false;
   /**
    * The four enabled flags gate both which context-menu entries are added and whether a selected
    * entry is acted on.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareActionVisible = true;
   /**
    * Flipped on every blink tick; false means the next tick hides the current-time label.
    */
   private boolean textBlinkState = false;
   /**
    * Created with the activity on the main thread, so it posts to the main looper; showTrackInfo
    * and the info-fetch failure path use it to touch dialogs on the UI thread.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation read once in onCreate.
    */
   private int rotation = -1;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; refreshList or
    * the service connection consumes it once and resets it to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * Connection for the cache service: on connect it keeps the service and selects the cache file,
    * on disconnect it clears the bound flag.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         // The binder is a ServiceBinder whose serviceReference points at the service instance.
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheBound = true;
         // The shared cache file name is set before the merge call on this screen's file name, so
         // the merge runs with the shared file already current.
         audioCacheService.setCurrentFilename("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audio628058_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         cacheConnectionHolder = null;
      }
   };

   /**
    * BlinkTimer runs this runnable repeatedly; each run flips the current-time label, so a paused
    * track shows a blinking time. The Paused state starts it, and stopBlink ends it and leaves the
    * label visible.
    */
   private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         // The label may not be resolved yet, because setCurrentTimeText looks it up lazily; until
         // then a tick changes nothing.
         if (currentTimeView != null)
         {
            // Toggle the current time text to make it blink
            if (textBlinkState)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }

            textBlinkState = !textBlinkState;
         }
      }
   });

   /**
    * One tick of the progress loop: it copies the service position into the seek bar and the
    * label, then reschedules itself while the service is playing.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               // The service reports -1 when it has no position; the label then shows 0:00 instead
               // of a formatted time.
               int position = audioService.getCurrentPosition();

               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               // Keep updating the progress once per second while playing
               if (audioService.isPlaying())
               {
                  // Posting on the seek bar makes the next tick run one second later on the UI
                  // thread; the first tick after playback stops does not repost, which ends the
                  // loop.
                  seekBar.postDelayed(Audio628058.this.progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Provides a now-playing message for the given Audio item.
    *
    * @param item The Audio item to describe.
    *
    * @return The now-playing message.
    */
   private String describeNowPlaying(AudioItem item)
   {
      String message = "";

      if (item != null)
      {
         String title = item.title;

         // With a title, the artist, album and year are appended in brackets and the remote URI
         // after that; without one, only the item's URI is used.
         if ((title != null) && (title.length() > 0))
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            // Each part counts only when it is non-null and non-empty; for example title "Song",
            // artist "Ann", no album and year "2001" give "Song (Ann, 2001)".
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));

            // The bracket is opened only when at least one part exists, so a bare title stays
            // "Song" without empty brackets.
            if (hasArtist || hasAlbum || hasYear)
            {
               title += " (";

               if (hasArtist)
               {
                  title += artist;

                  if (hasAlbum)
                  {
                     title += ", " + album;
                  }

                  if (hasYear)
                  {
                     title += ", " + year;
                  }
               }
               else if (hasAlbum)
               {
                  title += album;

                  if (hasYear)
                  {
                     title += ", " + year;
                  }
               }
               else if (hasYear)
               {
                  title += year;
               }

               title += ")";
            }

            // For a remote item the URI follows after one space, as in "Song (Ann) " followed by
            // the URI, so the shared text carries the link.
            if (item.isRemote())
            {
               if (title.length() > 0)
               {
                  title += " ";
               }

               title += item.uri;
            }

            message = title;
         }
         else
         {
            // An item without a title falls back to its URI; with neither, the message stays
            // empty.
            String uri = item.uri;

            if ((uri != null) && (uri.length() > 0))
            {
               message = item.uri;
            }
         }
      }

      // An empty message stays empty, so the caller falls back to the app name.
      return (message.length() > 0) ? getString(R.string.listening_to, message) : "";
   }

   /**
    * Requests the external storage write permission, if it hasn't been granted, otherwise sets the
    * sound right away. Sets the given operation as the pending operation.
    *
    * @param requestCode       The request code identifying the kind of sound to set.
    * @param requestIndex      The index of the item for which the permission is requested.
    */
   private void requestSoundPermission(int requestCode, int requestIndex)
   {
      // Stored before any branch, so the rationale dialog and onRequestPermissionsResult can still
      // find the sound type and index after this method returns.
      pendingRequestCode = requestCode;
      pendingRequestIndex = requestIndex;

      boolean granted = (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

      if (!granted)
      {
         // When the user has already refused once, the prompt is explained in a confirm dialog
         // first; only the OK button goes on to the system permission request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            String prompt = getString(R.string.file_save_permission_request);

            showConfirmDialog(prompt,
               // OnClickListener
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int buttonId)
                  {
                     switch (buttonId)
                     {
                        case Dialog.BUTTON_POSITIVE:
                        {
                           // The request code is the sound type, so onRequestPermissionsResult can
                           // map the answer back to ringtone, notification or alarm.
                           ActivityCompat.requestPermissions(Audio628058.this,
                                 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                 pendingRequestCode);
                           break;
                        }

                        case Dialog.BUTTON_NEGATIVE:
                        default:
                        {
                           // Refusing or dismissing the rationale drops the pending request, so a
                           // later settings result cannot replay it.
                           pendingRequestCode = -1;
                           pendingRequestIndex = -1;
                           break;
                        }
                     }
                  }
               },
               // OnCancelListener
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     pendingRequestCode = -1;
                     pendingRequestIndex = -1;
                  }
               }
            );
         }
         else
         {
            // No rationale is needed, so the system permission dialog is requested directly; the
            // answer arrives in onRequestPermissionsResult with this code.
            ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      }
      else
      {
         // Permission already held: the sound is set at once, mapping code 1 to TYPE_RINGTONE, 2
         // to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other code does nothing.
         switch (requestCode)
         {
            case 1:
            {
               setAsSound(requestIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            }

            case 2:
            {
               setAsSound(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }

            case 3:
            {
               setAsSound(requestIndex, RingtoneManager.TYPE_ALARM);
               break;
            }

            default:
            {
               break;
            }
         }

         // The request is complete here, so the pending values are reset to -1.
         pendingRequestCode = -1;
         pendingRequestIndex = -1;
      }
   }

   /**
    * Asks the playlist manager to load the saved JSON playlist; onCreate passes 0 while track info
    * is shown or fetched and 86400000 ms (24 hours) otherwise, and onRestart passes 86400000. The
    * result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
    */
   private void loadPlaylist(long maxAgeMillisecs)
   {
      // Load new sounds list
      Intent intent = new Intent("com.callelor.music.Audio628058.PlaylistManager.action.LOAD", null,
            this, Audio628058_PlaylistManager.class);

      intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME",
            "Audio628058_playlist.json");
      // The maximum age travels as a long extra, so callers must pass a long value.
      intent.putExtra("com.callelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
      startService(intent);
   }

   /**
    * Receives a fetch result for an item: the task state is cleared at once, and the dialog work
    * is posted to the main-thread handler, where the progress dialog is removed, the trackInfo
    * fields are filled and dialog 2 is shown.
    */
   void showTrackInfo(final AudioItem item, final DownloadResult result)
   {
      // Clearing these first means a late cancel of dialog 3 finds no task to cancel and saved
      // state no longer reports a fetch in progress.
      currentTask = null;
      pendingItem = null;

      if (handler != null)
      {
         // Posting keeps dialog calls on the UI thread regardless of which thread delivered the
         // result.
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(3);

               String info;

               // A missing or empty result shows only the item title, with the stream section left
               // empty so onPrepareDialog hides it.
               if ((result == null) || (result == DownloadResult.empty()))
               {
                  trackInfoTitle = item.title;
                  info = "";
               }
               else
               {
                  // The song title goes two line separators below the item title, for example
                  // "Radio" and "Tune" become "Radio", a blank line, then "Tune"; an empty song
                  // title leaves only "Radio".
                  String crlf = System.getProperty("line.separator");

                  trackInfoTitle = (result.getSongTitle().length() > 0) ?
                        (item.title + crlf + crlf + result.getSongTitle()) : item.title;

                  // A non-zero stream status is shown as online and zero as offline, followed by
                  // current and unique listeners, peak and maximum listeners, and bitrate, one per
                  // line.
                  String description = (result.streamStatus != 0) ?
                        getString(R.string.metadata_status_online) :
                        getString(R.string.metadata_status_offline);

                  info = description + crlf +
                        getString(R.string.metadata_current_listeners,
                              result.currentListeners, result.uniqueListeners) + crlf +
                        getString(R.string.metadata_peak_listeners,
                              result.peakListeners) + crlf +
                        getString(R.string.metadata_max_listeners,
                              result.maxListeners) + crlf +
                        getString(R.string.metadata_bitrate, result.bitrate);
               }

               // Artist, album and year are cleared so values from an earlier item never appear
               // next to this one.
               trackInfoShoutcast = info;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // Scroll position 0 makes the new dialog open at the top rather than at an older
               // item's reading position.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * Tints the shuffle button for the given mode: sequential uses the shuffle drawable and the
    * inactive color, shuffle keeps the current drawable with the active color.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode)
   {
      ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

      if (button != null)
      {
         int color;

         switch (mode)
         {
            case SEQUENTIAL:
            {
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveColor;
               break;
            }

            case SHUFFLE:
            {
               color = activeColor;
               break;
            }

            // Any other mode gets the inactive look and returns before the shared tint below.
            default:
            {
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }

         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
    * indicator, stores the mode under PLAYLIST_MODE and shows the message if there is one.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message)
   {
      if (playlist != null)
      {
         // Setting SHUFFLE also reshuffles at once; going back to SEQUENTIAL only changes the mode
         // field.
         playlist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist;

      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }
      else
      {
         servicePlaylist = null;
      }

      // The service may hold a different list, which also receives the mode; when it holds the
      // very same instance, it is not shuffled a second time.
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;

         // Avoid shuffling the same playlist twice
         if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
               ((playlist == null) || !servicePlaylist.isSameInstance(playlist)))
         {
            servicePlaylist.shuffle();
         }
      }

      updateShuffleIndicator(mode);

      // The mode is saved even without a playlist, so getShuffleMode returns it the next time the
      // screen opens.
      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      // The options menu passes null, so menu changes show no toast while the indicator button's
      // changes do.
      if ((message != null) && (message.length() > 0))
      {
         showToast(message);
      }
   }

   /**
    * Switches the repeat icon and tint: OFF shows the plain icon in the inactive color, ONE_TRACK
    * the repeat-one icon in the active color, ALL_TRACKS the plain icon in the active color.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode)
   {
      ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

      if (view != null)
      {
         int color;

         switch (mode)
         {
            case OFF:
            {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveColor;
               break;
            }

            case ONE_TRACK:
            {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = activeColor;
               break;
            }

            case ALL_TRACKS:
            {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = activeColor;
               break;
            }

            // Any other mode gets the inactive look and returns before the shared tint below.
            default:
            {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }

         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies a repeat mode to the service first and the activity's playlist second, then updates
    * the indicator, stores the mode under REPEAT_MODE and shows the message if there is one.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }

      updateRepeatIndicator(mode);

      // Stored in the same preferences file as the shuffle mode, read back by loadRepeatMode.
      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if ((message != null) && (message.length() > 0))
      {
         showToast(message);
      }
   }

   /**
    * The same click listener serves both buttons, so it must switch on the button id; dismissing
    * with back or outside the dialog goes to the cancel listener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
         DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Shows exactly one of play and pause; pause appears only when playback is on and the service
    * holds this activity's playlist, so another screen's playback leaves the play button here.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      boolean showPause = (playing && isPlayingCurrentPlaylist());

      // Both buttons are looked up lazily and kept, so later calls skip findViewById.
      if (playButton == null)
      {
         playButton = ((ImageButton) findViewById(R.id.play));
      }

      if (playButton != null)
      {
         if (showPause)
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
         pauseButton = ((ImageButton) findViewById(R.id.pause));
      }

      if (pauseButton != null)
      {
         if (showPause)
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
    * True for any non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
    * non-null URI counts as new.
    */
   private boolean isNewBadHtml(String html)
   {
      return (html != null) && !html.equals(lastBadHtml);
   }

   /**
    * Shows a short toast, ignoring null or empty messages.
    */
   private void showToast(String message)
   {
      // Ignore null or empty strings
      if ((message != null) && (message.length() > 0))
      {
         // The toast is created empty once; later messages only change its text, so quick taps
         // update one toast instead of stacking several.
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Explains the need and, on OK, opens the system screen for writing settings for this package
    * with request code 50; onActivityResult then checks the permission again and resumes with
    * requestSoundPermission.
    */
   private void requestWriteSettingsPermission(final int requestCode, final int requestIndex)
   {
      pendingRequestCode = requestCode;
      pendingRequestIndex = requestIndex;

      String prompt = getString(R.string.write_settings_permission_request);

      showConfirmDialog(prompt,
         // OnClickListener
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int buttonId)
            {
               switch (buttonId)
               {
                  case Dialog.BUTTON_POSITIVE:
                  {
                     // The package URI makes the settings screen open on this app's own entry.
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                     intent.setData(Uri.parse("package:com.callelor.music"));
                     startActivityForResult(intent, 50);
                     break;
                  }

                  case Dialog.BUTTON_NEGATIVE:
                  default:
                  {
                     // Refusing or dismissing drops the pending request, which stops the chain
                     // before any sound is set.
                     pendingRequestCode = -1;
                     pendingRequestIndex = -1;
                     break;
                  }
               }
            }
         },
         // OnCancelListener
         new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               pendingRequestCode = -1;
               pendingRequestIndex = -1;
            }
         }
      );
   }

   /**
    * Lazily resolves the total-time label and sets its text; nothing happens while the label is
    * absent from the layout.
    */
   private void setTotalTimeText(String time)
   {
      TextView totalTime;

      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }

      if (totalTimeView != null)
      {
         totalTime = totalTimeView;
         totalTime.setText(time);
      }
   }

   /**
    * Chooses the control colors and tints every control: a color of -1 takes the toolbar theme's
    * foreground color, any other value is used as given. The inactive color is derived from the
    * theme relative to the active one and equals it when no toolbar theme resolves.
    */
   private void applyToolbarTheme(int color)
   {
      if (color == -1)
      {
         // Apply the toolbar theme's color scheme
         int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

         if (theme != 0)
         {
            // With -1 and no toolbar theme attribute, activeColor keeps its previous value.
            activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getStyledTheme(this, theme));
         }
      }
      else
      {
         // Apply a custom color scheme
         activeColor = color;
      }

      // Defaults to the active color; the next step replaces it only when a toolbar theme exists.
      inactiveColor = activeColor;

      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (theme != 0)
      {
         inactiveColor = ThemeUtils.getInactiveColor(
               ThemeUtils.getStyledTheme(this, theme), activeColor);
      }

      // Play, pause, previous, next, the title and both time labels use the active color; later
      // indicator updates tint shuffle and repeat again for their current mode.
      ImageView image = (ImageView) findViewById(R.id.play);

      if (image != null)
      {
         image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      image = (ImageView) findViewById(R.id.pause);

      if (image != null)
      {
         image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView text = (TextView) findViewById(R.id.track_title);

      if (text != null)
      {
         text.setTextColor(activeColor);
      }

      text = (TextView) findViewById(R.id.time_current);

      if (text != null)
      {
         text.setTextColor(activeColor);
      }

      image = (ImageView) findViewById(R.id.prev);

      if (image != null)
      {
         image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      image = (ImageView) findViewById(R.id.next);

      if (image != null)
      {
         image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      // Shuffle and repeat start in the inactive color until the indicator updates run after the
      // service connects.
      image = (ImageView) findViewById(R.id.indicator_shuffle);

      if (image != null)
      {
         image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      image = (ImageView) findViewById(R.id.indicator_repeat);

      if (image != null)
      {
         image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      text = (TextView) findViewById(R.id.time_total);

      if (text != null)
      {
         text.setTextColor(activeColor);
      }
   }

   /**
    * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
    * item, the item is not a live stream and a ringtone has telephony; the first failed check
    * shows a long toast naming the problem. Otherwise SetRingtoneService receives the item, the
    * playlist folder and the RingtoneManager type.
    */
   private void setAsSound(int index, int type)
   {
      // The storage message names the sound type through getSoundTypeName, which accepts only the
      // three RingtoneManager types passed by the callers here.
      if (hasExternalStorage())
      {
         if (playlist != null)
         {
            AudioItem item = null;

            if (playlist.isValidIndex(index))
            {
               item = playlist.getItem(index);
            }

            if (item != null)
            {
               // Live streams have no file to install, so they are refused for every sound type.
               if (item.type.isLiveStream())
               {
                  Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
               }
               else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
               {
                  // Only the ringtone needs telephony; notification and alarm sounds still go
                  // ahead on devices without a phone.
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
               }
               else
               {
                  // The service works in the background and reports back through the RINGTONE_SET
                  // and ERROR broadcasts registered in onStart.
                  Intent intent = new Intent(this, SetRingtoneService.class);

                  intent.putExtra("com.callelor.music.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.callelor.music.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                  intent.putExtra("com.callelor.music.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(intent);
               }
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
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
               getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Lazily resolves the current-time label and sets its text; nothing happens while the label is
    * absent from the layout.
    */
   private void setCurrentTimeText(String time)
   {
      TextView currentTime;

      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTime = currentTimeView;
         currentTime.setText(time);
      }
   }

   /**
    * Starts playback of one track: the activity's playlist moves to the index, and when the
    * adapter has an item there and the service is bound, the service gets the playlist and a play
    * intent with the track index. Requires onCreate to have set recyclerView.
    */
   private void playTrack(final int index)
   {
      if (playlist != null)
      {
         // The index is set before the playlist is handed to the service, so the service receives
         // it already pointing at the chosen track.
         playlist.setCurrentIndex(index);
      }

      // Get the selected track from the recycler view adapter
      PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
      // An index outside the adapter gives no item, and nothing is started.
      Object item = (adapter != null) ? adapter.getItem(index) : null;

      if (item != null)
      {
         // Start the service
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            // startIndex 0 and autoPlay false are reset on every manual start.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play action name comes from the service itself, and the intent targets the
            // service's own class.
            final Intent intent = new Intent(audioService.getPlayAction(), null,
                  this, audioService.getClass());

            intent.putExtra("com.callelor.music.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so the next setTitleText looks the title view up again.
            titleView = null;

            // If the binding was lost, the same intent is used to bind again and the connection
            // callback refreshes the UI; otherwise the UI is refreshed now.
            if (!audioServiceBound)
            {
               bindRequested = true;

               bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
               updatePlaybackUi();
            }
         }
      }
   }

   /**
    * Gives "audio_event", the lower-cased screen type with a suffix.
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to its display name; any other value throws, for example type 99
    * gives "Invalid type: 99".
    */
   private String getSoundTypeName(int type)
   {
      int textId;

      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
         {
            textId = R.string.ringtone;
            break;
         }

         case RingtoneManager.TYPE_NOTIFICATION:
         {
            textId = R.string.notification_sound;
            break;
         }

         case RingtoneManager.TYPE_ALARM:
         {
            textId = R.string.alarm_sound;
            break;
         }

         default:
         {
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
         }
      }

      return getString(textId);
   }

   /**
    * Sets the title text and always stores it in statusText, even when the view cannot be found,
    * so saved state and later comparisons still see the latest text.
    */
   private void setTitleText(String text)
   {
      statusText = text;

      if (titleView == null)
      {
         titleView = ((TextView) findViewById(R.id.track_title));
      }

      if (titleView != null)
      {
         titleView.setText(text);
      }
   }

   /**
    * Starts an expansion: a new playlist with the fixed id, the current shuffle and repeat modes
    * and this class as owner is put in the manager's static shared slot, then an EXPAND intent
    * names the four resource arrays and asks for a save afterwards. PLAYLIST_EXPANDED later takes
    * the filled list from the same slot.
    */
   private void expandPlaylist()
   {
      // Expand the sounds list
      Context context = getApplicationContext();
      final Intent intent = new Intent("com.callelor.music.Audio628058.PlaylistManager.action.EXPAND",
            null, context, Audio628058_PlaylistManager.class);

      // Set the new playlist as the pending save playlist
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

      // The same id is used when building the fixed list in onCreate, so isSamePlaylist can match
      // a service list with either kind.
      builder.id = "Audio628058/playlist_1074575_794668_628058";
      builder.loadMode = Playlist.LoadMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = this.getClass().getName();
      // The slot is filled before startService, so the manager finds the playlist when it handles
      // the intent.
      Audio628058_PlaylistManager.setSharedPlaylist(builder.build());

      intent.putExtra("com.callelor.music.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio628058_track_files);
      intent.putExtra("com.callelor.music.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio628058_track_titles);
      intent.putExtra("com.callelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio628058_track_descriptions);
      intent.putExtra("com.callelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio628058_track_types);
      intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628058_playlist.json");
      // Saving after expanding lets PLAYLIST_EXPANDED skip the explicit savePlaylist call that
      // PLAYLIST_LOADED makes.
      intent.putExtra("com.callelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // Shows refresh progress now, or remembers it for when the menu is built.
      showRefreshMenu();
   }

   /**
    * Shows the current playlist in the list, restores the saved scroll position and handles any
    * pending auto-play; without a recycler view it does nothing.
    */
   private void refreshList()
   {
      if (recyclerView == null)
      {
         return;
      }

      // The first call creates the adapter with this activity as click and context-menu listener;
      // later calls only swap the playlist, keeping the adapter.
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this,
               this, playlist, R.layout.audio_list_row_audio628058));
      }
      else
      {
         PlaylistAdapter adapter =
               ((PlaylistAdapter) recyclerView.getAdapter());

         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      // Restored on every refresh, so a new or expanded list opens where the user last left it.
      restoreScrollPosition();

      // Auto-play waits until both the playlist and the service exist; otherwise the request stays
      // pending for the connection callback.
      if ((playlist != null) && (audioService != null))
      {
         // Check if a specific track index needs to be played
         if (autoPlayTrack >= 0)
         {
            // Playback starts only when the service is stopped, or paused on another playlist, so
            // a track already playing is never interrupted; for example autoPlayTrack 2 with the
            // service paused on this same list plays nothing, and the request is still consumed.
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean shouldPlay = audioService.isStopped() ||
                  (audioService.isPaused() && !isCurrent);

            if (shouldPlay)
            {
               playTrack(autoPlayTrack);
            }

            // Reset whether or not playback started, so the request runs at most once.
            autoPlayTrack = -1;
         }
         else
         {
            // Without any auto-play request there is nothing more to do.
            if (!autoPlayPending)
            {
               return;
            }

            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean shouldPlay = audioService.isStopped() ||
                  (audioService.isPaused() && !isCurrent);

            if (shouldPlay)
            {
               playTrack(0);
            }
         }

         // Cleared after an autoPlayTrack request as well, since that request covers the pending
         // one.
         autoPlayPending = false;
      }
   }

   /**
    * A fixed named file shared by every activity that uses this name, holding the shuffle and
    * repeat modes; the scroll state instead goes to getPreferences, which is per activity.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.callelor.music.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Returns the stored repeat mode; the playlist's, then the service's mode, then OFF are used
    * only when the preferences cannot be opened.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = loadRepeatMode();

      // loadRepeatMode defaults to OFF when nothing is stored, so this fallback runs only when
      // getPrefs returns null.
      if (repeatMode == null)
      {
         repeatMode = (playlist != null) ?
               playlist.repeatMode :
               (audioService != null) ?
               audioService.getRepeatMode() :
               Playlist.RepeatMode.OFF;
      }

      return repeatMode;
   }

   /**
    * Same order as getRepeatMode: the stored shuffle mode first, then the playlist's, the
    * service's, and finally SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = loadShuffleMode();

      if (shuffleMode == null)
      {
         shuffleMode = (playlist != null) ?
               playlist.shuffleMode :
               (audioService != null) ?
               audioService.getShuffleMode() :
               Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   /**
    * Reads REPEAT_MODE, defaulting to OFF when the key is missing.
    */
   private Playlist.RepeatMode loadRepeatMode()
   {
      SharedPreferences prefs = getPrefs();
      Playlist.RepeatMode repeatMode = null;

      if (prefs != null)
      {
         String repeatModeText = prefs.getString("REPEAT_MODE",
               Playlist.RepeatMode.OFF.name());

         // valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
         // name.
         repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
      }

      return repeatMode;
   }

   /**
    * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; a stored string that is not a ShuffleMode name
    * makes valueOf throw.
    */
   private Playlist.ShuffleMode loadShuffleMode()
   {
      SharedPreferences prefs = getPrefs();
      Playlist.ShuffleMode repeatMode = null;

      if (prefs != null)
      {
         String shuffleModeText = prefs.getString("PLAYLIST_MODE",
               Playlist.ShuffleMode.SEQUENTIAL.name());

         repeatMode = Playlist.ShuffleMode.valueOf(shuffleModeText);
      }

      return repeatMode;
   }

   /**
    * Scrolls to the first item saved by saveScrollState, or to the top when nothing was saved.
    */
   private void restoreScrollPosition()
   {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null)
      {
         int firstItem = prefs.getInt("listIndex", 0);

         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(firstItem);
         }
      }
   }

   /**
    * Saves the first fully visible row, or 0 when none is fully visible, and with a playlist also
    * its playback state name and current index.
    */
   private void saveScrollState()
   {
      if (layoutManager != null)
      {
         int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (firstItem == RecyclerView.NO_POSITION)
         {
            firstItem = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);

         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
               editor.putInt("listIndex", firstItem);

               // The state is written with name(), so the playlist's playbackState must be set
               // before this runs.
               if (playlist != null)
               {
                  AudioService.PlaybackState state = playlist.playbackState;

                  editor.putString("playerState", state.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Resets the seek bar and the current-time label to 0; used when the service reports Stopped.
    */
   private void resetSeekBar()
   {
      if (seekBar == null)
      {
         seekBar = ((SeekBar) findViewById(R.id.seekbar));
      }

      if (seekBar != null)
      {
         seekBar.setProgress(0);
      }

      setCurrentTimeText("0:00");
   }

   /**
    * True when the bound service holds the same playlist as this activity, whether or not it is
    * playing; every control that should affect only this screen's playback checks it.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return (audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check is
    * made only from that version on.
    */
   private boolean canWriteSettings()
   {
      boolean allowed = true;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         allowed = Settings.System.canWrite(this);
      }

      return allowed;
   }

   /**
    * Only a phone type of NONE counts as missing telephony; a missing telephony manager is treated
    * as having it.
    */
   private boolean hasTelephony()
   {
      TelephonyManager manager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);

      return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
   }

   /**
    * True only when external storage is mounted for reading and writing.
    */
   private static boolean hasExternalStorage()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Expands the refresh action view to show progress when the menu item exists; otherwise sets
    * progressWhenReady so onCreateOptionsMenu shows it later.
    */
   private void showRefreshMenu()
   {
      boolean progress = true;

      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         progress = false;
      }

      progressWhenReady = progress;
   }

   /**
    * Collapses the refresh action if present and clears the deferred request, so a later menu
    * build does not show progress again.
    */
   private void hideRefreshMenu()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      progressWhenReady = false;
   }

   /**
    * Redraws the whole playback area from the service: enabled with duration, position, title and
    * a progress tick when the service is on this playlist, otherwise disabled with 0:00 times and
    * the no_track title.
    */
   private void updatePlaybackUi()
   {
      // Looked up again on every call, because onStop clears the field and the layout can change.
      seekBar = (SeekBar) findViewById(R.id.seekbar);

      if (seekBar != null)
      {
         if ((audioService != null) && isPlayingCurrentPlaylist())
         {
            seekBar.setEnabled(true);

            // Before the service is prepared there is no duration, so the bar only resets to 0 and
            // the title is left as is.
            if (audioService.isPrepared())
            {
               seekBar.setMax(audioService.getDuration());

               // The service's now-playing text is used only when no real title is shown yet; a
               // title set by other broadcasts stays.
               if ((titleView == null) || (statusText == null) ||
                     statusText.equals(getString(R.string.no_track)))
               {
                  setTitleText(audioService.getNowPlayingText());
               }

               int position = audioService.getCurrentPosition();
               String time;

               if (position != -1)
               {
                  seekBar.setProgress(position);
                  time = TimeFormatter.format(position);
               }
               else
               {
                  seekBar.setProgress(0);
                  time = "0:00";
               }

               setCurrentTimeText(time);

               // A duration of -1 shows 0:00 as the total time.
               int duration = audioService.getDuration();

               setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

               // Only a playing service starts the one-second tick; a paused track keeps a fixed
               // position.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            // The listener is reinstalled on every refresh with the same behaviour.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
               {
                  // Only drags by the user seek, and only when the service plays this playlist;
                  // the label follows the drag in either case.
                  if (fromUser && (audioService != null))
                  {
                     if (isPlayingCurrentPlaylist())
                     {
                        audioService.seekTo(progress);
                     }

                     setCurrentTimeText(TimeFormatter.format(progress));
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

            updatePlayPauseButtons(audioService.isPlaying());
            return;
         }

         // Not this playlist or no service: the whole panel shows the idle state.
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         setTitleText(getString(R.string.no_track));
         stopBlink();

         // A full redraw lets the rows drop any playing marker. Requires recyclerView to be set.
         RecyclerView.Adapter adapter = recyclerView.getAdapter();

         if (adapter != null)
         {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Hands the current playlist to the manager through the static shared slot and asks it to save
    * to the same JSON file that loadPlaylist reads.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.callelor.music.Audio628058.PlaylistManager.action.SAVE", null,
            this, Audio628058_PlaylistManager.class);

      intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", "Audio628058_playlist.json");
      // Filled before startService, so the manager finds the list when it handles the SAVE intent.
      Audio628058_PlaylistManager.setSharedPlaylist(playlist);
      startService(intent);
   }

   /**
    * Stops the blink and leaves the label visible, so a stop that falls in the hidden half of a
    * blink does not leave the time invisible; nothing happens before the label is resolved.
    */
   private void stopBlink()
   {
      if ((blinkTask != null) && (currentTimeView != null))
      {
         blinkTask.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * A row click plays that row's track.
    */
   @Override
   public final void onItemClick(int position)
   {
      // A negative position, such as RecyclerView.NO_POSITION, is ignored.
      if (position >= 0)
      {
         // Start playback
         playTrack(position);
         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Builds a row's context menu: the group id encodes the action and the item id the playlist
    * position, both read back by onContextItemSelected. Track info is offered only when the item
    * exists, and the ringtone entry also needs telephony.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      if ((playlist != null) && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);

         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            // Group 6 is the track-info action.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Groups 1, 2 and 3 match the sound request codes used by requestSoundPermission, and
         // group 4 is sharing.
         if (ringtoneEnabled && hasTelephony())
         {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled)
         {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled)
         {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled)
         {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio628058_activity_title);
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

   /**
    * The class names come from a string array resource.
    */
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

   /**
    * Asks the shared checker whether the parent screen can be reached for this activity.
    */
   @Override
   protected boolean isParentReachable()
   {
      return compatHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Handles the return from the write-settings screen (request 50): if writing is now allowed and
    * a request is still pending, it moves on to the storage permission step; otherwise the pending
    * request is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            // Both values must still be set; a cancel in the prompt resets them to -1 and stops
            // the chain here.
            if ((pendingRequestCode != -1) && (pendingRequestIndex != -1))
            {
               requestSoundPermission(pendingRequestCode, pendingRequestIndex);
            }
         }
         else
         {
            // Without the grant the request is dropped, so a later permission result cannot act on
            // an old index.
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
         }
      }

      // Every result, including code 50, is also passed to the base class.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Routes taps from the player controls. Play and pause, stop and the other commands go to the
    * service as start-service intents; previous and next move only the activity's playlist when
    * the service is busy with another list.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int controlId = view.getId();

         if (controlId == R.id.play)
         {
            if (audioService != null)
            {
               // Play hands over the activity's playlist and plays its current index, or index 0
               // without a playlist; unlike playTrack it neither resets auto-play nor binds.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;

               Intent intent = new Intent(audioService.getPlayAction(), null, this,
                     audioService.getClass());
               // getCurrentIndex may give -1 when no track is selected, and that value is sent
               // unchanged.
               int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;

               intent.putExtra("com.callelor.music.extra.TRACK_INDEX", currentTrack);
               intent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (controlId == R.id.pause)
         {
            if (audioService != null)
            {
               // Pause and stop act on whatever the service is playing, even a different playlist.
               Intent intent = new Intent(audioService.getPauseAction(), null, this,
                     audioService.getClass());

               startService(intent);
            }
         }
         else if (controlId == R.id.stop)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this,
                     audioService.getClass());

               startService(intent);
            }
         }
         else if (controlId == R.id.prev)
         {
            // With the service on this playlist, the service moves to the previous track itself.
            if (isPlayingCurrentPlaylist())
            {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                     audioService.getClass());

               startService(intent);
            }
            else if (playlist != null)
            {
               // Otherwise only the highlighted row moves, without starting playback, and the list
               // is redrawn to show it.
               playlist.previous();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (controlId == R.id.next)
         {
            // Same split as previous: the service skips when it plays this list, otherwise only
            // the cursor moves.
            if (isPlayingCurrentPlaylist())
            {
               Intent intent = new Intent(audioService.getNextAction(), null, this,
                     audioService.getClass());

               startService(intent);
            }
            else if (playlist != null)
            {
               // The MANUAL reason marks this as a user skip.
               playlist.next(Playlist.AdvanceReason.MANUAL);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (controlId == R.id.indicator_shuffle)
         {
            // Shuffle toggles between the two modes, starting from the stored mode rather than the
            // button's look.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                     getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                     getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (controlId == R.id.indicator_repeat)
         {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode)
            {
               case OFF:
               {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                  break;
               }

               case ONE_TRACK:
               {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                  break;
               }

               case ALL_TRACKS:
               {
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               }
            }
         }
      }
   }

   /**
    * Acts on a context-menu choice: the item id is the playlist position and the group id the
    * action. Every listed group returns true even when its checks skip the action; other groups,
    * and an item id of -1, go to the base class.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The item id contains the playlist index
      int index = item.getItemId();

      if (index != -1)
      {
         switch (item.getGroupId())
         {
            // Groups 1 to 3 set a system sound, each only while its flag is on.
            case 1:
            {
               if (ringtoneEnabled)
               {
                  // On Android 6.0 and newer without the write grant, the settings screen comes
                  // first; its result re-enters through onActivityResult, then the storage
                  // permission, then setAsSound.
                  if (canWriteSettings())
                  {
                     requestSoundPermission(1, index);
                  }
                  else
                  {
                     requestWriteSettingsPermission(1, index);
                  }
               }
               break;
            }

            case 2:
            {
               if (notificationEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestSoundPermission(2, index);
                  }
                  else
                  {
                     requestWriteSettingsPermission(2, index);
                  }
               }
               break;
            }

            case 3:
            {
               if (alarmEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestSoundPermission(3, index);
                  }
                  else
                  {
                     requestWriteSettingsPermission(3, index);
                  }
               }
               break;
            }

            case 4:
            {
               if (shareEnabled)
               {
                  // Stays null after an error toast, so no share sheet opens.
                  Intent shareIntent = null;

                  if (playlist != null)
                  {
                     AudioItem shareItem = playlist.getItem(index);

                     if (shareItem != null)
                     {
                        String message = describeNowPlaying(shareItem);

                        // An empty description falls back to the listening_to text with the app
                        // name.
                        if (message.length() == 0)
                        {
                           message = getString(R.string.listening_to,
                                 AppInfo.getAppName(this, appNameResId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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

                  if (shareIntent != null)
                  {
                     startActivity(shareIntent);
                  }
               }
               break;
            }

            // Track info: the item is stored first, because onPrepareDialog for dialog 3 reads
            // pendingItem to choose and start the fetch task.
            case 6:
            {
               if (playlist != null)
               {
                  AudioItem infoItem = playlist.getItem(index);

                  if (infoItem != null)
                  {
                     pendingItem = infoItem;
                     showDialog(3);
                  }
               }
               break;
            }

            // Caches a remote, non-live item and plays it when the download finishes; other items
            // are ignored.
            case 11:
            {
               if (playlist != null)
               {
                  AudioItem cacheItem = playlist.getItem(index);

                  if (cacheItem != null)
                  {
                     // Cache the audio file and automatically start streaming/playback when done
                     if (cacheItem.isRemote() && !cacheItem.type.isLiveStream())
                     {
                        // A fresh id per request keeps each download's PendingIntent separate,
                        // because PendingIntents with the same request code and an equal intent
                        // are reused and would share extras.
                        int notificationId = NotificationIds.next();
                        Playlist list = playlist;
                        String title = cacheItem.title;
                        Context context = this;
                        // The play intent names the track index, playlist id, manager prefix and
                        // title, so the service can play the track with nothing else loaded.
                        Intent startIntent = new Intent("com.callelor.music.audio.action.PLAY", null,
                              context, AudioService.class);
                        startIntent.putExtra("com.callelor.music.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);

                        if (list != null)
                        {
                           startIntent.putExtra("com.callelor.music.extra.PLAYLIST_ID", list.id);
                        }

                        // The prefix tells the service which playlist manager's broadcasts belong
                        // to this list.
                        startIntent.putExtra("com.callelor.music.extra.PLAYLIST_MANAGER_PREFIX",
                              Audio628058_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty())
                        {
                           startIntent.putExtra("com.callelor.music.extra.TITLE", title);
                        }

                        // Intent for reloading the playlist
                        Intent loadIntent = Audio628058_PlaylistManager.createLoadIntent(this,
                              "Audio628058_playlist.json");

                        // Another fresh request code keeps the reload intent separate from the
                        // play intent.
                        startIntent.putExtra("com.callelor.music.extra.PLAYLIST_LOAD_INTENT",
                              PendingIntent.getService(this, NotificationIds.next(),
                                    loadIntent, 0));

                        // Create the PendingIntent for playing the audio item when downloaded
                        PendingIntent startPlayerIntent =
                              PendingIntent.getService(context, notificationId, startIntent, 0);

                        // Without a PendingIntent nothing can be queued, so only an error toast is
                        // shown.
                        if (startPlayerIntent != null)
                        {
                           // A connected cache service queues the download directly with the
                           // player intent; otherwise a DOWNLOAD intent carries the same URI,
                           // autoplay flag and intent.
                           if (audioCacheService != null)
                           {
                              // Queue the item and attach the player intent upon download
                              // success
                              audioCacheService.queueDownload(cacheItem.uri, false, true,
                                    startPlayerIntent);
                           }
                           else
                           {
                              Context appContext = getApplicationContext();
                              Intent intent = new Intent("com.callelor.music.AudioCache.action.DOWNLOAD",
                                    null, appContext, AudioCacheService.class);

                              intent.putExtra("com.callelor.music.extra.FROM_URI", cacheItem.uri);
                              intent.putExtra("com.callelor.music.extra.AUTOPLAY", true);
                              intent.putExtra("com.callelor.music.extra.AUTOPLAY_INTENT",
                                    startPlayerIntent);
                              startService(intent);
                           }

                           getEventName();
                           getActivityTitleForAnalytics();
                        }
                        else
                        {
                           Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                 Toast.LENGTH_LONG).show();
                        }
                     }
                  }
               }
               break;
            }

            // Download only: the same remote, non-live check, but no play intent and autoplay off.
            case 12:
            {
               if (playlist != null)
               {
                  AudioItem downloadItem = playlist.getItem(index);

                  if (downloadItem != null)
                  {
                     if (downloadItem.isRemote() && !downloadItem.type.isLiveStream())
                     {
                        // Just cache the audio file, no automatic playback
                        if (audioCacheService != null)
                        {
                           audioCacheService.download(downloadItem.uri);
                        }
                        else
                        {
                           Context appContext = getApplicationContext();
                           Intent intent = new Intent("com.callelor.music.AudioCache.action.DOWNLOAD",
                                 null, appContext, AudioCacheService.class);

                           intent.putExtra("com.callelor.music.extra.FROM_URI", downloadItem.uri);
                           intent.putExtra("com.callelor.music.extra.AUTOPLAY", false);
                           startService(intent);
                        }
                     }
                  }
               }
               break;
            }

            // Cancelling needs the connected cache service; there is no intent fallback as for
            // download and delete.
            case 13:
            {
               if ((playlist != null) && (audioCacheService != null))
               {
                  AudioItem cancelItem = playlist.getItem(index);

                  if (cancelItem != null)
                  {
                     // Cancel a pending cache download
                     audioCacheService.cancelDownload(cancelItem.uri);
                  }
               }
               break;
            }

            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
            {
               playTrack(index);
               getEventName();
               getActivityTitleForAnalytics();
               break;
            }

            // Pause applies only when the service plays this playlist and the chosen row is its
            // current track, so pausing another row does nothing.
            case 16:
            {
               if ((audioService != null) && (playlist != null) &&
                     playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
               }
               break;
            }

            // Stop has the same guard as pause: this playlist and the current row only.
            case 17:
            {
               if ((audioService != null) && (playlist != null) &&
                     playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
               }
               break;
            }

            // Rewind: for the current track the service seeks to 0 and the cached progress is
            // reset; for another row only the cached progress is reset, and only when the cache
            // service is connected.
            case 18:
            {
               if ((audioService != null) && (playlist != null))
               {
                  // Both conditions are needed: the service must hold this list and the row must
                  // be its current one.
                  boolean isCurrent =
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                  boolean refresh = false;

                  if (isCurrent)
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);

                     if (audioCacheService != null)
                     {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                     }

                     refresh = true;
                  }
                  else if (audioCacheService != null)
                  {
                     audioCacheService.setProgress2(playlist.getUri(index), 0);
                     refresh = true;
                  }

                  // The rows are redrawn only when something changed, so progress shown in them
                  // updates.
                  if (refresh)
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

            // Deletes the item's cached file, directly or through a DELETE intent when the cache
            // service is not connected.
            case 19:
            {
               if (playlist != null)
               {
                  AudioItem deleteItem = playlist.getItem(index);

                  if (deleteItem != null)
                  {
                     // Delete the audio file
                     if (audioCacheService == null)
                     {
                        Context appContext = getApplicationContext();
                        Intent intent = new Intent("com.callelor.music.AudioCache.action.DELETE",
                              null, appContext, AudioCacheService.class);

                        intent.putExtra("com.callelor.music.extra.FROM_URI", deleteItem.uri);
                        startService(intent);
                     }
                     else
                     {
                        audioCacheService.deleteCached(deleteItem.uri);
                     }
                  }
               }
               break;
            }

            // Any other group is left to the base class, which decides the return value.
            default:
            {
               return super.onContextItemSelected(item);
            }
         }
      }
      else
      {
         return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * Builds the screen: inflates the player controls, wires the buttons, sets up the list,
    * restores saved state, reads auto-play from a fresh launching intent, and then loads, expands
    * or builds the playlist depending on the manager's state. Colors are applied last.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Get LocalBroadcastManager to send/receive messages within the application
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      // The toolbar title comes from the screen's title resource.
      setToolbarTitle(R.string.Audio628058_activity_title);

      // Inflate the music controls
      ViewStub musicStub = ((ViewStub) findViewById(R.id.music_controls));

      if (musicStub != null)
      {
         // The stub is replaced by the shared music controls layout.
         musicStub.setLayoutResource(R.layout.music_controls);

         // Keep the inflated layout's own id
         musicStub.setInflatedId(ViewStub.NO_ID);

         // If inflation returns no view, the stub is hidden instead.
         View musicView = musicStub.inflate();

         if (musicView == null)
         {
            musicStub.setVisibility(View.GONE);
         }
      }

      // Each control is wired only if the layout contains it, so layouts without some buttons
      // still work.
      if (playButton == null)
      {
         playButton = ((ImageButton) findViewById(R.id.play));
      }

      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = ((ImageButton) findViewById(R.id.pause));
      }

      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton buttonPrev = ((ImageButton) findViewById(R.id.prev));

      if (buttonPrev != null)
      {
         buttonPrev.setOnClickListener(this);
      }

      ImageButton buttonNext = ((ImageButton) findViewById(R.id.next));

      if (buttonNext != null)
      {
         buttonNext.setOnClickListener(this);
      }

      ImageButton buttonShuffle = ((ImageButton) findViewById(R.id.indicator_shuffle));

      if (buttonShuffle != null)
      {
         buttonShuffle.setOnClickListener(this);
      }

      ImageButton buttonRepeat = ((ImageButton) findViewById(R.id.indicator_repeat));

      if (buttonRepeat != null)
      {
         buttonRepeat.setOnClickListener(this);
      }

      // The list is required: refreshList, playTrack and the receivers use recyclerView without a
      // null check.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Fixed size lets the list skip relayout when only the rows change.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // -1 marks appNameResId as not yet resolved.
      if (appNameResId == -1)
      {
         appNameResId = AppInfo.getAppNameResId(this);
      }

            // True when a saved bundle shows that an info fetch was in progress; it shortens the
            // playlist max age below.
            boolean gettingInfo = false;

            // Only a recreated activity restores these; the keys match those written in
            // onSaveInstanceState.
            if (savedInstanceState != null)
            {
                showingTrackInfo = savedInstanceState.getBoolean(
                        "ShowingTrackInfo");
                lastBadHtml = savedInstanceState.getString(
                        "LastBad7Html");
                pendingItem = savedInstanceState.getParcelable(
                        "GettingTrackInfo");
                // The fetch itself is not restarted here; the restored pendingItem only records
                // it.
                gettingInfo = (pendingItem != null);
                trackInfoTitle = savedInstanceState.getString(
                        "TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString(
                        "TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString(
                        "TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString(
                        "TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString(
                        "TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString(
                        "TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt(
                        "TrackInfoScrollY", 0);
                statusText = savedInstanceState.getString("StatusText");

                // Restoring the title at once avoids showing an empty title until the service
                // connects.
                if (statusText != null) {
                    setTitleText(statusText);
                }

                // Restore state
                progressWhenReady = savedInstanceState.getBoolean(
                        "StartProgressWhenActionReady");
                needRefreshAction = savedInstanceState.getBoolean(
                        "NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean(
                        "PlaylistIsExpandable");
            }

      // Read the auto-play request from the launching intent
      Intent intent = getIntent();

      // Only a fresh launch reads auto-play, so a rotation does not replay the request.
      if ((intent != null) && (savedInstanceState == null))
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      // Pending auto-play always starts cleared; only autoPlayTrack comes from the intent.
      autoPlayPending = false;

      final Context context = this;

      // When no load or expansion runs, an expandable list is loaded asynchronously and arrives
      // through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A fixed list is built here from the
      // resource arrays.
      if (!Audio628058_PlaylistManager.isLoadingOrExpanding(this))
      {
         // Expandable depends on the track types and files in the resource arrays.
         playlistExpandable =
               Playlist.isExpandable(this, R.array.Audio628058_track_types,
                     R.array.Audio628058_track_files);

         if (playlistExpandable)
         {
            // Expandable lists keep the refresh action so the user can expand again.
            needRefreshAction = true;

            // A normal start accepts a saved list up to 86400000 ms (24 hours) old; when track
            // info is shown or fetched after recreation, 0 is passed.
            long maxAgeMillisecs = (!showingTrackInfo && !gettingInfo) ?
                  86400000L : 0;

            // Load new sounds list
            loadPlaylist(maxAgeMillisecs);
         }
         else
         {
            // A fixed list is built from the four resource arrays with the same id as the expanded
            // one.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

            builder.id = "Audio628058/playlist_1074575_794668_628058";

            Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                  R.array.Audio628058_track_files, R.array.Audio628058_track_titles,
                  R.array.Audio628058_track_descriptions, R.array.Audio628058_track_types);

            // Stored shuffle and repeat modes are applied before build, so the list starts in the
            // user's last modes.
            resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.ownerClassName = this.getClass().getName();
            playlist = resourceBuilder.build();
            // Shown at once; auto-play waits inside refreshList until the service connects.
            refreshList();
         }
      }
      else
      {
         // The manager is already busy; its broadcast will deliver the list. On a fresh start the
         // expandable flags are computed here, while after recreation they came from the bundle.
         if (savedInstanceState == null)
         {
            playlistExpandable =
                  Playlist.isExpandable(this, R.array.Audio628058_track_types,
                        R.array.Audio628058_track_files);
            needRefreshAction = playlistExpandable;
         }

         // An expansion still running from an earlier instance keeps the refresh progress visible.
         if (Audio628058_PlaylistManager.isExpanding(this))
         {
            showRefreshMenu();
         }
      }

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Load the content ad
      AdManager.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

      // Rotation is read once here.
      WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = manager.getDefaultDisplay();

      if (display != null)
      {
         rotation = display.getRotation();
      }

      // -1 selects the theme colors; the swatch callback may later pass a custom color.
      applyToolbarTheme(-1);
   }

   /**
    * Creates the managed dialogs: 2 shows track info and 3 is the progress dialog for fetching it;
    * other ids go to the base class.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch (id)
      {
         case 2:
         {
            LayoutInflater inflater = LayoutInflater.from(this);

            // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads its
            // scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            final AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);

            builder.setView(trackInfoView);
            // OK and cancel both clear showingTrackInfo, so saved state no longer reports the
            // dialog as open.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface di, int w)
                  {
                     showingTrackInfo = false;
                  }
               });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  public void onCancel(DialogInterface di)
                  {
                     showingTrackInfo = false;
                  }
               });
            dialog = builder.create();
            break;
         }

         case 3:
         {
            // Indeterminate because the fetch reports no progress.
            ProgressDialog progress = new ProgressDialog(this);

            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the running task and removes the dialog, so showTrackInfo finds no
            // task and the next request builds a fresh dialog.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                  if (currentTask != null) {
                     currentTask.cancel(true);
                     currentTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;
         }

         default:
         {
            dialog = super.onCreateDialog(id);
            break;
         }
      }

      return dialog;
   }

   /**
    * Builds the options menu: the share action is pinned with its icon or removed, and the refresh
    * action is kept only when needed, replaying refresh progress that was requested before the
    * menu existed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Visible share is always shown as an action with the share icon.
      if (shareActionVisible)
      {
         MenuItem item = menu.findItem(R.id.share);

         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // refreshMenuItem is set only here, so showRefreshMenu before this point can only record the
      // request.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (progressWhenReady)
         {
            showRefreshMenu();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Reloads the content ad into the same container that onCreate used.
    */
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
   }

   /**
    * Cancels a running info fetch and drops the service reference; unbinding and receiver removal
    * already happened in onStop.
    */
   @Override
   public void onDestroy()
   {
      if (currentTask != null) {
         currentTask.cancel(true);
         currentTask = null;
      }

      pendingItem = null;

      audioService = null;

      super.onDestroy();
   }

   /**
    * Handles menu actions. The shuffle items set handled to false so the base class also sees
    * them; the repeat items do the same when there is no playlist.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = true;

      switch (item.getItemId())
      {
         case R.id.refresh:
         {
            // The scroll position is saved before the expansion replaces the list, and refreshList
            // restores it afterwards.
            saveScrollState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
         }

         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         }

         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         }

         case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         }

         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
               handled = false;
            }
            break;
         }

         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
               handled = false;
            }
            break;
         }

         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
               handled = false;
            }
            break;
         }

         // Stop acts on whatever the service plays, like the stop button.
         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this,
                     audioService.getClass());

               startService(intent);
            }
            break;
         }

         case R.id.share:
         {
            String message = "";

            // A prepared service supplies the text; otherwise the activity's selected item is
            // described.
            if ((audioService != null) && audioService.isPrepared())
            {
               String nowPlaying = audioService.getNowPlayingText();

               // An empty or no_track text gives no message, so the fallback below is used.
               if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                     !nowPlaying.equals(getString(R.string.no_track)))
               {
                  message = getString(R.string.listening_to, nowPlaying);
               }

               // A remote current item adds its URI after a space, for example the listening_to
               // text for "Song", then a space and the stream URI.
               AudioItem currentItem = audioService.getCurrentItem();

               if ((currentItem != null) && currentItem.isRemote())
               {
                  if (message.length() > 0)
                  {
                     message += " ";
                  }

                  message += currentItem.uri;
               }
            }
            else
            {
               // Without a selected track (index -1) the message stays empty.
               if (playlist != null)
               {
                  if (playlist.getCurrentIndex() != -1)
                  {
                     message = describeNowPlaying(playlist.getCurrentItem());
                  }
               }
            }

            // Every path ends with some text, at worst the listening_to text with the app name.
            if (message.length() == 0)
            {
               message = getString(R.string.listening_to,
                     AppInfo.getAppName(this, appNameResId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            break;
         }

         default:
         {
            handled = false;
            break;
         }
      }

      if (!handled)
      {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   /**
    * Saves scroll position and playback state whenever the screen leaves the front.
    */
   @Override
   public void onPause()
   {
      super.onPause();

      saveScrollState();
      // Cleared here, so it is true only during a configuration change that is already under way.
      configRetained = false;
   }

   /**
    * Fills the dialogs each time they are shown: dialog 2 gets the stored trackInfo fields, and
    * dialog 3 starts the fetch that matches pendingItem's type.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if (id == 2)
      {
         // Filled only while showingTrackInfo is true and the view exists.
         if (showingTrackInfo && (trackInfoView != null))
         {
            TextView textView;
            View headingView;
            View lineView;
            ScrollView scrollView;

            // Show this view with the new information
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (textView != null)
            {
               // An empty title shows the no-title string instead of a blank line.
               String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                     trackInfoTitle : getString(R.string.track_has_no_title);

               textView.setText(title);
            }

            headingView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = ((TextView) trackInfoView.findViewById(R.id.artist_text));

            // Each section (artist, album, year, stream, description) shows its heading, divider
            // and text only when the value is non-empty; otherwise all three are gone.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
               if (headingView != null)
               {
                  headingView.setVisibility(View.VISIBLE);
               }

               if (lineView != null)
               {
                  lineView.setVisibility(View.VISIBLE);
               }

               if (textView != null)
               {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headingView != null)
               {
                  headingView.setVisibility(View.GONE);
               }

               if (lineView != null)
               {
                  lineView.setVisibility(View.GONE);
               }

               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = ((TextView) trackInfoView.findViewById(R.id.album_text));

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
               if (headingView != null)
               {
                  headingView.setVisibility(View.VISIBLE);
               }

               if (lineView != null)
               {
                  lineView.setVisibility(View.VISIBLE);
               }

               if (textView != null)
               {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headingView != null)
               {
                  headingView.setVisibility(View.GONE);
               }

               if (lineView != null)
               {
                  lineView.setVisibility(View.GONE);
               }

               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = ((TextView) trackInfoView.findViewById(R.id.year_text));

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
               if (headingView != null)
               {
                  headingView.setVisibility(View.VISIBLE);
               }

               if (lineView != null)
               {
                  lineView.setVisibility(View.VISIBLE);
               }

               if (textView != null)
               {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headingView != null)
               {
                  headingView.setVisibility(View.GONE);
               }

               if (lineView != null)
               {
                  lineView.setVisibility(View.GONE);
               }

               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
               if (headingView != null)
               {
                  headingView.setVisibility(View.VISIBLE);
               }

               if (lineView != null)
               {
                  lineView.setVisibility(View.VISIBLE);
               }

               if (textView != null)
               {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headingView != null)
               {
                  headingView.setVisibility(View.GONE);
               }

               if (lineView != null)
               {
                  lineView.setVisibility(View.GONE);
               }

               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = ((TextView) trackInfoView.findViewById(R.id.description_text));

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
               if (headingView != null)
               {
                  headingView.setVisibility(View.VISIBLE);
               }

               if (lineView != null)
               {
                  lineView.setVisibility(View.VISIBLE);
               }

               if (textView != null)
               {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);

                  // Only the description section restores the scroll position.
                  scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                  if (scrollView != null)
                  {
                     final ScrollView finalScrollView = scrollView;

                     // The scroll is posted so it runs after layout, when the text height is
                     // known; an immediate scrollTo on unmeasured content would be lost.
                     scrollView.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              finalScrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                  }
               }
            }
            else
            {
               if (headingView != null)
               {
                  headingView.setVisibility(View.GONE);
               }

               if (lineView != null)
               {
                  lineView.setVisibility(View.GONE);
               }

               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == 3)
      {
         // Without an item, a runnable reports that there is nothing to show.
         if (pendingItem != null)
         {
            final AudioItem item = pendingItem;

            // Live streams read metadata from the streaming server, except for a URI equal to
            // lastBadHtml, which goes straight to showTrackInfo with an empty result.
            if (item.type.isLiveStream())
            {
               // Only a URI that differs from lastBadHtml is fetched.
               if (isNewBadHtml(item.uri))
               {
                  // Try to read metadata from streaming server
                  pendingItem = item;

                  Audio628058_MetadataCallback callback = new Audio628058_MetadataCallback(this, item);
                  MetadataLoadTask task = new MetadataLoadTask(callback);

                  currentTask = task;
                  task.execute(new String[]{item.uri});
               }
               else
               {
                  // Avoid trying to re-read metadata from a known bad URL
                  showTrackInfo(item, DownloadResult.empty());
               }
            }
            else
            {
               // Other items read tags, from the app's assets or over HTTP; the callback holds the
               // item for showTrackInfo.
               pendingItem = item;

               Audio628058_TrackInfoCallbackImpl callback = new Audio628058_TrackInfoCallbackImpl(this, item);

               // Asset items open a file descriptor inside the package.
               if (item.isAsset())
               {
                  AssetMetadataTask task = new AssetMetadataTask(callback);

                  currentTask = task;

                  try
                  {
                     String uri = item.uri;
                     // A non-empty playlist folder is put in front of the URI, for example folder
                     // "sounds" and URI "a.mp3" give "sounds/a.mp3".
                     String folder = (playlist != null) ? playlist.folder : null;

                     // Proceed to loading the URI from the apk's assets
                     if ((folder != null) && !"".equals(folder))
                     {
                        uri = folder + "/" + uri;
                     }

                     // openFd throws IOException for a missing asset.
                     AssetFileDescriptor descriptor = getAssets().openFd(uri);
                     task.execute(new AssetFileDescriptor[]{descriptor});
                  }
                  catch (IOException exception)
                  {
                     // On failure the fetch state is cleared and a failure runnable is posted,
                     // which shows the info without tags.
                     exception.printStackTrace();
                     currentTask = null;
                     pendingItem = null;

                     if (handler != null)
                     {
                        handler.post(new Audio628058_ShowTrackInfoFailedRunnable(this, item));
                     }
                  }
               }
               else
               {
                  // Any other non-live item is fetched over HTTP from its URI.
                  HttpTrackInfoTask task = new HttpTrackInfoTask(callback);

                  currentTask = task;
                  task.execute(new String[]{item.uri});
               }
            }
         }
         else
         {
            // Posted to the handler, so the message appears after onPrepareDialog returns.
            if (handler != null)
            {
               handler.post(new Audio628058_ShowNoItemRunnable(this));
            }
         }
      }
   }

   /**
    * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
    * opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item;

      item = menu.findItem(R.id.shuffle_mode);

      if (item != null)
      {
         SubMenu submenu = item.getSubMenu();

         if (submenu != null)
         {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Any mode other than SEQUENTIAL ticks the shuffle-on entry.
            item = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                  R.id.shuffle_mode_off : R.id.shuffle_mode_on);

            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);

      if (item != null)
      {
         SubMenu submenu = item.getSubMenu();

         if (submenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // OFF is the default, and any mode other than ALL_TRACKS or ONE_TRACK keeps it.
            int id = R.id.repeat_mode_off;

            switch (repeatMode)
            {
               case ALL_TRACKS:
               {
                  id = R.id.repeat_mode_all;
                  break;
               }

               case ONE_TRACK:
               {
                  id = R.id.repeat_mode_single;
                  break;
               }
            }

            item = submenu.findItem(id);

            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Handles the storage permission answer: codes 1 to 3 set the matching sound for the pending
    * index when granted; other codes go to the base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      boolean granted;

      switch (requestCode)
      {
         case 1:
         {
            // An empty result array means the request was cancelled, so only an explicit grant
            // sets the sound.
            granted = ((grantResults.length > 0) &&
                  (grantResults[0] == PackageManager.PERMISSION_GRANTED));

            if (granted)
            {
               setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }

         case 2:
         {
            granted = ((grantResults.length > 0) &&
                  (grantResults[0] == PackageManager.PERMISSION_GRANTED));

            if (granted)
            {
               setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }

         case 3:
         {
            granted = ((grantResults.length > 0) &&
                  (grantResults[0] == PackageManager.PERMISSION_GRANTED));

            if (granted)
            {
               setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      // Cleared after every answer, including denials and other codes, so a request never runs
      // twice.
      pendingRequestCode = -1;
      pendingRequestIndex = -1;
   }

   /**
    * Only expandable lists react: the ad is refreshed and the saved manager status decides whether
    * to expand again or reload.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdManager.refresh();
         // The manager's stored status says how far the last run got.
         PlaylistStatus status = Audio628058_PlaylistManager.readStatus(this);

         // EXPANDED expands again; SAVED reloads with a max age of 86400000 ms; any other status
         // does nothing.
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            long maxAgeMillisecs = 86400000L;

            loadPlaylist(maxAgeMillisecs);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   /**
    * Called during a configuration change. Sets a flag for knowing that the configuration change is
    * restarting the activity.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      configRetained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the state of the current activity.
    *
    * @param savedInstanceState The Bundle receiving the activity's state.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);

      // Saved only when a fetch is in progress; onCreate treats a missing value as no fetch.
      if (pendingItem != null)
      {
         savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
      }

      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The reading position is captured only while the dialog is open; otherwise no value is
      // saved and restore falls back to 0.
      if (showingTrackInfo && (trackInfoView != null))
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

      savedInstanceState.putBoolean("StartProgressWhenActionReady",
            progressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction",
            needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      // The title text is saved so onCreate can show it before the service reconnects.
      savedInstanceState.putString("StatusText", statusText);
   }

   /**
    * Binds to the audio service, registers the service, ringtone and playlist-manager receivers
    * once each, and redraws the playback area.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      // The player type is read again on each start, so a changed preference applies on return.
      streamType = PodcastPreferences.getPlayerType(this);

      // Establish a connection with the service if not already done
      if (!audioServiceBound && !bindRequested)
      {
         // Set before bindService so another onStart during a pending bind does not bind twice.
         bindRequested = true;

         // Bind to AudioService
         Intent intent = new Intent("com.callelor.music.audio.action.START", null, this,
               AudioService.class);

         // The START action and player type 0 go with the binding intent; BIND_AUTO_CREATE creates
         // the service if needed.
         intent.putExtra("com.callelor.music.extra.PLAYER_TYPE", 0);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered only while its field is null, and onStop nulls the fields, so
      // a start after a stop registers them again.
      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.callelor.music.broadcast.STATE_CHANGED");

         filter.addAction("com.callelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.callelor.music.broadcast.POSITION_CHANGED");
         filter.addAction("com.callelor.music.broadcast.TRACK_CHANGED");
         filter.addAction("com.callelor.music.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioServiceReceiver,
                  filter);
         }
      }

      if (setRingtoneReceiver == null)
      {
         // Register receiver for SetRingtoneService broadcasts
         IntentFilter filter = new IntentFilter("com.callelor.music.SetRingtoneService.RINGTONE_SET");

         filter.addAction("com.callelor.music.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();

         if (setRingtoneReceiver != null)
         {
            localBroadcastManager.registerReceiver(setRingtoneReceiver,
                  filter);
         }
      }

      if (playlistManagerReceiver == null)
      {
         // Register receiver for PlaylistManager broadcasts
         IntentFilter filter = new IntentFilter(
               "com.callelor.music.Audio628058.PlaylistManager.broadcast.PLAYLIST_LOADED");

         filter.addAction("com.callelor.music.Audio628058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.callelor.music.Audio628058.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.callelor.music.Audio628058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.callelor.music.Audio628058.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();

         if (playlistManagerReceiver != null)
         {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // Without a connected service this shows the idle state; the connection callback redraws it.
      updatePlaybackUi();
   }

   /**
    * Saves an expandable playlist, cancels the cache sync, unbinds the service, unregisters the
    * receivers and resets view and progress state.
    */
   @Override
   public void onStop()
   {
      super.onStop();

      // A save is started only when the manager is not already saving or expanding.
      if (playlistExpandable)
      {
         if (!Audio628058_PlaylistManager.isSavingOrExpanding(this))
         {
            savePlaylist();
         }
      }

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // A binding still pending also counts, so the bind is cancelled even before the callback
      // ran.
      if (audioServiceBound || bindRequested)
      {
         unbindService(audioServiceConnection);
         audioServiceBound = false;
         bindRequested = false;
      }

      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Cleared so the next start looks the views up again.
      titleView = null;
      seekBar = null;
      stopBlink();
      // Collapses refresh progress; onCreateOptionsMenu shows it again if needed.
      hideRefreshMenu();
   }

   /**
    * Receives colors derived from the toolbar image: a vibrant color other than -1 becomes the
    * controls background, and the text color drives applyToolbarTheme.
    */
   @Override
   protected void onToolbarSwatchReady(int vibrantColor, int textColor)
   {
      if (vibrantColor != -1)
      {
         // Display the background color of the container view
         toolbarColor = vibrantColor;

         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

         if (layout != null)
         {
            layout.setBackgroundColor(toolbarColor);
         }
      }

      // A text color of -1 makes applyToolbarTheme fall back to the theme colors.
      applyToolbarTheme(textColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
      // Intentionally empty
   }

   /**
    * The whole screen uses the audio_main layout.
    */
   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Service callbacks: on connect it stores the service, redraws, starts the blink for a paused
    * track, reconciles playlists, runs any auto-play and updates both indicators; on disconnect
    * only the bound flag is cleared.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder) service;

         // The ServiceBinder carries a reference to the running service.
         audioService = (AudioService) binder.serviceReference.get();
         audioServiceBound = true;
         updatePlaybackUi();

         // Blinking starts only for a paused track of this same playlist.
         if ((audioService != null) && isPlayingCurrentPlaylist())
         {
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
               if (blinkTask != null)
               {
                  blinkTask.start();
               }
            }
         }

         if (playlist != null)
         {
            if (audioService != null)
            {
               Playlist servicePlaylist = audioService.getPlaylist();

               // A service with no list or an empty list is given the activity's playlist, with
               // auto-play off.
               if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
               }
               else if (playlist.isSamePlaylist(servicePlaylist))
               {
                  // Use the service playlist in the activity so it matches what the
                  // recycler view displays
                  playlist = servicePlaylist;

                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  // Update the recycler view so the UI highlights the right element
                  PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());

                  if (adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }

               // Unlike refreshList, auto-play here starts even when the service is already
               // playing something else.
               if (autoPlayTrack >= 0)
               {
                  playTrack(autoPlayTrack);
                  autoPlayTrack = -1;
                  autoPlayPending = false;
               }
               else if (autoPlayPending)
               {
                  playTrack(0);
                  autoPlayPending = false;
               }
            }
         }

         // Both indicators follow the stored modes, now that the service is known.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // audioService is kept, so commands sent after this still reach the old reference.
         audioServiceBound = false;
      }
   };

   /**
    * Background pass that brings cache records in line with the files on disk and the service's
    * playback state, returning whether any record changed; onPostExecute then redraws the list.
    * The audio field must be set before execute.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
   {
      /**
       * The activity whose playlist, cache service and audio service are read.
       */
      Audio628058 audio;

      @Override
      protected Boolean doInBackground(Void... params)
      {
         // Any update sets this, so onPostExecute redraws only after real changes.
         boolean changed = false;

         if ((audio.playlist != null) && (audio.audioCacheService != null))
         {
            // Both flags come from NetworkState.isAvailable(); file checks and new downloads
            // happen only when it reports true.
            boolean wifi = NetworkState.isAvailable();
            boolean networkUp = NetworkState.isAvailable();

            // With a service, the current item is known and playback states are copied; without
            // one, only the file checks run.
            if (audio.audioService != null)
            {
               // Only the service's playlist has a current item
               boolean sameList = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
               // AudioItem.empty() is used when the service plays another list, so no item counts
               // as current.
               AudioItem currentItem = (sameList) ?
                     audio.audioService.getCurrentItem() :
                     AudioItem.empty();

               int size = audio.playlist.size();
               AudioItem item;
               String uri;
               boolean currentTrack;

               // Update media files playback state
               for (int index = 0; (index < size) && !isCancelled(); index++)
               {
                  // Each loop step checks isCancelled, so onStop stops the pass between items.
                  item = audio.playlist.getItem(index);

                  if (item == null)
                  {
                     continue;
                  }

                  uri = item.uri;
                  // Marks the row the service is playing, so its state is copied from the service
                  // below.
                  currentTrack = item.isSameAs(currentItem);

                  // Clean up modified state of finished or stopped playing files
                  // that haven't been downloaded completely
                  if (audio.audioCacheService.contains(uri))
                  {
                     CacheItem record = audio.audioCacheService.getItem(uri);

                     // A locked record whose file is no longer found is unlocked and counted as
                     // changed.
                     if (record.locked)
                     {
                        // Determine if the file download was interrupted
                        boolean streamable = false;

                        if (wifi && (audio.audioCacheService != null) &&
                              (record.fileName != null) && (record.fileName.length() > 0))
                        {
                           String filePath = audio.audioCacheService.getFilePath(record.fileName);

                           streamable = new File(filePath).exists();
                        }

                        // A missing or empty file name also counts as not streamable.
                        if (!streamable)
                        {
                           audio.audioCacheService.setLocked(uri, false);
                           changed = true;
                        }
                     }
                     else if (record.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        // Determine if the file can be streamed
                        // (i.e. it was fully downloaded)
                        boolean streamable = false;

                        if (wifi && (audio.audioCacheService != null) &&
                              (record.fileName != null) && (record.fileName.length() > 0))
                        {
                           String filePath = audio.audioCacheService.getFilePath(record.fileName);

                           streamable = new File(filePath).exists();
                        }

                        // A downloaded record with its file present is locked; without the file it
                        // goes back to NONE. Either case counts as changed.
                        if (streamable)
                        {
                           audio.audioCacheService.setLocked(uri, true);
                        }
                        else
                        {
                           audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }

                        changed = true;
                     }

                     CacheItem.CacheState state = record.state;

                     // Start pending downloads
                     if (networkUp && (state == CacheItem.CacheState.QUEUED))
                     {
                        // Queued downloads start only for remote, non-live items.
                        if (item.isRemote() && !item.type.isLiveStream())
                        {
                           audio.audioCacheService.download(item.uri);
                        }
                     }
                     else if (((state == CacheItem.CacheState.PLAYING) ||
                           (state == CacheItem.CacheState.STREAMING)) &&
                           (!sameList || !currentTrack))
                     {
                        // The audio file was stopped/finished playing
                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                        // A record left as PLAYING or STREAMING for a row that is not current
                        // becomes STOPPED.
                        changed = true;
                     }
                  }

                  // Handle copying the playback state from the service
                  if (sameList && currentTrack)
                  {
                     // The current row copies the service state: STREAMING or PLAYING while
                     // playing, PAUSED when paused; a stopped service leaves it unchanged.
                     if (audio.audioService.isPlaying())
                     {
                        audio.audioCacheService.setStatus(uri,
                              audio.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING);
                        changed = true;
                     }
                     else if (audio.audioService.isPaused())
                     {
                        audio.audioCacheService.setStatus(uri,
                              CacheItem.CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               // Without a service, only the locked and downloaded checks run, with the same rules
               // as above.
               int size = audio.playlist.size();
               AudioItem item;
               String uri;

               // Update stale media files downloading state
               for (int index = 0; (index < size) && !isCancelled(); index++)
               {
                  item = audio.playlist.getItem(index);

                  if (item == null)
                  {
                     continue;
                  }

                  uri = item.uri;

                  // Clean up modified state of finished or stopped playing files
                  // that haven't been downloaded completely
                  if (audio.audioCacheService.contains(uri))
                  {
                     CacheItem record = audio.audioCacheService.getItem(uri);

                     if (record.locked)
                     {
                        // Determine if the file download was interrupted
                        boolean streamable = false;

                        if (wifi && (audio.audioCacheService != null) &&
                              (record.fileName != null) && (record.fileName.length() > 0))
                        {
                           String filePath = audio.audioCacheService.getFilePath(record.fileName);

                           streamable = new File(filePath).exists();
                        }

                        if (!streamable)
                        {
                           audio.audioCacheService.setLocked(uri, false);
                           changed = true;
                        }
                     }
                     else if (record.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        // Determine if the file can be streamed
                        // (i.e. it was fully downloaded)
                        boolean streamable = false;

                        if (wifi && (audio.audioCacheService != null) &&
                              (record.fileName != null) && (record.fileName.length() > 0))
                        {
                           String filePath = audio.audioCacheService.getFilePath(record.fileName);

                           streamable = new File(filePath).exists();
                        }

                        if (streamable)
                        {
                           audio.audioCacheService.setLocked(uri, true);
                        }
                        else
                        {
                           audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }

                        changed = true;
                     }
                  }
               }
            }
         }
         else if (audio.playlist != null)
         {
            AudioCacheService service = audio.audioCacheService;
         }

         // Returned to onPostExecute, which redraws only if true.
         return changed;
      }

      @Override
      protected void onCancelled()
      {

      }

      /**
       * Redraws the list after a pass that changed something and was not cancelled.
       */
      @Override
      protected void onPostExecute(Boolean result)
      {
         boolean changed = result;

         if (!isCancelled())
         {
            if (changed)
            {
               // Update the view
               if (audio.recyclerView != null)
               {
                  RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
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
    * Mirrors service broadcasts in the UI, but only while the service plays this activity's
    * playlist; broadcasts for another list are ignored.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Checked first, so another screen's playback never changes this screen's controls.
         if (!isPlayingCurrentPlaylist())
         {
            return;
         }

         if ("com.callelor.music.broadcast.STATE_CHANGED".equals(action))
         {
            String state = intent.getStringExtra("com.callelor.music.extra.STATE");
            intent.getIntExtra("com.callelor.music.extra.PLAYER_TYPE", 0);

            // valueOf needs the state extra to match a PlaybackState name.
            switch (AudioService.PlaybackState.valueOf(state))
            {
               // Playing: full redraw, pause button shown, blink stopped.
               case Playing:
               {
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlink();
                  break;
               }

               // Paused: play button shown and the time blinks.
               case Paused:
               {
                  updatePlayPauseButtons(false);

                  if (blinkTask != null)
                  {
                     blinkTask.start();
                  }
                  break;
               }

               // Stopped: bar and time reset, and a real title is blanked; the no_track text is
               // left in place.
               case Stopped:
               {
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  stopBlink();

                  if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTitleText("");
                  }

                  break;
               }

               // Preparing: the pause button shows early so a second tap can stop the load, and
               // the position resets.
               case Preparing:
               {
                  if (audioService != null)
                  {
                     setTitleText(audioService.getNowPlayingText());
                  }

                  updatePlayPauseButtons(true);
                  stopBlink();

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");
                  break;
               }

               default:
               {
                  break;
               }
            }

            // Every state change redraws the rows, so the playing marker moves with the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.callelor.music.broadcast.POSITION_CHANGED".equals(action))
         {
            // Position updates move the bar and the label only when the bar has been resolved.
            if (seekBar != null)
            {
               int position = intent.getIntExtra("com.callelor.music.extra.SEEK_POSITION", 0);

               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.callelor.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlaying = intent.getStringExtra("com.callelor.music.extra.NOW_PLAYING_TEXT");

            // An empty text shows no_track.
            if ((nowPlaying == null) || (nowPlaying.length() == 0))
            {
               nowPlaying = getString(R.string.no_track);
            }
            else if ((audioService != null) &&
                     (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                     (statusText != null) &&
                     !statusText.equals(getString(R.string.no_track)))
            {
               // A stopped service with a real title blanks it rather than showing stale text.
               nowPlaying = "";
            }

            setTitleText(nowPlaying);
         }
         else if ("com.callelor.music.broadcast.ERROR".equals(action))
         {
            // Errors replace the title; a null message changes nothing.
            String error = intent.getStringExtra("com.callelor.music.extra.ERROR_MESSAGE");

            if (error != null)
            {
               setTitleText(error);
            }
         }
         else if ("com.callelor.music.broadcast.TRACK_CHANGED".equals(action))
         {
            // NOP
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.callelor.music.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.callelor.music.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Reacts to the playlist manager: a loaded or expanded list replaces the activity's list and is
    * synced with the service; a failed load starts an expansion; an expansion error hides refresh
    * progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.callelor.music.Audio628058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before the list is replaced: true when the service has no list or holds the
            // same list as the old one.
            boolean isPlaying = ((audioService != null) &&
                  ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The new list arrives through the manager's static shared slot, not in the intent.
            Playlist loadedPlaylist = Audio628058_PlaylistManager.getSharedPlaylist();

            if (loadedPlaylist != null)
            {
               // Stored shuffle and repeat modes override whatever the loaded list carried.
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // Run after playlist is assigned, so applyPlaylistToService compares the service's
               // list with the new one.
               applyPlaylistToService(playlist);
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // Save the new playlist
               savePlaylist();

               // A service on the old list, or with none, is switched to the new list from its
               // start.
               if (isPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               // Redraws and starts the blink if the service is paused on this list.
               updatePlaybackUi();

               if ((audioService != null) && isPlayingCurrentPlaylist())
               {
                  if (audioService.getState() == AudioService.PlaybackState.Paused)
                  {
                     if (blinkTask != null)
                     {
                        blinkTask.start();
                     }
                  }
               }
            }
         }
         else if ("com.callelor.music.Audio628058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
               .equals(action))
         {
            // No saved list exists, so it is built from the resources.
            expandPlaylist();
         }
         else if ("com.callelor.music.Audio628058.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
               .equals(action))
         {
            // Same handling as PLAYLIST_LOADED, without the save, since expansion was asked to
            // save afterwards.
            boolean isPlaying = ((audioService != null) &&
                  ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio628058_PlaylistManager.getSharedPlaylist();

            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               applyPlaylistToService(playlist);
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (isPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // Progress is hidden even if the shared slot gave no list.
            hideRefreshMenu();
         }
         else if ("com.callelor.music.Audio628058.PlaylistManager.broadcast.PLAYLIST_SAVED"
               .equals(action))
         {
            // NOP
         }
         else if ("com.callelor.music.Audio628058.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String value = intent.getStringExtra("com.callelor.music.PlaylistManager.extra.STATUS");

            if (value != null)
            {
               // valueOf needs the status extra to match a PlaylistStatus name.
               PlaylistStatus status = PlaylistStatus.valueOf(value);

               switch (status)
               {
                  case ERROR_EXPANDING:
                  {
                     hideRefreshMenu();
                     break;
                  }

                  default:
                  {
                     // NOP
                     break;
                  }
               }
            }
         }
      }

      /**
       * Moves a new playlist into the service while keeping the track the service is on. A service
       * list that is a different playlist leaves the service alone; otherwise the new list's
       * current index is set to the service's track and the new list gets the service state.
       */
      private void applyPlaylistToService(Playlist newPlaylist)
      {
         if ((audioService == null) ||
               (newPlaylist == null))
         {
            return;
         }

         // A service without a list simply receives the new one.
         Playlist servicePlaylist = audioService.getPlaylist();

         if (servicePlaylist != null)
         {
            // Sync the service playlist with the current location or item
            if (!servicePlaylist.isSameInstance((Object) playlist))
            {
               // Callers assign playlist first, so this branch runs when the service holds another
               // instance; a different playlist ends here without changes.
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
               {
                  return;
               }

               // The service list's own index is kept only while it still points at the service's
               // current item.
               int servicePlaylistIndex = servicePlaylist.getCurrentIndex();

               // Fall back to looking up the service's current item
               if ((servicePlaylistIndex == -1) ||
                     !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex),
                           audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();

                  if (currentItem != null)
                  {
                     // Otherwise the current item is looked up in the new list, first as an item
                     // and then by its URI.
                     servicePlaylistIndex = newPlaylist.indexOf(currentItem);

                     if (servicePlaylistIndex == -1)
                     {
                        servicePlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else
                  {
                     servicePlaylistIndex = -1;
                  }
               }

               // An invalid index, such as -1 when the track is missing, leaves the new list's
               // index unchanged.
               if (newPlaylist.isValidIndex(servicePlaylistIndex))
               {
                  newPlaylist.setCurrentIndex(servicePlaylistIndex);
               }
            }

            // The state is copied so rows show the same playing or paused marker as before the
            // swap.
            newPlaylist.playbackState = audioService.getState();
         }

         // The service always gets the new list and restarts at index 0 of its own counter.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }
}
