package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;

/**
 * The value a selection gives to another detail type; field is that detail type's id.
 */
public class Default {
	private String field;
	private String value;

	public String getField() {
		return field;
	}
	public String getValue() {
		return value;
	}
	public String toXML() {
		StringBuilder b = new StringBuilder();
		b.append("<default>");
		// Field and value are written as child elements, in that order.
		Utilities.makeElement(b, "field", field);
		Utilities.makeElement(b, "value", value);
		b.append("</default>");
		return b.toString();
	}
}
