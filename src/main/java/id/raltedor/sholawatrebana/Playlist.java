/*
 * Holds the tracks of one screen together with its play state. A playlist is made either by
 * Builder, directly or through PlaylistExpander, which adds prefixes, or by rebuilding from a
 * PlaylistFile. PlaylistFile.write stores the same keys that the file constructor reads back.
 * Navigation works on play positions: getPlayPosition maps the current index into the sequential
 * or shuffled order, and moveToPosition applies the repeat mode and maps the position back to an
 * item index. The audio service shares instances, and checkState guards that this use stays on the
 * main thread.
 */
package id.raltedor.sholawatrebana;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, with the current track, the play order and the repeat mode that decide
 * which track follows.
 */
public class Playlist {
	enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	enum LoadMode {
		AUTOMATIC
	}

	/**
	 * MANUAL: next or previous was asked for; TRACK_ENDED: the current track played to its end.
	 */
	enum AdvanceReason {
		MANUAL, TRACK_ENDED
	}

	/** The playlist's path; a reloaded or expanded copy keeps it. */
	final String					playlistId;
	final String					name;
	final String					sourcePath;
	/** The assets folder of asset tracks, and the folder the expander takes tracks from. */
	final String					folder;
	final String					sourceFolder;
	final Builder.Origin			expansionSource;
	/** Prepended by the expander to each title, file and description. */
	String							titlePrefix			= "";
	String							fileNamePrefix		= "";
	String							descriptionPrefix	= "";
	final LoadMode					loadType;
	final String					ownerClassName;
	ShuffleMode						shuffleMode;
	RepeatMode						repeatMode;
	final List<AudioItem>			items;
	/** Item indices in shuffled play order; used while shuffleMode is SHUFFLE. */
	List<Integer>					shuffleOrder;
	AudioService.State				playerState			= AudioService.State.Stopped;
	/**
	 * -1 means no current track. setCurrentIndex accepts any value, so readers go through
	 * isValidIndex.
	 */
	private int						currentIndex		= -1;

	private Playlist(final Builder builder) {
		this.playlistId = builder.path;
		this.sourcePath = builder.path;
		// For the path "music/rebana" the name is "rebana". Without a slash, lastIndexOf returns
		// -1 and the whole path is kept.
		this.name = builder.path.substring(builder.path.lastIndexOf('/') + 1);
		this.folder = (builder.folder != null) ? builder.folder : builder.path;
		this.sourceFolder = this.folder;
		this.expansionSource = builder.origin;
		this.loadType = builder.loadMode;
		this.ownerClassName = builder.className;
		this.shuffleMode = builder.shuffleMode;
		this.repeatMode = builder.repeatMode;
		// Copies the builder's list, so later additions to the builder do not reach this playlist.
		this.items = new ArrayList<>(builder.tracks);
		// A shuffled playlist gets its order at once, because navigation uses shuffleOrder only
		// when its size matches the item count.
		if (this.shuffleMode == ShuffleMode.SHUFFLE) {
			this.shuffle();
		}
	}

	/**
	 * Rebuilds the playlist that the file was loaded from.
	 */
	Playlist(final PlaylistFile file, final Context context) {
		final JSONObject json = file.json;
		// Missing string keys read as empty strings through optString. The enum keys fall back to
		// defaults, but a stored name that is not a constant makes valueOf throw
		// IllegalArgumentException.
		this.playlistId = json.optString("playlistId");
		this.name = json.optString("name");
		this.sourcePath = json.optString("sourcePath");
		this.folder = json.optString("folder");
		this.sourceFolder = this.folder;
		this.expansionSource = Builder.Origin.valueOf(json.optString("expansionSource", Builder.Origin.LOCAL.name()));
		this.loadType = LoadMode.valueOf(json.optString("loadType", LoadMode.AUTOMATIC.name()));
		// JSONObject.put with a null value leaves the key out on write, and the null fallback here
		// restores a missing owner as null.
		this.ownerClassName = json.optString("ownerClassName", null);
		this.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		this.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		this.items = new ArrayList<>();
		final JSONArray tracks = json.optJSONArray("items");
		// A missing "items" array gives an empty playlist.
		for (int i = 0; (tracks != null) && (i < tracks.length()); i++) {
			final JSONObject track = tracks.optJSONObject(i);
			// A type that names no TrackType makes valueOf throw IllegalArgumentException.
			final AudioItem item = new AudioItem(track.optString("uri"), track.optString("title"),
					track.optString("description"), AudioItem.TrackType.valueOf(track.optString("type")));
			// Tags are not constructor arguments, so they are set afterwards. A tag that was null
			// on write comes back as an empty string.
			item.artist = track.optString("artist");
			item.album = track.optString("album");
			item.year = track.optString("year");
			this.items.add(item);
		}
		// The stored order is kept as it is. isShuffled ignores it unless its size still equals
		// the item count.
		final JSONArray order = json.optJSONArray("shuffleOrder");
		if (order != null) {
			this.shuffleOrder = new ArrayList<>();
			for (int i = 0; i < order.length(); i++) {
				this.shuffleOrder.add(order.optInt(i));
			}
		}
		// An absent key gives -1, meaning no current track.
		this.currentIndex = json.optInt("currentIndex", -1);
	}

