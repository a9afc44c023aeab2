/*
 * Describes one playable track and lets it travel as a Parcelable. The address decides how the
 * track is reached: isAsset, isWebLink and isDownloadable classify it by scheme. isSameTrack
 * compares two items by normalized address alone, unlike equals, which compares every field.
 * writeToParcel fixes the parcel layout, and CREATOR must read it back in the same order.
 */
package id.raltedor.sholawatrebana;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The address is an asset path relative to the playlist's folder, a file
 * path, or a web address.
 */
public class AudioItem implements Parcelable {
	/**
	 * The track types named by the Audio377088_track_types array.
	 */
	enum TrackType {
		AUDIO, LIVE_STREAM;

		boolean isLiveStream() {
			return this == TrackType.LIVE_STREAM;
		}
	}

	private static final AudioItem					EMPTY	= new AudioItem("", "", "", TrackType.AUDIO);

	public static final Parcelable.Creator<AudioItem>	CREATOR	= new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			// Reads in the order writeToParcel writes: address, title, description, type name,
			// then artist, album and year; a type name not in TrackType makes valueOf throw.
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};

	final String		uri;
	final String		title;
	final String		description;
	final TrackType		type;
	/**
	 * Tags start empty rather than null and are filled in after construction.
	 */
	String				artist	= "";
	String				album	= "";
	String				year	= "";

	AudioItem(final String uri, final String title, final String description, final TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * A shared item with empty fields, which matches no track.
	 */
	static AudioItem empty() {
		return AudioItem.EMPTY;
	}

	/**
	 * Lower-cases the scheme and drops surrounding blanks, so "HTTP://Host/a " gives "http://Host/a".
	 */
	static String normalizeUri(final String uri) {
		return Uri.parse(uri.trim()).normalizeScheme().toString();
	}

	/**
	 * Two items are the same track when their addresses match after normalizeUri, ignoring case.
	 */
	static boolean isSameTrack(final AudioItem first, final AudioItem second) {
		return (first != null) && (second != null) && (first.uri != null) && (second.uri != null)
				&& AudioItem.normalizeUri(first.uri).equalsIgnoreCase(AudioItem.normalizeUri(second.uri));
	}

	boolean isWebLink() {
		final String scheme = (this.uri != null) ? Uri.parse(this.uri).getScheme() : null;
		// Only http and https count, in any case; a null address or one with no scheme answers
		// false.
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/**
	 * An address with no scheme that does not start with "/" names an asset.
	 */
	boolean isAsset() {
		return (this.uri != null) && !this.uri.startsWith("/") && (Uri.parse(this.uri).getScheme() == null);
	}

	boolean isDownloadable() {
		// Only web addresses can be downloaded; assets and file paths are already on the device.
		return this.isWebLink();
	}

	@Override
	public boolean equals(final Object other) {
		if (!(other instanceof AudioItem)) {
			return false;
		}
		final AudioItem item = (AudioItem) other;
		return EqualityUtils.areEqual(this.uri, item.uri) && EqualityUtils.areEqual(this.title, item.title)
				&& EqualityUtils.areEqual(this.description, item.description) && (this.type == item.type)
				&& EqualityUtils.areEqual(this.artist, item.artist) && EqualityUtils.areEqual(this.album, item.album)
				&& EqualityUtils.areEqual(this.year, item.year);
	}

	@Override
	public int hashCode() {
		// Using only the address keeps hashCode consistent with equals, since equal items always
		// have equal addresses.
		return (this.uri != null) ? this.uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeString(this.uri);
		out.writeString(this.title);
		out.writeString(this.description);
		// The type is written by name, so CREATOR maps it back through TrackType.valueOf.
		out.writeString(this.type.name());
		out.writeString(this.artist);
		out.writeString(this.album);
		out.writeString(this.year);
	}
}
