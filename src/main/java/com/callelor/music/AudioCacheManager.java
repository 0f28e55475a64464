/*
 * Declares cache operations keyed by source URI, plus a reverse lookup from a local file path back
 * to its URI. A StatusListener hears each key's new state, and AudioCacheMap calls it for every
 * entry it creates or changes.
 */
package com.callelor.music;

import android.app.PendingIntent;

/**
 * The cache operations a client reaches through AudioCacheService's binder. Keys are source URIs.
 */
public interface AudioCacheManager {
    /**
     * Receives the key and the state it now holds.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    String getCacheDirectory();

    /**
     * In AudioCacheMap a locked entry is never dropped when the cache is over size.
     */
    void setLocked(String fromUri, boolean locked);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    /**
     * Goes from a local file path back to the URI it was downloaded from.
     */
    String getSource(String filePath);

    void setCurrentFilename(String filename);

    void mergeAndDelete(String filename);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status);

    CacheItem getItem(String fromUri);

    boolean contains(String fromUri);

    void setProgress2(String fromUri, int progress);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);

    boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
