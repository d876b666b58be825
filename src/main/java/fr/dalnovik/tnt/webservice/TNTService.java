/*
 * Sends JSON requests to the web service as POSTs on a background task and reports each outcome to
 * a RequestListener. Each public call builds a JSON object with its fields and adds the request
 * name under KEY_REQUEST. It then wraps the object in a one-element array and posts that as the
 * jsonStream form parameter. Subscribe and unsubscribe requests go to the push URL, all others to
 * the production URL. One listener is shared by all calls, so a newer call replaces the listener
 * of a task still running, and starting a non-push request cancels the previous stored task.
 */
package fr.dalnovik.tnt.webservice;

import android.content.Context;
import android.os.AsyncTask;

import fr.dalnovik.tnt.entities.Constants;
import fr.dalnovik.tnt.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TNTService {

	/**
	 * Last non-push task started; push tasks are never stored here, so cancelTask cannot reach
	 * them.
	 */
	private AsyncTask<?, ?, ?> currentTask;
	private static final String AV_URL_PROD = "http://service.example/service.php";
	private static final String AV_URL_PREPROD  = "http://service.example/pre/service.php";
	private static final String TNT_URL_PUSH = "http://service2.example/push.php";
	private static final String URL_TEST = "http://test.example/tools/testpost.php";
	/**
	 * Lazily created singleton shared by every caller.
	 */
	private static TNTService instance = null;
	/**
	 * Listener every QueryTask reports to; it is read when a task finishes, not when it starts.
	 */
	private RequestListener listener = null;


	/**
	 * Get instance of the TNTService. Usually the instance will be deleted
	 * when the program exits.
	 * 
	 * To get an instance of this object, use:<br>
	 * TNTService service = TNTService.getInstance(Context);
	 * 
	 * @param c
	 *            A context
	 * @return An instance of the TNTService object
	 */
	public static TNTService getInstance(Context c) {
		if (instance == null) {
			instance = new TNTService();
		}
		return instance;
	}

	public void cancelTask() {
		// The public cancel also drops the listener, so even a push task that keeps running
		// reports to nobody.
		cancelTask(true);
	}
	
	private void cancelTask(boolean removeListener)
	{
		if (removeListener)
			listener = null;
		
		// Only a RUNNING task is cancelled; a PENDING or FINISHED one is left alone.
		if (currentTask != null) 
			if (currentTask.getStatus() == AsyncTask.Status.RUNNING)
				currentTask.cancel(true);

	}

	/** GET DISRUPTION.</br></br>
	 * LISTENER IS CALLED ON REQUEST COMPLETION :</br>
	 * - code: REQUEST_JSON if success</br>
	 * - result : JSON in a String</br></br>
	 * 
	 * OR</br></br>
	 * 
	 * - code: REQUEST_ERROR if error</br>
	 * - result : the TNTServiceErrorException object</br>
	 * 
	 * @param listener
	 */
	public void getDisruption(RequestListener listener) {
		postJSONRequest(JSONData.VALUE_REQUEST_GET_DISRUPTION, listener);
	}

	/** GET INFOS ABOUT A SPECIFIC DOP.</br></br>
	 * LISTENER IS CALLED ON REQUEST COMPLETION :</br>
	 * - code: REQUEST_JSON if success</br>
	 * - result : JSON in a String</br></br>
	 * 
	 * OR</br></br>
	 * 
	 * - code: REQUEST_ERROR if error</br>
	 * - result : the TNTServiceErrorException object</br></br>
	 * 
	 * @param listener
	 * @param xettCode: the id of the DOP
	 */
	public void getLocation(RequestListener listener, String xettCode) {
		// A JSON error while filling the object is logged, and the request is still sent with
		// whatever fields were added.
		JSONObject jsonRequest = new JSONObject();
		
		try {
			jsonRequest.put(JSONData.KEY_LOCATIONS_XETTCODE, xettCode);
		} catch (JSONException e) {
			Log.getInstance(Constants.DEBUG_LVL).e("TNT", "Error", e);
		}
		
		postJSONRequest(JSONData.VALUE_REQUEST_GET_LOCATION, jsonRequest, listener);
	}

	/** GET DOPS AROUND A SPECIFIC POINT.</br></br>
	 * LISTENER IS CALLED ON REQUEST COMPLETION :</br>
	 * - code: REQUEST_JSON if success</br>
	 * - result : JSON in a String</br></br>
	 * 
	 * OR</br></br>
	 * 
	 * - code: REQUEST_ERROR if error</br>
	 * - result : the TNTServiceErrorException object</br></br>
	 * 
	 * @param listener
	 * @param latitude
	 * @param longitude
	 * @param radius
	 */
	public void getLocations(RequestListener listener, double latitude, double longitude, int radius) {
		// Coordinates and radius go out under latitude, longitude and distance; a put failure is
		// logged and the request is sent anyway.
		JSONObject jsonRequest = new JSONObject();
		
		try {
			jsonRequest.put(JSONData.KEY_LOCATIONS_LATITUDE, latitude);
			jsonRequest.put(JSONData.KEY_LOCATIONS_LONGITUDE, longitude);
			jsonRequest.put(JSONData.KEY_LOCATIONS_RADIUS, radius);
		} catch (JSONException e) {
			Log.getInstance(Constants.DEBUG_LVL).e("TNT", "Error", e);
		}
		
		postJSONRequest(JSONData.VALUE_REQUEST_GET_LOCATIONS, jsonRequest, listener);
	}

	/** GET NEWS</br></br>
	 * LISTENER IS CALLED ON REQUEST COMPLETION :</br>
	 * - code: REQUEST_JSON if success</br>
	 * - result : JSON in a String</br></br>
	 * 
	 * OR</br></br>
	 * 
	 * - code: REQUEST_ERROR if error</br>
	 * - result : the TNTServiceErrorException object</br></br>
	 * 
	 * @param listener
	 */
	public void getNews(RequestListener listener) {
		postJSONRequest(JSONData.VALUE_REQUEST_GET_NEWS, listener);
	}

	/**
	 * Method use to post JSON Request using AsyncTask, 
	 * Callback are handled by RequestListener
	 * 
	 * It is not advised to use this method, prefer using specific methods such as
	 * getNews(listener)
	 * 
	 * @param jsonRequest
	 */
	public void postJSON(JSONObject jsonRequest) {
		JSONArray requests = new JSONArray();
		requests.put(jsonRequest);
		// The previous task is cancelled, but the listener that postJSONRequest just stored is
		// kept; passing true here would silence the new request.
		cancelTask(false);
		
		String server = AV_URL_PROD;
		try {
			// If the request name is missing, the error is logged and the production URL is used.
			if (JSONData.VALUE_REQUEST_SUBSCRIBE_PUSH.equals(jsonRequest.getString(JSONData.KEY_REQUEST)) || JSONData.VALUE_REQUEST_UNSUBSCRIBE_PUSH.equals(jsonRequest.getString(JSONData.KEY_REQUEST))) {
				server = TNT_URL_PUSH;
			}
		} catch (JSONException e) {
			Log.getInstance(Constants.DEBUG_LVL).e("TNTService", "postJSON", e);
		}
		
		// Arguments follow QueryTask's PARAM_JSON and PARAM_URL indexes, so the JSON text must
		// come first.
		AsyncTask<?, ?, ?> task = new QueryTask().execute(requests.toString(), server);
		// Push requests go out in a row (Home's clean-up), so a later request must not cancel them.
		if (!TNT_URL_PUSH.equals(server))
			currentTask = task;
	}

	/** METHOD TO POST A REQUEST, USE SPECIFIC METHODS INSTEAD */
	public void postJSONRequest(String request, JSONObject data, RequestListener listener) {
		try {
			this.listener = listener;
			// Adds the request name to the caller's own object before sending it.
			data.put(JSONData.KEY_REQUEST, request);
			postJSON(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/** PRIVATE METHOD TO POST A REQUEST, USE SPECIFIC METHODS INSTEAD */
	private void postJSONRequest(String request, RequestListener listener) {
		try {
			this.listener = listener;
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put(JSONData.KEY_REQUEST, request);
			postJSON(jsonRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts one JSON stream on a background thread. On a service error the result is null, and the
	 * caught exception is reported instead.
	 */
	private class QueryTask extends AsyncTask<String, Void, String> {
		
		private static final int PARAM_JSON = 0;
		private static final int PARAM_URL = 1;
		private TNTServiceErrorException exception;
		
		@Override
		protected String doInBackground(String... params) {
			HttpPostRequest req = new HttpPostRequest(params[PARAM_URL]);
			req.addParam("jsonStream", params[PARAM_JSON]);
			String s = null;
			try {
				s = req.sendRequest();
			} catch (TNTServiceErrorException e) {
				// Only TNTServiceErrorException is caught; it is kept in a field so onPostExecute,
				// on the UI thread, can report REQUEST_ERROR.
				exception = e;
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.getInstance(Constants.DEBUG_LVL).d("TNT", "result: " + result);
			
			// Reads the outer listener at completion, so whichever listener is set then receives
			// this result, even if it was set by a later call.
			if (listener != null) {
				if (exception == null) {
					listener.onRequestcompleted(RequestListener.REQUEST_JSON, result);
				} else {
					listener.onRequestcompleted(RequestListener.REQUEST_ERROR, exception);
				} 
			}
		}
	}

	/**
	 * Stops callbacks to the current listener without cancelling any running task.
	 */
	public void removeListener() {
		this.listener = null;
	}

	public void subscribePush(RequestListener listener, String pushToken, String parcelNumber, String parcelStatusCode, String timestamp) {
		JSONObject jsonRequest = new JSONObject();

		try {
			jsonRequest.put(JSONData.KEY_PARCEL_NUMBER, parcelNumber);
			jsonRequest.put(JSONData.KEY_REGISTRATION_ID, pushToken);
			// The device type is always sent as the number 1.
			jsonRequest.put(JSONData.KEY_DEVICE_TYPE, 1);
			// Only the subscribe request carries the status code.
			jsonRequest.put(JSONData.KEY_PARCEL_STATUS_CODE, parcelStatusCode);
			//If its not a parcel number, add a date (mandatory parameter)
			if (parcelNumber.length() == 9)
				jsonRequest.put(JSONData.KEY_PARCEL_DATE, timestamp);
		} catch (JSONException e) {
			Log.getInstance(Constants.DEBUG_LVL).e("TNT", "Error", e);
		}

		postJSONRequest(JSONData.VALUE_REQUEST_SUBSCRIBE_PUSH, jsonRequest, listener);
	}


	public void unsubscribePush(RequestListener listener, String pushToken, String parcelNumber, String timestamp) {
		JSONObject jsonRequest = new JSONObject();

		try {
			// Same fields as subscribePush except the status code; a 9-character number also
			// carries the timestamp.
			jsonRequest.put(JSONData.KEY_PARCEL_NUMBER, parcelNumber);
			jsonRequest.put(JSONData.KEY_REGISTRATION_ID, pushToken);
			jsonRequest.put(JSONData.KEY_DEVICE_TYPE, 1);
			//If its not a parcel number, add a date (mandatory parameter)
			if (parcelNumber.length() == 9)
				jsonRequest.put(JSONData.KEY_PARCEL_DATE, timestamp);
		} catch (JSONException e) {
			Log.getInstance(Constants.DEBUG_LVL).e("TNT", "Error", e);
		}

		postJSONRequest(JSONData.VALUE_REQUEST_UNSUBSCRIBE_PUSH, jsonRequest, listener);
	}
}
