/*
 * Builds request URLs for the order server's user, startup, sync, registration, check-in and
 * description endpoints, fetches them through the inherited getData and getObjectFromUrl, and
 * turns the replies into StartupData, UserProfile or plain strings. The constructor registers the
 * startup XML element names and starts an asynchronous Firebase Installations lookup whose result
 * later replaces the random UUID held in userDeviceId. Several request methods then re-derive
 * userDeviceId before building their URL: on API 28 and below from the telephony device id when
 * READ_PHONE_STATE is granted, and from Settings.Secure.ANDROID_ID when the imei_or_android_id
 * string resource equals "android_id". Because userDeviceId is shared mutable state, whichever
 * method or callback wrote it last decides the udid that is sent.
 */
package com.selriria.library.xml;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.Constraint;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.PunchClockStatus;
import com.selriria.library.domain.PunchClockStatuses;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.ReportTypes;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.utility.Utilities;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;

import java.io.File;
import java.util.UUID;

public class StartupDataParser extends Parser {

	/**
	 * Class.toString() yields the "class " prefix followed by the fully qualified name, so log
	 * lines are tagged with that whole string.
	 */
	private static final String TAG = StartupDataParser.class.toString();
	/**
	 * Request code handed to requestPermissions; the grant result arrives later in the Activity's
	 * onRequestPermissionsResult with this code, not in this class.
	 */
	private static final int PERMISION_REQUEST_RESULT = 1;

