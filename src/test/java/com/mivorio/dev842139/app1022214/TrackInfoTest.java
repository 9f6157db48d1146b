/*
 * Checks how track info reaches the screen. TrackDataSource fetches a stream's SHOUTCAST status
 * page and calls its listener with onError, onResponse or both, and its static parser turns the
 * page body into a ServerResponse. AssetTrackInfoTask reads an asset's tags into a four-value
 * callback. One test runs the whole screen against StubStreamServer, and the others call these
 * classes directly; results from background tasks are gathered into lists and waited for with
 * Host.await.
 */
package com.mivorio.dev842139.app1022214;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubStreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	@Test
	public void liveStreamInfoShowsTheServerFigures() throws Exception
	{
		StubStreamServer server = StubStreamServer.start(18080);
		// Holding this connection open makes the server count one listener from one address, which
		// gives the figures expected below.
		try (InputStream listener = new URL("http://localhost:18080/stream").openStream())
		{
			// Another client listens to the stream while the screen asks for its info.
			listener.read();
			Host host = new Host();
			host.service(AudioService.class);
			final Audio583473 activity = Robolectric.buildActivity(Audio583473.class).setup().get();
			// The row exists only once the playlist has loaded and the recycler has bound it.
			assertTrue(host.await(() -> row(activity, "Live stream") != null, 15000));
			row(activity, "Live stream").performLongClick();
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(menu.getListView()).performItemClick(0);
			assertTrue(host.await(() -> activity.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing()
					&& ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null, 15000));
			Dialog info = ShadowDialog.getLatestDialog();
			String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
			// The title is checked only at its ends; the server plays the first song during its
			// first minute, and the test stays within it.
			assertTrue(title, title.startsWith("Live stream") && title.endsWith("Stub Artist - First Song"));
			// \R splits on any line break; the second line joins the current and unique listener
			// counts.
			assertEquals(Arrays.asList("Server online", "Listeners: 1 (1 unique)", "Peak listeners: 1", "Max listeners: 32",
					"Bitrate: 128 kbps"),
					Arrays.asList(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().split("\\R")));
		} finally
		{
			server.stop();
		}
	}

	@Test
	public void statusPageParser()
	{
		// Only the first six commas split the body, so the title keeps its own comma; the head
		// before the body is ignored.
		ServerResponse response = TrackDataSource.parseStatusPage(
				"<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,7,32,2,128,Band - Song, live</body></html>");
		assertEquals(Arrays.asList(3, 1, 7, 32, 2, 128), Arrays.asList(response.currentListeners, response.serverStatus,
				response.peakListeners, response.maxListeners, response.uniqueListeners, response.bitrate));
		assertEquals("Band - Song, live", response.getSongTitle());
		// Six fields only, a word where a number belongs, or no figures at all: each gives null.
		assertNull(TrackDataSource.parseStatusPage("<html><body>3,1,7,32,2,128</body></html>"));
		assertNull(TrackDataSource.parseStatusPage("<html><body>3,1,seven,32,2,128,Song</body></html>"));
		assertNull(TrackDataSource.parseStatusPage("<html><head><title>Not found</title></head></html>"));
	}

	@Test
	public void failedStatusPageReportsTheStreamThenAnEmptyResponse() throws Exception
	{
		// Binding port 0 and closing the socket at once gives a port that nothing listens on, so
		// the connection is refused.
		int port;
		try (ServerSocket closed = new ServerSocket(0))
		{
			port = closed.getLocalPort();
		}
		String down = "http://localhost:" + port + "/stream";
		// A refused connection gives code -1 with the stream URI, followed by the shared empty
		// response.
		assertEquals(Arrays.asList(down + " -1", "empty"), lookUp(down));

		// Answers every path, /7.html included, with a page that holds no figures, so the fetch
		// works but parsing fails with -3.
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/", exchange -> {
			byte[] page = "<html><body>Welcome</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		other.start();
		try
		{
			String stream = "http://localhost:" + other.getAddress().getPort() + "/stream";
			assertEquals(Arrays.asList(stream + " -3", "empty"), lookUp(stream));
		} finally
		{
			other.stop(0);
		}
	}

	@Test
	public void assetTagLookup() throws Exception
	{
		// The retriever's shadow knows an asset by its offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		Host host = new Host();
		AssetFileDescriptor asset = host.app.getAssets().openFd("Audio583473_silence.wav");
		// Built from the asset's offset and length, so through the transform above it matches the
		// asset the task is given.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Quiet");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		final List<String> tags = new ArrayList<>();
		new AssetTrackInfoTask((title, artist, album, year) -> tags.addAll(Arrays.asList(title, artist, album, year)))
				.execute(host.app.getAssets().openFd("Audio583473_silence.wav"));
		assertTrue(host.await(() -> !tags.isEmpty(), 15000));
		// Tags that were never set come back null, in the order title, artist, album, year.
		assertEquals(Arrays.asList("Quiet", null, null, "2001"), tags);
	}

	/**
	 * Searches only the rows attached to the recycler now, and returns null when none has that
	 * title.
	 */
	private static View row(Audio583473 activity, String title)
	{
		for (int i = 0; i < activity.recyclerView.getChildCount(); i++)
		{
			View row = activity.recyclerView.getChildAt(i);
			if (title.equals(((TextView) row.findViewById(R.id.row_title)).getText().toString()))
			{
				return row;
			}
		}
		return null;
	}

	/**
	 * Waits for two calls but returns after 15 s even if fewer came, so a short list shows in the
	 * assert; the empty response is matched by identity.
	 */
	private static List<String> lookUp(String uri) throws Exception
	{
		final List<String> calls = new ArrayList<>();
		new TrackDataSource(new TrackDataSource.ResponseListener()
		{
			@Override
			public void onResponse(ServerResponse response)
			{
				calls.add(response == ServerResponse.empty() ? "empty" : response.getSongTitle());
			}

			@Override
			public void onError(String streamUri, int code)
			{
				calls.add(streamUri + " " + code);
			}
		}).execute(uri);
		new Host().await(() -> calls.size() == 2, 15000);
		return calls;
	}
}
