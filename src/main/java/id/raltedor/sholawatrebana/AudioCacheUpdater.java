/*
 * Records a finished download in a cache file. For SET_DOWNLOADED it takes the map
 * AudioCacheService holds for the file, or reads the file, or starts empty when there is none. It
 * then sets the track's path, saved flag and DOWNLOADED status and writes the file unless the
 * service is being destroyed.
 */
package id.raltedor.sholawatrebana;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the one AudioCacheService has loaded, and saves that file, as a foreground service. The
 * result is broadcast with the request's extras.
 */
public class AudioCacheUpdater extends CacheFileService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (!"id.raltedor.sholawatrebana.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			// Other actions are dropped without any broadcast.
			return;
		}
		final String fileName = intent.getStringExtra("id.raltedor.sholawatrebana.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("id.raltedor.sholawatrebana.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.findMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, fileName);
				} catch (final FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			// The path is set before the saved flag because setFilePath clears that flag when it
			// deletes an older file; setting the flag afterwards marks the new file as saved.
			map.setFilePath(key, intent.getStringExtra("id.raltedor.sholawatrebana.extra.PATH"));
			map.setCached(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			// Once destroyed, the change stays only in memory, and in the registered map if there
			// was one, and CANCELLED is sent.
			if (this.destroyed) {
				result = "CANCELLED";
			} else {
				map.write(this, fileName);
				result = "SAVED";
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		this.broadcast("id.raltedor.sholawatrebana.AudioCacheUpdater.broadcast." + result, intent);
	}
}
