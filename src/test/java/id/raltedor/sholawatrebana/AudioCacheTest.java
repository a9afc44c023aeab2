/*
 * Exercises the audio download cache against a local HTTP server started for each test on a free
 * port. Paths ending in .html get 100 bytes of text/html, and any other path gets 50000 bytes of
 * audio/wav. Launching the screen through Host binds AudioCacheService, and intents built from the
 * shared prefix drive downloads, deletes, saves and loads. Broadcasts records the local broadcasts
 * of the cache and of FileDownloader. The tests cover merging the screen's own cache file into the
 * shared one, download progress and autoplay, errors, cancelling by timestamp, cache file round
 * trips, and the sync for files that are gone.
 */
package id.raltedor.sholawatrebana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * The download cache: AudioCacheService bound by the screen and driven by its own intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Package prefix shared by every action and extra name that the cache, the downloader and the
	 * player read.
	 */
	private static final String	PREFIX	= "id.raltedor.sholawatrebana.";

	private final Host			host	= new Host();
	private final HttpServer	server;
	private final String		address;

	public AudioCacheTest() throws IOException {
		// Port 0 lets the system choose a free port, which is read back below to build the base
		// address.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", exchange -> {
			final boolean page = exchange.getRequestURI().getPath().endsWith(".html");
			// The body is all zeros, so only its length and type matter. The 50000 bytes are what
			// the file-size and progress asserts expect, and the .html answer is what the error
			// test expects to fail.
			final byte[] body = new byte[page ? 100 : 50000];
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/wav");
			// Sending the exact length before writing gives the client a fixed Content-Length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		this.server.start();
		this.address = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		// The constructor starts a new server for every test, so each one is stopped as soon as
		// its test ends.
		this.server.stop(0);
	}

	/**
	 * Builds a one-entry cache map that a test writes to a file before launch, so the service
	 * finds that entry when it loads.
	 */
	private AudioCacheMap map(final String key, final boolean saved, final String path) {
		final AudioCacheMap map = new AudioCacheMap(null);
		map.setFilePath(key, path);
		map.setCached(key, saved);
		return map;
	}

	private Intent cacheIntent(final String action) {
		// Cache actions use the AudioCache.action segment and are sent explicitly to
		// AudioCacheService.
		return new Intent(AudioCacheTest.PREFIX + "AudioCache.action." + action).setClass(this.host.app,
				AudioCacheService.class);
	}

	private Intent download(final String uri) {
		return this.cacheIntent("DOWNLOAD").putExtra(AudioCacheTest.PREFIX + "extra.FROM_URI", uri);
	}

	@Test
	public void theScreenBindsTheCacheWhichLoadsItsFileAndMergesTheScreensOwn() throws IOException {
		this.map("shared", true, "/music/shared.wav").write(this.host.app, "audio_cache.dat");
		// Both files exist before launch: the shared audio_cache.dat and the screen's own
		// Audio377088_cache.dat.
		this.map("own", true, "/music/own.wav").write(this.host.app, "Audio377088_cache.dat");

		this.host.launch();

		final AudioCacheService cache = this.host.service(AudioCacheService.class);
		// After binding, the service works on the shared file and holds the entries of both files.
		// The screen's own file has been deleted and is recorded through wasNotFound.
		assertEquals("audio_cache.dat", cache.currentFilename);
		assertEquals("/music/shared.wav", cache.getFilePath("shared"));
		assertEquals("/music/own.wav", cache.getFilePath("own"));
		assertFalse(this.host.app.getFileStreamPath("Audio377088_cache.dat").exists());
		assertTrue(AudioCacheService.wasNotFound(this.host.app, "Audio377088_cache.dat"));
	}

	@Test
	public void downloadsWithProgressMarksCachedAndAutoplays() {
		this.host.launch();
		final AudioCacheService cache = this.host.service(AudioCacheService.class);
		// Registered before the download, so the whole sequence of cache broadcasts is recorded.
		final Broadcasts broadcasts = new Broadcasts(this.host.app, AudioCacheTest.PREFIX + "AudioCache.broadcast.",
				"DOWNLOADING", "DOWNLOADED", "ERROR");
		// The autoplay intent plays index 1 through AudioService, which is why the second track,
		// Sholawat 2, is current at the end.
		final Intent play = new Intent(AudioCacheTest.PREFIX + "audio.action.PLAY").setClass(this.host.app, AudioService.class)
				.putExtra(AudioCacheTest.PREFIX + "extra.TRACK_INDEX", 1);
		final String uri = this.address + "song.wav";

		// The download carries the autoplay flag and an immutable PendingIntent for the play
		// command. Settle runs the downloader and then delivers that play start.
		this.host.app.startService(this.download(uri).putExtra(AudioCacheTest.PREFIX + "extra.AUTOPLAY", true).putExtra(
				AudioCacheTest.PREFIX + "extra.AUTOPLAY_INTENT",
				PendingIntent.getService(this.host.app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
		this.host.settle();

		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), broadcasts.received);
		assertTrue(cache.isCached(uri));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(uri).status);
		final File file = new File(cache.getFilePath(uri));
		// The file holds the server's 50000 bytes and lies directly in the cache map's folder.
		assertEquals(50000, file.length());
		assertEquals(new File(cache.cacheMap.getFolderPath()), file.getParentFile());
		// The notification builder is private, so it is called by reflection. Once the download
		// ends, its progress and maximum both equal the byte count and its text is the file's
		// name.
		final Notification progress = ((NotificationCompat.Builder) ReflectionHelpers.callInstanceMethod(cache,
				"getNotificationBuilder")).build();
		assertEquals(50000, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(50000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(file.getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Sholawat 2", this.host.service(AudioService.class).getCurrentItem().title);
		// The service has left the foreground once its only download finished.
		assertTrue(shadowOf(cache).isForegroundStopped());

		// Already cached, or offline: no downloader runs, so no notification is held for one.
		this.host.app.startService(this.download(uri));
		this.host.settle();
		assertTrue(shadowOf(cache).isForegroundStopped());
		final ConnectivityManager connectivity = this.host.app.getSystemService(ConnectivityManager.class);
		final NetworkInfo network = connectivity.getActiveNetworkInfo();
		// Clearing the active network makes the device look offline. The saved info is put back
		// afterwards, so the delete below runs online.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		this.host.app.startService(this.download(this.address + "offline.wav"));
		this.host.settle();
		assertTrue(shadowOf(cache).isForegroundStopped());
		shadowOf(connectivity).setActiveNetworkInfo(network);

		this.host.app.startService(this.cacheIntent("DELETE").putExtra(AudioCacheTest.PREFIX + "extra.FROM_URI", uri));
		this.host.settle();
		// A delete removes both the file and the cached mark.
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
	}

	@Test
	public void anHtmlAnswerOrAFailedConnectionEndsAsError() {
		this.host.launch();
		final AudioCacheService cache = this.host.service(AudioCacheService.class);
		final Broadcasts broadcasts = new Broadcasts(this.host.app, AudioCacheTest.PREFIX + "AudioCache.broadcast.",
				"DOWNLOADED", "ERROR");

		// Two different failures: the .html path is answered with text/html, and the second
		// address points at port 1, where this test runs no server.
		this.host.app.startService(this.download(this.address + "page.html"));
		this.host.app.startService(this.download("http://127.0.0.1:1/song.wav"));
		this.host.settle();

		assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts.received);
		assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(this.address + "page.html").status);
		// No file is left behind for the rejected page.
		assertFalse(new File(cache.getFilePath(this.address + "page.html")).exists());
		assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem("http://127.0.0.1:1/song.wav").status);
	}

	@Test
	public void cancelStopsTheDownloadsOfItsAddressRequestedBeforeIt() {
		final Broadcasts broadcasts = new Broadcasts(this.host.app, AudioCacheTest.PREFIX + "FileDownloader.broadcast.",
				"DOWNLOADED", "CANCELLED");
		final String uri = this.address + "cancelled.wav";
		// The folder is created here because the screen, and with it the cache service, is never
		// launched in this test.
		final File folder = new File(new AudioCacheMap(null).getFolderPath());
		folder.mkdirs();
		final long now = System.currentTimeMillis();
		final Intent downloader = new Intent(this.host.app, FileDownloader.class)
				.putExtra(AudioCacheTest.PREFIX + "extra.FROM_URI", uri);

		// The cancel is stamped now, and the two downloads that follow are stamped one second
		// before and one second after it.
		this.host.app.startService(new Intent(downloader).setAction(AudioCacheTest.PREFIX + "FileDownloader.action.CANCEL")
				.putExtra(AudioCacheTest.PREFIX + "extra.TIMESTAMP", now));
		for (final long requested : new long[] { now - 1000, now + 1000 }) {
			this.host.app.startService(new Intent(downloader).putExtra(AudioCacheTest.PREFIX + "extra.TIMESTAMP", requested)
					.putExtra(AudioCacheTest.PREFIX + "extra.TO_PATH", new File(folder, requested + ".wav").getPath()));
		}
		this.host.settle();

		// Only the earlier request is cancelled and its file is never written; the later one
		// downloads and keeps its file.
		assertEquals(Arrays.asList("CANCELLED", "DOWNLOADED"), broadcasts.received);
		assertFalse(new File(folder, (now - 1000) + ".wav").exists());
		assertTrue(new File(folder, (now + 1000) + ".wav").exists());
	}

	@Test
	public void savesAndLoadsTheCacheFileAndUpdatesAnotherOne() throws IOException {
		this.host.launch();
		final AudioCacheService cache = this.host.service(AudioCacheService.class);
		final Broadcasts broadcasts = new Broadcasts(this.host.app, AudioCacheTest.PREFIX + "AudioCache.broadcast.",
				"SAVED", "LOADED", "DOWNLOADED");
		// An entry marked saved in memory must survive a save to audio_cache.dat and a reload from
		// it.
		cache.setSaved("kept", true);

		this.host.app.startService(this.cacheIntent("SAVE_CACHE"));
		this.host.settle();
		this.host.app.startService(this.cacheIntent("LOAD_CACHE"));
		this.host.settle();
		assertTrue(AudioCacheMap.read(this.host.app, "audio_cache.dat").isCached("kept"));

		final String uri = this.address + "other.wav";
		final File folder = new File(cache.cacheMap.getFolderPath());
		folder.mkdirs();
		final String path = new File(folder, "other.wav").getPath();
		// A downloader started directly with AUDIO_CACHE_FILENAME records its result in that other
		// file. The bound service's map never gains the entry.
		this.host.app.startService(new Intent(this.host.app, FileDownloader.class)
				.putExtra(AudioCacheTest.PREFIX + "extra.FROM_URI", uri).putExtra(AudioCacheTest.PREFIX + "extra.TO_PATH", path)
				.putExtra(AudioCacheTest.PREFIX + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat"));
		this.host.settle();

		assertEquals(Arrays.asList("SAVED", "LOADED", "DOWNLOADED"), broadcasts.received);
		final AudioCacheMap other = AudioCacheMap.read(this.host.app, "other_cache.dat");
		assertTrue(other.isCached(uri));
		assertEquals(path, other.getFilePath(uri));
		assertFalse(cache.hasEntry(uri));
	}

	@Test
	public void theSyncTaskMarksASavedTrackWhoseFileIsGoneAsNotSaved() throws IOException {
		// A saved entry whose path does not exist. After launch the sync keeps the entry but
		// clears its saved flag.
		this.map("sholawat_1.wav", true, "/gone/sholawat_1.wav").write(this.host.app, "audio_cache.dat");

		this.host.launch();

		final AudioCacheService cache = this.host.service(AudioCacheService.class);
		assertTrue(cache.hasEntry("sholawat_1.wav"));
		assertFalse(cache.getItem("sholawat_1.wav").saved);
	}
}
