/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * driven by action intents, and reports each outcome through local broadcasts. onHandleIntent
 * dispatches on the action: LOAD goes through loadPlaylist with an age limit, EXPAND builds a
 * larger playlist from four string-array resources and can then save it, and SAVE writes the
 * current playlist. The static currentPlaylist carries the playlist from one intent to the next.
 * The status field is mirrored into SharedPreferences so other components can query it through
 * readStatus and the is* helpers. CANCEL is acted on in onStartCommand on the main thread, which
 * sets a flag and cancels any live loader or expander.
 */
package com.mivorio.dev842139.app1022214;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio583473_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file where writeStatus stores the status under the key "STATUS" and
     * readStatus reads it back.
     */
    private static final String PREFS_NAME = "com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager";

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent changes it on
     * the worker thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Static so it outlives a service instance; a successful LOAD or EXPAND sets it, and so does
     * setCurrentPlaylist; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Each loadPlaylist and savePlaylist call replaces it; volatile so that a cancel in
     * onStartCommand on the main thread sees the latest one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a CANCEL in onStartCommand and never reset, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    class Intents {
        static final String LOAD = "com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager.action.LOAD";
        static final String SAVE = "com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager.action.SAVE";
        static final String EXPAND = "com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager.action.EXPAND";
        static final String CANCEL = "com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager.action.CANCEL";
    }
    class Broadcasts {
        static final String ERROR = "com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager.broadcast.ERROR";
        static final String PLAYLIST_LOADED = "com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        static final String PLAYLIST_EXPANDED = "com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        static final String PLAYLIST_SAVED = "com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager.broadcast.PLAYLIST_SAVED";
    }
    class Extras {
        static final String FILENAME = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.FILENAME";
        static final String MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.MAX_AGE_MILLISECS";
        static final String PLAYLIST_ID = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.PLAYLIST_ID";
        static final String STATUS = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.STATUS";
        static final String FILES_RES_ID = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.FILES_RES_ID";
        static final String TITLES_RES_ID = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.TITLES_RES_ID";
        static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    public Audio583473_PlaylistManager() {
        super("Audio583473_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved file is accepted however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Intents.LOAD, null, context, Audio583473_PlaylistManager.class);
        intent.putExtra(Extras.FILENAME, filename);
        intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this broadcaster, so it is set here before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (Intents.LOAD.equals(action)) {
            setStatus(LoadStatus.LOADING);
            final String filename = intent.getStringExtra(Extras.FILENAME);
            // A missing extra defaults to one day, so a LOAD intent not built by createLoadIntent
            // rejects files older than a day unless it passes its own limit.
            final long maxAge = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // Fails before any loader is created; a null filename gives an ERROR broadcast with no
            // FILENAME extra.
            if (filename == null || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // The result is published only when none of the three cancel signals is set; the flag
            // also catches a CANCEL that arrived while no loader existed, and an expander
            // cancelled during an earlier EXPAND counts too.
            if (!cancelled && (loader == null || !loader.isCancelled()) &&
                (expander == null || !expander.isCancelled())) {
                if (playlist != null) {
                    if (playlist != null) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(Broadcasts.PLAYLIST_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored statically before AudioService and receivers are told, so a later
                        // EXPAND or SAVE works on this playlist.
                        currentPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        bcastIntent.putExtra(Extras.FILENAME, filename);
                        bcastIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(bcastIntent);
                    }
                } else {
                    // The STATUS extra gives receivers the reason set by loadPlaylist, such as
                    // STALE, NOT_FOUND or ERROR_LOADING.
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(Extras.STATUS, status.name());
                    bcastIntent.putExtra(Extras.FILENAME, filename);
                    broadcaster.sendBroadcast(bcastIntent);
                }
            } else {
                // Overrides whatever status loadPlaylist set, and receivers get ERROR rather than
                // PLAYLIST_NOT_LOADED.
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            return;

        }
        if (Intents.EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            // Read once, so a change to the static field during expansion does not affect this
            // job.
            final Playlist oldPlaylist = currentPlaylist;
            if (oldPlaylist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = oldPlaylist.id;
            // A missing id defaults to 0, which is not a valid resource id, so callers are
            // expected to pass all four.
            final int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
            final int descsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(Extras.FILENAME);
            // Saving needs SAVE_AFTER_EXPANDING set and a filename other than ""; a null filename
            // passes this check and savePlaylist then rejects it with ERROR_SAVING.
            final boolean save = !"".equals(filename) &&
                    intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
            final Playlist newPlaylist;
            // A CANCEL received before this point stops the job before any expander is built.
            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else {
                newPlaylist =
                        expandPlaylist(oldPlaylist, filesResId, titlesResId, descsResId, trackTypesResId);
            }
            // Checked after expansion, so a cancel during addTracks drops the result and leaves
            // currentPlaylist unchanged.
            if (expander != null && expander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (newPlaylist != null) {
                setStatus(LoadStatus.EXPANDED);
                // AudioService is told before currentPlaylist is replaced and before receivers get
                // PLAYLIST_EXPANDED.
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(Broadcasts.PLAYLIST_EXPANDED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    bcastIntent.putExtra(Extras.PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(bcastIntent);
                }
                if (save) {
                    // Runs in the same worker call, so the status moves from EXPANDED to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if (Intents.SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);
            // Saves whatever playlist is currently stored statically; if it is null, savePlaylist
            // sends ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(Extras.FILENAME));
            return;
        }
        // CANCEL was already handled in onStartCommand, so there is nothing left to do when it
        // reaches the worker.
        if (Intents.CANCEL.equals(action)) {
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled on the main thread because the worker may be busy with the very job being
        // cancelled; the loader is cancelled by setting its state directly.
        if (intent != null && Intents.CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued for the worker, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Skipped while the status is SAVING, because loader is then the one savePlaylist is
        // writing with.
        if (status != LoadStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Works from any ContextWrapper, even when the service is not running; it returns UNKNOWN when
     * no status has been stored yet.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        final LoadStatus defaultStatus = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return defaultStatus;
        if (!prefs.contains("STATUS")) return defaultStatus;
        return LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
    }

    /**
     * Every Intents and Broadcasts action string starts with this prefix; the Extras keys do not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE act on without running a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file opens, is neither cancelled nor failed, and passes the age
     * check. A cancelled or failed open sets CANCELLED_LOADING or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Replaces any earlier loader, so a cancel from onStartCommand reaches this load.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Age is measured from the start of the request: with a maxAge of one day
                // (86,400,000 ms) and a file timestamp 90,000,000 ms earlier, the age exceeds the
                // limit, the status becomes STALE and null is returned. A timestamp later than
                // "before" gives a negative age and is also STALE, while a maxAge of 0 skips the
                // check.
                final long before = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = before - loader.timestamp;
                    // A positive maxAge rejects saved playlists that are too old or dated in the future
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        // FRESH is set even if load returns null, and the caller then reports
                        // PLAYLIST_NOT_LOADED.
                        playlist = loader.load(this);
                        setStatus(LoadStatus.FRESH);
                    }
                } else {
                    setStatus(loader.isCancelled() ? LoadStatus.CANCELLED_LOADING : LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds a new playlist with the same id and title as the old one, copies its artist, image,
     * album and genre, and adds tracks from four string arrays taken from resources. Returns null
     * if the playlist or the resources are null.
     */
    private Playlist expandPlaylist(Playlist playlist,
                                         int filesResId, int titlesResId, int descsResId, int typesResId) {
        final Playlist newPlaylist;
        final Resources res = getResources();
        if (playlist == null || res == null) return null;
        // Assigned to the field before tracks are added, so onStartCommand or onDestroy can cancel
        // it while addTracks runs.
        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        if (expander != null) {
            final String[] files = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descs = res.getStringArray(descsResId);
            final String[] types = res.getStringArray(typesResId);
            expander.artist = playlist.artist;
            expander.imageUrl = playlist.imageUrl;
            expander.album = playlist.album;
            expander.genre = playlist.genre;
            newPlaylist = expander.addTracks(files, titles, descs, types).build();
        } else {
            newPlaylist = null;
        }
        return newPlaylist;
    }

    /**
     * Validates the input, then writes through a new loader built from the playlist: success gives
     * SAVED and a PLAYLIST_SAVED broadcast, and an IOException gives ERROR_SAVING and an ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null ||
            "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        // After this, loader refers to the save; onDestroy leaves it alone while the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored copy stay in step.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(Broadcasts.PLAYLIST_SAVED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(Extras.FILENAME, filename);
        broadcaster.sendBroadcast(bcastIntent);
    }

    /**
     * The STATUS extra reads the field, so callers set the status first, as each one here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(Broadcasts.ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(Extras.STATUS, status.name());
        if (filename != null) bcastIntent.putExtra(Extras.FILENAME, filename);
        if (playlistId != null) bcastIntent.putExtra(Extras.PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(bcastIntent);
    }

    private void writeStatus(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }
}
