/*
 * A ksoap2 HTTP transport that only passes its endpoint URL to HttpTransportSE and adds no
 * behaviour of its own.
 */
package fr.dalnovik.tnt.webservice;

import org.ksoap2.transport.HttpTransportSE;

/**
 * The SOAP transport of SOAPRequestManager.
 */
public class PatchedHttpTransport extends HttpTransportSE {

	public PatchedHttpTransport(String url) {
		super(url);
	}
}
