/*
 * STAND-IN: the ad service is not rebuilt. This app's ad network is "none", so no provider is
 * found and no ad is shown: the content ad area stays hidden.
 */
package id.raltedor.sholawatrebana;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {
	private AdManager() {
	}

	/**
	 * Shows the content ad area only when an ad provider serves this screen.
	 */
	static void attachContentAd(final Activity activity, final LinearLayout layout) {
		if (layout != null) {
			layout.setVisibility((AdProviders.forActivity(activity) != null) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * No provider holds ads, so there is nothing to drop.
	 */
	static void reset() {
	}
}
