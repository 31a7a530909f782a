/*
 * Runs the app's launch sequence: it shows the splash, checks the phone-state permission on a
 * worker thread, then either resumes a saved login or fetches startup and sync data from the
 * server for a stored or newly created user id. Policy, terms and startup-message dialogs are
 * shown one at a time through showStartUpMessages. Each accept or OK callback clears its flag and
 * calls it again, and when nothing is left accepted() either proceeds or configures. Network and
 * Downloader work runs on worker threads, while dialogs are posted to the UI thread through
 * mHandler. The flow shares the fields startupData, syncData, id, configured and the show flags.
 * proceedStep1 publishes the data to the application, writes the logged-in pointer file, starts
 * the location and download services and syncs; proceedStep2 then opens the home screen and
 * finishes.
 */
package com.selriria.library.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.SyncData;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.fragment.dialog.AlertCancelAccept;
import com.selriria.library.fragment.dialog.AlertOk;
import com.selriria.library.service.DownloadService;
import com.selriria.library.service.LocationService;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.Downloader;
import com.selriria.library.utility.Utilities;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.SettingsParser;
import com.selriria.library.xml.StartupDataParser;
import com.selriria.library.xml.SyncDataParser;
import com.selriria.library.xml.UserProfileParser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The dialog ids given to DialogUtility come back as the dialogId argument of the three listener
 * callbacks below, which switch on the same constants.
 */
public class Startup extends AppCompatActivity  implements AlertCancelAccept.AlertCancelAcceptListener, AlertOk.AlertOkListener  {

	// intent extras that suppress the splash screen and the video
	public static final String NO_SPLASH = "NO_SPLASH";
	/**
	 * NO_VIDEO also gates mShowSyncingDialog, which shows its progress dialog only when this extra
	 * is true.
	 */
	public static final String NO_VIDEO = "NO_VIDEO";
	/**
	 * When true, myOnCreate skips haveSavedUser and fetches data from the server even if a login
	 * is stored.
	 */
	public static final String IGNORE_SAVED_USER = "IGNORE_SAVED_USER";
	/**
	 * Holds the file name of the current startup data; proceedStep1 writes it and
	 * getSavedStartupData reads it, so its existence marks a saved login.
	 */
	public static final String LOGGED_IN_FILE = "loggedIn.txt";


	/**
	 * Most of the flow dereferences startupData and syncData without null checks, so they must be
	 * loaded before showStartUpMessages, dontRun or the settings helpers run.
	 */
	protected StartupData startupData;
	protected SyncData syncData;
	/**
	 * The show flags start true; getSavedStartupData sets them by comparing versions, and the
	 * accept callbacks clear them once the user accepts.
	 */
	protected boolean showPrivacyPolicy = true;
	protected boolean showTermsConditions = true;
	protected boolean showStartUpMessage = true;
	/**
	 * Replaced by the saved startup data's user, by the stored profile id, or by a server-created
	 * id before any server call uses it.
	 */
	protected String id = "-1";
	/**
	 * Set by haveSavedUser; accepted() reads it to choose between proceedStep1 and configureTask2.
	 */
	protected boolean configured = false;
	protected boolean syncCancelled = false;
	/**
	 * Built while the activity is constructed on the main thread, so runnables posted to it run on
	 * the UI thread even when posted from worker threads.
	 */
	protected final Handler mHandler = new Handler();


	/**
	 * myOnCreateTask reads this file only to log whether the version name has changed.
	 */
	private static final String VERSION_FN = "version.txt";
	private static final String TAG = Startup.class.toString();

	/**
	 * Dialog ids, matched in onAcceptAlertCancelAccept and onOkAlertOk; DIALOG_STARTUP_ALERT has
	 * no case there, so its OK button only clears showingDialog.
	 */
	protected static final int DIALOG_QUIT = 1;
	private static final int DIALOG_PRIVACY_POLICY = 2;
	private static final int DIALOG_TERMS_CONDITIONS = 3;
	private static final int DIALOG_DONT_RUN = 4;
	private static final int DIALOG_NEW_VERSION = 5;
	private static final int DIALOG_STARTUP_MESSAGE = 6;
	private static final int DIALOG_NO_CONNECTIVITY = 7;
	private static final int DIALOG_NO_GCM_ID = 8;
	private static final int DIALOG_STARTUP_ALERT = 9;
	private static final int DIALOG_PERMISSIONS_REQUEST = 10;

	/**
	 * Request codes for requestPermissions, dispatched in onRequestPermissionsResult: START_UP
	 * recreates the activity on grant, and READ_PHONE_STATE resumes through accepted().
	 */
	private static final int PERMISSION_RESULT_START_UP = 1;
	private static final int PERMISSION_RESULT_READ_PHONE_STATE = 2;
	private static final int PERMISSION_RESULT_READ_PHONE_STATE_MY_ON_CREATE = 3;

	// set while a startup dialog is showing, so the syncing alert is not stacked on top of it
	private boolean showingDialog = false;
	protected AlertDialog alertDialog;
	protected ProgressDialog progressDialog;


	/**
	 * Returns "" when the package lookup fails; the "" + concatenation turns a null versionName
	 * into the text "null".
	 */
	private String getVersionName()
	{
		String versionName = "";
		try
		{
			versionName = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException ex)
		{
		}
		return versionName;
	}

