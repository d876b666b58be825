/*
 * Callback shared by the request classes here, which call onRequestcompleted from onPostExecute,
 * on the UI thread, with a code that tells what kind of result arrives.
 */
package fr.dalnovik.tnt.webservice;

public interface RequestListener {

	/**
	 * Sent with the caught exception as the result.
	 */
	public static final int REQUEST_ERROR = -99;
	public static final int REQUEST_JSON = 0;
	public static final int REQUEST_PARCEL = 1;
	/**
	 * Used by ParcelUpdater's HTTP GET route; the result is the raw response body as a String, or
	 * null when the request failed.
	 */
	public static final int REQUEST_PARCEL_INTER = 2;

	/**
	 * METHOD CALLED FOR EACH SUCCESS REQUEST<br><br>
	 * 
	 * 1. FIND WHICH KIND OF REQUEST WAS PROCCESS<br>
	 * 2. USE RESULT PARAMETERS TO HANDLE SUCCESS<br><br>
	 * 
	 * requestCode WILL CONTAIN REQUEST_ERROR IF ANY PROBLEM OCCURED,<br>
	 * HANDLE ERROR USING "result" PARAMETER OBJECT INSTEAD
	 * 
	 * @param requestCode
	 *            The CODE of the request, use it to identify the request,
	 *            possible CODES are<br>
	 *            - REQUEST_ERROR<br>
	 *            - REQUEST_JSON<br>
	 *            - REQUEST_PARCEL<br>
	 * @param result
	 *            The result of the request, actually It could be :<br>
	 *            - A String containing JSON (requestCode = REQUEST_JSON)<br>
	 *            - A SOAPObject containing XML (requestCode = REQUEST_PARCEL)<br>
	 *            - An exception(requestCode = REQUEST_ERROR)<br>
	 */
	public void onRequestcompleted(int requestCode, Object result);
}
