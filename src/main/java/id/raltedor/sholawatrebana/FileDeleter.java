/*
 * Deletes one file on a background thread and reports the outcome to its callback on the main
 * thread.
 */
package id.raltedor.sholawatrebana;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports whether it is gone.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onComplete(boolean success);
	}

	private final DeleteCallback	callback;

	FileDeleter(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		final File file = new File(paths[0]);
		// A file already absent counts as success, so deleting the same path twice reports true
		// both times.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		this.callback.onComplete(success);
	}
}
