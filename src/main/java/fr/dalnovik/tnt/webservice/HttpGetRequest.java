/*
 * Builds a plain HTTP GET from a host, path, optional port and a list of query pairs, and runs it
 * on an AsyncTask. The response body goes back to a RequestListener on the UI thread, together
 * with the caller's request code. Query pairs must be added with addParam before executeHttpGet,
 * because the query string is only encoded when the background task runs. URI and network failures
 * are logged and delivered as a null result, not thrown.
 */
package fr.dalnovik.tnt.webservice;

import android.os.AsyncTask;

import fr.dalnovik.tnt.entities.Constants;
import fr.dalnovik.tnt.utils.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpGetRequest {
	
	List<NameValuePair> qparams;
	
	String host,path;
	int code, port;
	RequestListener listener;
	private AsyncTask<Void, Void, String> mCurrentTask;
	
	public HttpGetRequest(String _host, String _path, int _requestCode, RequestListener _listener) {
		host = _host;
		path = _path;
		// A port of -1 is passed to URIUtils.createURI, which then leaves the port out of the URI,
		// so the scheme's default applies.
		port = -1;
		listener = _listener;
		code = _requestCode;
		qparams = new ArrayList<NameValuePair>();
	}
	
	public HttpGetRequest(String _host, String _path, int _port, int _requestCode, RequestListener _listener) {
		host = _host;
		path = _path;
		listener = _listener;
		port = _port;
		code = _requestCode;
		qparams = new ArrayList<NameValuePair>();
	}
	
	public void executeHttpGet() throws ClientProtocolException, IOException, URISyntaxException {
		
		// Each instance keeps one task; calling executeHttpGet again while the previous one is
		// pending or running cancels it, and a cancelled AsyncTask skips onPostExecute, so that
		// earlier result never reaches the listener.
		if (mCurrentTask != null && mCurrentTask.getStatus() != AsyncTask.Status.FINISHED)
			mCurrentTask.cancel(true);
		
		mCurrentTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
			
				HttpClient  client = new DefaultHttpClient();
				URI uri;
				String page = null;
				try {
					// Pairs are form-encoded as UTF-8 into the query string, e.g. consignment=123
					// becomes ?consignment=123; no fragment is added.
					uri = URIUtils.createURI("http", host, port, path, URLEncodedUtils
							.format(qparams, "UTF-8"), null);
					HttpGet request = new HttpGet(uri);
					HttpResponse response = client.execute(request);
					HttpEntity resEntityGet = response.getEntity();  
					// Reads the whole entity as a String; on any caught failure page stays null
					// and that null is what the listener gets.
					page = EntityUtils.toString(resEntityGet); 
				} catch (URISyntaxException e) {
					Log.getInstance(Constants.DEBUG_LVL).e("", "doInBackground", e);
				} catch (ClientProtocolException e) {
					Log.getInstance(Constants.DEBUG_LVL).e("", "doInBackground", e);
				} catch (IOException e) {
					Log.getInstance(Constants.DEBUG_LVL).e("", "doInBackground", e);
				}
				
				return page;
			}
			
			@Override
			protected void onPostExecute(String result) {
				// Runs on the UI thread; with no listener the body is only logged.
				if (listener != null)
					listener.onRequestcompleted(code, result);
				else
					Log.getInstance(Constants.DEBUG_LVL).i("HttpGetRequest", result);
			}
		};
		
		mCurrentTask.execute();

	}
	
	
	/**
	 * Pairs are kept in insertion order and duplicate keys are allowed, each becoming its own
	 * key=value in the query.
	 */
	public void addParam(String key, String value) {
		qparams.add(new BasicNameValuePair(key, value));
	}
}
