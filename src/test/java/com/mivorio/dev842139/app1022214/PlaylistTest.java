/*
 * Tests Playlist and the screens' playlist managers: the full load, expand and save cycle of the
 * audio screen against StubStreamServer on port 18080, a refresh, navigation under the repeat and
 * shuffle modes, the age check on saved files, every manager's handling of a file without
 * timestamp, podcast feed expansion from a local HttpServer and cancelling an expansion blocked on
 * a feed. The screen tests use Host to run the managers' started services and the main looper
 * until a condition holds. webTracks builds small playlists of web tracks for the pure Playlist
 * tests.
 */
package com.mivorio.dev842139.app1022214;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import stubserver.StubStreamServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void screenExpandsSavesAndReloadsThePlaylist() throws Exception
	{
		// Serves the URLs the audio screen's tracks name, such as audio/episode1.wav; the finally
		// block stops it so the port is free for later tests.
		StubStreamServer server = StubStreamServer.start(18080);
		try
		{
			Host host = new Host();
			host.service(AudioService.class);
			ActivityController<Audio583473> first = Robolectric.buildActivity(Audio583473.class).setup();
			// No saved file: LOAD ends NOT_FOUND, the screen asks for EXPAND, which saves.
			assertTrue(host.await(() -> Audio583473_PlaylistManager.readStatus(app) == LoadStatus.SAVED, 15000));
			Playlist expanded = Audio583473_PlaylistManager.getCurrentPlaylist();
			// The expansion yields five items: the live stream at index 2 and the feed's episodes
			// at 3 and 4.
			assertEquals(5, expanded.size());
			assertEquals("Live stream", expanded.getItem(2).title);
			assertEquals("Episode 2", expanded.getItem(4).title);
			assertEquals("http://localhost:18080/audio/episode1.wav", expanded.getItemUri(3));
			// The count reaches 5 only once the screen has received the playlist, so it is awaited
			// apart from the saved status.
			assertTrue(host.await(() -> ((RecyclerView) first.get().findViewById(R.id.recycler)).getAdapter().getItemCount() == 5, 5000));
			assertTrue(app.getFileStreamPath("Audio583473_playlist.json").exists());
			// Destroys the first screen so the second start behaves like a new launch.
			first.pause().stop().destroy();
			// Within a day a new start loads the saved file instead of expanding.
			host = new Host();
			host.service(AudioService.class);
			final Audio583473 second = Robolectric.buildActivity(Audio583473.class).setup().get();
			// The status turns FRESH just before the worker makes the loaded playlist current.
			assertTrue(host.await(() -> Audio583473_PlaylistManager.readStatus(app) == LoadStatus.FRESH
					&& !Audio583473_PlaylistManager.getCurrentPlaylist().isSameObject(expanded), 15000));
			Playlist loaded = Audio583473_PlaylistManager.getCurrentPlaylist();
			assertEquals("Episode 2", loaded.getItem(4).title);
			assertTrue(host.await(() -> ((RecyclerView) second.findViewById(R.id.recycler)).getAdapter().getItemCount() == 5, 5000));
		} finally
		{
			server.stop();
		}
	}

	@Test
	public void refreshExpandsTheFeedUnderTheSpinner() throws Exception
	{
		Host host = new Host();
		host.service(AudioService.class);
		Audio583473 activity = Robolectric.buildActivity(Audio583473.class).setup().get();
		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// The feed is not served at first, so the saved playlist has none of its episodes.
		assertTrue(host.await(() -> Audio583473_PlaylistManager.readStatus(app) == LoadStatus.SAVED
				&& list.getAdapter().getItemCount() == 3, 15000));
		final MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		// The spinner is collapsed once the first load has finished.
		assertFalse(refresh.isActionViewExpanded());
		StubStreamServer server = StubStreamServer.start(18080);
		try
		{
			// The click expands the spinner at once; its collapse marks the end of the expansion.
			shadowOf(activity).clickMenuItem(R.id.refresh);
			assertTrue(refresh.isActionViewExpanded());
			assertTrue(host.await(() -> !refresh.isActionViewExpanded(), 15000));
			assertEquals(5, list.getAdapter().getItemCount());
			assertEquals("Episode 2", Audio583473_PlaylistManager.getCurrentPlaylist().getItem(4).title);
		} finally
		{
			server.stop();
		}
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode()
	{
		Playlist p = webTracks(3);
		assertEquals(0, p.getCurrentIndex());
		// OFF stops at both ends and keeps the current track.
		assertEquals(-1, p.previous());
		assertEquals(1, p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.next(Playlist.AdvanceReason.END_OF_TRACK));
		// Under OFF a next past the last track returns -1 and leaves the current index on 2.
		assertEquals(-1, p.next(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(2, p.getCurrentIndex());
		// ONE_TRACK repeats a track that ended by itself; a manual next moves on.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.setCurrentIndex(1);
		assertEquals(1, p.next(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(2, p.next(Playlist.AdvanceReason.MANUAL));
		// From index 2 a manual next finds no track after it and does not wrap.
		assertEquals(-1, p.next(Playlist.AdvanceReason.MANUAL));
		// ALL_TRACKS wraps both ways.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// From index 2 the next wraps to 0, and from 0 the previous wraps back to 2.
		assertEquals(0, p.next(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(2, p.previous());
	}

	@Test
	public void shuffleModePlaysEveryTrackOnceStartingFromTheCurrentOne()
	{
		Playlist p = webTracks(5);
		p.setCurrentIndex(2);
		// As the screen does after a load: the mode is set, the order is made on the first move.
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		List<Integer> played = new ArrayList<>();
		// The shuffled order starts with the current index 2, so four nexts reach the other four
		// tracks.
		played.add(2);
		for (int i = 0; i < 4; i++)
		{
			played.add(p.next(Playlist.AdvanceReason.MANUAL));
		}
		// Five distinct indices mean every track came exactly once.
		assertEquals(5, new HashSet<>(played).size());
		assertEquals(-1, p.next(Playlist.AdvanceReason.MANUAL));
		// After the failed next the current track is still played[4], so previous walks back
		// through played[3] to played[0].
		for (int i = 3; i >= 0; i--)
		{
			assertEquals((int) played.get(i), p.previous());
		}
		// The shuffled order begins at 2, so it differs from the plain order 0 to 4 of a new
		// playlist.
		assertFalse(p.hasSameOrder(webTracks(5)));
	}

	@Test
	public void loadChecksTheAgeOfTheSavedPlaylist() throws Exception
	{
		new Playlist.PlaylistLoader(webTracks(2)).save(app, "age.json");
		long now = System.currentTimeMillis();
		long day = DateUtils.DAY_IN_MILLIS;
		// A file a minute old is within a day, loads FRESH and becomes the current playlist.
		assertEquals(LoadStatus.FRESH, load(now - 60000, day));
		assertEquals(2, Audio583473_PlaylistManager.getCurrentPlaylist().size());
		assertEquals(LoadStatus.STALE, load(now - 2 * day, day));
		// A timestamp an hour in the future counts as STALE as well.
		assertEquals(LoadStatus.STALE, load(now + 3600000, day));
		// A max age of 0 takes a file of any age.
		assertEquals(LoadStatus.FRESH, load(now - 30 * day, 0));
		app.deleteFile("age.json");
		// The file is gone, so it is not re-dated and the timestamp 0 goes unused; the load ends
		// NOT_FOUND.
		assertEquals(LoadStatus.NOT_FOUND, load(0, day));
	}

	/** Dates the saved file at timestamp (when it exists) and has the manager load it. */
	private LoadStatus load(long timestamp, long maxAge) throws Exception
	{
		File file = app.getFileStreamPath("age.json");
		if (file.exists())
		{
			JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			// Replaces only the timestamp field in the saved JSON.
			Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
		}
		Intent intent = Audio583473_PlaylistManager.createLoadIntent(app, "age.json");
		intent.putExtra(Audio583473_PlaylistManager.Extras.MAX_AGE_MILLISECS, maxAge);
		// Calling onHandleIntent directly runs the load on the test thread, so the status is
		// written before readStatus.
		Robolectric.buildService(Audio583473_PlaylistManager.class).create().get().onHandleIntent(intent);
		return Audio583473_PlaylistManager.readStatus(app);
	}

	@Test
	public void everyManagerFailsAFileWithoutTimestampAndHandsTheServiceTheExpandedPlaylist() throws Exception
	{
		// Extras share one prefix for all managers, while each manager's actions carry its
		// screen's name.
		final String p = "com.mivorio.dev842139.app1022214.", extra = p + "PlaylistManager.extra.";
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		// An empty JSON object has no timestamp, which each manager's LOAD reports as
		// ERROR_LOADING.
		Files.write(app.getFileStreamPath("bare.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
		for (String screen : new String[] {"Audio583466", "Audio583468", "Audio583472", "Audio583473", "Audio583476"})
		{
			Class<?> manager = Class.forName(p + screen + "_PlaylistManager");
			String action = p + screen + ".PlaylistManager.action.";
			handle(manager, new Intent(action + "LOAD").putExtra(extra + "FILENAME", "bare.json"));
			assertEquals(screen, LoadStatus.ERROR_LOADING,
					ReflectionHelpers.callStaticMethod(manager, "readStatus", ClassParameter.from(ContextWrapper.class, app)));
			// Screens left by earlier tests answer that failure at once, not during the expansion.
			shadowOf(Looper.getMainLooper()).idle();
			// The Audio583466 manager keeps its playlist in loadedPlaylist; the others use
			// currentPlaylist.
			String current = screen.equals("Audio583466") ? "loadedPlaylist" : "currentPlaylist";
			Playlist base = webTracks(1);
			service.setPlaylist(base);
			// The service and the manager start from the same base playlist, so the assertion
			// below passes only if EXPAND hands over its new playlist.
			ReflectionHelpers.setStaticField(manager, current, base);
			// Every manager expands the same Audio583473 resource arrays.
			handle(manager, new Intent(action + "EXPAND").putExtra(extra + "FILES_RES_ID", R.array.Audio583473_track_files)
					.putExtra(extra + "TITLES_RES_ID", R.array.Audio583473_track_titles)
					.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio583473_track_descriptions)
					.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio583473_track_types));
			Playlist expanded = ReflectionHelpers.getStaticField(manager, current);
			// The handover is posted to the main looper, so it reaches the service only after this
			// idle.
			shadowOf(Looper.getMainLooper()).idle();
			assertSame(screen, expanded, service.getPlaylist());
		}
	}

	/** Has a new instance of the manager handle the intent on this thread. */
	@SuppressWarnings("unchecked")
	private static void handle(Class<?> manager, Intent intent)
	{
		// Each call builds and creates a new instance, and the method is called by reflection.
		Service service = Robolectric.buildService((Class<? extends Service>) manager).create().get();
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
	}

	@Test
	public void podcastFeedBecomesItsEpisodesWithEnclosures() throws Exception
	{
		final byte[] rss = ("<rss><channel><title>Feed</title>"
				+ "<item><title>One</title><description>First</description><enclosure url=\"http://h/1.mp3\"/></item>"
				+ "<item><title>News</title><description>No audio</description></item>"
				+ "<item><title>Two</title><enclosure url=\"http://h/2.mp3\"/></item>"
				+ "</channel></rss>").getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system pick a free loopback port, read back below through getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/feed.xml", exchange -> {
			exchange.sendResponseHeaders(200, rss.length);
			exchange.getResponseBody().write(rss);
			exchange.close();
		});
		server.start();
		try
		{
			String feed = "http://localhost:" + server.getAddress().getPort() + "/feed.xml";
			// The second feed's server is down: it adds no episodes, the other tracks stay.
			String[] files = {"a.wav", feed, "http://localhost:1/down.xml"};
			Playlist p = new Playlist.PlaylistExpander("id", "title")
					.addTracks(files, files, files, new String[] {"asset", "podcast", "podcast"}).build();
			// Three items: the asset a.wav and the two episodes with enclosures; the item without
			// enclosure is skipped.
			assertEquals(3, p.size());
			AudioItem episode = p.getItem(1);
			assertEquals("http://h/1.mp3", episode.uri);
			assertEquals("One", episode.title);
			assertEquals("First", episode.description);
			assertTrue(episode.isDownloadable() && !episode.type.isLiveStream());
			assertEquals("http://h/2.mp3", p.getItemUri(2));
		} finally
		{
			server.stop(0);
		}
	}

	@Test
	public void cancelStopsAnExpansionWaitingForItsFeed() throws Exception
	{
		// The socket accepts a connection but never answers, so the feed request blocks.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try
		{
			final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
			final String[] files = {"http://localhost:" + silent.getLocalPort() + "/feed.xml", "a.wav"};
			Thread worker = new Thread(() -> expander.addTracks(files, files, files, new String[] {"podcast", "asset"}));
			worker.start();
			// The request has arrived and the feed is never answered.
			Socket client = silent.accept();
			// read blocks until the request's first byte arrives, so cancel comes only once the
			// worker is waiting for the answer.
			client.getInputStream().read();
			expander.cancel();
			worker.join(5000);
			assertFalse(worker.isAlive());
			assertTrue(expander.isCancelled() && !expander.isRunning());
			// The asset after the feed is not added either: cancel ends the whole addTracks call.
			assertEquals(0, expander.build().size());
			client.close();
		} finally
		{
			silent.close();
		}
	}

	private static Playlist webTracks(int n)
	{
		String[] files = new String[n];
		String[] types = new String[n];
		for (int i = 0; i < n; i++)
		{
			files[i] = "http://h/" + i + ".mp3";
			types[i] = "web";
		}
		return new Playlist.PlaylistExpander("p", "P").addTracks(files, files, files, types).build();
	}
}
