/*
 * Robolectric tests of the launch flow: SplashActivity without a network, SplashActivity loading
 * status data and showing a disruption screen before HomeActivity, and HomeActivity pruning old
 * parcels, showing the unread badge and routing its buttons. The save helper writes parcels
 * through the content resolver so HomeActivity finds them when created, and next reads which
 * activity was launched; server comes from AppTestCase, and a test seeds its data and
 * subscriptions before building an activity.
 */
package fr.dalnovik.tnt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.c4mprod.about.AboutActivity;

import fr.dalnovik.tnt.entities.Parcel;
import fr.dalnovik.tnt.webservice.ParcelUpdater;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartAndHomeTest extends AppTestCase {

	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * A null daysAgo saves the parcel with no request date, which the cleanup test expects to be
	 * kept.
	 */
	private static void save(String number, Integer daysAgo, int unread) {
		Parcel p = new Parcel();
		p.parcelNumber = number;
		p.requestDate = daysAgo == null ? null : new Date(System.currentTimeMillis() - daysAgo * DAY);
		p.unreadCount = unread;
		p.saveToDatabase(RuntimeEnvironment.getApplication().getContentResolver(), null);
	}

	/**
	 * Returns null when nothing was started; getNextStartedActivity also consumes the intent, so a
	 * second call sees the next one.
	 */
	private static String next(android.app.Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	/** Start: without an active network only the quit dialog shows, and quitting finishes the splash. */
	@Test
	public void startWithoutNetworkAsksToQuit() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A null active network is the no-connection case SplashActivity checks at start.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The negative button is the quit choice; idling runs the dismissal so finishing is
		// visible.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		assertNull(next(splash));
	}

	/** Start: status table loaded, update started, disruption N shown as background for 3 s, then Home. */
	@Test
	public void startShowsDisruptionThenHome() throws Exception {
		// Clears the static status table of Parcel so the assert below proves SplashActivity loads
		// it again.
		Field status = Parcel.class.getDeclaredField("status");
		status.setAccessible(true);
		status.set(null, null);
		// Disruption type 2 selects drawable disruption_2 as the window background.
		server.data.put("disruptionType", 2);
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNotNull(status.get(null));
		assertEquals(ParcelUpdater.FINISHED, ParcelUpdater.getInstance(splash).getProgress());
		final View decor = splash.getWindow().getDecorView();
		waitFor(() -> shadowOf(decor.getBackground()).getCreatedFromResId() == R.drawable.disruption_2);
		// Timed from when the background appears; the 2500 ms bound leaves slack under the 3 s
		// display.
		long shown = System.currentTimeMillis();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertTrue(System.currentTimeMillis() - shown > 2500);
		assertEquals(HomeActivity.class.getName(), next(splash));
	}

	/** Home: old parcels removed (90 days, 30 for 16 digits) and unsubscribed, badge, buttons, date. */
	@Test
	public void homeCleansUpAndCountsUnread() throws Exception {
		server.subscriptions.add("1234567890123456");
		server.subscriptions.add("123456789");
		// Worked case: the 16-digit parcel is 40 days old, past its 30-day limit, and the 9-digit
		// one 100 days, past 90, so both go; 1111111111 at 40 days, 987654321 at 10 and the
		// undated one stay.
		save("1234567890123456", 40, 3);
		save("123456789", 100, 0);
		save("1111111111", 40, 2);
		save("987654321", 10, 1);
		save("222222222", null, 0);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertNull(Parcel.getFromDatabase(home, "1234567890123456"));
		assertNull(Parcel.getFromDatabase(home, "123456789"));
		assertNotNull(Parcel.getFromDatabase(home, "1111111111"));
		assertNotNull(Parcel.getFromDatabase(home, "222222222"));
		// Both removed parcels were subscribed, so the server list empties once the unsubscribe
		// calls complete.
		waitFor(() -> server.subscriptions.isEmpty());
		// The badge counts parcels with unread messages, not messages: 1111111111 (2) and
		// 987654321 (1) make 2, not 3.
		assertEquals("2", ((Button) home.findViewById(R.id.Button_parcels)).getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.LinearLayout_buttons_double).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.LinearLayout_buttons_single).getVisibility());
		// Day name, day and month in French, upper-cased.
		String today = new SimpleDateFormat("EEEE dd MMMM", Locale.FRANCE).format(new Date()).toUpperCase();
		assertEquals(today, ((TextView) home.findViewById(R.id.TextView_date)).getText().toString());
	}

	/** Home: with no parcel one button, no badge; each button opens its tab; menu Info opens About. */
	@Test
	public void homeButtonsOpenTabsAndAbout() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.LinearLayout_buttons_single).getVisibility());
		// With no saved parcel the badge text is empty rather than 0.
		assertEquals("", ((Button) home.findViewById(R.id.Button_parcels)).getText().toString());
		int[] ids = { R.id.Button_parcels, R.id.Button_add_parcel, R.id.Button_create_parcel, R.id.Button_localize,
				R.id.Button_faq, R.id.Button_news };
		// Add and create both lead to the add tab.
		String[] tabs = { "parcels", "add", "add", "localize", "faq", "news" };
		for (int k = 0; k < ids.length; k++) {
			home.findViewById(ids[k]).performClick();
			Intent i = shadowOf(home).getNextStartedActivity();
			assertEquals(MainTabActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(tabs[k], i.getStringExtra("initialTab"));
		}
		shadowOf(home).clickMenuItem(0);
		assertEquals(AboutActivity.class.getName(), next(home));
	}
}
