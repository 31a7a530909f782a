/*
 * Holds one named setting of a detail type and writes it as a <constraint> element. The value goes
 * inside a CDATA section and is omitted when it is null.
 */
package com.selriria.library.domain;

/**
 * A key/value setting of a detail type, e.g. minChars=3.
 */
public class Constraint {
	private String type = "";
	private String value;

	public String getType() {
		return type;
	}
	public String getValue() {
		return value;
	}
	public String toXML() {
		StringBuilder b = new StringBuilder();
		b.append(String.format("<constraint><type>%s</type>", type));
		if (value != null) b.append(String.format("<value><![CDATA[%s]]></value>", value));
		b.append("</constraint>");
		return b.toString();
	}
}
