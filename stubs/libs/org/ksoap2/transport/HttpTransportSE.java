package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/** Stand-in for ksoap2's HttpTransportSE: POSTs a SOAP 1.1 envelope and parses the answer into it. */
public class HttpTransportSE {

	public boolean debug;
	public String requestDump, responseDump;
	protected String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/** Throws IOException on an HTTP error status or a SOAP Fault. */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		String request = envelope.write();
		if (debug)
			requestDump = request;
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			c.setRequestProperty("SOAPAction", soapAction);
			OutputStream out = c.getOutputStream();
			out.write(request.getBytes("UTF-8"));
			out.close();
			int code = c.getResponseCode();
			InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; in != null && (n = in.read(buf)) > 0;)
				bytes.write(buf, 0, n);
			if (debug)
				responseDump = bytes.toString("UTF-8");
			// ksoap2 reports a failing status with an HttpResponseException that carries the code;
			// here a plain IOException holds it only in its message.
			if (code >= 400)
				throw new IOException("HTTP " + code);
			envelope.parse(new ByteArrayInputStream(bytes.toByteArray()));
		} finally {
			c.disconnect();
		}
	}
}
