/*
 * Checks the national parcel details and status screens against parcels fetched through
 * SOAPRequestManager from server.data and saved locally. fetch is the first step of every test: it
 * loads the status table, requests a number, builds a Parcel from the SOAP answer, overwrites its
 * unread count and saves it, so screens opened afterwards read that row. Tests change statusCode
 * in server.data before fetching to choose the step and variant shown. details opens by the parsed
 * number as parcelId, status by the saved _id, and next pops the latest start request.
 */
package fr.dalnovik.tnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.dalnovik.tnt.entities.Parcel;
import fr.dalnovik.tnt.webservice.RequestListener;
import fr.dalnovik.tnt.webservice.SOAPRequestManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** National details and status screens on parcels fetched from the server stand-in. */
public class NationalParcelScreensTest extends AppTestCase {

	/**
	 * Three 16-digit national numbers with different default states in server.data; details() also
	 * parses them into row ids.
	 */
	private static final String TRANSIT = "1234567890123456", RELAY = "2345678901234567", ABSENT = "3456789012345678";
	/** Details by "parcelId" as the list sends it; reschedule button; first cell opens the status; onStop resets unread. */
	@Test
	public void detailsFromList() throws Exception {
		// An unread count of 3 is saved so that onStop's reset to 0 at the end is visible.
		Parcel p = fetch(ABSENT, 3);
		ActivityController<ParcelDetailsActivity> c = details(ABSENT);
		ViewGroup list = c.get().findViewById(R.id.LinearLayout_parent);
		// The first child is the current status cell, child 2 the parcel cell with number and
		// address, and the second-last child the step-0 title.
		assertEquals(str(R.string.parcel_status_title_3_1), title(list.getChildAt(0)));
		assertTrue(text(list.getChildAt(2), R.id.TextView_parcel_number).contains(ABSENT));
		assertTrue(text(list.getChildAt(2), R.id.TextView_address).contains("Bat. B"));
		assertEquals(str(R.string.parcel_status_title_0), title(list.getChildAt(list.getChildCount() - 2)));
		assertEquals(4 + 3 * 2, list.getChildCount());
		// The reschedule button opens the reschedule URL formatted with the parcel number, carried
		// as the next intent's data string.
		list.getChildAt(2).findViewById(R.id.ImageButton_deliver_again).performClick();
		assertEquals(c.get().getString(R.string.tnt_deliver_again_url, ABSENT), next(c.get()).getDataString());
		// Clicking the first cell opens the status screen for the same saved row id.
		list.getChildAt(0).performClick();
		Intent status = next(c.get());
		assertEquals(ParcelStatusActivity.class.getName(), status.getComponent().getClassName());
		assertEquals(p._id, status.getLongExtra("parcelId", -1));
		// pause then stop reaches onStop, which must have zeroed unreadCount in the store, read
		// back fresh by id.
		c.pause().stop();
		assertEquals(0, Parcel.getFromDatabase(c.get(), p._id).unreadCount);
	}

