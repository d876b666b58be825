package fr.dalnovik.tnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import fr.dalnovik.tnt.entities.Parcel;
import fr.dalnovik.tnt.webservice.ParcelUpdater;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 4: adding a parcel in the "add" tab; job 17: its push subscription. */
public class AddParcelTest extends AppTestCase {

	private MainTabActivity tabs;
	private ParcelsActivity list;

	private AddParcelActivity openAddTab() {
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
		Intent i = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, i);
		shadowOf(c.get()).setParent(tabs);
		return c.setup().get();
	}

	private void add(AddParcelActivity a, String number, String name) {
		((EditText) a.findViewById(R.id.EditText_parcel_number)).setText(number);
		((EditText) a.findViewById(R.id.EditText_parcel_name)).setText(name);
		a.findViewById(R.id.Button_add).performClick();
	}

	/** Job 4 and 17: a national then an international number are saved, subscribed, and listed. */
	@Test
	public void addsNationalAndInternational() throws Exception {
		AddParcelActivity a = openAddTab();
		add(a, "1234567890123456", "Lampe");
		waitFor(() -> "parcels".equals(tabs.getTabHost().getCurrentTabTag()));
		Parcel p = Parcel.getFromDatabase(a, "1234567890123456");
		assertEquals("Lampe", p.name);
		assertEquals("Paris", p.receiver.city);
		waitFor(() -> server.subscriptions.contains("1234567890123456"));
		assertEquals(1, list.getListAdapter().getCount());

		tabs.setSelectedTab("add");
		add(a, "123456789", "Livre");
		waitFor(() -> "parcels".equals(tabs.getTabHost().getCurrentTabTag()));
		assertEquals("Livre", Parcel.getFromDatabase(a, "123456789").name);
		waitFor(() -> server.subscriptions.contains("123456789"));
		assertEquals(2, list.getListAdapter().getCount());
	}

	/** Job 4 errors: empty number, unknown national (SOAP fault) and unknown international number. */
	@Test
	public void rejectsEmptyAndUnknownNumbers() throws Exception {
		AddParcelActivity a = openAddTab();
		add(a, " ", "X");
		assertEquals(a.getString(R.string.add_parcel_error_empty), ShadowToast.getTextOfLatestToast());
		String unknown = a.getString(R.string.add_parcel_error_unknown);
		for (String n : new String[] { "9999999999999999", "111111111" }) {
			ShadowToast.reset();
			add(a, n, "X");
			waitFor(() -> unknown.equals(ShadowToast.getTextOfLatestToast()));
			assertNull(Parcel.getFromDatabase(a, n));
			assertFalse(server.subscriptions.contains(n));
		}
		assertEquals("add", tabs.getTabHost().getCurrentTabTag());
		assertEquals(0, list.getListAdapter().getCount());
	}
}
