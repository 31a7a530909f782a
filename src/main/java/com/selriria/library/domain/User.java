/*
 * Holds one user together with the current punch state. The status, job and task setters update
 * that state in place. toXML writes each role as its own repeated <role> element, in list order.
 */
package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * A user of the application with the current punch state; roles come from repeated <role>
 * elements.
 */
public class User {
	private String id;
	private String name;
	private String statusId;
	private String jobId;
	private String taskId;
	private List<String> roles = new ArrayList<String>();

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getStatusId() {
		return statusId;
	}
	public void setStatusId(String statusId) {
		this.statusId = statusId;
	}
	public String getJobId() {
		return jobId;
	}
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
	public String getTaskId() {
		return taskId;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	/**
	 * List.contains matches exactly, so role names are compared case-sensitively.
	 */
	public boolean hasRole(String role) {
		return roles.contains(role);
	}
	@Override
	public String toString() {
		return name;
	}
	public String toXML() {
		StringBuilder b = new StringBuilder();
		b.append(String.format("<user id='%s'>", id));
		Utilities.makeElement(b, "name", name);
		Utilities.makeElement(b, "statusId", statusId);
		Utilities.makeElement(b, "jobId", jobId);
		Utilities.makeElement(b, "taskId", taskId);
		for (String role : roles) Utilities.makeElement(b, "role", role);
		b.append("</user>");
		return b.toString();
	}
}
