package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;

/**
 * The icon (a file name in the local icons directory) shown for a report status.
 */
public class StatusIcon {
	private String id;
	private String status;
	private String icon;

	public String getIcon() {
		return icon;
	}
	public String toXML() {
		StringBuilder b = new StringBuilder();
		// With no id, the element has no id attribute.
		b.append(id == null ? "<statusIcon>" : String.format("<statusIcon id='%s'>", id));
		Utilities.makeElement(b, "status", status);
		Utilities.makeElement(b, "icon", icon);
		b.append("</statusIcon>");
		return b.toString();
	}
}
