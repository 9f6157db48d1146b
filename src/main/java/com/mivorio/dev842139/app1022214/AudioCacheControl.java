/*
 * Declares only the callback type. AudioCacheMap calls it while holding its own lock.
 */
package com.mivorio.dev842139.app1022214;

/**
 * Implemented by AudioCacheService. StatusCallback is how an AudioCacheMap reports each status
 * change of one of its entries.
 */
public interface AudioCacheControl {
    interface StatusCallback {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
