/*
 * Runs each download request on the IntentService worker thread in arrival order. It checks for a
 * cancel and an existing file, fetches the URI over HTTP, rejects non-200 replies and listed MIME
 * types, and streams the body to the path. DOWNLOADING, throttled PROGRESS and then one of
 * DOWNLOADED, CANCELLED or ERROR go out as local broadcasts built from the request's extras.
 * CANCEL intents are written to cancelTimes on the main thread as they arrive, and the worker
 * reads that map before and during each copy, so a cancel can stop a transfer already running.
 */
package com.mivorio.dev842139.app1022214;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH for AudioCacheService, one start intent at a time on its worker
 * thread, and reports through local broadcasts. Every broadcast carries the cache file name the
 * download was started for.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.mivorio.dev842139.app1022214.FileDownloader.action.CANCEL";
    static final String
            BROADCAST_DOWNLOADING = "com.mivorio.dev842139.app1022214.FileDownloader.broadcast.DOWNLOADING",
            BROADCAST_PROGRESS = "com.mivorio.dev842139.app1022214.FileDownloader.broadcast.PROGRESS",
            BROADCAST_DOWNLOADED = "com.mivorio.dev842139.app1022214.FileDownloader.broadcast.DOWNLOADED",
            BROADCAST_CANCELLED = "com.mivorio.dev842139.app1022214.FileDownloader.broadcast.CANCELLED",
            BROADCAST_ERROR = "com.mivorio.dev842139.app1022214.FileDownloader.broadcast.ERROR";
    static final String
            EXTRA_ACCEPT_HEADER = "com.mivorio.dev842139.app1022214.extra.ACCEPT_HEADER",
            EXTRA_TIMESTAMP = "com.mivorio.dev842139.app1022214.extra.TIMESTAMP",
            EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev842139.app1022214.extra.UNACCEPTABLE_MIME_TYPES",
            EXTRA_PROGRESS_BYTES = "com.mivorio.dev842139.app1022214.extra.PROGRESS_BYTES",
            EXTRA_TOTAL_BYTES = "com.mivorio.dev842139.app1022214.extra.TOTAL_BYTES";
    // PROGRESS updates the service's notification, so it is sent at most twice a second.
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The TIMESTAMP of the last CANCEL per URI. It cancels the downloads of that URI requested up
     * to then, and a later request for the same URI runs.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    /**
     * Set in onCreate, which runs before any intent is handled, so the broadcast helpers can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL must reach the download that is running, so it is noted here on the main
        // thread. Its queued copy is then ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                // A CANCEL without TIMESTAMP takes the current time, so it cancels every request
                // for that URI stamped up to now; a CANCEL that arrives later replaces the stored
                // time rather than keeping the larger one.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // Calling super queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A request without TIMESTAMP counts as time 0, so any CANCEL recorded for its URI with a
        // non-negative time stops it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, BROADCAST_CANCELLED);
            return;
        }
        File file = new File(toPath);
        // With OVERWRITE unset, an existing file is reported as an error before any network
        // access; with it set, the FileOutputStream below replaces its contents.
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcastError(intent, "File already exists: " + toPath);
            return;
        }
        broadcast(intent, BROADCAST_DOWNLOADING);
        HttpURLConnection connection = null;
        boolean writing = false;
        try {
            // From here on any IOException, including a malformed URL (MalformedURLException is an
            // IOException) or a failed connect, goes to the catch below.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 200 is accepted; other success codes such as 206 are reported as errors too.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The type is normalised before the lookup, so the unacceptable list matches only
            // lower-case types without parameters.
            String mimeType = mimeTypeOf(connection.getContentType());
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, "Unacceptable MIME type: " + mimeType);
                return;
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES in PROGRESS.
            long total = connection.getContentLength();
            file.getParentFile().mkdirs();
            // Marks the point after which the target may be created or truncated; an error before
            // this leaves an existing file as it was.
            writing = true;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // lastProgressTime starts at 0, so the first chunk always sends PROGRESS; then,
                // for chunks 300 and 600 ms after it, only the 600 ms one sends another.
                long done = 0, lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so a CANCEL stops the copy within one buffer, and
                    // the chunk just read is not written.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            } finally {
                // Closing in finally releases the streams when a read or write throws; the
                // exception still reaches the catch, which deletes the file.
                out.close();
                in.close();
            }
            if (cancelled) {
                file.delete();
                broadcast(intent, BROADCAST_CANCELLED);
                return;
            }
            // Only DOWNLOADED also carries AUTOPLAY from the request, false when absent, and
            // AUTOPLAY_INTENT only when the request had one.
            Intent downloaded = broadcastIntent(intent, BROADCAST_DOWNLOADED);
            downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            if (intent.hasExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT)) {
                downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
            }
            broadcastManager.sendBroadcast(downloaded);
        } catch (IOException e) {
            // A partly written file is not left behind as if it were the download.
            if (writing) file.delete();
            // When the message is null the class name is used, e.g. "SocketTimeoutException", so
            // the ERROR broadcast from this path has text.
            broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        } finally {
            // Runs on every exit once the connection exists, including the early returns for a bad
            // status or MIME type.
            if (connection != null) connection.disconnect();
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // With >=, a CANCEL stamped at the request's own time also cancels it: a request at 1000
        // with a cancel at 1000 is cancelled, one at 1001 runs. Entries are never removed here, so
        // each keeps applying to older requests.
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * "text/html; charset=utf-8" gives "text/html", and no content type gives "".
     */
    private static String mimeTypeOf(String contentType) {
        if (contentType == null) return "";
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) contentType = contentType.substring(0, semicolon);
        return contentType.trim().toLowerCase();
    }

    private Intent broadcastIntent(Intent request, String action) {
        Intent intent = new Intent(action);
        // The request's FROM_URI, TO_PATH and cache file name are copied across, null where the
        // request lacked them.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcast(Intent request, String action) {
        broadcastManager.sendBroadcast(broadcastIntent(request, action));
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = broadcastIntent(request, BROADCAST_PROGRESS);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = broadcastIntent(request, BROADCAST_ERROR);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }
}
