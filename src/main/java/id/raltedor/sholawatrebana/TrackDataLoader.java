/*
 * Declares the callback through which a live stream's data loader reports either the loaded data
 * or a failure.
 */
package id.raltedor.sholawatrebana;

/**
 * Loads a live stream's data from its server.
 */
interface TrackDataLoader {
	/**
	 * Receives the stream's data, or the stream's address and one of StreamMetadataTask's error
	 * types.
	 */
	interface TrackLoadListener {
		void onTrackLoaded(TrackData trackData);

		void onTrackLoadError(String address, int errorType);
	}
}
