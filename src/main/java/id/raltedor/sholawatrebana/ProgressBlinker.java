/*
 * A self-posting Runnable: each run calls blink and schedules itself again 500 ms later, so it
 * repeats until removed. The owner keeps the running flag.
 */
package id.raltedor.sholawatrebana;

import android.os.Handler;

/**
 * Runs a blink step every interval on the UI thread while running; the owner posts task to start
 * it and removes it from handler to stop it.
 */
final class ProgressBlinker {
	/**
	 * new Handler() binds to the constructing thread's Looper, so this must be constructed on the
	 * UI thread.
	 */
	final Handler	handler		= new Handler();
	final long		interval	= 500;
	final Runnable	task;
	boolean			running;

	ProgressBlinker(final Runnable blink) {
		this.task = new Runnable() {
			@Override
			public void run() {
				blink.run();
				ProgressBlinker.this.handler.postDelayed(this, ProgressBlinker.this.interval);
			}
		};
	}
}
