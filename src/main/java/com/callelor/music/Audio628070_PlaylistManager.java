/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, chosen by the intent action. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so static helpers such as isLoading can answer without a running instance.
 * Each outcome is reported by a local broadcast whose extras carry the filename, playlist id or
 * status. A LOAD stores its result in the static loadedPlaylist, which a later EXPAND or SAVE
 * works on, so those actions depend on an earlier LOAD succeeding. CANCEL is handled as the intent
 * arrives rather than from the queue, by flagging the service and cancelling the current loader or
 * expander.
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

public class Audio628070_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives each service instance; it is set by setLoadedPlaylist and by a
    * successful LOAD or EXPAND, and EXPAND and SAVE read it.
    */
   private static Playlist loadedPlaylist;
   private LocalBroadcastManager broadcastManager;
   /**
    * onStartCommand sets cancelRequested on the main thread while onHandleIntent reads it and the
    * loader and expander fields on the worker thread, hence volatile.
    */
   private volatile boolean cancelRequested;
   private volatile Playlist.PlaylistBuilder expander;
   private volatile Playlist.PlaylistLoader loader;
   /**
    * In-memory copy of the last status. Broadcasts read this field, while the static readers use
    * the persisted copy that setStatus writes alongside it.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio628070_PlaylistManager() {
      super("Audio628070_PlaylistManager");
   }

   static Intent createLoadIntent(Context context, String filename) {
      // Actions use the getActionPrefix() prefix, but extras use
      // "com.callelor.music.PlaylistManager.extra.", so the action prefix cannot be used to build
      // extra keys.
      Intent intent = new Intent("com.callelor.music.Audio628070.PlaylistManager.action.LOAD", null, context, Audio628070_PlaylistManager.class);
      intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", filename);
      // A maximum age of 0 makes loadPlaylist accept the stored playlist however old it is. An
      // intent built without this extra gets one day (86400000 ms) in onHandleIntent instead.
      intent.putExtra("com.callelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. A
    * cancelled read leaves the status unchanged, so it stays LOADING; a failed one sets
    * ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      // Kept in a field so that onStartCommand and onDestroy can mark it cancelled while open or
      // readPlaylist runs.
      this.loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if(this.loader != null) {
         PlaylistStatus errorStatus;
         try {
            long now = System.currentTimeMillis();
            this.loader.open(this, filename);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               // With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the age
               // exceeds the limit and the result is STALE. A timestamp in the future gives a
               // negative age, which is also STALE.
               long age = now - this.loader.timestamp;
               // a non-positive maximum age accepts the stored playlist regardless of its age
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.loader.readPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService is told before onHandleIntent stores the playlist in loadedPlaylist
               // and broadcasts it.
               AudioService.onPlaylistLoaded(playlist);
            } else if(!this.loader.isCancelled()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;
         } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(errorStatus);
      }

      return playlist;
   }

   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
      // Mode 0 is Context.MODE_PRIVATE. The preferences name and the STATUS key must match those
      // used by saveStatus.
      SharedPreferences preferences = wrapper.getSharedPreferences("com.callelor.music.Audio628070.PlaylistManager", 0);
      PlaylistStatus result;
      if(preferences != null && preferences.contains("STATUS")) {
         // The stored string is a constant name written by setStatus. Enum.valueOf throws
         // IllegalArgumentException for any other text.
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      } else {
         result = defaultStatus;
      }

      return result;
   }

   public static String getActionPrefix() {
      return "com.callelor.music.Audio628070.PlaylistManager.";
   }

   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist, as when SAVE arrives before any LOAD, or a null or empty filename skips
      // writing and reports ERROR_SAVING.
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader != null) {
            try {
               this.loader.write(this, filename);
               // SAVED is recorded before broadcastSaved, so a receiver that calls readStatus sees
               // the final state.
               this.setStatus(PlaylistStatus.SAVED);
               this.broadcastSaved(filename);
            } catch (IOException e) {
               e.printStackTrace();
               // The status is set before broadcastError because broadcastError copies this.status
               // into its STATUS extra.
               this.setStatus(PlaylistStatus.ERROR_SAVING);
               this.broadcastError(filename, null);
            }
         }
      } else {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
      }

   }

   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      // Both copies are updated together: the field for this instance's broadcasts, and
      // preferences for the static readers.
      this.saveStatus("STATUS", newStatus);
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if(readStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      boolean result;
      // EXPANDING counts as loading here, and in isSaving it also counts as saving.
      if(current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      boolean result;
      if(current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.callelor.music.Audio628070.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      // STATUS is taken from the field, so callers set the status first. Filename and playlist id
      // are added only when they are non-null.
      intent.putExtra("com.callelor.music.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.callelor.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.callelor.music.Audio628070.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void saveStatus(String key, PlaylistStatus value) {
      // commit writes synchronously, so the status is stored before the caller's next step or
      // broadcast.
      SharedPreferences preferences = this.getSharedPreferences("com.callelor.music.Audio628070.PlaylistManager", 0);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            editor.commit();
         }
      }

   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every request's broadcasts go through this manager, so it must exist before onHandleIntent
      // runs.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While the status is SAVING the loader is not marked cancelled. Otherwise a running or
      // pending load is stopped, and a running or pending expansion is cancelled below.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.callelor.music.Audio628070.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is recorded before the filename check, so an empty request still moves from
            // LOADING to ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.callelor.music.PlaylistManager.extra.FILENAME");
            // Without this extra, playlists older than one day (86400000 ms) are rejected as
            // STALE.
            long maxAgeMillis = intent.getLongExtra("com.callelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
               // A cancel flagged by onStartCommand, a cancelled loader or a cancelled expander
               // turns this request into CANCELLED_LOADING, even when a playlist was read.
               if(!this.cancelRequested && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(playlist != null) {
                     if(playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.callelor.music.Audio628070.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast so that receivers calling getLoadedPlaylist
                        // get this playlist.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.callelor.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                     }

                     return;
                  }

                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.callelor.music.Audio628070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                  // The status tells receivers why nothing was loaded, e.g. STALE, NOT_FOUND,
                  // or ERROR_LOADING.
                  notLoadedIntent.putExtra("com.callelor.music.PlaylistManager.extra.STATUS", this.status.name());
                  notLoadedIntent.putExtra("com.callelor.music.PlaylistManager.extra.FILENAME", filename);
                  this.broadcastManager.sendBroadcast(notLoadedIntent);
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
               return;
            }

            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
         } else if("com.callelor.music.Audio628070.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on whatever LOAD or an earlier EXPAND left in loadedPlaylist. If there
            // is none, it ends in ERROR_EXPANDING with no playlist id.
            Playlist current = loadedPlaylist;
            if(current != null) {
               String playlistId = current.id;
               // Each resource id defaults to 0 when the extra is missing. All four arrays are
               // read from resources and passed together to expand.
               int filesResId = intent.getIntExtra("com.callelor.music.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.callelor.music.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.callelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.callelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.callelor.music.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding;
               // A null filename passes this test. If the flag is set, saveAfterExpanding becomes
               // true and savePlaylist then reports ERROR_SAVING.
               if(!"".equals(filename) && intent.getBooleanExtra("com.callelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               } else {
                  saveAfterExpanding = false;
               }

               Playlist expanded;
               if(this.cancelRequested) {
                  expanded = null;
               } else {
                  if(current != null) {
                     Resources resources = this.getResources();
                     if(resources != null) {
                        // Held in a field so that onStartCommand or onDestroy can cancel it during
                        // expand. It gets the current id and name, and the lines below copy the
                        // other metadata from the current playlist.
                        this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
                        if(this.expander != null) {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           this.expander.rootPath = current.rootPath;
                           this.expander.author = current.author;
                           this.expander.description = current.description;
                           this.expander.version = current.version;
                           expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                           expanded = null;
                        }
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               }

               // Cancellation is checked first, so a cancel during expand reports
               // CANCELLED_EXPANDING even when a playlist was built.
               if(this.cancelRequested || (this.expander != null && this.expander.isCancelled())) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService gets the expanded playlist. loadedPlaylist is
                  // replaced only afterwards.
                  AudioService.onPlaylistExpanded(expanded);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.callelor.music.Audio628070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     loadedPlaylist = expanded;
                     expandedIntent.putExtra("com.callelor.music.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  // Saving runs after the EXPANDED broadcast, so the status then moves on to
                  // SAVING and then to SAVED or ERROR_SAVING.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, filename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.callelor.music.Audio628070.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again. With no loaded playlist or no filename it ends in
            // ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(loadedPlaylist, intent.getStringExtra("com.callelor.music.PlaylistManager.extra.FILENAME"));
         } else {
            if("com.callelor.music.Audio628070.PlaylistManager.action.CANCEL".equals(action)) {
               // cancelling is handled in onStartCommand
               ;
            }

         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread as each intent arrives, before it is queued. That
      // lets a CANCEL reach the loader or expander of the request the worker is handling now.
      if(intent != null && "com.callelor.music.Audio628070.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelRequested = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // stopSelf() stops the service, which leads to onDestroy and its own cancellation checks.
         this.stopSelf();
      }

      // Every intent, CANCEL included, is still handed to IntentService. onHandleIntent does
      // nothing for CANCEL.
      return super.onStartCommand(intent, flags, startId);
   }
}
