/*
 * Contract for keeping per-address cache state: setStatus and setSaved change one track's entry,
 * download fetches an address with overwrite and autoplay choices, and StatusListener hears each
 * status change.
 */
package id.raltedor.sholawatrebana;

import android.app.PendingIntent;

/**
 * Keeps the cache state of tracks, by address, and downloads them.
 */
interface CacheController {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}

	void setStatus(String cacheKey, CacheItem.CacheStatus status);

	boolean download(String fromUri, boolean bOverwrite, boolean bAutoplay, PendingIntent autoplayIntent);

	void setSaved(String cacheKey, boolean save);
}
