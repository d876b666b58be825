/*
 * Refreshes a batch of stored parcels one at a time. startUpdate takes a cursor of rows, and each
 * row's consignment number is posted as a Message to this Handler, which queries the SOAP service
 * or an HTTP GET endpoint depending on the number's length. The answer comes back through
 * onRequestcompleted, which reloads the Parcel, updates it and its unread count, saves it and only
 * then advances the cursor, so one request is in flight at a time. When rows run out the cursor is
 * closed and getProgress reports FINISHED.
 */
package fr.dalnovik.tnt.webservice;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import fr.dalnovik.tnt.entities.Constants;
import fr.dalnovik.tnt.entities.Parcel;
import fr.dalnovik.tnt.utils.Log;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class ParcelUpdater extends Handler implements RequestListener {
	
	private static ParcelUpdater instance;
	private Cursor mParcelCursor;
	private Context mContext;
	private OnParcelUpdatedListener mListener;
	/**
	 * Starts at -1 and goes up on every answer, whatever its code, so after n answers it is n-1;
	 * it becomes FINISHED once the cursor is exhausted.
	 */
	private int mProgress = -1;
	private int mParcelNumberColId;
	/**
	 * Integer.MAX_VALUE is above any reachable count, so callers can test getProgress() ==
	 * FINISHED.
	 */
	public static final int FINISHED = Integer.MAX_VALUE;
	/**
	 * Number of the parcel whose request is in flight; onRequestcompleted loads the Parcel by it,
	 * which holds only because requests run one after another.
	 */
	private String mCurrentParcelNumber;
	
	public static ParcelUpdater getInstance(Context c) {
		if (instance == null)
			instance = new ParcelUpdater();
		
		// The context is replaced on every call, so database work uses whichever context was
		// passed last.
		instance.mContext = c;
		
		return instance;
	}
	
	public void setOnParcelUpdatedListener(OnParcelUpdatedListener listener) {
		mListener = listener;
	}
	
	/** 1. START PARCEL UPDATE PROCESS FROM A SIMPLECURSOR<br> 
	 * 	2. ACCES TO THE PROGRESS USING getProgress() METHOD<br>
	 *  3. WHEN PARCELS UPDATE IS FINISHED, CURSOR IS AUTOMATICALLY CLOSED<br>
	 * 
	 * @param parcelCursor
	 */
	public void startUpdate(Cursor parcelCursor) {
		mProgress = -1;
		mParcelCursor = parcelCursor;
		// A null cursor goes straight to FINISHED in sendNextMessage.
		if (mParcelCursor != null)
			mParcelNumberColId = mParcelCursor.getColumnIndex("consignmentNumber");

		sendNextMessage();
	}

	private void sendNextMessage() {
		// The first moveToNext moves from before the first row to row 0. When no row is left, the
		// batch ends here and the cursor is closed, so the caller must not reuse it.
		if (mParcelCursor != null && mParcelCursor.moveToNext()) {
			Message m = new Message();
			m.obj=mParcelCursor.getString(mParcelNumberColId);
			// The message is queued on the Handler, so the next request starts from the looper and
			// not from inside the previous callback.
			sendMessage(m);
		} else {
			mProgress = FINISHED;
			if (mParcelCursor != null)
				mParcelCursor.close();
		}
	}
	
	public int getProgress() {
		return mProgress;
	}

	@Override
	public void handleMessage(Message msg) {
		//Check Api to use
		
		mCurrentParcelNumber = (String) msg.obj;
		
		// Numbers longer than 9 characters go to the SOAP service and answer with REQUEST_PARCEL.
		// Shorter ones go to the HTTP GET endpoint as the consignment parameter and answer with
		// REQUEST_PARCEL_INTER. E.g. a 10-character number takes the SOAP route, and a 9-character
		// one takes the GET route.
		if (mCurrentParcelNumber.length()>9) {
			SOAPRequestManager.getInstance().requestParcel(this, mCurrentParcelNumber);
		} else {
			HttpGetRequest request = new HttpGetRequest("service2.example", "/query.php", REQUEST_PARCEL_INTER, this);
			request.addParam("consignment", mCurrentParcelNumber);
			try {
				request.executeHttpGet();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}

	}
	
	@Override
	public void onRequestcompleted(int requestCode, Object result) {
		mProgress++;
		// A REQUEST_ERROR answer or a null HTTP body skips the update but still moves on to the
		// next parcel.
		if (requestCode == REQUEST_PARCEL) {
			Parcel currentParcel = Parcel.getFromDatabase(mContext, mCurrentParcelNumber);
			updateParcel(currentParcel, (SoapObject)result);
		} else if (requestCode == REQUEST_PARCEL_INTER && result != null) {
			Parcel currentParcel = Parcel.getFromDatabase(mContext, mCurrentParcelNumber);
			try {
				// The body is parsed as a JSON object whose Consignments array is scanned below; a
				// parse failure is logged and the parcel is left as it was.
				updateParcel(currentParcel, new JSONObject(result.toString()).getJSONArray("Consignments"));
			} catch (JSONException e) {
				Log.getInstance(Constants.DEBUG_LVL).e("ParcelUpdater", "onRequestcompleted", e);
			}
		}
		
		sendNextMessage();
	}
	
	public void updateParcel(Parcel currentParcel, SoapObject result) {
		if (currentParcel != null) {
			int previousStep = currentParcel.currentStep;
			int previousVariant = currentParcel.currentStepVariant;
			
			currentParcel.updateWithSoapObject(result);
			
			// Unread count grows by the steps advanced, e.g. going from step 2 to step 4 adds 2.
			// If the step did not advance but the variant changed, it adds 1; otherwise it stays
			// the same.
			if (currentParcel.currentStep > previousStep)
				currentParcel.unreadCount = currentParcel.unreadCount + currentParcel.currentStep - previousStep;
			else if (currentParcel.currentStepVariant != previousVariant)
				currentParcel.unreadCount ++;
			
			currentParcel.saveToDatabase(mContext.getContentResolver(), null);
			
			if (mListener != null)
				mListener.onParcelUpdated(mProgress);
		}
	}
	
	public void updateParcel(Parcel currentParcel, JSONArray result) {
		if (currentParcel != null) {
			int previousStep = currentParcel.currentStep;
			String previousStatusCode = currentParcel.statusCode;
			long oldDate = currentParcel.requestDate.getTime();
			
			// Parses collection dates written as day, abbreviated English month and year, in the
			// device time zone, so they can be compared with the stored requestDate.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
			dateFormatter.setTimeZone(TimeZone.getDefault());
			
			
			for (int i = 0; i <result.length(); i++) {
				try {	
					JSONObject job = result.getJSONObject(i);
					
					Date requestDate = dateFormatter.parse(job.getString("CollectionDate"));
					
					
					// Only entries whose collection date equals the stored requestDate to the
					// millisecond are applied. Entries that fail to parse are logged and skipped.
					if (requestDate.getTime() == oldDate) {
						currentParcel.updateWithInternational(job);
					}
				} catch (ParseException e) {
					Log.getInstance(Constants.DEBUG_LVL).e("ParcelUpdater", "updateParcel", e);
				} catch (JSONException e) {
					Log.getInstance(Constants.DEBUG_LVL).e("ParcelUpdater", "updateParcel", e);
				}
			}
			
			if (currentParcel.currentStep > previousStep) {
				currentParcel.unreadCount = currentParcel.unreadCount + currentParcel.currentStep - previousStep;
			} else if (!currentParcel.statusCode.equalsIgnoreCase(previousStatusCode)) {
				//Same step but updated;
				currentParcel.unreadCount ++;
			}
			
			currentParcel.saveToDatabase(mContext.getContentResolver(), null);
			
			if (mListener != null)
				mListener.onParcelUpdated(mProgress);
		}
	}

	public void setContext(Context c) {
		mContext = c;
	}
}
