/*
 * Relays a stream track load for one item to its Audio377088 owner: loaded data goes to
 * applyStreamMetadata, and an error of either stats type records the failing address in
 * lastBadHtml.
 */
package id.raltedor.sholawatrebana;

final class AudioTrackLoadCallback implements TrackDataLoader.TrackLoadListener {
	final Audio377088	owner;
	final AudioItem		item;

	AudioTrackLoadCallback(final Audio377088 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final TrackData trackData) {
		Audio377088.applyStreamMetadata(this.owner, this.item, trackData);
	}

	@Override
	public final void onTrackLoadError(final String address, final int errorType) {
		switch (errorType) {
		// Only these two error types store the address; any other leaves lastBadHtml unchanged.
		case StreamMetadataTask.ERROR_BAD_STATS:
		case StreamMetadataTask.ERROR_NOT_STATS:
			this.owner.lastBadHtml = address;
			break;
		}
	}
}
