/*
 * Turns a millisecond count into clock text for the player controls, leaving out the hours field
 * below one hour.
 */
package id.raltedor.sholawatrebana;

import java.util.Locale;

/**
 * Formats a time in milliseconds for the music controls.
 */
final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * For example, 65000 gives "1:05" and 3725000 gives "1:02:05". Negative times give "0:00".
	 */
	static String format(final int millis) {
		// Integer division truncates first, so 1999 shows as 0:01. The clamp then turns any
		// negative result, such as -1500 giving -1, into zero.
		final int totalSeconds = Math.max(0, millis / 1000);
		final int hours = totalSeconds / 3600;
		final int minutes = (totalSeconds / 60) % 60;
		final int seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
