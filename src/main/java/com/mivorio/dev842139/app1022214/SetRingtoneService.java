package com.mivorio.dev842139.app1022214;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * and makes it the default ringtone, notification or alarm sound. The caller has already checked
 * storage, permissions, phone service and that the track is no live stream. The result is sent as
 * the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends Service {
    static final String
            EXTRA_AUDIO_ITEM = "com.mivorio.dev842139.app1022214.SetRingtoneService.AUDIO_ITEM",
            EXTRA_AUDIO_FOLDER = "com.mivorio.dev842139.app1022214.SetRingtoneService.AUDIO_FOLDER",
            EXTRA_RINGTONE_TYPE = "com.mivorio.dev842139.app1022214.SetRingtoneService.RINGTONE_TYPE";
    static final String
            BROADCAST_RINGTONE_SET = "com.mivorio.dev842139.app1022214.SetRingtoneService.RINGTONE_SET",
            BROADCAST_ERROR = "com.mivorio.dev842139.app1022214.SetRingtoneService.ERROR";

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
                Intent bcastIntent = new Intent(action);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(SetRingtoneService.this).sendBroadcast(bcastIntent);
                // Stops only when no later request is still queued.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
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
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name);
        copyTrack(item, folder, file);

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // The media store holds one entry per file, so the entry of an earlier copy is removed
        // before the new one is inserted.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            throw new IOException("Media store refused " + path);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * A bundled track is read from the assets, under its playlist folder when one is set. Any
     * other track is fetched over HTTP.
     */
    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        HttpURLConnection connection = null;
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            in = connection.getInputStream();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            out = null;
        } catch (IOException e) {
            // A partial file would be offered as a broken sound.
            file.delete();
            throw e;
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
