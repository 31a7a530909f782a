/*
 * Wraps a list of punch-clock statuses and writes them as one XML element whose body is each
 * status's own XML, in list order. An empty list yields just the opening and closing tags.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class PunchClockStatuses {
	private List<PunchClockStatus> punchClockStatuses = new ArrayList<PunchClockStatus>();

	public List<PunchClockStatus> getPunchClockStatuses() {
		return punchClockStatuses;
	}

	public void setPunchClockStatuses(List<PunchClockStatus> punchClockStatuses) {
		this.punchClockStatuses = punchClockStatuses;
	}

	public String toXML() {
		StringBuilder builder = new StringBuilder();
		builder.append("<punchClockStatuses>");
		for (PunchClockStatus punchClockStatus : punchClockStatuses) {
			builder.append(punchClockStatus.toXML());
		}
		builder.append("</punchClockStatuses>");
		return builder.toString();
	}
	
}
