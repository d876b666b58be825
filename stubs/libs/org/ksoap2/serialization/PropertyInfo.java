package org.ksoap2.serialization;

/** Stand-in for ksoap2's PropertyInfo: a named value. */
public class PropertyInfo {

	/**
	 * Unlike ksoap2's PropertyInfo, which also holds a namespace and a type in public fields, this
	 * stub keeps only a private name and value.
	 */
	private String name;
	private Object value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
