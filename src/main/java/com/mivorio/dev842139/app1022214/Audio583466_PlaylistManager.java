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
 * Support class that loads, expands and saves playlists off the UI thread.
 * <p>
 * The following broadcast Intents are issued by this class:
 * <ul>
 *   <li>{@link #ACTION_ERROR} when an error occurs</li>
 *   <li>{@link #ACTION_PLAYLIST_EXPANDED} when a playlist is successfully expanded</li>
 *   <li>{@link #ACTION_PLAYLIST_LOADED} when a playlist is successfully loaded</li>
 *   <li>{@link #ACTION_PLAYLIST_NOT_LOADED} when no playlist could be loaded</li>
 *   <li>{@link #ACTION_PLAYLIST_SAVED} when a playlist is successfully saved to
 *       the filesystem</li>
 * </ul>
 */
public class Audio583466_PlaylistManager extends IntentService {
    /**
     * Action for load operations.
     * Intent must include string extra {@link #EXTRA_FILENAME} of file to load.
     * Optional long extra {@link #EXTRA_MAX_AGE_MILLISECS} if age of file loaded
     * from filesystem is greater than age specified, ignore file.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app1022214.Audio583466.PlaylistManager.action.LOAD";
    /**
     * Action for expand operations.
     * Intent includes integer extras specifying resource ids of string arrays:
     * <ul>
     *   <li>{@link #EXTRA_FILES_RES_ID} for the track files</li>
     *   <li>{@link #EXTRA_TITLES_RES_ID} for the track titles</li>
     *   <li>{@link #EXTRA_DESCRIPTIONS_RES_ID} for the track descriptions</li>
     *   <li>{@link #EXTRA_TRACK_TYPES_RES_ID} for the track types</li>
     * </ul>
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app1022214.Audio583466.PlaylistManager.action.EXPAND";
    /**
     * Action for save operations.
     * Intent must include string extra {@link #EXTRA_FILENAME} of file to save.
     */
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app1022214.Audio583466.PlaylistManager.action.SAVE";
    /**
     * Action to cancel current load or expand operation.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app1022214.Audio583466.PlaylistManager.action.CANCEL";
    
    /**
     * Key for string extra containing filename for playlist operations.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.FILENAME";
    /**
     * Key for long extra containing max age for loaded playlist.
     * If age is greater than this number of milliseconds, the file is not used.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Key for integer extra containing resource id for string array of files.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Key for integer extra containing resource id for string array of track titles.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Key for integer extra containing resource id for string array of track descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Key for integer extra containing resource id for string array of track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Key for boolean extra indicating that, after successful expansion, the expanded
     * playlist should be saved to the file in {@link #EXTRA_FILENAME}.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Key for string extra containing playlist id for playlist operation.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Key for string extra containing load status name of playlist operation
     * in error broadcasts.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.STATUS";

    /**
     * Action broadcast when an operation fails or is cancelled.
     * <p>
     * Includes string extra {@link #EXTRA_STATUS} and, when known,
     * {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}.
     */
    private static final String ACTION_ERROR = "com.mivorio.dev842139.app1022214.Audio583466.PlaylistManager.broadcast.ERROR";
    /**
     * Action for successful expansion ({@link #ACTION_EXPAND}).
     * Broadcast to a custom receiver when expansion is complete.
     * Expanded playlist is already made available for access.
     * <p>
     * Includes string extra {@link #EXTRA_PLAYLIST_ID} of expanded playlist.
     */
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app1022214.Audio583466.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Action for successful load ({@link #ACTION_LOAD}).
     * Broadcast to a custom receiver when load has occurred.
     * Loaded playlist is already made available for access.
     * <p>
     * Includes string extras {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}
     * of loaded playlist.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev842139.app1022214.Audio583466.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Action for unsuccessful load ({@link #ACTION_LOAD}).
     * Broadcast to a custom receiver when load is not successful.
     * <p>
     * Includes string extras {@link #EXTRA_STATUS} and {@link #EXTRA_FILENAME}
     * of file load was attempted on.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app1022214.Audio583466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Action for successful save ({@link #ACTION_SAVE}).
     * Broadcast to a custom receiver when playlist has been successfully saved.
     * <p>
     * Includes string extra {@link #EXTRA_FILENAME} with filename playlist was
     * successfully saved to.
     */
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev842139.app1022214.Audio583466.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * Get the latest status read from this manager's preferences.
     * Returns LoadStatus.UNKNOWN if no status can be identified.
     * 
     * @param contextWrapper context to read the SharedPreferences from
     * @return latest status or LoadStatus.UNKNOWN if unable to read
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        // Without a stored status the result is UNKNOWN. The preferences name must match the one
        // used in storeStatus.
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs
            = contextWrapper.getSharedPreferences("com.mivorio.dev842139.app1022214.Audio583466.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusName = prefs.getString(STATUS_KEY, LoadStatus.UNKNOWN.name());
            // storeStatus writes value.name(), so valueOf gets back the same constant.
            status = LoadStatus.valueOf(statusName);
        }
        return status;
    }
    
    /**
     * Check if a playlist is currently being expanded.
     * 
     * @param contextWrapper context to search SharedPreferences from
     * @return true if we're currently expanding; otherwise, false
     * @see #readStatus
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // The status is read from preferences, so these checks see the last status written even
        // from outside the service.
        LoadStatus status = readStatus(contextWrapper);
        if (status == LoadStatus.EXPANDING) {
            return true;
        }
        return false;
    }
    
    /**
     * Check if a playlist is currently being loaded from the filesystem or
     * is being expanded.
     * 
     * @param contextWrapper context to search SharedPreferences from
     * @return true if we're currently loading or expanding; otherwise, false
     * @see LoadStatus
     * @see #readStatus
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        if (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING) {
            return true;
        }
        return false;
    }
    
    /**
     * Check if a playlist is being expanded or being saved to the filesystem.
     * 
     * @param contextWrapper context to search SharedPreferences from
     * @return true if we're currently saving or expanding; otherwise, false
     * @see LoadStatus
     * @see #readStatus
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        if (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING) {
            return true;
        }
        return false;
    }
    
    public Audio583466_PlaylistManager() {
        super("Audio583466_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // broadcastManager is created in onCreate, so it exists before any onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load,
                // including an early filename error.
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is one day. createLoadIntent passes 0, which
                // turns off the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel during the load takes precedence over its result, and any loaded
                // playlist is discarded.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                } else
                if (playlist == null) {
                    // EXTRA_STATUS carries whatever status loadPlaylist left, such as NOT_FOUND or
                    // STALE.
                    Intent loadFailedIntent = new Intent();
                    loadFailedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadFailedIntent);
                } else {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is set before the broadcast so receivers can read it
                        // through getLoadedPlaylist.
                        loadedPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Resources resources;
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on the last loaded playlist. Without one, the error carries
                // neither filename nor id.
                Playlist current = loadedPlaylist;
                if (current == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                String id = current.id;
                // All four resource ids must be given. A missing one defaults to 0, and
                // getStringArray(0) throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, but savePlaylist then reports ERROR_SAVING.
                boolean savePlaylistAfterExpand =
                    !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // The cancelled flag is checked once before expanding. A cancel during expansion
                // is caught through playlistExpander.isCancelled below.
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    sendError(null, id);
                    return;
                } else if ((resources = getResources()) != null
                           && (playlistExpander = new Playlist.PlaylistExpander(
                               current.id, current.title)) != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypeValues = resources.getStringArray(trackTypesResId);
                    // Grab known attributes from loaded playlist
                    playlistExpander.artist = current.artist;
                    // These attributes are copied so the expanded playlist keeps the loaded
                    // playlist's image, album and genre.
                    playlistExpander.imageUrl = current.imageUrl;
                    playlistExpander.album = current.album;
                    playlistExpander.genre = current.genre;
                    playlist = playlistExpander
                        .addTracks(files, titles, descriptions, trackTypeValues)
                        .build();
                }
                // Cancellation is checked before the null result, so a cancelled expand reports
                // CANCELLED_EXPANDING, not ERROR_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    sendError(null, id);
                } else
                if (playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendError(null, id);
                } else {
                    // Order: EXPANDED is stored, AudioService is given the expanded playlist,
                    // then loadedPlaylist is replaced and broadcast.
                    setStatus(LoadStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (savePlaylistAfterExpand) {
                        // Saving runs in the same intent, so the stored status moves on from
                        // EXPANDED to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Saves whatever playlist is currently loaded. A null playlist or a missing
                // filename gives ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancelled is never cleared, so it stays true for the rest of this service
                // instance; a new instance starts with false.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, so onDestroy cancels running work and intents still
                // queued are dropped.
                stopSelf();
            }
        }
        // super still queues the CANCEL intent; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING so a save in progress can finish. A running or
        // pending expander is always cancelled.
        if (status != LoadStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Return the latest loaded or expanded playlist.
     * 
     * @return the current loaded playlist or null if none
     */
    static Playlist getLoadedPlaylist() {
        // The playlist is static, so it is shared by all service instances and callers for the
        // life of the process.
        return loadedPlaylist;
    }
    
    /**
     * Return the name prefix of this playlist manager.
     * 
     * @return name prefix
     */
    public static String getPrefsName() {
        return "com.mivorio.dev842139.app1022214.Audio583466.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio583466_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts the file whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so load time does not add to the age. Example:
                // maxAge 86,400,000 and a file saved 25 h earlier gives age 90,000,000, so STALE.
                long nowMilliseconds = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // A cancelled or failed load returns null with CANCELLED_LOADING or ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = nowMilliseconds - playlistLoader.timestamp;
                    // A negative age, from a timestamp in the future, counts as stale unless
                    // maxAge is 0 or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistLoader.load(this);
                        // FRESH is stored before the caller broadcasts ACTION_PLAYLIST_LOADED.
                        setStatus(LoadStatus.FRESH);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                } else {
                    setStatus(playlistLoader.isCancelled() ? LoadStatus.CANCELLED_LOADING : LoadStatus.ERROR_LOADING);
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

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        // The loader field is reused for saving, so onDestroy's SAVING check keeps this save from
        // being cancelled.
        playlistLoader =  new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(LoadStatus.SAVED);
            sendPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The broadcast carries the current status, so setStatus must be called before this.
     */
    private void sendError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    /**
     * The status is kept in memory for broadcasts and stored in preferences for readStatus
     * callers.
     */
    private void setStatus(final LoadStatus newStatus) {
        status = newStatus;
        storeStatus(STATUS_KEY, newStatus);
    }
    
    private void storeStatus(String key, LoadStatus value) {
        SharedPreferences prefs =
           getSharedPreferences("com.mivorio.dev842139.app1022214.Audio583466.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value once it returns.
                editor.commit();
            }
        }
    }

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    private static final String STATUS_KEY = "STATUS";
    private static Playlist loadedPlaylist;
};
