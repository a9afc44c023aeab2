package id.raltedor.sholawatrebana;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under a file name to that file, as a
 * foreground service, and broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
	private volatile boolean	destroyed;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService shows this notification while it writes.
	 */
	static void startInForeground(final Service service) {
		service.startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(service, "audio_cache").setContentTitle(service.getString(R.string.status_saving))
						.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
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
		final String fileName = intent.getStringExtra("id.raltedor.sholawatrebana.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.findMap(fileName);
		String result = "ERROR";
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
		final Intent broadcast = new Intent("id.raltedor.sholawatrebana.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("id.raltedor.sholawatrebana.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
