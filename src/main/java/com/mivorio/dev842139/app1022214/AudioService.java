/*
 * Owns at most one MediaPlayer at a time, along with the playback state around it. Start intents
 * from the screens arrive in onStartCommand and lead to play, pause, stop or a track change.
 * Playing goes through playTrack, which builds a new player for the playlist's current index and
 * prepares it asynchronously. The player's callbacks then start it, move on after a track ends, or
 * stop with an error. Every state change goes through setState, which copies the state into the
 * playlist, starts or stops the position updates and broadcasts the change. Playlists loaded or
 * expanded by the playlist managers arrive through the static callbacks and are taken over on the
 * main thread.
 */
package com.mivorio.dev842139.app1022214;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with the framework's MediaPlayer. Screens bind it to read its
 * state and drive it by start intents (the get*Action names); it reports through local
 * broadcasts: STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
													MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
	/**
	 * The names are sent in the STATE extra and stored by the screens, so they must not change.
	 */
	public enum PlaybackState
	{
		Preparing, Stopped, Playing, Paused
	}

	private static final String ACTION_START = "com.mivorio.dev842139.app1022214.audio.action.START";
	private static final String ACTION_PLAY = "com.mivorio.dev842139.app1022214.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.mivorio.dev842139.app1022214.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.mivorio.dev842139.app1022214.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.mivorio.dev842139.app1022214.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.mivorio.dev842139.app1022214.audio.action.NEXT";

	private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev842139.app1022214.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev842139.app1022214.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev842139.app1022214.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev842139.app1022214.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1022214.broadcast.ERROR";

	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev842139.app1022214.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev842139.app1022214.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1022214.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev842139.app1022214.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.mivorio.dev842139.app1022214.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev842139.app1022214.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev842139.app1022214.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app1022214.extra.ERROR_MESSAGE";

	/**
	 * Interval between POSITION_CHANGED broadcasts while playing.
	 */
	private static final long POSITION_PERIOD_MILLIS = 1000L;

	/**
	 * The instance that is running, so that the playlist managers' static callbacks can reach it.
	 * Written on the main thread only.
	 */
	private static volatile AudioService runningService;

	/**
	 * Where the next track that gets prepared starts, in ms; it is used once. With auto-resume on,
	 * a stop keeps the stopped track's position here, so playing that track again goes on from
	 * there. The screens clear it before a play of their own.
	 */
	public int resumePosition;
	/**
	 * On by default; setAutoResume can turn off keeping the position on stop.
	 */
	private boolean autoResume = true;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	/**
	 * True between onPrepared and the next releasePlayer; position and duration are read from
	 * player only while it is true.
	 */
	private boolean prepared;
	/**
	 * setState copies this into playlist.state.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	/**
	 * The track being played, kept apart from the playlist, whose current index may move on or be
	 * replaced by a reloaded playlist while the track plays.
	 */
	private AudioItem currentItem;
	/**
	 * Used only while there is no playlist; setRepeatMode writes the mode both here and to the
	 * playlist.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	/**
	 * Sent with every STATE_CHANGED. A play intent without the extra keeps the last value.
	 */
	private int playerType;
	/**
	 * A play request that waits for its playlist to be loaded: the playlist id and track index.
	 */
	private String pendingPlaylistId;
	/**
	 * -1 until a waiting request sets it; it is read only while pendingPlaylistId is set.
	 */
	private int pendingTrackIndex = -1;
	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The updater stops rescheduling itself once the state leaves Playing; setState and
			// releasePlayer also remove it.
			if (state == PlaybackState.Playing)
			{
				broadcastPosition();
				handler.postDelayed(this, POSITION_PERIOD_MILLIS);
			}
		}
	};

	/**
	 * Called on a playlist manager's worker thread when a saved playlist was read.
	 */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		postPlaylist(playlist);
	}

	/**
	 * Called on a playlist manager's worker thread with the expanded playlist.
	 */
	public static void onPlaylistExpanded(Playlist playlist)
	{
		postPlaylist(playlist);
	}

	private static void postPlaylist(final Playlist playlist)
	{
		// Read once, so the check and the post use the same instance even if onDestroy clears the
		// field in the meantime.
		final AudioService service = runningService;
		if (service != null && playlist != null)
		{
			// takePlaylist then runs on the main thread, like onStartCommand, rather than on the
			// manager's worker thread.
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					service.takePlaylist(playlist);
				}
			});
		}
	}

	/**
	 * A playlist that a waiting play request asked for is taken and played. Otherwise a new
	 * object of the playlist the service is on replaces it, so the service stays on the same
	 * list, provided the new one holds the current track; its current index is moved to that
	 * track.
	 */
	private void takePlaylist(Playlist newPlaylist)
	{
		// A waiting play request comes first. The new playlist replaces the current one, even when
		// it is a different list, and the pending index is played at once.
		if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id))
		{
			pendingPlaylistId = null;
			setPlaylist(newPlaylist);
			playTrack(pendingTrackIndex);
			return;
		}
		// The new playlist is ignored when there is no playlist yet, when it is the very same
		// object, when it is a different list, or when it is empty.
		if (playlist == null || playlist == newPlaylist || !playlist.isSamePlaylist(newPlaylist) || newPlaylist.size() == 0)
		{
			return;
		}
		if (currentItem != null)
		{
			// Example: the playing track sits at index 3 in the old list and at 5 in the new one,
			// so the new list's current index becomes 5. When the track is missing from the new
			// list, the old playlist stays.
			int index = newPlaylist.indexOfUri(currentItem.uri);
			if (index == -1)
			{
				return;
			}
			newPlaylist.setCurrentIndex(index);
		}
		// The replacing playlist takes over the current state; setState had written it only to the
		// old one.
		newPlaylist.state = state;
		playlist = newPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Set here and cleared in onDestroy, so static callbacks that arrive while no service runs
		// are dropped.
		runningService = this;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	/**
	 * Every start intent carries an action: the screens build them from the get*Action names.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (ACTION_START.equals(action))
		{
			// nothing to do, the service only has to be running
		} else
		if (ACTION_PLAY.equals(action))
		{
			// Without the extra, the player type stays as the last request set it.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// Without an index, the playlist's current track is played, or index 0 when there is
			// no playlist.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// A request from a finished download names its playlist. When the service is not on
			// it (the screen that asked may be gone), the saved playlist is loaded first, and
			// takePlaylist plays the track once the manager hands it over.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				pendingPlaylistId = playlistId;
				// The index is kept with the id, because it refers to the playlist being loaded
				// and not to the current one.
				pendingTrackIndex = index;
				try
				{
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					// Once the load intent is cancelled, nothing waits any more. The error is
					// broadcast, and the playback state stays as it was.
					pendingPlaylistId = null;
					broadcastError(getString(com.mivorio.dev842139.app1022214.R.string.error_no_playlist));
				}
			} else
			{
				// A request without a playlist id, or for the playlist already held, is played
				// straight away.
				play(index);
			}
		} else
		if (ACTION_PAUSE.equals(action))
		{
			pause();
		} else
		if (ACTION_STOP.equals(action))
		{
			stop();
		} else
		if (ACTION_PREVIOUS.equals(action))
		{
			// At the first track only ALL_TRACKS wraps; otherwise nothing changes.
			if (playlist != null && playlist.previous() != -1)
			{
				changeTrack();
			}
		} else
		if (ACTION_NEXT.equals(action))
		{
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL) != -1)
			{
				changeTrack();
			}
		}
		// Not restarted after being killed: a restart would have no playlist to play.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		// This also drops posted playlist hand-overs and position updates that have not run yet.
		handler.removeCallbacksAndMessages(null);
		// Cleared only while it still points at this instance.
		if (runningService == this)
		{
			runningService = null;
		}
		super.onDestroy();
	}

	/**
	 * A paused track resumes when it is asked for again; any other request starts the track from
	 * the beginning (or from resumePosition).
	 */
	private void play(int index)
	{
		// Resuming needs the same index and the same track at that index. After a playlist swap
		// the index may hold another track, which is then started fresh. Example: paused at index
		// 2, play(2) resumes, while play(3) starts track 3.
		if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()
				&& AudioItem.areSame(currentItem, playlist.getItem(index)))
		{
			if (prepared)
			{
				player.start();
				setState(PlaybackState.Playing);
			} else
			{
				// paused while still preparing: onPrepared starts it
				setState(PlaybackState.Preparing);
			}
			return;
		}
		playTrack(index);
	}

	/**
	 * After previous or next moved the playlist's index: an active service plays the new track, a
	 * stopped one only reports the new current track. Stopped is sent again because the screens
	 * redraw their list, and with it the current track, on a state change.
	 */
	private void changeTrack()
	{
		if (state == PlaybackState.Stopped)
		{
			// While stopped, only the track that a later play will start changes.
			currentItem = playlist.getCurrentItem();
			setState(PlaybackState.Stopped);
			broadcastTrackChanged();
		} else
		{
			playTrack(playlist.getCurrentIndex());
		}
	}

	private void playTrack(int index)
	{
		if (playlist == null)
		{
			stopWithError(getString(com.mivorio.dev842139.app1022214.R.string.error_no_playlist));
			return;
		}
		if (!playlist.isValidIndex(index))
		{
			stopWithError(getString(com.mivorio.dev842139.app1022214.R.string.error_could_not_get_selected_item));
			return;
		}
		// The playlist's current index moves even when the track then fails to open.
		playlist.setCurrentIndex(index);
		AudioItem track = playlist.getItem(index);
		// The position kept by a stop belongs to the stopped track only.
		if (!AudioItem.areSame(track, currentItem))
		{
			// Example: with auto-resume on, a stop at 42 s in track A keeps that position; playing
			// A again starts at 42 s, while playing B starts at 0.
			resumePosition = 0;
		}
		// The old player is released first, which also clears prepared and stops the position
		// updates.
		releasePlayer();
		currentItem = track;
		// Broadcast order: STATE_CHANGED with Preparing, then TRACK_CHANGED and
		// NOW_PLAYING_TEXT_CHANGED for the new current item.
		setState(PlaybackState.Preparing);
		broadcastTrackChanged();
		player = new MediaPlayer();
		// All listeners are set before prepareAsync, so neither onPrepared nor onError can be
		// missed.
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try
		{
			if (track.isAsset())
			{
				// An asset lies in the playlist's folder when it has one, e.g. "music/a.mp3".
				String folder = playlist.folder;
				String path = folder != null && !"".equals(folder) ? folder + "/" + track.uri : track.uri;
				// openFd works only for assets stored uncompressed in the package; for any other
				// asset it throws an IOException, which is reported as unplayable.
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// The player keeps its own reference to the file, so the descriptor can be closed
				// as soon as setDataSource returns.
				descriptor.close();
			} else
			{
				// Any other type is handed to the player as its uri string.
				player.setDataSource(track.uri);
			}
			// Preparation runs in the background; onPrepared or onError follows.
			player.prepareAsync();
		}
		catch (IOException e)
		{
			// The message names the track through getNowPlayingText, which already refers to the
			// new current item.
			stopWithError(getUnplayableMessage());
		}
	}

	/**
	 * A track that is still preparing is paused too: onPrepared then leaves it paused.
	 */
	private void pause()
	{
		if (state == PlaybackState.Playing)
		{
			// A final POSITION_CHANGED lets the screens show where playback paused.
			player.pause();
			setState(PlaybackState.Paused);
			broadcastPosition();
		} else
		if (state == PlaybackState.Preparing)
		{
			// A later play of the same track from Paused sets Preparing again, and onPrepared then
			// starts it.
			setState(PlaybackState.Paused);
		}
	}

	/**
	 * The current track stays current, so play starts it again (from where it was stopped, with
	 * auto-resume on).
	 */
	private void stop()
	{
		// Only a prepared, non-live track has a position worth keeping; a stop during preparation
		// or on a live stream keeps 0. When prepared is true, playTrack has set currentItem to
		// that player's track.
		resumePosition = autoResume && prepared && !currentItem.type.isLiveStream() ? player.getCurrentPosition() : 0;
		finish();
	}

	/**
	 * With nothing left to play the service ends once no screen is bound to it.
	 */
	private void finish()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	/**
	 * Stopped is sent before ERROR: the screen blanks its title on Stopped and then shows the
	 * message.
	 */
	private void stopWithError(String message)
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		// Unlike finish, this neither stops the service nor changes resumePosition.
		broadcastError(message);
	}

	private void releasePlayer()
	{
		handler.removeCallbacks(positionUpdater);
		// Cleared before the release, so getCurrentPosition and getDuration return -1 instead of
		// reaching a released player.
		prepared = false;
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		prepared = true;
		// The seek comes before start, so playback begins at the kept position; the value is used
		// only once.
		if (resumePosition > 0)
		{
			mediaPlayer.seekTo(resumePosition);
			resumePosition = 0;
		}
		// A Paused state here means pause came during preparation. The track stays prepared but
		// silent until the next play.
		if (state == PlaybackState.Preparing)
		{
			mediaPlayer.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer)
	{
		// Seeks from seekTo and the resume seek in onPrepared both end here.
		broadcastPosition();
	}

	/**
	 * The playlist decides what follows a track that ended by itself, after its repeat mode: the
	 * same track, the next one, the first after the last, or nothing at the end.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		int index = playlist.next(Playlist.AdvanceReason.END_OF_TRACK);
		if (index != -1)
		{
			playTrack(index);
		} else
		{
			// The end of the list goes through finish, not stop, so no position of the finished
			// track is kept.
			finish();
		}
	}

	/**
	 * Returning true keeps MediaPlayer from calling onCompletion after the error.
	 */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		stopWithError(getUnplayableMessage());
		return true;
	}

	private String getUnplayableMessage()
	{
		// The now-playing text fills the format argument of the resource.
		return getString(com.mivorio.dev842139.app1022214.R.string.unable_to_play, getNowPlayingText());
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
		{
			// The playlist carries the same state; takePlaylist passes it on to a replacing
			// playlist.
			playlist.state = newState;
		}
		// Any scheduled update is cancelled first, so entering Playing twice never leaves two
		// updater chains. The first update comes one period after Playing begins.
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing)
		{
			handler.postDelayed(positionUpdater, POSITION_PERIOD_MILLIS);
		}
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPosition()
	{
		Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
		// -1 when nothing is prepared.
		intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastTrackChanged()
	{
		// Two broadcasts go out: first the bare track change, then the new now-playing text.
		broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String message)
	{
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action)
	{
		Intent intent = new Intent(action);
		// Every broadcast carries CATEGORY_DEFAULT, so receivers' filters must list that category
		// to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * The track that is playing keeps playing; the new playlist is followed from its end on.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/**
	 * Prepared while playing or paused: position and duration can be read.
	 */
	public boolean isPrepared()
	{
		return prepared;
	}

	/**
	 * A live stream plays as a stream; everything else is a file with an end.
	 */
	public boolean isStreaming()
	{
		return currentItem != null && currentItem.type.isLiveStream();
	}

	/**
	 * The current track's title, or its address when it has none; "" without a track.
	 */
	public String getNowPlayingText()
	{
		if (currentItem == null)
		{
			return "";
		}
		// Example: an item with title "" and uri "song.mp3" shows "song.mp3".
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	/**
	 * Before the track is prepared, the position is kept for the start. MediaPlayer seeks
	 * asynchronously: the new position is broadcast once the seek has completed.
	 */
	public void seekTo(int millis)
	{
		if (prepared)
		{
			player.seekTo(millis);
		} else
		{
			// Example: seekTo(30000) before preparation makes onPrepared start at 30 s. It also
			// replaces any position kept by stop.
			resumePosition = millis;
		}
	}

	/**
	 * In ms; -1 while nothing is prepared.
	 */
	public int getCurrentPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * In ms; -1 while nothing is prepared and for a live stream, which has no end.
	 */
	public int getDuration()
	{
		return prepared && !isStreaming() ? player.getDuration() : -1;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// The playlist's own mode takes precedence over the service's field.
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	/**
	 * The playlist's mode decides what follows a track; without a playlist the service keeps the
	 * mode itself.
	 */
	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		// SEQUENTIAL when there is no playlist.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
