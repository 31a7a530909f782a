/*
 * Holds the result of a location check: whether approval was given, the address returned, a status
 * message with a flag for whether a status is present, and, optionally, the name, phone and date
 * of whoever gave permission. Both constructors log every incoming value at debug level before
 * copying it into the fields, so each response shows in logcat as it is built. The four-argument
 * form leaves the permission-giver fields at their declared initial values. The seven-argument
 * form replaces all three with whatever is passed, including null.
 */
package com.selriria.library.domain;

import android.util.Log;

import org.json.JSONException;

public class PhoenixLocationResponse 
{
	/**
	 * Class.toString yields "class " followed by the fully qualified name, so that whole string
	 * becomes the log tag.
	 */
	private static final String TAG = PhoenixLocationResponse.class.toString();
	private boolean permission;
	private String  returnedAddress;
	private String  statusMessage;
	private boolean statusPresent;
	/**
	 * Only the four-argument constructor keeps this value; the seven-argument one always assigns
	 * the name it receives.
	 */
	private String permissionGiverName = "Hal 3000"; // Default shown when no name is given.
	private String permissionGiverPhone = "";
	private String permissionGiverDate = "";
	
	/**
	 * Full form: sets all seven fields from the arguments, with no checks, so null strings are
	 * stored as given.
	 */
	public PhoenixLocationResponse (	boolean partyApproval,
										String returnedAddress, 
										String statusMessage,
										String permissionGiverName,
										String permissionGiverPhone,
										String permissionGiverDate,
										boolean statusPresent) 
										throws JSONException, NullPointerException 
	{
		super();
		Log.d(TAG, "instantiating LocationResponse with values: "); 
		Log.d(TAG, "partyApproval: " + partyApproval);
		Log.d(TAG, "returnedAddress: " + returnedAddress);
		Log.d(TAG, "statusMessage: " + statusMessage);
		Log.d(TAG, "statusPresent: " + statusPresent);
		Log.d(TAG, "PhoenixLocationResponse: name: " + permissionGiverName);
		Log.d(TAG, "PhoenixLocationResponse: phone: " + permissionGiverPhone);
		Log.d(TAG, "PhoenixLocationResponse: date: " + permissionGiverDate);
		
		// partyApproval is stored under the name permission and read back through getPermission.
		this.permission  		  = partyApproval;
		this.returnedAddress 	  = returnedAddress;
		this.statusMessage   	  = statusMessage;
		this.statusPresent   	  = statusPresent;
		this.permissionGiverName  = permissionGiverName;
		this.permissionGiverPhone = permissionGiverPhone;
		this.permissionGiverDate  = permissionGiverDate;
	}
	
	/**
	 * Short form for replies that carry no permission-giver details; name, phone and date keep the
	 * values set at their declarations.
	 */
	public PhoenixLocationResponse (boolean partyApproval, String returnedAddress, String statusMessage, boolean statusPresent) 
			throws JSONException 
	{
		super();
		Log.d(TAG, "instantiating LocationResponse with values: "); 
		Log.d(TAG, "partyApproval: " + partyApproval);
		Log.d(TAG, "returnedAddress: " + returnedAddress);
		Log.d(TAG, "statusMessage: " + statusMessage);
		Log.d(TAG, "statusPresent: " + statusPresent);
		
		this.permission  = partyApproval;
		this.returnedAddress = returnedAddress;
		this.statusMessage   = statusMessage;
		this.statusPresent   = statusPresent;
	}
	
	@Override
	public String toString() 
	{
	    // Only the address is shown when the object is printed or concatenated, and the result is
	    // null when no address was supplied.
	    return returnedAddress;
		 
	}
	
	
	
	/**
	 * @return the returnedAddress
	 */
	public String getReturnedAddress() {
		return returnedAddress;
	}
	/**
	 * @param returnedAddress the returnedAddress to set
	 */
	public void setReturnedAddress(String returnedAddress) {
		this.returnedAddress = returnedAddress;
	}
	/**
	 * @return the permission
	 */
	public boolean getPermission() {
		return permission;
	}
	/**
	 * @param permission the permission to set
	 */
	public void setPermission(boolean permission) {
		this.permission = permission;
	}
	/**
	 * @return the statusPresent
	 */
	public boolean getStatusPresent() {
		return statusPresent;
	}
	/**
	 * @param statusPresent the statusPresent to set
	 */
	
	public void setStatusPresent(boolean statusPresent) {
		this.statusPresent = statusPresent;
	}
	/**
	 * @return the statusMessage
	 */
	public String getStatusMessage() {
		return statusMessage;
	}
	/**
	 * @param statusMessage the statusMessage to set
	 */
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
	
	
}
