/*
 * Common base of the cache workers. IntentService runs each request in turn on one worker thread,
 * and the constructor flag decides whether onCreate puts the service in the foreground with a
 * notification on the audio_cache channel. broadcast sends a local result that copies every extra
 * of the request, so a receiver can tell which file or address it belongs to.
 */
package id.raltedor.sholawatrebana;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A worker service of AudioCacheService (a download, or a cache file's read or write): it handles
 * one request at a time and broadcasts each result with the request's extras. One started with
 * startForegroundService shows a notification while it works.
 */
abstract class CacheFileService extends IntentService {
	/** Set once the service is going away, so a request still running reports CANCELLED. */
	volatile boolean		destroyed;
	/**
	 * Volatile on destroyed is needed because onDestroy sets it on the main thread while
	 * onHandleIntent reads it on the worker thread; this flag is fixed per subclass.
	 */
	private final boolean	foreground;

	CacheFileService(final String name, final boolean foreground) {
		super(name);
		this.foreground = foreground;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (this.foreground) {
			this.startForeground(R.id.audio_cache_notification,
					new NotificationCompat.Builder(this, "audio_cache").setContentTitle(this.getString(R.string.status_saving))
							.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
		}
	}

	@Override
	public void onDestroy() {
		this.destroyed = true;
		if (this.foreground) {
			// Passing true also removes the notification.
			this.stopForeground(true);
		}
		super.onDestroy();
	}

	void broadcast(final String action, final Intent request) {
		final Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
