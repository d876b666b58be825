package org.ksoap2;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Stand-in for ksoap2's SoapEnvelope: writes a SOAP 1.1 request and reads the answer's body. */
public class SoapEnvelope {

	public static final int VER11 = 110;
	public int version;
	/** The request element, and the first element of the answer's Body. */
	public Object bodyOut, bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public String write() {
		// The version field is not used: the envelope is always SOAP 1.1.
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Body>");
		SoapObject o = (SoapObject) bodyOut;
		o.write(b, o.getName());
		return b.append("</v:Body></v:Envelope>").toString();
	}

	/** Throws on a SOAP Fault or an answer without a Body. */
	public void parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser p = Xml.newPullParser();
		p.setInput(in, null);
		p.nextTag();
		Object env = read(p);
		Object body = env instanceof SoapObject ? ((SoapObject) env).safeGetProperty("Body", null) : null;
		if (!(body instanceof SoapObject) || ((SoapObject) body).getPropertyCount() == 0)
			throw new XmlPullParserException("No SOAP Body");
		bodyIn = ((SoapObject) body).getProperty(0);
		if (bodyIn instanceof SoapObject && "Fault".equals(((SoapObject) bodyIn).getName()))
			throw new IOException("SOAP Fault: " + ((SoapObject) bodyIn).safeGetProperty("faultstring", ""));
	}

	/** Reads the element at the parser: a SoapObject if it has child elements, else a SoapPrimitive. */
	private static Object read(XmlPullParser p) throws IOException, XmlPullParserException {
		SoapObject o = new SoapObject(p.getNamespace(), p.getName());
		StringBuilder text = new StringBuilder();
		while (p.next() != XmlPullParser.END_TAG) {
			if (p.getEventType() == XmlPullParser.START_TAG) {
				PropertyInfo pi = new PropertyInfo();
				pi.setName(p.getName());
				pi.setValue(read(p));
				o.addProperty(pi);
			} else if (p.getEventType() == XmlPullParser.TEXT)
				text.append(p.getText());
		}
		return o.getPropertyCount() > 0 ? o : new SoapPrimitive(o.getNamespace(), o.getName(), text.toString());
	}
}
