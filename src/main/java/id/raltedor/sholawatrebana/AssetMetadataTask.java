/*
 * Reads the tags of an asset track off the main thread: doInBackground opens the descriptor's byte
 * range with MediaMetadataRetriever and builds a TrackInfo, and onPostExecute hands it, or null on
 * failure, to the listener on the main thread.
 */
package id.raltedor.sholawatrebana;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset track in the background and hands them to the listener.
 */
final class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements MetadataTask {
	private final TrackInfoListener	listener;

	AssetMetadataTask(final TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(final AssetFileDescriptor... descriptors) {
		final AssetFileDescriptor descriptor = descriptors[0];
		try {
			final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			// The offset and length are needed because an asset descriptor covers a slice of a
			// larger file, not a whole file.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return TrackInfo.read(retriever);
		} catch (final RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// The task closes the descriptor on success and on failure alike, so the caller
				// must not use it after execute.
				descriptor.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(final TrackInfo trackInfo) {
		this.listener.onTrackInfoLoaded(trackInfo);
	}
}