	/**
	 * Starts as a random UUID so it is never null; any request made before the Firebase lookup
	 * succeeds sends this UUID.
	 */
	private String userDeviceId = UUID.randomUUID().toString();
	private Task userDeviceIdTask;
	public StartupDataParser() {
		super(new String[] { "reportTypeId" }, new String[][] {});
		// Each put ties an XML element name to the domain class the inherited parsing builds for
		// it.
		elementToClass.put("startup", StartupData.class);
		elementToClass.put("punchClockStatuses", PunchClockStatuses.class);
		elementToClass.put("punchClockStatus", PunchClockStatus.class);
		elementToClass.put("reportTypes", ReportTypes.class);
		elementToClass.put("reportType", ReportType.class);
		elementToClass.put("detailType", DetailType.class);
		elementToClass.put("constraint", Constraint.class);
        // getId() completes asynchronously, so onSuccess can fire after a method below has set
        // userDeviceId from telephony or ANDROID_ID and will then overwrite that value with the
        // installation id.
        userDeviceIdTask = FirebaseInstallations.getInstance().getId()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String installationId) {
                        userDeviceId = installationId;
                        Log.d(TAG, "onSuccess: task success; userDeviceId= "+userDeviceId);
                    }
                });
	}

	/**
	 * Registers this device as a new user and expects a reply such as "success:42, s3cret", which
	 * yields id "42" and password "s3cret". It returns null when the reply has another prefix or
	 * when any exception occurs, including a reply with fewer than two comma-separated fields.
	 */
	public UserProfile createUnRegisteredUser(Context context, String gcmRegId) {
		Log.d(TAG, "createUnRegisteredUser: UUID: "+ userDeviceId);
		// On API 28 and below the device id replaces the current value only when the permission is
		// granted; otherwise the Firebase id or UUID is kept. The android_id override sits inside
		// this block, so on newer API levels it never applies here.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) { // Saving for those with older SDK default to device id
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
				userDeviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			Log.d(TAG, "String Entry: " + context.getResources().getString(R.string.imei_or_android_id));
			Log.d(TAG, "userDeviceId: " + userDeviceId);

			if (context.getResources().getString(R.string.imei_or_android_id).equals("android_id")) {
				userDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}
		Log.d(TAG, "userDeviceId: " + userDeviceId);

		// The udid and gcmRegId are inserted as-is, without Utilities.encode.
		String url = String.format(
				"%sapplication/xmlCreateUser?appId=%s&&udid=%s" + "&type=android&pnId=%s",
				context.getString(R.string.app_order_url), context.getString(R.string.app_id),
				userDeviceId, gcmRegId);
		Log.i(TAG, "createUnRegisteredUser url: "+ url);
		UserProfile userProfile = null;
		try {
			String response = getData(url);
			if (response.startsWith("success:")) {
				// replace removes every occurrence of "success:", not only the leading one.
				response = response.replace("success:", "");
				// The regex also eats spaces around each comma, so "42 , abc" splits into "42" and
				// "abc".
				String[] ids = response.split("\\s*,\\s*");
				userProfile = new UserProfile();
				userProfile.setGcmRegId(gcmRegId);
				// Reading ids[1] throws when there is no comma; the catch below turns that into a
				// null return.
				userProfile.setId(ids[0]);
				userProfile.setPassWord(ids[1]);
				userProfile.setUserUUID(userDeviceId);
			} else {
				Log.e(TAG, response);
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
			return null;
		}
		return userProfile;
	}
	/**
	 * Asks the server for the user id tied to this device, sending "-1" when no StartupData is
	 * given. Unlike createUnRegisteredUser, the android_id override runs on every API level, and
	 * the udid is sent with an "android:" prefix.
	 */
	@Deprecated
	public String getUnRegisteredUserFromServer(Context context, StartupData data, String gcmRegId) {
		String userId = "-1";
		if (data != null) {
			userId = data.getUser();
		}
		Log.d(TAG, "String Entry: " + context.getResources().getString(R.string.imei_or_android_id));
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			userDeviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		}
		Log.d(TAG, "userDeviceId: " + userDeviceId);
		if (context.getResources().getString(R.string.imei_or_android_id).equals("android_id")) {
			userDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		Log.d(TAG, "userDeviceId: " + userDeviceId);
		String url = String.format(
				"%sapplication/xmlUnRegisteredUser?appId=%s&userId=%s&udid=android:%s&type=android&pnId=%s",
				context.getString(R.string.app_order_url), context.getString(R.string.app_id),
				userId, userDeviceId, gcmRegId);
		Log.i(TAG, url);

		String response = null;
		try {
			response = getData(url);

			// A reply like "user:17" becomes "17"; any other reply is logged and the method
			// returns null.
			if (response.startsWith("user:")) {
				response = response.replace("user:", "");
			} else {
				Log.e(TAG, response);
				response = null;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
			ex.printStackTrace();
			return null;
		}
		return response;
	}

	/**
	 * Fetches the user's StartupData from the xmlUserStartup endpoint. The context must be an
	 * Activity whenever the permission request branch runs, or the cast throws ClassCastException.
	 */
	public StartupData getUserStartupDataFromServer(Context context, String userId) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {//Saving for those with older SDK default to device id
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Requesting permission");
                // requestPermissions only shows the dialog and returns at once, so this call
                // cannot use the granted permission and falls back to ANDROID_ID below.
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        PERMISION_REQUEST_RESULT);
                Log.d(TAG, "String Entry: " + context.getResources().getString(R.string.imei_or_android_id));
                userDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            } else {
                userDeviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            }
        }
        Log.d(TAG, "userDeviceId: " + userDeviceId);
        // Runs on every API level, so when the resource says "android_id" it wins over the
        // Firebase id or device id.
        if (context.getResources().getString(R.string.imei_or_android_id).equals("android_id")) {
            userDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        Log.d(TAG, "userDeviceId: " + userDeviceId);
        String url = String.format(
                "%sapplication/xmlUserStartup?appVersion=%s&appId=%s&userId=%s&udid=android:%s&type=android",
                context.getString(R.string.app_order_url), context.getString(R.string.app_version),
                context.getString(R.string.app_id), userId, userDeviceId);
        Log.i(TAG, url);
        return (StartupData) getObjectFromUrl(url);
    }


    /**
     * Same device-id steps as getUserStartupDataFromServer but without the imei_or_android_id
     * override, so on API 29 and above the Firebase id or UUID is always sent; the reply comes
     * from the xmlUserSync endpoint.
     */
    public StartupData getUserSyncDataFromServer(Context context, String userId) {

        Log.d(TAG, "String Entry: " + context.getResources().getString(R.string.imei_or_android_id));
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {//Saving for those with older SDK default to device id
           if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                    Log.d(TAG, "Requesting permission");

                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            PERMISION_REQUEST_RESULT);
                    Log.d(TAG, "String Entry: " + context.getResources().getString(R.string.imei_or_android_id));
                    userDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                } else {
                    userDeviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

                }
        }
        Log.d(TAG, "userDeviceId: " + userDeviceId);
        String url = String.format(
                "%sapplication/xmlUserSync?appVersion=%s&appId=%s&userId=%s&udid=android:%s&type=android",
                context.getString(R.string.app_order_url), context.getString(R.string.app_version),
                context.getString(R.string.app_id), userId, userDeviceId);

        return (StartupData) getObjectFromUrl(url);
    }

	/**
	 * Parses a StartupData file from the app's private files directory; returns null when the file
	 * is missing or when parsing or the cast fails, since the exception is only logged.
	 */
	public StartupData getStartupDataFromDisk(Context context, String filename) {

		StartupData startupData = null;

		File file = new File(context.getFilesDir(), filename);
		Log.d(TAG, file.getAbsolutePath());

		Log.d(TAG, "Can Read file: " + file.canRead());
		Log.d(TAG, "sdfile: " + file.toString());

		if (!file.exists()) {
			Log.i(TAG, filename + " not found.");
			return null;
		}
		try {
			startupData = (StartupData) getObject(file.toURI());
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		return startupData;
	}

	/**
	 * Looks the credentials up through the application's findUser first and contacts the server
	 * only when that returns null. The application context must be an AppOrderApplication for the
	 * cast to succeed.
	 */
	public String getUserId(Context context, String user, String password) {

		AppOrderApplication app = (AppOrderApplication) context.getApplicationContext();
		String userId = app.findUser(user, password);

		if (userId != null) {
			Log.i(TAG, "found user startup data");
			return userId;
		}

		Log.i(TAG, "hitting server for a user id");

		// Username and password travel as URL-encoded query parameters.
		String url = String.format("%sapplication/getUserId?username=%s&password=%s",
				context.getString(R.string.app_order_url), Utilities.encode(user),
				Utilities.encode(password));
		String data = "";
		Log.i(TAG, "getUserId: username=" + user);

		try {
			data = getData(url);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

		Log.i(TAG, "Server says: [" + data + "]");
		// Strips the wrapper tags, so "<userid>42</userid>" returns "42"; a reply without tags
		// comes back unchanged.
		return data.replace("<userid>", "").replace("</userid>", "");
	}

	/**
	 * Reports the location to the check-in endpoint; loc must be non-null. The reply is only
	 * logged, and a failed request is logged and swallowed, so callers get no result.
	 */
	public void checkin(Context context, String userId, Location loc) {

		String url = String.format("%suserLocation/checkin?userId=%s&lat=%s&lon=%s&acc=%s",
				context.getString(R.string.app_order_url), userId, loc.getLatitude() + "",
				loc.getLongitude() + "", loc.getAccuracy() + "");
		Log.d(TAG, "checkin: URL: "+url);
		try {
			Log.i(TAG, getData(url));
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}

	/**
	 * Appends path directly to the base URL, so it must already be encoded and relative in the
	 * same way as the "application/..." paths used elsewhere; returns the raw reply, or null on
	 * any exception.
	 */
	public String send(Context context, String path) {
		String url = String.format("%s%s", context.getString(R.string.app_order_url), path);
		Log.i(TAG, url);
		try {
			return getData(url);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Sends registration details as positional parameters: p1 user id, p2 name, p3 email, p4
	 * phone, p5 password, p6 user type, p7 user role, p8 user app id, p9 pnId, p10 the
	 * notification flag. Only p2 to p7 are encoded; the raw reply is returned, or null on failure.
	 */
	public String register2(Context context, String userID, String name, String email,
			String phone, String password, String pnId, boolean acceptsNotifications) {
		String userAppId = context.getString(R.string.user_app_id);
		String url = String.format(
				"%spendingUser/register2?p1=%s&p2=%s&p3=%s&p4=%s&p5=%s&p6=%s&p7=%s&p8=%s&p9=%s&p10=%s",
				context.getString(R.string.app_order_url), userID, Utilities.encode(name),
				Utilities.encode(email), Utilities.encode(phone), Utilities.encode(password),
				Utilities.encode(context.getString(R.string.user_type)),
				Utilities.encode(context.getString(R.string.user_role)), userAppId, pnId,
				acceptsNotifications ? "true" : "false");
		Log.i(TAG, "register2: p1=" + userID);
		try {
			return getData(url);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Registers a pending user after deriving the udid as getUserStartupDataFromServer does, so
	 * the same Activity requirement applies. p4 joins the username_prefix resource and the encoded
	 * name with a colon; for the name "Ann" and prefix "ao" it is "ao:Ann". Returns the raw reply,
	 * or null on failure.
	 */
	public String register(Context context, String email, String password, String name, String phone, String code) {
		Log.d(TAG, "register: instanceid: " +userDeviceId);

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {//Saving for those with older SDK default to device id
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

				Log.d(TAG, "Requesting permission");

				ActivityCompat.requestPermissions((Activity) context,
						new String[]{Manifest.permission.READ_PHONE_STATE},
						PERMISION_REQUEST_RESULT);
				Log.d(TAG, "String Entry: " + context.getResources().getString(R.string.imei_or_android_id));
				userDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			} else {
				userDeviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			}
		}
		Log.d(TAG, "userDeviceId: " + userDeviceId);

		if (context.getResources().getString(R.string.imei_or_android_id).equals("android_id")) {
			userDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		Log.d(TAG, "userDeviceId: " + userDeviceId);


		String username = context.getString(R.string.username_prefix);
		String userAppId = context.getString(R.string.user_app_id);
		String cloneAppId = context.getString(R.string.clone_app_id);
		String url = String.format("%spendingUser/register?p1=%s&p2=%s&p3=%s&p4=%s&p5=%s&p6=%s&p7=%s",
				context.getString(R.string.app_order_url), userAppId, Utilities.encode(email),
				Utilities.encode(password), username + ":" + Utilities.encode(name), Utilities.encode(phone),
				userDeviceId, cloneAppId);
		// The code is appended only when non-null and is not encoded.
		if (code != null) {
			url += "&code=" + code;
		}
		Log.i(TAG, "register: p1=" + userAppId + " udid=" + userDeviceId);

		try {
			return getData(url);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Returns the description with its wrapper tags removed, e.g.
	 * "<userDescription>Driver</userDescription>" gives "Driver"; any failure returns null rather
	 * than the empty initial value.
	 */
	public String getUserDescription(Context context, String id) {
		String url = String.format("%sapplication/getUserDescription?id=%s",
				context.getString(R.string.app_order_url), id);
		Log.i(TAG, url);

		String description = "";

		try {
			description = getData(url);
			description = description.replace("<userDescription>", "");
			description = description.replace("</userDescription>", "");
		} catch (Exception ex) {
			return null;
		}

		return description;
	}
}
