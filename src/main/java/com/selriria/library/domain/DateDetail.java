/*
 * Carries one dated task of a report as plain fields with getters. Only the date, the pending new
 * date and the completed flag can be changed.
 */
package com.selriria.library.domain;

/**
 * A dated activity (task) of a report. date uses Utilities.SDF ("M/d/yy"); newDate holds a
 * reschedule until it is submitted.
 */
public class DateDetail {
	private String id;
	private String name;
	private String date;
	private String dateCompleted;
	private String note;
	private String user;
	private String newDate;
	private Boolean completed;
	private Report report;

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getDateCompleted() {
		return dateCompleted;
	}
	public String getNote() {
		return note;
	}
	public String getUser() {
		return user;
	}
	public String getNewDate() {
		return newDate;
	}
	public void setNewDate(String newDate) {
		this.newDate = newDate;
	}
	public boolean isCompleted() {
		// completed is a Boolean, so a flag that was never set reads as not completed.
		return completed != null && completed;
	}
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
	public Report getReport() {
		return report;
	}
}
