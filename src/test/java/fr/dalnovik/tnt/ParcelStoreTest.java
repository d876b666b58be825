/*
 * Fetches one national parcel through SOAPRequestManager, saves it twice and reads it back by
 * number and by id. Every field, the sender and receiver addresses and the drop-off point must
 * survive, and the second save must update the same row rather than add one.
 */
package fr.dalnovik.tnt;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import fr.dalnovik.tnt.entities.Parcel;
import fr.dalnovik.tnt.webservice.SOAPRequestManager;

import org.junit.Test;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RuntimeEnvironment;

/** The local store: a parcel from the tracking service saved and read back. */
public class ParcelStoreTest extends AppTestCase {

	/** A national parcel keeps its fields, sender and receiver addresses and drop-off point, also when saved again. */
	@Test
	public void parcelRoundTrip() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Parcel.initStatus(app);
		SoapObject[] answer = new SoapObject[1];
		// The lambda implements RequestListener; the one-slot array carries the answer out of it.
		SOAPRequestManager.getInstance().requestParcel((code, result) -> answer[0] = (SoapObject) result, "2345678901234567");
		waitFor(() -> answer[0] != null);
		Parcel p = Parcel.createFromSoapObject(answer[0]);
		p.unreadCount = 2;
		long id = p.saveToDatabase(app.getContentResolver(), "Robe");
		// Saving again with a null name must neither add a row nor clear the stored name Robe, as
		// the row count of 1 and the name check below confirm.
		p.saveToDatabase(app.getContentResolver(), null);
		Parcel q = Parcel.getFromDatabase(app, "2345678901234567");
		assertEquals(id, q._id);
		assertEquals(id, Parcel.getFromDatabase(app, id)._id);
		assertEquals(1, app.getContentResolver().query(Parcel.CONTENT_URI, null, null, null, null).getCount());
		assertEquals("Robe", q.name);
		// Packs code, step and variant digits, and unread count: F, 41, 2.
		assertEquals("F 41 2", q.statusCode + " " + q.currentStep + q.currentStepVariant + " " + q.unreadCount);
		// Fields are concatenated so that one assertion covers several; a mismatch shows the whole
		// string.
		assertEquals(p.longStatus + p.shortStatus + p.service + p.primaryPODUrl + p.customerReference,
				q.longStatus + q.shortStatus + q.service + q.primaryPODUrl + q.customerReference);
		assertEquals(p.processCenter + p.arrivalCenter + p.getLocation(3, 0), q.processCenter + q.arrivalCenter + q.getLocation(3, 0));
		assertEquals(p.requestDate, q.requestDate);
		assertEquals(p.processDate, q.processDate);
		assertEquals(p.arrivalDate, q.arrivalDate);
		assertEquals(p.deliveryDepartureDate, q.deliveryDepartureDate);
		assertEquals(p.deliveryDate, q.deliveryDate);
		assertEquals("Atelier Roux 33000 Bordeaux", q.sender.name + " " + q.sender.zipCode + " " + q.sender.city);
		assertEquals("Paul Martin\n8 rue Lepic\n75018 Paris", q.getFullAddress());
		assertEquals("Relais Abbesses 5 rue Lepic 75018 Paris R75018", q.dropOffPoint.name + " " + q.dropOffPoint.address
				+ " " + q.dropOffPoint.zipCode + " " + q.dropOffPoint.city + " " + q.dropOffPoint.xettCode);
	}
}
