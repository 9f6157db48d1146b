/*
 * Audio player screen that lists a playlist in a RecyclerView and drives a bound AudioService
 * through explicit intents for play, pause, stop, previous and next. The playlist is built
 * straight from resource arrays, or comes from Audio583473_PlaylistManager, which loads, expands
 * and saves it and reports back by local broadcasts that PlaylistManagerReceiver handles.
 * AudioServiceReceiver turns playback broadcasts into seek bar, time, title and button updates,
 * but only while the service holds this screen's playlist. Shuffle and repeat modes are kept in
 * shared preferences and applied to both the activity's playlist and the service's. Each row's
 * context menu leads to setting a sound after write-settings and storage permission checks,
 * sharing, cache downloads and a track-info dialog filled by background tasks; the service binding
 * and the receivers are set up in onStart and undone in onStop.
 */
package com.mivorio.dev842139.app1022214;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the click listener for every control button and the row and context-menu
 * listener for TrackListAdapter, so one instance is passed wherever a listener is needed.
 */
public class Audio583473 extends MivorioActivity implements View.OnClickListener,
													TrackListAdapter.OnTrackClickListener,
													TrackListAdapter.OnTrackContextMenuListener
{
	/**
	 * Brings the cache state of every playlist track in line with the files on disk
	 * and with the current playback state of the audio service.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Screen whose playlist, cache service, audio service and list are read. It must be set
		 * before the task runs, because doInBackground dereferences it without a null check.
		 */
		Audio583473 activity;

		/**
		 * Returns a Boolean that is true when any cache entry was changed, so onPostExecute knows
		 * whether to redraw the list. It returns false without doing anything when there is no
		 * playlist or no bound cache service.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Both preferences are read once per run, so a change made while the loop runs
				// only takes effect on the next run.
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// When the service is playing some other playlist, currentItem is the empty
					// item, so no track of this list matches it and none counts as current.
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop stops early once the task is cancelled, for example from onStop;
					// the result then covers only the tracks already visited.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							boolean isCurrent = track.isSameTrack(currentItem);
							// Only tracks the cache already knows are reconciled here; unknown
							// tracks go straight to the current-track status step below.
							if (activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// An entry marked downloaded is demoted to not cached when caching
								// is switched off or its file no longer exists in the cache
								// directory.
								if (cacheItem.downloaded)
								{
									if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								} else
								if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									// A finished download that is not yet marked cached is
									// promoted when caching is on and its file exists; otherwise
									// its status goes back to NONE. Both paths count as a change.
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setCached(uri, true);
									} else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								// With auto download on, a queued entry starts downloading, but
								// only for tracks that are downloadable and not live streams.
								if (autoDownload && status == CacheItem.Status.QUEUED)
								{
									if (track.isDownloadable() && !track.type.isLiveStream())
									{
										activity.audioCacheService.startDownload(track.uri);
									}
								} else
								if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingThisPlaylist || !isCurrent))
								{
									// A PLAYING or STREAMING mark left on a track that is not the
									// service's current track of this playlist becomes STOPPED, so
									// at most the current row shows as active.
									activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current track then takes its status from the live service state:
							// STREAMING or PLAYING while playing, PAUSED when paused. Any other
							// service state leaves the entry as it is.
							if (playingThisPlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
									} else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
									}
									changed = true;
								} else
								if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else
				{
					// Without a bound audio service only file availability is reconciled; playback
					// statuses are left untouched because there is no current track to compare
					// against.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							if (activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										// Cached and the file still present: nothing to change for
										// this track.
										continue;
									}
									activity.audioCacheService.setCached(uri, false);
								} else
								{
									// Entries that are neither cached nor DOWNLOADED need no
									// promotion or reset.
									if (cacheItem.status != CacheItem.Status.DOWNLOADED)
									{
										continue;
									}
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setCached(uri, true);
									} else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								// Reached only after one of the setCached or setStatus calls
								// above.
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		/**
		 * AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so a
		 * cancelled run never redraws the list.
		 */
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The whole list is redrawn because the task does not record which rows changed. The
			// isCancelled check and the null checks cover a screen that has stopped or has no list
			// or adapter yet.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Maps the audio service's local broadcasts onto the player controls. Every broadcast is
	 * ignored while the service holds a playlist other than this screen's, so another screen's
	 * playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev842139.app1022214.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev842139.app1022214.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app1022214.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the state extra is missing, so each STATE_CHANGED
				// broadcast has to carry a valid PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state))
				{
				// While preparing, the new title and the pause button appear at once and the bar
				// and time go back to zero before any position broadcast arrives.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					// resetSeekBar looks the bar up again if onStop cleared the field.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
					// On stop the title is blanked unless it already shows the no-track text.
					if (statusText != null && !statusText.equals(getString(com.mivorio.dev842139.app1022214.R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;

				// On pause the play button returns and the elapsed time starts blinking;
				// Preparing, Stopped and Playing each stop the blinking.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}
				// Every state change redraws the list so the row indicators follow the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev842139.app1022214.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is set straight on the bar, whose maximum refreshPlayerUi takes
					// from getDuration, so both use the same unit; TimeFormatter turns it into the
					// elapsed time label.
					int position = intent.getIntExtra("com.mivorio.dev842139.app1022214.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.mivorio.dev842139.app1022214.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev842139.app1022214.extra.NOW_PLAYING_TEXT");
				// Empty or missing text falls back to the no-track string. Non-empty text is
				// replaced by an empty title when the service is stopped and the title shows
				// something other than no-track, the same rule as the Stopped branch.
				if (text != null && text.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(com.mivorio.dev842139.app1022214.R.string.no_track)))
					{
						text = "";
					}
				} else
				{
					text = getString(com.mivorio.dev842139.app1022214.R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// TRACK_CHANGED matches no branch and causes no update here; only ERROR shows its
			// message, and only when the message extra is present.
			if (!"com.mivorio.dev842139.app1022214.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev842139.app1022214.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev842139.app1022214.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reacts to the playlist manager's load, expand and error broadcasts. The playlist does not
	 * travel in the intent; it is read from Audio583473_PlaylistManager.getCurrentPlaylist().
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced: the service adopts the new
				// playlist only when it is bound and holds either no playlist or the same playlist
				// as this screen. Example: a service holding another screen's playlist gives
				// false.
				boolean adoptPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					adoptPlaylist = false;
				}
				// The modes in force are read before the field changes, so the loaded playlist
				// takes the user's current shuffle and repeat modes in place of those it was saved
				// with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio583473_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track and state over into
					// the new list before the adapter shows it.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// Written back through the manager with the modes just applied.
					savePlaylist();
					if (adoptPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlayerUi();
					// Restarts the blinking time when the service is paused on this playlist,
					// since refreshPlayerUi does not start it.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
				return;
			}
			if ("com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be used, so an expand request rebuilds it from the
				// resource arrays.
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption rule as for a loaded playlist. Unlike the load case the result is
				// not saved here, because expandPlaylist already asks the manager to save after
				// expanding.
				boolean adoptPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					adoptPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio583473_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (adoptPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The spinner stops even when the manager delivered no playlist.
				stopRefreshSpinner();
				return;
			}
			// PLAYLIST_SAVED needs no action. An ERROR stops the spinner only when its status is
			// ERROR_EXPANDING; a status name that is not a LoadStatus makes valueOf throw.
			if (!"com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev842139.app1022214.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (LoadStatus.valueOf(status))
					{
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev842139.app1022214.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev842139.app1022214.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Shared by saveListPosition and restoreListPosition to keep the list's scroll position
	 * between visits.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared on every pause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	/**
	 * When true, the first track starts as soon as playlist and service are both available;
	 * onCreate clears it and refreshPlaylistView or the service connection clears it once used.
	 */
	private boolean autoPlayPending;
	/**
	 * Bound cache service or null. The download and delete menu actions fall back to sending an
	 * intent to AudioCacheService when it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Static, so one checker serves every instance; used by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			// Entries from the shared cache file are merged in first, then the service is pointed
			// at this screen's own cache file.
			audioCacheService.mergeCache("audio_cache.dat");
			audioCacheService.setCacheFile("Audio583473_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Clears the bound flag and pendingConnection but keeps the audioCacheService
			// reference.
			cacheBound = false;
			pendingConnection = null;
		}
	};
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// returning from the system "modify system settings" screen
		if (requestCode == 50)
		{
			// Permission granted: continue with the storage step for the sound type and track
			// stored by requestWriteSettingsPermission. Not granted: forget that request.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					handleStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// super runs for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == com.mivorio.dev842139.app1022214.R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this screen's playlist to the service, so it replaces whatever
					// the service was playing. The index sent is the playlist's current one, or 0
					// when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev842139.app1022214.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev842139.app1022214.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else
			if (viewId == com.mivorio.dev842139.app1022214.R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else
			if (viewId == com.mivorio.dev842139.app1022214.R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else
			if (viewId == com.mivorio.dev842139.app1022214.R.id.prev)
			{
				// With the service on this playlist, previous goes through the service. Otherwise
				// only the local selection moves and the list redraws, so a later play starts from
				// the new index; with no playlist a toast is shown.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else
				{
					Toast.makeText(this, com.mivorio.dev842139.app1022214.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else
			if (viewId == com.mivorio.dev842139.app1022214.R.id.next)
			{
				// Same split as previous: through the service when it is on this playlist,
				// otherwise a local MANUAL advance.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else
				{
					Toast.makeText(this, com.mivorio.dev842139.app1022214.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else
			if (viewId == com.mivorio.dev842139.app1022214.R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
				// on and turns shuffle off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev842139.app1022214.R.string.audio_shuffle_is_on));
				} else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev842139.app1022214.R.string.audio_shuffle_is_off));
				}
			} else
			if (viewId == com.mivorio.dev842139.app1022214.R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (getRepeatMode())
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev842139.app1022214.R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev842139.app1022214.R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev842139.app1022214.R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the row's playlist index and the group id selects the action, matching
		// the groups added in onCreateTrackContextMenu.
		int itemId = item.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 (track info) stores the track and opens the wait dialog 3; onPrepareDialog
		// starts the lookup, which later swaps it for the info dialog 2.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(itemId);
				if (track != null)
				{
					pendingTrack = track;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId)
		{
		// Groups 1 to 3 set the track as ringtone, notification or alarm sound. The group number
		// doubles as the permission request code, so the permission callbacks can map it back to a
		// RingtoneManager type.
		case 1:
			if (ringtoneAllowed)
			{
				if (canWriteSettings())
				{
					handleStoragePermission(1, itemId);
				} else
				{
					requestWriteSettingsPermission(1, itemId);
				}
			}
			break;

		case 2:
			if (notificationAllowed)
			{
				if (canWriteSettings())
				{
					handleStoragePermission(2, itemId);
				} else
				{
					requestWriteSettingsPermission(2, itemId);
				}
			}
			break;

		case 3:
			if (alarmAllowed)
			{
				if (canWriteSettings())
				{
					handleStoragePermission(3, itemId);
				} else
				{
					requestWriteSettingsPermission(3, itemId);
				}
			}
			break;

		// Shares the row's track text; an empty text falls back to the listening_to string with
		// the app label. A missing track or playlist shows a toast and starts nothing.
		case 4:
			if (shareAllowed)
			{
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if (track != null)
					{
						String text = buildNowPlayingText(track);
						String shareText = text.length() == 0
								? getString(com.mivorio.dev842139.app1022214.R.string.listening_to, AppInfo.getLabel(this, appLabelResId))
								: text;
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", shareText);
					} else
					{
						Toast.makeText(this, com.mivorio.dev842139.app1022214.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else
				{
					Toast.makeText(this, com.mivorio.dev842139.app1022214.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
				{
					startActivity(intent);
				}
			}
			break;

		case 11:
			// download the track and start playing it once the download is ready
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(itemId);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream())
				{
					// Two separate request codes keep the play and load PendingIntents apart,
					// since PendingIntents that differ only in their extras are otherwise treated
					// as the same one.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = track.title;
					// The play intent targets AudioService directly and carries the track index,
					// this playlist's id, the manager's action prefix and, when non-empty, the
					// title.
					Intent playIntent = new Intent("com.mivorio.dev842139.app1022214.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev842139.app1022214.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.mivorio.dev842139.app1022214.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
					{
						playIntent.putExtra("com.mivorio.dev842139.app1022214.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev842139.app1022214.extra.PLAYLIST_MANAGER_PREFIX", Audio583473_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
					{
						playIntent.putExtra("com.mivorio.dev842139.app1022214.extra.TITLE", title);
					}
					// A load request for the saved playlist file is wrapped as its own
					// PendingIntent and sent along inside the play intent.
					Intent loadIntent = Audio583473_PlaylistManager.createLoadIntent(this, "Audio583473_playlist.json");
					playIntent.putExtra("com.mivorio.dev842139.app1022214.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null)
					{
						// With the cache service bound the download is started directly with the
						// autoplay PendingIntent; otherwise the same request goes out as a
						// DOWNLOAD intent with AUTOPLAY set and the PendingIntent attached.
						if (audioCacheService != null)
						{
							audioCacheService.download(track.uri, false, true, playPendingIntent);
						} else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev842139.app1022214.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev842139.app1022214.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.mivorio.dev842139.app1022214.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev842139.app1022214.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else
					{
						Toast.makeText(this, com.mivorio.dev842139.app1022214.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Group 12 downloads without autoplay, with the same downloadable and live-stream checks
		// as group 11.
		case 12:
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(itemId);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream())
				{
					if (audioCacheService == null)
					{
						Intent downloadIntent = new Intent("com.mivorio.dev842139.app1022214.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev842139.app1022214.extra.FROM_URI", track.uri);
						downloadIntent.putExtra("com.mivorio.dev842139.app1022214.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else
					{
						audioCacheService.startDownload(track.uri);
					}
				}
			}
			break;

		// Cancelling needs a bound cache service; without one the item is consumed with no effect.
		case 13:
			if (playlist != null && audioCacheService != null)
			{
				AudioItem track = playlist.getItem(itemId);
				if (track != null)
				{
					audioCacheService.cancelDownload(track.uri);
				}
			}
			break;

		// Groups 14 and 15 both play the row's track.
		case 14:
		case 15:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case 16:
			// Pause acts only when the row is the service's current track on this playlist; resume
			// position and auto-resume are reset before the pause intent goes out.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
			{
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case 17:
			// Stop uses the same condition and the same reset as pause, then sends the stop
			// intent.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
			{
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case 18:
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				// For the current track the service seeks to 0 and the stored cache progress is
				// zeroed; for any other row only the cache progress is zeroed, which needs a bound
				// cache service. The list redraws only if something changed.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
					}
					changed = true;
				} else
				if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
					changed = true;
				}
				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19:
			// Removes the row's track from the cache, directly when the cache service is bound or
			// by a DELETE intent otherwise.
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(itemId);
				if (track != null)
				{
					if (audioCacheService == null)
					{
						Intent deleteIntent = new Intent("com.mivorio.dev842139.app1022214.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev842139.app1022214.extra.FROM_URI", track.uri);
						startService(deleteIntent);
					} else
					{
						audioCacheService.deleteFromCache(track.uri);
					}
				}
			}
			break;

		default:
			// Unknown groups go to super; every handled group returns true below.
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		// broadcastManager has to exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.mivorio.dev842139.app1022214.R.string.Audio583473_activity_title);
		ViewStub controlsStub = findViewById(com.mivorio.dev842139.app1022214.R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(com.mivorio.dev842139.app1022214.R.layout.music_controls);
			// The inflated root keeps the id from its own layout rather than getting one from the stub.
			controlsStub.setInflatedId(View.NO_ID);
			// A null result from inflating the controls stub hides the stub.
			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields because updatePlayPauseButtons switches their
		// visibility; the other buttons are looked up once just to attach this activity as
		// listener.
		if (playButton == null)
		{
			playButton = findViewById(com.mivorio.dev842139.app1022214.R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(com.mivorio.dev842139.app1022214.R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(com.mivorio.dev842139.app1022214.R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(com.mivorio.dev842139.app1022214.R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(com.mivorio.dev842139.app1022214.R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(com.mivorio.dev842139.app1022214.R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		// The list view is expected in audio_main; several later methods use recyclerView without
		// a null check.
		recyclerView = findViewById(com.mivorio.dev842139.app1022214.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// appLabelResId starts at -1 and is resolved once per instance.
		if (appLabelResId == -1)
		{
			appLabelResId = AppInfo.getLabelResId(this);
		}
		boolean trackInfoRequested;
		if (bundle != null)
		{
			// After recreation the track-info dialog state and the title come back from the
			// bundle; a saved pending track means a lookup was running, which also counts as track
			// info requested.
			trackInfoRequested = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrack = bundle.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
			{
				trackInfoRequested = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// A spinner wanted before the menu existed, and whether the refresh action and
			// expandable playlist apply, are restored so onCreateOptionsMenu can act on them.
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else
		{
			trackInfoRequested = false;
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			// Index of a track to start once the service connects, or -1 for none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is neither loading nor expanding, the screen decides where the playlist
		// comes from; otherwise a request is already running and its broadcast delivers the
		// playlist.
		if (!Audio583473_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev842139.app1022214.R.array.Audio583473_track_types,
					com.mivorio.dev842139.app1022214.R.array.Audio583473_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// accept a saved playlist up to one day old unless track info is being restored
				loadPlaylist(!showingTrackInfo && !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L);
			} else
			{
				// A non-expandable playlist is built right here from the four resource arrays with
				// the current modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio583473/playlist_3";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						com.mivorio.dev842139.app1022214.R.array.Audio583473_track_files,
						com.mivorio.dev842139.app1022214.R.array.Audio583473_track_titles,
						com.mivorio.dev842139.app1022214.R.array.Audio583473_track_descriptions,
						com.mivorio.dev842139.app1022214.R.array.Audio583473_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else
		{
			// With a bundle the expandable flag was restored above; without one it is recomputed
			// so the refresh action appears for an expandable playlist.
			if (bundle == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						com.mivorio.dev842139.app1022214.R.array.Audio583473_track_types,
						com.mivorio.dev842139.app1022214.R.array.Audio583473_track_files);
			}
			// An expand already running gets its spinner back; if the menu item does not exist
			// yet, startRefreshSpinner only records the request.
			if (Audio583473_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}
		// The volume keys change media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBannerAd(this, findViewById(com.mivorio.dev842139.app1022214.R.id.contentAdLayout));
		// Rotation at creation is recorded in displayRotation.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}
		// With -1 the colours come from the toolbar theme; onToolbarSwatchReady runs it again with
		// a real colour later.
		applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case 2:
			// The info view is kept in trackInfoView so onPrepareDialog can fill it each time the
			// dialog shows and onSaveInstanceState can read its scroll offset. OK and cancel both
			// clear showingTrackInfo.
			trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev842139.app1022214.R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialoginterface, int which)
				{
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialoginterface)
				{
					showingTrackInfo = false;
				}
			}).create();
			break;

		case 3:
			// Wait dialog shown while a track-info task runs. Cancelling it cancels the task and
			// removes the dialog, so the next request creates a fresh one.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(com.mivorio.dev842139.app1022214.R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialoginterface)
				{
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev842139.app1022214.R.menu.audio_list_options_menu, menu);
		// When sharing is on, the share entry is forced into the toolbar with its own icon;
		// otherwise it is removed.
		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(com.mivorio.dev842139.app1022214.R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(com.mivorio.dev842139.app1022214.R.drawable.ic_share_black_24dp);
			}
		} else
		{
			menu.removeItem(com.mivorio.dev842139.app1022214.R.id.share);
		}
		// The refresh entry exists only when a refresh action is needed; its reference is kept for
		// the spinner, and a spinner requested before the menu existed is started now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(com.mivorio.dev842139.app1022214.R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshSpinner();
			}
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev842139.app1022214.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadBannerAd(this, findViewById(com.mivorio.dev842139.app1022214.R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Cancels any running info task and drops the service reference; unbinding already
		// happened in onStop.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
		case com.mivorio.dev842139.app1022214.R.id.goto_current_track:
			// Always answers with the no-current-track toast.
			Toast.makeText(this, com.mivorio.dev842139.app1022214.R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case com.mivorio.dev842139.app1022214.R.id.refresh:
			// The scroll position is saved first, since refreshPlaylistView restores it when the
			// expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case com.mivorio.dev842139.app1022214.R.id.repeat_mode_all:
			// The repeat entries need a playlist; without one they fall through to super.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case com.mivorio.dev842139.app1022214.R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case com.mivorio.dev842139.app1022214.R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case com.mivorio.dev842139.app1022214.R.id.share:
		{
			String text = "";
			// Share prefers the service's now-playing text plus the current item's web uri.
			// Failing that it uses the selected playlist track, and an empty result falls back to
			// listening_to with the app label. Example: now playing "Song" with a web uri gives
			// listening_to("Song"), a space and the uri.
			if (audioService != null && audioService.isPrepared())
			{
				String nowPlaying = audioService.getNowPlayingText();
				// The no-track placeholder is never shared as a title.
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(com.mivorio.dev842139.app1022214.R.string.no_track)))
				{
					text = getString(com.mivorio.dev842139.app1022214.R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasWebUri())
				{
					if (text.length() > 0)
					{
						text = text + " ";
					}
					text = text + currentItem.uri;
				}
			} else
			if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Used only when the service is not prepared and the playlist has a selected
				// track.
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			String shareText = text.length() == 0
					? getString(com.mivorio.dev842139.app1022214.R.string.listening_to, AppInfo.getLabel(this, appLabelResId))
					: text;
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(intent);
			handled = true;
			break;
		}

		case com.mivorio.dev842139.app1022214.R.id.shuffle_mode_off:
			// Both shuffle entries apply the mode and still return false, so super sees them too.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case com.mivorio.dev842139.app1022214.R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case com.mivorio.dev842139.app1022214.R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		// Anything not handled here goes to super.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position is saved on each pause so restoreListPosition can scroll back later.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Fills the info dialog from the trackInfo fields. The title always shows, falling back to
		// a no-title string; each other field that is null or empty hides its heading, divider and
		// text.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = trackInfoView.findViewById(com.mivorio.dev842139.app1022214.R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(com.mivorio.dev842139.app1022214.R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(com.mivorio.dev842139.app1022214.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.mivorio.dev842139.app1022214.R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(com.mivorio.dev842139.app1022214.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(com.mivorio.dev842139.app1022214.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.mivorio.dev842139.app1022214.R.id.album_line);
				TextView albumText = trackInfoView.findViewById(com.mivorio.dev842139.app1022214.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(com.mivorio.dev842139.app1022214.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.mivorio.dev842139.app1022214.R.id.year_line);
				TextView yearText = trackInfoView.findViewById(com.mivorio.dev842139.app1022214.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev842139.app1022214.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev842139.app1022214.R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(com.mivorio.dev842139.app1022214.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev842139.app1022214.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.mivorio.dev842139.app1022214.R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(com.mivorio.dev842139.app1022214.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the description's
						// height is known. trackInfoScrollY is restored from the bundle or reset
						// to 0 for a fresh lookup.
						final ScrollView scrollView = trackInfoView.findViewById(com.mivorio.dev842139.app1022214.R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else
		if (id == 3)
		{
			// Starts the lookup for pendingTrack; with no track the wait dialog is removed at
			// once.
			final AudioItem track = pendingTrack;
			if (track != null)
			{
				// Live streams query their server through TrackDataSource, except for a uri equal
				// to lastBadHtml, which skips the query and shows the info with an empty server
				// response.
				if (track.type.isLiveStream())
				{
					if (isDifferentFromLastHtml(track.uri))
					{
						pendingTrack = track;
						TrackDataSource streamInfoTask = new TrackDataSource(new TrackDataListener(this, track));
						pendingTask = streamInfoTask;
						streamInfoTask.execute(new String[] {track.uri});
						return;
					}
					showTrackInfo(track, ServerResponse.empty());
					return;
				}
				pendingTrack = track;
				// The listener clears the pending state and posts the switch from the wait dialog
				// to the info dialog to the handler, so the dialog calls happen on the thread that
				// created it.
				TrackInfoTask.InfoListener infoListener = new TrackInfoTask.InfoListener()
				{
					@Override
					public void onInfo(final String title, final String artist, final String album, final String year)
					{
						pendingTask = null;
						pendingTrack = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									// An empty or missing tag title falls back to the playlist
									// title; the stream section is emptied and the description
									// comes from the playlist entry.
									trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = track.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				// Assets are read through an AssetFileDescriptor. The path is the playlist folder,
				// a slash and the uri, or just the uri when the folder is null or empty. Example:
				// folder "audio" and uri "a.mp3" give "audio/a.mp3".
				if (track.isAsset())
				{
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
					pendingTask = assetTask;
					try
					{
						String fileName = track.uri;
						String folder = playlist.folder;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// An asset that cannot be opened clears the pending state and removes the
						// wait dialog without showing any info.
						e.printStackTrace();
						pendingTask = null;
						pendingTrack = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
								}
							});
						}
						return;
					}
				}
				// Any other track is read remotely from its uri.
				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoListener);
				pendingTask = remoteTask;
				remoteTask.execute(new String[] {track.uri});
				return;
			}
			// No pending track, so only the wait dialog is removed.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the current modes; shuffle shows off only for
		// SEQUENTIAL.
		MenuItem shuffleItem = menu.findItem(com.mivorio.dev842139.app1022214.R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				MenuItem checkedShuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? com.mivorio.dev842139.app1022214.R.id.shuffle_mode_off
						: com.mivorio.dev842139.app1022214.R.id.shuffle_mode_on);
				if (checkedShuffleItem != null)
				{
					checkedShuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(com.mivorio.dev842139.app1022214.R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				// Starts at off, so a repeat mode without its own entry shows as off.
				int checkedRepeatId = com.mivorio.dev842139.app1022214.R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
				case ONE_TRACK:
					checkedRepeatId = com.mivorio.dev842139.app1022214.R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					checkedRepeatId = com.mivorio.dev842139.app1022214.R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				MenuItem checkedRepeatItem = repeatMenu.findItem(checkedRepeatId);
				if (checkedRepeatItem != null)
				{
					checkedRepeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the sound types passed by handleStoragePermission. The track comes from
		// pendingTrackIndex, which is cleared afterwards for every code, whether permission was
		// granted or not; a refusal shows nothing.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are checked: an EXPANDED status from the manager starts a new
		// expand, a SAVED one reloads the saved file, and any other status does nothing.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			LoadStatus loadstatus = Audio583473_PlaylistManager.readStatus(this);
			if (loadstatus == LoadStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (loadstatus == LoadStatus.SAVED)
			{
				// Same one-day limit as in onCreate.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// The pending track is saved only while a lookup is waiting, and its presence makes
		// onCreate treat track info as requested.
		if (pendingTrack != null)
		{
			bundle.putParcelable("GettingTrackInfo", pendingTrack);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read live and written only while the dialog shows;
		// otherwise the key is absent and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(com.mivorio.dev842139.app1022214.R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Player type is read from the podcast preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding keeps a second bind from starting while the first is still in flight;
		// BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent1 = new Intent("com.mivorio.dev842139.app1022214.audio.action.START", null, this, AudioService.class);
			intent1.putExtra("com.mivorio.dev842139.app1022214.extra.PLAYER_TYPE", 0);
			bindService(intent1, playbackConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters and nulls it, so one start registers each receiver once.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentfilter = new IntentFilter("com.mivorio.dev842139.app1022214.broadcast.STATE_CHANGED");
			intentfilter.addAction("com.mivorio.dev842139.app1022214.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("com.mivorio.dev842139.app1022214.broadcast.POSITION_CHANGED");
			intentfilter.addAction("com.mivorio.dev842139.app1022214.broadcast.TRACK_CHANGED");
			intentfilter.addAction("com.mivorio.dev842139.app1022214.broadcast.ERROR");
			intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev842139.app1022214.SetRingtoneService.RINGTONE_SET");
			intentfilter1.addAction("com.mivorio.dev842139.app1022214.SetRingtoneService.ERROR");
			intentfilter1.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter2.addAction("com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter2.addAction("com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter2.addAction("com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter2.addAction("com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager.broadcast.ERROR");
			intentfilter2.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentfilter2);
			}
		}
		// Draws the controls from the current state before the service connects; without a service
		// they show the idle state.
		refreshPlayerUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Expandable playlists are saved unless the manager is already saving or expanding one.
		if (playlistExpandable && !Audio583473_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also resets serviceBinding so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// titleView and seekBar are dropped so their next use looks them up afresh.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// -1 means no background colour, which leaves the controls as they are.
		if (backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(com.mivorio.dev842139.app1022214.R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		// The foreground colour goes to applyTheme, where -1 means the colour is read from the
		// theme.
		applyTheme(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(com.mivorio.dev842139.app1022214.R.layout.audio_main);
	}

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
		{
			// The binder is this app's ServiceBinder, which holds a reference to the service.
			audioService = (AudioService) ((ServiceBinder) ibinder).service.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			// If the service holds a non-empty playlist equal to this screen's, the screen adopts
			// the service's instance so both share one current index and state. If the service
			// holds none or an empty one, it takes this screen's. A different non-empty playlist
			// in the service is left playing.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				// An explicit auto-play track wins over autoPlayPending; both are consumed here so
				// refreshPlaylistView does not start them again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else
				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentname)
		{
			serviceBound = false;
		}
	};

	@Override
	public final void onTrackSelected(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(com.mivorio.dev842139.app1022214.R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.mivorio.dev842139.app1022214.R.string.Audio583473_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private static boolean defaultEnabled = true;
	/**
	 * Each flag gates both the row's context menu entry and its handler; the ringtone entry
	 * additionally needs phone service.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private int controlsBackgroundColor;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between onServiceConnected and onStop or a disconnect; serviceBinding covers the time
	 * between bindService and the connection.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Root of the info dialog's layout, inflated once in onCreateDialog.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's text, saved and restored across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Track whose info lookup is running or about to run; it survives recreation through the
	 * bundle.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info task, cancelled by the wait dialog, onDestroy, or cleared when the info
	 * arrives.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri for which the stream server query is skipped; saved in the bundle.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner is wanted before the refresh item exists; onCreateOptionsMenu starts it
	 * then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh entry; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private AudioCacheControl pendingConnection;
	/**
	 * Resource id of the app label used in share texts, or -1 until onCreate resolves it.
	 */
	int appLabelResId = -1;
	/**
	 * -1 means no pending sound request. requestWriteSettingsPermission and
	 * handleStoragePermission set these, and they are cleared once the request completes or is
	 * refused.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * Starting colours, kept until applyTheme sets the themed ones.
	 */
	private int highlightColor = -536870913;
	private int iconTint = -536870913;
	/**
	 * Current blink phase of the elapsed time label.
	 */
	private boolean timeHidden = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track to auto-play, or -1; taken from the launch intent.
	 */
	private int autoPlayTrack = -1;
	// toggles the elapsed time on and off while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			// The view is found by setCurrentTimeText, so ticks before the first time update
			// change nothing.
			if (currentTimeView != null)
			{
				if (timeHidden)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				} else
				{
					// INVISIBLE keeps the view's space, so the blinking time leaves the controls
					// row in place.
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeHidden = !timeHidden;
			}
		}
	});
	/**
	 * Updates the bar and elapsed time, then re-posts itself every second only while the service
	 * is playing, so pausing or stopping ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int i = audioService.getCurrentPosition();
					// -1 means no position; the bar then receives -1 and the label shows 0:00.
					if (i != -1)
					{
						seekBar.setProgress(i);
						setCurrentTimeText(TimeFormatter.format(i));
					} else
					{
						seekBar.setProgress(i);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Audio583473.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Formats "title (artist, album, year)" leaving out empty parts and their commas, appends the
	 * uri for web tracks, and wraps the result in listening_to. Example: title "Song", no artist,
	 * album "Best", year "1999" gives "Song (Best, 1999)". Without a title the uri alone is used.
	 */
	private String buildNowPlayingText(AudioItem track)
	{
		String s = "";
		if (track != null)
		{
			String s1 = track.title;
			if (s1 != null && s1.length() > 0)
			{
				String s4 = track.artist;
				String s5 = track.album;
				String s6 = track.year;
				boolean flag = s4 != null && s4.length() > 0;
				boolean flag1 = s5 != null && s5.length() > 0;
				boolean flag2 = s6 != null && s6.length() > 0;
				if (flag || flag1 || flag2)
				{
					String s3 = s1 + " (";
					if (flag)
					{
						s3 = s3 + s4;
						if (flag1)
						{
							s3 = s3 + ", " + s5;
						}
						if (flag2)
						{
							s3 = s3 + ", " + s6;
						}
					} else
					if (flag1)
					{
						s3 = s3 + s5;
						if (flag2)
						{
							s3 = s3 + ", " + s6;
						}
					} else
					if (flag2)
					{
						s3 = s3 + s6;
					}
					s1 = s3 + ")";
				}
				if (track.hasWebUri())
				{
					String s7 = s1;
					if (s1.length() > 0)
					{
						s7 = s1 + " ";
					}
					s1 = s7 + track.uri;
				}
				s = s1;
			} else
			{
				String s2 = track.uri;
				if (s2 != null && s2.length() > 0)
				{
					s = track.uri;
				}
			}
		}
		return getString(com.mivorio.dev842139.app1022214.R.string.listening_to, s);
	}

	/**
	 * Publishes a playlist built from an expander with this screen's id and modes as the manager's
	 * current playlist, then asks the manager to fill it from the four resource arrays and save
	 * it; the answer arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio583473_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio583473/playlist_3";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio583473_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev842139.app1022214.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev842139.app1022214.R.array.Audio583473_track_files);
		intent.putExtra("com.mivorio.dev842139.app1022214.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev842139.app1022214.R.array.Audio583473_track_titles);
		intent.putExtra("com.mivorio.dev842139.app1022214.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev842139.app1022214.R.array.Audio583473_track_descriptions);
		intent.putExtra("com.mivorio.dev842139.app1022214.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev842139.app1022214.R.array.Audio583473_track_types);
		intent.putExtra("com.mivorio.dev842139.app1022214.PlaylistManager.extra.FILENAME", "Audio583473_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app1022214.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, restores the scroll
	 * position, then runs any pending auto-play. Auto-play only starts when the service is
	 * stopped, or paused on another playlist; a playing service is not asked to play. The request
	 * is consumed only when both playlist and service exist.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, com.mivorio.dev842139.app1022214.R.layout.audio_list_row_audio583473));
		} else
		{
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !flag)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else
			{
				if (!autoPlayPending)
				{
					return;
				}
				boolean flag1 = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !flag1)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// One preferences file shared by every instance of this screen, holding REPEAT_MODE and
		// PLAYLIST_MODE.
		return getSharedPreferences("com.mivorio.dev842139.app1022214.AudioActivity", MODE_PRIVATE);
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonymanager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonymanager == null)
		{
			return true;
		}
		// A device with no telephony manager at all counts as having phone service.
		return telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// The sound request is stored before asking, because the answer arrives later in
		// onActivityResult with request code 50.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialoginterface, int i)
			{
				switch (i)
				{
				// Any button but the positive one drops the pending request.
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev842139.app1022214"));
					startActivityForResult(intent, 50);
					return;

				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					return;
				}
			}
		};
		DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialoginterface)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(com.mivorio.dev842139.app1022214.R.string.write_settings_permission_request), onclicklistener, oncancellistener);
	}

	/**
	 * Asks the manager to load the saved playlist file with the given maximum age; onCreate passes
	 * 0 when restoring track info. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager.action.LOAD", null, this, Audio583473_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app1022214.PlaylistManager.extra.FILENAME", "Audio583473_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app1022214.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void handleStoragePermission(int requestCode, int trackIndex)
	{
		// Second step after the write-settings check. The request is stored first so the
		// permission result can find the track.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says an explanation is due, a confirm dialog comes first and only
			// its positive button requests the permission; otherwise the request goes out at once.
			// Either way the result continues in onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(com.mivorio.dev842139.app1022214.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialoginterface, int i)
					{
						switch (i)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio583473.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							return;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialoginterface)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// Permission already granted: the sound is set now and the pending request cleared.
		switch (requestCode)
		{
		case 1:
			setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void startRefreshSpinner()
	{
		boolean pending;
		// Without a menu item yet, startProgressWhenReady records the request so
		// onCreateOptionsMenu starts the spinner later.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else
		{
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and a ringtone has phone service; the first failure shows a
	 * toast. Otherwise the track, playlist folder and RingtoneManager type are sent to
	 * SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int soundType)
	{
		if (!isExternalStorageMounted())
		{
			// getSoundTypeName throws for any other type; the callers pass only the three
			// RingtoneManager types.
			Toast.makeText(this, getString(com.mivorio.dev842139.app1022214.R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this, com.mivorio.dev842139.app1022214.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem track;
		if (playlist.isValidIndex(trackIndex))
		{
			track = playlist.getItem(trackIndex);
		} else
		{
			track = null;
		}
		if (track == null)
		{
			Toast.makeText(this, com.mivorio.dev842139.app1022214.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (track.type.isLiveStream())
		{
			Toast.makeText(this, getString(com.mivorio.dev842139.app1022214.R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, com.mivorio.dev842139.app1022214.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev842139.app1022214.SetRingtoneService.AUDIO_ITEM", track);
		intent.putExtra("com.mivorio.dev842139.app1022214.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev842139.app1022214.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	private boolean isPlayingThisPlaylist()
	{
		// The check receivers and controls use to decide whether the service's state belongs to
		// this screen.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void startBlinking()
	{
		if (blinkController != null)
		{
			blinkController.startBlinking();
		}
	}

	private void stopBlink()
	{
		// Blinking is stopped only once the time view has been found; the view is then forced
		// visible so a stop in the hidden phase does not leave it blank.
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(com.mivorio.dev842139.app1022214.R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * True only for a non-empty file name that exists in the cache directory; false while the
	 * cache service is unbound.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current
	 * track selected when the service is already playing the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.verifyState();
				// When the service holds a different instance of the same playlist, the current
				// index is carried over: the service playlist's own index if its item matches the
				// service's current item, otherwise a search in the new list by item, then by uri.
				// Example: service index -1 and the item found at 2 select 2.
				if (!servicePlaylist.isSameObject(playlist))
				{
					// A different playlist in the service is left alone and nothing is handed
					// over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else
						{
							index = -1;
						}
					}
					// An index not found (-1) leaves the new list's own selection as it was.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Whenever the service has a playlist, the new list takes the service's playback
				// state.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	private void savePlaylist()
	{
		// The playlist is published to the manager before the save request is sent.
		Intent intent = new Intent("com.mivorio.dev842139.app1022214.Audio583473.PlaylistManager.action.SAVE", null, this, Audio583473_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app1022214.PlaylistManager.extra.FILENAME", "Audio583473_playlist.json");
		Audio583473_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void restoreListPosition()
	{
		// The list position lives in this activity's own preferences, apart from the repeat and
		// shuffle modes in getPrefs().
		SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
		if (sharedpreferences != null)
		{
			// 0 when no position was ever saved.
			int i = sharedpreferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(i);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, which is
	 * stored as 0. commit writes synchronously.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}
			SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
			if (sharedpreferences != null)
			{
				SharedPreferences.Editor editor = sharedpreferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						// Player state and current track are stored too; the index may be -1 when
						// nothing is selected.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 there is no runtime write-settings permission, so it counts as
		// granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true;
		} else
		{
			return Settings.System.canWrite(this);
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
	{
		// Both buttons share one listener, which tells them apart by its which argument;
		// dismissing with back goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
	}

	private boolean isDifferentFromLastHtml(String uri)
	{
		// False for a null uri as well.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void fillTrackInfo(AudioItem track, ServerResponse response)
	{
		String shoutcastText;
		// The empty response is compared by reference. With real data the title gets the server's
		// song title as a second paragraph, and the stream section lists status, listeners, peak,
		// maximum and bitrate on separate lines.
		if (response != null && response != ServerResponse.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = response.getSongTitle().length() > 0
					? track.title + lineSeparator + lineSeparator + response.getSongTitle()
					: track.title;
			// A non-zero serverStatus shows as online.
			shoutcastText = getString(response.serverStatus != 0
					? com.mivorio.dev842139.app1022214.R.string.metadata_status_online
					: com.mivorio.dev842139.app1022214.R.string.metadata_status_offline) + lineSeparator
					+ getString(com.mivorio.dev842139.app1022214.R.string.metadata_current_listeners,
							Integer.valueOf(response.currentListeners), Integer.valueOf(response.uniqueListeners)) + lineSeparator
					+ getString(com.mivorio.dev842139.app1022214.R.string.metadata_peak_listeners,
							Integer.valueOf(response.peakListeners)) + lineSeparator
					+ getString(com.mivorio.dev842139.app1022214.R.string.metadata_max_listeners,
							Integer.valueOf(response.maxListeners)) + lineSeparator
					+ getString(com.mivorio.dev842139.app1022214.R.string.metadata_bitrate,
							Integer.valueOf(response.bitrate));
		} else
		{
			trackInfoTitle = track.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always cleared for stream info.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	void showTrackInfo(final AudioItem track, final ServerResponse response)
	{
		// Used for live streams. The pending state is cleared at once and the switch from the wait
		// dialog to the info dialog is posted to the main thread.
		pendingTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					fillTrackInfo(track, response);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(track.uri);
				}
			});
		}
	}

	private void showToast(String s)
	{
		// One Toast is reused so a quick series of mode changes replaces the message rather than
		// queueing; null or empty text, as menu entries pass, shows nothing.
		if (s != null && s.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored preference wins; the playlist, the service and finally OFF are used only when
		// loadRepeatModePref returns null.
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			} else
			if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			} else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imagebutton = (ImageButton) findViewById(com.mivorio.dev842139.app1022214.R.id.indicator_shuffle);
		if (imagebutton != null)
		{
			int color;
			// SEQUENTIAL shows the plain icon in the normal tint, SHUFFLE keeps the current
			// drawable in the highlight colour.
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				imagebutton.setImageDrawable(getResources().getDrawable(com.mivorio.dev842139.app1022214.R.drawable.ic_shuffle_black_24dp));
				color = iconTint;
				break;

			case SHUFFLE:
				color = highlightColor;
				break;

			default:
				imagebutton.setImageDrawable(getResources().getDrawable(com.mivorio.dev842139.app1022214.R.drawable.ic_shuffle_black_24dp));
				imagebutton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void applyTheme(int i)
	{
		// -1 means no colour was given, so it is read from the toolbar theme; if the theme
		// attribute is missing highlightColor keeps its old value. iconTint is then derived from
		// the toolbar theme and highlightColor.
		if (i == -1)
		{
			int themeRes = ThemeUtils.resolveResourceId(this, com.mivorio.dev842139.app1022214.R.attr.toolbar_theme);
			if (themeRes != 0)
			{
				i = ThemeUtils.getToolbarTextColor(ThemeUtils.createThemedContext(this, themeRes));
				highlightColor = i;
			}
		} else
		{
			highlightColor = i;
		}
		iconTint = highlightColor;
		int j = ThemeUtils.resolveResourceId(this, com.mivorio.dev842139.app1022214.R.attr.toolbar_theme);
		if (j != 0)
		{
			iconTint = ThemeUtils.getToolbarIconColor(ThemeUtils.createThemedContext(this, j), highlightColor);
		}
		// Transport buttons and time and title texts take highlightColor; the shuffle and repeat
		// indicators take iconTint.
		ImageView imageview = (ImageView) findViewById(com.mivorio.dev842139.app1022214.R.id.play);
		if (imageview != null)
		{
			imageview.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageview1 = (ImageView) findViewById(com.mivorio.dev842139.app1022214.R.id.pause);
		if (imageview1 != null)
		{
			imageview1.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textview = (TextView) findViewById(com.mivorio.dev842139.app1022214.R.id.track_title);
		if (textview != null)
		{
			textview.setTextColor(highlightColor);
		}
		TextView textview1 = (TextView) findViewById(com.mivorio.dev842139.app1022214.R.id.time_current);
		if (textview1 != null)
		{
			textview1.setTextColor(highlightColor);
		}
		ImageView imageview2 = (ImageView) findViewById(com.mivorio.dev842139.app1022214.R.id.prev);
		if (imageview2 != null)
		{
			imageview2.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageview3 = (ImageView) findViewById(com.mivorio.dev842139.app1022214.R.id.next);
		if (imageview3 != null)
		{
			imageview3.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageview4 = (ImageView) findViewById(com.mivorio.dev842139.app1022214.R.id.indicator_shuffle);
		if (imageview4 != null)
		{
			imageview4.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageview5 = (ImageView) findViewById(com.mivorio.dev842139.app1022214.R.id.indicator_repeat);
		if (imageview5 != null)
		{
			imageview5.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textview2 = (TextView) findViewById(com.mivorio.dev842139.app1022214.R.id.time_total);
		if (textview2 != null)
		{
			textview2.setTextColor(highlightColor);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageview = (ImageView) findViewById(com.mivorio.dev842139.app1022214.R.id.indicator_repeat);
		if (imageview != null)
		{
			int color;
			// OFF uses the plain icon in the normal tint, ONE_TRACK the repeat-one icon and
			// ALL_TRACKS the plain icon, both in the highlight colour.
			switch (repeatMode)
			{
			case OFF:
				imageview.setImageDrawable(getResources().getDrawable(com.mivorio.dev842139.app1022214.R.drawable.ic_repeat_black_24dp));
				color = iconTint;
				break;

			case ONE_TRACK:
				imageview.setImageDrawable(getResources().getDrawable(com.mivorio.dev842139.app1022214.R.drawable.ic_repeat_one_black_24dp));
				color = highlightColor;
				break;

			case ALL_TRACKS:
				imageview.setImageDrawable(getResources().getDrawable(com.mivorio.dev842139.app1022214.R.drawable.ic_repeat_black_24dp));
				imageview.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev842139.app1022214.R.attr.colorPrimary));
				color = highlightColor;
				break;

			default:
				imageview.setImageDrawable(getResources().getDrawable(com.mivorio.dev842139.app1022214.R.drawable.ic_repeat_black_24dp));
				imageview.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextmenu, int i)
	{
		// Every entry uses the row index as item id and a group id naming the action, which
		// onContextItemSelected reads back; only groups 6, 1, 2, 3 and 4 are added here.
		if (playlist != null && playlist.isValidIndex(i))
		{
			AudioItem audioitem = playlist.getItem(i);
			if (audioitem != null)
			{
				contextmenu.setHeaderTitle(audioitem.title);
				contextmenu.add(6, i, 0, com.mivorio.dev842139.app1022214.R.string.audio_context_menu_track_info);
			} else
			{
				contextmenu.setHeaderTitle(com.mivorio.dev842139.app1022214.R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService())
			{
				contextmenu.add(1, i, 0, com.mivorio.dev842139.app1022214.R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				contextmenu.add(2, i, 0, com.mivorio.dev842139.app1022214.R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				contextmenu.add(3, i, 0, com.mivorio.dev842139.app1022214.R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				contextmenu.add(4, i, 0, com.mivorio.dev842139.app1022214.R.string.audio_context_menu_share);
			}
		}
	}

	private void setCurrentTimeText(String s)
	{
		// The view is looked up on first use and kept.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(com.mivorio.dev842139.app1022214.R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}

	private String getSoundTypeName(int soundType)
	{
		int resId;
		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resId = com.mivorio.dev842139.app1022214.R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = com.mivorio.dev842139.app1022214.R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			resId = com.mivorio.dev842139.app1022214.R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
		}
		return getString(resId);
	}

	private void refreshPlayerUi()
	{
		// Always looked up again, since onStop nulls the field. On this playlist the bar is
		// enabled and a prepared service supplies duration, title, position and times; otherwise
		// the controls fall back to the idle no-track state and the list redraws.
		seekBar = (SeekBar) findViewById(com.mivorio.dev842139.app1022214.R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the shown one only when no title view is
					// cached, no title is set, or it shows the no-track text.
					if (titleView == null || statusText == null || statusText.equals(getString(com.mivorio.dev842139.app1022214.R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int i = audioService.getCurrentPosition();
					String s;
					if (i != -1)
					{
						seekBar.setProgress(i);
						s = TimeFormatter.format(i);
					} else
					{
						seekBar.setProgress(0);
						s = "0:00";
					}
					setCurrentTimeText(s);
					int j = audioService.getDuration();
					setTotalTimeText(j != -1 ? TimeFormatter.format(j) : "0:00");
					if (audioService.isPlaying())
					{
						// Starts the one-second progress loop; progressUpdater keeps it going
						// while playback continues.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser)
					{
						// Only user drags seek; changes made by code are ignored. The time label
						// follows the drag even when the service is not on this playlist.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(i);
							}
							setCurrentTimeText(TimeFormatter.format(i));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekbar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekbar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(com.mivorio.dev842139.app1022214.R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPauseButtons(boolean flag)
	{
		boolean flag1 = true;
		// Pause shows only when the caller reports playing and the service is on this playlist;
		// play shows otherwise, so one of the two is visible when both are found.
		if (!flag || !isPlayingThisPlaylist())
		{
			flag1 = false;
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(com.mivorio.dev842139.app1022214.R.id.play);
		}
		if (playButton != null)
		{
			if (flag1)
			{
				playButton.setVisibility(View.GONE);
			} else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(com.mivorio.dev842139.app1022214.R.id.pause);
		}
		if (pauseButton != null)
		{
			if (flag1)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTotalTimeText(String s)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(com.mivorio.dev842139.app1022214.R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(s);
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon, commits it so
	 * getRepeatMode returns it next time, and shows the toast text when there is one.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String s)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null)
		{
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		showToast(s);
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			} else
			if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			} else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.ShuffleMode loadShuffleModePref()
	{
		SharedPreferences sharedpreferences = getPrefs();
		// A missing key means SEQUENTIAL; a stored name that is not a ShuffleMode makes valueOf
		// throw.
		return sharedpreferences != null
				? Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String s)
	{
		// The local playlist is reshuffled on every switch to SHUFFLE.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist playlist1;
		if (audioService != null)
		{
			playlist1 = audioService.getPlaylist();
		} else
		{
			playlist1 = null;
		}
		if (playlist1 != null)
		{
			playlist1.shuffleMode = shuffleMode;
			// The service's playlist is reshuffled too, unless there is no local playlist to
			// compare with or hasSameOrder reports that it already matches the local one.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playlist1.hasSameOrder(playlist) : true))
			{
				playlist1.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null)
		{
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null)
			{
				// Committed so getShuffleMode returns this mode on the next call and on the next
				// visit.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		showToast(s);
	}

	private Playlist.RepeatMode loadRepeatModePref()
	{
		SharedPreferences sharedpreferences = getPrefs();
		// A missing key means OFF; a stored name that is not a RepeatMode makes valueOf throw.
		return sharedpreferences != null
				? Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			// The index is selected locally even when it cannot be played.
			playlist.setCurrentIndex(trackIndex);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		// Plays only when the adapter has an item at that index and the service exists; the
		// playlist is handed over and a play intent sent for that index.
		if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev842139.app1022214.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Cleared so the next title write looks the view up again.
			titleView = null;
			// If the service is not marked bound, the same intent binds it and the UI refresh
			// waits for onServiceConnected.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	private void setTrackTitle(String s)
	{
		// statusText is set even without a view, so it can be saved, restored and compared against
		// the no-track string.
		statusText = s;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(com.mivorio.dev842139.app1022214.R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(s);
		}
	}
}
