/*
 * Fetches one web address per request into a file and reports through local broadcasts. Requests
 * run one after another on the IntentService worker. Data goes to a ".part" file that is renamed
 * to the target only when complete, so the target never holds a partial download. Cancelling works
 * by time: onStartCommand records the cancel time for each address on the main thread, and copy
 * checks it between chunks.
 */
package id.raltedor.sholawatrebana;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR with the request's extras. CANCEL stops the downloads of its
 * address that were requested before it, the running one too.
 */
public class FileDownloader extends CacheFileService {
	private static final String				PREFIX		= "id.raltedor.sholawatrebana.";
	private static final String				CANCEL		= FileDownloader.PREFIX + "FileDownloader.action.CANCEL";

	/** The time of the last CANCEL of each address. */
	private static final Map<String, Long>	cancelTimes	= new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader", false);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// On the main thread, so it reaches a download already running.
		if ((intent != null) && FileDownloader.CANCEL.equals(intent.getAction())) {
			// A CANCEL without TIMESTAMP uses the current time, so it stops every request of that
			// address made so far.
			FileDownloader.cancelTimes.put(intent.getStringExtra(FileDownloader.PREFIX + "extra.FROM_URI"),
					intent.getLongExtra(FileDownloader.PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
		}
		// The CANCEL still goes to super and is queued like any request; onHandleIntent then drops
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent request) {
		if (FileDownloader.CANCEL.equals(request.getAction())) {
			return;
		}
		final String fromUri = request.getStringExtra(FileDownloader.PREFIX + "extra.FROM_URI");
		final File target = new File(request.getStringExtra(FileDownloader.PREFIX + "extra.TO_PATH"));
		// Without OVERWRITE, an existing target is reported DOWNLOADED straight away, with no
		// network access.
		if (!request.getBooleanExtra(FileDownloader.PREFIX + "extra.OVERWRITE", false) && target.exists()) {
			this.send("DOWNLOADED", request);
			return;
		}
		this.send("DOWNLOADING", request);
		final File part = new File(target.getPath() + ".part");
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			try {
				connection.setRequestProperty("Accept", request.getStringExtra(FileDownloader.PREFIX + "extra.ACCEPT_HEADER"));
				// getResponseCode sends the request; anything but 200, even another 2xx code, is
				// reported as ERROR with the status code.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					this.fail(request, "HTTP " + connection.getResponseCode());
					return;
				}
				final String contentType = connection.getContentType();
				// Parameters are dropped, so "audio/mpeg; charset=x" is checked as "audio/mpeg";
				// with no content type, the empty string is checked.
				final String mimeType = (contentType != null) ? contentType.split(";")[0].trim() : "";
				final ArrayList<String> unacceptable = request
						.getStringArrayListExtra(FileDownloader.PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
				if ((unacceptable != null) && unacceptable.contains(mimeType)) {
					this.fail(request, mimeType);
					return;
				}
				// A cancelled copy deletes its part file and reports CANCELLED, not ERROR.
				if (!this.copy(connection, part, request)) {
					part.delete();
					this.send("CANCELLED", request);
					return;
				}
			} finally {
				connection.disconnect();
			}
			// The rename happens after disconnecting; if it fails, the IOException path deletes
			// the part file and reports ERROR.
			if (!part.renameTo(target)) {
				throw new IOException(target.getPath());
			}
			this.send("DOWNLOADED", request);
		} catch (final IOException e) {
			e.printStackTrace();
			part.delete();
			this.fail(request, e.toString());
		}
	}

	/**
	 * Copies the answer to the file, reporting progress at most every quarter second. False when
	 * the download was cancelled.
	 */
	private boolean copy(final HttpURLConnection connection, final File file, final Intent request) throws IOException {
		final String fromUri = request.getStringExtra(FileDownloader.PREFIX + "extra.FROM_URI");
		// A request with no TIMESTAMP counts as time zero, so any recorded cancel of its address
		// stops it.
		final long requestTime = request.getLongExtra(FileDownloader.PREFIX + "extra.TIMESTAMP", 0);
		// getContentLength gives -1 when the length is not known, and that -1 is passed on as
		// TOTAL_BYTES.
		final long totalBytes = connection.getContentLength();
		long bytes = 0;
		long lastReport = 0;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			final byte[] buffer = new byte[16384];
			for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
				final Long cancelTime = FileDownloader.cancelTimes.get(fromUri);
				// Example: a request stamped 1000 is stopped by a cancel at 1500, while a later
				// request stamped 2000 runs, because 1500 is older.
				if ((cancelTime != null) && (cancelTime >= requestTime)) {
					return false;
				}
				out.write(buffer, 0, count);
				bytes += count;
				// Because lastReport starts at zero, the first chunk is reported at once; after
				// that, reports are at least 250 ms apart.
				if ((SystemClock.uptimeMillis() - lastReport) >= 250) {
					lastReport = SystemClock.uptimeMillis();
					this.sendProgress(request, bytes, totalBytes);
				}
			}
		}
		// A final report after the loop gives the full byte count, even when the last chunk fell
		// inside the 250 ms gap.
		this.sendProgress(request, bytes, totalBytes);
		return true;
	}

	private void sendProgress(final Intent request, final long bytes, final long totalBytes) {
		// A copy of the request carries its extras along with the byte counts and leaves the
		// request itself unchanged.
		final Intent progress = new Intent(request);
		progress.putExtra(FileDownloader.PREFIX + "extra.PROGRESS_BYTES", bytes);
		progress.putExtra(FileDownloader.PREFIX + "extra.TOTAL_BYTES", totalBytes);
		this.send("PROGRESS", progress);
	}

	private void fail(final Intent request, final String reason) {
		final Intent error = new Intent(request);
		// The message names the address and the reason: an HTTP status, a mime type or an
		// exception's text.
		error.putExtra(FileDownloader.PREFIX + "extra.ERROR_MESSAGE", this.getString(R.string.error_download,
				request.getStringExtra(FileDownloader.PREFIX + "extra.FROM_URI"), reason));
		this.send("ERROR", error);
	}

	private void send(final String result, final Intent extras) {
		this.broadcast(FileDownloader.PREFIX + "FileDownloader.broadcast." + result, extras);
	}
}
