/*
 * Records a finished download in a map file by preferring the map the service has published under
 * that name. It falls back to reading the file, or to a new empty map when no file exists yet. The
 * entry then gets its path, a lock and the DOWNLOADED state, and the map is written back.
 */
package com.callelor.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY = source URI, PATH = local file) as DOWNLOADED in a cache map
 * file other than the service's current one (AUDIO_CACHE_FILENAME), and answers SAVED, ERROR or
 * CANCELLED (unknown action) carrying all the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start, before super queues the intent, so each
        // startForegroundService call is answered.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any action other than SET_DOWNLOADED leaves this default in place and touches no map.
        String action = "com.callelor.music.AudioCacheUpdater.broadcast.CANCELLED";
        if ("com.callelor.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.callelor.music.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.callelor.music.extra.KEY");
            try {
                // A published map is changed in place, so its holder sees the new entry without
                // rereading the file.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file is not an error: the first recorded download starts a
                        // fresh map at the default size.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // setFilePath runs first; it creates the entry if it is absent, and the next two
                // setters then act on it.
                map.setFilePath(key, intent.getStringExtra("com.callelor.music.extra.PATH"));
                // Locking keeps the entry from being dropped when the map is trimmed.
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, filename);
                action = "com.callelor.music.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.callelor.music.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets the receiver see KEY, PATH and AUDIO_CACHE_FILENAME unchanged.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
