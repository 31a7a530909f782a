/*
 * Loads SyncData either from a file in the app's private files directory or from the server's
 * fast-sync and service-area endpoints, after registering the sync XML element names with their
 * domain classes. fromServer takes its udid from the stored UserProfile, replaces it with
 * Settings.Secure.ANDROID_ID when the imei_or_android_id resource is "android_id", and reports the
 * installed package's version name and code alongside the user and coordinates.
 */
package com.selriria.library.xml;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selriria.AppOrder.R;
import com.selriria.library.domain.SyncData;
import com.selriria.library.domain.SyncReportType;
import com.selriria.library.domain.SyncReportTypes;
import com.selriria.library.domain.UserProfile;

import java.io.File;

public class SyncDataParser extends Parser {

	private static final String TAG = SyncDataParser.class.toString();

	public SyncDataParser() {
		elementToClass.put("syncData", SyncData.class);
		elementToClass.put("syncReportTypes", SyncReportTypes.class);
		elementToClass.put("syncReportType", SyncReportType.class);
	}

	/**
	 * Returns null when the file is missing or when parsing or the cast fails, since the exception
	 * is only logged.
	 */
	public SyncData fromDisk(Context context, String filename) {

		SyncData syncData = null;

		File file = new File(context.getFilesDir(), filename);
		if (!file.exists()) {
			Log.i(TAG, filename + " not found.");
			return null;
		}

		try {
			syncData = (SyncData) getObject(file.toURI());
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		return syncData;
	}

	/**
	 * Passes null coordinates; String.format renders null as "null", so the URL then carries
	 * lat=null and lon=null.
	 */
	public SyncData fromServer(Context context, String userId) {
		return fromServer(context, userId, null, null);
	}

	/**
	 * Builds the request from the given strings without encoding them and returns whatever
	 * SyncData getObjectFromUrl parses from the reply.
	 */
	public SyncData userLocationIsInServiceArea(Context context, String userId, String id,
			String userLat, String userLon) {
		String url = String.format("%sreportType/userLocationIsOutOfServiceArea?userId=%s&id=%s"
				+ "&lat=%s&lon=%s", context.getString(R.string.app_order_url), userId, id,
				userLat, userLon);

		return (SyncData) getObjectFromUrl(url);
	}

	public SyncData fromServer(Context context, String user, String lat, String lon) {

		UserProfileParser parser = new UserProfileParser();
		// When no profile file exists getUserProfile returns a new UserProfile, so the udid is
		// then that object's default UUID value.
		UserProfile userProfile = parser.getUserProfile(context);
		String udid = userProfile.getUserUUID();

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {//Saving for those with older SDK default to device id
			((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		}

		if (context.getResources().getString(R.string.imei_or_android_id).equals("android_id")) {
			udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		// Both stay "undetermined" if the package lookup throws NameNotFoundException, which is
		// silently ignored.
		String versionCode = "undetermined";
		String versionName = "undetermined";
		String packageName = context.getPackageName();
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			versionName = packageInfo.versionName;
			versionCode = "" + packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException nameNotFoundException) {
		}

		// Package name, version, user, udid and coordinates are all inserted without encoding.
		String url = String.format(
				"%sapplication/xmlUserFastSync?package=%s&version=%s" + "&vid=%s&userId=%s&"
						+ "udid=%s&dt=2&lat=%s&lon=%s",
				context.getString(R.string.app_order_url), packageName, versionName, versionCode,
				user, udid, lat, lon);

		return (SyncData) getObjectFromUrl(url);

	}
}
