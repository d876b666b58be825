package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

/** Stand-in for ksoap2's SoapSerializationEnvelope: holds the request and gives the response. */
public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject request) {
		bodyOut = request;
	}

	/** The first child of the Body's response element, or null. */
	public Object getResponse() {
		if (!(bodyIn instanceof SoapObject))
			return bodyIn;
		SoapObject o = (SoapObject) bodyIn;
		// With several properties ksoap2 returns them all in a Vector; this stub always returns
		// only the first.
		return o.getPropertyCount() > 0 ? o.getProperty(0) : null;
	}
}
