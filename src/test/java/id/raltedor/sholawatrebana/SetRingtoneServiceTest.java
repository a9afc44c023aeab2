/*
 * Starts SetRingtoneService with a parcelable AudioItem, its asset folder and a RingtoneManager
 * sound type. The test then checks the broadcast and, on success, the MediaStore row and the
 * system default that points at it. setAsSound settles the host, so each request has finished
 * before the next one is sent or any assertion runs.
 */
package id.raltedor.sholawatrebana;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.database.Cursor;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Setting a track as a system sound.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * The same prefix builds both the extra names and the broadcast action names.
	 */
	private static final String	PREFIX	= "id.raltedor.sholawatrebana.SetRingtoneService.";

	private final Host			host	= new Host();

	private void setAsSound(final AudioItem item, final int type) {
		this.host.app.startService(new Intent(this.host.app, SetRingtoneService.class)
				.putExtra(SetRingtoneServiceTest.PREFIX + "AUDIO_ITEM", item)
				.putExtra(SetRingtoneServiceTest.PREFIX + "AUDIO_FOLDER", "Audio377088/playlist_844027_660548_377088")
				.putExtra(SetRingtoneServiceTest.PREFIX + "RINGTONE_TYPE", type));
		this.host.settle();
	}

	@Test
	public void setsAnAssetTrackAsTheDefaultSoundOfItsType() throws IOException {
		// Registered before the service starts, so the RINGTONE_SET broadcast cannot be missed.
		final Broadcasts broadcasts = new Broadcasts(this.host.app, SetRingtoneServiceTest.PREFIX, "RINGTONE_SET", "ERROR");

		this.setAsSound(new AudioItem("sholawat_2.wav", "Sholawat 2", "", AudioItem.TrackType.AUDIO),
				RingtoneManager.TYPE_NOTIFICATION);

		assertEquals(Arrays.asList("RINGTONE_SET"), broadcasts.received);
		// The default notification URI must now resolve to the row the service inserted.
		final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(this.host.app, RingtoneManager.TYPE_NOTIFICATION);
		try (Cursor row = this.host.app.getContentResolver().query(sound, null, null, null, null)) {
			row.moveToFirst();
			// A notification sound is expected under the Notifications relative path and flagged
			// IS_NOTIFICATION.
			assertEquals("Notifications", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
		}
		try (InputStream copy = this.host.app.getContentResolver().openInputStream(sound)) {
			int length = 0;
			// Sums the size of each chunk until read returns -1, so a copy that is cut short or
			// padded fails the length check.
			for (int count = copy.read(new byte[4096]); count > 0; count = copy.read(new byte[4096])) {
				length += count;
			}
			assertEquals(8044, length);
		}
	}

	@Test
	public void refusesALiveStreamAndAMissingFile() {
		final Broadcasts broadcasts = new Broadcasts(this.host.app, SetRingtoneServiceTest.PREFIX, "RINGTONE_SET", "ERROR");

		// A LIVE_STREAM item and a path that does not exist must each give one ERROR and never
		// RINGTONE_SET.
		this.setAsSound(new AudioItem("http://127.0.0.1:18000/stream", "Live", "", AudioItem.TrackType.LIVE_STREAM),
				RingtoneManager.TYPE_RINGTONE);
		this.setAsSound(new AudioItem("/missing/track.wav", "Missing", "", AudioItem.TrackType.AUDIO),
				RingtoneManager.TYPE_ALARM);

		assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts.received);
	}
}
