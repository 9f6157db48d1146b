/*
 * Handles one request at a time on the IntentService worker thread. It reads the named file and
 * hands the map to AudioCacheService, unless the service was destroyed in the meantime. Every
 * request is answered with exactly one local broadcast, whose action tells the outcome. Each
 * broadcast carries the file name and the merge-and-delete flag, so a receiver can match it to its
 * request without keeping other state.
 */
package com.mivorio.dev842139.app1022214;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files into a new AudioCacheMap and registers it with
 * AudioCacheService under the file's name before it broadcasts LOADED, so that the service finds
 * it there. MERGE_AND_DELETE is echoed back in every result.
 */
public class AudioCacheLoader extends IntentService {
    static final String
            BROADCAST_LOADED = "com.mivorio.dev842139.app1022214.AudioCacheLoader.broadcast.LOADED",
            BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev842139.app1022214.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
            BROADCAST_CANCELLED = "com.mivorio.dev842139.app1022214.AudioCacheLoader.broadcast.CANCELLED",
            BROADCAST_ERROR = "com.mivorio.dev842139.app1022214.AudioCacheLoader.broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;
    /**
     * Set when the service is stopped while a load runs. The loaded map is then dropped.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no broadcast at all.
        if (intent == null) return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = read(this, filename);
            // The check comes after the read. A map read while the service was being destroyed is
            // dropped instead of registered, and CANCELLED is reported.
            if (cancelled) {
                result = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.registerCache(filename, map);
                result = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // A corrupt file or an unknown status name.
            result = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(result);
        // Every category of an intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // False when the request carried no flag.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so a read still running on the worker thread sees the flag
        // when it finishes.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * The file is a JSON array of the entries, as AudioCacheSaver.write writes it, oldest first.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // The whole file is buffered first, because JSONArray parses from the complete text.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            // The stream is closed even when a read fails; the exception still reaches the caller.
            in.close();
        }
        // Decoded as UTF-8, the charset that AudioCacheSaver.write encodes with.
        JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
        // The new map has no status callback and no delete callback, so filling it reports
        // nothing. A file with more entries than the default size keeps only the newest ones: put
        // drops the oldest and deletes their downloaded files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < entries.length(); i++) {
            // A missing field throws JSONException and an unknown status name throws
            // IllegalArgumentException; onHandleIntent reports both as ERROR.
            JSONObject entry = entries.getJSONObject(i);
            String key = entry.getString("uri");
            map.setFilename(key, entry.getString("fileName"));
            map.setCached(key, entry.getBoolean("downloaded"));
            map.setStatus(key, CacheItem.Status.valueOf(entry.getString("status")));
            map.setProgress(key, entry.getInt("progress"));
        }
        return map;
    }
}
