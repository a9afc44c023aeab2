/*
 * Reads four text tags from a MediaMetadataRetriever whose data source the caller has already set.
 * A tag that is missing is stored as an empty string rather than null.
 */
package id.raltedor.sholawatrebana;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an asset or file track.
 */
final class TrackInfo {
	final String	title;
	final String	artist;
	final String	album;
	final String	year;

	private TrackInfo(final MediaMetadataRetriever retriever) {
		this.title = TrackInfo.extract(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		this.artist = TrackInfo.extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		this.album = TrackInfo.extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		this.year = TrackInfo.extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	/**
	 * Reads the tags of the retriever's data source and releases it; null when it has none.
	 */
	static TrackInfo read(final MediaMetadataRetriever retriever) {
		try {
			final TrackInfo info = new TrackInfo(retriever);
			// The four tags joined together are empty only when every tag is missing, so a track
			// with just a year still gives an object.
			return (info.title + info.artist + info.album + info.year).isEmpty() ? null : info;
		} finally {
			try {
				retriever.release();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String extract(final MediaMetadataRetriever retriever, final int key) {
		final String value = retriever.extractMetadata(key);
		return (value != null) ? value : "";
	}
}
