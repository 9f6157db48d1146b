/*
 * Keeps one CacheItem per source URI, holding the downloaded flag, status, file name and progress,
 * in insertion order and bounded by size. Setters create an entry on first use through item, and
 * every insertion goes through put. put evicts the oldest entries and deletes the downloaded files
 * of evicted entries on a FileDeleteTask. Readers always get copies, so the CacheItem objects
 * inside the map never leave it. Status changes are reported to statusCallback, which is assigned
 * from outside, and delete results to deleteResultCallback; either may be null.
 */
package com.mivorio.dev842139.app1022214;

import android.net.Uri;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by source URI, oldest first. The files themselves
 * live in one folder of the app's cache directory. The service, the loader, the saver and the
 * updater reach a map from several threads, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteResultCallback {
        void onDeleteResult(String fromUri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /**
     * The app's cache directory. Maps are built before AudioCacheService has a Context, so its
     * onCreate sets this once for all of them.
     */
    static File cacheRoot;

    AudioCacheControl.StatusCallback statusCallback;
    DeleteResultCallback deleteResultCallback;
    private final int size;
    /**
     * Keeps insertion order. Putting an existing key again keeps its place, so "oldest" means
     * first inserted.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int size, DeleteResultCallback deleteResultCallback) {
        this.size = size;
        this.deleteResultCallback = deleteResultCallback;
    }

    /**
     * Built from cacheRoot on each call; while cacheRoot is still null the result is just "audio".
     */
    public String getCacheDirectory() {
        return new File(cacheRoot, "audio").getPath();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * An unknown key counts as not cached, and this read creates no entry.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized void setCached(String key, boolean cached) {
        // A new key gets its entry here, which may evict the oldest one; the same holds for the
        // other setters.
        item(key).downloaded = cached;
    }

    /**
     * Only a real change reaches statusCallback, because the service counts every call as a change
     * of the cache that has to be saved.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusCallback != null) statusCallback.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        // Unknown keys read as NONE, and no entry is created.
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * "" until a file name has been set for the key.
     */
    public synchronized String getPath(String key) {
        String filename = getFilename(key);
        return filename.length() > 0 ? new File(getCacheDirectory(), filename).getPath() : "";
    }

    public synchronized String getFilename(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized void setFilename(String key, String filename) {
        item(key).fileName = filename;
    }

    /**
     * A name for the key's download, taken from the URI's last segment with its extension, e.g.
     * "track2.wav", or "track2-1.wav" when another entry or a file on disk already has that name.
     */
    public synchronized String generateFilename(String key) {
        // getLastPathSegment is null for a URI without a path; the name then stays "audio".
        String segment = Uri.parse(key).getLastPathSegment();
        String base = "audio", extension = "";
        if (segment != null) {
            // Every character other than a letter, digit, dot, underscore or hyphen becomes "_".
            // For example, "my song.mp3" becomes "my_song.mp3".
            segment = segment.replaceAll("[^A-Za-z0-9._-]", "_");
            int dot = segment.lastIndexOf('.');
            // A dot after the first character splits off the extension: "my_song.mp3" gives base
            // "my_song" and ".mp3". A leading dot, as in ".mp3", keeps the base "audio" with no
            // extension, and a name without a dot becomes the whole base.
            if (dot > 0) {
                base = segment.substring(0, dot);
                extension = segment.substring(dot);
            } else if (dot < 0 && segment.length() > 0) {
                base = segment;
            }
        }
        String filename = base + extension;
        // Suffixes count up from 1 until a name is free: "my_song.mp3", then "my_song-1.mp3",
        // "my_song-2.mp3", and so on.
        for (int i = 1; isTaken(key, filename); i++) {
            filename = base + "-" + i + extension;
        }
        return filename;
    }

    /**
     * Not synchronized itself; its only caller, generateFilename, already holds the lock.
     */
    private boolean isTaken(String key, String filename) {
        // A file on disk counts even when it is the key's own file, but the key's own entry in the
        // map does not.
        if (new File(getCacheDirectory(), filename).exists()) return true;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && filename.equals(entry.getValue().fileName)) return true;
        }
        return false;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgressIfStatus(String key, int progress, CacheItem.Status expectedStatus) {
        // The status is checked and the progress set under one lock, so no status change can fall
        // between them. An unknown key reads as NONE, so with expectedStatus NONE it gets a new
        // entry; with any other expected status it is left alone.
        if (getStatus(key) == expectedStatus) item(key).progress = progress;
    }

    /**
     * A copy, so the caller sees the entry as it was when fetched. An unknown key gives
     * CacheItem.empty().
     */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    /**
     * Folds the other map's entries into this one. For a key held by both, the other entry wins,
     * unless only this one has its file downloaded.
     */
    public void merge(AudioCacheMap other) {
        // Taken before this map's lock, so the locks of the two maps are never held at the same
        // time.
        Map<String, CacheItem> otherItems = other.entries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                // For example, if this entry is downloaded and the other is not, this entry stays.
                // If both are downloaded, or neither is, the other's copy replaces it and keeps
                // this key's place. Keys new to this map go last in the other's order. Entries
                // taken over this way never reach statusCallback.
                if (item != null && item.downloaded && !entry.getValue().downloaded) continue;
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Copies of all entries, oldest first.
     */
    synchronized Map<String, CacheItem> entries() {
        // Each value is copied, so callers can iterate over the result and keep it without holding
        // the lock.
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copies.put(entry.getKey(), copy(entry.getValue()));
        }
        return copies;
    }

    /**
     * Callers hold the lock. A new entry is a fresh CacheItem, added through put so that the size
     * limit holds.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Beyond the size, the oldest entries are dropped, and a dropped entry's downloaded file is
     * deleted. The result goes to deleteResultCallback.
     */
    private void put(String key, CacheItem item) {
        // An existing key keeps its place; a new key goes last.
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Example with size 2 holding a and b: putting c makes 3 entries, so a is removed, and its
        // file deleted if it was downloaded, leaving b and c. The key just put is skipped, so it
        // is never the one evicted, even with size 0.
        while (items.size() > size && iterator.hasNext()) {
            Map.Entry<String, CacheItem> oldest = iterator.next();
            if (oldest.getKey().equals(key)) continue;
            iterator.remove();
            // Only downloaded entries have a file to delete; other evicted entries just leave the
            // map.
            if (oldest.getValue().downloaded) deleteFile(oldest.getKey(), oldest.getValue().fileName);
        }
    }

    private void deleteFile(final String fromUri, String filename) {
        // The path is built once and passed both to the task and to the callback, so the result
        // names the file that was targeted.
        final String path = new File(getCacheDirectory(), filename).getPath();
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                // The callback is read when the deletion reports back, so the current callback is
                // used, and nothing is called when it is null.
                DeleteResultCallback callback = deleteResultCallback;
                if (callback != null) callback.onDeleteResult(fromUri, path, success);
            }
        }).execute(path);
    }

    /**
     * Copies all four fields the map uses, field by field.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.downloaded = item.downloaded;
        copy.status = item.status;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }
}
