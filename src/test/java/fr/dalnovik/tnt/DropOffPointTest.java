/*
 * Opens the drop-off point screen in one of two ways: by an xett code, which makes the screen
 * query the server, or by a point's JSON passed as an extra. It then checks the screen's texts,
 * icon, opening-hours list and maps menu item.
 */
package fr.dalnovik.tnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The drop-off point screen. */
public class DropOffPointTest extends AppTestCase {

	private static DropOffPointActivity open(Intent i) {
		return Robolectric.buildActivity(DropOffPointActivity.class, i).setup().get();
	}

	private static Intent base() {
		return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), DropOffPointActivity.class);
	}

	private static DropOffPointActivity byXett(String code) throws Exception {
		// The dopRequest action with a dopXettCode extra makes the screen load the point itself,
		// and the test waits until its progress dialog closes.
		DropOffPointActivity d = open(base().setAction("dopRequest").putExtra("dopXettCode", code));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return d;
	}

	private static DropOffPointActivity byJson(int index) throws Exception {
		// Passes entry index of the server's dropOffPoints array as a JSON string, so no query
		// runs.
		return open(base().putExtra("dropOffPoint", server.data.getJSONArray("dropOffPoints").getJSONObject(index).toString()));
	}

	private static int icon(DropOffPointActivity d) {
		// Compares the resource id the drawable was created from, not its pixels.
		return shadowOf(((ImageView) d.findViewById(R.id.ImageView_icon)).getDrawable()).getCreatedFromResId();
	}

	private static String row(DropOffPointActivity d, int i) {
		// Builds row i straight from the adapter and joins its day, morning and afternoon texts
		// with spaces.
		View v = d.getListAdapter().getView(i, null, d.getListView());
		return text(v, R.id.TextView_day) + " " + text(v, R.id.TextView_am) + " " + text(v, R.id.TextView_pm);
	}

	/** By xett code, name, number, address, relay icon, hours by French day, maps menu. */
	@Test
	public void xettCodeFillsScreen() throws Exception {
		DropOffPointActivity d = byXett("R75011");
		assertEquals("Relais Roquette", text(d.getWindow().getDecorView(), R.id.TextView_title));
		assertEquals("Point n° R75011", text(d.getWindow().getDecorView(), R.id.TextView_dop_number));
		assertEquals("12 rue de la Roquette\n75011 Paris", text(d.getWindow().getDecorView(), R.id.TextView_address));
		assertEquals(R.drawable.icon_relais_colis, icon(d));
		// Seven rows, one per day, run from Sunday at index 0 to Saturday at index 6.
		assertEquals(7, d.getListAdapter().getCount());
		assertEquals("dimanche Fermé Fermé", row(d, 0));
		assertEquals("lundi 09:00-12:30 14:00-19:00", row(d, 1));
		assertEquals("samedi 10:00-13:00 Fermé", row(d, 6));
		// Menu item 0 opens a map view whose q parameter is the address on one line, with street
		// and town joined by a comma.
		shadowOf(d).clickMenuItem(0);
		Intent maps = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		assertEquals("12 rue de la Roquette, 75011 Paris", maps.getData().getQueryParameter("q"));
	}

	/** Rules: agency icon, an unknown xett code leaves the screen unfilled and its maps menu does nothing. */
	@Test
	public void typeMissingHoursAndUnknownCode() throws Exception {
		assertEquals(R.drawable.icon_tnt, icon(byJson(2)));
		DropOffPointActivity none = byXett("X00000");
		assertEquals("", text(none.getWindow().getDecorView(), R.id.TextView_title));
		// With no point found, no adapter is set and the maps item starts nothing.
		assertNull(none.getListAdapter());
		shadowOf(none).clickMenuItem(0);
		assertNull(shadowOf(none).getNextStartedActivity());
	}
}
