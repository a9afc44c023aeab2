package id.raltedor.sholawatrebana;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio377088Test {
	@Test
	public void opensWithTitleIdleControlsAndTracks() {
		final Host host = new Host();
		final Audio377088 activity = host.launch().get();

		assertEquals("Sholawat Rebana", activity.getSupportActionBar().getTitle().toString());
		assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
		final RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Sholawat 1", ((TextView) list.getLayoutManager().findViewByPosition(0)).getText().toString());
	}
}
