/*
 * Wraps a list of ReportType objects, can filter it by type and creation permission, and writes
 * each entry's XML inside a reportTypes element.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class ReportTypes  {
	private List<ReportType> reportTypes = new ArrayList<ReportType>();

	public List<ReportType> getReportTypes() {
		return reportTypes;
	}

	public List<ReportType> getReportTypes(String type, boolean mayCreate) {
		List<ReportType> tempList = new ArrayList<ReportType>();
		for (ReportType reportType : reportTypes) {
			// Passing mayCreate false keeps every entry, while true keeps only entries whose
			// getMayCreate is true. A null type matches any type, so ("report", true) keeps the
			// report-type entries that may be created.
			if ((mayCreate && reportType.getMayCreate() || !mayCreate) &&
			    (reportType.getType().equals(type) || type == null)) {
				tempList.add(reportType);
			}
		}
		return tempList;
	}
	
	

	public void setReportTypes(List<ReportType> reportTypes) {
		this.reportTypes = reportTypes;
	}

	public String toXML() {
		StringBuilder builder = new StringBuilder();
		builder.append("<reportTypes>");
		for (ReportType reportType : reportTypes) {
			builder.append(reportType.toXML());
		}
		builder.append("</reportTypes>");
		return builder.toString();
	}
}
