/*
 * Each request runs on one HandlerThread. onStartCommand reads the track, its asset folder and the
 * RingtoneManager type from the Intent and queues setSound. setSound picks the public directory
 * for the type, opens the track from the assets or over HTTP, and stores a copy through the media
 * store: on Android 10 and later by inserting first and filling the returned stream, before that
 * by writing the file and then inserting its path. The new entry becomes the default for the type,
 * the worker broadcasts success or failure and stops the service for that start id, and onDestroy
 * quits the thread.
 */
package com.mivorio.dev842139.app1022214;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared folder of its sound type, registers the copy with the media store
 * as that kind of sound and makes it the default ringtone, notification or alarm sound. The caller
 * has already checked storage, permissions, phone service and that the track is no live stream.
 * The result is sent as the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends Service {
    /**
     * Keys read by onStartCommand; EXTRA_RINGTONE_TYPE holds a RingtoneManager TYPE_ constant.
     */
    static final String
            EXTRA_AUDIO_ITEM = "com.mivorio.dev842139.app1022214.SetRingtoneService.AUDIO_ITEM",
            EXTRA_AUDIO_FOLDER = "com.mivorio.dev842139.app1022214.SetRingtoneService.AUDIO_FOLDER",
            EXTRA_RINGTONE_TYPE = "com.mivorio.dev842139.app1022214.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Sent with CATEGORY_DEFAULT and no extras, so receivers learn only success or failure.
     */
    static final String
            BROADCAST_RINGTONE_SET = "com.mivorio.dev842139.app1022214.SetRingtoneService.RINGTONE_SET",
            BROADCAST_ERROR = "com.mivorio.dev842139.app1022214.SetRingtoneService.ERROR";

    /**
     * Created in onCreate and quit in onDestroy; its single looper runs the requests in order.
     */
    private HandlerThread workerThread;
    private Handler worker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Copying and downloading must stay off the main thread. Requests run one after another.
        workerThread = new HandlerThread("SetRingtoneService");
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        worker.post(new Runnable() {
            @Override
            public void run() {
                String action;
                try {
                    setSound(item, folder, type);
                    action = BROADCAST_RINGTONE_SET;
                } catch (Exception e) {
                    e.printStackTrace();
                    action = BROADCAST_ERROR;
                }
                Intent broadcast = new Intent(action);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(SetRingtoneService.this).sendBroadcast(broadcast);
                // Stops only when no later request is still queued.
                stopSelf(startId);
            }
        });
        // The service is not recreated after the process is killed, and requests still queued then
        // send no broadcast.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ends the looper; requests that have not started yet are dropped.
        workerThread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Example: TYPE_ALARM gives the Alarms directory and IS_ALARM true. Any type value other
        // than notification or alarm uses the ringtones directory.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        // The copy is named after the last path segment of the track's URI, so a URI ending in
        // bell.mp3 gives bell.mp3. The MIME type is guessed from that extension and is null when
        // the extension is unknown.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one IS_ flag is true for each of the three known types.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        // Opened before either branch so that both copy from the same stream; the finally closes
        // it on every path.
        InputStream in = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store places the file in the shared folder itself and
                // hands out a stream to fill.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(contentUri, values);
                if (uri == null) {
                    throw new IOException("Media store refused " + name);
                }
                try {
                    // copy closes the media store's output stream itself.
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException e) {
                    // A partial copy would be offered as a broken sound.
                    resolver.delete(uri, null, null);
                    throw e;
                }
            } else {
                // The result of mkdirs is not checked; a directory that cannot be made shows up as
                // the FileOutputStream failing.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                try {
                    copy(in, new FileOutputStream(file));
                } catch (IOException e) {
                    file.delete();
                    throw e;
                }
                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // The media store holds one entry per file, so the entry of an earlier copy is
                // removed before the new one is inserted.
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
                uri = resolver.insert(contentUri, values);
                if (uri == null) {
                    throw new IOException("Media store refused " + path);
                }
            }
        } finally {
            in.close();
        }
        // Reached only with a non-null uri, which becomes the system default for the type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * A bundled track is read from the assets, under its playlist folder when one is set. Any
     * other track is fetched over HTTP.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Example: folder "tones" and uri "a.mp3" open tones/a.mp3; a null or empty folder
            // opens a.mp3 at the root of the assets.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // An HTTP error status makes getInputStream throw an IOException, which ends the request
        // as BROADCAST_ERROR.
        return connection.getInputStream();
    }

    /**
     * Always closes out, even on failure, but leaves in open, so the caller closes only the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
