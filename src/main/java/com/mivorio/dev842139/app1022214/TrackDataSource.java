/*
 * Fetches a stream's status page in the background and turns its comma-separated body into a
 * ServerResponse. doInBackground stores the stream URI and an error code in fields that
 * onPostExecute reads later on the main thread, and a null result tells it that the error code
 * applies. fetch reads the whole body as UTF-8, and parseStatusPage splits it.
 */
package com.mivorio.dev842139.app1022214;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's server status: the SHOUTCAST status page /7.html on the stream's host,
 * whose body holds current listeners, status, peak, max, unique listeners, bitrate and song title,
 * comma separated. The listener is called on the main thread; on an error it gets onError and then
 * the empty response, so that the info dialog still opens.
 */
final class TrackDataSource extends TrackInfoTask<String, ServerResponse>
{
	interface ResponseListener
	{
		void onResponse(ServerResponse response);

		/**
		 * uri is the stream's; code is -1 when the status page could not be fetched, -3 when what
		 * came back is not a status page.
		 */
		void onError(String uri, int code);
	}

	private static final int ERROR_NOT_FETCHED = -1;
	private static final int ERROR_NOT_STATUS_PAGE = -3;
	/**
	 * Used for both the connect and the read timeout, so a silent host fails the lookup after at
	 * most ten seconds in each phase.
	 */
	private static final int TIMEOUT_MILLIS = 10000;

	private final ResponseListener listener;
	private String streamUri;
	private int errorCode;

	TrackDataSource(ResponseListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ServerResponse doInBackground(String... params)
	{
		streamUri = params[0];
		String page;
		try
		{
			page = fetch(new URL(new URL(streamUri), "/7.html"));
		}
		catch (IOException e)
		{
			// A malformed stream URI also ends here, because MalformedURLException is an
			// IOException.
			errorCode = ERROR_NOT_FETCHED;
			return null;
		}
		ServerResponse response = parseStatusPage(page);
		if (response == null)
		{
			errorCode = ERROR_NOT_STATUS_PAGE;
		}
		return response;
	}

	@Override
	protected void onPostExecute(ServerResponse response)
	{
		if (response == null)
		{
			listener.onError(streamUri, errorCode);
			response = ServerResponse.empty();
		}
		listener.onResponse(response);
	}

	private static String fetch(URL url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try
		{
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// A SHOUTCAST v1 server answers /7.html with the stream itself unless the client
			// looks like a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any final status other than 200 is thrown as an IOException, which doInBackground
			// records as not fetched.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;)
			{
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		}
		finally
		{
			connection.disconnect();
		}
	}

	/**
	 * The figures of a status page, or null when html is not one: no body, fewer than seven
	 * fields, or a figure that is not a number. The song title is the last field, so a comma in
	 * it stays part of the title.
	 */
	static ServerResponse parseStatusPage(String html)
	{
		String lower = html.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		// The search for the closing tag starts at the opening tag. The tags are found
		// case-insensitively on the lower-cased copy.
		int end = lower.indexOf("</body>", start);
		if (start < 0 || end < 0)
		{
			return null;
		}
		// A limit of 7 splits at the first six commas only: "3,1,5,100,2,128,Artist - A, B" gives
		// the title "Artist - A, B".
		String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7)
		{
			return null;
		}
		try
		{
			return new ServerResponse(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
