/*
 * Two process-wide flags with static getters: caching starts on and automatic download off until
 * code in this package sets the fields.
 */
package com.mivorio.dev842139.app1022214;

/**
 * App-wide cache settings. They are read without a Context, also from worker threads, so they are
 * kept in static fields the app can change.
 */
public class CachePreferences {
    static boolean cacheEnabled = true;
    static boolean autoDownloadEnabled = false;

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
