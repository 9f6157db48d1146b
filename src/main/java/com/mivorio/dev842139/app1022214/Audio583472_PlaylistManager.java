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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio583472_PlaylistManager extends IntentService {


    // Class Members
    // -------------------------------------------------------------------------------------------
    /**
     * Action when starting the service for loading a playlist.
     */
    final static String ACTION_LOAD_PLAYLIST =
            "com.mivorio.dev842139.app1022214.Audio583472.PlaylistManager.action.LOAD";

    /**
     * Action when starting the service for expanding a playlist.
     */
    final static String ACTION_EXPAND_PLAYLIST =
            "com.mivorio.dev842139.app1022214.Audio583472.PlaylistManager.action.EXPAND";

    /**
     * Action when starting the service for saving a playlist.
     */
    final static String ACTION_SAVE_PLAYLIST =
            "com.mivorio.dev842139.app1022214.Audio583472.PlaylistManager.action.SAVE";

    /**
     * Action when starting the service for cancelling all activities.
     */
    final static String ACTION_CANCEL =
            "com.mivorio.dev842139.app1022214.Audio583472.PlaylistManager.action.CANCEL";

    /**
     * Shared preference filename for saving status.
     */
    final static String PREFERENCES_FILENAME =
            "com.mivorio.dev842139.app1022214.Audio583472.PlaylistManager";

    /**
     * The broadcasted action when the playlist was not loaded.
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev842139.app1022214.Audio583472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The broadcasted action when the playlist was loaded.
     */
    public final static String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev842139.app1022214.Audio583472.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * The broadcasted action when the playlist was expanded.
     */
    public final static String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev842139.app1022214.Audio583472.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The broadcasted action when the playlist was saved.
     */
    public final static String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev842139.app1022214.Audio583472.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The broadcasted action when an error occured.
     */
    public final static String BROADCAST_ERROR =
            "com.mivorio.dev842139.app1022214.Audio583472.PlaylistManager.broadcast.ERROR";

    /**
     * Name of intent extra containing a status for passing into and with an intent.
     */
    public final static String EXTRA_STATUS =
            "com.mivorio.dev842139.app1022214.PlaylistManager.extra.STATUS";

    /**
     * Name of intent extra containing a playlist ID for passing into or with an intent.
     */
    public final static String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev842139.app1022214.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of intent extra containing a filename for parameters
     * {@link #ACTION_LOAD_PLAYLIST}, {@link #ACTION_SAVE_PLAYLIST}, when passed into an intent,
     * and {@link #BROADCAST_PLAYLIST_LOADED}, {@link #BROADCAST_PLAYLIST_SAVED}, when passed with
     * an intent.
     */
    public final static String EXTRA_FILENAME =
            "com.mivorio.dev842139.app1022214.PlaylistManager.extra.FILENAME";

    /**
     * Name of intent extra containing parameter for {@link #ACTION_EXPAND_PLAYLIST}
     */
    public final static String EXTRA_FILES_RES_ID =
            "com.mivorio.dev842139.app1022214.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Name of intent extra containing parameter for {@link #ACTION_EXPAND_PLAYLIST}
     */
    public final static String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev842139.app1022214.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Name of intent extra containing parameter for {@link #ACTION_EXPAND_PLAYLIST}
     */
    public final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev842139.app1022214.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Name of intent extra containing parameter for {@link #ACTION_EXPAND_PLAYLIST}
     */
    public final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev842139.app1022214.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Name of intent extra containing parameter for {@link #ACTION_EXPAND_PLAYLIST}
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev842139.app1022214.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of intent extra containing parameter for {@link #ACTION_LOAD_PLAYLIST}
     */
    public final static String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev842139.app1022214.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The most recently loaded or expanded {@link Playlist}
     */
    private static Playlist currentPlaylist;


    // Instance Members
    // -------------------------------------------------------------------------------------------
    /**
     * The current status of the manager.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Local Broadcast Manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Playlist loader utility.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Playlist expander utility.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Has a cancel been requested?
     */
    private volatile boolean cancelled;


    // Public Static Methods
    // -------------------------------------------------------------------------------------------
    /**
     * Sets the {@link Audio583472_PlaylistManager#currentPlaylist} variable.
     * @param playlist The new {@link Playlist}
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // No status change or broadcast accompanies this.
        currentPlaylist = playlist;
    }

    /**
     * Creates the intent for loading a playlist regardless of its age.
     * @param context the context
     * @param filename the filename of the file to load
     * @return the new intent
     */
    static Intent newLoadIntent(
            final Context context,
            final String filename) {
        Intent intent = new Intent(
                ACTION_LOAD_PLAYLIST,
                null,
                context,
                Audio583472_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a stored file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Convenience method wrapping the call to read the data from the preferences file.
     * @param wrapper the context
     * @return the status or 'UNKNOWN' if no status exists
     */
    static LoadStatus readStatus(final ContextWrapper wrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences spf = wrapper.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        // A missing preferences file or key yields UNKNOWN.
        if(spf != null && spf.contains("STATUS")) {
            // saveStatus stores status.name(), so the value round-trips. Any other string makes
            // valueOf throw IllegalArgumentException.
            status = LoadStatus.valueOf(
                    spf.getString("STATUS", LoadStatus.UNKNOWN.name())
                               );
        }
        return status;
    }

    /**
     * Action and broadcast names share this prefix. The EXTRA_ names use a shorter one without
     * Audio583472.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev842139.app1022214.Audio583472.PlaylistManager.";
    }

    /**
     * Checks the saved status to see if the playlist is expanding.
     * @param wrapper the context wrapper
     * @return true if expanding, false otherwise
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        return readStatus(wrapper) == LoadStatus.EXPANDING;
    }

    /**
     * Checks the saved status to see if the playlist is loading or expanding.
     * @param wrapper the context wrapper
     * @return true if loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        LoadStatus status = readStatus(wrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * Checks the saved status to see if the playlist is saving or expanding.
     * @param wrapper the context wrapper
     * @return true if saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        LoadStatus status = readStatus(wrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Gets the most recently loaded or expanded playlist.
     * @return the {@link Playlist}
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    // Constructor
    // -------------------------------------------------------------------------------------------
    public Audio583472_PlaylistManager() {
        // The name given to super names the worker thread IntentService creates.
        super("Audio583472_PlaylistManager");
    }


    // Overridden IntentService & Service Methods
    // -------------------------------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not marked cancelled; only a loader used for
        // loading is cancelled on destroy.
        if(status != LoadStatus.SAVING && loader != null) {
            if(loader.isPending() || loader.isRunning()) {
                loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the limit is one day. newLoadIntent
                // always passes 0 to lift the limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if(filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // onStartCommand sets these flags on the main thread while this method runs on
                    // the worker thread, which is why they are volatile. A cancel that lands
                    // during loading turns even a successful load into CANCELLED_LOADING, and no
                    // loaded broadcast is sent.
                    if(!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled()) ) {
                        // Not cancelled, so broadcast play list loaded or not
                        if (playlist != null) {
                            AudioService.onPlaylistLoaded(playlist);
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                // expander parameters
                Playlist basePlaylist = getCurrentPlaylist();
                if(basePlaylist != null) {
                    Playlist playlist = null;
                    String playlistId = basePlaylist.id;
                    // A missing id defaults to 0. getStringArray throws
                    // Resources.NotFoundException for any id that is not a string-array resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // save parameter
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty filename and the flag set. savePlaylist separately
                    // turns a null or empty name into ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // cancelled is never cleared in this class, so after a cancel every later
                    // intent this instance handles ends as cancelled.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    basePlaylist.id,
                                    basePlaylist.title
                            );
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.artist=basePlaylist.artist;
                                expander.imageUrl=basePlaylist.imageUrl;
                                expander.album=basePlaylist.album;
                                expander.genre=basePlaylist.genre;

                                playlist = expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                                        ).build();
                            }
                        }
                    }

                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(LoadStatus.EXPANDED);
                            // Status becomes EXPANDED before the broadcast so that receivers
                            // calling readStatus see it. AudioService is given the expanded
                            // playlist.
                            AudioService.onPlaylistExpanded(playlist);
                            // This also replaces the static currentPlaylist with the expanded
                            // playlist.
                            broadcastPlaylistExpanded(playlist);
                            // Saving runs after the expanded broadcast, so status moves on to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(LoadStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves the static currentPlaylist. If nothing has been loaded or expanded
                // yet, it ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Calls to cancel are handled in onStartCommand
            }
        }

        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent. IntentService handles queued
            // intents one at a time on its worker thread, so a queued cancel would only be seen
            // after the running job finished.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service so that onDestroy runs its own cancellation of a pending or
                // running expander.
                stopSelf();
            }
        }
        // Every intent, cancel included, is passed on so that IntentService keeps queuing and
        // tracking start ids.
        return super.onStartCommand(intent, flags, startId);
    }


    // Private Methods
    // -------------------------------------------------------------------------------------------
    /**
     * Saves a custom generated playlist to a file.
     * @param playlist the generated playlist
     * @param filename the filename of the file to save to
     */
    private void savePlaylist(
            final Playlist playlist,
            final String filename)
    {
        boolean success = true;
        // An error broadcast follows. A null filename is left out of it.
        if(playlist == null || filename == null || "".equals(filename)) {
            success = false;
        } else {
            // Save the playlist
            setStatus(LoadStatus.SAVING);
            boolean saved = false;
            // This replaces any loader left from an earlier load. onDestroy does not cancel it
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null ) {
                return;
            } else {
                try {
                    loader.save(
                            this,
                            filename);
                    saved = true;
                } catch(IOException ioExc) {
                    // Any IOException from save ends as ERROR_SAVING; only the stack trace is
                    // kept.
                    ioExc.printStackTrace();
                    saved = false;
                }
            }
            if(saved) {
                // Broadcast the successful save
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } else {
                success = false;
            }
        }

        if (!success) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status property.  Also saves the status to a preferences file.
     */
    private void setStatus(final LoadStatus status) {
        // The field feeds the broadcasts built in this service. The static helpers such as
        // readStatus see only the persisted copy.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Broadcasts a 'Playlist Loaded' event.
     * @param filename the filename of the playlist's source file
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so that a receiver calling getCurrentPlaylist gets this playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a 'Playlist Expanded' event.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so that a receiver calling getCurrentPlaylist gets the expanded
        // playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a 'Playlist Saved' event.
     * @param filename the filename of the playlist's source file
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error.
     * Always includes the current status.
     * Optionally includes filename and/or playlistId.
     * @param filename optional - the filename of the playlist (usually the source file) or null
     * @param playlistId optional - the ID of the playlist or null
     */
    private void broadcastError(
            final String filename,
            final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field as it is at the time of the call, so callers set the error
        // status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads a playlist.
     * @param filename the file containing the playlist
     * @param maxAgeMillis the max age in millisecs (0 or less for no limit)
     * @return the {@link Playlist} loaded or null if not loaded
     */
    private Playlist loadPlaylist(
            final String filename,
            final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // now is taken before loading, so time spent reading the file does not add to the
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // In this case the status tells which and null is returned.
                if (loader.isCancelled() || loader.isFailed()) {
                    // Cancelled or failed
                    setStatus(loader.isCancelled() ? LoadStatus.CANCELLED_LOADING : LoadStatus.ERROR_LOADING);
                } else {
                    // Age example: now 100000 and timestamp 40000 give 60000 ms. That is fresh
                    // with a limit of 86400000 and stale with a limit of 30000. A negative age,
                    // meaning a creation time after now, counts as stale unless the limit is 0 or
                    // less.
                    long ageMillis = now - loader.timestamp;
                    if (maxAgeMillis <= 0L ||
                            (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.load(this);
                        setStatus(LoadStatus.FRESH);
                        // load is reached only for fresh files; a stale file yields null.
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                }
            } catch(FileNotFoundException fnfExc) {
                // FileNotFoundException extends IOException, so it must be caught first to give
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch(IOException ioExc) {
                ioExc.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save the status to a preferences file.
     * @param key the key to use
     * @param status the status value to save
     */
    private void saveStatus(final String key, final LoadStatus status) {
        SharedPreferences spf = this.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if(spf != null) {
            SharedPreferences.Editor ed = spf.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes before returning, so the status is stored before the broadcast
                // that follows it.
                ed.commit();
            }
        }
    }

}