	/** By "parcelNumber" the screen waits for the live SOAP answer, then builds from the updated parcel; a number with no saved row closes it and drops the answer. */
	@Test
	public void detailsByNumberUpdatesFromServer() throws Exception {
		// The row is saved before the server code changes to D, so the screen can show step 3
		// variant 0 only if it asks the server again.
		fetch(TRANSIT, 0);
		server.data.getJSONObject("national").getJSONObject(TRANSIT).put("statusCode", "D");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ParcelDetailsActivity.class).putExtra("parcelNumber", TRANSIT);
		ParcelDetailsActivity a = Robolectric.buildActivity(ParcelDetailsActivity.class, i).setup().get();
		ViewGroup list = a.findViewById(R.id.LinearLayout_parent);
		// The list stays empty until the live answer arrives, so the wait also proves the cells
		// were built from the server reply, not from the saved row.
		waitFor(() -> list.getChildCount() > 0);
		assertEquals(str(R.string.parcel_status_title_3_0), title(list.getChildAt(0)));
		assertEquals(3, Parcel.getFromDatabase(a, TRANSIT).currentStep);
		// The same refresh writes the new step and one unread back into the saved row.
		assertEquals(1, Parcel.getFromDatabase(a, TRANSIT).unreadCount);
		// The dialog shown while waiting must be closed once the answer is applied.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		i = new Intent(RuntimeEnvironment.getApplication(), ParcelDetailsActivity.class).putExtra("parcelNumber", RELAY);
		// RELAY has no saved row in this test, so create finishes the screen at once.
		assertTrue(Robolectric.buildActivity(ParcelDetailsActivity.class, i).create().get().isFinishing());
		// mCurrentTask is private, so reflection reads it; waiting for FINISHED keeps the request
		// started for RELAY from still running when the test ends.
		Field task = SOAPRequestManager.class.getDeclaredField("mCurrentTask");
		task.setAccessible(true);
		waitFor(() -> ((AsyncTask<?, ?, ?>) task.get(SOAPRequestManager.getInstance())).getStatus() == AsyncTask.Status.FINISHED);
	}

	/** The agency step (4, variant 3) gives a first cell with no click, so its status screen is not reached. */
	@Test
	public void agencyFirstCellNotClickable() throws Exception {
		// G is step 4 variant 3; it is set before fetching so the saved row carries it.
		server.data.getJSONObject("national").getJSONObject(RELAY).put("statusCode", "G");
		fetch(RELAY, 0);
		ViewGroup list = details(RELAY).get().findViewById(R.id.LinearLayout_parent);
		assertEquals(str(R.string.parcel_status_title_4_3), title(list.getChildAt(0)));
		// The first cell has no click listener at all, which is what keeps the status screen out
		// of reach.
		assertFalse(list.getChildAt(0).hasOnClickListeners());
	}

	/** Relay parcel: header with long status dialog, timeline, itinerary, address cell with hours; onStop saves oldStep. */
	@Test
	public void statusDeliveredToRelay() throws Exception {
		// RELAY's default code gives step 4 variant 1, the title checked below.
		Parcel p = fetch(RELAY, 0);
		ActivityController<ParcelStatusActivity> c = status(p);
		ParcelStatusActivity a = c.get();
		assertEquals(str(R.string.parcel_status_title_4_1), ((TextView) a.findViewById(R.id.TextView_title)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.ImageView_partner).getVisibility());
		// The info icon shows the long status text in an alert dialog.
		a.findViewById(R.id.ImageView_longStatus_info).performClick();
		assertEquals("Le colis est disponible au relais.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertNotNull(a.findViewById(R.id.TextView_step_4));
		ViewGroup list = a.findViewById(R.id.LinearLayout_parent);
		// Child 4 holds an itinerary button whose maps intent carries the point's address as
		// daddr; child 6, the address cell, has a second itinerary button that must give the same
		// destination.
		list.getChildAt(4).findViewById(R.id.Button_itinerary).performClick();
		assertEquals("5 rue Lepic, 75018 Paris", next(a).getData().getQueryParameter("daddr"));
		View address = list.getChildAt(6);
		assertTrue(text(address, R.id.TextView_address).startsWith("Relais Abbesses\n5 rue Lepic"));
		address.findViewById(R.id.Button_itinerary).performClick();
		assertEquals("5 rue Lepic, 75018 Paris", next(a).getData().getQueryParameter("daddr"));
		// The hours button opens the point screen with action dopRequest; its title is waited for
		// because it is filled in after setup.
		address.findViewById(R.id.Button_hours).performClick();
		Intent hours = next(a);
		assertEquals(DropOffPointActivity.class.getName(), hours.getComponent().getClassName());
		assertEquals("dopRequest", hours.getAction());
		DropOffPointActivity dop = Robolectric.buildActivity(DropOffPointActivity.class, hours).setup().get();
		waitFor(() -> "Relais Abbesses".contentEquals(((TextView) dop.findViewById(R.id.TextView_title)).getText()));
		// onStop records the step shown, 4 here, as oldStep.
		c.pause().stop();
		assertEquals(4, Parcel.getFromDatabase(a, p._id).oldStep);
	}

	/** Step 2 partner parcel: partner logo, no itinerary, receiver address with maps search. */
	@Test
	public void statusInTransitForPartner() throws Exception {
		// With this account number the header shows the partner logo and the list has six
		// children, with a localize button that searches maps by the receiver address as q.
		server.data.getJSONObject("national").getJSONObject(TRANSIT).put("accountNumber", "09006670");
		ParcelStatusActivity a = status(fetch(TRANSIT, 0)).get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ImageView_partner).getVisibility());
		ViewGroup list = a.findViewById(R.id.LinearLayout_parent);
		assertEquals(6, list.getChildCount());
		list.getChildAt(4).findViewById(R.id.Button_localize).performClick();
		assertEquals("14 rue Oberkampf, 75011 Paris", next(a).getData().getQueryParameter("q"));
	}

	/** Incidents: reschedule link (110), hotline (117), contact form (100), FAQ for step 0. */
	@Test
	public void statusIncidentBranches() throws Exception {
		// ABSENT's default code gives the incident text in body child 2 and a reschedule button in
		// child 4.
		ParcelStatusActivity a = status(fetch(ABSENT, 0)).get();
		assertEquals("Le destinataire etait absent.", text(body(a, 2), 0));
		body(a, 4).findViewById(R.id.Button_reschedule).performClick();
		assertEquals(a.getString(R.string.tnt_deliver_again_url, ABSENT), next(a).getDataString());

		// refetch changes the server code and saves the row again, so each new status screen reads
		// the replaced row; 117 gives a call button firing ACTION_CALL.
		a = status(refetch(ABSENT, "117")).get();
		body(a, 4).findViewById(R.id.Button_call).performClick();
		assertEquals(Intent.ACTION_CALL, next(a).getAction());

		// 100 gives variant 2 and a contact button passing the parcel number to the contact
		// screen, which must also build.
		a = status(refetch(ABSENT, "100")).get();
		assertEquals(str(R.string.parcel_status_title_3_2), ((TextView) a.findViewById(R.id.TextView_title)).getText().toString());
		body(a, 4).findViewById(R.id.Button_contact).performClick();
		Intent contact = next(a);
		assertEquals(ContactTntActivity.class.getName(), contact.getComponent().getClassName());
		assertEquals(ABSENT, contact.getStringExtra("parcelNumber"));
		assertNotNull(Robolectric.buildActivity(ContactTntActivity.class, contact).setup().get());

		// A is step 0, whose body child 4 carries a non-empty FAQ title.
		a = status(refetch(ABSENT, "A")).get();
		assertTrue(text(body(a, 4), R.id.TextView_title).length() > 0);
	}

	/**
	 * Loads the status table first, then hands the SOAP result out of the anonymous listener
	 * through a one-slot array.
	 */
	private Parcel fetch(String number, int unread) throws Exception {
		Parcel.initStatus(RuntimeEnvironment.getApplication());
		final Object[] res = new Object[1];
		SOAPRequestManager.getInstance().requestParcel(new RequestListener() {
			@Override
			public void onRequestcompleted(int requestCode, Object result) {
				res[0] = result;
			}
		}, number);
		// res stays null until the listener runs; a listener call with a null result would leave
		// this wait unmet.
		waitFor(() -> res[0] != null);
		Parcel p = Parcel.createFromSoapObject((SoapObject) res[0]);
		// The unread count is overwritten before saving, so each screen starts from a value the
		// test chose.
		p.unreadCount = unread;
		p.saveToDatabase(RuntimeEnvironment.getApplication().getContentResolver(), "Colis");
		return p;
	}

	/**
	 * Changes the number's statusCode in server.data, then fetches and saves it again with zero
	 * unread.
	 */
	private Parcel refetch(String number, String code) throws Exception {
		server.data.getJSONObject("national").getJSONObject(number).put("statusCode", code);
		return fetch(number, 0);
	}

	/**
	 * The parsed number is passed as parcelId, relying on the saved row having that id.
	 */
	private static ActivityController<ParcelDetailsActivity> details(String number) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ParcelDetailsActivity.class).putExtra("parcelId", Long.parseLong(number));
		return Robolectric.buildActivity(ParcelDetailsActivity.class, i).setup();
	}

	private static ActivityController<ParcelStatusActivity> status(Parcel p) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ParcelStatusActivity.class).putExtra("parcelId", p._id);
		return Robolectric.buildActivity(ParcelStatusActivity.class, i).setup();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so two calls in a row return different
	 * intents.
	 */
	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private static String title(View cell) {
		return text(cell, R.id.TextView_title);
	}
}
