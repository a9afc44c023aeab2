/*
 * Read from the player preferences, with STREAM as the default.
 */
package id.raltedor.sholawatrebana;

/**
 * How the player gets a track: streamed from its address, or downloaded to the cache first.
 */
enum PlayerType {
	STREAM, DOWNLOAD
}
