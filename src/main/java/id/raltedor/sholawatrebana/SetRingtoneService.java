/*
 * An IntentService handles each intent in turn on its worker thread. onHandleIntent reads the
 * track, its folder and the sound type from prefixed extras, opens the track from the assets or
 * the file system, and passes the stream to addSound. addSound creates a media store entry and
 * copies the bytes into it, and the returned content address becomes the default for the type. The
 * result goes out as a local broadcast that carries all the request's extras, so a receiver can
 * tell which request it answers.
 */
package id.raltedor.sholawatrebana;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default sound of a type (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
 * TYPE_ALARM): adds a copy of it to the media store, in the shared folder of that type, and sets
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
		// Starts as ERROR, so a null item, a live stream and any IOException all end in the ERROR
		// broadcast. Only a completed copy and set changes it.
		String result = "ERROR";
		if ((item != null) && !item.type.isLiveStream()) {
			// An asset is relative to the playlist's folder, as in the screen.
			try (InputStream in = item.isAsset()
					? this.getAssets().open(((folder != null) && !folder.isEmpty()) ? folder + "/" + item.uri : item.uri)
					: new FileInputStream(Uri.parse(item.uri).getPath())) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, this.addSound(in, item, type));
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
	 * Adds the track to the media store as a sound of the type, in the type's shared folder, and
	 * copies its content there.
	 */
	private Uri addSound(final InputStream in, final AudioItem item, final int type) throws IOException {
		// Any type other than alarm or notification goes to the ringtones folder.
		final String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
				: ((type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
						: Environment.DIRECTORY_RINGTONES);
		// The display name is the last part of the address, so "a/b/c.mp3" gives "c.mp3". Its
		// extension drives the guessed MIME type, which is null for an unknown extension.
		final String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// From Android 10 the store places the file by RELATIVE_PATH. Before that, the absolute
		// DATA path is given, and the public folder is created first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			final File sounds = Environment.getExternalStoragePublicDirectory(directory);
			sounds.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(sounds, name).getPath());
		}
		final ContentResolver resolver = this.getContentResolver();
		// A null result from insert becomes an IOException, so the caller broadcasts ERROR instead
		// of setting a null sound.
		final Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (sound == null) {
			throw new IOException("The media store did not take " + name);
		}
		try (OutputStream out = resolver.openOutputStream(sound)) {
			final byte[] buffer = new byte[16384];
			for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
				out.write(buffer, 0, count);
			}
		}
		return sound;
	}
}
