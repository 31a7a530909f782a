/*
 * Writes the saved name back as a <subReportType> element and adds the id attribute only when id
 * is set.
 */
package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;

/**
 * Deprecated: kept only so saved report types round-trip.
 */
public class SubReportType {
	private Long id;
	private String name;

	public String toXML() {
		StringBuilder b = new StringBuilder();
		// %d formats the Long id directly.
		b.append(id == null ? "<subReportType>" : String.format("<subReportType id='%d'>", id));
		Utilities.makeElement(b, "name", name);
		b.append("</subReportType>");
		return b.toString();
	}
}
