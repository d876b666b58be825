package org.ksoap2.serialization;

import java.util.ArrayList;

/** Stand-in for ksoap2's SoapObject: an element with attributes and ordered, possibly repeated, properties. */
public class SoapObject {

	private final String namespace, name;
	private final ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();
	private final ArrayList<AttributeInfo> attributes = new ArrayList<AttributeInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(PropertyInfo pi) {
		properties.add(pi);
		return this;
	}

	public SoapObject addAttribute(AttributeInfo ai) {
		attributes.add(ai);
		return this;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public Object getProperty(int index) {
		return properties.get(index).getValue();
	}

	public void getPropertyInfo(int index, PropertyInfo pi) {
		pi.setName(properties.get(index).getName());
		pi.setValue(properties.get(index).getValue());
	}

	/** The first property named name, or def. */
	public Object safeGetProperty(String name, Object def) {
		for (PropertyInfo pi : properties)
			if (name.equals(pi.getName()))
				return pi.getValue();
		return def;
	}

	/** Appends this object as element tag; a namespace without prefix in tag gets the prefix n0. */
	public void write(StringBuilder b, String tag) {
		// ksoap2's SoapObject has no such write method, since its envelope serializes objects
		// through an XmlSerializer; this stub builds the XML text itself and gives each namespaced
		// element the fixed prefix n0.
		String ns = "";
		if (namespace != null && namespace.length() > 0 && tag.indexOf(':') < 0) {
			tag = "n0:" + tag;
			ns = " xmlns:n0=\"" + esc(namespace) + "\"";
		}
		b.append('<').append(tag).append(ns);
		for (AttributeInfo a : attributes)
			b.append(' ').append(a.getName()).append("=\"").append(esc(a.getValue())).append('"');
		b.append('>');
		for (PropertyInfo pi : properties) {
			if (pi.getValue() instanceof SoapObject)
				((SoapObject) pi.getValue()).write(b, pi.getName());
			else
				b.append('<').append(pi.getName()).append('>').append(esc(pi.getValue())).append("</").append(pi.getName()).append('>');
		}
		b.append("</").append(tag).append('>');
	}

	private static String esc(Object v) {
		return v == null ? "" : v.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(name).append('{');
		for (PropertyInfo pi : properties)
			b.append(pi.getName()).append('=').append(pi.getValue()).append("; ");
		return b.append('}').toString();
	}
}
