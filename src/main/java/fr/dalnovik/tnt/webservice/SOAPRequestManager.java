/*
 * Calls a SOAP 1.1 operation for one parcel number with ksoap2 on an AsyncTask and reports to a
 * RequestListener. A good answer arrives as REQUEST_PARCEL with the SoapObject; otherwise
 * REQUEST_ERROR with the exception caught during the call. One shared instance holds a single
 * current task and a single listener, so a new requestParcel cancels an unfinished earlier task
 * and replaces its listener.
 */
package fr.dalnovik.tnt.webservice;

import android.os.AsyncTask;
import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.AttributeInfo;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class SOAPRequestManager {

	private static SOAPRequestManager instance;
	private static final String NAMESPACE = "http://cxf.ws.app.tnt.fr/";
	private static final String URL = "http://tracking.example/service/tracking";
	private static final String SOAP_ACTION = "http://cxf.ws.app.tnt.fr/trackingByConsignment";
	private static final String METHOD_NAME = "cxf:trackingByConsignment";
	private RequestListener listener;
	/**
	 * Set by getParcel on the background thread and read in onPostExecute; cleared at the start of
	 * each call so an older failure is not reported again.
	 */
	private Exception exception;
	private AsyncTask<String, ?, ?> mCurrentTask;

	public static SOAPRequestManager getInstance() {
		if (instance == null)
			instance = new SOAPRequestManager();
		return instance;
	}
	
	public void requestParcel(RequestListener listener, String parcelNumber) {
		this.listener = listener;
		// A cancelled task skips onPostExecute, so the earlier caller never hears back for that
		// number.
		if (mCurrentTask != null && mCurrentTask.getStatus() != AsyncTask.Status.FINISHED )
			mCurrentTask.cancel(true);
		
		mCurrentTask = new AsyncTask<String, Void, SoapObject>(){
			@Override
			protected SoapObject doInBackground(String... parcelNumber) {
				return getParcel(parcelNumber[0]);
			}

			@Override
			protected void onPostExecute(SoapObject result) {
				if (result!=null)
					SOAPRequestManager.this.listener.onRequestcompleted(RequestListener.REQUEST_PARCEL, result);
				else
					SOAPRequestManager.this.listener.onRequestcompleted(RequestListener.REQUEST_ERROR, exception);
			}
		};
		
		mCurrentTask.execute(parcelNumber);
	}

	private SoapObject getParcel(String parcelNumber) {
		SoapObject response = null;
		exception = null;
		try {

			// The element is built with an empty namespace and a prefixed name, and the cxf prefix
			// is declared by the xmlns attribute added below.
			SoapObject request = new SoapObject("", METHOD_NAME);
			PropertyInfo pi = new PropertyInfo();
			pi.setName("parcelNumber");
			pi.setValue(parcelNumber);
			request.addProperty(pi);

			AttributeInfo ai = new AttributeInfo();
			ai.setName("xmlns:cxf");
			ai.setValue(NAMESPACE);
			request.addAttribute(ai);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			
			envelope.setOutputSoapObject(request);

			PatchedHttpTransport androidHttpTransport = new PatchedHttpTransport(URL);
			// With debug set, the transport keeps requestDump and responseDump, which are logged
			// below.
			androidHttpTransport.debug = true;
			androidHttpTransport.call(SOAP_ACTION, envelope);
			
			Log.d("TNT", "req : " +  androidHttpTransport.requestDump);
			Log.d("TNT", "rep : " +  androidHttpTransport.responseDump);

			// Any failure, including a response that is not a SoapObject, lands in the catch and
			// leaves response null.
			response = (SoapObject) envelope.getResponse();

		} catch (Exception e) {
			exception= e;
		}
		return response;
	}

	/**
	 * Unlike requestParcel, this keeps the current listener.
	 */
	public void cancelCurrentTask() {
		if (mCurrentTask != null)
			mCurrentTask.cancel(true);
	}

}
