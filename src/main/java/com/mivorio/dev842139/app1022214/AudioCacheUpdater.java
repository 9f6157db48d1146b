/*
 * On the worker thread, it finds the file's map: the registered one, one read from disk, or a new
 * one when the file does not exist. It marks the key as downloaded with the file's name, writes
 * the whole map back, and broadcasts the outcome together with the key. An absent intent, or one
 * with another action, is ignored without a reply.
 */
package com.mivorio.dev842139.app1022214;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one. It is started
 * as a foreground service with all extras of the downloader's DOWNLOADED broadcast, and hands the
 * autoplay extras back with SAVED.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev842139.app1022214.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String
            BROADCAST_SAVED = "com.mivorio.dev842139.app1022214.AudioCacheUpdater.broadcast.SAVED",
            BROADCAST_CANCELLED = "com.mivorio.dev842139.app1022214.AudioCacheUpdater.broadcast.CANCELLED",
            BROADCAST_ERROR = "com.mivorio.dev842139.app1022214.AudioCacheUpdater.broadcast.ERROR";
    static final String
            EXTRA_KEY = "com.mivorio.dev842139.app1022214.extra.KEY",
            EXTRA_PATH = "com.mivorio.dev842139.app1022214.extra.PATH";
    /**
     * Differs from the saver's 1, so the two notifications stay apart when both services run.
     */
    private static final int NOTIFICATION_ID = 2;

    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcast;
        try {
            // A map registered under the name is that file's latest state, and the service adopts
            // it when it switches back, so the download is recorded there too.
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A file that does not exist yet starts as an empty map, which write then
                    // creates. Any other read failure falls through to ERROR.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Once cancelled, nothing is changed or written, not even in a registered map.
            if (cancelled) {
                broadcast = new Intent(BROADCAST_CANCELLED);
            } else {
                // Each setter creates the entry if needed. The status change comes last, once name
                // and flag are in place, and it is the only step that can reach a status callback.
                map.setFilename(key, AudioCacheService.fileNameOf(path));
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // The whole map is written, so the other entries of a registered map are saved in
                // their current state as well.
                AudioCacheSaver.write(this, filename, map);
                broadcast = new Intent(BROADCAST_SAVED);
                broadcast.putExtra(EXTRA_PATH, path);
                broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
                // The autoplay PendingIntent is passed on only when the request carried one; the
                // flag defaults to false.
                if (intent.hasExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT)) {
                    broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
                }
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // Reached by read failures other than a missing file, and by write failures.
            broadcast = new Intent(BROADCAST_ERROR);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The key goes on every result, including CANCELLED and ERROR.
        broadcast.putExtra(EXTRA_KEY, key);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
