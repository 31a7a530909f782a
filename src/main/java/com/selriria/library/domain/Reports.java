/*
 * Holds one batch of Report records for a report type, together with paging values, search text,
 * parent id and facets. It turns the records into XML stored under a file name built from the
 * report type id. getQty and getOff supply fallback values when they are unset, and find looks
 * records up by id through the static findReport.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class Reports implements ToXml {
	public static final String FILE_SUFFIX = ".records";
	private String reportTypeId;
	private Long timestamp;
	private String searchText = "";
	private String parentId = null;
	private List<Report> reports = new ArrayList<Report>();
	private List<Facet> facets = new ArrayList<Facet>();
	private Long qty;
	private Long off;

	public Reports() {

	}

	public Reports(List<Report> reports) {
		this.reports = reports;
	}

	public List<Report> getReports() {
		return reports;
	}

	public void setReports(List<Report> reports) {
		this.reports = reports;
	}

	public void addReport(Report report) {
		this.reports.add(report);
	}

	/**
	 * Returns the set qty, or the current number of reports when none was set.
	 */
	public Long getQty() {
		if (qty != null) {
			return qty;
		} else {
			return (long) reports.size();
		}
	}

	public void setQty(Long qty) {
		this.qty = qty;
	}

	public Long getOff() {
		// An unset offset reads as 0.
		if (off != null) {
			return off;
		} else {
			return 0L;
		}
	}

	public void setOff(Long off) {
		this.off = off;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getReportTypeId() {
		return reportTypeId;
	}

	public void setReportTypeId(String reportTypeId) {
		this.reportTypeId = reportTypeId;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public Report find(String id) {
		return findReport(reports, id);
	}

	public static Report findReport(List<Report> reports, String id) {
		// A null id returns null at once, so it never matches a report whose id is null.
		if (id == null) {
			return null;
		}
		// Linear scan in list order; the first report with an equal id wins.
		for (Report report : reports) {
			if (id.equals(report.getId())) {
				return report;
			}
		}
		return null;
	}

	public List<Facet> getFacets() {
		return facets;
	}

	public void setFacets(List<Facet> facets) {
		this.facets = facets;
	}

	@Override
	public String toXML() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<reports>");
		// Only reportTypeId, timestamp and the reports are written, and a null value in either
		// header field formats as the text "null". Facets, search text, paging values and parent
		// id are not written.
		stringBuilder.append(String.format("<reportTypeId>%s</reportTypeId>", reportTypeId));
		stringBuilder.append(String.format("<timestamp>%d</timestamp>", timestamp));
		for (Report report : reports) {
			stringBuilder.append(report.toXML());
		}
		stringBuilder.append("</reports>");
		return stringBuilder.toString();
	}

	@Override
	public String fileName() {
		// For example, reportTypeId "7" gives "7.records", and a null id gives "null.records".
		return reportTypeId + FILE_SUFFIX;
	}

}
