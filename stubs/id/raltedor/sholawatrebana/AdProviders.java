/*
 * STAND-IN: the ad providers are not rebuilt. This app's ad network is "none", so no screen has
 * a provider.
 */
package id.raltedor.sholawatrebana;

import android.app.Activity;

final class AdProviders {
	private AdProviders() {
	}

	static Object forActivity(final Activity activity) {
		return null;
	}
}
