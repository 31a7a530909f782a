/*
 * Builds one punch record and writes it as a <punch> element. The time is captured from
 * Utilities.utcTime when the object is constructed, not when toXml runs, so a punch sent later
 * keeps the moment it was made. The shorter constructor leaves the comments and the friendly
 * location name null.
 */
package com.selriria.library.domain;

import android.location.Location;

import com.selriria.library.utility.Utilities;

/**
 * One punch of the clock (or of a piece of equipment), posted to userPunch/xmlCreate.
 */
public class Punch {
	private String userId;
	private String statusId;
	private String jobId;
	private String taskId;
	private Location location;
	private String comments;
	private String friendlyLocationName;
	private String usage;
	/**
	 * The field initializer runs before either constructor body, so every Punch gets its time at
	 * creation.
	 */
	private String time = Utilities.utcTime();

	public Punch(String userId, String statusId, String jobId, String taskId, Location location) {
		this(userId, statusId, jobId, taskId, location, null, null);
	}

	public Punch(String userId, String statusId, String jobId, String taskId, Location location,
			String comments, String friendlyLocationName) {
		this.userId = userId;
		this.statusId = statusId;
		this.jobId = jobId;
		this.taskId = taskId;
		this.location = location;
		this.comments = comments;
		this.friendlyLocationName = friendlyLocationName;
	}

	public void setUsage(String usage) {
		this.usage = usage;
	}

	public String toXml() {
		StringBuilder b = new StringBuilder();
		b.append("<punch>");
		Utilities.makeElement(b, "userId", userId);
		Utilities.makeElement(b, "statusId", statusId);
		Utilities.makeElement(b, "jobId", jobId);
		Utilities.makeElement(b, "taskId", taskId);
		Utilities.makeElement(b, "time", time);
		// Coordinates are written only when a location was given. Accuracy is added only when the
		// fix reports one, so a punch without a location has neither latitude nor longitude.
		if (location != null) {
			Utilities.makeElement(b, "latitude", location.getLatitude());
			Utilities.makeElement(b, "longitude", location.getLongitude());
			if (location.hasAccuracy()) Utilities.makeElement(b, "accuracy", location.getAccuracy());
		}
		Utilities.makeElement(b, "comments", comments);
		Utilities.makeElement(b, "friendlyLocationName", friendlyLocationName);
		Utilities.makeElement(b, "usage", usage);
		b.append("</punch>");
		return b.toString();
	}
}
