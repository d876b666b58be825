/*
 * Drives the map screen with Robolectric: simulated GPS fixes, a Geocoder shadowed by ShadowGeo,
 * and the main looper's clock moved by hand. The helpers find the map view and the first itemized
 * overlay on it, which holds the drop-off markers. Tests compare overlay identity to tell when a
 * reload has replaced the markers. ShadowGeo.results is static and shared, so each search case
 * assigns it before the resume that geocodes.
 */
package fr.dalnovik.tnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The map (localize tab). */
@Config(shadows = MapTest.ShadowGeo.class)
public class MapTest extends AppTestCase {

	/** Answers GeoTask's synchronous lookup, which Robolectric's ShadowGeocoder leaves unshadowed. */
	@Implements(Geocoder.class)
	public static class ShadowGeo {
		/**
		 * Returned for every name and max alike; it stays null until a test assigns it.
		 */
		static List<Address> results;

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			return results;
		}
	}

	private static MapView map(LocalizeActivity a) {
		return (MapView) a.findViewById(R.id.MapView_map);
	}

	/**
	 * Returns the first ItemizedOverlay on the map, or null before any markers exist, so waiting
	 * for non-null means markers have arrived; the unchecked cast assumes its items are
	 * OverlayItem.
	 */
	@SuppressWarnings("unchecked")
	private static ItemizedOverlay<OverlayItem> dops(LocalizeActivity a) {
		for (Overlay o : map(a).getOverlays())
			if (o instanceof ItemizedOverlay)
				return (ItemizedOverlay<OverlayItem>) o;
		return null;
	}

	/**
	 * Feeds one GPS fix through the shadow LocationManager, stamped with the current time, as if
	 * the provider had just reported it.
	 */
	private static void fix(LocalizeActivity a) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(48.8566);
		l.setLongitude(2.3522);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/**
	 * Only latitude and longitude are set; every other Address field stays empty.
	 */
	private static Address addr(double lat, double lon) {
		Address r = new Address(Locale.FRANCE);
		r.setLatitude(lat);
		r.setLongitude(lon);
		return r;
	}

	/**
	 * True only while the latest alert dialog is showing and carries the location-not-found title;
	 * a missing dialog or any other latest dialog gives false.
	 */
	private static boolean popupShown() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && "Position introuvable".equals(String.valueOf(shadowOf(d).getTitle()));
	}

	/** First fix gives markers, a tapped marker its bubble, the bubble the point; refresh resends. */
	@Test
	public void fixShowsMarkersBubbleOpensPoint() throws Exception {
		// setup runs create through resume, so the screen is already active when fix() sends its
		// location.
		final LocalizeActivity a = Robolectric.buildActivity(LocalizeActivity.class).setup().get();
		fix(a);
		waitFor(() -> dops(a) != null);
		final ItemizedOverlay<OverlayItem> o = dops(a);
		assertEquals(3, o.size());
		// Tapping at the first marker's own point must be consumed, and it adds the bubble as the
		// map's first child view.
		assertTrue(o.onTap(o.getItem(0).getPoint(), map(a)));
		View bubble = map(a).getChildAt(0);
		assertEquals("Relais Roquette", ((TextView) bubble.findViewById(R.id.TextView_title)).getText().toString());
		assertEquals("12 rue de la Roquette", ((TextView) bubble.findViewById(R.id.TextView_subtitle)).getText().toString());
		// Clicking the bubble starts the point screen with the point as JSON in the dropOffPoint
		// extra; that same intent is then used to build the point screen and check its title.
		bubble.performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("R75011", new JSONObject(i.getStringExtra("dropOffPoint")).getString("XETTCode"));
		DropOffPointActivity d = Robolectric.buildActivity(DropOffPointActivity.class, i).setup().get();
		assertEquals("Relais Roquette", ((TextView) d.findViewById(R.id.TextView_title)).getText().toString());
		// Menu item 1 refreshes: a different overlay instance shows the markers were rebuilt, and
		// the open bubble must be gone with them.
		shadowOf(a).clickMenuItem(1);
		waitFor(() -> dops(a) != o);
		assertEquals(0, map(a).getChildCount());
	}

	/** The popup comes 15 s after a refresh without fix, never once a fix is known. */
	@Test
	public void locationNotFoundPopupAfter15sWithoutFix() throws Exception {
		final LocalizeActivity a = Robolectric.buildActivity(LocalizeActivity.class).setup().get();
		// The looper clock only moves when idled, so 14 s then 1 s pins the popup to the 15-second
		// mark: absent just before it, shown at it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
		assertFalse(popupShown());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(popupShown());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Once a fix is known, a refresh followed by 16 s of idling must show no popup.
		fix(a);
		waitFor(() -> dops(a) != null);
		shadowOf(a).clickMenuItem(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertFalse(popupShown());
	}

	/** Search: the query is stored, then geocoded on resume (one, several, no address). */
	@Test
	public void searchGeocodesQueryOnResume() throws Exception {
		ActivityController<LocalizeActivity> c = Robolectric.buildActivity(LocalizeActivity.class).setup();
		final LocalizeActivity a = c.get();
		Intent s = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Lyon");
		// A search intent only stores the query and finishes at once, without keeping a map open.
		assertTrue(Robolectric.buildActivity(LocalizeActivity.class, s).create().get().isFinishing());
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
		assertEquals("Lyon", p.getString("lastSearch", null));
		ShadowGeo.results = Arrays.asList(addr(45.76, 4.83));
		// pause then resume makes the screen geocode the stored query and clear it from
		// preferences; one address gives an overlay with one marker.
		c.pause().resume();
		assertNull(p.getString("lastSearch", null));
		waitFor(() -> dops(a) != null);
		assertEquals(1, dops(a).size());

		final ItemizedOverlay<OverlayItem> lyon = dops(a);
		// Two addresses bring up a choice dialog listing both; the query is put back in
		// preferences because each resume consumes it.
		ShadowGeo.results = Arrays.asList(addr(45.76, 4.83), addr(48.8566, 2.3522));
		p.edit().putString("lastSearch", "x").commit();
		c.pause().resume();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, choice.getListView().getAdapter().getCount());
		shadowOf(choice).clickOnItem(1);
		// Comparing against the one-result overlay shows the second address loaded its own
		// markers, three here.
		waitFor(() -> dops(a) != lyon);
		assertEquals(3, dops(a).size());

		// No address at all: the not-found popup appears and no progress dialog may still be
		// showing.
		ShadowGeo.results = Arrays.asList();
		p.edit().putString("lastSearch", "nowhere").commit();
		c.pause().resume();
		waitFor(MapTest::popupShown);
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof ProgressDialog && d.isShowing());
	}
}
