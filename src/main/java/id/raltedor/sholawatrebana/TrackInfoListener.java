/*
 * Callback interface for the result of reading a track's tags.
 */
package id.raltedor.sholawatrebana;

/**
 * Receives the tags read from a track; null when none could be read.
 */
interface TrackInfoListener {
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
