/*
 * Reports network state from ConnectivityManager's active network, reached through a context set
 * from outside; before that context is set, or with no active network, both checks answer false.
 */
package id.raltedor.sholawatrebana;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a network, from the system's ConnectivityManager.
 */
final class Connectivity {
	/** The application, set by AudioCacheService when it is created. */
	static Context	context;

	private Connectivity() {
	}

	static boolean isConnected() {
		final NetworkInfo network = Connectivity.getActiveNetwork();
		return (network != null) && network.isConnected();
	}

	static boolean isWifiConnected() {
		final NetworkInfo network = Connectivity.getActiveNetwork();
		// Wi-Fi must be the active network's type and connected; a connected mobile network
		// answers false.
		return (network != null) && network.isConnected() && (network.getType() == ConnectivityManager.TYPE_WIFI);
	}

	private static NetworkInfo getActiveNetwork() {
		final Context application = Connectivity.context;
		return (application != null)
				? ((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()
				: null;
	}
}
