/*
 * Drives the repeat and shuffle controls, both the indicator buttons and the menu items. It checks
 * that three places agree: the toast, AudioService's mode, and the preference file named after
 * AudioActivity. A relaunch then checks that the kept modes are read back into the icons and the
 * service. The second test lets tracks end by advancing the main looper's clock by
 * Host.TRACK_MILLIS and settling.
 */
package id.raltedor.sholawatrebana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The shuffle and repeat controls, kept in preferences and followed by the service.
 */
@RunWith(RobolectricTestRunner.class)
public class ShuffleRepeatTest {
	private final Host	host	= new Host();

	private SharedPreferences preferences() {
		// REPEAT_MODE and PLAYLIST_MODE hold enum names as strings. Mode 0 is MODE_PRIVATE.
		return this.host.app.getSharedPreferences("id.raltedor.sholawatrebana.AudioActivity", 0);
	}

	/**
	 * ImageView has no getter for a filter's colour, so the private mColor field is read. A view
	 * with no colour filter makes this fail.
	 */
	private static int tint(final Audio377088 activity, final int id) {
		return ReflectionHelpers.getField(((ImageView) activity.findViewById(id)).getColorFilter(), "mColor");
	}

	@Test
	public void buttonsAndSubmenusSetTheModesWhichAreKept() {
		final Audio377088 activity = this.host.launch().get();
		final AudioService service = this.host.service(AudioService.class);
		final String[] toasts = { "Repeating current song", "Repeating all songs", "Repeat is off" };
		final Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
				Playlist.RepeatMode.OFF };
		// From the starting OFF, each click cycles to ONE_TRACK, then ALL_TRACKS, then back to
		// OFF.
		for (int i = 0; i < 3; i++) {
			AudioServiceTest.click(this.host, activity, R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], service.getRepeatMode());
			assertEquals(modes[i].name(), this.preferences().getString("REPEAT_MODE", null));
		}
		AudioServiceTest.click(this.host, activity, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", this.preferences().getString("PLAYLIST_MODE", null));
		// The shuffle order covers the three tracks of the default list.
		assertEquals(3, service.getPlaylist().shuffleOrder.size());
		// When shuffle is on, its indicator takes the play button's tint. After shuffle is
		// switched off, the relaunch below expects the two tints to differ.
		assertEquals(ShuffleRepeatTest.tint(activity, R.id.play), ShuffleRepeatTest.tint(activity, R.id.indicator_shuffle));

		// Menu items set a mode directly instead of cycling through the modes.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", this.preferences().getString("REPEAT_MODE", null));
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", this.preferences().getString("PLAYLIST_MODE", null));

		final Audio377088 next = this.host.launch().get();
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageView) next.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		assertNotEquals(ShuffleRepeatTest.tint(next, R.id.play), ShuffleRepeatTest.tint(next, R.id.indicator_shuffle));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, this.host.service(AudioService.class).getRepeatMode());
	}

	@Test
	public void serviceFollowsTheRepeatModeWhenATrackEnds() {
		final Audio377088 activity = this.host.launch().get();
		final AudioService service = this.host.service(AudioService.class);
		// With repeat-one set, playing row 1 to its end must restart the same track and keep it
		// playing.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		AudioServiceTest.tapRow(activity, 1);
		this.host.settle();

		this.playToTheEnd();
		assertEquals("Sholawat 2", service.getCurrentItem().title);
		assertEquals(AudioService.State.Playing, service.getState());

		// With repeat-all, row 1 moves on to row 2 at its end, and the last row wraps to row 0.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		this.playToTheEnd();
		assertEquals("Live Rebana", service.getCurrentItem().title);
		this.playToTheEnd();
		assertEquals("Sholawat 1", service.getCurrentItem().title);

		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		// With repeat off, the end of the last row stops playback and clears the title.
		AudioServiceTest.tapRow(activity, 2);
		this.host.settle();
		this.playToTheEnd();
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals("No track", Audio377088Test.text(activity, R.id.track_title));
	}

	private void playToTheEnd() {
		// Advancing the clock by one track's length lets the track reach its end, and settle then
		// runs the service work that follows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS));
		this.host.settle();
	}
}
