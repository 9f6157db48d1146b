/*
 * Drives AudioService through its start commands under Robolectric and checks the state, position
 * and error broadcasts it sends through LocalBroadcastManager. setUp makes every media source a
 * prepared 3000 ms track, records each broadcast as a short string in events, and hands the
 * service a three-track playlist of one asset and two web tracks. Tests start commands with send,
 * which idles the main looper so queued callbacks run before the assertions. They advance
 * simulated time with runFor, which lets the position ticks and the end-of-track handling fire,
 * and play clears the events after a start so only later broadcasts are compared.
 */
package com.mivorio.dev842139.app1022214;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Prefix shared by the service's action, broadcast and extra names; every full name in these
	 * tests is built by appending to it.
	 */
	private static final String P = "com.mivorio.dev842139.app1022214.";
	private static final String A = "http://localhost:1/a.wav", B = "http://localhost:1/b.wav";

	private final Context app = RuntimeEnvironment.getApplication();
	/** Every broadcast of the service, e.g. "Preparing", "TRACK_CHANGED", "POSITION 1000". */
	private final List<String> events = new ArrayList<>();
	/**
	 * Recreated by setUp for each test; playlist is the same object the service holds, so tests
	 * read its current index directly.
	 */
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp()
	{
		// every track lasts 3 s and is prepared at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The receiver listens for five broadcast actions of the service, all under the same
		// "broadcast." prefix.
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
		{
			filter.addAction(P + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The action's suffix picks the recorded form: the state name itself, "POSITION n"
				// or "ERROR message"; an action with no branch below adds nothing.
				String name = intent.getAction().substring((P + "broadcast.").length());
				if (name.equals("STATE_CHANGED"))
				{
					events.add(intent.getStringExtra(P + "extra.STATE"));
				} else
				if (name.equals("POSITION_CHANGED"))
				{
					// The default -2 makes a missing extra show as "POSITION -2", which differs
					// from the -1 the service reports once stopped.
					events.add("POSITION " + intent.getIntExtra(P + "extra.SEEK_POSITION", -2));
				} else
				if (name.equals("ERROR"))
				{
					events.add("ERROR " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
				}
			}
		}, filter);
		// The receiver is registered before the service is built, so any broadcast sent while the
		// service is created is recorded as well.
		service = Robolectric.buildService(AudioService.class).create().get();
		// Titles come from the part after the last slash, so the web tracks are titled "a.wav" and
		// "b.wav", which the error messages in unplayableTrackEndsInError quote.
		playlist = playlist(new String[] {"Audio583473_silence.wav", A, B}, "asset", "web", "web");
		service.setPlaylist(playlist);
	}

	/**
	 * Builds a playlist through PlaylistExpander with null descriptions; types pair with files by
	 * index.
	 */
	private static Playlist playlist(String[] files, String... types)
	{
		String[] titles = new String[files.length];
		for (int i = 0; i < files.length; i++)
		{
			titles[i] = files[i].substring(files[i].lastIndexOf('/') + 1);
		}
		return new Playlist.PlaylistExpander("test", "Test").addTracks(files, titles, new String[files.length], types).build();
	}

	private void send(String action, int trackIndex)
	{
		Intent intent = new Intent(P + "audio.action." + action);
		// A negative index leaves the TRACK_INDEX extra out, as PAUSE, STOP, NEXT and PREVIOUS are
		// sent with -1.
		if (trackIndex >= 0)
		{
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		}
		service.onStartCommand(intent, 0, 1);
		// Runs the callbacks the command posted, such as the immediate preparation, so the service
		// has settled when send returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(int trackIndex)
	{
		send("PLAY", trackIndex);
		events.clear();
	}

	private static void runFor(long millis)
	{
		// Advances the main looper's clock by millis and runs every callback due in that span,
		// which is how ticks and the 3000 ms track end are reached.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playPauseResumeStopAndPositionBroadcasts()
	{
		send("PLAY", 0);
		assertEquals(Arrays.asList("Preparing", "Playing"), events);
		assertEquals("Audio583473_silence.wav", service.getNowPlayingText());
		assertEquals(3000, service.getDuration());
		events.clear();
		runFor(1000);
		// one tick a second, at about 1 s into the track
		assertEquals(1, events.size());
		// The prefix accepts a tick at or a little past 1000 ms, such as "POSITION 1000" or
		// "POSITION 1050".
		assertTrue(events.get(0).startsWith("POSITION 10"));
		send("PAUSE", -1);
		// PLAY on the paused current track resumes it: the events show only "Playing", with no new
		// "Preparing".
		send("PLAY", 0);
		assertTrue(service.isPlaying());
		send("STOP", -1);
		// Ticks can fall between pause, resume and stop, so they are dropped before the state
		// sequence is compared.
		events.removeIf(event -> event.startsWith("POSITION"));
		assertEquals(Arrays.asList("Paused", "Playing", "Stopped"), events);
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void endedTrackMovesOnAsTheRepeatModeSays()
	{
		play(2);
		// 3100 ms passes the 3000 ms end of the last track; with the default repeat mode playback
		// stops and the playlist stays on index 2.
		runFor(3100);
		assertEquals("Stopped", events.get(events.size() - 1));
		assertEquals(2, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(2);
		// ALL_TRACKS wraps from the last index 2 to 0 and starts the first track.
		runFor(3100);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(1);
		// Under ONE_TRACK the ended track is prepared again, so the last two events are Preparing
		// and Playing while the index stays 1.
		runFor(3100);
		assertEquals(Arrays.asList("Preparing", "Playing"), events.subList(events.size() - 2, events.size()));
		assertEquals(1, playlist.getCurrentIndex());
		// a manual next leaves the repeated track
		send("NEXT", -1);
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void previousAndNextStopAtTheEndsUnlessRepeatingAll()
	{
		play(0);
		send("PREVIOUS", -1);
		send("NEXT", -1);
		send("NEXT", -1);
		send("NEXT", -1);
		assertEquals(B, service.getCurrentItem().uri);
		assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), events);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("NEXT", -1);
		assertEquals(0, playlist.getCurrentIndex());
		send("PREVIOUS", -1);
		assertEquals(2, playlist.getCurrentIndex());
		// stopped, the service only moves the current track
		send("STOP", -1);
		events.clear();
		send("NEXT", -1);
		assertEquals(Arrays.asList("Stopped"), events);
		assertEquals("Audio583473_silence.wav", service.getNowPlayingText());
	}

	@Test
	public void unplayableTrackEndsInError()
	{
		ShadowMediaPlayer.addException(DataSource.toDataSource(A), new IOException("gone"));
		play(0);
		send("PLAY", 1);
		assertEquals(Arrays.asList("Preparing", "Stopped", "ERROR Unable to play a.wav"), events);

		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(3000, 0);
		broken.scheduleErrorAtOffset(500, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), broken);
		play(2);
		runFor(600);
		assertEquals(Arrays.asList("Stopped", "ERROR Unable to play b.wav"), events);
	}

	@Test
	public void downloadedTrackWaitsForItsPlaylistAndReloadsKeepTheTrack() throws Exception
	{
		service.setPlaylist(null);
		Intent load = Audio583473_PlaylistManager.createLoadIntent(app, "Audio583473_playlist.json");
		Intent intent = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
		intent.putExtra(P + "extra.TRACK_INDEX", 1);
		intent.putExtra(P + "extra.PLAYLIST_ID", "test");
		intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
		service.onStartCommand(intent, 0, 1);
		assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		assertTrue(service.isStopped());
		// the manager's worker thread hands the loaded playlist over
		AudioService.onPlaylistLoaded(playlist);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPlaying());
		assertEquals(A, service.getCurrentItem().uri);

		Playlist reloaded = playlist(new String[] {B, A}, "web", "web");
		AudioService.onPlaylistLoaded(reloaded);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(reloaded, service.getPlaylist());
		assertEquals(1, reloaded.getCurrentIndex());
		assertTrue(service.isPlaying());
	}
}
