/*
 * Wraps a list of SyncReportType and writes them in list order inside one <syncReportTypes>
 * element.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class SyncReportTypes {
	private List<SyncReportType> syncReportTypes = new ArrayList<SyncReportType>();

	public List<SyncReportType> getSyncReportTypes() {
		return syncReportTypes;
	}

	public void setSyncReportTypes(List<SyncReportType> syncReportTypes) {
		this.syncReportTypes = syncReportTypes;
	}
	/**
	 * An empty list still produces the pair of tags "<syncReportTypes></syncReportTypes>".
	 * TaskTypes behaves differently here.
	 */
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<syncReportTypes>");
		for (SyncReportType srt: this.syncReportTypes) {
			buf.append(srt.toXML());
		}
		buf.append("</syncReportTypes>");
		return buf.toString();
	}
	
}
