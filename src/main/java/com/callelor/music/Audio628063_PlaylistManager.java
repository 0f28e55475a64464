/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time, and reports each outcome through LocalBroadcastManager intents. A status value
 * is kept in a volatile field and also written to SharedPreferences on every change, so the static
 * helpers can read it from other components. A static playlist is shared by all requests and
 * callers: LOAD and EXPAND replace it, EXPAND takes it as input, and SAVE writes it to a file.
 * CANCEL is handled in onStartCommand on the calling thread, so it can flag a load or expansion
 * already running on the worker thread.
 */
package com.callelor.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628063_PlaylistManager extends IntentService
{
   /**
    * Names the SharedPreferences file that holds the persisted status under the key "STATUS".
    */
   public final static String PREFS_NAME = "com.callelor.music.Audio628063.PlaylistManager";
   
   public final static String ACTION_PREFIX = "com.callelor.music.Audio628063.PlaylistManager.action.";

   public final static String ACTION_LOAD = ACTION_PREFIX + "LOAD";

   public final static String ACTION_SAVE = ACTION_PREFIX + "SAVE";

   public final static String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
   
   public final static String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

   public final static String EXTRA_PREFIX = "com.callelor.music." + "PlaylistManager.extra.";

   public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

   public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

   public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

   public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

   public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

   public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

   public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   
   public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   
   public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   
   public final static String BROADCAST_PREFIX = "com.callelor.music.Audio628063.PlaylistManager.broadcast.";
   
   public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   
   public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   
   public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   
   public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   
   public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

   /**
    * Shared by every instance and by callers through getLoadedPlaylist and setLoadedPlaylist, so
    * it outlives any one service run.
    */
   private static Playlist loadedPlaylist = null;

   private LocalBroadcastManager broadcastManager;

   /**
    * Volatile because onStartCommand and onDestroy flag this loader from the main thread while the
    * worker thread is using it.
    */
   private volatile Playlist.PlaylistLoader playlistStore;

   private volatile Playlist.PlaylistBuilder playlistExpander;   

   /**
    * Set only by a CANCEL intent and checked by the LOAD and EXPAND handlers after their work
    * returns.
    */
   private volatile boolean cancelled;

   /**
    * In-memory copy of the last persisted status; broadcasts copy its name into EXTRA_STATUS, so
    * it must be set before any broadcast that reports a cause.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio628063_PlaylistManager()
   {
      super("Audio628063_PlaylistManager");
   }

   /**
    * A max age of 0 turns off the staleness check, because loadPlaylist compares ages only when
    * the limit is above zero.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio628063_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns a playlist only on the fresh-read path; every other path returns null and leaves the
    * reason in status. The time is captured before open, so the age excludes the time spent
    * opening.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
   {
      Playlist playlist = null;

      playlistStore = new Playlist.PlaylistLoader();
      if (playlistStore != null)
      {
         try
         {
            long now = System.currentTimeMillis();
            playlistStore.open(this, filename);
            // A cancelled read leaves the status as LOADING and returns null; a failed one that
            // throws nothing sets ERROR_LOADING.
            if ((!playlistStore.isCancelled()) && (!playlistStore.hasFailed()))
            {
               // Example: with a one-day limit of 86,400,000 ms and a timestamp two days old, age
               // is 172,800,000, which is over the limit, so the result is STALE and null. A
               // negative age, from a timestamp later than now, is also treated as stale.
               long age = now - playlistStore.timestamp;
               if ((maxAgeMilliSecs > 0) &&
                   ((age < 0) || (age > maxAgeMilliSecs)))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = playlistStore.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told before onHandleIntent sends the loaded broadcast.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
            else if (!playlistStore.isCancelled())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Returns UNKNOWN when there are no preferences or no "STATUS" key; a stored name that matches
    * no enum constant makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences savedStatus = context.getSharedPreferences(PREFS_NAME, 0);
      if ((savedStatus != null) && savedStatus.contains("STATUS"))
      {
         status = PlaylistStatus.valueOf(savedStatus.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   public static String getActionPrefix()
   {
      return PREFS_NAME + ".";
   }
   
   static void setLoadedPlaylist(Playlist playlist)
   {
      loadedPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
    * broadcast, as an IOException during the write does; only a completed write reaches SAVED and
    * the saved broadcast.
    */
   private void savePlaylist(Playlist loadedPlaylist, String filename)
   {
      try
      {
         if ((loadedPlaylist != null) && (filename != null) && !"".equals(filename))
         {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(loadedPlaylist);
            if (playlistStore == null)
            {
               return;
            }
            playlistStore.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
         }
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Updates both copies, so the static readers and this instance see the same state.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      writeStatus("STATUS", newStatus);
   }

   private void broadcastPlaylistSaved(String filename)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * commit writes synchronously and blocks the worker thread, so a status read from another
    * component right after this returns sees the new value.
    */
   private void writeStatus(String key, PlaylistStatus status)
   {
      SharedPreferences savedStatus = getSharedPreferences(PREFS_NAME, 0);
      if (savedStatus != null)
      {
         SharedPreferences.Editor editor = savedStatus.edit();
         if (editor != null)
         {
            editor.putString(key, status.name());
            editor.commit();
         }
      }
   }

   /**
    * Filename and playlist id are added only when non-null, so receivers must handle either extra
    * being absent.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }

   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }

   /**
    * These readers use the persisted status, so they work without a reference to a running service
    * instance.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }
   
   /**
    * The broadcast manager is created here because every handler sends through it, and
    * IntentService calls onCreate before delivering any intent.
    */
   @Override
   public void onCreate()
   {
      super.onCreate();
      
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * A running or pending loader is marked cancelled unless a save is in progress, so a write is
    * not interrupted; a running or pending expansion is cancelled in every case.
    */
   @Override
   public void onDestroy()
   {
      if (status != PlaylistStatus.SAVING)
      {
         if (playlistStore != null)
         {
            if (playlistStore.isPending() || playlistStore.isRunning()) 
            {
               playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
         }
      }
         
      if (playlistExpander != null)
      {
         if (playlistExpander.isPending() || playlistExpander.isRunning())
         {
            playlistExpander.cancel();
         }
      }
      
      super.onDestroy();
   }

   /**
    * Unknown actions and a null intent do nothing.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         String action = intent.getAction();

         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing the limit defaults to one day: 1000 × 60 × 60 × 24 =
            // 86,400,000 ms.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
            Playlist loadedPlaylist = null;
            if ((filename != null) && !"".equals(filename))
            {
               // Try to load previously saved playlist
               loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
               // Any of the three cancel flags turns the result into CANCELLED_LOADING, even when
               // a playlist was read.
               if (!cancelled &&
                   ((playlistStore == null) || !playlistStore.isCancelled()) &&
                   ((playlistExpander == null) || !playlistExpander.isCancelled()))
               {
                  if (loadedPlaylist != null)
                  {
                     if (loadedPlaylist != null)
                     {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so a receiver
                        // calling getLoadedPlaylist sees the new one.
                        Audio628063_PlaylistManager.loadedPlaylist = loadedPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                     }
                  }
                  else
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // This status is whatever loadPlaylist left: STALE, NOT_FOUND or
                     // ERROR_LOADING.
                     broadcast.putExtra(EXTRA_STATUS, status.name());
                     broadcast.putExtra(EXTRA_FILENAME, filename);
                     broadcastManager.sendBroadcast(broadcast);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            String[] files = null;
            String[] titles = null;
            String[] trackDescriptions = null;
            String[] trackTypes = null;
            Playlist expandedPlaylist = null;
            // Copied into a local so a concurrent setLoadedPlaylist cannot swap the input during
            // expansion.
            Playlist currentPlaylist = loadedPlaylist;
            if (currentPlaylist != null)
            {
               String playlistId = currentPlaylist.id;
               // The resource ids default to 0 when missing; 0 names no resource, so
               // getStringArray would throw Resources.NotFoundException.
               int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titles_res_id  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
               int track_desc_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this test, but savePlaylist then rejects it and reports
               // ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
   
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, currentPlaylist.id);
                  return;
               }
               else if (currentPlaylist != null)
               {
                  Resources res = getResources();
                  if (res != null)
                  {
                     playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                     if (playlistExpander != null)
                     {
                        files = res.getStringArray(files_res_id);
                        titles = res.getStringArray(titles_res_id);
                        trackDescriptions = res.getStringArray(track_desc_res_id);
                        trackTypes = res.getStringArray(track_types_res_id);
                        // Copying the current track, shuffle, position and repeat keeps the
                        // expanded playlist's playback state the same as the one it replaces.
                        playlistExpander.currentTrack = currentPlaylist.currentTrack;
                        playlistExpander.shuffle = currentPlaylist.shuffle;
                        playlistExpander.position = currentPlaylist.position;
                        playlistExpander.repeat = currentPlaylist.repeat;
      
                        expandedPlaylist = playlistExpander.expand(files, titles, trackDescriptions, trackTypes).build();
                     }
                  }
               }
               
               // A cancelled builder takes precedence, even if build returned a playlist.
               if ((playlistExpander != null) && playlistExpander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (expandedPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is notified first, then the shared playlist is replaced and the
                  // expanded broadcast sent.
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  
                  if (expandedPlaylist != null)
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     Audio628063_PlaylistManager.loadedPlaylist = expandedPlaylist;
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     broadcastManager.sendBroadcast(broadcast);
                  }
                  
                  // The save runs on the same worker thread, so the status goes from EXPANDED to
                  // SAVING and then to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
                  {
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // Marks the persisted status as saving before savePlaylist starts, so
            // isSavingOrExpanding reports true from this point; savePlaylist sets SAVING again
            // only if its inputs are valid.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancellation is handled in onStartCommand
         }
      }
   }
   
   /**
    * Runs on the main thread when the intent arrives, before it is queued, so a CANCEL can affect
    * an intent the worker thread is already handling.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         if (ACTION_CANCEL.equals(intent.getAction()))
         {
            cancelled = true;
            if (playlistStore != null)
            {
               playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if (playlistExpander != null)
            {
               playlistExpander.cancel();
            }

            // Stopping the service leads to onDestroy, which flags the loader and the builder
            // again.
            stopSelf();
         }
      }
      
      // The CANCEL intent is still queued by the superclass and reaches onHandleIntent, where it
      // does nothing.
      return super.onStartCommand(intent, flags, startId);
   }
}
