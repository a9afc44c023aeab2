/*
 * Reads single values from a context's theme: each lookup asks for a one-entry styled attribute
 * array for the requested attribute, reads index 0 and then recycles the array. Text colours come
 * from the framework's primary and secondary text colour attributes. getThemeContext wraps a
 * context in another theme, so callers can read that theme's values through the same lookups.
 */
package id.raltedor.sholawatrebana;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	static int getAttrColor(final Context context, final int attr) {
		// Falls back to 0 (fully transparent black in ARGB) when the theme sets no colour for the
		// attribute.
		return ThemeUtils.getAttrColor(context, attr, 0);
	}

	/**
	 * 0 when the theme does not set the attribute.
	 */
	static int getAttrResourceId(final Context context, final int attr) {
		final TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		final int resourceId = values.getResourceId(0, 0);
		// The array is recycled only after the value has been read out of it, because recycling
		// hands it back to the framework.
		values.recycle();
		return resourceId;
	}

	static Context getThemeContext(final Context context, final int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	static int getTextColor(final Context context) {
		return ThemeUtils.getAttrColor(context, android.R.attr.textColorPrimary, 0);
	}

	static int getSecondaryTextColor(final Context context, final int defaultColor) {
		return ThemeUtils.getAttrColor(context, android.R.attr.textColorSecondary, defaultColor);
	}

	private static int getAttrColor(final Context context, final int attr, final int defaultColor) {
		final TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		final int color = values.getColor(0, defaultColor);
		values.recycle();
		return color;
	}
}
