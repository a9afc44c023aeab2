/*
 * Every int defaults to 0 and the title to an empty string, so a fresh instance, like EMPTY, reads
 * as off the air with no title.
 */
package id.raltedor.sholawatrebana;

/**
 * A live stream's status as its server reports it. A status other than 0 means the stream is on
 * the air; the bitrate is in kbps.
 */
class StreamMetadata {
	/**
	 * Shared by every caller of empty(); writing its fields would change what all of them see.
	 */
	private static final StreamMetadata	EMPTY	= new StreamMetadata();

	int									currentListeners;
	int									status;
	int									peakListeners;
	int									maxListeners;
	int									uniqueListeners;
	int									bitrate;
	String								title	= "";

	/**
	 * The one instance that stands for no data.
	 */
	static StreamMetadata empty() {
		return StreamMetadata.EMPTY;
	}

	String getTitle() {
		return this.title;
	}
}
