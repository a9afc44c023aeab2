package id.raltedor.sholawatrebana;

/**
 * Resource ids that views read by name.
 */
final class ResourceIds {
	private ResourceIds() {
	}

	static final class Styleables {
		/** Index 0: adjust flags (1 width, 2 height); 1: heightRatio; 2: referenceView; 3: widthRatio. */
		static final int[]	AspectRatioImageView	= R.styleable.AspectRatioImageView;

		private Styleables() {
		}
	}
}
