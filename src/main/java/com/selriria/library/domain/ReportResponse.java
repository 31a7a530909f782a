/*
 * Holds a server reply to a report submission: a status, a report id, a message and an optional
 * uuid. The two-argument constructor sets the message and status; ReportId has no setter or
 * constructor argument here.
 */
package com.selriria.library.domain;

public class ReportResponse {

	private String Status;
    private String ReportId;
    private String message;
    private String uuid = null;

    public ReportResponse() {

    }

    public ReportResponse(String message, String status) {
		this.message = message;
		this.Status = status;
	}

	public String getStatus() {
		return Status;
	}

	public String getReportId() {
		return ReportId;
	}

	public String getMessage() {
		return message;
	}

	public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
