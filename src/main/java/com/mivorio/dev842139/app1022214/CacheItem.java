/*
 * Mutable holder whose fields callers read and set directly; nothing here ties status to
 * downloaded, so the two stay in step only if the code setting them keeps them so.
 */
package com.mivorio.dev842139.app1022214;

/**
 * One entry of an AudioCacheMap: the file a source URI is stored under, whether that file has been
 * downloaded, and the item's current status.
 */
public class CacheItem {
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public boolean downloaded;
    public Status status = Status.NONE;
    /**
     * The name inside the map's cache directory, "" until a download has been queued.
     */
    public String fileName = "";
    /**
     * The saved playback position, cleared with setProgress(key, 0).
     */
    int progress;

    /**
     * Returns a new instance on each call, so a caller can change it without touching other
     * entries.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
