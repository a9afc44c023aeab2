package id.raltedor.sholawatrebana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Which track follows, by repeat mode and play order.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static Playlist playlist(final Playlist.RepeatMode repeatMode) {
		final Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
		builder.path = "Audio377088/playlist";
		builder.repeatMode = repeatMode;
		final String[] four = { "a", "b", "c", "d" };
		return builder.setTracks(four, four, four, new String[] { "AUDIO", "AUDIO", "AUDIO", "AUDIO" }).build();
	}

	@Test
	public void endsAtTheLastTrackUnlessRepeatingAll() {
		final Playlist off = PlaylistTest.playlist(Playlist.RepeatMode.OFF);
		off.setCurrentIndex(3);
		assertFalse(off.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(3, off.getCurrentIndex());
		off.setCurrentIndex(0);
		assertFalse(off.moveToPrevious());

		final Playlist all = PlaylistTest.playlist(Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(3);
		assertTrue(all.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.moveToPrevious());
		assertEquals(3, all.getCurrentIndex());
	}

	@Test
	public void repeatsOneTrackOnlyWhenItEnds() {
		final Playlist one = PlaylistTest.playlist(Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		assertTrue(one.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, one.getCurrentIndex());
		assertTrue(one.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, one.getCurrentIndex());
	}

	@Test
	public void followsTheShuffleOrder() {
		final Playlist shuffled = PlaylistTest.playlist(Playlist.RepeatMode.OFF);
		shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		shuffled.shuffleOrder = Arrays.asList(2, 0, 3, 1);
		assertTrue(shuffled.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, shuffled.getCurrentIndex());
		assertTrue(shuffled.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, shuffled.getCurrentIndex());
		shuffled.setCurrentIndex(1);
		assertFalse(shuffled.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
		assertTrue(shuffled.moveToPrevious());
		assertEquals(3, shuffled.getCurrentIndex());
	}
}
