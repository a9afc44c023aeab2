/*
 * Mutable record of one track's cache state, created with status NONE, not saved, an empty file
 * name and a zero value.
 */
package id.raltedor.sholawatrebana;

/**
 * The cache state of one track: its status, whether its file is saved, the file, and a value such
 * as a playback position.
 */
public class CacheItem {
	enum CacheStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	CacheStatus	status		= CacheStatus.NONE;
	boolean		saved;
	String		fileName	= "";
	int			value;

	/**
	 * A new item for a track the cache does not know.
	 */
	static CacheItem empty() {
		// Each call returns a new instance, so a caller changing it affects no other item.
		return new CacheItem();
	}
}
