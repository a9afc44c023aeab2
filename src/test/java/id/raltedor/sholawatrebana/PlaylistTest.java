/*
 * Builds four-track playlists directly, without the service, and checks the index each move lands
 * on. Repeat mode is set through the Builder, while shuffle mode and order are public fields set
 * after building. moveToNext takes the reason for the move, and both moves return false when no
 * track follows.
 */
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
 * Which track follows, by repeat mode and play order, beyond a track's end that the service
 * tests cover.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Tracks a to d use the same string as uri, title and description and sit at indexes 0 to 3.
	 */
	private static Playlist playlist(final Playlist.RepeatMode repeatMode) {
		final Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
		builder.path = "Audio377088/playlist";
		builder.repeatMode = repeatMode;
		final String[] four = { "a", "b", "c", "d" };
		return builder.setTracks(four, four, four, new String[] { "AUDIO", "AUDIO", "AUDIO", "AUDIO" }).build();
	}

	@Test
	public void previousAndAnAskedForNextFollowTheRepeatMode() {
		final Playlist off = PlaylistTest.playlist(Playlist.RepeatMode.OFF);
		off.setCurrentIndex(0);
		// With repeat OFF, previous at the first track is refused and the index stays where it
		// was.
		assertFalse(off.moveToPrevious());
		assertEquals(0, off.getCurrentIndex());

		final Playlist all = PlaylistTest.playlist(Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(0);
		// ALL_TRACKS wraps backwards from the first track to the last, so index 0 goes to 3.
		assertTrue(all.moveToPrevious());
		assertEquals(3, all.getCurrentIndex());

		final Playlist one = PlaylistTest.playlist(Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		// ONE_TRACK does not hold a MANUAL next on the same track: index 1 moves to 2.
		assertTrue(one.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, one.getCurrentIndex());
	}

	@Test
	public void followsTheShuffleOrder() {
		final Playlist shuffled = PlaylistTest.playlist(Playlist.RepeatMode.OFF);
		shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// shuffleOrder lists track indexes in play order, so play runs 2, 0, 3, 1.
		shuffled.shuffleOrder = Arrays.asList(2, 0, 3, 1);
		// The first next lands on the first entry, 2, and the next one follows the order to 0.
		assertTrue(shuffled.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, shuffled.getCurrentIndex());
		assertTrue(shuffled.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, shuffled.getCurrentIndex());
		shuffled.setCurrentIndex(1);
		// Index 1 is the last entry of the order, so with repeat OFF a track end has nowhere to
		// go. Previous steps back in the order, to 3.
		assertFalse(shuffled.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
		assertTrue(shuffled.moveToPrevious());
		assertEquals(3, shuffled.getCurrentIndex());
	}
}
