/*
 * Checks the playlist manager by what it does rather than its internals. A playlist JSON file is
 * written to private storage before launch, and the row count of the activity's list shows the
 * result: 1 means the file's one track was loaded, and 3 means the default list was expanded. The
 * manager's broadcasts, captured through Broadcasts, report why. The order is write the file,
 * register the receiver, then launch, so that the first load's broadcast is caught.
 */
package id.raltedor.sholawatrebana;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The playlist manager's rules: the one-day limit of the playlist file, and its errors.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String	ACTION	= "id.raltedor.sholawatrebana.Audio377088.PlaylistManager.action.";
	private static final String	EXTRA	= "id.raltedor.sholawatrebana.PlaylistManager.extra.";

	private final Host			host	= new Host();

	/**
	 * Static and package-visible so TrackInfoTest can seed its own playlists. MODE_PRIVATE
	 * replaces any earlier content of the file, so each call starts the file over.
	 */
	static void writePlaylistFile(final Host host, final String content) throws IOException {
		try (FileOutputStream out = host.app.openFileOutput("Audio377088_playlist.json", Context.MODE_PRIVATE)) {
			out.write(content.getBytes("UTF-8"));
		}
	}

	/**
	 * One item only, so that a loaded file (1 row) can be told apart from an expanded default list
	 * (3 rows). savedAt is in epoch milliseconds.
	 */
	private String oneTrackPlaylist(final long savedAt) {
		return "{\"savedAt\":" + savedAt + ",\"playlistId\":\"Audio377088/playlist_844027_660548_377088\","
				+ "\"folder\":\"Audio377088/playlist_844027_660548_377088\",\"items\":[{\"uri\":\"sholawat_1.wav\","
				+ "\"title\":\"Kept\",\"description\":\"\",\"type\":\"AUDIO\"}]}";
	}

	@Test
	public void loadsAPlaylistFileYoungerThanADayAndExpandsAnOlderOne() throws IOException {
		// An age of one hour is 3,600,000 ms, which is under the 86,400,000 ms day, so the file is
		// loaded as it stands.
		PlaylistManagerTest.writePlaylistFile(this.host, this.oneTrackPlaylist(System.currentTimeMillis() - 3600000));
		assertEquals(1, Audio377088Test.list(this.host.launch().get()).getAdapter().getItemCount());

		// At two days (172,800,000 ms) the file is past the limit and the test expects expansion
		// with status STALE.
		PlaylistManagerTest.writePlaylistFile(this.host, this.oneTrackPlaylist(System.currentTimeMillis() - 2 * 86400000L));
		// Registered after the first launch, so index 0 is the second launch's broadcast and not
		// the first one's.
		final Broadcasts broadcasts = Audio377088Test.managerBroadcasts(this.host);
		assertEquals(3, Audio377088Test.list(this.host.launch().get()).getAdapter().getItemCount());
		assertEquals("STALE", broadcasts.intents.get(0).getStringExtra(PlaylistManagerTest.EXTRA + "STATUS"));
	}

	@Test
	public void expandsWhenThePlaylistFileCannotBeRead() throws IOException {
		// Truncated JSON that cannot be parsed, so loading must fail and fall back to expansion.
		PlaylistManagerTest.writePlaylistFile(this.host, "{\"savedAt\":");
		final Broadcasts broadcasts = Audio377088Test.managerBroadcasts(this.host);

		assertEquals(3, Audio377088Test.list(this.host.launch().get()).getAdapter().getItemCount());
		// received holds the action suffixes in arrival order, and intents holds the full intents
		// whose extras carry the status.
		assertEquals("PLAYLIST_NOT_LOADED", broadcasts.received.get(0));
		assertEquals("ERROR_LOADING", broadcasts.intents.get(0).getStringExtra(PlaylistManagerTest.EXTRA + "STATUS"));
	}

	@Test
	public void broadcastsErrorsAndCancellation() {
		final Broadcasts broadcasts = Audio377088Test.managerBroadcasts(this.host);
		// LOAD and EXPAND carry no extras and SAVE carries only a file name; the test expects each
		// of them to fail with its own error.
		final Intent manager = new Intent(this.host.app, Audio377088_PlaylistManager.class);

		this.host.app.startService(new Intent(manager).setAction(PlaylistManagerTest.ACTION + "LOAD"));
		this.host.app.startService(new Intent(manager).setAction(PlaylistManagerTest.ACTION + "EXPAND"));
		this.host.app.startService(new Intent(manager).setAction(PlaylistManagerTest.ACTION + "SAVE")
				.putExtra(PlaylistManagerTest.EXTRA + "FILENAME", "Audio377088_playlist.json"));
		// Lets the three jobs finish and broadcast before the cancel, so their errors come first
		// in the list.
		this.host.settle();
		// Both reach one manager: a cancelled manager cancels the jobs it still gets.
		this.host.deliver(new Intent(manager).setAction(PlaylistManagerTest.ACTION + "CANCEL"));
		this.host.deliver(new Intent(manager).setAction(PlaylistManagerTest.ACTION + "LOAD")
				.putExtra(PlaylistManagerTest.EXTRA + "FILENAME", "Audio377088_playlist.json"));
		this.host.settle();

		// Errors arrive in the order the jobs were sent, and the LOAD sent after CANCEL reports
		// CANCELLED_LOADING instead of running.
		assertEquals(Arrays.asList("ERROR:ERROR_LOADING", "ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING",
				"ERROR:CANCELLED_LOADING"), broadcasts.received);
	}
}
