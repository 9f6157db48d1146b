/*
 * Exercises the audio cache end to end. AudioCacheService and AudioCacheLoader are started with
 * intents, their local broadcasts are collected in received, and each test polls that list for the
 * one it expects. setUp starts the stub server on a free port and registers one receiver for every
 * cache and loader action. tearDown destroys the services the tests made, clears the a.dat
 * registry entry and stops the server. AudioCacheMap is also tested directly for file naming, its
 * size limit and merging.
 */
package com.mivorio.dev842139.app1022214;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubStreamServer;

/**
 * The audio cache driven as Audio583473 drives it: AudioCacheService's intents and calls, with its
 * workers started as the host starts them and the stub server on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	private static final String P = "com.mivorio.dev842139.app1022214.";
	private static final String FROM_URI = P + "extra.FROM_URI", TO_PATH = P + "extra.TO_PATH", FILENAME = P + "extra.FILENAME";

	private final Host host = new Host();
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Every service a test creates is kept here so that tearDown can destroy it, even after an
	 * assertion fails halfway through.
	 */
	private final List<AudioCacheService> services = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts are appended in arrival order, which the download test uses to check that
			// DOWNLOADING comes before DOWNLOADED.
			received.add(intent);
		}
	};
	private StubStreamServer server;
	private String base;

	@Before
	public void setUp() throws Exception
	{
		int port;
		// Binding port 0 lets the system pick a free port. The socket is closed again so that the
		// stub server can bind that port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		server = StubStreamServer.start(port);
		base = "http://localhost:" + port;
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"LOADED", "SAVED", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "ALREADY_IN_CACHE"})
		{
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		filter.addAction(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		filter.addAction(P + "AudioCacheLoader.broadcast.ERROR");
		// An intent matches only if all of its categories are in the filter, so adding the default
		// category also admits broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown()
	{
		// The broadcast manager and the cache registry outlive the test.
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
		for (AudioCacheService service : services)
		{
			service.onDestroy();
		}
		// Unregisters any map kept under a.dat, so the next test starts without one.
		AudioCacheService.registerCache("a.dat", null);
		// server is null when a test has already stopped it.
		if (server != null)
		{
			server.stop();
		}
	}

	private AudioCacheService cacheService(Host host)
	{
		AudioCacheService service = host.service(AudioCacheService.class);
		services.add(service);
		return service;
	}

	private Intent download(String uri)
	{
		return new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class).putExtra(FROM_URI, uri);
	}

	private Intent await(Host host, String action) throws Exception
	{
		assertTrue(action, host.await(() -> find(action) != null, 10000));
		return find(action);
	}

	private Intent find(String action)
	{
		for (Intent intent : received)
		{
			// Matching by suffix returns the earliest intent whose action ends with it. Tests
			// therefore pass "AudioCache.broadcast.ERROR" rather than "ERROR", which would also
			// match the loader's error.
			if (intent.getAction().endsWith(action))
			{
				return intent;
			}
		}
		return null;
	}

	@Test
	public void downloadsTheWebTrackAndDeletesIt() throws Exception
	{
		AudioCacheService service = cacheService(host);
		String uri = base + "/audio/track2.wav";
		// The autoplay intent is a broadcast PendingIntent, and its action test.PLAY is what the
		// test checks for once the download is done.
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), 0);
		host.app.startService(download(uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
		File file = new File(await(host, "AudioCache.broadcast.DOWNLOADED").getStringExtra(TO_PATH));
		assertTrue(received.indexOf(find("AudioCache.broadcast.DOWNLOADING")) < received.indexOf(find("AudioCache.broadcast.DOWNLOADED")));
		// The cached file sits under the cache directory at the URI's path, /audio/track2.wav.
		assertEquals(new File(host.app.getCacheDir(), "audio/track2.wav"), file);
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/audio/track2.wav")), Files.readAllBytes(file.toPath()));
		assertTrue(service.getCacheItem(uri).downloaded);
		// Local broadcasts do not go through the application context, so the first broadcast it
		// records is the one the autoplay PendingIntent sent.
		assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

		// A second download of the same URI is answered from the cache with the same path.
		host.app.startService(download(uri));
		assertEquals(file.getPath(), await(host, "ALREADY_IN_CACHE").getStringExtra(TO_PATH));
		// No download starts, so the service does not go back to the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());

		host.app.startService(new Intent(P + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class).putExtra(FROM_URI, uri));
		assertEquals(file.getPath(), await(host, "DELETED").getStringExtra(TO_PATH));
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
	}

	@Test
	public void savesTheCacheFileLoadsItInAFreshServiceAndMergesAnother() throws Exception
	{
		AudioCacheService service = cacheService(host);
		String uri = base + "/audio/track2.wav", other = base + "/audio/episode1.wav";
		// The entries are set by hand, including a progress of 42, so that the saved and reloaded
		// values can be compared field by field.
		service.setCacheFile("a.dat");
		service.setCached(uri, true);
		service.setStatus(uri, CacheItem.Status.DOWNLOADED);
		service.setProgress(uri, 42);
		host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class).putExtra(FILENAME, "a.dat"));
		await(host, "AudioCache.broadcast.SAVED");
		// Together with the registry being cleared below, this leaves the file as the only source
		// of the reloaded entry.
		service.onDestroy();

		// A fresh process: no map registered, a new service that Audio583473 binds and points at the file.
		AudioCacheService.registerCache("a.dat", null);
		received.clear();
		// A second Host stands for the new process, and its waits poll the same received list.
		Host fresh = new Host();
		AudioCacheService loaded = cacheService(fresh);
		loaded.setCacheFile("a.dat");
		// Pointing the new service at a.dat makes it load the file, which is answered by LOADED
		// with the file name.
		assertEquals("a.dat", await(fresh, "AudioCache.broadcast.LOADED").getStringExtra(FILENAME));
		CacheItem item = loaded.getCacheItem(uri);
		assertTrue(item.downloaded);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertEquals(42, item.progress);

		File shared = host.app.getFileStreamPath("audio_cache.dat");
		// The shared file is a JSON array with the fields a cache entry is saved with.
		Files.write(shared.toPath(), ("[{\"uri\":\"" + other + "\",\"fileName\":\"episode1.wav\",\"downloaded\":true,\"status\":\"DOWNLOADED\",\"progress\":0}]").getBytes());
		received.clear();
		loaded.mergeCache("audio_cache.dat");
		await(fresh, "AudioCache.broadcast.LOADED");
		assertTrue(loaded.isCached(other));
		assertTrue(loaded.isCached(uri));
		// The merged file is deleted once its entries have been taken over.
		assertTrue(fresh.await(() -> !shared.exists(), 5000));
	}

	@Test
	public void mapNamesFilesKeepsItsSizeAndMerges() throws Exception
	{
		// cacheRoot is static, so it is set before the map builds any paths under the cache
		// directory.
		AudioCacheMap.cacheRoot = host.app.getCacheDir();
		List<String> deleted = new ArrayList<>();
		// Capacity 2, with a listener that records each evicted URI and its success flag.
		AudioCacheMap map = new AudioCacheMap(2, (fromUri, path, success) -> deleted.add(fromUri + " " + success));
		String a = "http://h/music/song.mp3?id=1";
		// The query is left out of the file name: ".../song.mp3?id=1" gives "song.mp3".
		assertEquals("song.mp3", map.generateFilename(a));
		map.setFilename(a, "song.mp3");
		map.setCached(a, true);
		File file = new File(map.getPath(a));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		// Once song.mp3 is taken, another URI with the same last segment gets "-1" before the
		// extension.
		assertEquals("song-1.mp3", map.generateFilename("http://other/song.mp3"));

		// A third entry drops the oldest, and its downloaded file goes with it.
		map.setStatus("http://h/2", CacheItem.Status.QUEUED);
		map.setStatus("http://h/3", CacheItem.Status.QUEUED);
		assertFalse(map.contains(a));
		// The deletion is reported through the listener, which the test waits for before reading
		// the list.
		assertTrue(host.await(() -> !deleted.isEmpty(), 5000));
		assertEquals("[" + a + " true]", deleted.toString());
		assertFalse(file.exists());

		// The other map's entry wins, unless only this one has its file downloaded.
		AudioCacheMap other = new AudioCacheMap(2, null);
		// ERROR in the other map replaces this map's QUEUED for h/2.
		other.setStatus("http://h/2", CacheItem.Status.ERROR);
		map.setCached("http://h/3", true);
		other.setStatus("http://h/3", CacheItem.Status.NONE);
		map.merge(other);
		assertEquals(CacheItem.Status.ERROR, map.getStatus("http://h/2"));
		assertTrue(map.isCached("http://h/3"));
	}

	@Test
	public void loaderReportsAMissingAndACorruptFile() throws Exception
	{
		host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(FILENAME, "missing.dat"));
		assertEquals("missing.dat", await(host, "AudioCacheLoader.broadcast.FILE_NOT_FOUND").getStringExtra(FILENAME));
		// A truncated JSON array that the loader cannot parse.
		Files.write(host.app.getFileStreamPath("a.dat").toPath(), "[{\"uri\":".getBytes());
		host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(FILENAME, "a.dat"));
		assertEquals("a.dat", await(host, "AudioCacheLoader.broadcast.ERROR").getStringExtra(FILENAME));
		// A failed load registers no cache under that name.
		assertNull(AudioCacheService.findCache("a.dat"));
	}

	@Test
	public void refusesAnHtmlAnswerAndReportsAServerThatIsDown() throws Exception
	{
		AudioCacheService service = cacheService(host);
		String page = base + "/7.html";
		host.app.startService(download(page));
		// The stub serves /7.html as an HTML page, and the download refuses it by its text/html
		// type. The FILE extra carries the message.
		assertEquals("Unacceptable MIME type: text/html", await(host, "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
		// No partial file is left at the path the entry would have used.
		assertFalse(new File(service.getPath(page)).exists());

		// Setting server to null keeps tearDown from stopping it a second time.
		server.stop();
		server = null;
		// Cleared so that the earlier ERROR is not found again.
		received.clear();
		host.app.startService(download(base + "/audio/track2.wav"));
		// Only a non-empty message is checked, because the exact text depends on how the
		// connection fails.
		assertFalse(await(host, "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").isEmpty());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		AudioCacheService service = cacheService(host);
		String stream = base + "/stream";
		host.app.startService(download(stream));
		// The DOWNLOADING broadcast gives the path of the file being written before cancel is
		// called.
		File file = new File(await(host, "AudioCache.broadcast.DOWNLOADING").getStringExtra(TO_PATH));
		service.cancelDownload(stream);
		// The status is polled for up to ten seconds rather than read straight after the call.
		assertTrue(host.await(() -> service.getCacheItem(stream).status == CacheItem.Status.CANCELLED, 10000));
		// The partial file is removed, and the entry no longer counts as cached.
		assertFalse(file.exists());
		assertFalse(service.isCached(stream));
	}
}
