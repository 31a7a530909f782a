package com.selriria.library;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.activity.Login;
import com.selriria.library.activity.Startup;
import com.selriria.library.activity.detail.DetailActivityCoreHolder;
import com.selriria.library.domain.Download;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.Upload;
import com.selriria.library.domain.Uploads;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.service.LocationService;
import com.selriria.library.service.UploadService;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.DrawableManager;
import com.selriria.library.utility.SubmitResponder;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.SettingsParser;
import com.selriria.library.xml.StartupDataParser;
import com.selriria.library.xml.UploadReportParser;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide state: the logged-in user's startup data, one WorkingReportType per report type
 * with the current one, cached settings, the last location, and the upload and download queues.
 */
public class AppOrderApplication extends Application {
	private static final String TAG = AppOrderApplication.class.toString();

	private StartupData startupData;
	/**
	 * Keyed by the type id as text ("" + id), so type 12 is stored under "12". setStartupData
	 * replaces the whole map rather than editing it in place.
	 */
	private Map<String, WorkingReportType> reportTypes = new HashMap<String, WorkingReportType>();
	private WorkingReportType workingReportType;
	private final Map<String, UserSettings> settings = new HashMap<String, UserSettings>();
	private DrawableManager drawableManager;
	private Location location;
	private LatLng manualLocation;
	/**
	 * Volatile, so a change made on one thread is seen on another without locking.
	 */
	private volatile boolean isDownloadingReports = false;
	private String searchText;
	private Class<?> returnHere;
	private final Uploads uploads = new Uploads();
	/**
	 * Synchronized wrappers make single calls thread-safe. Iterating over them still needs a lock
	 * on the collection itself.
	 */
	private final List<Download> downloads = Collections.synchronizedList(new ArrayList<Download>());
	private final Map<String, String> uuidToId = Collections.synchronizedMap(new HashMap<String, String>());
	private boolean quitting = false;
	private boolean visitingParent = false;

	private UploadService uploadService;
	/**
	 * Bound once for the life of the process; uploads queued before the binding completes are
	 * started as soon as it does.
	 */
	private final ServiceConnection uploadConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			uploadService = ((UploadService.LocalBinder) service).getService();
			if (uploads.getUploads().size() > 0) {
				uploadService.upload();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Until the service connects again, upload() takes the not-bound branch and only
			// counts the queue.
			uploadService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		drawableManager = new DrawableManager();
		bindService(new Intent(this, UploadService.class), uploadConnection, Context.BIND_AUTO_CREATE);
	}

	public StartupData getStartupData() {
		return startupData;
	}

	/**
	 * Keeps the working report types of the same user (a new startup data for the same user only
	 * adds the types it did not have), and starts afresh for another user.
	 */
	public void setStartupData(StartupData sd) {
		// TextUtils.equals treats two null users as the same user. A null sd never counts as the
		// same user, so everything held is dropped.
		boolean sameUser = startupData != null && sd != null && TextUtils.equals(startupData.getUser(), sd.getUser());
		// The map is filled on the side and swapped in by the assignment below, so reportTypes
		// never points at a half-filled map.
		Map<String, WorkingReportType> map = sameUser ? new HashMap<String, WorkingReportType>(reportTypes)
				: new HashMap<String, WorkingReportType>();
		if (sd != null && sd.getReportTypes() != null) {
			for (ReportType rt : sd.getReportTypes().getReportTypes()) {
				// Existing entries are kept so that a loaded type and its cached lists survive new
				// startup data for the same user.
				if (!map.containsKey("" + rt.getId())) {
					map.put("" + rt.getId(), new WorkingReportType(rt));
				}
			}
		}
		// For another user the current type would point at an entry that is no longer in the map.
		if (!sameUser) {
			workingReportType = null;
		}
		reportTypes = map;
		startupData = sd;
	}

	public WorkingReportType getWorkingReportType() {
		return workingReportType;
	}

	public WorkingReportType getWorkingReportType(String reportTypeId) {
		return reportTypes.get(reportTypeId);
	}

