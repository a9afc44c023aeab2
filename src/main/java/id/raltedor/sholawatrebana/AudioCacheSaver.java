/*
 * Writes one cache file in the background: onHandleIntent looks up the map AudioCacheService holds
 * under the FILENAME extra and writes it with AudioCacheMap.write.
 */
package id.raltedor.sholawatrebana;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under a file name to that file, as a
 * foreground service, and broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends CacheFileService {
	public AudioCacheSaver() {
		super("AudioCacheSaver", true);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("id.raltedor.sholawatrebana.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.findMap(fileName);
		// ERROR is the default, so a file name with no registered map and a failed write both
		// report ERROR.
		String result = "ERROR";
		// Checked before writing, so a service that is going away skips the write.
		if (this.destroyed) {
			result = "CANCELLED";
		} else if (map != null) {
			try {
				map.write(this, fileName);
				result = "SAVED";
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		this.broadcast("id.raltedor.sholawatrebana.AudioCacheSaver.broadcast." + result, intent);
	}
}
