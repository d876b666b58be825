package org.ksoap2.serialization;

/** Stand-in for ksoap2's SoapPrimitive: a text-only element, whose toString() is its text. */
public class SoapPrimitive {

	/**
	 * The namespace and name are stored but never read, while ksoap2's SoapPrimitive returns them
	 * from getNamespace and getName.
	 */
	private final String namespace, name, value;

	public SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
