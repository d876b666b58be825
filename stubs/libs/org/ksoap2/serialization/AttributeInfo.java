package org.ksoap2.serialization;

/** Stand-in for ksoap2's AttributeInfo: a named attribute value. */
public class AttributeInfo extends PropertyInfo {
}