	/**
	 * The integer version code as a decimal string, for example 42 gives "42", so that it can be
	 * compared with the app version stored in the user profile.
	 */
	private String getVersionCode()
	{
		String versionCode = "";
		try
		{
			versionCode = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException ex)
		{
		}
		return versionCode;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.i(TAG, "onCreate()");
		// The window feature must be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		
		super.onCreate(savedInstanceState);
		// A failure here is logged and swallowed, so startup goes on without Firebase.
		try{FirebaseApp.initializeApp(this);}catch(Exception ex){Log.e(TAG,"Crashlytics could not start!!!");ex.printStackTrace();}

		getSupportActionBar().hide();
		
		// With NO_SPLASH set, no layout is installed at all.
		if (!getIntent().getBooleanExtra(NO_SPLASH, false))
		{
			Log.d(TAG,"Setting content view");
			setContentView(R.layout.splash);
		}
	
		if (!getIntent().getBooleanExtra(NO_VIDEO, false))
			playVideo();
		
		// playVideo and startAnimation are empty in this class.
		startAnimation();
		
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPostCreate(android.os.Bundle)
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) 
	{
		// Starting the flow here means onCreate has already set the splash layout before the
		// worker thread begins.
		super.onPostCreate(savedInstanceState);

			myOnCreateTask();
	}

	/**
	 * Also re-entered when the user taps Retry on the no-connectivity dialog, which restarts the
	 * whole flow from the permission check.
	 */
	protected void myOnCreateTask()
	{
		Log.d(TAG,"myonCreate");
		final Activity self = this;
		// create thread so UI is not blocked
		
		new Thread()
		{
			public void run()
			{
				String vName = getVersionName();
				
				String versionFn = Utilities.createFile(self, VERSION_FN);

				String oldVersionName = Utilities.readFileOrNull(versionFn);
				
				Log.d(TAG,"Version Name: " + vName);
				Log.d(TAG,"Version FN: " + versionFn);
				Log.d(TAG,"Old Version Name: " + oldVersionName);
				
				if (vName.equals(oldVersionName))
				{	
					Log.i(TAG,"Still on version " + vName);
					
				}
				else
				{
					Log.i(TAG,"New version name!!!!");
				}
				
				if (ContextCompat.checkSelfPermission(self,Manifest.permission.READ_PHONE_STATE)
						== PackageManager.PERMISSION_GRANTED)
				{
					Log.d(TAG,"We have permission, calling myOnCreate()");
					// myOnCreate runs on this worker thread, so its blocking server and
					// registration calls stay off the UI thread.
					myOnCreate();
				}
				else
				{
					Log.d(TAG,"Requesting startup permissions");
					// The result comes back with PERMISSION_RESULT_START_UP; on grant the activity
					// is recreated and this check runs again.
					requestStartupPermissions();
				}
			}	
		}.start();
	}
	
	
	
