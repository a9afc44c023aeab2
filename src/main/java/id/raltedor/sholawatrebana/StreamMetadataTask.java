/*
 * doInBackground runs on a worker thread: it builds the stats address from the stream's scheme and
 * authority, downloads the page and parses it into a TrackData. address and errorType are fields
 * so that onPostExecute, on the main thread, can report either the data or the stream address with
 * the error code. A null result always comes with one of the three error constants set.
 */
package id.raltedor.sholawatrebana;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its stats page, /7.html at the stream's host, and hands the
 * stats to the listener in the background.
 */
final class StreamMetadataTask extends AsyncTask<String, Void, TrackData> implements MetadataTask {
	/** The page holds no comma-separated stats line. */
	static final int						ERROR_NOT_STATS			= -1;
	/** The server could not be reached or read. */
	static final int						ERROR_CONNECTION		= -2;
	/** The stats line has too few fields or a field that is not a number. */
	static final int						ERROR_BAD_STATS			= -3;

	private final TrackDataLoader.TrackLoadListener	listener;
	private String									address;
	private int										errorType;

	StreamMetadataTask(final TrackDataLoader.TrackLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackData doInBackground(final String... uris) {
		this.address = uris[0];
		final String page;
		try {
			final Uri stream = Uri.parse(this.address);
			final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://"
					+ stream.getEncodedAuthority() + "/7.html").openConnection();
			// SHOUTcast servers answer the stats page to browsers only; others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Ten-second limits on connecting and on each read stop a dead server from holding the
			// background thread indefinitely.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try (InputStream in = connection.getInputStream()) {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
					bytes.write(buffer, 0, count);
				}
				page = bytes.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (final IOException e) {
			e.printStackTrace();
			this.errorType = StreamMetadataTask.ERROR_CONNECTION;
			return null;
		}
		return this.parse(page);
	}

	/**
	 * The page's text is "current listeners,status,peak listeners,max listeners,unique listeners,
	 * bitrate,song title"; the title may hold commas of its own.
	 */
	private TrackData parse(final String page) {
		// Strips every HTML tag, so "<body>3,1,5,100,2,128,Song</body>" becomes
		// "3,1,5,100,2,128,Song".
		final String text = page.replaceAll("<[^>]*>", "").trim();
		if (!text.contains(",")) {
			this.errorType = StreamMetadataTask.ERROR_NOT_STATS;
			return null;
		}
		// The limit of 7 leaves everything after the sixth comma in fields[6], so
		// "3,1,5,100,2,128,A, B" yields the title "A, B". Fewer than seven fields throws
		// ArrayIndexOutOfBoundsException, which is caught below.
		final String[] fields = text.split(",", 7);
		try {
			final TrackData data = new TrackData();
			data.currentListeners = Integer.parseInt(fields[0].trim());
			data.status = Integer.parseInt(fields[1].trim());
			data.peakListeners = Integer.parseInt(fields[2].trim());
			data.maxListeners = Integer.parseInt(fields[3].trim());
			data.uniqueListeners = Integer.parseInt(fields[4].trim());
			data.bitrate = Integer.parseInt(fields[5].trim());
			data.title = fields[6].trim();
			return data;
		} catch (final NumberFormatException | ArrayIndexOutOfBoundsException e) {
			this.errorType = StreamMetadataTask.ERROR_BAD_STATS;
			return null;
		}
	}

	@Override
	protected void onPostExecute(final TrackData trackData) {
		if (trackData != null) {
			this.listener.onTrackLoaded(trackData);
		} else {
			this.listener.onTrackLoadError(this.address, this.errorType);
		}
	}
}
