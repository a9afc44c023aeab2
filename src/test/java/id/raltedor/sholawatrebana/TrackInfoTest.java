/*
 * Opens the Track info dialog from a row's long-press menu and checks its fields. Asset rows get
 * their tags from a shadowed MediaMetadataRetriever, which is seeded per DataSource. The live
 * row's stats come from whatever server answers at the port in R.string.live_stream_address. The
 * activity shows dialog id 3 while info loads, which the tests treat as the progress dialog. The
 * tests also read the activity's fields lastBadHtml, metadataTask and pendingTrackItem to check
 * what is kept or cleared after a failure or a cancel.
 */
package id.raltedor.sholawatrebana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import shoutcast.LiveStreamServer;

/**
 * The "Track info" context menu item, for asset tracks and the live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final Host	host	= new Host();

	/**
	 * Long-presses the row and picks "Track info" from its context menu.
	 */
	private void chooseTrackInfo(final Audio377088 activity, final int position) {
		// The row must be laid out, because findViewByPosition gives null for rows that are off
		// screen. Item 0 of the context menu is Track info.
		Audio377088Test.list(activity).getLayoutManager().findViewByPosition(position).performLongClick();
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
	}

	/**
	 * Always looks in the most recent dialog, so after a recreate it finds the dialog that was
	 * shown again.
	 */
	private static View infoView(final int id) {
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	private static String info(final int id) {
		return ((TextView) TrackInfoTest.infoView(id)).getText().toString();
	}

	private int streamPort() {
		// The port is taken from the configured address, so servers bind exactly where the
		// activity will connect.
		return Uri.parse(this.host.app.getString(R.string.live_stream_address)).getPort();
	}

	@Test
	public void showsTheTagsOfAnAssetTrackAndKeepsThemAcrossAConfigurationChange() throws IOException {
		// Sixty lines make the description long enough for the scroll view to scroll. In the Java
		// source, "\\n" puts a backslash-n into the JSON text, which JSON parsing turns into a
		// newline.
		final StringBuilder description = new StringBuilder("Verse 1");
		for (int verse = 2; verse <= 60; verse++) {
			description.append("\\nVerse ").append(verse);
		}
		PlaylistManagerTest.writePlaylistFile(this.host, "{\"savedAt\":" + System.currentTimeMillis()
				+ ",\"playlistId\":\"Audio377088/playlist_844027_660548_377088\",\"folder\":"
				+ "\"Audio377088/playlist_844027_660548_377088\",\"items\":[{\"uri\":\"sholawat_1.wav\","
				+ "\"title\":\"Sholawat 1\",\"description\":\"" + description + "\",\"type\":\"AUDIO\"}]}");
		// Metadata added for this DataSource is what the shadowed retriever returns for that
		// asset.
		final DataSource source = AudioServiceTest.assetSource(this.host, "sholawat_1.wav");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hadroh");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		final ActivityController<Audio377088> controller = this.host.launch();

		this.chooseTrackInfo(controller.get(), 0);
		// The progress dialog shows at once, and the tags only arrive after settle.
		assertTrue(shadowOf(controller.get()).getDialogById(3).isShowing());
		this.host.settle();
		this.assertTagsShown();
		// The scroll offset of 300 must come back unchanged after the recreate, along with the
		// tags.
		TrackInfoTest.infoView(R.id.scrollview).scrollTo(0, 300);

		controller.recreate();
		this.host.settle();
		this.assertTagsShown();
		assertEquals(300, TrackInfoTest.infoView(R.id.scrollview).getScrollY());
	}

	private void assertTagsShown() {
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Sholawat 1", TrackInfoTest.info(R.id.title_text));
		assertEquals("Hadroh", TrackInfoTest.info(R.id.artist_text));
		assertEquals("2019", TrackInfoTest.info(R.id.year_text));
		// With no album tag the heading is hidden, and the stats area shows only for the live
		// stream.
		assertEquals(View.GONE, TrackInfoTest.infoView(R.id.album_heading).getVisibility());
		assertEquals(View.GONE, TrackInfoTest.infoView(R.id.shoutcast_text).getVisibility());
		assertTrue(TrackInfoTest.info(R.id.description_text).endsWith("Verse 60"));
	}

	@Test
	public void showsTheLiveStreamsStatsAsItsServerCountsThem() throws IOException {
		// Max listeners is 100, the bitrate is 128 and the stream title is given. One listener
		// connects and reads its first bytes before launch, so the server counts current 1, peak 1
		// and unique 1.
		final LiveStreamServer server = new LiveStreamServer(this.streamPort(), 100, 128, "Rebana Night");
		try (InputStream listener = new URL(this.host.app.getString(R.string.live_stream_address)).openStream()) {
			listener.read(new byte[64]);
			final Audio377088 activity = this.host.launch().get();

			this.chooseTrackInfo(activity, 2);
			this.host.settle();

			// The stream's title from the stats line follows the row title after a blank line.
			assertEquals("Live Rebana\n\nRebana Night", TrackInfoTest.info(R.id.title_text));
			// Each stats field is shown with a label, and the status field 1 reads as Online.
			assertEquals("Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 100\nBitrate: 128 kbps",
					TrackInfoTest.info(R.id.shoutcast_text));
		} finally {
			server.stop();
		}
	}

	@Test
	public void remembersAStreamWhosePageCannotBeRead() throws IOException {
		// A server at the stream port that answers every path with HTML that holds no stats line.
		final HttpServer notStats = HttpServer.create(new InetSocketAddress("127.0.0.1", this.streamPort()), 0);
		notStats.createContext("/", exchange -> {
			final byte[] page = "<html><body>Not here</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		notStats.start();
		final Audio377088 activity = this.host.launch().get();
		try {
			this.chooseTrackInfo(activity, 2);
			this.host.settle();
			// The address whose page could not be read is kept in lastBadHtml.
			assertEquals(this.host.app.getString(R.string.live_stream_address), activity.lastBadHtml);
			// Cancelling the progress dialog must drop the metadata task.
			shadowOf(activity).getDialogById(3).cancel();
			this.host.settle();
			assertNull(activity.metadataTask);
		} finally {
			notStats.stop(0);
		}
		// The server is gone by now. The dialog must still open, with the title only and the stats
		// hidden.
		this.chooseTrackInfo(activity, 2);
		this.host.settle();
		assertEquals("Live Rebana", TrackInfoTest.info(R.id.title_text));
		assertEquals(View.GONE, TrackInfoTest.infoView(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void cancellingTheProgressDialogStopsTheTask() {
		final Audio377088 activity = this.host.launch().get();
		this.chooseTrackInfo(activity, 0);

		// Cancelled before settle, while the info is still being fetched.
		shadowOf(activity).getDialogById(3).cancel();
		this.host.settle();

		// The pending item is cleared and dialog 2 is never created.
		assertNull(activity.pendingTrackItem);
		assertNull(shadowOf(activity).getDialogById(2));
	}

	@Test
	public void failedReadsEndInTheTitleOnlyDialogOrAToast() throws IOException {
		// The first item is a real asset with no metadata seeded and no description key. The
		// second item names a file that is not among the assets.
		PlaylistManagerTest.writePlaylistFile(this.host, "{\"savedAt\":" + System.currentTimeMillis()
				+ ",\"playlistId\":\"Audio377088/playlist_844027_660548_377088\",\"folder\":"
				+ "\"Audio377088/playlist_844027_660548_377088\",\"items\":[{\"uri\":\"sholawat_2.wav\","
				+ "\"title\":\"Untagged\",\"type\":\"AUDIO\"},{\"uri\":\"missing.wav\",\"title\":\"Missing\","
				+ "\"description\":\"Not shipped\",\"type\":\"AUDIO\"}]}");
		final Audio377088 activity = this.host.launch().get();
		for (final String title : new String[] { "Untagged", "Missing" }) {
			this.chooseTrackInfo(activity, title.equals("Untagged") ? 0 : 1);
			this.host.settle();
			assertEquals(title, TrackInfoTest.info(R.id.title_text));
			// Both the untagged and the missing track must end in the title-only dialog, with the
			// artist hidden.
			assertEquals(View.GONE, TrackInfoTest.infoView(R.id.artist_text).getVisibility());
		}
		// The latest dialog is Missing's, so its description still shows.
		assertEquals("Not shipped", TrackInfoTest.info(R.id.description_text));

		// Showing dialog 3 directly with no track pending must end in the failure toast.
		activity.showDialog(3);
		this.host.settle();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
