package com.callelor.music;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: CacheItems keyed by source URI, least recently used first. Past maxSize entries
 * the least recently used unlocked entry is dropped and its file deleted. Every method that
 * touches the entries is synchronized: the service, the activities' sync tasks and the saver use
 * one map from several threads.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDelete(String key, String filePath, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    DeleteListener deleteListener;
    AudioCacheManager.StatusListener statusListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a map written by save from the app's files folder. A missing file throws
     * FileNotFoundException; bad data throws IOException. A download that was running when the
     * map was saved is queued again.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        InputStream file = context.openFileInput(filename);
        try {
            Object saved = new ObjectInputStream(new BufferedInputStream(file)).readObject();
            for (Map.Entry<String, CacheItem> entry : ((Map<String, CacheItem>) saved).entrySet()) {
                CacheItem item = entry.getValue();
                if (item.state == CacheItem.CacheState.DOWNLOADING) {
                    item.state = CacheItem.CacheState.QUEUED;
                }
                map.items.put(entry.getKey(), item);
            }
        } catch (ClassNotFoundException e) {
            throw new IOException(e.toString(), e);
        } catch (RuntimeException e) {
            throw new IOException(e.toString(), e);
        } finally {
            file.close();
        }
        return map;
    }

    /**
     * Writes the entries, least recently used first, to the app's files folder.
     */
    synchronized void save(Context context, String filename) throws IOException {
        OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(file));
            out.writeObject(new LinkedHashMap<String, CacheItem>(items));
            out.flush();
        } finally {
            file.close();
        }
    }

    String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.callelor.music/files/audio";
    }

    /**
     * A path in the cache directory that is unique per URI: two episodes may share a file name.
     */
    String createFilePath(String key) {
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    synchronized void setFilePath(String key, String path) {
        CacheItem item = items.get(key);
        if ((item == null) || !path.equals(item.fileName)) {
            item = obtain(key);
            item.fileName = path;
            notifyChanged(key, item);
        }
    }

    /**
     * Takes a key, giving its item's file, or a file name: an absolute path is returned as it is,
     * any other name is taken as a file in the cache directory.
     */
    synchronized String getFilePath(String keyOrFile) {
        if ((keyOrFile == null) || (keyOrFile.length() == 0)) {
            return "";
        }
        CacheItem item = items.get(keyOrFile);
        if (item != null) {
            return item.fileName;
        }
        if (new File(keyOrFile).isAbsolute()) {
            return keyOrFile;
        }
        return new File(getDirectory(), keyOrFile).getAbsolutePath();
    }

    /**
     * The key whose file is filePath, or "".
     */
    synchronized String getSource(String filePath) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().fileName.equals(filePath)) {
                return entry.getKey();
            }
        }
        return "";
    }

    synchronized boolean isCached(String key) {
        return getItem(key).locked;
    }

    synchronized void setCached(String key, boolean cached) {
        CacheItem item = items.get(key);
        if ((item == null) || (item.locked != cached)) {
            item = obtain(key);
            item.locked = cached;
            notifyChanged(key, item);
        }
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    synchronized void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = items.get(key);
        if ((item == null) || (item.state != status)) {
            item = obtain(key);
            item.state = status;
            notifyChanged(key, item);
        }
    }

    synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if ((item == null) || (item.progress != progress)) {
            item = obtain(key);
            item.progress = progress;
            notifyChanged(key, item);
        }
    }

    synchronized void setProgressStatus(String key, int progress, CacheItem.CacheState status) {
        CacheItem item = items.get(key);
        if ((item == null) || (item.progress != progress) || (item.state != status)) {
            item = obtain(key);
            item.progress = progress;
            item.state = status;
            notifyChanged(key, item);
        }
    }

    /**
     * The item for key, or the shared empty item.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Copies all of other's entries into this map; where both hold a key, other's entry wins.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
            trim();
        }
    }

    /**
     * The item for key, created if absent. The setters report every new or changed entry to the
     * status listener, the only thing that marks the map for saving.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void notifyChanged(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.state);
        }
    }

    /**
     * Drops least recently used entries until the map fits, skipping locked ones and the most
     * recent one (just added), and deletes their files.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while ((items.size() > maxSize) && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            if (!entry.getValue().locked && it.hasNext()) {
                final String key = entry.getKey();
                final String filePath = entry.getValue().fileName;
                it.remove();
                if ((filePath.length() > 0) && new File(filePath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                            if (deleteListener != null) {
                                deleteListener.onDelete(key, filePath, deleted);
                            }
                        }
                    }).execute(filePath);
                }
            }
        }
    }
}
