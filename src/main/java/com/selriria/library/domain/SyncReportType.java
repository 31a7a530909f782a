/*
 * Holds the version numbers of a single report type, keyed by id, and writes them as a
 * <syncReportType> element.
 */
package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;

public class SyncReportType {
	/**
	 * "-1" is the default for both versions, and hasReportsVersion treats it as "no version".
	 */
	private String reportsVersion="-1";
	private String reportTypeVersion="-1";
	private Long id; 
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getReportTypeVersion() {
		return reportTypeVersion;
	}
	public void setReportTypeVersion(String reportTypeVersion) {
		this.reportTypeVersion = reportTypeVersion;
	}
	public String getReportsVersion() {
		return reportsVersion;
	}
	/**
	 * This is false for null, for blank text and for "-1", with surrounding spaces ignored. For
	 * example, " -1 " gives false and "3" gives true.
	 */
	public boolean hasReportsVersion() {
		return reportsVersion!=null && !reportsVersion.trim().equals("") && !reportsVersion.trim().equals("-1") ; 
	}	
	public void setReportsVersion(String reportsVersion) {
		this.reportsVersion = reportsVersion;
	}
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		// If id is null, the %d format writes id="null".
		buf.append(String.format("<syncReportType id=\"%d\">", id));
		Utilities.makeElement(buf, "reportTypeVersion", reportTypeVersion);
		Utilities.makeElement(buf, "reportsVersion", reportsVersion);
		buf.append("</syncReportType>");
		return buf.toString();
	}
	
	

}
