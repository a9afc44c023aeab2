/*
 * STAND-IN: a live stream's server (SHOUTcast v1 style), which can't be had here. On loopback it
 * streams audio bytes (a WAV tone) at /stream to each listener, and answers /7.html with the
 * stats line from its own live counts: listeners connected now, the peak, distinct client
 * addresses, and its settings (max listeners, bitrate, title). The start command and the tests
 * start it where the shipped live-stream setting points.
 */
package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class LiveStreamServer {
	private final HttpServer				server;
	private final int						maxListeners;
	private final int						bitrate;
	private final String					title;
	/** Listeners connected now, by client address. */
	private final Map<InetAddress, Integer>	listeners	= new HashMap<>();
	private int								current;
	private int								peak;

	public LiveStreamServer(final int port, final int maxListeners, final int bitrate, final String title)
			throws IOException {
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.title = title;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.setExecutor(Executors.newCachedThreadPool());
		this.server.createContext("/stream", this::stream);
		this.server.createContext("/7.html", this::stats);
		this.server.start();
	}

	public void stop() {
		this.server.stop(0);
	}

	/**
	 * current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title
	 */
	private void stats(final HttpExchange exchange) throws IOException {
		final String line;
		synchronized (this) {
			// The status field here is always 1, while a SHOUTcast v1 server reports 0 in that
			// field when no source is connected.
			line = this.current + ",1," + this.peak + "," + this.maxListeners + "," + this.listeners.size() + ","
					+ this.bitrate + "," + this.title;
		}
		final byte[] page = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, page.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(page);
		}
	}

	/**
	 * Streams a WAV header, then a tone, until the listener goes away.
	 */
	private void stream(final HttpExchange exchange) throws IOException {
		final InetAddress client = exchange.getRemoteAddress().getAddress();
		synchronized (this) {
			this.current++;
			this.peak = Math.max(this.peak, this.current);
			this.listeners.merge(client, 1, Integer::sum);
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		exchange.getResponseHeaders().set("icy-br", Integer.toString(this.bitrate));
		// This stub sends a plain HTTP 200 reply, whereas a SHOUTcast v1 server answers a stream
		// request with an ICY 200 OK status line.
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(LiveStreamServer.wavHeader());
			final byte[] tone = new byte[800];
			for (int i = 0; i < tone.length; i++) {
				tone[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000));
			}
			while (true) {
				out.write(tone);
				out.flush();
				Thread.sleep(100);
			}
		} catch (final IOException | InterruptedException e) {
			// The listener went away.
		} finally {
			synchronized (this) {
				this.current--;
				this.listeners.computeIfPresent(client, (address, count) -> (count > 1) ? count - 1 : null);
			}
		}
	}

	/** 8 kHz, 8-bit mono PCM of unknown length. */
	private static byte[] wavHeader() {
		final java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		header.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
				.putShort((short) 8);
		header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
		return header.array();
	}
}
