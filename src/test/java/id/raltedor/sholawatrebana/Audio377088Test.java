/*
 * Launches the main screen through Host and checks its first render and the playlist manager's
 * broadcasts on a first and a later start. It also checks that the playlist survives stop, restart
 * and recreation, that the menu actions work, and what is written to preferences on pause. A
 * Broadcasts receiver records the manager's messages and is registered just before the actions
 * whose broadcasts matter.
 */
package id.raltedor.sholawatrebana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * What the screen does, each run from a launcher start.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio377088Test {
	/**
	 * Action prefix of the playlist manager's local broadcasts; managerBroadcasts appends each
	 * short name to it.
	 */
	static final String	MANAGER	= "id.raltedor.sholawatrebana.Audio377088.PlaylistManager.broadcast.";

	private final Host	host	= new Host();

	static Broadcasts managerBroadcasts(final Host host) {
		return new Broadcasts(host.app, Audio377088Test.MANAGER, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
				"PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
	}

	static String text(final Audio377088 activity, final int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static RecyclerView list(final Audio377088 activity) {
		return activity.findViewById(R.id.recycler);
	}

	@Test
	public void opensWithTitleIdleControlsAndTracks() {
		// Registered before the launch, so the first start's broadcasts are captured.
		final Broadcasts broadcasts = Audio377088Test.managerBroadcasts(this.host);
		final Audio377088 activity = this.host.launch().get();

		assertEquals("Sholawat Rebana", activity.getSupportActionBar().getTitle().toString());
		assertEquals("No track", Audio377088Test.text(activity, R.id.track_title));
		assertEquals("0:00", Audio377088Test.text(activity, R.id.time_current));
		assertEquals("0:00", Audio377088Test.text(activity, R.id.time_total));
		final RecyclerView list = Audio377088Test.list(activity);
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Live Rebana", ((TextView) list.getLayoutManager().findViewByPosition(2)).getText().toString());
		// A first run has no saved playlist, so the expected order is not loaded, then expanded,
		// then saved. The save leaves the JSON file that the next line checks.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.received);
		assertTrue(activity.getFileStreamPath("Audio377088_playlist.json").exists());

		broadcasts.received.clear();
		// A second launch in the same Host finds the file written above, so its first broadcast is
		// PLAYLIST_LOADED.
		final Audio377088 next = this.host.launch().get();
		assertEquals("PLAYLIST_LOADED", broadcasts.received.get(0));
		assertEquals(3, Audio377088Test.list(next).getAdapter().getItemCount());
	}

	@Test
	public void keepsThePlaylistAcrossStopAndRefreshesIt() {
		final ActivityController<Audio377088> controller = this.host.launch();
		// Registered after the launch, so only the broadcasts caused by stopping and restarting
		// are recorded.
		final Broadcasts broadcasts = Audio377088Test.managerBroadcasts(this.host);

		controller.pause().stop();
		this.host.settle();
		controller.restart().start().resume();
		this.host.settle();
		// Stopping saves the playlist, and restarting loads it and then saves it again.
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts.received);

		broadcasts.received.clear();
		final Audio377088 activity = controller.get();
		// The refresh item's action view stays expanded while a refresh runs and collapses once
		// settle has carried the refresh to its end.
		final MenuItem refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		this.host.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.received);
		assertEquals(3, Audio377088Test.list(activity).getAdapter().getItemCount());
	}

	@Test
	public void goToCurrentTrackToasts() {
		final Audio377088 activity = this.host.launch().get();

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);

		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void keepsItsStateAcrossAConfigurationChangeAndOnPause() {
		final ActivityController<Audio377088> controller = this.host.launch();
		// Tapping next with nothing playing starts the first track. The recreated screen must then
		// show that track with the pause button visible.
		controller.get().findViewById(R.id.next).performClick();
		this.host.settle();

		final Audio377088 activity = controller.recreate().get();
		this.host.settle();
		assertEquals("Sholawat 1", Audio377088Test.text(activity, R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(3, Audio377088Test.list(activity).getAdapter().getItemCount());
		assertTrue(ReflectionHelpers.<MenuItem>getField(activity, "refreshMenuItem").isVisible());

		controller.pause();
		// Pausing writes the current track, the player state and the list index to the activity's
		// preferences. The defaults of -1 and null make a missing key fail the asserts.
		final SharedPreferences preferences = activity.getPreferences(0);
		assertEquals(0, preferences.getInt("currentTrack", -1));
		assertEquals("Playing", preferences.getString("playerState", null));
		assertEquals(0, preferences.getInt("listIndex", -1));
	}
}
