/*
 * Checks the international parcel details and status screens against parcels fetched from the
 * server and saved the way the app saves them. fetch runs the JSON query, builds the Parcel with
 * the INTER_PARCEL preferences and stores it. The screens are then opened by row id or by number,
 * and the assertions read their cells, buttons, started intents and what onStop writes back.
 */
package fr.dalnovik.tnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.dalnovik.tnt.entities.Parcel;
import fr.dalnovik.tnt.utils.Utils;
import fr.dalnovik.tnt.webservice.HttpGetRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** International details and status screens on parcels fetched from the server stand-in. */
public class InternationalParcelScreensTest extends AppTestCase {

	/**
	 * Nine-digit numbers, which AddParcelActivity sends to the JSON query rather than SOAP. The
	 * fetch calls use TRANSIT as entry 0 and INCIDENT as entry 1 of the server's international
	 * array.
	 */
	private static final String TRANSIT = "123456789", INCIDENT = "987654321";
	/** Details by "parcelId" as the list sends it, steps from the saved PreviousStatuses; first cell opens the status; onStop resets unread. */
	@Test
	public void detailsFromList() throws Exception {
		// The unread count is set to 2 and saved again so that its drop to 0 after onStop can be
		// seen.
		Parcel p = fetch(TRANSIT, 0, null);
		p.unreadCount = 2;
		p.saveToDatabase(RuntimeEnvironment.getApplication().getContentResolver(), null);
		// The extra is the number as a long; this works because the saved row's _id equals it, as
		// the later check on p._id confirms.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ParcelDetailsInterActivity.class).putExtra("parcelId", Long.parseLong(TRANSIT));
		ActivityController<ParcelDetailsInterActivity> c = Robolectric.buildActivity(ParcelDetailsInterActivity.class, i).setup();
		ViewGroup list = c.get().findViewById(R.id.LinearLayout_parent);
		// Cells sit at the even indexes 0, 2, 4 and 6 of eight children, with the current stage's
		// title first and older stages after it.
		assertEquals(str(R.string.parcel_status_title_3_0), text(list.getChildAt(0), R.id.TextView_title));
		assertEquals("Paris", text(list.getChildAt(2), R.id.TextView_address));
		assertEquals(str(R.string.parcel_status_title_2), text(list.getChildAt(4), R.id.TextView_title));
		assertEquals(str(R.string.parcel_status_title_1), text(list.getChildAt(6), R.id.TextView_title));
		assertEquals(8, list.getChildCount());
		list.getChildAt(0).performClick();
		Intent status = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(ParcelStatusInterActivity.class.getName(), status.getComponent().getClassName());
		assertEquals(p._id, status.getLongExtra("parcelId", -1));
		// Pausing and stopping through the controller runs onStop, which saves the parcel with no
		// unread updates.
		c.pause().stop();
		assertEquals(0, Parcel.getFromDatabase(c.get(), p._id).unreadCount);
	}

