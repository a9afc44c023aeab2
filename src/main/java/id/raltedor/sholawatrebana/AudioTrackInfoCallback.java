package id.raltedor.sholawatrebana;

/**
 * Fills the owner's track-info fields and shows the track info dialog. Title and description
 * always come from the item; a null TrackInfo blanks the rest.
 */
final class AudioTrackInfoCallback implements TrackInfoListener {
	final Audio377088	owner;
	final AudioItem		item;

	AudioTrackInfoCallback(final Audio377088 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		this.owner.removeDialog(Audio377088.DIALOG_GETTING_TRACK_INFO);
		Audio377088.clearTrackInfoViews(this.owner);

		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		Audio377088.updateTrackInfoViews(this.owner);

		this.owner.showingTrackInfo = true;
		// Runs after the fields are filled, unlike AudioTrackResetTask, which ends the load first.
		Audio377088.endTrackInfoLoad(this.owner);
		this.owner.showDialog(Audio377088.DIALOG_TRACK_INFO);
	}
}
