package id.raltedor.sholawatrebana;

import android.widget.Toast;

/**
 * Removes the getting-track-info dialog, then shows a long toast reporting the failure.
 */
final class AudioTrackErrorTask implements Runnable {
	final Audio377088 owner;

	AudioTrackErrorTask(final Audio377088 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio377088.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
