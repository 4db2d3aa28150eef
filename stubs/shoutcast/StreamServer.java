package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the stream server that the app's playlist data points at (a SHOUTcast server and
 * the web server beside it), on this machine: http://localhost:18080 (-Dstream.port sets another).
 * It serves the track files (/tracks/NAME.wav, a short generated tone), the stream playlist file
 * (/radio.pls), two live streams (/live, /live2) that send audio bytes for as long as a listener
 * stays, and the SHOUTcast status page /7.html computed from its real state: listeners connected
 * now, the peak, the unique listener addresses, the configured maximum and bitrate, the current song.
 */
public final class StreamServer
{
	public static final int PORT = Integer.getInteger("stream.port", 18080);
	public static final int MAX_LISTENERS = 32;
	public static final int BITRATE = 128;
	public static volatile String song = "Morning Show, with the News";

	private static HttpServer server;
	private static final AtomicInteger listeners = new AtomicInteger();
	private static final AtomicInteger peak = new AtomicInteger();
	private static final Set<String> unique = ConcurrentHashMap.newKeySet();
	private static final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();

	private StreamServer()
	{
	}

	/**
	 * Starts the server once in this process.
	 */
	public static synchronized void ensureStarted()
	{
		if (server != null)
			return;
		// Another process's server may hold the port for a while: wait up to five minutes for it.
		for (int tries = 0; server == null; tries++)
		{
			try
			{
				server = HttpServer.create(new InetSocketAddress("localhost", PORT), 16);
			}
			catch (IOException e)
			{
				if (tries == 600)
					throw new IllegalStateException("stream server: port " + PORT + " is taken", e);
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException interrupted)
				{
					throw new IllegalStateException(interrupted);
				}
			}
		}
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stream-server");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", StreamServer::handle);
		server.start();
	}

	/**
	 * How many requests were made for a path.
	 */
	public static int requests(String path)
	{
		AtomicInteger count = requests.get(path);
		return count == null ? 0 : count.get();
	}

	public static int listeners()
	{
		return listeners.get();
	}

	private static void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
		try
		{
			if (path.startsWith("/tracks/") && path.endsWith(".wav"))
				send(exchange, "audio/wav", tone(path.hashCode() & 0xff));
			else if (path.equals("/radio.pls"))
				send(exchange, "audio/x-scpls", ("[playlist]\nNumberOfEntries=2\n"
						+ "File1=http://localhost:" + PORT + "/live\nTitle1=Live Station One\nLength1=-1\n"
						+ "File2=http://localhost:" + PORT + "/live2\nTitle2=Live Station Two\nLength2=-1\n"
						+ "Version=2\n").getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/7.html"))
				send(exchange, "text/html", ("<html><body>" + listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS
						+ "," + unique.size() + "," + BITRATE + "," + song + "</body></html>").getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/live") || path.equals("/live2"))
				stream(exchange);
			else
				exchange.sendResponseHeaders(404, -1);
		}
		finally
		{
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/**
	 * Sends audio bytes until the listener goes away.
	 */
	private static void stream(HttpExchange exchange) throws IOException
	{
		int now = listeners.incrementAndGet();
		peak.accumulateAndGet(now, Math::max);
		unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		try
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			byte[] chunk = new byte[BITRATE * 1000 / 8 / 10];
			while (true)
			{
				out.write(chunk);
				out.flush();
				Thread.sleep(100);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// the listener has gone
		}
		finally
		{
			listeners.decrementAndGet();
		}
	}

	/**
	 * A one-second 8 kHz tone as a WAV file.
	 */
	private static byte[] tone(int pitch)
	{
		int rate = 8000;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] header = ("RIFF    WAVEfmt \u0010\0\0\0\u0001\0\u0001\0        \u0001\0\u0008\0data    ").getBytes(StandardCharsets.ISO_8859_1);
		putInt(header, 4, 36 + rate);
		putInt(header, 24, rate);
		putInt(header, 28, rate);
		putInt(header, 40, rate);
		out.write(header, 0, header.length);
		for (int i = 0; i < rate; i++)
			out.write((int)(128 + 60 * Math.sin(2 * Math.PI * (300 + pitch) * i / rate)));
		return out.toByteArray();
	}

	private static void putInt(byte[] b, int at, int value)
	{
		for (int i = 0; i < 4; i++)
			b[at + i] = (byte)(value >> (8 * i));
	}

	/**
	 * Runs the server on its own, until the process is stopped.
	 */
	public static void main(String[] args) throws InterruptedException
	{
		ensureStarted();
		System.out.println("Stream server stand-in on http://localhost:" + PORT);
		Thread.currentThread().join();
	}
}
