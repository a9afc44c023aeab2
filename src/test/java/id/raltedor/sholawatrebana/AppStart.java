/*
 * Robolectric smoke test that starts the main screen through Host while a local live-stream server
 * listens on the port of the shipped live stream address. It then renders the window's decor view
 * into a PNG file.
 */
package id.raltedor.sholawatrebana;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import shoutcast.LiveStreamServer;

/**
 * The app's start: Audio377088 launched as the launcher does, in Robolectric, with the host doing
 * its part and the live stream's stand-in server running where the shipped setting points; the
 * screen is saved to target/screen.png. Run it with mvn test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		final Host host = new Host();
		// Only the port is taken from the live_stream_address string, so the screen's own
		// connection reaches this server with no setting changed.
		final LiveStreamServer server = new LiveStreamServer(
				Uri.parse(host.app.getString(R.string.live_stream_address)).getPort(), 100, 128, "Rebana Night");
		try (OutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
			final View screen = host.launch().get().getWindow().getDecorView();
			// The bitmap takes the decor view's size after launch has laid it out, and native
			// graphics mode makes the draw produce real pixels.
			final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			// Stopped in finally, so a failed launch or write still frees the server's port.
			server.stop();
		}
	}
}
