/*
 * Runs as an AsyncTask: doInBackground opens the address with MediaMetadataRetriever on a worker
 * thread and lets TrackInfo.read pull the tags. onPostExecute then passes the result, which may be
 * null, to the listener on the main thread.
 */
package id.raltedor.sholawatrebana;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

/**
 * Reads the tags of a file track, given as a path or a file address, in the background and hands
 * them to the listener.
 */
final class FileMetadataTask extends AsyncTask<String, Void, TrackInfo> implements MetadataTask {
	private final TrackInfoListener	listener;

	FileMetadataTask(final TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(final String... uris) {
		try {
			final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(Uri.parse(uris[0]).getPath());
			return TrackInfo.read(retriever);
		} catch (final RuntimeException e) {
			e.printStackTrace();
			// Any runtime failure ends as null, so onTrackInfoLoaded must accept null.
			return null;
		}
	}

	@Override
	protected void onPostExecute(final TrackInfo trackInfo) {
		this.listener.onTrackInfoLoaded(trackInfo);
	}
}
