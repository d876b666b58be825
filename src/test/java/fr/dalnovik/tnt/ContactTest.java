/*
 * Checks the contact form's validation and the mail chooser it opens, and pins the e-mail and
 * status-code rules of Utils with accepted and refused examples.
 */
package fr.dalnovik.tnt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import fr.dalnovik.tnt.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The contact form, and the Utils rules the status screens use to offer it. */
public class ContactTest extends AppTestCase {

	/**
	 * Fills both fields and clicks send, so each call runs the whole validation again.
	 */
	private static void fill(ContactTntActivity a, String email, String message) {
		((EditText) a.findViewById(R.id.EditText_email)).setText(email);
		((EditText) a.findViewById(R.id.EditText_message)).setText(message);
		a.findViewById(R.id.Button_send).performClick();
	}

	/** Invalid e-mail or empty message gives a message; a valid form goes to the mail app. */
	@Test
	public void contactFormSendsMail() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ContactTntActivity.class)
				.putExtra("parcelNumber", "3456789012345678");
		ContactTntActivity a = Robolectric.buildActivity(ContactTntActivity.class, i).setup().get();
		// "marie@" fails the e-mail check, so the latest toast is the e-mail error even though the
		// message is filled.
		fill(a, "marie@", "Bonjour");
		assertEquals(a.getString(R.string.contact_error_email), ShadowToast.getTextOfLatestToast());
		// A single space trims to an empty message, and neither refused attempt has started an
		// activity.
		fill(a, "marie.durand@mail.example", " ");
		assertEquals(a.getString(R.string.contact_error_message), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		fill(a, "marie.durand@mail.example", "Bonjour");
		// The started intent is the chooser, and the SEND intent is its EXTRA_INTENT.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The recipient comes from the contact_address string resource, so this expected value
		// follows that resource.
		assertArrayEquals(new String[] { "contact@service.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains("3456789012345678"));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Bonjour"));
	}

	/** Utils.checkEmail and the contact and reschedule status-code rules. */
	@Test
	public void utilsRules() {
		assertTrue(Utils.checkEmail("marie.durand+colis@mail.example.fr"));
		// Each bad address is passed as the assertion message, so a failure names the address that
		// was accepted.
		for (String bad : new String[] { "", "marie", "marie@mail", "@mail.example", "marie durand@mail.example" })
			assertFalse(bad, Utils.checkEmail(bad));
		assertTrue(Utils.hasToDisplayContactForm("100") && Utils.hasToDisplayContactForm("945"));
		assertTrue(Utils.hasToDisplayReschedule("110") && Utils.hasToDisplayReschedule("I"));
		// Codes must match exactly: a leading blank, a leading zero, null and the empty string are
		// all refused.
		for (String code : new String[] { null, "", " 100", "0100", "C" })
			assertFalse(code, Utils.hasToDisplayContactForm(code) || Utils.hasToDisplayReschedule(code));
		// On these examples the two rules do not overlap: 100 offers only the contact form and 110
		// only rescheduling.
		assertFalse(Utils.hasToDisplayReschedule("100") || Utils.hasToDisplayContactForm("110"));
	}
}
