package fr.dalnovik.tnt.entities;

/** Interface containing all extra keys for intents */
public interface IntentData {
	
	String EXTRA_PARCEL_ID = "parcelId"; // input parcelId extra //$NON-NLS-1$
	String EXTRA_INITIAL_TAB = "initialTab"; // input initial tab extra //$NON-NLS-1$
	
	String EXTRA_PARCEL_NUMBER = "parcelNumber"; // input parcel number //$NON-NLS-1$
	
	String EXTRA_DOP = "dropOffPoint"; // output DropOffPoint object //$NON-NLS-1$
	String EXTRA_DOP_XETTCODE = "dopXettCode"; // input or output DropOffPoint xettCode //$NON-NLS-1$
	
	String EXTRA_NEWS_URL = "newsUrl"; // input newsUrl extra //$NON-NLS-1$
	
	/**
	 * These push keys are plain words, so they share one namespace with any other extra of the
	 * same name in an intent.
	 */
	String EXTRA_C2DM_TITLE = "title"; // C2DM push title //$NON-NLS-1$
	String EXTRA_C2DM_MESSAGE = "message"; // C2DM push message //$NON-NLS-1$
	String EXTRA_C2DM_JSON = "json"; //$NON-NLS-1$
	
	/**
	 * This is an action string, not an extra key.
	 */
	String ACTION_DOP_REQUEST = "dopRequest"; //$NON-NLS-1$
	
	String EXTRA_SCAN_RESULT = "SCAN_RESULT"; // output scan result string //$NON-NLS-1$

}
