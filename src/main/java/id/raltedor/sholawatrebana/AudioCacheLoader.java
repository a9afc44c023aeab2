package id.raltedor.sholawatrebana;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map and registers it with AudioCacheService under the file's name.
 * The result is broadcast with the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean	destroyed;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		this.destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("id.raltedor.sholawatrebana.extra.FILENAME");
		String result;
		try {
			final AudioCacheMap map = AudioCacheMap.read(this, fileName);
			result = this.destroyed ? "CANCELLED" : "LOADED";
			if (!this.destroyed) {
				AudioCacheService.registerMap(fileName, map);
			}
		} catch (final FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (final IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		final Intent broadcast = new Intent("id.raltedor.sholawatrebana.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