	/**
	 * Playlists are shared with the audio service and are compared and changed on the main thread
	 * only.
	 */
	static void checkState() {
		// Comparing loopers tells whether the caller is on the main thread; any other thread gets
		// IllegalStateException.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Playlists are used on the main thread only");
		}
	}

	/**
	 * True when the shipped playlist is expanded by the playlist manager and kept in a file.
	 */
	static boolean isExpandable(final Context context) {
		return context.getResources().getBoolean(R.bool.playlist_is_expandable);
	}

	int getCount() {
		return this.items.size();
	}

	boolean isValidIndex(final int index) {
		return (index >= 0) && (index < this.items.size());
	}

	AudioItem getItem(final int index) {
		return this.isValidIndex(index) ? this.items.get(index) : null;
	}

	String getItemUri(final int index) {
		final AudioItem item = this.getItem(index);
		return (item != null) ? item.uri : null;
	}

	int getCurrentIndex() {
		return this.currentIndex;
	}

	void setCurrentIndex(final int index) {
		this.currentIndex = index;
	}

	boolean isCurrentIndex(final int index) {
		// An index beyond the list never counts as current, even if currentIndex was set to it.
		return (index == this.currentIndex) && this.isValidIndex(index);
	}

	AudioItem getCurrentItem() {
		return this.getItem(this.currentIndex);
	}

	/**
	 * Copies of one playlist, loaded or expanded at other times, share its id.
	 */
	boolean isSamePlaylist(final Playlist other) {
		// Compares ids only, so a reloaded copy with other tracks or modes still counts as the
		// same playlist.
		return (other != null) && EqualityUtils.areEqual(this.playlistId, other.playlistId);
	}

	/**
	 * Makes a new random play order of all items.
	 */
	void shuffle() {
		final List<Integer> order = new ArrayList<>();
		for (int i = 0; i < this.items.size(); i++) {
			order.add(i);
		}
		// Each call gives a fresh random order. The current index is left as it is, and moveToNext
		// finds its place in the new order.
		Collections.shuffle(order);
		this.shuffleOrder = order;
	}

	/**
	 * Moves to the track that follows in play order. A track that ended is played again with
	 * ONE_TRACK; past the last track the list starts over with ALL_TRACKS and ends otherwise.
	 * Returns false, keeping the current track, when there is no track to move to.
	 */
	boolean moveToNext(final AdvanceReason reason) {
		// Only an ended track repeats under ONE_TRACK; a manual next still moves on. This returns
		// false when there is no valid current track.
		if ((reason == AdvanceReason.TRACK_ENDED) && (this.repeatMode == RepeatMode.ONE_TRACK)) {
			return this.isValidIndex(this.currentIndex);
		}
		// With no current track getPlayPosition gives -1, so next starts at position 0. Example:
		// with shuffleOrder [2,0,1] and current index 0, the position is 1, the next position is
		// 2, and the new index is 1.
		return this.moveToPosition(this.getPlayPosition(this.currentIndex) + 1);
	}

	/**
	 * Moves to the track before the current one in play order; before the first track the list
	 * goes on from its end with ALL_TRACKS. Returns false when there is no track to move to.
	 */
	boolean moveToPrevious() {
		final int position = this.getPlayPosition(this.currentIndex);
		// With no current track, previous starts from the last play position. At position 0 the
		// target is -1, which moveToPosition wraps to the end under ALL_TRACKS and refuses
		// otherwise.
		return this.moveToPosition((position < 0) ? this.items.size() - 1 : position - 1);
	}

	private boolean moveToPosition(int position) {
		final int count = this.items.size();
		// An empty list never moves. A position outside the list is allowed only under ALL_TRACKS,
		// where it is wrapped.
		if ((count == 0) || (((position < 0) || (position >= count)) && (this.repeatMode != RepeatMode.ALL_TRACKS))) {
			return false;
		}
		// Adding count before the modulo handles -1: with 5 items, -1 becomes 4 and 5 becomes 0.
		position = (position + count) % count;
		// When shuffled, shuffleOrder maps the play position back to an item index.
		this.currentIndex = this.isShuffled() ? this.shuffleOrder.get(position) : position;
		return true;
	}

	/** -1 when the index is not in the play order. */
	private int getPlayPosition(final int index) {
		if (this.isShuffled()) {
			return this.shuffleOrder.indexOf(index);
		}
		return this.isValidIndex(index) ? index : -1;
	}

	private boolean isShuffled() {
		// A shuffle order made before the item count changed is ignored, so sequential order
		// applies until shuffle runs again.
		return (this.shuffleMode == ShuffleMode.SHUFFLE) && (this.shuffleOrder != null)
				&& (this.shuffleOrder.size() == this.items.size());
	}

	/**
	 * Sets up a playlist; setTracks takes the four track arrays entry by entry.
	 */
	static final class Builder {
		/** Where the expander takes the tracks from: LOCAL, the screen's resource arrays. */
		enum Origin {
			LOCAL
		}

		/**
		 * This must be set before build, because the Playlist constructor takes substring on it.
		 */
		String					path;
		String					folder;
		Origin					origin			= Origin.LOCAL;
		LoadMode				loadMode		= LoadMode.AUTOMATIC;
		ShuffleMode				shuffleMode		= ShuffleMode.SEQUENTIAL;
		RepeatMode				repeatMode		= RepeatMode.OFF;
		String					className;
		private final List<AudioItem>	tracks	= new ArrayList<>();

		Builder(final Context context) {
			// The owning screen's class name ends up as ownerClassName.
			this.className = context.getClass().getName();
		}

		/**
		 * Used by PlaylistExpander, which sets the fields itself and leaves className null.
		 */
		private Builder() {
		}

		Builder setTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
			// The other three arrays must be at least as long as files; a shorter one throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length; i++) {
				this.addTrack(files[i], titles[i], descriptions[i], types[i]);
			}
			return this;
		}

		private void addTrack(final String file, final String title, final String description, final String type) {
			this.tracks.add(new AudioItem(file, title, description, AudioItem.TrackType.valueOf(type)));
		}

		Playlist build() {
			return new Playlist(this);
		}
	}

	/**
	 * Writes a playlist to a JSON file and reads one back; loadedAtMillis is the time the file was
	 * saved.
	 */
	static final class PlaylistFile {
		enum PlaylistFileState {
			IDLE, LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED
		}

		/**
		 * Volatile, so a state set on one thread is seen by others that read it.
		 */
		volatile PlaylistFileState	state	= PlaylistFileState.IDLE;
		long						loadedAtMillis;
		private final Playlist		playlist;
		/**
		 * Set by load and read by the Playlist file constructor, so load must succeed before that
		 * constructor runs.
		 */
		private JSONObject			json;

		PlaylistFile() {
			this(null);
		}

		PlaylistFile(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * True once the file's work was cancelled.
		 */
		boolean isFinished() {
			return this.state == PlaylistFileState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, and IOException when it can't be
		 * read as a playlist.
		 */
		void load(final Context context, final String filename) throws IOException {
			this.state = PlaylistFileState.LOADING;
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// openFileInput reads from the app's private files folder and throws
			// FileNotFoundException when the file is missing.
			try (InputStream in = context.openFileInput(filename)) {
				final byte[] buffer = new byte[8192];
				for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
					bytes.write(buffer, 0, count);
				}
				// The whole file is read first and then parsed as UTF-8, the same encoding write
				// uses.
				this.json = new JSONObject(bytes.toString("UTF-8"));
				// getLong throws JSONException when savedAt is missing, so such a file counts as
				// unreadable.
				this.loadedAtMillis = this.json.getLong("savedAt");
			} catch (final JSONException e) {
				this.state = PlaylistFileState.ERROR;
				throw new IOException(e);
			}
			// Only a load still in LOADING becomes LOADED, so a state set meanwhile by another
			// thread, such as CANCELLED, is kept.
			if (this.state == PlaylistFileState.LOADING) {
				this.state = PlaylistFileState.LOADED;
			}
		}

		void write(final DataOutputStream stream) throws IOException {
			try {
				final JSONObject json = new JSONObject();
				// The write time is read back by load as loadedAtMillis.
				json.put("savedAt", System.currentTimeMillis());
				json.put("playlistId", this.playlist.playlistId);
				json.put("name", this.playlist.name);
				json.put("sourcePath", this.playlist.sourcePath);
				json.put("folder", this.playlist.folder);
				json.put("expansionSource", this.playlist.expansionSource.name());
				json.put("loadType", this.playlist.loadType.name());
				json.put("ownerClassName", this.playlist.ownerClassName);
				json.put("shuffleMode", this.playlist.shuffleMode.name());
				json.put("repeatMode", this.playlist.repeatMode.name());
				// Stored so that the file constructor restores the same current track.
				json.put("currentIndex", this.playlist.currentIndex);
				final JSONArray tracks = new JSONArray();
				for (final AudioItem item : this.playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				json.put("items", tracks);
				// Written only when an order exists; otherwise the file constructor leaves
				// shuffleOrder null.
				if (this.playlist.shuffleOrder != null) {
					json.put("shuffleOrder", new JSONArray(this.playlist.shuffleOrder));
				}
				// Only the UTF-8 JSON text is written, and the stream is left open for the caller.
				stream.write(json.toString().getBytes("UTF-8"));
			} catch (final JSONException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds the tracks of a playlist from the track arrays; cancel stops it between tracks.
	 */
	static final class PlaylistExpander {
		enum PlaylistExpanderState {
			PREPARING, EXPANDING, EXPANDED, CANCELLED
		}

		final String					playlistId;
		final Builder.Origin			expansionSource;
		/**
		 * Becomes the built playlist's folder; when it is null the playlist falls back to its id.
		 */
		String							sourceFolder;
		String							titlePrefix			= "";
		String							fileNamePrefix		= "";
		String							descriptionPrefix	= "";
		/**
		 * Volatile, so a cancel from another thread stops the expand loop before the next track.
		 */
		volatile PlaylistExpanderState	state				= PlaylistExpanderState.PREPARING;

		PlaylistExpander(final String playlistId, final Builder.Origin expansionSource) {
			this.playlistId = playlistId;
			this.expansionSource = expansionSource;
		}

		/**
		 * Synchronized with advance, so a cancel can't be overwritten by a state change in
		 * between.
		 */
		synchronized void cancel() {
			this.state = PlaylistExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return this.state == PlaylistExpanderState.CANCELLED;
		}

		/**
		 * Adds one track per entry of the arrays, each with its prefix, to a playlist with this id.
		 */
		Builder expand(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
			this.advance(PlaylistExpanderState.EXPANDING);
			final Builder builder = new Builder();
			builder.path = this.playlistId;
			builder.folder = this.sourceFolder;
			builder.origin = this.expansionSource;
			// The cancel check runs before each track, so a cancelled expansion returns a builder
			// holding the tracks added so far.
			for (int i = 0; (i < files.length) && !this.isCancelled(); i++) {
				// Example: fileNamePrefix "audio/" and file "a.mp3" give "audio/a.mp3". The empty
				// defaults leave entries unchanged.
				builder.addTrack(this.fileNamePrefix + files[i], this.titlePrefix + titles[i],
						this.descriptionPrefix + descriptions[i], trackTypes[i]);
			}
			// After a cancel, advance keeps CANCELLED, so the caller can tell a partial builder
			// from a full one through isCancelled.
			this.advance(PlaylistExpanderState.EXPANDED);
			return builder;
		}

		/** A cancelled expander stays cancelled. */
		private synchronized void advance(final PlaylistExpanderState next) {
			if (!this.isCancelled()) {
				this.state = next;
			}
		}
	}
}
