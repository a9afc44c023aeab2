/*
 * Test receiver registered with LocalBroadcastManager for actions built from one prefix. Each
 * broadcast adds its last dot-separated name part to received, with the status appended for
 * errors, and adds the full intent to intents.
 */
package id.raltedor.sholawatrebana;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the app's local broadcasts of the given actions, by their last name part, with the
 * STATUS extra where there is one: "ERROR:CANCELLED_LOADING".
 */
final class Broadcasts extends BroadcastReceiver {
	final List<String>	received	= new ArrayList<>();
	final List<Intent>	intents		= new ArrayList<>();

	Broadcasts(final Context context, final String prefix, final String... names) {
		final IntentFilter filter = new IntentFilter();
		// An intent matches only if the filter holds all of the intent's categories, so this lets
		// broadcasts that carry the default category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (final String name : names) {
			filter.addAction(prefix + name);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// For an action ending in .PLAYLIST_SAVED, the name kept is PLAYLIST_SAVED.
		final String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
		final String status = intent.getStringExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.STATUS");
		// The status is appended only to ERROR broadcasts, and only when it is set, so every other
		// broadcast is compared by its name alone.
		this.received.add((status != null) && name.equals("ERROR") ? name + ":" + status : name);
		this.intents.add(intent);
	}
}
