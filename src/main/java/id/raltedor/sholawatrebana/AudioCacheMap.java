/*
 * Holds the cache state of tracks, keyed by address, in a concurrent map, and stores it as a
 * binary file: a count, then for each entry the key, status name, saved flag, file path and value.
 * read and write must keep that field order. The setters create missing entries, while the getters
 * hand back a fresh empty item, so reads never add keys. Changing an item's path can delete its
 * old saved file in the background.
 */
package id.raltedor.sholawatrebana;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of tracks, by address, as kept in one cache file. Status changes go to the
 * status listener; a file the map drops itself is reported to the delete listener.
 */
public class AudioCacheMap {
	interface DeleteListener {
		void onDeleted(String fromUri, String toPath, boolean success);
	}

	static final AudioCacheMap				EMPTY	= new AudioCacheMap(null);

	/**
	 * Read at each setStatus call, so it can be attached or cleared at any time; the constructor
	 * leaves it null.
	 */
	CacheController.StatusListener			statusListener;
	DeleteListener							deleteListener;
	private final Map<String, CacheItem>	items	= new ConcurrentHashMap<>();

	AudioCacheMap(final DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Reads a cache file of the app, as write stores it. Throws FileNotFoundException when there
	 * is none.
	 */
	static AudioCacheMap read(final Context context, final String fileName) throws IOException {
		final AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
			// A zero or negative count gives an empty map.
			for (int count = in.readInt(); count > 0; count--) {
				final String key = in.readUTF();
				final CacheItem item = new CacheItem();
				// An unknown status name makes valueOf throw IllegalArgumentException, which the
				// catch below turns into an IOException, so callers see one failure type for a bad
				// file.
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
				item.saved = in.readBoolean();
				item.fileName = in.readUTF();
				item.value = in.readInt();
				map.items.put(key, item);
			}
		} catch (final IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}

	void write(final Context context, final String fileName) throws IOException {
		try (DataOutputStream out = new DataOutputStream(
				new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
			out.writeInt(this.items.size());
			for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
				out.writeUTF(entry.getKey());
				out.writeUTF(entry.getValue().status.name());
				out.writeBoolean(entry.getValue().saved);
				out.writeUTF(entry.getValue().fileName);
				out.writeInt(entry.getValue().value);
			}
		}
	}

	boolean hasEntry(final String key) {
		// ConcurrentHashMap rejects null keys, so null is checked first and answers false.
		return (key != null) && this.items.containsKey(key);
	}

	CacheItem getItem(final String key) {
		final CacheItem item = (key != null) ? this.items.get(key) : null;
		// An unknown key gets a new empty item that is not stored, so changing it leaves the map
		// as it was; writes go through the setters below.
		return (item != null) ? item : CacheItem.empty();
	}

	private CacheItem getOrAdd(final String key) {
		CacheItem item = this.items.get(key);
		if (item == null) {
			item = new CacheItem();
			this.items.put(key, item);
		}
		return item;
	}

	CacheItem.CacheStatus getStatus(final String key) {
		return this.getItem(key).status;
	}

	void setStatus(final String key, final CacheItem.CacheStatus status) {
		this.getOrAdd(key).status = status;
		// Copied to a local so that a listener cleared on another thread between the check and the
		// call cannot cause a null dereference.
		final CacheController.StatusListener listener = this.statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	void setValue(final String key, final int value) {
		this.getOrAdd(key).value = value;
	}

	boolean isCached(final String key) {
		return this.getItem(key).saved;
	}

	void setCached(final String key, final boolean cached) {
		this.getOrAdd(key).saved = cached;
	}

	/** "" when the track has no file. */
	String getFilePath(final String key) {
		return this.getItem(key).fileName;
	}

	/**
	 * A saved file at another path is deleted in the background, and the delete listener told.
	 */
	void setFilePath(final String key, final String path) {
		final CacheItem item = this.getOrAdd(key);
		final String oldPath = item.fileName;
		item.fileName = path;
		// Example: a saved item at a.mp3 given b.mp3 loses its saved flag and a.mp3 is deleted;
		// with the same path, an empty old path or a file already gone, nothing is deleted.
		if (item.saved && !oldPath.isEmpty() && !oldPath.equals(path) && new File(oldPath).exists()) {
			item.saved = false;
			new FileDeleter(new FileDeleter.DeleteCallback() {
				@Override
				public void onComplete(final boolean success) {
					// The listener is read when the delete finishes on the main thread, so the one
					// set at that moment is told.
					final DeleteListener listener = AudioCacheMap.this.deleteListener;
					if (listener != null) {
						listener.onDeleted(key, oldPath, success);
					}
				}
			}).execute(oldPath);
		}
	}

	/**
	 * The cache folder on shared storage.
	 */
	String getFolderPath() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
				"id.raltedor.sholawatrebana").getPath();
	}

	/**
	 * A path in the cache folder named after the address's last part, made unique by the
	 * address's hash: "http://host/a/song.mp3" gives ".../1a2b3c_song.mp3".
	 */
	String createFilePath(final String uri) {
		// Everything after the last slash is kept, with any character other than letters, digits,
		// dot, underscore and hyphen replaced by an underscore, so "my song.mp3" becomes
		// "my_song.mp3"; an address ending in a slash gives an empty name.
		final String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(this.getFolderPath(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}

	/**
	 * Adds the other map's items for addresses this map does not hold.
	 */
	void merge(final AudioCacheMap other) {
		for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			// Entries already here win; the other map's items are added as the same objects, not
			// copies.
			if (!this.items.containsKey(entry.getKey())) {
				this.items.put(entry.getKey(), entry.getValue());
			}
		}
	}
}
