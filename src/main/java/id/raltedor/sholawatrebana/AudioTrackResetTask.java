/*
 * Shows the track info dialog for an item with no fetched details. It dismisses the getting-info
 * dialog and ends the load. It then fills the owner's fields from the item's title and
 * description, leaves the other fields blank and refreshes the views before showing the dialog.
 */
package id.raltedor.sholawatrebana;

final class AudioTrackResetTask implements Runnable {
	final Audio377088	owner;
	final AudioItem		item;

	AudioTrackResetTask(final Audio377088 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio377088.DIALOG_GETTING_TRACK_INFO);
		Audio377088.clearTrackInfoViews(this.owner);
		// Ends the load before the fields are set, the reverse of AudioTrackInfoCallback.
		Audio377088.endTrackInfoLoad(this.owner);

		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		Audio377088.updateTrackInfoViews(this.owner);

		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio377088.DIALOG_TRACK_INFO);
	}
}
