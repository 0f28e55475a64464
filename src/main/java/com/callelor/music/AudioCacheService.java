/*
 * Keeps the current AudioCacheMap of downloaded audio entries and drives helper services
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) with intents, then reacts
 * to their local broadcasts through four inner receivers that onCreate registers and onDestroy
 * unregisters. Callers reach it through the AudioCacheManager methods on the binder or through
 * onStartCommand actions, which queue downloads, delete cached files, or load and save cache
 * files. Shared state is currentMap and currentFilename, the static cacheMaps kept across
 * instances, pendingDownloads and downloadCount, and loadingFilename, savingFilename and
 * pendingFilename. pendingDownloads and downloadCount keep the foreground notification up until
 * each queued download ends, and the three file names keep loads and saves in order. Results go
 * out as com.callelor.music.AudioCache.broadcast.* local broadcasts. Each change stamps
 * lastChangeTime, and the automatic saves run only when it is newer than lastSaveTime.
 */
package com.callelor.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager
{
    /**
     * Static, so maps outlive one service instance, keyed by cache file name. putCacheMap creates
     * it on first use, so it is null until then and getCacheMap treats that as "no map".
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate and used to repost the download progress notification under the foreground
     * id.
     */
    private NotificationManager notificationManager;
    /**
     * Stamped only when the saver reports SAVED for savingFilename, so a cancelled or failed save
     * leaves hasChanged true and a later saveIfChanged tries again.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status change from the current map and by each applied load, and compared
     * with lastSaveTime in hasChanged.
     */
    private long lastChangeTime;
    
    //
    // FileDownloaderReceiver - Receives broadcasts from FileDownloader
    // DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Every branch acts only when the broadcast names the current cache file or its URI is
         * already in currentMap, so broadcasts for unrelated downloads leave the map alone.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.callelor.music.extra.AUDIO_CACHE_FILENAME");
            // Downloads carry the cache file name that was current when they were queued. For
            // example, a download queued under "a.cache" and finished after switching to "b.cache"
            // gives false here and is handled only if currentMap holds its URI.
            boolean current = ((audioCacheFilename != null) && audioCacheFilename.equals(currentFilename));

            if ("com.callelor.music.FileDownloader.broadcast.DOWNLOADING".equals(broadcastAction)) {
                String fromUri = intent.getStringExtra("com.callelor.music.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || currentMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.callelor.music.extra.TO_PATH");
                        // Marks the URI pending here too, so the end broadcasts for it still
                        // release the foreground counter. The set ignores a duplicate add.
                        currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.callelor.music.FileDownloader.broadcast.DOWNLOADED".equals(broadcastAction)) {
                String fromUri = intent.getStringExtra("com.callelor.music.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || currentMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.callelor.music.extra.TO_PATH");

                        // The cached flag is set before the status change, so anything reacting to
                        // the DOWNLOADED status already sees the entry as cached.
                        currentMap.setCached(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay runs only when the downloader echoes the AUTOPLAY flag and the
                        // PendingIntent. If that intent was cancelled, the exception is swallowed
                        // and playback is skipped.
                        if (intent.getBooleanExtra("com.callelor.music.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.callelor.music.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URI is removed from pendingDownloads below, because
                        // afterwards isPending would always give false.
                        boolean pending = (current || isPending(fromUri));

                        // The set is dropped when it empties, and isPending treats a null set as
                        // nothing pending.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Each queued download added one to downloadCount, and each end takes one
                        // away. For example, with two queued the first end leaves 1 and keeps the
                        // notification, and the second reaches 0, saves if changed and removes the
                        // notification. The clamp keeps stray ends from going below zero.
                        if (pending) {
                            downloadCount--;
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfChanged();
                                stopForeground(true /* remove notification */);
                            }
                        }
                    }
                    // A download tagged with another cache file (or with no name) is passed to
                    // AudioCacheUpdater so that file's stored record can be marked downloaded.
                    // This happens even when the current map also held the URI.
                    if (!current) {
                        String toPath = intent.getStringExtra("com.callelor.music.extra.TO_PATH");
                        // All three values must be non-empty, so a download with no cache file
                        // name is never handed off.
                        if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0) && (fromUri != null) && (fromUri.length() > 0) && (toPath != null) && (toPath.length() > 0)) {
                            Intent i = new Intent("com.callelor.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT, then sets the updater's own FILENAME, KEY and
                                // PATH names on top.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.callelor.music.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            i.putExtra("com.callelor.music.extra.KEY", fromUri);
                            i.putExtra("com.callelor.music.extra.PATH", toPath);
                            // ContextCompat.startForegroundService uses startForegroundService on
                            // API 26 and later, which lets a background app start the service, and
                            // plain startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }

            if ("com.callelor.music.FileDownloader.broadcast.PROGRESS".equals(broadcastAction)) {
                String fromUri = intent.getStringExtra("com.callelor.music.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || currentMap.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.callelor.music.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.callelor.music.extra.TOTAL_BYTES", 0);
                        // Shows only the last path segment. For example, "/data/cache/abc.mp3"
                        // becomes "abc.mp3", and a path with no separator is shown whole.
                        // Backslash is tried only when no forward slash is present.
                        String filename = "";
                        String toPath = intent.getStringExtra("com.callelor.music.extra.TO_PATH");
                        if (toPath != null) {
                            filename = toPath;
                            int n = filename.lastIndexOf('/');
                            if (n < 0) {
                                n = filename.lastIndexOf('\\');
                            }
                            if (n >= 0) {
                                filename = filename.substring(n + 1);
                            }
                        }

                        // The builder is shared, so title, icon and flags carry over and only the
                        // text and the progress bar change per update.
                        Notification notification = getNotificationBuilder()
                                                .setContentText(filename)
                                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                                .build();

                        // Uses the same id as startForeground, so this updates the foreground
                        // notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.callelor.music.FileDownloader.broadcast.CANCELLED".equals(broadcastAction)) {
                String fromUri = intent.getStringExtra("com.callelor.music.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // A cancel never hands off to AudioCacheUpdater. It only updates the current
                    // map's status and releases the counter if the URI was counted.
                    if (current || currentMap.contains(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (current || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            downloadCount--;
                            if (downloadCount <= 0) {
                                downloadCount = 0;

                                saveIfChanged();
                                stopForeground(true /* remove notification */);
                            }
                        }
                    }
                }
            }

            if ("com.callelor.music.FileDownloader.broadcast.ERROR".equals(broadcastAction)) {
                String fromUri = intent.getStringExtra("com.callelor.music.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || currentMap.contains(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        // A non-empty downloader message goes out in the FILE extra of the ERROR
                        // broadcast. Without one, broadcastError sends FILE as an empty string.
                        String errorMessage = intent.getStringExtra("com.callelor.music.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.callelor.music.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.callelor.music.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        // Same release as for a cancel, so a failed download does not keep the
                        // foreground notification alive.
                        if (current || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            downloadCount--;
                            if (downloadCount <= 0) {
                                downloadCount = 0;

                                saveIfChanged();
                                stopForeground(true /* remove notification */);
                            }
                        }
                    }
                }
            }
        }
    }

    //
    // AudioCacheSaverReceiver - Receives broadcasts from AudioCacheSaver
    // SAVED, CANCELLED, ERROR

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Only the reply for the file in savingFilename counts, and stale replies are ignored. Any
         * outcome clears savingFilename so switchCacheMap can save that file again, and then
         * starts a load that was waiting in pendingFilename.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();

            if ("com.callelor.music.AudioCacheSaver.broadcast.SAVED".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.callelor.music.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        // loadFile clears pendingFilename itself when they match. The clear below
                        // also covers the case where loadFile skipped because that file was
                        // already loading.
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.callelor.music.AudioCacheSaver.broadcast.CANCELLED".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.callelor.music.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.callelor.music.AudioCacheSaver.broadcast.ERROR".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.callelor.music.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load: plain loads started by loadFile, and loads flagged
     * MERGE_AND_DELETE by mergeAndDelete, which fold another cache file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();

            if ("com.callelor.music.AudioCacheLoader.broadcast.LOADED".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.callelor.music.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.callelor.music.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge load for the current file itself is ignored. If no map is found
                        // in cacheMaps under the loaded name, nothing happens and LOADED is not
                        // broadcast.
                        if ((filename.length() > 0) && (!filename.equals(currentFilename))) {
                            AudioCacheMap acm = getCacheMap(filename);
                            if (acm != null) {
                                if (acm != null) {
                                    acm.deleteListener = deleteListener;
                                    acm.statusListener = mapStatusListener;
                                    // The current entries are merged into the loaded map, which
                                    // then becomes current under currentFilename. For example,
                                    // with "new.cache" current and "old.cache" loaded,
                                    // cacheMaps["new.cache"] ends up holding the old entries plus
                                    // the current ones.
                                    if ((acm != currentMap) && (currentMap != null)) {
                                        acm.merge(currentMap);
                                    }
                                    currentMap = acm;
                                    putCacheMap(currentFilename, currentMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The old file is deleted on a background task
                                // and its result is ignored.
                                File cacheFile = getFileStreamPath(filename);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onDeleteResult(boolean deleted)
                                        {
                                        }
                                    }).execute(cacheFilePath);
                                }
                                // Flags the merged name so later mergeAndDelete calls skip it, and
                                // removes its map from cacheMaps so only the current name refers
                                // to it.
                                setNotFound(AudioCacheService.this, filename);
                                if ((filename.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(filename);
                                }
                                // Stamps a change so the merged map is written by the next
                                // saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else {
                        // A plain load applies only if its file is still current, and LOADED for
                        // any other file is dropped. setCurrent with merge true picks up the
                        // loaded map and folds in entries added while loading.
                        if (filename.equals(currentFilename)) {
                            setCurrent(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.callelor.music.AudioCacheLoader.broadcast.CANCELLED".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.callelor.music.extra.FILENAME");
                // Matched against loadingFilename, and clearing it lets loadFile request the same
                // file again.
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // For a merge load, a missing file is remembered so mergeAndDelete stops asking for
            // it. For a plain load it is reported as a generic error.
            if ("com.callelor.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.callelor.music.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.callelor.music.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    setNotFound(AudioCacheService.this, filename);
                }
                else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.callelor.music.AudioCacheLoader.broadcast.ERROR".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.callelor.music.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.callelor.music.extra.MERGE_AND_DELETE", false);
                // Errors on merge loads are dropped and the name is not flagged, so a later
                // mergeAndDelete call can try the same file again.
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies for downloads handed to AudioCacheUpdater because they belonged to another
     * cache file. Only keys still pending release the foreground counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();

            if ("com.callelor.music.AudioCacheUpdater.broadcast.SAVED".equals(broadcastAction)) {
                String key = intent.getStringExtra("com.callelor.music.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.callelor.music.extra.PATH");
                    // Autoplay fires here for handed-off downloads, because the copied downloader
                    // extras carry AUTOPLAY and AUTOPLAY_INTENT.
                    if (intent.getBooleanExtra("com.callelor.music.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.callelor.music.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A URI queued under an older file and not found in the current map was left
                    // pending by the downloader receiver, so its counter is released here.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true /* remove notification */);
                        }

                    }
                    else {
                        // Already released earlier, so only the DOWNLOADED broadcast is sent.
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // Cancel and error release the counter in the same way, but send no broadcast of their
            // own.
            if ("com.callelor.music.AudioCacheUpdater.broadcast.CANCELLED".equals(broadcastAction)) {
                String key = intent.getStringExtra("com.callelor.music.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;

                            saveIfChanged();
                            stopForeground(true /* remove notification */);
                        }
                    }
                }
            }

            if ("com.callelor.music.AudioCacheUpdater.broadcast.ERROR".equals(broadcastAction)) {
                String key = intent.getStringExtra("com.callelor.music.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;

                            saveIfChanged();
                            stopForeground(true /* remove notification */);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each is non-null only while registered: onCreate checks for null to avoid registering twice,
     * and onDestroy sets them back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Empty names are ignored, and a null map removes the entry, since ConcurrentHashMap does not
     * accept null values.
     */
    public static void putCacheMap(String filename, AudioCacheMap acm)
    {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps != null) {
            if (acm != null) {
                cacheMaps.put(filename, acm);
            }
            else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Gives null for a null or empty name, before any map was stored, or when none is stored under
     * the name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if ((filename == null) || (filename.length() <= 0) || (cacheMaps == null)) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Stored in the "AudioCacheService" preferences under "notfound_" plus the name, for example
     * "notfound_old.cache". apply writes to disk asynchronously.
     */
    private static void setNotFound(Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Gives false for a null or empty name, or when no flag was ever stored.
     */
    private static boolean isNotFound(Context context, String filename)
    {
        boolean notFound = false;

        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once on the "audio_cache" channel that onCreate creates on API 26 and later, then
     * reused. Callers change its content text, so queueDownload resets it to "" first.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                                                .setContentTitle(getString(R.string.status_downloading))
                                                .setCategory(Notification.CATEGORY_SERVICE)
                                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                                .setTicker("")
                                                .setOnlyAlertOnce(true)
                                                .setOngoing(true)
                                                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Number of downloads started and not yet ended. It goes up in startForegroundNotification and
     * down in the receivers, which stop the foreground notification at zero.
     */
    private int downloadCount;
    /**
     * Each call raises the count and calls startForeground again with the same id, which replaces
     * the notification rather than stacking a new one.
     */
    private void startForegroundNotification(Notification notification)
    {
        downloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * URIs whose end has not been handled yet. Null instead of empty, which isPending accepts.
     */
    private Set<String> pendingDownloads;

    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Given to every AudioCacheMap this service creates or adopts, so deletions the map performs
     * are reported as DELETED or as an ERROR with a message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDelete(String key, String filePath, boolean result)
        {
            if (result) {
                broadcastDeleted(key, filePath);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Empty until a name is set. While empty, saves are skipped, because switchCacheMap rejects
     * empty names.
     */
    private String currentFilename = "";
    /**
     * loadFile drops a request for the name held here, so a repeated request during a load does
     * not start a second one.
     */
    private String loadingFilename;                         // Currently loading
    private String savingFilename;                          // Currently saving
    private String pendingFilename = "";                    // Pending load once save completes

    /**
     * When non-null, it also receives every status change of the current map, after the broadcast.
     */
    private AudioCacheManager.StatusListener statusListener;
    /**
     * Attached to each map made current. It stamps lastChangeTime so hasChanged sees the edit,
     * then broadcasts STATUS_CHANGE.
     */
    private AudioCacheManager.StatusListener mapStatusListener = new AudioCacheManager.StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Always saves currentMap, under whatever name is given. For example, SAVE_CACHE with
     * "x.cache" stores the current map in cacheMaps as "x.cache" and writes it.
     */
    private void saveFile(String filename)
    {
        switchCacheMap(filename, currentMap);
    }

    /**
     * Sets loadingFilename before starting AudioCacheLoader, so a duplicate call made meanwhile is
     * dropped. The reply is handled by AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.callelor.music.extra.FILENAME", filename);
            loadingFilename = filename;

            startService(i);

            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Field initializers run in textual order, and deleteListener (and mapStatusListener) are
     * declared above, so this map gets a non-null listener. onCreate attaches the status listener.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    private long getLastChangeTime()
    {
        return lastChangeTime;
    }

    /**
     * Both stamps start at 0, so nothing counts as changed until a status change or load stamps
     * lastChangeTime.
     */
    private boolean hasChanged()
    {
        return (getLastChangeTime() > lastSaveTime);
    }

    /**
     * Used by setCurrentFilename to store and write the outgoing map under its own name before
     * switching.
     */
    private void saveCurrent()
    {
        putCacheMap(currentFilename, currentMap);
        saveFile(currentFilename);
    }

    /**
     * With no map cached for filename, a new map (holding the current entries when merge is true)
     * becomes current at once and a load is started.
     * When LOADED arrives, this method runs again with merge true and finds the map in cacheMaps.
     * A map that is already cached gets this instance's listeners, because onDestroy may have
     * cleared them.
     */
    private void setCurrent(String filename, boolean merge)
    {
        AudioCacheMap acm = getCacheMap(filename);
        if (acm == null) {
            acm = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            // A new map with merge true starts with the current entries. For example, URIs queued
            // before any file name was set carry over into the first named file.
            if (merge && (currentMap != null)) {
                acm.merge(currentMap);
            }
            currentMap = acm;
            currentMap.statusListener = mapStatusListener;
            putCacheMap(filename, acm);
            loadFile(filename);
        }
        else {
            acm.deleteListener = deleteListener;
            acm.statusListener = mapStatusListener;
            if (merge && (currentMap != null) && (acm != currentMap)) {
                acm.merge(currentMap);
            }
            currentMap = acm;
        }
        // Set in both branches, so the name switches at once even while the load is still running.
        currentFilename = filename;
    }

    /**
     * Called when the last counted download ends and from onDestroy, so routine activity writes
     * the cache at most once per burst of downloads.
     */
    private void saveIfChanged()
    {
        if (hasChanged()) {
            long now = System.currentTimeMillis();
            switchCacheMap(currentFilename, currentMap);
        }
    }

    /**
     * Starts at most one save per file: while a save of this name is in flight, further requests
     * for it are dropped until the saver reply clears savingFilename.
     */
    private void switchCacheMap(String newFilename, AudioCacheMap newMap)
    {
        if ((newFilename == null) || (newFilename.length() <= 0) || (newMap == null)) {
            return;
        }
        if (newFilename.equals(savingFilename)) {
            return;
        }
        Intent i = new Intent(this, AudioCacheSaver.class);
        // The map is put into cacheMaps under the name sent in the intent before the saver is
        // started.
        putCacheMap(newFilename, newMap);

        i.putExtra("com.callelor.music.extra.FILENAME", newFilename);
        // Recorded so AudioCacheSaverReceiver can match the reply, and set before the start so a
        // request repeated during the save is dropped.
        savingFilename = newFilename;
        ContextCompat.startForegroundService(this, i);
    }

    public AudioCacheService()
    {
        super();
    }

    /**
     * Like the other delegating getters below, this falls back to an empty result when currentMap
     * is null, which is the case after onDestroy.
     */
    @Override
    public String getCacheDirectory()
    {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    /**
     * Locking is stored as the entry's cached flag, so a locked entry reads as cached through
     * isCached.
     */
    @Override
    public void setLocked(String fromUri, boolean locked)
    {
        if (currentMap != null) {
            currentMap.setCached(fromUri, locked);
        }
    }

    @Override
    public boolean isCached(String fromUri)
    {
        if (currentMap != null) {
            return currentMap.isCached(fromUri);
        }
        return false;
    }

    @Override
    public String getFilePath(String fromUri)
    {
        if (currentMap != null) {
            return currentMap.getFilePath(fromUri);
        }
        return "";
    }

    @Override
    public String getSource(String filePath)
    {
        if (currentMap != null) {
            return currentMap.getSource(filePath);
        }
        return "";
    }

    /**
     * Same name: nothing happens. No current name yet: the named map is adopted with a merge, so
     * entries gathered unnamed carry over. Otherwise the old map is saved under its own name
     * first, then the switch runs without a merge. For example, going from "a.cache" to "b.cache"
     * starts a save of a, then uses b from cacheMaps or starts loading it.
     */
    @Override
    public void setCurrentFilename(String filename)
    {
        if (filename.length() <= 0) {
            return;
        }
        if (currentMap != null) {
            if (filename.equals(currentFilename)) {
                return;
            }
            if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                setCurrent(filename, true);
                return;
            }
            saveCurrent();
        }
        setCurrent(filename, false);
    }

    /**
     * Skipped for the current file and for names already flagged not found. loadingFilename is not
     * set, so a merge load never blocks a plain load.
     */
    @Override
    public void mergeAndDelete(String filename)
    {
        if ((filename.length() > 0) && (!isNotFound(this, filename)) && (!filename.equals(currentFilename))) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.callelor.music.extra.FILENAME", filename);
            i.putExtra("com.callelor.music.extra.MERGE_AND_DELETE", true);

            startService(i);
        }
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status)
    {
        if (currentMap != null) {
            currentMap.setStatus(fromUri, status);
        }
    }

    @Override
    public void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status)
    {
        if (currentMap != null) {
            currentMap.setProgressStatus(fromUri, progress, status);
        }
    }

    @Override
    public CacheItem getItem(String fromUri)
    {
        if (currentMap != null) {
            return currentMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean contains(String fromUri)
    {
        if (currentMap != null) {
            return currentMap.contains(fromUri);
        }
        return false;
    }

    @Override
    public void setProgress2(String fromUri, int progress)
    {
        if (currentMap != null) {
            currentMap.setProgress(fromUri, progress);
        }
    }

    /**
     * Queues without overwrite or autoplay, so a cached entry whose file still exists is reported
     * as ALREADY_IN_CACHE.
     */
    @Override
    public boolean download(String fromUri)
    {
        return queueDownload(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a cancel request. Status and counter change only when
     * the CANCELLED broadcast comes back to FileDownloaderReceiver.
     */
    @Override
    public void cancelDownload(String fromUri)
    {
        if ((currentMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.CacheState status = currentMap.getStatus(fromUri);
            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                Intent i = new Intent("com.callelor.music.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.callelor.music.extra.FROM_URI", fromUri);
                i.putExtra("com.callelor.music.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.callelor.music.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(i);
            }
        }
    }

    /**
     * Gives true when the URI is already pending, already cached with its file on disk, or newly
     * queued. Gives false for a null or empty URI, a null map, or no network.
     */
    @Override
    public boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(fromUri)) {
            return true;
        }
        if ((currentMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // If the record says cached but the file is gone, the code falls through and downloads
            // again.
            if (!overwrite && currentMap.isCached(fromUri)) {
                String filePath = currentMap.getFilePath(fromUri);
                if (new File(filePath).exists()) {
                    currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }
            if (NetworkState.isAvailable()) {
                // The counter is raised and the service made foreground before the downloader
                // starts, so the notification is up for the whole download.
                startForegroundNotification(getNotificationBuilder()
                                            .setContentText("")
                                            .build());
                currentMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory if missing. The target path is then created and
                // stored in the map before the download starts, so getFilePath already returns it
                // while downloading.
                new File(currentMap.getDirectory()).mkdirs();
                String toPath = currentMap.createFilePath(fromUri);
                currentMap.setFilePath(fromUri, toPath);
                final Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.callelor.music.extra.FROM_URI", fromUri);
                i.putExtra("com.callelor.music.extra.TO_PATH", currentMap.getFilePath(fromUri));
                // Asks for any audio type and lists text/html as unacceptable, for the downloader
                // to use.
                String acceptHeader = "audio/*";
                i.putExtra("com.callelor.music.extra.ACCEPT_HEADER", acceptHeader);
                i.putExtra("com.callelor.music.extra.AUTOPLAY", autoplay);
                i.putExtra("com.callelor.music.extra.AUDIO_CACHE_FILENAME", currentFilename);
                i.putExtra("com.callelor.music.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    i.putExtra("com.callelor.music.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                i.putExtra("com.callelor.music.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");

                i.putStringArrayListExtra("com.callelor.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(i);
                // Marked pending last, so the receivers release the counter for it when it ends.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean deleteCached(final String fromUri)
    {
        // Gives false without changes for a null map, an empty URI, no network, or an entry not
        // marked cached.
        if ((currentMap == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            return false;
        }
        if (!NetworkState.isAvailable()) {
            return false;
        }
        if (!currentMap.isCached(fromUri)) {
            return false;
        }
        final String filePath = currentMap.getFilePath(fromUri);
        if ((filePath != null) && (filePath.length() > 0)) {
            if (new File(filePath).exists()) {
                // Deletes on a background task. On success the entry is uncached, set READY and
                // DELETED is broadcast. On failure an ERROR carries the message.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                {
                    @Override
                    public void onDeleteResult(boolean deleted)
                    {
                        if (deleted) {
                            currentMap.setCached(fromUri, false);
                            currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, filePath);
                        }
                        else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                }).execute(filePath);
            }
            else {
                // The file is already gone, so only the record is reset and nothing is broadcast.
                currentMap.setCached(fromUri, false);
                currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
            }
        }
        // True also when the delete is still running or the stored path is empty, so the outcome
        // is known only from the broadcasts.
        return true;
    }


    /**
     * False when nothing is pending or the URI is null.
     */
    final boolean isPending(String fromUri)
    {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    /**
     * All broadcasts below are process-local, carry CATEGORY_DEFAULT, and use actions under
     * com.callelor.music.AudioCache.broadcast.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent downloadedIntent = new Intent();

        downloadedIntent.setAction("com.callelor.music.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.callelor.music.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.callelor.music.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    private void broadcastDownloading(String fromUri, String toPath)
    {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.callelor.music.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.callelor.music.extra.FROM_URI", fromUri);
        downloadingIntent.putExtra("com.callelor.music.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloadingIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent alreadyCachedIntent = new Intent();
        alreadyCachedIntent.setAction("com.callelor.music.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyCachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyCachedIntent.putExtra("com.callelor.music.extra.FROM_URI", fromUri);
        alreadyCachedIntent.putExtra("com.callelor.music.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(alreadyCachedIntent);
    }

    /**
     * ERROR broadcasts come in three forms: this one with the key in FILE and the text in
     * ERROR_MESSAGE, the downloader's with the text in FILE, and broadcastError with FILE empty.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.callelor.music.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.callelor.music.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.callelor.music.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastDeleted(String fromUri, String filePath)
    {
        Intent displayIntent = new Intent();

        displayIntent.setAction("com.callelor.music.AudioCache.broadcast.DELETED");
        displayIntent.addCategory(Intent.CATEGORY_DEFAULT);
        displayIntent.putExtra("com.callelor.music.extra.FROM_URI", fromUri);
        displayIntent.putExtra("com.callelor.music.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(displayIntent);
    }

    final void broadcastError()
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.callelor.music.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.callelor.music.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The status travels as its enum constant name, so receivers must turn it back with valueOf.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.CacheState status)
    {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.callelor.music.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.callelor.music.extra.STATUS", status.name());
        statusIntent.putExtra("com.callelor.music.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.callelor.music.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.callelor.music.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.callelor.music.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.callelor.music.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.callelor.music.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.callelor.music.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Set in onCreate, and used for every receiver registration and every broadcast.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each bind wraps this service in a new ServiceBinder that exposes it as AudioCacheManager.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        IBinder audioCacheService = new ServiceBinder<AudioCacheManager>(this);
        return audioCacheService;
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * The broadcast manager is fetched first because the registrations below need it. On API 26
     * and later, the "audio_cache" channel must exist before the builder's notifications are
     * posted.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // frequent progress updates stay quiet.
            NotificationChannel chan = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);

            notificationManager.createNotificationChannel(chan);
        }
        // The field initializer already made a map, so this replaces it only when it is missing or
        // is the shared EMPTY map.
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY)) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentMap.statusListener = mapStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter commandFilter = new IntentFilter("com.callelor.music.FileDownloader.broadcast.DOWNLOADED");
            commandFilter.addAction("com.callelor.music.FileDownloader.broadcast.DOWNLOADING");
            commandFilter.addAction("com.callelor.music.FileDownloader.broadcast.PROGRESS");
            commandFilter.addAction("com.callelor.music.FileDownloader.broadcast.CANCELLED");
            commandFilter.addAction("com.callelor.music.FileDownloader.broadcast.ERROR");
            commandFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, commandFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter commandFilter = new IntentFilter("com.callelor.music.AudioCacheSaver.broadcast.SAVED");
            commandFilter.addAction("com.callelor.music.AudioCacheSaver.broadcast.CANCELLED");
            commandFilter.addAction("com.callelor.music.AudioCacheSaver.broadcast.ERROR");
            commandFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, commandFilter);
                // Resetting savingFilename and loadingFilename at registration lets saves and
                // loads start fresh in this instance.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter commandFilter = new IntentFilter("com.callelor.music.AudioCacheLoader.broadcast.LOADED");
            commandFilter.addAction("com.callelor.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            commandFilter.addAction("com.callelor.music.AudioCacheLoader.broadcast.CANCELLED");
            commandFilter.addAction("com.callelor.music.AudioCacheLoader.broadcast.ERROR");
            commandFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, commandFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter commandFilter = new IntentFilter("com.callelor.music.AudioCacheUpdater.broadcast.SAVED");
            commandFilter.addAction("com.callelor.music.AudioCacheUpdater.broadcast.CANCELLED");
            commandFilter.addAction("com.callelor.music.AudioCacheUpdater.broadcast.ERROR");
            commandFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, commandFilter);
            }
        }
    }

    /**
     * Expects a non-null action. SAVE_CACHE and LOAD_CACHE fall back to the current file when
     * FILENAME is missing, and SAVE_CACHE with ONLY_IF_CHANGED writes only if hasChanged. START
     * and SET_ITEM do nothing beyond starting the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.callelor.music.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.callelor.music.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.callelor.music.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.callelor.music.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                // When the name is still empty, switchCacheMap rejects it and no save starts.
                saveFile(filename);
            }
        }
        else if (action.equals("com.callelor.music.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.callelor.music.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            loadFile(filename);
        }
        else if (action.equals("com.callelor.music.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.callelor.music.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.callelor.music.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.callelor.music.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.callelor.music.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.callelor.music.extra.AUTOPLAY_INTENT");
            queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.callelor.music.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.callelor.music.extra.FROM_URI");
            deleteCached(fromUri);
        }
        // START_NOT_STICKY means the system does not restart the service after killing it.
        return Service.START_NOT_STICKY;
    }

    /**
     * Receivers are removed first, then pending changes are saved. The map keeps its entry in
     * static cacheMaps but loses its listeners, so it no longer calls into this instance.
     * setCurrent reattaches them if a later instance adopts it.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    /**
     * Maps held in static cacheMaps stay in memory here, since only the default behavior runs.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

}
