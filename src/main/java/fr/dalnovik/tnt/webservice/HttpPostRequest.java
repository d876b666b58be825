/*
 * Collects form parameters and posts them to one URL, turning both network errors and error
 * statuses into TNTServiceErrorException so that callers handle a single exception type.
 */
package fr.dalnovik.tnt.webservice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpPostRequest {

	private String url;
	/**
	 * Kept in insertion order; the same key added twice is sent twice.
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>();

	public HttpPostRequest(String _url) {
		url = _url;
	}

	public void addParam(String key, String value) {
		params.add(new BasicNameValuePair(key, value));
	}

	/**
	 * Posts the params form-encoded and returns the body. Blocks, so it runs off the main thread
	 * (TNTService.QueryTask). An I/O failure or a non-2xx status throws.
	 */
	public String sendRequest() throws TNTServiceErrorException {
		try {
			HttpPost request = new HttpPost(url);
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = new DefaultHttpClient().execute(request);
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status check, and the check divides by 100: 204 gives 2
			// and is returned, while 404 gives 4 and throws with the status in the message.
			String page = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (status / 100 != 2)
				throw new TNTServiceErrorException("HTTP " + status + " from " + url);
			return page;
		} catch (IOException e) {
			throw new TNTServiceErrorException(e);
		}
	}
}
