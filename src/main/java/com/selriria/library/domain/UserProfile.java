/*
 * Holds a user's account and device details and serializes them into one userProfile XML element,
 * stored under a single fixed file name.
 */
package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;

public class UserProfile implements ToXml {

	/**
	 * Every instance reports this same name through fileName(), so there is one profile file
	 * rather than one per user.
	 */
	public static final String USER_PROFILE_FILE = "userProfile.xml";

	private String id;
	private String userName;
	private String passWord;
	private String name;
	private String email;
	private String phone;
	private String gcmRegId;
    private String appVersion;
    private String userUUID;

    /**
     * Writes each field as a child element in a fixed order through Utilities.makeElement, so the
     * element order here is the order that readers of the file see.
     */
    @Override
	public String toXML() {
		StringBuilder b = new StringBuilder();
 		b.append("<userProfile>");
		Utilities.makeElement(b,"id", id);
		Utilities.makeElement(b,"userName", userName);
		Utilities.makeElement(b,"passWord", passWord);
		Utilities.makeElement(b,"name", name);
		Utilities.makeElement(b,"email", email);
		Utilities.makeElement(b,"phone", phone);
		Utilities.makeElement(b,"gcmRegId", gcmRegId);
		Utilities.makeElement(b,"appVersion", appVersion);
		Utilities.makeElement(b,"userUUID", userUUID);
		b.append("</userProfile>");
		return b.toString();
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassWord() {
		return passWord;
	}
	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getGcmRegId() {
		return gcmRegId;
	}
	public void setGcmRegId(String gcmRegId) {
		this.gcmRegId = gcmRegId;
	}
    public String getAppVersion() {
        return appVersion;
    }
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
	public String getUserUUID() {
		return userUUID;
	}

	public void setUserUUID(String userUUID) {
		this.userUUID = userUUID;
	}
	/**
	 * Static access to the file name for code that has no instance yet.
	 */
	public static String getUserProfileFile() {
		return USER_PROFILE_FILE;
	}

	@Override
	public String fileName() {
		return USER_PROFILE_FILE;
	}

}