	public void setWorkingReportType(String reportTypeId) {
		// An id that is not in the map leaves no current type. Clearing quitting keeps detail
		// screens opened for this type from finishing as they resume.
		workingReportType = reportTypes.get(reportTypeId);
		quitting = false;
	}

	public void setWorkingReportType(WorkingReportType wrt) {
		workingReportType = wrt;
	}

	public Map<String, WorkingReportType> getReportTypes() {
		return reportTypes;
	}

	/**
	 * The full type of the current working report type, read from disk when needed.
	 */
	public ReportType getReportType() {
		return workingReportType == null ? null : workingReportType.getReportType(this);
	}

	public ReportType getReportType(String reportTypeId, Context context) {
		WorkingReportType wrt = getWorkingReportType(reportTypeId);
		return wrt == null ? null : wrt.getReportType(context);
	}

	/**
	 * Chooses the default type: the one in the user's settings, else the startup data's, else the
	 * first the user may create.
	 */
	public void setReportType() {
		if (startupData == null) {
			return;
		}
		// The id from settings is looked up in the startup data's list, so a type that is no
		// longer offered falls through to the next choice.
		ReportType rt = findReportType(getSettings().getReportTypeId());
		if (rt == null) {
			rt = findReportType(startupData.getReportType());
		}
		if (rt == null && startupData.getReportTypes() != null && startupData.getUsersReportTypes().size() > 0) {
			rt = startupData.getUsersReportTypes().get(0);
		}
		setReportType(rt);
	}

	/**
	 * Makes the type's working report type current. A full type (one with details) replaces the one
	 * held; a partial one leaves a loaded type in place. Null means no type.
	 */
	public void setReportType(ReportType rt) {
		if (rt == null) {
			workingReportType = null;
			return;
		}
		// Uses the same text key as setStartupData, so the entry is shared rather than duplicated.
		WorkingReportType wrt = reportTypes.get("" + rt.getId());
		if (wrt == null) {
			wrt = new WorkingReportType(rt);
			reportTypes.put("" + rt.getId(), wrt);
		} else if (rt.getDetailType() != null) {
			wrt.setReportType(rt);
		}
		workingReportType = wrt;
	}

	public ReportType getPartialReportType(Long id) {
		// Ids are matched as text, so 12L is looked up as "12".
		return id == null ? null : findReportType(id.toString());
	}

	public ReportType findReportType(String id) {
		if (id == null || startupData == null || startupData.getReportTypes() == null) {
			return null;
		}
		for (ReportType rt : startupData.getReportTypes().getReportTypes()) {
			if (id.equals("" + rt.getId())) {
				return rt;
			}
		}
		return null;
	}

	public void forceReportTypeRefresh() {
		for (WorkingReportType wrt : reportTypes.values()) {
			wrt.forceReportTypeRefresh();
		}
	}

	public void forceReportTypeRefresh(String id) {
		WorkingReportType wrt = reportTypes.get(id);
		if (wrt != null) {
			wrt.forceReportTypeRefresh();
		}
	}

	/**
	 * New clears the working details first and gets them anew; Clone keeps the last report's values
	 * and starts a new report from them.
	 */
	public void setReportTypeAndDetailWrappers(ReportType rt, String parentId) {
		WorkingReportType working = getWorkingReportType();
		// A working report type must be current before this is called.
		if (working.getDetails() == null) {
			working.setDetailWrappers(rt, parentId, this);
		} else {
			working.setParent(parentId);
			working.setCurrent(working.getDetails());
			// The report the copied values came from is dropped, so they go out as a new report.
			working.setReport(null);
		}
		quitting = false;
	}

	public UserSettings getSettings() {
		return getSettings(startupData == null ? null : startupData.getUser());
	}

	/**
	 * Cached per user; a user without saved settings gets new ones, saved at once.
	 */
	public UserSettings getSettings(String userId) {
		// The lock covers both the lookup and the creation, so two threads asking for the same
		// user read or create the settings file only once.
		synchronized (settings) {
			UserSettings s = settings.get(userId);
			if (s == null) {
				// With no startup data the user id is null. HashMap accepts that key, so it is
				// cached like any other.
				s = new SettingsParser().getSettings(this, userId);
				if (s == null) {
					s = new UserSettings(userId);
					Parser.saveXml(this, s);
				}
				settings.put(userId, s);
			}
			return s;
		}
	}

