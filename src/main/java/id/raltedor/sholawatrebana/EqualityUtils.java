/*
 * Null-tolerant equality used by AudioItem.equals for fields that may be null.
 */
package id.raltedor.sholawatrebana;

/**
 * Null-safe comparison of two values.
 */
final class EqualityUtils {
	private EqualityUtils() {
	}

	static boolean areEqual(final Object first, final Object second) {
		// Two nulls are equal and a null never equals a non-null value; otherwise the first
		// value's equals decides.
		return (first == null) ? (second == null) : first.equals(second);
	}
}
