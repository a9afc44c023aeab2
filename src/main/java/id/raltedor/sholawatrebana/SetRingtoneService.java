package id.raltedor.sholawatrebana;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default sound of a type (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
 * TYPE_ALARM): copies it to the shared folder of that type, adds it to the media store and sets
 * it. Broadcasts RINGTONE_SET, or ERROR for a live stream or a track that can't be copied.
 */
public class SetRingtoneService extends IntentService {
	private static final String	PREFIX	= "id.raltedor.sholawatrebana.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final AudioItem item = intent.getParcelableExtra(SetRingtoneService.PREFIX + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(SetRingtoneService.PREFIX + "AUDIO_FOLDER");
		final int type = intent.getIntExtra(SetRingtoneService.PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "ERROR";
		if ((item != null) && !item.type.isLiveStream()) {
			try {
				final File sound = this.copy(item, folder, type);
				final ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, sound.getPath());
				values.put(MediaStore.MediaColumns.TITLE, item.title);
				values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(sound.getName()));
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
				values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
				final Uri uri = this.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(sound.getPath()),
						values);
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = "RINGTONE_SET";
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent(SetRingtoneService.PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Copies an asset of the folder, or a file, to the shared folder of the sound type.
	 */
	private File copy(final AudioItem item, final String folder, final int type) throws IOException {
		final String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
				: ((type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
						: Environment.DIRECTORY_RINGTONES);
		final File sounds = Environment.getExternalStoragePublicDirectory(directory);
		if (!sounds.isDirectory() && !sounds.mkdirs()) {
			throw new IOException(sounds.getPath());
		}
		final File sound = new File(sounds, item.uri.substring(item.uri.lastIndexOf('/') + 1));
		try (InputStream in = item.isAsset()
				? this.getAssets().open(((folder != null) && !folder.isEmpty()) ? folder + "/" + item.uri : item.uri)
				: new FileInputStream(Uri.parse(item.uri).getPath());
				OutputStream out = new FileOutputStream(sound)) {
			final byte[] buffer = new byte[16384];
			for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
				out.write(buffer, 0, count);
			}
		}
		return sound;
	}
}
