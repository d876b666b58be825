/*
 * Exercises Parcel rules that need no server: status-code parsing through the status table, FAQ
 * index and title choice, and status icon lookup. Parcels are built from hand-made SoapObjects
 * through soap and prop, or by setting fields directly, so each case changes a single input.
 */
package fr.dalnovik.tnt;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import fr.dalnovik.tnt.entities.Parcel;

import org.junit.Test;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.robolectric.RuntimeEnvironment;

/** Rules the parcel screens rest on: the status table, FAQ entries and titles, icons by stage. */
public class ParcelRulesTest extends AppTestCase {

	/** A national status code gives step*10+variant from res/raw/status; no code falls back on the known dates. */
	@Test
	public void statusTableGivesStepAndVariant() {
		// Loads the status table that the code lookups below read.
		Parcel.initStatus(RuntimeEnvironment.getApplication());
		String[] codes = { "A", "B", "C", "D", "E", "F", "G", "110", "117", "100", "920" };
		// Each value packs step*10+variant, so F gives 41: step 4, variant 1.
		int[] expected = { 0, 10, 20, 30, 40, 41, 43, 31, 31, 32, 42 };
		for (int i = 0; i < codes.length; i++) {
			Parcel p = Parcel.createFromSoapObject(soap("statusCode", codes[i]));
			assertEquals(codes[i], expected[i], p.currentStep * 10 + p.currentStepVariant);
		}
		// With no status code the step follows the dates present: a process date alone gives step
		// 2, adding an arrival date gives step 3.
		SoapObject events = new SoapObject("", "events");
		events.addProperty(prop("processDate", "2024-03-01 10:00:00"));
		assertEquals(2, Parcel.createFromSoapObject(soap("events", events)).currentStep);
		events.addProperty(prop("arrivalDate", "2024-03-02"));
		assertEquals(3, Parcel.createFromSoapObject(soap("events", events)).currentStep);
	}

	/** FAQ entry and title: national by step and variant, international by stage and status code. */
	@Test
	public void faqIndexAndTitleByStageAndCode() {
		Parcel p = new Parcel();
		p.parcelNumber = "1234567890123456";
		// Each row is step, variant and expected FAQ index.
		int[][] national = { { 0, 0, 12 }, { 4, 2, 13 }, { 3, 2, 14 }, { 3, 1, -1 }, { 4, 3, -1 } };
		for (int[] n : national) {
			p.currentStep = n[0];
			p.currentStepVariant = n[1];
			assertEquals(n[0] + "/" + n[1], n[2], p.getFaqIndex());
		}
		// With the nine-digit number, each row is stage, status code, expected index and expected
		// title; a null title skips the title check, and LP and dd at stage 5 give different
		// indexes.
		p.parcelNumber = "123456789";
		Object[][] inter = { { 2, "PU", 12, R.string.parcel_status_title_1 }, { 5, "LP", 17, R.string.parcel_status_title_4_0 },
				{ 5, "dd", 18, R.string.parcel_status_title_4_0 }, { 5, "OK", -1, R.string.parcel_status_title_4_0 },
				{ 7, "RT", 18, null }, { 6, "HD", 19, R.string.parcel_status_incident_1 }, { 6, "CRA", -1, R.string.parcel_status_incident_0 },
				{ 6, "WAD", 20, R.string.parcel_status_incident_2 }, { 6, "XX", -1, R.string.parcel_status_incident_0 } };
		for (Object[] n : inter) {
			p.currentStep = (Integer) n[0];
			p.statusCode = (String) n[1];
			assertEquals(p.statusCode, n[2], p.getFaqIndex());
			if (n[3] != null)
				assertEquals(p.statusCode, n[3], p.getCurrentStatusTitleResource());
		}
	}

	/** International stages take the national icon one step lower; stages 6 and 7 the unknown icon. */
	@Test
	public void internationalIconsShiftByOneStage() {
		Context c = RuntimeEnvironment.getApplication();
		// Indexed by stage: stages 1 and 2 both give the start icon, so each later stage lands one
		// national icon lower, and stages 6 and 7 give the unknown icon.
		int[] icons = { R.drawable.icon_status_preparation_big, R.drawable.icon_status_start_big, R.drawable.icon_status_start_big,
				R.drawable.icon_status_fly_big, R.drawable.icon_status_delivering_big, R.drawable.icon_status_delivered_big,
				R.drawable.icon_status_unknown_big, R.drawable.icon_status_unknown_big };
		for (int stage = 0; stage < icons.length; stage++)
			assertEquals("stage " + stage, icons[stage], Parcel.getIconeUniversal(c, stage, 0, true, null, true));
		// The call with the "_bhv" suffix resolves to the suffixed unknown icon, and stage 8, past
		// the table, yields 0.
		assertEquals(R.drawable.icon_status_unknown_bhv, Parcel.getIconeUniversal(c, 3, 1, false, "_bhv", false));
		assertEquals(0, Parcel.getIconeUniversal(c, 8, 0, false, null, true));
	}

	/**
	 * Wraps one property in a SoapObject named return, the smallest answer createFromSoapObject is
	 * fed here.
	 */
	private static SoapObject soap(String name, Object value) {
		return new SoapObject("", "return").addProperty(prop(name, value));
	}

	/**
	 * Strings become SoapPrimitive values, as in a parsed SOAP answer; a nested SoapObject such as
	 * events is stored as it is.
	 */
	private static PropertyInfo prop(String name, Object value) {
		PropertyInfo pi = new PropertyInfo();
		pi.setName(name);
		pi.setValue(value instanceof String ? new SoapPrimitive("", name, (String) value) : value);
		return pi;
	}
}
