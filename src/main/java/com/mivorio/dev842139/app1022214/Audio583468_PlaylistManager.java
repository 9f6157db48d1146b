/*
 * Loads, expands and saves the shared current playlist on the IntentService worker thread, one
 * intent at a time, and reports each outcome as a local broadcast. Every step also writes a
 * LoadStatus name to shared preferences, so other components can poll progress through readStatus
 * and its helpers. A cancel intent is seen in onStartCommand on arrival, before it is queued; it
 * sets the cancelled flag and cancels the active loader or expander, and onHandleIntent checks
 * these once its work returns. A successful load or expand replaces currentPlaylist and tells
 * AudioService; an expand can end with a save of the result.
 */
package com.mivorio.dev842139.app1022214;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio583468_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance; it is replaced by a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts send its
	 * name.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Set to true by a cancel intent in onStartCommand, and checked by the load and expand
	 * branches.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
		
	private static final String ACTION_LOAD = "com.mivorio.dev842139.app1022214.Audio583468.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev842139.app1022214.Audio583468.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev842139.app1022214.Audio583468.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev842139.app1022214.Audio583468.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_STATUS = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev842139.app1022214.Audio583468.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app1022214.Audio583468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev842139.app1022214.Audio583468.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app1022214.Audio583468.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.mivorio.dev842139.app1022214.Audio583468.PlaylistManager.broadcast.ERROR";
	
	private static final int EXPIRE_HOURS = 24;
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms; used as the max age when a load intent carries no
	 * max-age extra.
	 */
	private static final long TTL = 1000L*60*60*EXPIRE_HOURS;
	
	/** Creates an IntentService */
	public Audio583468_PlaylistManager() { super("Audio583468_PlaylistManager"); }
	
	/**
	 * The max age of 0 makes loadPlaylist accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,null,context,Audio583468_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getKeyPrefix() {
		return "com.mivorio.dev842139.app1022214.Audio583468.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Returns the status of playlist loading/expanding **/
	static LoadStatus readStatus(ContextWrapper contextWrapper) {
		LoadStatus status = LoadStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match those used in setStatus and
		// writeStatus.
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev842139.app1022214.Audio583468.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				// Enum.valueOf throws IllegalArgumentException if the stored string is not a
				// LoadStatus name.
				status = LoadStatus.valueOf(sp.getString("STATUS", LoadStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == LoadStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = readStatus(contextWrapper);
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = readStatus(contextWrapper);
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() { 
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted.
		if (status != LoadStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// Marks the loader cancelled by setting its state directly, the same way
			// onStartCommand does.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist newPlaylist = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A load intent without this extra gets TTL, so files older than 24 hours are
				// reported STALE.
				long maxAgeMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,TTL);
				// A null or empty filename sets ERROR_LOADING and broadcasts an error carrying
				// that filename.
				if (filename != null && !"".equals(filename)) {
					Intent broadcast;
					newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// A cancel seen through the flag, the loader or the expander drops the loaded
					// playlist and leaves currentPlaylist unchanged.
					if (!cancelled && 
							(loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())
						) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before AudioService is told, so it
								// can already read the new playlist through getCurrentPlaylist.
								currentPlaylist = newPlaylist;
								AudioService.onPlaylistLoaded(newPlaylist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name set by loadPlaylist, such as STALE or NOT_FOUND,
							// tells receivers why nothing was loaded.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Overwrites whatever status loadPlaylist set, including FRESH when the
						// cancel came in after the file was read.
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				
				// Taken once, so the new playlist builds on this snapshot even if currentPlaylist
				// is reassigned meanwhile.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String basePlaylistId = basePlaylist.id;
					
					// The ids default to 0, and Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = 
							(!"".equals(filename) &&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
					
					Intent broadcast;
					
					// A cancel seen here ends the intent before any resources are read.
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null,basePlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id,basePlaylist.title);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist takes over the base playlist's artist,
								// image, album and genre; only tracks are added.
								expander.artist = basePlaylist.artist;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.album = basePlaylist.album;
								expander.genre = basePlaylist.genre;
								newPlaylist = expander.
										addTracks(fileNames,titles,descriptions,trackTypes).
										build();
							}
						}
					}
	
					// Only the expander's own cancel is checked here; the cancelled flag was
					// checked before building.
					if (expander == null || !expander.isCancelled()) {
						if (newPlaylist != null) {
							setStatus(LoadStatus.EXPANDED);
							// AudioService is given the expanded playlist, before currentPlaylist is
							// replaced.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							
							// The save moves the status from EXPANDED to SAVING and then to SAVED
							// or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(LoadStatus.ERROR_EXPANDING);
							broadcastError(null,basePlaylistId);
						}
					} else {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null,basePlaylistId);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// currentPlaylist may be null here, which savePlaylist reports as ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
		return;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, so a cancel reaches work
		// that is still running in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}
			
			// The cancel intent is still passed to super below and queued, and onHandleIntent does
			// nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null unless the file opens and is recent enough. Sets the status to FRESH, STALE,
	 * NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long now;
		long age;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before opening, so the age is measured from the start of the
				// load.
				now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// With maxAgeMillis = 86,400,000, a timestamp 10 hours old gives 36,000,000
					// and is FRESH, while one 30 hours old gives 108,000,000 and is STALE; a
					// timestamp in the future gives a negative age and is STALE unless
					// maxAgeMillis <= 0.
					age = now-loader.timestamp;
					// A non-positive max age accepts a file of any age.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.load(this);
						setStatus(LoadStatus.FRESH);
					} else {
						setStatus(LoadStatus.STALE);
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null filename or empty filename skips the save and ends in ERROR_SAVING
		// plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			// The loader field now holds the saving loader; with status SAVING, onDestroy leaves
			// it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	
	/** Saves the status of playlist loading/expanding to shared preferences **/
	private void setStatus(LoadStatus status) {
		this.status = status;
		writeStatus("STATUS",status);
	}
	
	private void writeStatus(String key, LoadStatus status) {
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev842139.app1022214.Audio583468.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before setStatus returns.
				editor.commit();
			}
		}
	}
		
	/**
	 * The status extra is always taken from the status field, so call setStatus first; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sent only after loader.save returns without an IOException.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
}
