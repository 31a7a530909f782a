/*
 * Parses an XML string whose response root element becomes a ReportResponse; the constructor
 * registers that mapping before getReportResponseFromString casts the result.
 */
package com.selriria.library.xml;

import com.selriria.library.domain.ReportResponse;

public class ReportResponseParser extends Parser {
	private static final String ROOT = "response";
	private static final String TAG = ReportResponseParser.class.toString();
	
	public ReportResponseParser() {
		elementToClass.put(ROOT, ReportResponse.class);
	}

	public ReportResponse getReportResponseFromString(String xmlString) {
		return (ReportResponse) getObject(xmlString);
	}

}
