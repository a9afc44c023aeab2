package id.raltedor.sholawatrebana;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the one AudioCacheService has loaded, and saves that file. The result is broadcast with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	private volatile boolean	destroyed;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startInForeground(this);
	}

	@Override
	public void onDestroy() {
		this.destroyed = true;
		this.stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (!"id.raltedor.sholawatrebana.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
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
			map.setFilePath(key, intent.getStringExtra("id.raltedor.sholawatrebana.extra.PATH"));
			map.setCached(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			if (this.destroyed) {
				result = "CANCELLED";
			} else {
				map.write(this, fileName);
				result = "SAVED";
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		final Intent broadcast = new Intent("id.raltedor.sholawatrebana.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