	public int getPerPage() {
		Integer qty = getSettings().getListMapLoadQty();
		// Falls back to the first listed load quantity, parsed from its text.
		return qty != null ? qty : Integer.parseInt(UserSettings.LIST_LOAD_QUANTITIES[0]);
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	/**
	 * The point chosen on the map, else the device's location (the last known one before the
	 * first fix), else the location in the startup data; null when there is none.
	 */
	public LatLng getLatLng() {
		if (manualLocation != null) {
			return manualLocation;
		}
		// The last known location stands in until setLocation is first called.
		Location loc = location != null ? location : LocationService.lastKnownLocation(this);
		if (loc != null) {
			return new LatLng(loc.getLatitude(), loc.getLongitude());
		}
		if (startupData != null && startupData.getLatitude() != null && startupData.getLongitude() != null) {
			return new LatLng(startupData.getLatitude(), startupData.getLongitude());
		}
		return null;
	}

	public void setManualLocation(LatLng manualLocation) {
		this.manualLocation = manualLocation;
	}

	public boolean appIsOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// getSystemService may return null. getActiveNetworkInfo returns null when there is no
		// active network.
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	public boolean getIsDownloadingReports() {
		return isDownloadingReports;
	}

	public void setIsDownloadingReports(boolean isDownloadingReports) {
		this.isDownloadingReports = isDownloadingReports;
	}

	public List<Download> getDownloads() {
		return downloads;
	}

	public Uploads getUploads() {
		return uploads;
	}

	public boolean upload(Activity activity, Upload upload) {
		return upload(activity, upload, true);
	}

	/**
	 * Queues the upload and starts the service on it. Returns true when the caller should wait for
	 * the completion broadcast (this is the only upload), false when it goes on in the background.
	 * When waiting and showDialog is set, a progress dialog is shown under the tag the caller's
	 * receiver hides.
	 */
	public boolean upload(final Activity activity, final Upload upload, boolean showDialog) {
		// Added before the service is told, so the service finds it in the queue.
		uploads.getUploads().add(upload);
		boolean waiting;
		if (uploadService != null) {
			// the service calls proceed() on the activity when it goes on in the background
			waiting = !uploadService.upload(activity instanceof SubmitResponder ? activity : null);
		} else {
			// not bound yet: onServiceConnected starts the queue
			waiting = uploads.getUploads().size() == 1;
		}
		// The dialog helpers take a FragmentActivity, so other activities get no dialog even when
		// waiting.
		if (waiting && showDialog && activity instanceof FragmentActivity) {
			final FragmentActivity fa = (FragmentActivity) activity;
			// Posted to the UI thread, so this method may be called from any thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (fa instanceof SubmitResponder || fa instanceof DetailActivityCoreHolder) {
						DialogUtility.showProgressDialog(fa, "Uploading", String.format(
								"Uploading %s. You may wait or press continue to upload in the background.",
								upload.getDesc()), "Continue");
					} else {
						DialogUtility.showUploadDialog(fa, upload.getDesc(), -1);
					}
				}
			});
		}
		return waiting;
	}

	/**
	 * Queues the uploads saved on disk (`<millis>.upload.xml`) in the order they were made; files
	 * that do not parse as an upload are left alone.
	 */
	public void restoreBackgroundUpload() {
		File[] files = getFilesDir().listFiles();
		if (files == null) {
			return;
		}
		// Files sort by path, which compares text. Names of the same length in millis, such as
		// 1000 before 1001, therefore come out in creation order.
		Arrays.sort(files);
		UploadReportParser parser = new UploadReportParser();
		for (File f : files) {
			// Names already queued are skipped, so calling this again never queues the same file
			// twice.
			if (!f.getName().endsWith(".upload.xml") || isQueued(f.getName())) {
				continue;
			}
			Upload upload = parser.getUploadReport(this, f);
			if (upload != null) {
				Log.i(TAG, "restoring upload " + f.getName());
				uploads.getUploads().add(upload);
			}
		}
		if (uploadService != null && uploads.getUploads().size() > 0) {
			uploadService.upload();
		}
	}

	private boolean isQueued(String uploadFileName) {
		// The queue's own lock is held while iterating, so adds from other threads wait until the
		// loop ends.
		synchronized (uploads.getUploads()) {
			for (Upload u : uploads.getUploads()) {
				if (uploadFileName.equals(u.getUploadFileName())) {
					return true;
				}
			}
		}
		return false;
	}

	public Map<String, String> getUuidToId() {
		return uuidToId;
	}

	/**
	 * True when the process was killed and restarted on this activity, so nothing is logged in; the
	 * start flow is run again and the activity finished.
	 */
	public boolean wasKilled(Activity activity) {
		// Startup data is only missing after a process restart, since login sets it.
		if (startupData != null) {
			return false;
		}
		Log.i(TAG, "state lost, restarting from " + activity.getClass().getSimpleName());
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (intent == null) {
			intent = new Intent(this, Login.class);
		}
		intent.putExtra(Startup.NO_VIDEO, true);
		// CLEAR_TASK with NEW_TASK removes every activity in the task, so no screen that depends
		// on the lost state is returned to.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		// When this returns true the caller's onCreate must return at once, because the activity
		// is already finishing.
		activity.finish();
		return true;
	}

	public void setReturnHere(Class<?> returnHere) {
		this.returnHere = returnHere;
	}

	/**
	 * Drops the cached lists and reports of every report type and tells the lists to reload.
	 */
	public void refresh(Activity activity) {
		for (WorkingReportType wrt : reportTypes.values()) {
			// Every type is cleared, not just the current one, so switching types afterwards also
			// reloads.
			wrt.setReports(null);
			wrt.setReports_map(null);
			wrt.clearDates();
			wrt.getFullReports().clear();
		}
		activity.sendBroadcast(new Intent(activity.getPackageName() + "INTENT_REPORT_LIST_CRITERIA_CHANGED"));
	}

	public boolean isQuitting() {
		return quitting;
	}

	/**
	 * Clears what was entered and finishes; every detail screen then finishes as it resumes.
	 */
	public void quit(AppCompatActivity activity) {
		quitting = true;
		// A working report type with details must be current.
		getWorkingReportType().getDetails().reset(activity);
		activity.finish();
	}

	public void reset(AppCompatActivity activity) {
		WorkingReportType wrt = getWorkingReportType();
		wrt.getDetails().reset(activity);
		// The current detail goes back to the root before start, so the wizard begins at its first
		// step.
		wrt.setCurrent(wrt.getDetails());
		wrt.getDetails().start(activity);
	}

	public void proceed(AppCompatActivity activity) {
		getWorkingReportType().getDetails().next(activity);
	}

	public boolean isVisitingParent() {
		return visitingParent;
	}

	public void setVisitingParent(boolean visitingParent) {
		this.visitingParent = visitingParent;
	}

	public void share(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, String.format("%s https://play.google.com/store/apps/details?id=%s",
				getString(R.string.app_name), getPackageName()));
		activity.startActivity(Intent.createChooser(intent, "Share"));
	}

	/**
	 * Looks for a saved user (`user.<id>.xml`) with this user name and password, so a known user
	 * can log in offline; returns its id or null.
	 */
	public String findUser(String username, String password) {
		File[] files = getFilesDir().listFiles();
		if (files == null || username == null || password == null) {
			return null;
		}
		StartupDataParser parser = new StartupDataParser();
		for (File f : files) {
			if (!f.getName().startsWith("user.") || !f.getName().endsWith(".xml")) {
				continue;
			}
			StartupData sd = parser.getStartupDataFromDisk(this, f.getName());
			// The user name and password are compared exactly as stored in the saved user file.
			if (sd != null && username.equals(sd.getUsername()) && password.equals(sd.getPassword())) {
				return sd.getUser();
			}
		}
		return null;
	}

	/**
	 * The Play Services licence text is not part of this build, so there is nothing to show and the
	 * row stays hidden.
	 */
	public String getAttributions() {
		return null;
	}

	public DrawableManager getDrawableManager() {
		return drawableManager;
	}
}
