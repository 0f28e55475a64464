/*
 * Each intent is handled on the IntentService worker thread, one at a time, so loads never
 * overlap. The outcome goes back only as a local broadcast, so the sender learns the result by
 * registering for these actions.
 */
package com.callelor.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file (FILENAME) from the app's files folder into a new map, published through
 * AudioCacheService.putCacheMap, and answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED (no file
 * name) with FILENAME and MERGE_AND_DELETE echoed back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.callelor.music.extra.FILENAME");
        String action;
        // A null or empty name reads no file and yields CANCELLED.
        if ((filename == null) || (filename.length() == 0)) {
            action = "com.callelor.music.AudioCacheLoader.broadcast.CANCELLED";
        } else {
            try {
                // The map is published only after a complete load. A failed load leaves whatever
                // map is already published under this name untouched.
                AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
                action = "com.callelor.music.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                action = "com.callelor.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.callelor.music.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is echoed even when it is null, as in the CANCELLED case.
        broadcastIntent.putExtra("com.callelor.music.extra.FILENAME", filename);
        // The flag defaults to false when absent and is only passed back, never acted on here.
        broadcastIntent.putExtra("com.callelor.music.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.callelor.music.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
