/*
 * load runs on PendingTask's background thread. It builds the status page URL from the stream URL,
 * fetches the page with a browser User-Agent and ten-second timeouts, and passes the text to
 * parse. parse turns the comma-separated line in the page body into a LoadResult. Every failure,
 * from a malformed URL to an unreadable line, gives null instead of an exception. The listener
 * then gets the stream URL paired with that result.
 */
package com.bellaria.laguevietamala;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the SHOUTcast status of a live stream from its server's /7.html and gives a LoadResult,
 * or null when it cannot be had.
 */
public class FetchTrackInfoTask extends PendingTask<String>
{
	/**
	 * Hears the stream info of a lookup, or its error message and code.
	 */
	public interface LoadCallback
	{
		void onLoadResult(LoadResult loadResult);
		void onLoadError(String loadError, int errorCode);
	}

	private static final int TIMEOUT_MS = 10000;

	public FetchTrackInfoTask(LoadResultArrivedListener listener)
	{
		super(listener);
	}

	/**
	 * @param url The stream URL. The status page has the same scheme, host and port.
	 */
	@Override
	protected Object load(String url)
	{
		HttpURLConnection connection = null;
		try
		{
			URL streamUrl = new URL(url);
			// getPort() is -1 when the stream URL names no port, and the URL constructor then uses
			// the scheme's default. A stream on port 8000 gives the same host, port 8000 and path
			// /7.html.
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection)statusUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// SHOUTcast servers give the status page only to a browser; others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any status other than 200 gives null, and the page is not read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			StringBuilder page = new StringBuilder();
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			try
			{
				char[] buffer = new char[1024];
				int count;
				while ((count = reader.read(buffer)) != -1)
					page.append(buffer, 0, count);
			}
			finally
			{
				reader.close();
			}
			return parse(page.toString());
		}
		catch (IOException ex)
		{
			// Also catches MalformedURLException, so a bad stream URL gives null.
			return null;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Reads the line
	 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle"
	 * inside the page body. The song title may itself hold commas.
	 *
	 * @return The result, or null when the page holds no such line.
	 */
	private static LoadResult parse(String page)
	{
		// The lower-case copy is used only to find the tags whatever their case. The fields are
		// cut from the original text, so the title keeps its case.
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		if (start < 0 || end < start)
			return null;

		// The limit of 7 leaves any further commas inside the title. For example,
		// "5,1,10,100,4,128,Artist, Song" gives fields[6] = "Artist, Song".
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7)
			return null;

		LoadResult result = new LoadResult();
		try
		{
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.streamStatus = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException ex)
		{
			return null;
		}
		// The title is kept as it stands, without trimming.
		result.songTitle = fields[6];
		return result;
	}
}
