/*
 * Holds the values written into a sync request for one user and turns them into a <syncData> XML
 * string. Callers fill the fields through the setters. toXML then writes every scalar field
 * through Utilities.makeElement in a fixed order, followed by the nested report-type list, logs
 * the result and returns it. fileName gives the file name, which is built from the user id.
 */
package com.selriria.library.domain;

import android.util.Log;

import com.selriria.library.utility.Utilities;

public class SyncData implements ToXml {
	private String userId;
	private String userDeviceIdentifier;
    /**
     * These four fields start as null. The two outOfServiceArea fields have getters but no setters
     * in this class.
     */
    private String dontRun=null;
    private String outOfServiceArea = null;
    private String outOfServiceAreaMessage = null;
    private String newVersionURL=null;
    private String newVersion=null;
    /**
     * The version fields start at "0" rather than null, so toXML writes a value for each of them
     * unless a setter is handed null.
     */
    private String userVersion="0";
    private String startupVersion ="0";
    private String submitVersion ="0";
    private String appVersion ="0";
    private String privacyPolicyVersion="0";
    private String termsConditionsVersion="0" ;
    /**
     * This starts as an empty holder, so toXML can call syncReportTypes.toXML() directly. Passing
     * null to setSyncReportTypes would make toXML throw a NullPointerException.
     */
    private SyncReportTypes syncReportTypes = new SyncReportTypes();
	public SyncData(String userId) {
		super();
		this.userId = userId;
	}
	public SyncData() {
		super();
	}

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserDeviceIdentifier() {
		return userDeviceIdentifier;
	}
	public void setUserDeviceIdentifier(String userDeviceIdentifier) {
		this.userDeviceIdentifier = userDeviceIdentifier;
	}
	public String getStartupVersion() {
		return startupVersion;
	}
	public void setStartupVersion(String version) {
		this.startupVersion = version;
	}

	public String getSubmitVersion() {
		return submitVersion;
	}
	public void setSubmitVersion(String version) {
		this.submitVersion = version;
	}






	public String getDontRun() {
		return dontRun;
	}
	
	public String getOutOfServiceArea() {
		return outOfServiceArea;
	}	
	public String getOutOfServiceAreaMessage() {
		return outOfServiceAreaMessage;
	}
	public void setDontRun(String dontRun) {
		this.dontRun = dontRun;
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
	
	public String getUserVersion() {
		return userVersion;
	}

	public void setUserVersion(String userVersion) {
		this.userVersion = userVersion;
	}
	
	
	
	public String getAppVersion() {
		return appVersion;
	}
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public SyncReportTypes getSyncReportTypes() {
		return syncReportTypes;
	}
	public String getNewVersion() {
		return newVersion;
	}
	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}
	public String getNewVersionURL() {
		return newVersionURL;
	}
	public void setNewVersionURL(String newVersionURL) {
		this.newVersionURL = newVersionURL;
	}
	public void setSyncReportTypes(SyncReportTypes syncReportTypes) {
		this.syncReportTypes = syncReportTypes;
	}
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<syncData>");
		Utilities.makeElement(buf, "userId", userId);
		Utilities.makeElement(buf, "userDeviceIdentifier", userDeviceIdentifier);		
		Utilities.makeElement(buf, "dontRun", dontRun);
		Utilities.makeElement(buf,"newVersion",newVersion);
		Utilities.makeElement(buf, "userVersion", userVersion);
		Utilities.makeElement(buf,"newVersionURL",newVersionURL);
		Utilities.makeElement(buf, "outOfServiceArea", outOfServiceArea);
		Utilities.makeElement(buf, "outOfServiceAreaMessage", outOfServiceAreaMessage);
		Utilities.makeElement(buf,"appVersion",appVersion);
        Utilities.makeElement(buf, "startupVersion", startupVersion );
		Utilities.makeElement(buf, "submitVersion", submitVersion );
        Utilities.makeElement(buf, "privacyPolicyVersion", privacyPolicyVersion );
        Utilities.makeElement(buf, "termsConditionsVersion", termsConditionsVersion );
		buf.append(syncReportTypes.toXML());
		
		buf.append("</syncData>");
		String s =  buf.toString();
		Log.i(this.getClass().toString(), s);
		return s;
	}

	@Override
	public String fileName() {
		return String.format("sync.%s.xml", userId);
	}


	
}
