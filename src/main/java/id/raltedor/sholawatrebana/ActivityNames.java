/*
 * Gives the display label of one of the app's screens, picked by its position in a string array of
 * class names, or the app's own label when that fails.
 */
package id.raltedor.sholawatrebana;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up the label of a screen listed in activity_000_classes.
 */
final class ActivityNames {
	private ActivityNames() {
	}

	/**
	 * An index outside the list, such as -1, or a screen that is not declared gives the app's own
	 * label.
	 */
	static String getName(final Context context, final int index) {
		final PackageManager packageManager = context.getPackageManager();
		final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		// The range check keeps -1 or a too-large index from throwing; such an index goes straight
		// to the app label.
		if ((index >= 0) && (index < classes.length)) {
			try {
				// Each array entry is a class name relative to the package, so it is joined to the
				// package name with a dot to form the component whose manifest label is loaded.
				return packageManager.getActivityInfo(
						new ComponentName(context, context.getPackageName() + "." + classes[index]), 0)
						.loadLabel(packageManager).toString();
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}
}
