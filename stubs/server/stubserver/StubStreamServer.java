// Stand-in for the stream host that the sample data names (http://localhost:18080), which can't be
// had here.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * On loopback it serves the files under stubs/server/files (the sample web track, the podcast
 * feed and its episodes), streams audio on /stream as a SHOUTCAST v1 server would, and
 * answers that server's status page /7.html with its real figures: listeners connected to /stream
 * now, their peak, unique client addresses, the configured maximum and bitrate, and the title of
 * the song now on air.
 *
 * Alone: java stubs/server/stubserver/StubStreamServer.java [port] (from the project folder).
 * From a test: StubStreamServer server = StubStreamServer.start(port); ... server.stop();
 */
public final class StubStreamServer
{
	public static final int DEFAULT_PORT = 18080;

	private static final File FILES = new File("stubs/server/files");
	private static final String STREAMED_FILE = "audio/track2.wav";
	private static final int MAX_LISTENERS = 32;
	// kbit/s of the streamed WAV: 8000 samples of 16 bits a second, mono.
	private static final int BITRATE = 128;
	private static final String[] SONG_TITLES = {"Stub Artist - First Song", "Stub Artist - Second Song"};
	private static final long SONG_MILLIS = 60000;

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final long startedAt = System.currentTimeMillis();
	private final Set<String> uniqueListeners = new HashSet<>();
	private int currentListeners;
	private int peakListeners;

	private StubStreamServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/stream", exchange -> stream(exchange));
		server.createContext("/7.html", exchange -> status(exchange));
		server.createContext("/", exchange -> file(exchange));
		// /stream holds its thread for as long as the listener stays.
		server.setExecutor(executor);
		server.start();
	}

	public static StubStreamServer start(int port) throws IOException
	{
		return new StubStreamServer(port);
	}

	/**
	 * Closes the port and every connection, listeners on /stream included.
	 */
	public void stop()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("Stub stream server on http://localhost:" + port + "/ serving " + FILES.getAbsolutePath());
	}

	/**
	 * The streamed file's header once, with the lengths set to "unknown" as for a live stream,
	 * then its samples again and again in real time until the listener disconnects.
	 */
	private void stream(HttpExchange exchange) throws IOException
	{
		byte[] wav = Files.readAllBytes(new File(FILES, STREAMED_FILE).toPath());
		int data = indexOf(wav, "data".getBytes(StandardCharsets.US_ASCII)) + 8;
		byte[] header = Arrays.copyOf(wav, data);
		Arrays.fill(header, 4, 8, (byte) 0xff);
		Arrays.fill(header, data - 4, data, (byte) 0xff);
		if (!connected(exchange.getRemoteAddress().getAddress().getHostAddress()))
		{
			// A full SHOUTCAST server turns the listener away.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_UNAVAILABLE, -1);
			exchange.close();
			return;
		}
		try (OutputStream out = exchange.getResponseBody())
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.getResponseHeaders().set("icy-name", "Stub stream");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			// Sends an HTTP/1.1 status line and never puts titles into the audio, whereas a
			// SHOUTCAST v1 server answers with ICY 200 OK and sends metadata when the client asks
			// for it with Icy-MetaData.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
			out.write(header);
			long millisPerPass = (wav.length - data) * 8L / BITRATE;
			while (true)
			{
				out.write(wav, data, wav.length - data);
				out.flush();
				Thread.sleep(millisPerPass);
			}
		}
		catch (IOException | InterruptedException gone)
		{
			// The listener disconnected, or the server stops.
		}
		finally
		{
			disconnected();
		}
	}

	private synchronized boolean connected(String address)
	{
		if (currentListeners >= MAX_LISTENERS)
		{
			return false;
		}
		currentListeners++;
		peakListeners = Math.max(peakListeners, currentListeners);
		uniqueListeners.add(address);
		return true;
	}

	private synchronized void disconnected()
	{
		currentListeners--;
	}

	/**
	 * SHOUTCAST v1 status: CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE in the body.
	 */
	private void status(HttpExchange exchange) throws IOException
	{
		// The song changes by elapsed time alone, once a minute in turn, rather than as a source
		// sends titles.
		String songTitle = SONG_TITLES[(int) ((System.currentTimeMillis() - startedAt) / SONG_MILLIS % SONG_TITLES.length)];
		String page;
		synchronized (this)
		{
			// The status field is always 1 here, whereas a SHOUTCAST v1 server reports 0 while no
			// source is connected.
			page = "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
					+ uniqueListeners.size() + "," + BITRATE + "," + songTitle + "</body></html>";
		}
		send(exchange, "text/html", page.getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange exchange) throws IOException
	{
		File file = new File(FILES, exchange.getRequestURI().getPath());
		if (!file.isFile() || !file.getCanonicalPath().startsWith(FILES.getCanonicalPath() + File.separator))
		{
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
			exchange.close();
			return;
		}
		String name = file.getName();
		send(exchange, name.endsWith(".wav") ? "audio/wav" : name.endsWith(".xml") ? "application/rss+xml" : "application/octet-stream",
				Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		if ("HEAD".equals(exchange.getRequestMethod()))
		{
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
		} else
		{
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private static int indexOf(byte[] bytes, byte[] part)
	{
		for (int i = 0; i + part.length <= bytes.length; i++)
		{
			if (Arrays.equals(Arrays.copyOfRange(bytes, i, i + part.length), part))
			{
				return i;
			}
		}
		return -1;
	}
}
