/*
 * Drives playback from the main screen's buttons, list rows, seek bar and menu, with Host's media
 * player shadow treating every source as 60000 ms long. Each check compares AudioService's state,
 * current item and position with what the screen shows. The tapRow and click helpers are shared
 * with other tests. assetSource builds the data-source key that Host gives an asset, so a playback
 * error can be attached to a single track.
 */
package id.raltedor.sholawatrebana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Playing the playlist from the screen's controls.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private final Host	host	= new Host();

	static void tapRow(final Audio377088 activity, final int position) {
		// Clicks the row view at a list position without settling, so the caller settles
		// afterwards.
		Audio377088Test.list(activity).getLayoutManager().findViewByPosition(position).performClick();
	}

	static void click(final Host host, final Audio377088 activity, final int id) {
		activity.findViewById(id).performClick();
		// Settling after the click lets the service command and the screen's update run before any
		// assert.
		host.settle();
	}

	private void idleFor(final long millis) {
		// Advances the main looper's clock so timed work such as position ticks and the paused
		// blink runs, then settles the app.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		this.host.settle();
	}

	/**
	 * The host's data source of a shipped track, known by its offset in the app's package.
	 */
	static DataSource assetSource(final Host host, final String track) throws IOException {
		try (AssetFileDescriptor descriptor = host.app.getAssets()
				.openFd("Audio377088/playlist_844027_660548_377088/" + track)) {
			// Uses the same offset form as Host's descriptor transform, so ShadowMediaPlayer can
			// tie an exception to this one track.
			return DataSource.toDataSource("offset:" + descriptor.getStartOffset());
		}
	}

	@Test
	public void playsFromThePlayButtonOrATappedRowPausesResumesAndStops() {
		final Audio377088 activity = this.host.launch().get();
		final AudioService service = this.host.service(AudioService.class);
		AudioServiceTest.click(this.host, activity, R.id.play);
		assertEquals("Sholawat 1", Audio377088Test.text(activity, R.id.track_title));

		AudioServiceTest.tapRow(activity, 1);
		this.host.settle();
		// Tapping row 1 switches to the second track. 5500 ms of looper time then shows the
		// position as 0:05 against the 60000 ms total of 1:00.
		this.idleFor(5500);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("Sholawat 2", Audio377088Test.text(activity, R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals("1:00", Audio377088Test.text(activity, R.id.time_total));
		assertEquals("0:05", Audio377088Test.text(activity, R.id.time_current));
		// The seek bar's maximum is the track length in milliseconds.
		assertEquals(60000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());

		AudioServiceTest.click(this.host, activity, R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());
		final int pausedAt = service.getCurrentPosition();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// While paused, the current time text blinks: it is hidden after 500 ms and shown again
		// after another 500 ms.
		this.idleFor(500);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		this.idleFor(500);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

		AudioServiceTest.click(this.host, activity, R.id.play);
		assertEquals(AudioService.State.Playing, service.getState());
		// Resuming continues from the paused position, with less than a second of drift allowed.
		assertTrue((service.getCurrentPosition() >= pausedAt) && (service.getCurrentPosition() < pausedAt + 1000));

		shadowOf(activity).clickMenuItem(R.id.stop);
		this.host.settle();
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals("No track", Audio377088Test.text(activity, R.id.track_title));
		assertEquals("0:00", Audio377088Test.text(activity, R.id.time_current));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void previousAndNextGoThroughTheServiceElseMoveTheSelection() {
		// Set up without settling, so next is tapped before the playlist is ready and only a toast
		// results.
		final Audio377088 unready = Robolectric.buildActivity(Audio377088.class).setup().get();
		unready.findViewById(R.id.next).performClick();
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());

		final Audio377088 activity = this.host.launch().get();
		final AudioService service = this.host.service(AudioService.class);
		AudioServiceTest.click(this.host, activity, R.id.next);
		assertEquals("Sholawat 1", service.getCurrentItem().title);
		AudioServiceTest.click(this.host, activity, R.id.next);
		assertEquals("Sholawat 2", Audio377088Test.text(activity, R.id.track_title));
		AudioServiceTest.click(this.host, activity, R.id.prev);
		assertEquals("Sholawat 1", service.getCurrentItem().title);

		final Playlist playlist = service.getPlaylist();
		// With the service's playlist cleared, next moves the selection in the screen's own
		// playlist to index 1. The service's current item stays the same.
		service.setPlaylist(null);
		AudioServiceTest.click(this.host, activity, R.id.next);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Sholawat 1", service.getCurrentItem().title);
	}

	@Test
	public void seekBarDragSeeks() {
		final Audio377088 activity = this.host.launch().get();
		AudioServiceTest.tapRow(activity, 1);
		this.host.settle();

		final SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would, with fromUser true at 30000 ms. This seeks the
		// service and updates the time text to 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		this.host.settle();

		assertEquals(30000, this.host.service(AudioService.class).getCurrentPosition());
		assertEquals("0:30", Audio377088Test.text(activity, R.id.time_current));
	}

	@Test
	public void showsTheServiceErrorForATrackThatCannotBePlayed() throws IOException {
		// Registered before launch, so preparing the second track throws. The screen then shows
		// the error and the service ends up stopped.
		ShadowMediaPlayer.addException(AudioServiceTest.assetSource(this.host, "sholawat_2.wav"), new IOException("unreadable"));
		final Audio377088 activity = this.host.launch().get();

		AudioServiceTest.tapRow(activity, 1);
		this.host.settle();

		assertEquals("Unable to play Sholawat 2", Audio377088Test.text(activity, R.id.track_title));
		assertEquals(AudioService.State.Stopped, this.host.service(AudioService.class).getState());
	}

	@Test
	public void playsTheAutoPlayTrackOnceConnected() {
		// The AutoPlayTrack extra names a playlist index, so 1 starts Sholawat 2 once the screen
		// is connected to the service.
		final Audio377088 activity = this.host
				.launch(new Intent(this.host.app, Audio377088.class).putExtra("AutoPlayTrack", 1)).get();

		assertEquals("Sholawat 2", this.host.service(AudioService.class).getCurrentItem().title);
		assertEquals("Sholawat 2", Audio377088Test.text(activity, R.id.track_title));
	}
}
