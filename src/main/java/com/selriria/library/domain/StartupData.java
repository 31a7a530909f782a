/*
 * Holds one user's startup and session settings as mutable fields and writes them out as a single
 * startup XML document through toXML, with fileName giving the per-user file name. Most members
 * are plain accessors, and the logic sits in a few helpers. Checked-in equipment is tracked in a
 * map fed by addEquipment, while a separate Equipments holder is built through addEquipmentItem or
 * getEquipments. The current punch-clock status is found by matching the status field against the
 * ids in punchClockStatuses, and the three user filters are comma-separated strings read by a
 * 1-based index.
 */
package com.selriria.library.domain;

import android.text.TextUtils;
import android.util.Log;

import com.selriria.library.utility.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartupData implements ToXml {
	private static final String TAG = StartupData.class.toString();

	private String reportType, appName, userRealName, userDescription;
	private Boolean startupEnabled, submitEnabled, startupPlayOnce,
			submitPlayOnce, userMayDismiss, userMayTurnOff;
	/**
	 * These start null and, like the other String fields checked in toXML, are left out of the XML
	 * while null; password is written in full to the returned XML but masked in the log output.
	 */
	private String message = null, username = null, password = null,
			user = null, newDeviceMessage, startupPlayedOnce,
			submitPlayedOnce, turnedOff, lastReportTypeVersion,
			lastSubmitVersion, userFilter1, userFilter2, userFilter3, appId, status,
			jobId, taskId, userType, userTypeId;
	private Boolean registered, userCanSetListLoadQty;
	private Integer restarts;
	private ReportTypes reportTypes;
	private Equipments equipments;
	/**
	 * Keyed by each item's "equipment" value as a string, and holds only items whose last reported
	 * status was "In".
	 */
	private Map<String, Map> equipment;

	private List<String> userFilter;

	private PunchClockStatuses punchClockStatuses;

	private String appStartupMessage, trackInterval, punchClockJob, punchClockTask, privacyPolicyVersion, termsConditionsVersion;
	private Boolean punchClockJobRequired, punchClockTaskRequired, punchClockTaskFromJob, s3enabled;
	private String helpPage, privacyPolicy, termsConditions;
	private Double latitude, longitude;
	private String punchEquipmentName, punchEquipmentType, punchEquipmentNameRequired, punchEquipmentNameFromType, punchEquipmentTypeRequired;
	private List<Equipment> equipmentList;

	/**
	 * The defaults set here show up in toXML: registered writes false, and both version fields
	 * emit empty elements instead of being left out.
	 */
	public StartupData() {
		restarts = 0;
		registered = false;
		userCanSetListLoadQty = true;
		s3enabled = false;
		equipment = new HashMap<String, Map>();
		lastReportTypeVersion = "";
		lastSubmitVersion = "";
		userFilter = new ArrayList<String>();
		userFilter.add(userFilter1);
		userFilter.add(userFilter2);
		userFilter.add(userFilter3);
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	/**
	 * The map must contain "status" and "equipment" keys. For example, {status=In,
	 * equipment=Truck7} stores the map under "Truck7", a second "In" for the same name replaces
	 * that map, and a later {status=Out, equipment=Truck7} removes the entry.
	 */
	public void addEquipment(Map equipmentItem) {
		Log.d(TAG, "addEquipment: equipmentItem: " + equipmentItem.toString());
		if (equipmentItem.get("status").equals("In")) {
			equipment.put(equipmentItem.get("equipment").toString(), equipmentItem);
		} else {
			equipment.remove(equipmentItem.get("equipment"));
		}
	}

	/**
	 * Returns null when no item with that name is currently checked in.
	 */
	public Map getEquipmentByNameId(String nameId) {
		return equipment.get(nameId);
	}


	/**
	 * Returns the field itself, so changes the caller makes alter this object's equipment and what
	 * toXML writes.
	 */
	public Map getEquipment() {
		return equipment;
	}

	/**
	 * The first call creates the Equipments holder with a one-item list, and later calls hand the
	 * item to the existing holder.
	 */
	public void addEquipmentItem(Equipment equipmentItem) {
		if (equipments == null) {

			List<Equipment> equipmentList = new ArrayList<Equipment>();
			equipmentList.add(equipmentItem);
			this.equipments = new Equipments(equipmentList);
		} else {
			equipments.addEquipment(equipmentItem);
		}
	}

	public void removeEquipmentItem(Equipment equipmentItem) {
		for (Equipment equipment : equipments.getEquipments()) {
			if (equipment.getStatus().equals(equipmentItem.getStatus())) {
				equipments.removeEquipment(equipmentItem);
			}
		}
	}

	public Boolean getStartupEnabled() {
		return startupEnabled;
	}

	public void setStartupEnabled(Boolean startupEnabled) {
		this.startupEnabled = startupEnabled;
	}

	public Boolean getSubmitEnabled() {
		return submitEnabled;
	}

	public void setSubmitEnabled(Boolean submitEnabled) {
		this.submitEnabled = submitEnabled;
	}

	public Boolean getStartupPlayOnce() {
		return startupPlayOnce;
	}

	public void setStartupPlayOnce(Boolean startupPlayOnce) {
		this.startupPlayOnce = startupPlayOnce;
	}

	public Boolean getSubmitPlayOnce() {
		return submitPlayOnce;
	}

	public void setSubmitPlayOnce(Boolean submitPlayOnce) {
		this.submitPlayOnce = submitPlayOnce;
	}

	public Boolean getUserMayDismiss() {
		return userMayDismiss;
	}

	public void setUserMayDismiss(Boolean userMayDismiss) {
		this.userMayDismiss = userMayDismiss;
	}

	public Boolean getUserMayTurnOff() {
		return userMayTurnOff;
	}

	public void setUserMayTurnOff(Boolean userMayTurnOff) {
		this.userMayTurnOff = userMayTurnOff;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getStartupPlayedOnce() {
		return startupPlayedOnce;
	}

	public void setStartupPlayedOnce(String startupPlayedOnce) {
		this.startupPlayedOnce = startupPlayedOnce;
	}

	public String getSubmitPlayedOnce() {
		return submitPlayedOnce;
	}

	public void setSubmitPlayedOnce(String submitPlayedOnce) {
		this.submitPlayedOnce = submitPlayedOnce;
	}

	public String getTurnedOff() {
		return turnedOff;
	}

	public void setTurnedOff(String turnedOff) {
		this.turnedOff = turnedOff;
	}

	public String getLastReportTypeVersion() {
		return lastReportTypeVersion;
	}

	public void setLastReportTypeVersion(String lastReportTypeVersion) {
		this.lastReportTypeVersion = lastReportTypeVersion;
	}

	public String getLastSubmitVersion() {
		return lastSubmitVersion;
	}

	public void setLastSubmitVersion(String lastSubmitVersion) {
		this.lastSubmitVersion = lastSubmitVersion;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserDescription() {
		return userDescription;
	}

	public String getUserRealName() {
		return userRealName;
	}

	public void setUserRealName(String userRealName) {
		this.userRealName = userRealName;
	}

	public void setUserDescription(String userDescription) {
		this.userDescription = userDescription;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public ReportTypes getReportTypes() {
		return reportTypes;
	}

	/**
	 * Creates an empty holder on first access so callers never get null here; later
	 * addEquipmentItem calls then add to this same holder.
	 */
	public Equipments getEquipments() {
		if (equipments == null) {
			equipments = new Equipments(new ArrayList<Equipment>());
		}
		return equipments;
	}

	public void setReportTypes(ReportTypes reportTypes) {
		this.reportTypes = reportTypes;
	}

	public String getNewDeviceMessage() {
		return newDeviceMessage;
	}

	public void setNewDeviceMessage(String newDeviceMessage) {
		this.newDeviceMessage = newDeviceMessage;
	}

	public String getAppStartupMessage() {
		return appStartupMessage;
	}

	/** Current user location **/

	public Double getLatitude() {
		return latitude;
	}

	/**
	 * Takes a primitive, so a coordinate can be set but never cleared back to null; the getters
	 * return null until the first set.
	 */
	public void setLatitude(double d) {
		this.latitude = d;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(double d) {
		this.longitude = d;
	}

	public void setAppStartupMessage(String appStartupMessage) {
		this.appStartupMessage = appStartupMessage;
	}

	/**
	 * Requires setReportTypes to have been called first; passes the "report" category and true to
	 * ReportTypes.getReportTypes.
	 */
	public List<ReportType> getUsersReportTypes() {
		return reportTypes.getReportTypes("report", true);
	}
	
	public List<ReportType> getUsersRecordTypes() {
		return reportTypes.getReportTypes("record", true);
	}


	/**
	 * Sum of both lists, so 3 report types and 2 record types give 5; both lists are fetched again
	 * on each call.
	 */
	public int qtyUserReportRecordTypes() {
		return getUsersReportTypes().size() + getUsersRecordTypes().size();
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getTrackInterval() {
		return trackInterval;
	}

	public void setTrackInterval(String trackInterval) {
		this.trackInterval = trackInterval;
	}

	public String getHelpPage() {
		return helpPage;
	}

	public void setHelpPage(String helpPage) {
		this.helpPage = helpPage;
	}

	public String getPrivacyPolicy() {
		return privacyPolicy;
	}

	public void setPrivacyPolicy(String privacyPolicy) {
		this.privacyPolicy = privacyPolicy;
	}

	public String getTermsConditions() {
		return termsConditions;
	}

	public void setTermsConditions(String termsConditions) {
		this.termsConditions = termsConditions;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public Boolean getRegistered() {
		return registered;
	}

	public void setRegistered(Boolean registered) {
		this.registered = registered;
	}

	public Boolean getUserCanSetListLoadQty() {
		return userCanSetListLoadQty;
	}

	public void setUserCanSetListLoadQty(Boolean userCanSetListLoadQty) {
		this.userCanSetListLoadQty = userCanSetListLoadQty;
	}

	public String getPunchClockJob() {
		return punchClockJob;
	}

	public void setPunchClockJob(String punchClockJob) {
		this.punchClockJob = punchClockJob;
	}

	public Boolean getPunchClockJobRequired() {
		return punchClockJobRequired;
	}

	public void setPunchClockJobRequired(Boolean punchClockJobRequired) {
		this.punchClockJobRequired = punchClockJobRequired;
	}

	public Boolean getPunchClockTaskRequired() {
		return punchClockTaskRequired;
	}

	public void setPunchClockTaskRequired(Boolean punchClockTaskRequired) {
		this.punchClockTaskRequired = punchClockTaskRequired;
	}

	public Boolean getPunchClockTaskFromJob() {
		return punchClockTaskFromJob;
	}

	public void setPunchClockTaskFromJob(Boolean punchClockTaskFromJob) {
		this.punchClockTaskFromJob = punchClockTaskFromJob;
	}

	public String getPunchClockTask() {
		return punchClockTask;
	}

	public void setPunchClockTask(String punchClockTask) {
		this.punchClockTask = punchClockTask;
	}

	public PunchClockStatuses getPunchClockStatuses() {
		return punchClockStatuses;
	}

	public void setPunchClockStatuses(PunchClockStatuses punchClockStatuses) {
		this.punchClockStatuses = punchClockStatuses;
	}

	public String getStatus() {
		return status;
	}

	public Boolean getS3enabled() {
		return s3enabled;
	}

	public void setS3enabled(Boolean s3enabled) {
		this.s3enabled = s3enabled;
	}

	/**
	 * Searches PunchClockStatuses for the entry whose ID matches the status field.
	 */
	public PunchClockStatus getUserStatus() {
		// Returns null in three cases: no status set, no statuses loaded or an empty list, or no
		// entry whose id equals status exactly under String.equals.
		if (status == null) {
			return null;
		}
		if (punchClockStatuses == null || punchClockStatuses.getPunchClockStatuses().size() == 0 ) {
			return null;
		}
		for (PunchClockStatus statusItem : punchClockStatuses.getPunchClockStatuses() ) {
			if (statusItem.getId().equals(status)) {
				return statusItem;
			}
		}
		return null;
	}

	public void setStatus(String status) {
		this.status = status;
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

	public String getPrivacyPolicyVersion() {
		return privacyPolicyVersion;
	}

	public void setPrivacyPolicyVersion(String privacyPolicyVersion) {
		this.privacyPolicyVersion = privacyPolicyVersion;
	}

	public String getTermsConditionsVersion() {
		return termsConditionsVersion;
	}

	public void setTermsConditionsVersion(String termsConditionsVersion) {
		this.termsConditionsVersion = termsConditionsVersion;
	}

	public String getUserFilter1() {
		return userFilter1;
	}

	public void setUserFilter1(String userFilter1) {
		this.userFilter1 = userFilter1;
	}

	public String getUserFilter2() {
		return userFilter2;
	}

	public void setUserFilter2(String userFilter2) {
		this.userFilter2 = userFilter2;
	}

	/**
	 * The index is 1-based; 1 to 3 pick a filter, and any other value, including 0, gives null.
	 */
	public String getUserFilter(int index) {
		switch (index) {
			case 1:
				return userFilter1;
			case 2:
				return userFilter2;
			case 3:
				return userFilter3;
			default:
				return null;
		}
	}

	/**
	 * Splits the comma delimited userFilter field into a List of strings and returns it.
	 */
	public List<String> getUserFilters(int index) {
		// A null filter gives an empty list. String.split drops trailing empty parts and does not
		// trim, so "north, south," gives ["north", " south"], and an empty filter gives a list
		// holding one empty string.
		List<String> userFilters = new ArrayList<String>();
		String[] parts;
		String filter = getUserFilter(index);
		if (filter == null) {
			return userFilters;
		}
		parts = filter.split(",");
		Collections.addAll(userFilters, parts);
		return userFilters;
	}

	/**
	 * subIndex is 0-based over the same split: with filter "north,south", subIndex 1 gives "south"
	 * and subIndex 2 gives null. The result is also null when the filter itself is null.
	 */
	public String getUserFilter(int index, int subIndex) {
		String filter = getUserFilter(index);
		String[] parts;
		if (filter == null) {
			return null;
		}
		parts = filter.split(",");
		if (subIndex >= parts.length) {
			return null;
		}
		return parts[subIndex];
	}

	public String getUserFilter3() {
		return userFilter3;
	}

	public void setUserFilter3(String userFilter3) {
		this.userFilter3 = userFilter3;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public Integer getRestarts() {
		return restarts;
	}

	public void setRestarts(Integer restarts) {
		this.restarts = restarts;
	}

	public String getUserTypeId() {
		return userTypeId;
	}

	public void setUserTypeId(String userTypeId) {
		this.userTypeId = userTypeId;
	}

	@Override
	public String toXML() {

		// Elements are appended in a fixed order; each field in this first group is written only
		// when non-null, with its text escaped by TextUtils.htmlEncode.
		StringBuilder sb = new StringBuilder();
		sb.append("<startup>");
		if (message != null)
			sb.append(String.format("<message>%s</message>", TextUtils.htmlEncode(message)));
		if (username != null)
			sb.append(String.format("<username>%s</username>", TextUtils.htmlEncode(username)));
		if (password != null)
			sb.append(String.format("<password>%s</password>", TextUtils.htmlEncode(password)));
		if (newDeviceMessage != null)
			sb.append(String.format("<newDeviceMessage>%s</newDeviceMessage>",
					TextUtils.htmlEncode(newDeviceMessage)));
		if (user != null)
			sb.append(String.format("<user>%s</user>", TextUtils.htmlEncode(user)));
		// Always written, even when null: %b prints "false" for a null Boolean, and the
		// constructor starts the field at false.
		sb.append(String.format("<registered>%b</registered>", registered));
		if (userType != null)
			sb.append(String.format("<userType>%s</userType>", TextUtils.htmlEncode(userType)));
		if (userRealName != null)
			sb.append(String.format("<userRealName>%s</userRealName>", TextUtils.htmlEncode(userRealName)));
		if (appName != null)
			sb.append(String.format("<appName>%s</appName>", TextUtils.htmlEncode(appName)));
		if (trackInterval != null)
			sb.append(String.format("<trackInterval>%s</trackInterval>",
					TextUtils.htmlEncode(trackInterval)));
		if (userDescription != null)
			sb.append(String.format("<userDescription>%s</userDescription>",
					TextUtils.htmlEncode(userDescription)));
		if (reportType != null)
			sb.append(String.format("<reportType>%s</reportType>", TextUtils.htmlEncode(reportType)));
		if (startupEnabled != null)
			sb.append(String.format("<startupEnabled>%b</startupEnabled>",
					startupEnabled));
		if (submitEnabled != null)
			sb.append(String.format("<submitEnabled>%b</submitEnabled>",
					submitEnabled));
		if (startupPlayOnce != null)
			sb.append(String.format("<startupPlayOnce>%b</startupPlayOnce>",
					startupPlayOnce));
		if (submitPlayOnce != null)
			sb.append(String.format("<submitPlayOnce>%b</submitPlayOnce>",
					submitPlayOnce));
		if (userMayDismiss != null)
			sb.append(String.format("<userMayDismiss>%b</userMayDismiss>",
					userMayDismiss));
		if (userMayTurnOff != null)
			sb.append(String.format("<userMayTurnOff>%b</userMayTurnOff>",
					userMayTurnOff));
		if (startupPlayedOnce != null)
			sb.append(String.format(
					"<startupPlayedOnce>%s</startupPlayedOnce>",
					TextUtils.htmlEncode(startupPlayedOnce)));
		if (submitPlayedOnce != null)
			sb.append(String.format(
					"<submitPlayedOnce>%s</submitPlayedOnce>",
					TextUtils.htmlEncode(submitPlayedOnce)));
		if (turnedOff != null)
			sb.append(String.format("<turnedOff>%s</turnedOff>", TextUtils.htmlEncode(turnedOff)));

		/** Punch Clock data **/
		Utilities.makeElement(sb,"appStartupMessage",appStartupMessage);
		// The remaining scalar fields are passed to Utilities.makeElement without a null check
		// here, so how a null value appears depends on that helper.
		Utilities.makeElement(sb,"punchClockJob",punchClockJob);
		Utilities.makeElement(sb,"punchClockJobRequired",punchClockJobRequired);
		Utilities.makeElement(sb,"punchClockTask",punchClockTask);
		Utilities.makeElement(sb,"punchClockTaskRequired",punchClockTaskRequired);
		Utilities.makeElement(sb,"punchClockTaskFromJob",punchClockTaskFromJob);
		Utilities.makeElement(sb,"status",status);
		Utilities.makeElement(sb,"jobId",jobId);
		Utilities.makeElement(sb,"taskId",taskId);
		Utilities.makeElement(sb,"s3enabled",s3enabled);

		Utilities.makeElement(sb,"userFilter1",userFilter1);
		Utilities.makeElement(sb,"userFilter2",userFilter2);
		Utilities.makeElement(sb,"userFilter3",userFilter3);

		Utilities.makeElement(sb,"appId",appId);
		Utilities.makeElement(sb,"restarts",restarts);
		Utilities.makeElement(sb,"userTypeId",userTypeId);

		/* Location information */
		Utilities.makeElement(sb,"latitude",String.valueOf(latitude));
		// String.valueOf on a Double gives the text "null" when the coordinate was never set, so
		// these two calls always pass a non-null string.
		Utilities.makeElement(sb,"longitude",String.valueOf(longitude));

		Utilities.makeElement(sb,"punchEquipmentType",punchEquipmentType);
		Utilities.makeElement(sb,"punchEquipmentTypeRequired",punchEquipmentTypeRequired);
		Utilities.makeElement(sb,"punchEquipmentName",punchEquipmentName);
		Utilities.makeElement(sb,"punchEquipmentNameRequired",punchEquipmentNameRequired);
		Utilities.makeElement(sb,"punchEquipmentNameFromType",punchEquipmentNameFromType);

		if (punchClockStatuses != null) {
			sb.append(punchClockStatuses.toXML());
		}
		// The constructor sets this to "", so an empty element is written unless a caller has set
		// it to null.
		if (lastReportTypeVersion != null) {
			sb.append(String.format(
					"<lastReportTypeVersion>%s</lastReportTypeVersion>",
					TextUtils.htmlEncode(lastReportTypeVersion)));
		}
		if (lastSubmitVersion != null) {
			sb.append(String.format(
					"<lastSubmitVersion>%s</lastSubmitVersion>",
					TextUtils.htmlEncode(lastSubmitVersion)));
		}
		if (reportTypes != null) {
			sb.append(reportTypes.toXML());
		}
		// The outer equipment element wraps one inner equipment element per checked-in item, each
		// carrying the status, type, equipment and usage values from that item's map; HashMap
		// iteration gives no fixed order, so item order can change between calls.
		if (equipment != null) {
			sb.append("<equipment>");
			for (Map.Entry<String, Map> equipmentItem : equipment.entrySet()) {
				sb.append("<equipment>");
				Utilities.makeElement(sb,"status",equipmentItem.getValue().get("status"));
				Utilities.makeElement(sb,"type",equipmentItem.getValue().get("type"));
				Utilities.makeElement(sb,"equipment",equipmentItem.getValue().get("equipment"));
				Utilities.makeElement(sb,"usage",equipmentItem.getValue().get("usage"));
				sb.append("</equipment>");
			}
			sb.append("</equipment>");
		}

		Utilities.makeCdataElement(sb,"helpPage",helpPage);
		Utilities.makeCdataElement(sb,"privacyPolicy",privacyPolicy);
		Utilities.makeCdataElement(sb,"termsConditions",termsConditions);


		sb.append("</startup>");
		// The masking below finds the password by rebuilding the same escaped element that was
		// appended above, so both must use the same format and encoding.
		String xml = sb.toString();

		// Mask the password before logging
		String loggedXml = password == null ? xml : xml.replace(
				String.format("<password>%s</password>", TextUtils.htmlEncode(password)), "<password>***</password>");

		// The masked text is logged twice, at info level under the class name and at debug level
		// under TAG.
		Log.i(getClass().toString(), loggedXml);

		Log.d(TAG, "toXML: " + loggedXml);
		// Callers get the unmasked XML, so its password element holds the escaped real password.
		return xml;
	}
	
	/**
	 * For example, user "jdoe" gives "user.jdoe.xml", and String.format writes "null" for a null
	 * user.
	 */
	public static String fileName(String user) {
		return String.format("user.%s.xml", user);
	}

	/**
	 * Names the file after the user field, so setUser must be called first to get a per-user name.
	 */
	@Override
	public String fileName() {
		return fileName(user);
	}

}
