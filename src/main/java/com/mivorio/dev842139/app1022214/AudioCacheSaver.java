/*
 * Every start puts the service in the foreground and queues the request. The worker thread then
 * looks up the registered map, writes a snapshot of it as a JSON array, and answers with SAVED,
 * CANCELLED or ERROR, each carrying the file name. AudioCacheUpdater uses write directly, and both
 * services use notification.
 */
package com.mivorio.dev842139.app1022214;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the file of that name in the
 * app's private files. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String
            BROADCAST_SAVED = "com.mivorio.dev842139.app1022214.AudioCacheSaver.broadcast.SAVED",
            BROADCAST_CANCELLED = "com.mivorio.dev842139.app1022214.AudioCacheSaver.broadcast.CANCELLED",
            BROADCAST_ERROR = "com.mivorio.dev842139.app1022214.AudioCacheSaver.broadcast.ERROR";
    // Not the service's download notification id: stopping the saver would remove that one.
    private static final int NOTIFICATION_ID = 1;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onDestroy on the main thread and read on the worker thread, so it is volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start before the request is queued, so the notification is up before any
        // work begins.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result;
        // A missing map means nothing is registered under that name. This is reported as ERROR,
        // and the file is not touched.
        if (map == null) {
            result = BROADCAST_ERROR;
        } else if (cancelled) {
            result = BROADCAST_CANCELLED;
        } else {
            try {
                write(this, filename, map);
                result = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is the only thing that identifies the request in the result.
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * The JSON is built from entries, which is a copy, so the map is not locked while the file is
     * written. The array keeps the map's order, oldest first, which AudioCacheLoader.read relies
     * on.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : map.entries().entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("uri", entry.getKey());
            object.put("fileName", item.fileName);
            object.put("downloaded", item.downloaded);
            // Stored by enum name and turned back with valueOf, so renaming a Status constant
            // makes files saved earlier fail to load.
            object.put("status", item.status.name());
            object.put("progress", item.progress);
            entries.put(object);
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            // Encoded as UTF-8, the charset the loader decodes with.
            out.write(entries.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * For the saver and the updater. The "audio_cache" channel is the one AudioCacheService
     * creates, and it is always running when it starts them.
     */
    static Notification notification(Context context) {
        // Ongoing, so the user cannot swipe it away while the service works. It has no timestamp
        // and uses the system download icon.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
