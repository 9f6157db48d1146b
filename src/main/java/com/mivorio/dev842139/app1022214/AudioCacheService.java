/*
 * An Android service that keeps a map of cached audio downloads for one named cache file at a time
 * and drives helper services that download files, save maps, load maps and record downloads into
 * other cache files. Requests arrive through start intents in onStartCommand or through the bound
 * AudioCacheControl methods. Each request starts a helper service, and the result comes back as a
 * local broadcast to one of four receivers registered in onCreate. Those receivers update the
 * active map and send this service's own broadcasts. The fields cache and currentFileName select
 * the active map, and the static cacheRegistry holds maps by file name. pendingDownloads and
 * activeDownloads track open downloads, so the foreground notification is removed and the map
 * saved once the last one ends.
 */
package com.mivorio.dev842139.app1022214;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl mostly by delegating to the active map. After onDestroy sets cache
 * to null, the delegating methods return false, empty strings or an empty item instead of
 * throwing.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Actions accepted by onStartCommand. SET_ITEM is matched there but does no work.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String
            ACTION_SET_ITEM = "com.mivorio.dev842139.app1022214.AudioCache.action.SET_ITEM",
            ACTION_DOWNLOAD = "com.mivorio.dev842139.app1022214.AudioCache.action.DOWNLOAD",
            ACTION_DELETE = "com.mivorio.dev842139.app1022214.AudioCache.action.DELETE",
            ACTION_LOAD_CACHE = "com.mivorio.dev842139.app1022214.AudioCache.action.LOAD_CACHE",
            ACTION_SAVE_CACHE = "com.mivorio.dev842139.app1022214.AudioCache.action.SAVE_CACHE";
    /**
     * Accepted by onStartCommand only so that a start intent can bring the service up. It does
     * nothing else.
     */
    private static final String ACTION_START = "com.mivorio.dev842139.app1022214.AudioCache.action.START";

    /**
     * Actions this service sends through LocalBroadcastManager, so only receivers in this process
     * see them. Every one carries CATEGORY_DEFAULT, so receivers must filter on that category.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String
            BROADCAST_LOADED = "com.mivorio.dev842139.app1022214.AudioCache.broadcast.LOADED",
            BROADCAST_SAVED = "com.mivorio.dev842139.app1022214.AudioCache.broadcast.SAVED",
            BROADCAST_DOWNLOADING = "com.mivorio.dev842139.app1022214.AudioCache.broadcast.DOWNLOADING",
            BROADCAST_DOWNLOADED = "com.mivorio.dev842139.app1022214.AudioCache.broadcast.DOWNLOADED",
            BROADCAST_DELETED = "com.mivorio.dev842139.app1022214.AudioCache.broadcast.DELETED",
            BROADCAST_ERROR = "com.mivorio.dev842139.app1022214.AudioCache.broadcast.ERROR",
            BROADCAST_CANCELLED = "com.mivorio.dev842139.app1022214.AudioCache.broadcast.CANCELLED",
            BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev842139.app1022214.AudioCache.broadcast.ALREADY_IN_CACHE",
            BROADCAST_STATUS_CHANGE = "com.mivorio.dev842139.app1022214.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Extra keys shared with the helper services and with listeners of this service's broadcasts.
     */
    public static final String
            EXTRA_FROM_URI = "com.mivorio.dev842139.app1022214.extra.FROM_URI",
            EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev842139.app1022214.extra.AUDIO_CACHE_FILENAME",
            EXTRA_FILENAME = "com.mivorio.dev842139.app1022214.extra.FILENAME",
            EXTRA_MERGE_AND_DELETE = "com.mivorio.dev842139.app1022214.extra.MERGE_AND_DELETE",
            EXTRA_STATUS = "com.mivorio.dev842139.app1022214.extra.STATUS",
            EXTRA_FILE = "com.mivorio.dev842139.app1022214.extra.FILE",
            EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev842139.app1022214.extra.ONLY_IF_CHANGED";
    /**
     * Package-private extra keys used between this service, FileDownloader and AudioCacheUpdater.
     */
    static final String EXTRA_AUTOPLAY = "com.mivorio.dev842139.app1022214.extra.AUTOPLAY";
    static final String EXTRA_TO_PATH = "com.mivorio.dev842139.app1022214.extra.TO_PATH";
    static final String EXTRA_OVERWRITE = "com.mivorio.dev842139.app1022214.extra.OVERWRITE";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app1022214.extra.ERROR_MESSAGE";
    static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev842139.app1022214.extra.AUTOPLAY_INTENT";
    /**
     * Preferences file that stores, for each cache file name, whether a merge load found no such
     * file.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * The key for a name is this prefix plus the cache file name. For example, "a.cache" is stored
     * as notfound_a.cache.
     */
    private static final String PREF_NOTFOUND_PREFIX = "notfound_";
    /**
     * currentFileName names the active map, and the empty string means none has been chosen yet,
     * which makes the first setCacheFile merge. savingFileName and loadingFileName hold the name
     * of the save or load in flight, so repeat requests are skipped and helper results for other
     * names are dropped. Both start as null and become empty when their receiver is registered.
     */
    private String currentFileName = "", pendingLoadFileName = "", savingFileName, loadingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Compared by hasChangedSinceSave. For example, a status change at 5000 ms after a save at
     * 4000 ms means the map must be written again. Both start at zero, so nothing counts as
     * changed until a status callback or load stamps a time.
     */
    private long lastCacheChangeTime, lastSaveTime;
    /**
     * Incremented by startForegroundNotification and decremented by onDownloadFinished. It is kept
     * at zero or above so the foreground notification is only dropped when the count is used up.
     */
    private int activeDownloads;
    /**
     * URIs whose download is in progress for this service. It is null whenever empty, because
     * removePendingDownload drops the set after its last element.
     */
    private Set<String> pendingDownloads;
    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheControl.StatusCallback statusListener;
    /**
     * Static, so maps registered here outlive any one service instance and can be found by name
     * with findCache. It is created on first registerCache. ConcurrentHashMap rejects null values,
     * which is why registerCache removes the entry when given a null map.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Given to every map this service creates or adopts. It turns a map's delete result into a
     * DELETED broadcast, or into an ERROR broadcast with a readable message.
     */
    private AudioCacheMap.DeleteResultCallback deleteCallback = new AudioCacheMap.DeleteResultCallback() {
        @Override
        public final void onDeleteResult(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built at field initialisation with only static inputs. onCreate replaces it again if it is
     * null or the EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    /**
     * Set as the active map's status callback. It stamps lastCacheChangeTime so the next
     * save-if-changed writes the map, broadcasts the status by its enum name together with the
     * URI, and then forwards the change to statusListener if one is set.
     */
    private StatusCallback statusCallback = new AudioCacheControl.StatusCallback() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastCacheChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, fromUri);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };
    /**
     * Handles results of AudioCacheLoader runs. A run started by mergeCache carries
     * EXTRA_MERGE_AND_DELETE and is folded into the active map. A run started by loadCache is
     * adopted only if its file is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1022214.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge results are accepted whatever the current file is. mergeAndDeleteCache
                    // returns false when the name is the current file or no loaded map is
                    // registered for it, and then nothing is broadcast.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (mergeAndDeleteCache(filename)) {
                            lastCacheChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // merge=true folds the entries of the map that was active while loading
                        // into the registered map for this name, so statuses set during the load
                        // are kept.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFileName)) pendingLoadFileName = "";
                        lastCacheChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app1022214.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev842139.app1022214.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app1022214.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles results of AudioCacheSaver runs. Each of the three outcomes clears savingFileName
     * only when it matches, then starts any waiting load. This means a load asked for during a
     * save runs after the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1022214.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime forward. After a cancelled or
                    // failed save, hasChangedSinceSave stays true and the next save-if-changed
                    // tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction(AudioCacheService.BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFileName = "";
                    // Any waiting load starts here, and the pending name is then cleared so it is
                    // not loaded twice.
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app1022214.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app1022214.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Each call counts one more active download. All downloads share one notification id, so
     * repeated calls update a single foreground notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Handles FileDownloader broadcasts. currentCache is true when the download was tagged with
     * the active file name, which download() does with currentFileName. Events for other files are
     * still applied when their URI is already in the active map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean currentCache = (fileName != null && fileName.equals(currentFileName));
            // Marks the item as downloading and tracks it as pending, then relays the event with
            // the target path.
            if ("com.mivorio.dev842139.app1022214.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                } else {
                    if (currentCache || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent broadcast = new Intent();
                        broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                        broadcast.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.mivorio.dev842139.app1022214.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                } else {
                    if (currentCache || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The cached flag is set before the DOWNLOADED status, so a status
                        // listener already finds the item cached.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Fires the caller's play PendingIntent. A cancelled PendingIntent is
                        // swallowed so that the bookkeeping below still runs.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removePendingDownload drops the URI. A download counts as
                        // finished only if it was tagged for the current file or pending here. For
                        // example, a URI that is in the map but was started for another file and
                        // is not pending gets a DOWNLOADED broadcast and leaves activeDownloads
                        // unchanged.
                        boolean isPending = currentCache || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (isPending) {
                            onDownloadFinished();
                        }
                    }
                    // Runs even when the URI is not in the active map. startUpdater returns
                    // without doing anything if the file name, URI or path is empty.
                    if (!currentCache) {
                        // the download belongs to another cache file, let the updater record it there
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(fileName, fromUri, toPath, intent);
                    }
                }
            } else if ("com.mivorio.dev842139.app1022214.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                } else {
                    if (currentCache || cache.contains(fromUri)) {
                        long progress = intent.getLongExtra("com.mivorio.dev842139.app1022214.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev842139.app1022214.extra.TOTAL_BYTES", 0);
                        String dataPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String filename = "";
                        // For example, "/data/cache/track.mp3" becomes "track.mp3". A null path
                        // leaves the text empty.
                        if (dataPath != null) filename = fileNameOf(dataPath);
                        notificationManager.notify(R.id.audio_download_notification, notificationBuilder().setContentText(filename).setProgress((int) total, (int) progress, false).build());
                    }
                }
            } else if ("com.mivorio.dev842139.app1022214.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                } else {
                    if (currentCache || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (currentCache || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app1022214.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                } else {
                    if (currentCache || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String statusMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (statusMessage == null || statusMessage.length() <= 0) {
                            broadcastError();
                        } else {
                            broadcastManager.sendBroadcast(new Intent().setAction(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILE, statusMessage));
                        }
                        if (currentCache || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheUpdater results for downloads recorded into another cache file. Whatever
     * the outcome, a URI still pending here is removed and its download counted finished. SAVED
     * also fires autoplay and always relays DOWNLOADED with the stored path.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1022214.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1022214.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev842139.app1022214.extra.PATH");
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.mivorio.dev842139.app1022214.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1022214.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            } else if ("com.mivorio.dev842139.app1022214.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1022214.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }
    /**
     * Starts AudioCacheUpdater for a download tagged with another cache file. It first copies
     * every extra of the downloader broadcast, including the autoplay flag and PendingIntent, and
     * then sets the file name, key and path over them. ContextCompat.startForegroundService uses
     * startForegroundService on API 26 and later and startService before that.
     */
    private void startUpdater(String cacheFilename, String fromUri, String toPath, Intent prototypeIntent) {
        if (cacheFilename == null || cacheFilename.isEmpty()) return;
        if (fromUri == null || fromUri.isEmpty()) return;
        if (toPath == null || toPath.isEmpty()) return;
        Intent intent = new Intent("com.mivorio.dev842139.app1022214.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (prototypeIntent != null) {
            intent.putExtras(prototypeIntent.getExtras());
        }
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
        intent.putExtra("com.mivorio.dev842139.app1022214.extra.KEY", fromUri);
        intent.putExtra("com.mivorio.dev842139.app1022214.extra.PATH", toPath);
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * Stores a map under a file name, or removes the entry when the map is null. An empty or null
     * name is ignored, and a second put for the same name replaces the earlier map.
     */
    public static void registerCache(final String audioFilename, final AudioCacheMap cache) {
        if (audioFilename != null && audioFilename.length() > 0) {
            if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null) {
                if (cache != null) cacheRegistry.put(audioFilename, cache);
                else cacheRegistry.remove(audioFilename);
            }
        }
    }
    /**
     * Returns null for an empty name or before anything has been registered. Otherwise it returns
     * the map last registered under that name.
     */
    public static AudioCacheMap findCache(final String audioFilename) {
        if (audioFilename != null && audioFilename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(audioFilename);
        }
        return null;
    }
    /**
     * Records in preferences that a cache file could not be found. apply() writes in the
     * background, but the value is visible to readers in this process at once.
     */
    private static void markNotFound(Context context, String audioFilename) {
        if (audioFilename != null && audioFilename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOTFOUND_PREFIX + audioFilename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Returns true when the URI is already pending, already on disk, or newly queued. It returns
     * false for an empty key, a missing map or caching switched off in CachePreferences. The
     * pending check comes first, so a second request for a running download starts nothing and
     * just waits for its broadcasts.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        if (isPendingDownload(key)) {
            // there's already a download underway for this url, just wait for broadcast
            return true;
        }
        if (cache != null && key != null && key.length() > 0) {
            // Only when the map says the item is cached and the file still exists is the download
            // skipped. A cached entry whose file is missing falls through and is downloaded again.
            if (!overwrite && cache.isCached(key)) {
                String filepath = cache.getPath(key);
                File existingFile = new File(filepath);
                if (existingFile.exists()) {
                    // Already in cache
                    cache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, filepath);
                    return true;
                }
            }
            // A new file name is generated and stored in the map before the intent is built, so
            // getPath returns the new target path sent as TO_PATH. The result of mkdirs is not
            // checked.
            if (CachePreferences.isCacheEnabled()) {
                cache.setStatus(key, CacheItem.Status.QUEUED);
                new File(cache.getCacheDirectory()).mkdirs();
                String filename = cache.generateFilename(key);
                cache.setFilename(key, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, cache.getPath(key));
                intent.putExtra("com.mivorio.dev842139.app1022214.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The active file name travels with the download so the receivers can tell whether
                // the result belongs to the current map or must go to the updater.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra("com.mivorio.dev842139.app1022214.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);
                // Sent to FileDownloader as a list of MIME types marked unacceptable. text/html is
                // the only entry.
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev842139.app1022214.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Counts this download and shows the notification before the downloader starts. A
                // matching onDownloadFinished call releases it later.
                startForegroundNotification(notificationBuilder().setContentText("").build());
                startService(intent);
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * The size value passed to every AudioCacheMap this class constructs.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    /**
     * Each bind returns a new ServiceBinder that wraps this instance. Because onUnbind returns
     * true, a later bind is delivered to onRebind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Static, so all maps use the app's cache directory as their root from here on.
        AudioCacheMap.cacheRoot = getCacheDir();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. The id "audio_cache" must match
        // the one used in notificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), android.app.NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel( channel );
        }
        // Replaces the EMPTY map so that status and delete callbacks are never attached to it.
        if( cache == null || cache == AudioCacheMap.EMPTY ) {
            cache = new AudioCacheMap( defaultCacheSize(), deleteCallback );
        }
        cache.statusCallback = statusCallback;
        // Each receiver is registered only once per instance, and onDestroy unregisters it. The
        // filters require CATEGORY_DEFAULT, which the helper services' broadcasts must carry.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1022214.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev842139.app1022214.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev842139.app1022214.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev842139.app1022214.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1022214.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) this.broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1022214.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app1022214.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1022214.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                this.broadcastManager.registerReceiver(saverReceiver, filter);
                // Turns the initial null into empty, so that a helper result with no name never
                // matches an in-flight save.
                this.savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1022214.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev842139.app1022214.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev842139.app1022214.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1022214.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                this.broadcastManager.registerReceiver(loaderReceiver, filter);
                this.loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1022214.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app1022214.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1022214.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) this.broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    /**
     * Makes the map for the given name active. If no map is registered for the name, it registers
     * an empty map and requests a load. A later LOADED broadcast for the current name comes back
     * here and finds a registered map. The merge flag only matters when a map is already
     * registered.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = findCache(filename);
        if (newCache == null) {
            // The old active map is dropped here without merging, whatever the merge flag says.
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.statusCallback = statusCallback;
            registerCache(filename, cache);
            loadCache(filename);
        } else {
            // An adopted map may still hold callbacks from an earlier instance, so they are
            // pointed at this service.
            newCache.deleteResultCallback = deleteCallback;
            newCache.statusCallback = statusCallback;
            if (merge) {
                if (cache != null && newCache != cache) {
                    newCache.merge(cache);
                }
            }
            cache = newCache;
        }
        // The name is set in both branches, so the loader receiver's check against currentFileName
        // accepts the load requested above.
        this.currentFileName = filename;
    }
    /**
     * Returns false for an empty name or when no flag is stored.
     */
    private static boolean isNotFound(Context context, String audioFilename) {
        boolean isNotFound = false;
        if (audioFilename != null && audioFilename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                isNotFound = sharedPreferences.getBoolean(PREF_NOTFOUND_PREFIX + audioFilename, false);
            }
        }
        return isNotFound;
    }
    /**
     * Merges the named file's loaded map with the active entries, makes it the active map under
     * the current name, and then deletes the other file and its registry entry. It returns true
     * only when a loaded map was registered for a name other than the current one.
     */
    private boolean mergeAndDeleteCache(String audioFilename) {
        if (audioFilename != null && audioFilename.length() > 0 && !audioFilename.equals(currentFileName)) {
            AudioCacheMap newCache = findCache(audioFilename);
            if (newCache != null) {
                if (newCache != null) {
                    newCache.deleteResultCallback = deleteCallback;
                    newCache.statusCallback = statusCallback;
                    if (newCache != cache && cache != null) newCache.merge(cache);
                    cache = newCache;
                    registerCache(currentFileName, cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs in the background and its result is ignored.
                File cacheFile = getFileStreamPath( audioFilename );
                String cachePath = cacheFile.getAbsolutePath();
                if( cacheFile.exists() ) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            // the result is ignored
                        }
                    }).execute(cachePath);
                }
                // Marked before the delete finishes, so mergeCache will not try to load this name
                // again.
                markNotFound(this, audioFilename);
                if (audioFilename != null && audioFilename.length() > 0) {
                    if (cacheRegistry != null) {
                        cacheRegistry.remove(audioFilename);
                    }
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Saves the active map under currentFileName only when a change was stamped after the last
     * successful save.
     */
    private void saveCurrentIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cache);
        }
    }
    /**
     * Tells listeners that a download was skipped because the file is already on disk at the given
     * path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Registers the active map under its name before saving. This keeps it available to
     * switchCache after the switch away from it.
     */
    private void saveCurrentCache() {
        registerCache(currentFileName, cache);
        saveCache(currentFileName);
    }
    /**
     * False when both times are equal, including the initial zeros.
     */
    private boolean hasChangedSinceSave() {
        return (this.lastCacheChangeTime > this.lastSaveTime);
    }
    /**
     * Starts at most one save per name at a time. A request for a different name replaces
     * savingFileName, so results for the earlier save no longer match and are ignored by the saver
     * receiver.
     */
    private void startSaver(final String filename, final AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null) return;
        if (!filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // the saver picks the cache up from the registry by file name
            registerCache(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }
    /**
     * Keeps only the text after the last '/', or after the last '\\' when the path has no '/'. For
     * example, "x/y\\z" gives "y\\z", and a path with neither separator is returned unchanged.
     */
    static String fileNameOf(String path) {
        if (path == null) return "";
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash < 0) lastSlash = path.lastIndexOf('\\');
        if (lastSlash >= 0) path = path.substring(lastSlash + 1);
        return path;
    }
    /**
     * Built once and reused, so every progress update changes the same builder. The channel id
     * must be the one created in onCreate.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" ).setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Setting the set to null when it empties keeps the rule that an empty pending set is always
     * null.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }
    /**
     * For example, with two downloads running, the first to finish brings the count to 1 and
     * nothing else happens. The second brings it to 0, which saves the map if it changed and
     * removes the foreground notification. A negative count is reset to 0.
     */
    private void onDownloadFinished() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }
    /**
     * Only queued or downloading items get a cancel request. The outcome comes back as a CANCELLED
     * broadcast to the downloader receiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev842139.app1022214.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra("com.mivorio.dev842139.app1022214.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                this.startService(intent);
            }
        }
    }
    /**
     * Always saves the active map, even when the given name is not currentFileName.
     */
    private void saveCache(String audioFilename) {
        startSaver(audioFilename, this.cache);
    }
    /**
     * Returns an empty string when there is no active map.
     */
    public final String getPath(String fromUri) {
        return (cache != null ? cache.getPath(fromUri) : "");
    }
    public final String getFilename(String fromUri) {
        return (cache != null ? cache.getFilename(fromUri) : "");
    }
    /**
     * The set is created lazily because removePendingDownload sets it to null when it empties.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }
    /**
     * Skips names flagged as not found and the current file. Otherwise it starts a merge load, and
     * the loader receiver merges the result and deletes that file.
     */
    public final void mergeCache(String audioFilename) {
        if (audioFilename.length() <= 0) return;
        if (isNotFound(this, audioFilename)) {
            return;
        }
        if (audioFilename.equals(currentFileName)) return;
        // load the other cache and merge it with this one, then delete it
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, audioFilename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(intent);
    }
    /**
     * Skips a load for the name already in flight. Only one loadingFileName is tracked, so
     * starting a load for another name makes results for the earlier name be ignored.
     */
    final void loadCache(String audioFilename) {
        if (audioFilename == null || audioFilename.length() <= 0 || audioFilename.equals(loadingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, audioFilename);
        loadingFileName = audioFilename;
        startService(intent);
        // A load asked for directly makes any wait-for-save load of the same name unnecessary.
        if (audioFilename.equals(pendingLoadFileName)) pendingLoadFileName = "";
    }
    /**
     * Three cases. The same name does nothing. With no current name, it switches and merges the
     * existing entries into the target. Otherwise it saves the current map first and switches
     * without merging. Without an active map it only switches.
     */
    public final void setCacheFile(String audioFilename) {
        if (audioFilename.length() <= 0) return;
        if (cache != null) {
            if (audioFilename.equals(currentFileName)) {
                // Already current
                return;
            }
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchCache(audioFilename, true);
                return;
            }
            saveCurrentCache();
        }
        switchCache(audioFilename, false);
    }
    /**
     * Returns false when caching is off or the item is not cached, and true once deletion has
     * started or the entry was updated directly. The map entry is changed only after the
     * background delete reports success.
     */
    public final boolean deleteFromCache(final String toDelete) {
        if (cache != null && toDelete != null && toDelete.length() > 0) {
            if (!CachePreferences.isCacheEnabled()) {
                return false;
            }
            if (!cache.isCached(toDelete)) {
                return false;
            }
            final String cachePath = cache.getPath(toDelete);
            // The callback runs later, when the service may be gone or on another cache file.
            final AudioCacheMap deleteCache = cache;
            if (cachePath != null && cachePath.length() > 0) {
                File cacheFile = new File(cachePath);
                if (cacheFile.exists()) {
                    // On success, the captured map, not the current one, is marked uncached and
                    // READY before listeners hear of the delete.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                deleteCache.setCached(toDelete, false);
                                deleteCache.setStatus(toDelete, CacheItem.Status.READY);
                                broadcastDeleted(toDelete, cachePath);
                            } else {
                                broadcastErrorMessage(toDelete, getString(R.string.unable_to_delete_file, cachePath));
                            }
                        }
                    }).execute(cachePath);
                } else {
                    // With the file already gone, only the map is updated, and no broadcast is
                    // sent.
                    cache.setCached(toDelete, false);
                    cache.setStatus(toDelete, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }
    /**
     * Returns CacheItem.empty() when there is no active map.
     */
    public final CacheItem getCacheItem(String fromUri) {
        return (cache != null) ? cache.getCacheItem(fromUri) : CacheItem.empty();
    }
    /**
     * Package-private broadcast helpers. Each one needs broadcastManager and so works only after
     * onCreate.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Used when no item or message is known, so EXTRA_FILE is set to an empty string.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Safe to call with a null URI or with no pending set, and returns false in both cases.
     */
    boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * START_NOT_STICKY means the system does not restart the service after killing it, so pending
     * start intents are lost then. For save and load, an empty filename falls back to
     * currentFileName.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do, the service only has to be running
        } else if (ACTION_SAVE_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If both the filename and currentFileName are empty, startSaver and loadCache return
            // without doing anything.
            if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                filename = this.currentFileName;
            }
            // With ONLY_IF_CHANGED set, a save is started only if a change was stamped since the
            // last successful save.
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)) {
                if (hasChangedSinceSave()) {
                    this.saveCache(filename);
                }
            } else {
                this.saveCache(filename);
            }
        } else if (ACTION_LOAD_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                filename = this.currentFileName;
            }
            this.loadCache(filename);
        } else if (ACTION_SET_ITEM.equals(action)) {

        } else if (ACTION_DOWNLOAD.equals(action)) {
            // The boolean result is ignored, and callers learn the outcome only from broadcasts.
            download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (ACTION_DELETE.equals(action)) {
            deleteFromCache(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    /**
     * The receivers are unregistered first, so no late helper result touches the fields. The map
     * is then saved if changed. Its callbacks are cleared because the map can live on in the
     * registry. cache is set to null last, so the public methods return their defaults afterwards.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteResultCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    public final boolean contains(String url) {
        return cache != null && cache.contains(url);
    }
    public final boolean isCached(String url) {
        return cache != null && cache.isCached(url);
    }
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) cache.setProgress(fromUri, progress);
    }
    public final void setProgressIfStatus(String fromUri, int progress, CacheItem.Status expectedStatus) {
        if (cache != null) cache.setProgressIfStatus(fromUri, progress, expectedStatus);
    }
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) cache.setStatus(fromUri, status);
    }
    public final void setCached(String fromUri, boolean cached) {
        if (cache != null) cache.setCached(fromUri, cached);
    }
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }
    /**
     * Starts a download without overwrite, autoplay or a play intent.
     */
    public final boolean startDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }
}
