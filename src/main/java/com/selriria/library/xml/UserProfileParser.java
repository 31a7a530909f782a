/*
 * Reads the saved UserProfile from the app's private files directory and sends profile changes to
 * the server's user web-service endpoints. getUserProfile never returns null when the file is
 * absent, updateGcmId reports success as a boolean, and updateUser returns null on success or an
 * error message otherwise.
 */
package com.selriria.library.xml;

import android.content.Context;
import android.util.Log;

import com.selriria.AppOrder.R;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.utility.Utilities;

import java.io.File;

public class UserProfileParser extends Parser {
	private static final String TAG = UserProfileParser.class.toString();

	public UserProfileParser() {
		super(null, null);

		elementToClass.put("userProfile", UserProfile.class);
	}

	/**
	 * Starts from a new default UserProfile and replaces it with the parsed one only when the
	 * profile file exists.
	 */
	public UserProfile getUserProfile(Context context) {
		UserProfile userProfile = new UserProfile();
		File xml = new File(context.getFilesDir(), UserProfile.USER_PROFILE_FILE);
		Log.d(TAG, "xml__ read:" + xml.getAbsolutePath() + " " + xml.getName());
		Log.d(TAG, "getUserProfile: userProfile: "+userProfile.toXML());

		if (xml.exists()) {
			userProfile = (UserProfile) getObject(xml.toURI());
		}
		Log.d(TAG, "getUserProfile: userProfile: "+userProfile.toXML());
		return userProfile;
	}

	/**
	 * Returns false when readUrl throws, returns null, or answers with anything not starting with
	 * "success"; otherwise true.
	 */
	public boolean updateGcmId(Context context, UserProfile userProfile) {
		String url = String.format("%suser/wsUpdatePnId?id=%s&pwd=%s&device=android&pnId=%s",
				context.getString(R.string.app_order_url), userProfile.getId(),
				Utilities.encode(userProfile.getPassWord()),
				Utilities.encode(userProfile.getGcmRegId()));

		boolean result = true;
		Log.d(TAG, "updateGcmId: id=" + userProfile.getId());
		String response = null;

		try {
			response = Utilities.readUrl(url);
		} catch (Exception ex) {
			result = false;
		}

		if ((response == null) || !response.startsWith("success")) {
			result = false;
		}

		return result;
	}

	/**
	 * Returns null when the reply starts with "success", the reply itself when it starts with
	 * "failed:", and a fixed message for no reply or any other reply. The id is sent unencoded
	 * while the other fields are encoded.
	 */
	public String updateUser(String id, String password, Context context, UserProfile userProfile) {
		String url = String.format("%suser/wsUpdate?id=%s&pwd=%s&name=%s&email=%s&phone=%s",
				context.getString(R.string.app_order_url), id, Utilities.encode(password),
				Utilities.encode(userProfile.getName()), Utilities.encode(userProfile.getEmail()),
				Utilities.encode(userProfile.getPhone()));

		Log.d(TAG, "updateUser: id=" + id);
		String response = null;
		String errorMsg = null;
		try {
			response = Utilities.readUrl(url);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (response == null) {
			errorMsg = "Sever unresponsive";
		} else if (response.startsWith("failed:")) {
			Log.e(TAG, "response:" + response);
			errorMsg = response;
		} else if (!response.startsWith("success")) {
			errorMsg = "We were unable to update your account.  Please contact support@vendor.example for assistance.  ";
		}

		return errorMsg;
	}
}
