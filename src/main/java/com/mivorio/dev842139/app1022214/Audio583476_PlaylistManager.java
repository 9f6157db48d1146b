/*
 * A background service that loads a playlist from a file, appends tracks from string-array
 * resources to the current playlist, and saves a playlist to a file, handling one queued intent at
 * a time on a worker thread. Each stage records a LoadStatus in shared preferences through
 * setStatus, so other components can poll it with readStatus and the is... helpers. Outcomes go
 * out as local broadcasts. The last loaded or expanded playlist lives in a static field that
 * EXPAND and SAVE read, so they depend on an earlier LOAD or setCurrentPlaylist.
 */
package com.mivorio.dev842139.app1022214;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio583476_PlaylistManager extends IntentService {

	/**
	 * Set only by a CANCEL intent and never reset in this class. It is volatile because the main
	 * thread writes it while the worker thread reads it.
	 */
	private volatile boolean cancelled;

	/**
	 * Volatile so that onStartCommand and onDestroy, on the main thread, can cancel the job the
	 * worker thread is running; savePlaylist also reuses this field for the loader that writes the
	 * file.
	 */
	private volatile com.mivorio.dev842139.app1022214.Playlist.PlaylistLoader loader;
	private volatile com.mivorio.dev842139.app1022214.Playlist.PlaylistExpander expander;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Preferences file holding the persisted status, which readStatus reads statically without a
	 * service instance.
	 */
	static final String PREFS_NAME = "com.mivorio.dev842139.app1022214.Audio583476.PlaylistManager";

	static final String PREFS_KEY_STATUS = "STATUS";

	private static final class Actions {
		static final String LOAD = "com.mivorio.dev842139.app1022214.Audio583476.PlaylistManager.action.LOAD";
		static final String EXPAND = "com.mivorio.dev842139.app1022214.Audio583476.PlaylistManager.action.EXPAND";
		static final String SAVE = "com.mivorio.dev842139.app1022214.Audio583476.PlaylistManager.action.SAVE";
		static final String CANCEL = "com.mivorio.dev842139.app1022214.Audio583476.PlaylistManager.action.CANCEL";
	}

	private static final class Broadcasts {
		static final String PLAYLIST_LOADED = "com.mivorio.dev842139.app1022214.Audio583476.PlaylistManager.broadcast.PLAYLIST_LOADED";
		static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app1022214.Audio583476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		static final String PLAYLIST_EXPANDED = "com.mivorio.dev842139.app1022214.Audio583476.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		static final String PLAYLIST_SAVED = "com.mivorio.dev842139.app1022214.Audio583476.PlaylistManager.broadcast.PLAYLIST_SAVED";
		static final String ERROR = "com.mivorio.dev842139.app1022214.Audio583476.PlaylistManager.broadcast.ERROR";
	}

	private static final class Extras {
		static final String FILENAME = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.FILENAME";
		static final String MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.MAX_AGE_MILLISECS";
		static final String STATUS = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.STATUS";
		static final String PLAYLIST_ID = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.PLAYLIST_ID";
		static final String FILES_RES_ID = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.FILES_RES_ID";
		static final String TITLES_RES_ID = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1022214.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}

	public Audio583476_PlaylistManager() {
		super("Audio583476_PlaylistManager");
	}

	/**
	 * Matches the prefix of the Actions and Broadcasts names, but not of the Extras keys, which
	 * lack the "Audio583476." segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev842139.app1022214." + "Audio583476" + "." + "PlaylistManager" + ".";
	}

	/**
	 * Mirrors the persisted preference; the ERROR and NOT_LOADED broadcasts carry its name so
	 * receivers can tell which stage ended and how.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives each service instance, which stops once its intent queue is
	 * empty.
	 */
	private static com.mivorio.dev842139.app1022214.Playlist currentPlaylist;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader created for saving is left running while the status is SAVING, so only an
		// in-progress load is cancelled; the expander is cancelled either way.
		if (status != LoadStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = com.mivorio.dev842139.app1022214.Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is acted on here because onHandleIntent runs intents one after another, so a
			// cancel queued there would only run after the job it should stop.
			// super.onStartCommand still queues the intent, and onHandleIntent ignores it.
			if (Actions.CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = com.mivorio.dev842139.app1022214.Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Actions.LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				String filename = intent.getStringExtra(Extras.FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the age check in loadPlaylist off.
				long maxAgeInMillis = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				com.mivorio.dev842139.app1022214.Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeInMillis);
					// Cancellation from any of the three sources overrides whatever status
					// loadPlaylist set. A null playlist without cancellation keeps that status
					// (STALE, NOT_FOUND, ERROR_LOADING), which the NOT_LOADED broadcast reports.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// AudioService is told first; broadcastPlaylistLoaded then stores the
							// playlist as currentPlaylist.
							AudioService.onPlaylistLoaded(playlist);
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							broadcastPlaylistNotLoaded(filename);	
						}
					} else {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}	
			} else if (Actions.EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				com.mivorio.dev842139.app1022214.Playlist playlist = null;
				// Takes a local copy so that a setCurrentPlaylist call from another thread cannot
				// swap the base playlist partway through.
				final com.mivorio.dev842139.app1022214.Playlist playlistToBeAppended = currentPlaylist;
				if (playlistToBeAppended == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlistToBeAppended.id;
					// The four resource ids default to 0, so callers must supply all of them for
					// the getStringArray calls below.
					final int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
					final String saveAfterExpandedTo = intent.getStringExtra(Extras.FILENAME);
					// A null filename passes this test; with the flag set, savePlaylist then
					// rejects it, sets ERROR_SAVING and broadcasts ERROR without a filename.
					boolean saveToFile = !"".equals(saveAfterExpandedTo) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						final Resources res = getResources();
						if (res != null) {
							// The new expander takes the base playlist's id and title; artist,
							// image, album and genre are copied below before addTracks receives
							// the four parallel arrays.
							expander = new com.mivorio.dev842139.app1022214.Playlist.PlaylistExpander(playlistToBeAppended.id, playlistToBeAppended.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.artist = playlistToBeAppended.artist;
								expander.imageUrl = playlistToBeAppended.imageUrl;
								expander.album = playlistToBeAppended.album;
								expander.genre = playlistToBeAppended.genre;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build because CANCEL can call expander.cancel() from the main
					// thread while addTracks is running.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						// When saving follows, the status moves on from EXPANDED through SAVING to
						// SAVED or ERROR_SAVING.
						if (saveToFile) {
							savePlaylist(playlist, saveAfterExpandedTo);
						}
					}
				}
			} else if (Actions.SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				String filename = intent.getStringExtra(Extras.FILENAME);
				// Writes whatever currentPlaylist holds; if it is null, savePlaylist sets
				// ERROR_SAVING and broadcasts ERROR.
				savePlaylist(currentPlaylist, filename);
			} else if  (Actions.CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Opens the file first and checks the loader's timestamp before doing the full load, so a
	 * stale file is never loaded. Example: with maxAge 86,400,000 and a timestamp two days old,
	 * the age is 172,800,000, which exceeds the limit, so the status becomes STALE and null is
	 * returned. Every outcome other than FRESH returns null.
	 */
	private com.mivorio.dev842139.app1022214.Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		com.mivorio.dev842139.app1022214.Playlist result = null;
		loader = new com.mivorio.dev842139.app1022214.Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long nowInMillis = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long ageInMillis = nowInMillis - loader.timestamp;
					// a positive max age rejects files that are too old or dated in the future
					if (maxAgeInMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeInMillis)) {
						setStatus(LoadStatus.STALE);
					} else {
						result = loader.load(this);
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
		return result;
	}

	/**
	 * Either sets SAVED and sends PLAYLIST_SAVED, or sets ERROR_SAVING and sends ERROR, including
	 * when the playlist or filename is null or empty.
	 */
	private void savePlaylist(com.mivorio.dev842139.app1022214.Playlist playlist, String filename) {
		boolean ok = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			// Stored in the shared field while the status is SAVING, so onDestroy does not cancel
			// the write.
			loader = new com.mivorio.dev842139.app1022214.Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					ok = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (ok) {
			setStatus(LoadStatus.SAVED);
			broadcastSaved(filename);
		} else {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}

	/**
	 * The field and the preference are updated together, so in-process readers and readStatus
	 * agree.
	 */
	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		putStatus(PREFS_KEY_STATUS, status);
	}

	/**
	 * Returns UNKNOWN when no status has been written. LoadStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus result = LoadStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			result = LoadStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, LoadStatus.UNKNOWN.name()));
		}
		return result;
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(Broadcasts.PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, LoadStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the following broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * The status is always included; filename and playlist id are added only when non-null, so
	 * receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Broadcasts.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.STATUS, status.name());
		if (filename != null) intent.putExtra(Extras.FILENAME, filename);
		if (playlistId != null) intent.putExtra(Extras.PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, com.mivorio.dev842139.app1022214.Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(Broadcasts.PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Publishing a loaded playlist also makes it the base for later EXPAND and SAVE
			// intents.
			currentPlaylist = playlist;
			intent.putExtra(Extras.FILENAME, filename);
			intent.putExtra(Extras.PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.STATUS, status.name());
		intent.putExtra(Extras.FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(com.mivorio.dev842139.app1022214.Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(Broadcasts.PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the base, so a further EXPAND appends to the already
			// expanded list.
			currentPlaylist = playlist;
			intent.putExtra(Extras.PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	static com.mivorio.dev842139.app1022214.Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other components supply the playlist that EXPAND extends and SAVE writes without a
	 * LOAD.
	 */
	static void setCurrentPlaylist(com.mivorio.dev842139.app1022214.Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(Actions.LOAD, null, context, Audio583476_PlaylistManager.class);
		intent.putExtra(Extras.FILENAME, filename);
		// Passing 0 means a file of any age, including a future timestamp, is loaded.
		intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		return intent;
	}	

	/**
	 * These checks read the persisted status, so they report the last recorded stage rather than
	 * whether the service is running now.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == LoadStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final LoadStatus status = readStatus(context);
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final LoadStatus status = readStatus(context);
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}

}
