/*
 * Loads one cache file in the background: onHandleIntent reads it through AudioCacheMap.read,
 * registers the map with AudioCacheService unless this service is being destroyed, and broadcasts
 * LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
 */
package id.raltedor.sholawatrebana;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map and registers it with AudioCacheService under the file's name.
 * The result is broadcast with the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends CacheFileService {
	public AudioCacheLoader() {
		super("AudioCacheLoader", false);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("id.raltedor.sholawatrebana.extra.FILENAME");
		String result;
		try {
			final AudioCacheMap map = AudioCacheMap.read(this, fileName);
			// A map read while the service was going away is reported CANCELLED and never
			// registered.
			result = this.destroyed ? "CANCELLED" : "LOADED";
			if (!this.destroyed) {
				AudioCacheService.registerMap(fileName, map);
			}
		} catch (final FileNotFoundException e) {
			// A missing file is reported as FILE_NOT_FOUND rather than ERROR, and is not logged.
			result = "FILE_NOT_FOUND";
		} catch (final IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		this.broadcast("id.raltedor.sholawatrebana.AudioCacheLoader.broadcast." + result, intent);
	}
}