	/** By "parcelNumber" the JSON query's answer updates the saved parcel and builds the screen; a number with no saved row closes it, and so does a failed query. */
	@Test
	public void detailsByNumberUpdatesFromServer() throws Exception {
		fetch(TRANSIT, 0, null);
		// Moving the server's entry to stage 5 makes the answer differ from the saved row, so the
		// first title changes from title_3_0 to title_4_0.
		server.data.getJSONArray("international").getJSONObject(0).put("CurrentStage", 5).put("CurrentStatusCode", "OK");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ParcelDetailsInterActivity.class).putExtra("parcelNumber", TRANSIT);
		ParcelDetailsInterActivity a = Robolectric.buildActivity(ParcelDetailsInterActivity.class, i).setup().get();
		ViewGroup list = a.findViewById(R.id.LinearLayout_parent);
		// Opening by number starts a query, so the cells only appear once its answer has been
		// handled.
		waitFor(() -> list.getChildCount() > 0);
		assertEquals(str(R.string.parcel_status_title_4_0), text(list.getChildAt(0), R.id.TextView_title));
		// The update from the server marks one unread change on the saved row.
		assertEquals(1, Parcel.getFromDatabase(a, TRANSIT).unreadCount);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// INCIDENT has not been saved in this test, so the screen finishes while it is still being
		// created.
		i = new Intent(RuntimeEnvironment.getApplication(), ParcelDetailsInterActivity.class).putExtra("parcelNumber", INCIDENT);
		assertTrue(Robolectric.buildActivity(ParcelDetailsInterActivity.class, i).setup().get().isFinishing());
		fetch(TRANSIT, 0, null); // queries run one after the other, so the closed screen's answer has arrived
		server.stop();
		try {
			i.putExtra("parcelNumber", TRANSIT);
			ParcelDetailsInterActivity failed = Robolectric.buildActivity(ParcelDetailsInterActivity.class, i).setup().get();
			waitFor(failed::isFinishing);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// Restarted in finally so that the class's later tests and its @AfterClass stop still
			// have a running server; the next @Before resets its data.
			server = StubServer.start();
		}
	}

	/** A parcel whose JSON was not kept: both screens build, with no earlier statuses. */
	@Test
	public void screensWithoutSavedStatuses() throws Exception {
		Parcel p = fetch(TRANSIT, 0, null);
		// Clearing these preferences removes the saved JSON and leaves only the database row.
		RuntimeEnvironment.getApplication().getSharedPreferences(Utils.INTER_PARCEL, Context.MODE_PRIVATE).edit().clear().commit();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ParcelDetailsInterActivity.class).putExtra("parcelId", Long.parseLong(TRANSIT));
		ViewGroup list = Robolectric.buildActivity(ParcelDetailsInterActivity.class, i).setup().get().findViewById(R.id.LinearLayout_parent);
		assertEquals(str(R.string.parcel_status_title_3_0), text(list.getChildAt(0), R.id.TextView_title));
		// Four children instead of the six in statusInTransit, because the two earlier-status
		// cells are gone.
		assertEquals(4, ((ViewGroup) status(p).get().findViewById(R.id.LinearLayout_parent)).getChildCount());
	}

	/** Stage 4: header with the long status, timeline and the previous statuses; onStop saves oldStep. */
	@Test
	public void statusInTransit() throws Exception {
		Parcel p = fetch(TRANSIT, 0, null);
		ActivityController<ParcelStatusInterActivity> c = status(p);
		Activity a = c.get();
		assertEquals(str(R.string.parcel_status_title_3_0), ((TextView) a.findViewById(R.id.TextView_title)).getText().toString());
		assertEquals("Le colis est arrive au depot.", ((TextView) a.findViewById(R.id.TextView_status)).getText().toString());
		ViewGroup list = a.findViewById(R.id.LinearLayout_parent);
		// The parcel number is shown in child 2, and the earlier statuses at 4 and 5 run oldest
		// first.
		assertTrue(text(list.getChildAt(2), R.id.TextView_parcel_number).contains(TRANSIT));
		assertEquals(str(R.string.parcel_status_title_1), text(list.getChildAt(4), R.id.TextView_title));
		assertEquals(str(R.string.parcel_status_title_2), text(list.getChildAt(5), R.id.TextView_title));
		assertEquals(6, list.getChildCount());
		c.pause().stop();
		// onStop records the stage shown, 4, as oldStep.
		assertEquals(4, Parcel.getFromDatabase(a, p._id).oldStep);
	}

	/** Incidents: FAQ for AP, hotline call for CO, FAQ and contact form for a WA code. */
	@Test
	public void statusIncidentBranches() throws Exception {
		// A null code keeps the server's own status code for INCIDENT: the third child has FAQ
		// text and there is no contact button.
		Activity a = status(fetch(INCIDENT, 1, null)).get();
		assertEquals(str(R.string.parcel_status_incident_1), ((TextView) a.findViewById(R.id.TextView_title)).getText().toString());
		assertTrue(text(body(a, 2), R.id.TextView_text).length() > 0);
		assertNull(a.findViewById(R.id.Button_contact));

		// fetch writes the code into the server data before querying, so each screen sees a
		// different code on the same parcel.
		a = status(fetch(INCIDENT, 1, "CO")).get();
		body(a, 2).findViewById(R.id.Button_call).performClick();
		assertEquals(Intent.ACTION_CALL, shadowOf(a).getNextStartedActivity().getAction());

		// A code starting with WA selects the second incident title and the contact form, whose
		// intent carries the parcel number.
		a = status(fetch(INCIDENT, 1, "WAD")).get();
		assertEquals(str(R.string.parcel_status_incident_2), ((TextView) a.findViewById(R.id.TextView_title)).getText().toString());
		a.findViewById(R.id.Button_contact).performClick();
		assertEquals(INCIDENT, shadowOf(a).getNextStartedActivity().getStringExtra("parcelNumber"));
	}

	/**
	 * When code is given, overrides CurrentStatusCode of entry index. It then runs the query with
	 * a lambda listener that keeps the raw answer, waits for it, builds the parcel from the first
	 * consignment and saves it under the name Colis.
	 */
	private Parcel fetch(String number, int index, String code) throws Exception {
		if (code != null)
			server.data.getJSONArray("international").getJSONObject(index).put("CurrentStatusCode", code);
		Context app = RuntimeEnvironment.getApplication();
		final String[] res = new String[1];
		HttpGetRequest request = new HttpGetRequest("parcel-tracking.example", "/query.php", 2, (requestCode, result) -> res[0] = (String) result);
		request.addParam("consignment", number);
		request.executeHttpGet();
		waitFor(() -> res[0] != null);
		Parcel p = Parcel.createFromInternational(new JSONObject(res[0]).getJSONArray("Consignments").getJSONObject(0),
				app.getSharedPreferences(Utils.INTER_PARCEL, Context.MODE_PRIVATE));
		p.saveToDatabase(app.getContentResolver(), "Colis");
		return p;
	}

	private static ActivityController<ParcelStatusInterActivity> status(Parcel p) {
		// Opens the status screen by row id, and setup creates, starts and resumes it.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ParcelStatusInterActivity.class).putExtra("parcelId", p._id);
		return Robolectric.buildActivity(ParcelStatusInterActivity.class, i).setup();
	}
}
