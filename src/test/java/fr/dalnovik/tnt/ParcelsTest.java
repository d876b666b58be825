/*
 * Drives the main tabs as a user would. openAddTab clears subscriptions, loads the status table,
 * starts an update over the stored numbers, opens the tabs on add and builds the parcels and add
 * activities by hand, setting the tabs and list fields that the row and update helpers use, so it
 * runs first in every test. Adding goes through the form, which saves the parcel and subscribes
 * its number in server.subscriptions. Updates are started by launching the splash screen and
 * awaited through ParcelUpdater's progress.
 */
package fr.dalnovik.tnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.dalnovik.tnt.entities.Parcel;
import fr.dalnovik.tnt.webservice.ParcelUpdater;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The parcels and add tabs, the background update and the push subscription. */
public class ParcelsTest extends AppTestCase {

	/**
	 * INTER is the only international number; the tests edit index 0 of the international array in
	 * server.data for it.
	 */
	private static final String NAT = "1234567890123456", INTER = "123456789";
	private MainTabActivity tabs;
	private ParcelsActivity list;

	private AddParcelActivity openAddTab() {
		// Cleared so the subscription checks see only this test's adds.
		server.subscriptions.clear();
		Parcel.initStatus(RuntimeEnvironment.getApplication());
		ParcelUpdater.getInstance(RuntimeEnvironment.getApplication()).startUpdate(
				RuntimeEnvironment.getApplication().getContentResolver().query(Parcel.CONTENT_URI,
						new String[] { "consignmentNumber" }, null, null, null));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class).putExtra("initialTab", "add");
		tabs = Robolectric.buildActivity(MainTabActivity.class, i).setup().get();
		list = tab("parcels", ParcelsActivity.class);
		return tab("add", AddParcelActivity.class);
	}

	/** Builds a tab's activity from its spec's intent inside the tabs (Robolectric's TabHost starts none). */
	private <T extends Activity> T tab(String tag, Class<T> cls) {
		// The spec's content intent is read through shadows and must name the expected class
		// before the activity is built.
		Intent i = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, i);
		// The parent is set before setup, so the activity already has the tabs as parent when it
		// is created.
		shadowOf(c.get()).setParent(tabs);
		return c.setup().get();
	}

	/**
	 * Fills both fields and presses add; its effects come later, so callers wait for them.
	 */
	private void add(AddParcelActivity a, String number, String name) {
		((EditText) a.findViewById(R.id.EditText_parcel_number)).setText(number);
		((EditText) a.findViewById(R.id.EditText_parcel_name)).setText(name);
		a.findViewById(R.id.Button_add).performClick();
	}

	/** Adds a national then the international INTER parcel, as a user does. */
	private void seed(String nat) throws Exception {
		AddParcelActivity a = openAddTab();
		add(a, nat, "Lampe");
		// Waiting for each subscription makes the second add start only after the first has
		// finished.
		waitFor(() -> server.subscriptions.contains(nat));
		add(a, INTER, "Livre");
		waitFor(() -> server.subscriptions.contains(INTER));
	}

	private void update() throws Exception {
		// Launching the splash screen starts the update, whose FINISHED progress marks the end.
		Robolectric.buildActivity(SplashActivity.class).setup();
		waitFor(() -> ParcelUpdater.getInstance(list).getProgress() == ParcelUpdater.FINISHED);
	}

	private View row(int position) {
		// Asks the adapter for a new row view with no recycled view, so it shows the data at the
		// time of the call.
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	/** A national then an international number are saved, subscribed, and listed. */
	@Test
	public void addsNationalAndInternational() throws Exception {
		AddParcelActivity a = openAddTab();
		String[][] added = { { NAT, "Lampe" }, { INTER, "Livre" } };
		for (int k = 0; k < 2; k++) {
			// Reselected each round because a successful add switches to the parcels tab.
			tabs.setSelectedTab("add");
			add(a, added[k][0], added[k][1]);
			waitFor(() -> "parcels".equals(tabs.getTabHost().getCurrentTabTag()));
			Parcel p = Parcel.getFromDatabase(a, added[k][0]);
			assertEquals(added[k][1], p.name);
			assertEquals("Paris", p.receiver.city);
			waitFor(() -> server.subscriptions.contains(p.parcelNumber));
			// One row after the first add, two after the second.
			assertEquals(k + 1, list.getListAdapter().getCount());
		}
	}

	/** Errors: empty number, unknown national (SOAP fault) and unknown international number. */
	@Test
	public void rejectsEmptyAndUnknownNumbers() throws Exception {
		AddParcelActivity a = openAddTab();
		// A blank number gives the empty-number toast at once, with no wait.
		add(a, " ", "X");
		assertEquals(a.getString(R.string.add_parcel_error_empty), ShadowToast.getTextOfLatestToast());
		String unknown = a.getString(R.string.add_parcel_error_unknown);
		// One unknown 16-digit and one unknown 9-digit number; the toast is reset each time so an
		// earlier toast cannot satisfy the wait, and neither number may be saved or subscribed.
		for (String n : new String[] { "9999999999999999", "111111111" }) {
			ShadowToast.reset();
			add(a, n, "X");
			waitFor(() -> unknown.equals(ShadowToast.getTextOfLatestToast()));
			assertNull(Parcel.getFromDatabase(a, n));
			assertFalse(server.subscriptions.contains(n));
		}
		// Failed adds keep the user on the add tab with an empty list.
		assertEquals("add", tabs.getTabHost().getCurrentTabTag());
		assertEquals(0, list.getListAdapter().getCount());
	}

	/** Rows wait for the update, which saves the new steps and unread counts shown in the rows. */
	@Test
	public void updateRefreshesRows() throws Exception {
		seed(NAT);
		// F is step 4 variant 1; the international entry moves to stage 6 with code AP.
		server.data.getJSONObject("national").getJSONObject(NAT).put("statusCode", "F");
		server.data.getJSONArray("international").getJSONObject(0).put("CurrentStage", 6).put("CurrentStatusCode", "AP");
		// Holding AsyncTask work in a paused executor stops the update midway, so the first row
		// shows its loading state: spinner visible, icon invisible.
		PausedExecutorService held = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(held);
		Robolectric.buildActivity(SplashActivity.class).setup();
		list = tab("parcels", ParcelsActivity.class);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.ProgressBar_loading).getVisibility());
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.ImageView_icon).getVisibility());
		// The override is cleared before the held tasks run, so tasks they start run normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.runAll();
		waitFor(() -> ParcelUpdater.getInstance(list).getProgress() == ParcelUpdater.FINISHED);
		Parcel n = Parcel.getFromDatabase(list, NAT), i = Parcel.getFromDatabase(list, INTER);
		assertEquals(4, n.currentStep);
		assertEquals(2, n.unreadCount);
		assertEquals("AP", i.statusCode);
		assertEquals(2, i.unreadCount);
		// Row 0 is the later-added international parcel and row 1 the national one, shown with
		// name, number, destination, unread count and the delivered icon.
		View r = row(1);
		assertEquals("Lampe", text(r, R.id.TextView_title));
		assertEquals("N° national : " + NAT, text(r, R.id.TextView_parcel_number));
		assertEquals("Destination : Paris", text(r, R.id.TextView_destination));
		assertEquals("2", text(r, R.id.TextView_number));
		assertEquals(R.drawable.icon_status_delivered, shadowOf(((ImageView) r.findViewById(R.id.ImageView_icon)).getDrawable()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, r.findViewById(R.id.ProgressBar_loading).getVisibility());
		assertEquals("N° international : " + INTER, text(row(0), R.id.TextView_parcel_number));
	}

	/** Tap opens the details by id, long press and OK unsubscribes and removes the row, add goes to the add tab. */
	@Test
	public void listOpensDeletesAndAdds() throws Exception {
		seed(NAT);
		ListView lv = list.getListView();
		// Position 0 is the international parcel and opens the international details; position 1
		// opens the national details; both pass the parsed number as parcelId.
		Class<?>[] details = { ParcelDetailsInterActivity.class, ParcelDetailsActivity.class };
		for (int pos = 0; pos < 2; pos++) {
			shadowOf(lv).performItemClick(pos);
			Intent next = shadowOf(list).getNextStartedActivity();
			assertEquals(details[pos].getName(), next.getComponent().getClassName());
			assertEquals(Long.parseLong(pos == 0 ? INTER : NAT), next.getLongExtra("parcelId", -1));
			Robolectric.buildActivity(details[pos].asSubclass(Activity.class), next).setup();
		}
		// A long press on the national row opens a confirm dialog titled with its name; OK
		// unsubscribes it, deletes the row and leaves one item.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(1), 1, lv.getAdapter().getItemId(1));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Lampe", shadowOf(d).getTitle().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getListAdapter().getCount() == 1);
		assertFalse(server.subscriptions.contains(NAT));
		assertNull(Parcel.getFromDatabase(list, NAT));

		// Both the add button and menu item 0 switch to the add tab; parcels is reselected in
		// between so the second check starts from another tab.
		list.findViewById(R.id.Button_add_parcel).performClick();
		assertEquals("add", tabs.getTabHost().getCurrentTabTag());
		tabs.setSelectedTab("parcels");
		list.onOptionsItemSelected(new RoboMenuItem(0));
		assertEquals("add", tabs.getTabHost().getCurrentTabTag());
	}

	/** Unread rule: same step with a new variant (national) or status (international) adds one; no change adds none. */
	@Test
	public void unreadCountRule() throws Exception {
		String nat = "3456789012345678";
		seed(nat);
		// Code 100 keeps step 3 and moves the variant to 2, giving 32; DL gives the international
		// parcel a new status code.
		server.data.getJSONObject("national").getJSONObject(nat).put("statusCode", "100");
		server.data.getJSONArray("international").getJSONObject(0).put("CurrentStatusCode", "DL");
		// Two update runs: the first adds one unread for the change, the second finds nothing new
		// and leaves both counts at 1.
		for (int run = 0; run < 2; run++) {
			update();
			assertEquals(1, Parcel.getFromDatabase(list, nat).unreadCount);
			assertEquals(32, Parcel.getFromDatabase(list, nat).currentStep * 10 + Parcel.getFromDatabase(list, nat).currentStepVariant);
			assertEquals(1, Parcel.getFromDatabase(list, INTER).unreadCount);
		}
	}
}