	/**
	 * Returns true only for SUCCESS. For the four listed codes it shows the Play Services error
	 * dialog on the UI thread, and dismissing or cancelling that dialog finishes the activity. Any
	 * other code returns false with no dialog, so myOnCreate simply stops.
	 */
	private boolean checkGooglePlayServices() 
	{
		final int googlePlayServicesCheck = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
		if (googlePlayServicesCheck == ConnectionResult.SUCCESS)
			return true;
		
		switch (googlePlayServicesCheck) {
		case ConnectionResult.SERVICE_MISSING:
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
		case ConnectionResult.SERVICE_DISABLED:
		case ConnectionResult.SERVICE_INVALID:
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Dialog dialog =GooglePlayServicesUtil.getErrorDialog(googlePlayServicesCheck, Startup.this, 0);
					DialogInterface.OnDismissListener exitListener = new DialogInterface.OnDismissListener() 
					{
		    			public void onDismiss(DialogInterface dialog) {
		    				Startup.this.finish();
		    			}
		    		};
		    		dialog.setOnDismissListener(exitListener);
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() 
					{
						public void onCancel(DialogInterface dialog) {
							Startup.this.finish();
						}
					};
					dialog.setOnCancelListener(cancelListener);
					dialog.show();	
				}
			});
			break;
		}
		// Play Services unavailable; only the cases above get an error dialog
		return false;
	}
	
	/**
	 * Order matters: Play Services check, then saved login, then the server path. The first log
	 * line itself calls getGcmRegId and so performs a registration call.
	 */
	protected void myOnCreate()
	{
		Log.d(TAG, "343 GCM ID: " + getGcmRegId());
		Log.d(TAG,"Checking for IGNORE_SAVED_USER: " + getIntent().getBooleanExtra(IGNORE_SAVED_USER, false));
		Log.d(TAG,"Id: " + id);
		Log.d(TAG,"Checking for a saved user");
		if (!checkGooglePlayServices()) {
			return;
		}
		// A true result means haveSavedUser has taken over (proceeding, configuring, permission
		// request or don't-run dialog); on false the block below runs.
		if (!getIntent().getBooleanExtra(IGNORE_SAVED_USER, false) && haveSavedUser())
			return;
		{
			Log.d(TAG,"No saved user; getting original ID");
			id = getOriginalId();
			Log.d(TAG,"Original ID: " + id);
			Log.d(TAG,"isCitizenApp: " + Utilities.isCitizenApp(this));
			// A new unregistered user is created only when the stored profile id is null or the
			// text "null" and Utilities.isCitizenApp is true; otherwise the stored id, possibly
			// null, goes straight to configure1.
			if ((id == null || "null".equals(id)) && Utilities.isCitizenApp(this))
			{
				Log.d(TAG, "id is null and this is a citizen app; creating an un-registered user and getting the id...");
				
				String gcmId = getGcmRegId();
				
				// When the require_push_notification resource is "true", a missing registration id
				// shows a dialog and retries through updateGcmRegId, but gcmId here stays null and
				// creation still goes ahead.
				if (gcmId == null && getString(R.string.require_push_notification).equals("true")) {
					showNoGCMIdDialog();
					updateGcmRegId();
					Log.d(TAG, "355 GCM ID: " + gcmId);
				}
				UserProfile user = new StartupDataParser().createUnRegisteredUser(this, gcmId);
				// Without the push requirement, a failed creation keeps id as getOriginalId
				// returned it and configure1 still runs.
				if ((user == null || user.getId() == null)
						&& getString(R.string.require_push_notification).equals("true"))
				{
					// we couldn't get and ID!  evacuate!!!
					showNoConnectivityDialog();
					return;
				}
				if (user != null)
				{
					id = user.getId();
					// Saving the profile lets getOriginalId find this id on the next launch.
					Parser.saveXml(this, user);
				}
				Log.d(TAG,"UserProfile id: " + id);
				Log.d(TAG, "365 GCM ID: " + gcmId);
			}
			configure1(this);
		}
	}
	
	protected void showNoConnectivityDialog()
	{
		// Setting showingDialog keeps mShowSyncingDialogForce from stacking its alert on this one.
		// Retry reruns myOnCreateTask and Cancel goes to onCancelAlertCancelAccept.
		showingDialog = true;
		DialogUtility.showAlertCancelAccept(this, "No Connectivity", "Unable to communicate with the internet.", "Retry", DIALOG_NO_CONNECTIVITY);
	}

	protected void showNoGCMIdDialog()
	{
		showingDialog = true;
		DialogUtility.showAlertOk(this, "No GCM Id", "Your device does not have a valid GCM Id.", DIALOG_NO_GCM_ID, false);
	}

	
	/**
	 * Skips all work when the profile's stored app version equals the current version code.
	 * Otherwise it registers, updates the server only when the profile has an id, then saves the
	 * new registration id and version. Example: stored "41", current "42" gives a fresh
	 * registration and "42" is saved, so later runs on version 42 return early.
	 */
	protected void updateGcmRegId()
	{
		UserProfileParser up = new UserProfileParser();
		UserProfile user = up.getUserProfile(this);
		
		if (user == null)
			user = new UserProfile();
		
		if (getVersionCode().equals(user.getAppVersion()))
			// we're good
			return;

		String gcmId = getGcmRegId();
		
		// With push required, a failed registration shows the connectivity dialog and leaves the
		// profile unchanged, so the next run tries again.
		if (gcmId == null && getString(R.string.require_push_notification).equals("true"))
		{
			showNoConnectivityDialog();
			return;
		}
		
		if (user.getId() != null)
			new UserProfileParser().updateGcmId(this, user);	

		user.setGcmRegId(gcmId);
		user.setAppVersion(getVersionCode());
		Parser.saveXml(this, user);
	}
	
	/**
	 * Null when no profile is stored; otherwise the profile's id, which can itself be null.
	 */
	private String getOriginalId()
	{
		UserProfileParser up = new UserProfileParser();
		UserProfile user = up.getUserProfile(this);
		
		if (user == null)
			return null;
		return user.getId();
	}
	
	/**
	 * Performs a blocking registration with the project id resource, which is why every caller
	 * here runs on a worker thread. Returns null on IOException.
	 */
	private String getGcmRegId()
	{
		GoogleCloudMessaging gcm;										
		String gcmRegId = null;
		
		try {																	
			gcm = GoogleCloudMessaging.getInstance(this);
			gcmRegId = gcm.register(getString(R.string.google_project_id));				
		}
		catch (IOException ex) {
			Log.e(TAG,"Error :" + ex.getMessage());
		}
		return gcmRegId;
	}
	
	/**
	 * Returns false when nothing usable is saved, so the caller falls back to configure1; true
	 * means this method has already started the next step. The user must parse as a non-negative
	 * integer and the password must not be null or "null". Example: user "12" passes; user "abc"
	 * parses to -1 and returns false.
	 */
	protected boolean haveSavedUser()
	{
		getSavedStartupData(this);
		
		if (startupData != null && syncData == null)
		{
			Log.d(TAG,"startupdata not null, but syncdata is");
			Log.d(TAG, "startupData filename: " + startupData.fileName());
			Log.d(TAG, "startupData app name: " + startupData.getAppName());
			// Startup data exists on disk but sync data does not, so sync data is fetched with the
			// id read from the startup data; if that fails, syncData stays null and the check
			// below returns false.
			downloadSyncData();
		}

		
		// we have a username and password for this set of startup data so start
		if (startupData == null || syncData == null)
		{
			Log.d(TAG,"no saved login");
			return false;
		}
		
		int userNum = -1;
		try
		{
			userNum = Integer.parseInt(startupData.getUser());
		}
		catch (Exception ex)
		{
		}
		if (startupData.getUser() == null || userNum < 0 || startupData.getPassword() == null || startupData.getPassword().equals("null"))
			return false;
		
		if (dontRun())
		{
			return true;
		}			
		
		Log.i(TAG,"Welcome back " + startupData.getUser());
		
		
		// The restart count changes only in memory; this method does not save it.
		startupData.setRestarts(startupData.getRestarts() + 1);
		

		Downloader downloader = new Downloader(this);
		// The assignment is intended: the configuration result is kept in the field for accepted()
		// as well as tested here.
		if (configured = downloader.configured(syncData)) 
		{			
			Log.i(TAG,"was configured");	
			if (syncCancelled)
			{
				Log.d(TAG, "sync Cancelled");
				return true;
			}
			else if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_PHONE_STATE)
					== PackageManager.PERMISSION_GRANTED)
			{
				Log.d(TAG,"We have permission, proceeding...");
				// If a message dialog was posted, the flow waits for its callback; otherwise
				// proceedStep1 runs on its own thread.
				if (!showStartUpMessages())
					new Thread()
					{
						public void run()
						{
							proceedStep1();
						}
					}.start();
			}
			else
			{
				Log.d(TAG,"We need permission, requesting...");
				// On grant, onRequestPermissionsResult continues through accepted(); on denial it
				// shows the settings explanation.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE,
								Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.CAMERA},
						PERMISSION_RESULT_READ_PHONE_STATE);
			}
		}
		else
		{
			Log.i(TAG,"need configuring");
			// force=true makes configure2 post the syncing dialog instead of the configuring one.
			configureTask(true);
		}
		return true;
	}

	/**
	 * Sends no position when the application has no location; unlike configure1, it does not treat
	 * a zero latitude or longitude specially.
	 */
	protected void downloadSyncData()
	{
		// As in configure1, without a location the server gets no position.
		LatLng latLng = ((AppOrderApplication)getApplication()).getLatLng();
		String lat = latLng == null ? null : Double.toString(latLng.latitude);
		String lng = latLng == null ? null : Double.toString(latLng.longitude);		

		SyncDataParser parser = new SyncDataParser();
		syncData = parser.fromServer(this,id, lat, lng);

		Parser.saveXml(this,syncData);
	}
	
	/**
	 * Called from dialog callbacks on the UI thread. proceedStep1 does network work, so it gets
	 * its own thread, and configureTask2 starts one itself.
	 */
	private void accepted()
	{
		// The dialogs call this on the UI thread, and proceedStep1 does network work.
		if (configured)
			new Thread()
			{
				public void run()
				{
					proceedStep1();
				}
			}.start();
		else
			configureTask2();
	}
	
	/**
	 * Records the accepted terms version in the user's settings, so the next getSavedStartupData
	 * comparison matches and the dialog is not shown again. The sync data's version is preferred
	 * over the startup data's.
	 */
	private void setTermsConditionsInSync(Context context)
	{
		UserSettings settings = getUserSettings(context);
		// in case syncData hasn't been set, use the startupData's if it's there
		String termsConditionsVersion = startupData.getTermsConditionsVersion();
		settings.setTermsConditionsVersion(syncData != null ? syncData.getTermsConditionsVersion() : termsConditionsVersion);
		Parser.saveXml(context, settings);
	}

	/**
	 * Same as above for the privacy policy version.
	 */
	private void setPrivacyPolicyInSync(Context context)
	{
		UserSettings settings = getUserSettings(context);
		// in case syncData hasn't been set, use the startupData's if it's there
		String privacyPolicyVersion = startupData.getPrivacyPolicyVersion();
		settings.setPrivacyPolicyVersion(syncData != null ? syncData.getPrivacyPolicyVersion() : privacyPolicyVersion);
		Parser.saveXml(context, settings);
	}

	/**
	 * Downloads "<app_id>-submit.mp3" from app_order_url + "r/audio/" into the app's files
	 * directory. For example, app_id "x" fetches ".../r/audio/x-submit.mp3". Any exception is only
	 * logged.
	 */
	private void downloadAudioTask()
	{
		new Thread()
		{
			public void run()
			{
	        	String fn = String.format("%s-submit.mp3", getString(R.string.app_id)); 
	        	File file = new File(getFilesDir(),fn);
	        
	        	Log.d(TAG, "Getting new submit audio");

	        	fn = String.format("%sr/audio/%s", getString(R.string.app_order_url),fn);
	        	Log.d(TAG,fn);
                
				try {
					URL fileUrl = new URL(fn);
					HttpURLConnection con = (HttpURLConnection) fileUrl.openConnection();
					con.setRequestMethod("GET");
		            con.setDoInput(true);
		            con.connect();
		            
		            // getFileStreamPath on the bare name resolves to the same files-directory path
		            // as file.
		            FileOutputStream fos = new FileOutputStream(getFileStreamPath(file.getName()));
		            InputStream inputStream = con.getInputStream();
	 
		            byte[] buffer = new byte[1024];
		            int bufferLength = 0; //used to store a temporary size of the buffer
	 
		            // read returns -1 at end of stream, which ends the copy loop.
		            while ( (bufferLength = inputStream.read(buffer)) > 0 ) 
		            {
		            	fos.write(buffer, 0, bufferLength);
		            }
		            
		            //close the output stream when complete //
		            fos.close();
		            
		            // The submit version is recorded only after the whole file has been written.
		            startupData.setLastSubmitVersion(syncData.getSubmitVersion());
		    		Parser.saveXml(Startup.this, startupData);
		    		
				} 
				catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
				
			}
		}.start();
	}
	
	
	/**
	 * Runs on the worker thread started by myOnCreateTask. A position is sent only when both
	 * latitude and longitude are non-zero; for example, (0.0, 12.5) sends none. After both server
	 * fetches it saves the data, checks don't-run, and then either posts a message dialog or
	 * starts configuration.
	 */
	protected void configure1(final Activity activity)
	{
		Log.d(TAG, "Calling configure1");

		
		String lat = null;
		String lng = null;
		
		LatLng latLng = ((AppOrderApplication)getApplication()).getLatLng();
		
		if (latLng != null)
		{
		
			if ((Math.abs(latLng.latitude) > 0.0) && (Math.abs(latLng.longitude) != 0.0))
			{
				lat = Double.toString(latLng.latitude);
				lng = Double.toString(latLng.longitude);		
			}
		}
		

		mHandler.post(mShowSyncingDialog);
		// On this path no saved versions are compared, so every non-null policy, terms text and
		// message from the server is shown.
		showPrivacyPolicy = true;
		showTermsConditions = true;
		
		StartupDataParser sdp = new StartupDataParser();
		startupData = sdp.getUserStartupDataFromServer(activity,id);
		// fileName is based on username, which we didn't have before
		
		Log.d(TAG,"startupData: " + startupData);
		
		// we might not have set user yet
		if (startupData != null && id != null)
			startupData.setUser(id);
		
		SyncDataParser syncParser = new SyncDataParser();
		syncData = syncParser.fromServer(activity,id,lat,lng);

		// without startup or sync data we need to show the no connectivity dialog
		if (startupData == null || syncData == null)
			showNoConnectivityDialog();
		else
		{
			// Saving before dontRun matters: dontRun deletes the saved sync data, so a blocked app
			// keeps no sync data and refetches it next launch.
			saveUser();
			
			if (dontRun())
				return;
			else
			{
				if (!showStartUpMessages())
					configureTask(false);
			}
		}
	}

	/**
	 * Expects a stored user profile, since the password is copied from it into startupData before
	 * both records are saved.
	 */
	protected void saveUser()
	{
		setUserNameAndPassword();
		Parser.saveXml(this,startupData);
		Parser.saveXml(this,syncData);
	}
	
	/**
	 * Runs on a worker thread. Configuration and proceedStep1 share one try block, so an exception
	 * from either shows the no-connectivity dialog.
	 */
	protected void configure2(boolean force)
	{
		final Downloader downloader = new Downloader(this);
		
		try
		{
			if (force)
				mHandler.post(mShowSyncingDialog);
			else
				mHandler.post(mShowConfiguringDialog);
				
			downloader.configure(syncData);
			proceedStep1();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			showNoConnectivityDialog();
		}
	}
	
	/**
	 * Posts the configuring dialog at once, then runs configure2, which blocks, on a new thread;
	 * configure2 posts a dialog of its own.
	 */
	protected void configureTask(final boolean force)
	{
		mHandler.post(mShowConfiguringDialog);
		
		Thread thread = new Thread()
		{
			public void run()
			{
				configure2(force);
			}
		};
		
		thread.start();
	}
	
	/**
	 * Posts an extra configuring dialog before configureTask posts its own.
	 */
	protected void configureTask2()
	{
		mHandler.post(mShowConfiguringDialog);
		configureTask(false);
	}
	
	protected void setUserNameAndPassword()
	{
		UserProfileParser up = new UserProfileParser();
		UserProfile user = up.getUserProfile(this);
		startupData.setPassword(user.getPassWord());
	}
	
	/**
	 * Posts at most one dialog per call, in the order privacy policy, terms, startup message, and
	 * returns true if it posted one. Each dialog's callback clears its flag and calls this again,
	 * forming a chain. Example: policy and message present, terms null gives policy, then message,
	 * then false, and the callback calls accepted().
	 */
	protected boolean showStartUpMessages()
	{
		if (showPrivacyPolicy && startupData.getPrivacyPolicy() != null)
		{
			Log.i(TAG,"show privacy policy");
			mHandler.post(mShowPrivacyPolicyDialog);
			return true;
		}
		if (showTermsConditions && startupData.getTermsConditions() != null)
		{
			Log.i(TAG,"show terms and conditions");
			mHandler.post(mShowTermsConditionDialog);
			return true;
		}
		if (showStartUpMessage && startupData.getAppStartupMessage() != null)
		{
			mHandler.post(mShowStartupMsgDialog);
			Log.i(TAG,"show startup message");
			return true;
		}
		
		Log.i(TAG,"show no messages");
		return false;
	}
	
	/**
	 * A non-blank don't-run text from the server blocks the app; for example "  " counts as blank
	 * and returns false. The saved sync data is deleted so the next launch refetches it, then the
	 * new-version or exit dialog is posted.
	 */
	protected boolean dontRun()
	{
		if (syncData.getDontRun() == null || syncData.getDontRun().trim().equals(""))
			return false;
		
		Parser.deleteXml(this,syncData);
		
		if (syncData.getNewVersion() != null && syncData.getNewVersion().equals("true"))
			mHandler.post(mShowNewVersionDialog);
		else
			mHandler.post(mShowDontRunDialog);
		
		return true;
	}
	
	/**
	 * Shows the progress dialog only when NO_VIDEO is true, so nothing covers a playing video.
	 */
	protected final Runnable mShowSyncingDialog = new Runnable() 
	{
        public void run() 
        {
        	if (!getIntent().getBooleanExtra(NO_VIDEO, false))
    			return;
      		
        	if (progressDialog != null)
        		progressDialog.dismiss();
        	
    		progressDialog = ProgressDialog.show(Startup.this, null, getString(R.string.sync_msg));
        }
    };
	
	/**
	 * Replaces any progress dialog with a syncing alert unless another startup dialog is already
	 * showing.
	 */
	protected final Runnable mShowSyncingDialogForce = new Runnable() 
	{
        public void run() 
        {
        	if (progressDialog != null)
        	{
        		progressDialog.dismiss();
        	}
			if (!showingDialog)
			{
				DialogUtility.showAlertOk(Startup.this, "Syncing...", getString(R.string.sync_msg), DIALOG_STARTUP_ALERT, true);
			}
        }
    };
    
    /**
     * Dismisses the progress dialog and shows an OK alert with DIALOG_STARTUP_ALERT, whose OK only
     * clears showingDialog.
     */
    protected final Runnable mShowConfiguringDialog = new Runnable() 
	{
        public void run() 
        {
        	if (progressDialog != null)
        	{
        		progressDialog.dismiss();
        	}
    		DialogUtility.showAlertOk(Startup.this, "Configuring...", getString(R.string.configure_msg), DIALOG_STARTUP_ALERT, true);
        }
    };
    
    protected final Runnable mHideConfiguringDialog = new Runnable() 
	{
        public void run() 
        {
        	if (progressDialog != null)
        	{
        		progressDialog.dismiss();
        	}
        }
    };
    
    /**
     * Unlike mShowConfiguringDialog, this dismisses alertDialog rather than progressDialog.
     */
    protected final Runnable mShowConfiguringDialog2 = new Runnable() 
	{
        public void run() 
        {
        	if (alertDialog != null)
        	{
            	alertDialog.dismiss();
        	}
    		DialogUtility.showAlertOk(Startup.this, "Configuring...", getString(R.string.configure_msg), DIALOG_STARTUP_ALERT, true);
        }
    };
    
    protected final Runnable mHideConfiguringDialog2 = new Runnable() 
	{
        public void run() 
        {
        	if (progressDialog != null)
        	{
        		progressDialog.dismiss();
        	}
        }
    };
    
    /**
     * The text is read from startupData when the runnable runs, not when it is posted; accept goes
     * to DIALOG_PRIVACY_POLICY in onAcceptAlertCancelAccept.
     */
    final Runnable mShowPrivacyPolicyDialog = new Runnable() 
    {
        public void run() 
        {
			showingDialog = true;
    		DialogUtility.showAlertCancelAccept(Startup.this, "Privacy Policy", startupData.getPrivacyPolicy(), DIALOG_PRIVACY_POLICY);        	
        }
    };

	/**
	 * OK on this dialog goes to the DIALOG_PERMISSIONS_REQUEST case in onOkAlertOk, which requests
	 * the permissions again.
	 */
	final Runnable mShowPermissionsExplanation = new Runnable()
	{
		public void run()
		{
			showingDialog = true;
			DialogUtility.showAlertOk(Startup.this, "Permissions Required",
					getString(R.string.startup_permissions_explanation), DIALOG_PERMISSIONS_REQUEST, false);
		}
	};

	/**
	 * Accept on this dialog opens the app's system settings through openSettings; cancel goes to
	 * onCancelAlertCancelAccept.
	 */
	final Runnable mShowPermissionsExplanationAlertCancelAccept = new Runnable()
	{
		public void run()
		{
			showingDialog = true;
			String title = getString(R.string.startup_permissions_alert_cancel_accept_title);
			String msg = getString(R.string.startup_permissions_alert_cancel_accept_msg);
			DialogUtility.showAlertCancelAccept(Startup.this, title, msg,
					getString(R.string.permissions_explanation_accept_open_settings), DIALOG_PERMISSIONS_REQUEST);
		}
	};

    /**
     * Accept goes to DIALOG_TERMS_CONDITIONS, which records the version and moves to the next
     * message.
     */
    final Runnable mShowTermsConditionDialog = new Runnable() 
    {
        public void run() 
        {
			showingDialog = true;
    		DialogUtility.showAlertCancelAccept(Startup.this, "Terms and Conditions", startupData.getTermsConditions(), DIALOG_TERMS_CONDITIONS);        	
		} 
    };
    
    /**
     * OK goes to DIALOG_STARTUP_MESSAGE in onOkAlertOk.
     */
    final Runnable mShowStartupMsgDialog = new Runnable() 
    {
        public void run() 
        {
			showingDialog = true;
    		DialogUtility.showAlertOk(Startup.this, "Alert", startupData.getAppStartupMessage(), DIALOG_STARTUP_MESSAGE, true);        	
        }
    };
    
    /**
     * The message defaults to the server's don't-run text. OK goes to DIALOG_NEW_VERSION, which
     * opens the download link and finishes.
     */
    final Runnable mShowNewVersionDialog = new Runnable() 
    {
        public void run() 
        {
			showingDialog = true;
        	String msg  = syncData.getDontRun();

        	String v	= "New Version";
        	String ok	= "Update";
        	
        	Log.d(TAG,"dontRunURL: " + syncData.getNewVersionURL());
        	if (syncData.getNewVersion() == "true")
        	{
            	v	= "New Application";
            	ok	= "Download";
            	msg = "A new application is replacing this one.  Please download it from the Play Store.";
        	}
    		DialogUtility.showAlertOk(Startup.this, v, msg, ok, DIALOG_NEW_VERSION, true);        	
        }
    };
    
    /**
     * Shows the server's don't-run text; OK finishes the activity.
     */
    final Runnable mShowDontRunDialog = new Runnable() 
    {
        public void run() 
        {
			showingDialog = true;
    		DialogUtility.showAlertOk(Startup.this, "Exiting Application", syncData.getDontRun(), DIALOG_DONT_RUN, true);        	
        }
    };
    
    /**
     * Runs on a worker thread. It reloads startupData from disk if needed; the logged-in file
     * write below needs it to be non-null. It then restores uploads, sets the report type, starts
     * LocationService, syncs, starts DownloadService and refreshes the registration id before step
     * 2.
     */
    protected void proceedStep1()
    {
    	Log.i(TAG,"proceedStep1()");
    	
    	AppOrderApplication theApp = (AppOrderApplication)this.getApplication();   
    		
    	if (startupData == null)
    		getSavedStartupData(this);
    	
    	if (startupData != null)
    		theApp.setStartupData(startupData);   			
    	
		// we've successfully downloaded all the configuration data, we'll just write out the fileName to the fileSystem so we can reaccess it later
		Utilities.writeStringToFile(new File(getFilesDir(),Startup.LOGGED_IN_FILE), this.startupData.fileName());
		
		// get our various components started up
		theApp.restoreBackgroundUpload();

		theApp.setReportType();
		
		startService(new Intent(this,LocationService.class));
		
		Downloader downloader = new Downloader(this);
		// The sync message is only logged; the flow continues whatever it says.
		String syncMessage = downloader.sync(theApp);
		Log.i(TAG,"sync msg: " + syncMessage);
		
		startSyncService();
		
		updateGcmRegId();

		this.proceedStep2();
	}

	protected void startSyncService() {
		startService(new Intent(this,DownloadService.class));
	}    

	/**
	 * Fetches the submit audio in the background, starts the working report type, then either
	 * starts the current report's screen (when the home class is Home) or opens the configured
	 * home class. It finishes this activity in both cases.
	 */
	protected void proceedStep2()
	{
		downloadAudioTask();
		AppOrderApplication theApp = (AppOrderApplication)this.getApplication();  
		Log.d(TAG,"proceedStep2(): " + theApp.getWorkingReportType());
		
		if (theApp.getWorkingReportType() != null)
		{
			theApp.setReportType(theApp.getWorkingReportType().getReportType(this));
			theApp.getWorkingReportType().start();
			theApp.setReportTypeAndDetailWrappers(theApp.getReportType(),null);			
		}	
		
		if (Utilities.getHomeClass(this).equals(Home.class))
		{
			Log.d(TAG,"normal citizen");
			if (theApp.getWorkingReportType() != null)
			{
				theApp.getWorkingReportType().getCurrent().start(this);
			}
		}
		else
		{
			String holdSplash = this.getResources().getString(R.string.hold_splash);
			// hold_splash_interval is in milliseconds, for example "2000" waits two seconds on
			// this worker thread; an unparsable value skips the wait.
			if (holdSplash.equalsIgnoreCase("true"))
			{
				Log.i(TAG,"splash held checked true");
				try
				{
					int holdSplashInterval = Integer.parseInt(this.getResources().getString(R.string.hold_splash_interval));
					Thread.sleep(holdSplashInterval);
				}
				catch (Exception e)
				{
					
				}
			}
			
			Log.d(TAG,"citizen with a home screen, gcm intent: " + getIntent().getStringExtra("GCM_INTENT")); 
			
			Intent intent = null;
			{
				// Copying the launch intent carries its extras to the home screen. CLEAR_TOP with
				// SINGLE_TOP reuses an existing home instance instead of stacking a new one.
				Intent newIntent = new Intent(getIntent());
				if (getIntent().getStringExtra("GCM_INTENT")!=null)
					newIntent.putExtra("GCM_INTENT", "true");
				newIntent.setClass(this,Utilities.getHomeClass(this));
				newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);	
				intent = newIntent;		
			}
			startActivity(intent);
		}			
		finish();
	}
	
	/**
	 * Clears both data fields and resets the show flags first, then loads step by step: pointer
	 * file, startup data, sync data. Each missing step returns and leaves the later fields null.
	 * The show flags compare the sync versions with the accepted ones; for example, sync privacy
	 * "3" against settings "2" shows the policy.
	 */
	protected void getSavedStartupData(Context context)
	{
		syncData 		= null;
		startupData 	= null;
		showPrivacyPolicy = true;
		showTermsConditions = true;
		
		File loggedInFile = new File(context.getFilesDir(), LOGGED_IN_FILE);
		
		if (!loggedInFile.exists())
			return;
		
		String fName;
		try
		{
			fName = Utilities.readFile(loggedInFile.getPath());
		}
		catch (IOException ioex)
		{
			return;
		}

		Log.d(TAG,"getting startupdata");

		StartupDataParser pm = new StartupDataParser();
		startupData = pm.getStartupDataFromDisk(context,fName);
		
		if(startupData == null)
			return;
		
		// id follows the saved user, so later server calls in haveSavedUser use it.
		id = startupData.getUser();
				
		AppOrderApplication theApp = (AppOrderApplication)getApplication();
		theApp.setStartupData(startupData);   		
		

		
		SyncDataParser sdp = new SyncDataParser();
		
		// The sync file name is derived from a SyncData built for the same user, so the two files
		// stay paired.
		syncData = sdp.fromDisk(context,new SyncData(startupData.getUser()).fileName());
		if (syncData == null)
			return;

		UserSettings settings = getUserSettings(context);
		showPrivacyPolicy = !syncData.getPrivacyPolicyVersion().equals(settings.getPrivacyPolicyVersion());
		showTermsConditions = !syncData.getTermsConditionsVersion().equals(settings.getTermsConditionsVersion());
	}
	
	/**
	 * Needs startupData to be set. When no settings exist for the user, default settings are
	 * created and saved right away.
	 */
	private UserSettings getUserSettings(Context context)
	{
		SettingsParser sp = new SettingsParser();
		UserSettings settings = sp.getSettings(context,startupData.getUser());
		// no settings saved for this user yet
		if (settings == null)
		{
			settings = new UserSettings(startupData.getUser());
			Parser.saveXml(context, settings);
		}
		return settings;
	}
    
    /**
     * Posts the cancel-accept variant: accept opens system settings and cancel leaves the flow.
     */
    void showPermissionExplanation()
	{
		Log.d(TAG,"Calling showPermissionExplanation()");
		mHandler.post(mShowPermissionsExplanationAlertCancelAccept);
	}

	protected void playVideo()
	{
		
	}
	
	protected void startAnimation()
	{
	}
	
	@Override
	protected void onDestroy()
	{
		Log.i(TAG,"onDestroy()");
		super.onDestroy();
	}

	/**
	 * Handles cancel for every cancel-accept dialog regardless of id. If a home class is
	 * configured, it is started by action without finishing this activity; otherwise the activity
	 * finishes.
	 */
	@Override
	public void onCancelAlertCancelAccept(int dialogId) {
		// skip the Startup screen
		if (Utilities.getHomeClass(this) != null)
		{
			Log.d(TAG,"Skipping Startup and launching Home");
			Intent intent = new Intent("com.selriria.StartCitizenHome");
			startActivity(intent);
		}
		else
		{
			finish();
		}
	}

	@Override
	public void onAcceptAlertCancelAccept(int dialogId) {
		// The dialog is gone, so the syncing alert may be shown again.
		showingDialog = false;
		switch(dialogId)
		{
			case DIALOG_PERMISSIONS_REQUEST:
				Log.d(TAG,"Requesting startup permissions");
				openSettings(this);
				break;
			case DIALOG_PRIVACY_POLICY:
				setPrivacyPolicyInSync(Startup.this);
				showPrivacyPolicy = false;
				if (!showStartUpMessages())
					accepted();
				break;

			case DIALOG_TERMS_CONDITIONS:
				setTermsConditionsInSync(Startup.this);
				showTermsConditions = false;
				if (!showStartUpMessages())
					accepted();
				break;

			case DIALOG_NO_CONNECTIVITY:
				// Retry restarts the whole flow on a new worker thread, from the permission check
				// onward.
				myOnCreateTask();
		}
	}

	/**
	 * Opens this package's app-details settings screen, then recreates the activity so the flow
	 * restarts and checks the permission again.
	 */
	void openSettings(android.app.Activity activity) {
		if (activity == null) {
			return;
		}
		final Intent i = new Intent();
		i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setData(Uri.parse("package:" + activity.getPackageName()));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		activity.startActivity(i);
		recreate();
	}

	private void requestStartupPermissions()
	{
		Log.d(TAG,"Calling requestStartupPermissions");
		// Asks for phone state, fine location and camera together, but the result handler looks
		// only at the first, phone state.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE,
						Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.CAMERA},
				PERMISSION_RESULT_START_UP);
	}

	/**
	 * DIALOG_STARTUP_MESSAGE deliberately falls through, so after the message chain moves on, the
	 * permissions are requested as well.
	 */
	@Override
	public void onOkAlertOk(int dialogId) {
		showingDialog = false;
		switch(dialogId)
		{
			case DIALOG_QUIT:
				finish();
				break;
			case DIALOG_DONT_RUN:
				finish();
				break;
			case DIALOG_NEW_VERSION:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
				// A server URL shorter than two characters, such as "" or "-", falls back to the
				// market page for this package.
				if (!(syncData.getNewVersionURL() == null || syncData.getNewVersionURL().length() <= 1))
					intent.setData(Uri.parse(syncData.getNewVersionURL()));
				else
					intent.setData(Uri.parse(String.format("market://details?id=%s",appPackageName)));
				startActivity(intent);
				finish();
				break;
			case DIALOG_STARTUP_MESSAGE:
				showStartUpMessage = false;
				DialogUtility.hideAlertOk(this);
				if (!showStartUpMessages()) {
					accepted();
				}
				// falls through to the permissions request
			case DIALOG_PERMISSIONS_REQUEST:
				DialogUtility.hideAlertOk(this);
				ActivityCompat.requestPermissions(Startup.this, new String[]{Manifest.permission.READ_PHONE_STATE,
						Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.CAMERA},
						permissionsRequestCode);
				break;
		}

	}

	/**
	 * Checks only grantResults[0], the phone-state permission, and ignores the location and camera
	 * results. START_UP and MY_ON_CREATE recreate the activity so the flow restarts;
	 * READ_PHONE_STATE resumes through accepted() on a new thread. Any denial posts the settings
	 * explanation.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		Log.d(TAG,"PERMISSION REQUEST RESULT");

		switch (requestCode) {
			case PERMISSION_RESULT_START_UP:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d(TAG,"Granted, calling recreate();");
					recreate();
				}
				else
				{
					showPermissionExplanation();
				}
				break;
			case PERMISSION_RESULT_READ_PHONE_STATE:
				Log.d(TAG,"PERMISSION_RESULT_READ_PHONE_STATE");
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d(TAG,"Granted");
					new Thread()
					{
						public void run()
						{
							accepted();
						}
					}.start();
				}
				else
				{
					Log.d(TAG,"Denied");
					showPermissionExplanation();
				}
				break;
			case PERMISSION_RESULT_READ_PHONE_STATE_MY_ON_CREATE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d(TAG,"Granted");
					recreate();
				} else {
					showPermissionExplanation();
				}
				break;
		}
	}

	/**
	 * Request code for the permission request in onOkAlertOk; nothing in this class assigns it
	 * after initialisation.
	 */
	private int permissionsRequestCode = 0;
}
