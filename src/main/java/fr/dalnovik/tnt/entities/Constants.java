package fr.dalnovik.tnt.entities;

import fr.dalnovik.tnt.R;
import fr.dalnovik.tnt.utils.Log;

public interface Constants {
	
	boolean DEBUG_MODE = false;
	
	String LOG_TAG = "TNT";
	
	Log.Level DEBUG_LVL = Log.Level.NONE;

	// SharedPreferences keys
	String PREF_REGISTRATION_ID = "pushRegistrationId";
	String PREF_LASTSEARCH = "lastSearch";
	
	// Resource types
	String RESOURCE_TYPE_DRAWABLE = "drawable";
	
	// Resource packages
	String RESOURCE_PACKAGE = R.class.getPackage().getName();
	
	int DOP_RADIUS = 10;
	
	long LOCATION_TIMEOUT = 15000L;
	
	// Parcel states
	int STEP_PREPARATION = 0;
	int STEP_START = 1;
	int STEP_FLY = 2;
	int STEP_DELIVERING = 3;
	int STEP_DELIVERED = 4;
	
	// International parcel states
	int STEP_INTER_START = 2;
	int STEP_INTER_FLY = 3;
	int STEP_INTER_DELIVERING = 4;
	int STEP_INTER_DELIVERED = 5;
	
	// International parcel special states
	int STEP_INTER_INCIDENT = 6; // An incident occurred
	int STEP_INTER_SENT_BACK = 7; // Parcel sent back to sender
	
	// Variants for special parcel cases
	int VARIANT_NONE = 0;
	int VARIANT_DELIVERING_PROBLEM = 1;
	int VARIANT_ADDRESS_PROBLEM = 2;
	/**
	 * Variant values overlap: 1 is both DELIVERING_PROBLEM and DELIVERED_RELAY, so the meaning
	 * also depends on the step.
	 */
	int VARIANT_DELIVERED_RELAY = 1;
	int VARIANT_DELIVERED_AGENCY = 3;
	int VARIANT_SENT_BACK = 2; // Same as ADDRESS_PROBLEM
	
	// Scanner message codes
	int SCANNER_DECODE = 0;
	int SCANNER_QUIT = 1;
	int SCANNER_DECODE_SUCCEEDED = 2;
	int SCANNER_DECODE_FAILED = 3;
	int SCANNER_AUTOFOCUS = 4;
	int SCANNER_RESTART_PREVIEW = 5;
	int SCANNER_RETURN_SCAN_RESULT = 6;
	int SCANNER_LAUNCH_PRODUCT_QUERY = 7;
}
