package com.callelor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.callelor.music.stubs.ContentServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService's own jobs, for a caller that binds it: download, cancel, delete, reload. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    /**
     * The map file the service saves to; SetRingtoneService reads the cache under the same name.
     */
    private static final String MAP = "audio_cache.dat";

    private Device device;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheManager cache;
    private String episode;
    /**
     * The part of each broadcast action after its last '.', in the order received; for example
     * "DOWNLOADED" from "com.callelor.music.AudioCache.broadcast.DOWNLOADED".
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void start() throws Exception {
        device = new Device();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The port is read from the running ContentServer, so the URL is built only after the
        // Device has started it.
        episode = "http://localhost:" + ContentServer.port() + "/episodes/episode1.ogg";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "CANCELLED", "LOADED", "SAVED"}) {
            filter.addAction("com.callelor.music.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // A null map under MAP keeps a map held in memory from an earlier test out of the newly
        // bound service.
        AudioCacheService.putCacheMap(MAP, null);
        bind();
    }

    @After
    public void stop() {
        device.close();
    }

    private void bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a ServiceBinder whose weak reference holds the service itself, which the
        // tests use as the AudioCacheManager.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent());
        cache = (AudioCacheManager) binder.serviceReference.get();
        cache.setCurrentFilename(MAP);
        // Runs whatever the service started once it has its file name, before any test step.
        device.settle();
    }

    /**
     * Settles first so the download has finished, then returns the file the map records for the
     * episode.
     */
    private File downloaded() {
        device.settle();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(episode).state);
        return new File(cache.getFilePath(episode));
    }

    @Test
    public void aQueuedDownloadIsWrittenMarkedAndTheMapSaved() {
        assertTrue(cache.queueDownload(episode, false, false, null));
        File file = downloaded();
        assertTrue(file.length() > 0);
        assertTrue(cache.getItem(episode).locked);
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertTrue(device.app.getFileStreamPath(MAP).length() > 0);
    }

    @Test
    public void cancellingAQueuedDownload() {
        assertTrue(cache.download(episode));
        // The download intent is taken but not run, so it is still waiting when the cancel
        // arrives.
        Intent download = shadowOf(device.app).getNextStartedService();
        cache.cancelDownload(episode);
        Intent cancel = shadowOf(device.app).getNextStartedService();
        assertEquals("com.callelor.music.FileDownloader.action.CANCEL", cancel.getAction());

        // The downloader gets the cancel while the download still waits in its queue.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        // Start id 2 because the cancel is the second start this downloader sees.
        downloader.get().onStartCommand(cancel, 0, 2);
        downloader.get().onHandleIntent(download);
        device.settle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(episode).state);
        assertFalse(new File(cache.getFilePath(episode)).exists());
    }

    @Test
    public void deletingADownloadedFile() {
        cache.download(episode);
        File file = downloaded();
        assertTrue(cache.deleteCached(episode));
        // The delete finishes on another thread, so this polls until the DELETED broadcast has
        // arrived.
        device.await(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.getItem(episode).locked);
    }

    @Test
    public void aNewServiceInstanceLoadsTheSavedMap() {
        cache.download(episode);
        String path = downloaded().getPath();
        controller.destroy();
        // With the service destroyed and the in-memory map dropped, the next bind has to read the
        // saved file, which the LOADED broadcast confirms.
        AudioCacheService.putCacheMap(MAP, null);

        bind();
        assertTrue(broadcasts.contains("LOADED"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(episode).state);
        assertEquals(path, cache.getFilePath(episode));
    }

    @Test
    public void aMissingOrHtmlAnswerIsAnErrorAndNoFile() throws Exception {
        String missing = "http://localhost:" + ContentServer.port() + "/episodes/none.ogg";
        // A path the server does not have, and a page served as HTML; both must end in ERROR, with
        // no file left for the page.
        String page = "http://localhost:" + ContentServer.port() + "/7.html";
        cache.download(missing);
        cache.download(page);
        device.settle();
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(missing).state);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertTrue(broadcasts.contains("ERROR"));
    }
}
