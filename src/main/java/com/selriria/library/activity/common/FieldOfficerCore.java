/*
 * Gives an AppCompatActivity shared field-officer behaviour: its options menu, action-bar and
 * background colours, reset and logout, zone and scope selection, role checks, and the path that
 * starts a new report. Almost all state lives on the host's AppOrderApplication: the report type,
 * working report type, startup data and last known position. This object keeps only a few flags. A
 * new record flows from createRecord through userHasReportTypes and, when no owner is needed,
 * startNewReport. For place-restricted types that goes through setGpsStatus and CheckServiceArea
 * before startNewReportPrep builds the details and the current step is started. Reset runs on its
 * own thread and posts its toasts to the UI thread.
 */
package com.selriria.library.activity.common;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SearchView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.activity.Login;
import com.selriria.library.activity.SelectOwningRecords;
import com.selriria.library.activity.Tools;
import com.selriria.library.detail.Location;
import com.selriria.library.detail.ManyToOne;
import com.selriria.library.domain.Address;
import com.selriria.library.domain.PunchClockStatuses;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.Reports;
import com.selriria.library.domain.SpecialMapLocation;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.SyncData;
import com.selriria.library.domain.User;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.service.DownloadService;
import com.selriria.library.service.LocationService;
import com.selriria.library.service.UploadService;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.Downloader;
import com.selriria.library.utility.Utilities;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.ReportParser;
import com.selriria.library.xml.ReportTypeParser;
import com.selriria.library.xml.StartupDataParser;
import com.selriria.library.xml.SyncDataParser;
import com.selriria.library.xml.UserProfileParser;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One instance serves one host activity. Every method casts the host's application to
 * AppOrderApplication, so the host must run under that application class.
 */
public class FieldOfficerCore {
	/**
	 * One hour in milliseconds; daysBetween uses it both as rounding slack and, times 24, as the
	 * length of a day.
	 */
	static final long ONE_HOUR = 60 * 60 * 1000L;
	private static final String TAG = FieldOfficerCore.class.toString();
	/**
	 * Cleared at the start of each reset; the reset thread checks it after the server call and
	 * stops before changing any state when it is set.
	 */
	private boolean cancelRefresh = false;
	private boolean outOfServiceArea = false;
	/**
	 * Written only by setGpsStatus and read by startNewReport(Activity), so its value is only
	 * current right after setGpsStatus has run.
	 */
	private boolean locationProviderIsEnabled = false;
	private AppCompatActivity activity;

	public FieldOfficerCore(AppCompatActivity activity) {
		this.activity = activity;
	}

	/**
	 * Returning true lets the activity show the inflated field_officer menu; onOptionsItemSelected
	 * handles its items.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		activity.getMenuInflater().inflate(R.menu.field_officer, menu);
		return true;
	}

	/**
	 * Adds report_list to the given menu and ties its SearchView to the host's searchable
	 * configuration. The menu must contain R.id.search with a SearchView action view, or the cast
	 * or getActionView fails. A non-null filter is put back into the box without submitting it.
	 * The item is returned so the caller can control it.
	 */
	public MenuItem addSearchMenu(Menu menu, String searchFilter) {
		activity.getMenuInflater().inflate(R.menu.report_list, menu);

		SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchMenuItem = menu.findItem(R.id.search);
		SearchView searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));

		if (searchFilter != null) {
			searchView.setQuery(searchFilter, false);
		}

		return searchMenuItem;
	}

	/**
	 * The chevron is tinted with the report type's background colour at alpha 0x77. For a stored
	 * colour "3366CC" this parses "#773366CC" as #AARRGGBB, about 47% opaque. The stored value
	 * must be six hex digits without '#', or parseColor throws.
	 */
	public void styleActionBar(String title) {
		activity.getSupportActionBar().setTitle(title);

		AppOrderApplication app = (AppOrderApplication) activity.getApplication();
		Drawable chevron = DrawableCompat.wrap(AppCompatResources.getDrawable(activity, R.drawable.ic_chevron_right_black_24dp));
		if (app.getReportType() != null)
			DrawableCompat.setTint(chevron, android.graphics.Color.parseColor(String.format("#77%s", app.getReportType().getBackgroundColor())));
		activity.getSupportActionBar().setIcon(chevron);

		setColors();
	}

	public void setColors() {
		setColors(true);
	}

	/**
	 * String resources supply the default colours, and the current report type overrides them by
	 * prefixing its stored hex with "#". Both the normal and stacked action-bar backgrounds take
	 * the nav bar colour, and the decor view gets the background colour.
	 */
	public void setColors(boolean enableHome) {

		AppOrderApplication app = (AppOrderApplication) (activity.getApplication());
		String navBarColor = activity.getString(R.string.foreground_color);
		String backgroundColor = activity.getString(R.string.background_color);
		if (app.getReportType() != null) {
			Drawable chevron = DrawableCompat.wrap(AppCompatResources.getDrawable(activity, R.drawable.ic_chevron_right_black_24dp));
			DrawableCompat.setTint(chevron, android.graphics.Color.parseColor(String.format("#77%s", app.getReportType().getBackgroundColor())));
		}
		if (app.getReportType() != null) {
			navBarColor = "#" + app.getReportType().getNavBarColor();
			backgroundColor = "#" + app.getReportType().getBackgroundColor();
		}

		Log.d(TAG, "Colors:" + navBarColor + " " + backgroundColor);
		activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.parseColor(navBarColor)));
		activity.getSupportActionBar().setStackedBackgroundDrawable(new ColorDrawable(android.graphics.Color.parseColor(navBarColor)));

		setBackgroundColor(activity, activity.getWindow().getDecorView());

		if (enableHome)
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * When the background_image resource is "true", the image goes on the given activity's decor
	 * view and v is left untouched. Otherwise only v is coloured.
	 */
	public void setBackgroundColor(Activity activity, View v) {
		if (activity.getString(R.string.background_image).equals("true")) {
			activity.getWindow().getDecorView().setBackgroundResource(R.drawable.bg_img);
		} else {
			v.setBackgroundColor(getBackgroundColor(activity));
		}
	}

	/**
	 * Follows the same choice as setColors: the background_color resource, replaced by "#" plus
	 * the report type's colour when a report type is set.
	 */
	public int getBackgroundColor(Activity activity) {
		AppOrderApplication application = (AppOrderApplication) (activity.getApplication());
		String backgroundColor = activity.getResources().getString(R.string.background_color);
		if (application.getReportType() != null)
			backgroundColor = "#" + application.getReportType().getBackgroundColor();

		return android.graphics.Color.parseColor(backgroundColor);
	}

	/**
	 * The working report type's stored sort index selects a label from WorkingReportType.SORT, so
	 * the index must lie inside that array.
	 */
	public String getSortString() {
		AppOrderApplication application = (AppOrderApplication) (activity.getApplication());
		return WorkingReportType.SORT[application.getWorkingReportType().getSort()].toString();
	}

	/**
	 * Which case applies is decided from the application's report type. When it has a zone record
	 * type, the working type's current zone name is shown. Otherwise the scope index picks a SCOPE
	 * label, the same index setScope stores.
	 */
	public String getFilterString() {

		AppOrderApplication application = (AppOrderApplication) (activity.getApplication());
		if (application.getReportType().getZoneRecordTypeId() != null) {
			return application.getWorkingReportType().getReportType(activity).getZone();
		} else {
			return WorkingReportType.SCOPE[application.getWorkingReportType().getScope()].toString();
		}

	}

	/**
	 * Falls back to the first of the user's report types, reloaded from its file on disk. This
	 * needs startup data with at least one report type, since get(0) fails on an empty list.
	 */
	private void workOffline() {
		AppOrderApplication application = (AppOrderApplication) (activity.getApplication());
		StartupData sd = application.getStartupData();
		if (sd != null) {
			ReportType rt = sd.getUsersReportTypes().get(0);
			application.setReportType(new ReportTypeParser().getReportTypeFromDisk(activity, rt.getId().toString()));
		}
	}

	/**
	 * Shows a cancellable progress dialog, then on a worker thread refreshes the application and
	 * fetches fresh startup data for the current user. No answer from the server or a failed sync
	 * reset leads to offline work. On success it picks a default report type, then saves the new
	 * startup data. Last, it can bring the home activity back.
	 */
	public void resetTask(final boolean launchMainActivity) {
		cancelRefresh = false;
		DialogUtility.showProgressDialog(activity, "Reset", activity.getString(R.string.configure_msg), "Cancel");
		Thread configure = new Thread() {
			public void run() {

				AppOrderApplication application = (AppOrderApplication) (activity.getApplication());
				// Credentials are copied out before the refresh because the server's startup data
				// does not carry them; they are put back on the new data below.
				String user = application.getStartupData().getUser();
				String username = application.getStartupData().getUsername();
				String password = application.getStartupData().getPassword();

				application.refresh(activity);

				StartupData sd = new StartupDataParser().getUserStartupDataFromServer(activity, user);

				if (cancelRefresh)
					return;

				// No internet connection
				if (sd == null) {
					// Fall back to the first report type stored on disk
					workOffline();

					DialogUtility.hideProgressDialog(activity);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity, "No internet connectivity. Working offline", Toast.LENGTH_SHORT).show();
						}
					});

					return;
				}

				// Login parts that don't come across from server
				sd.setUsername(username);
				sd.setPassword(password);

				SyncData syncData;
				try {
					// Any exception while reading the saved sync data or resetting the downloader
					// is treated the same as having no connection.
					syncData = new SyncDataParser().fromDisk(activity, new SyncData(sd.getUser()).fileName());
					Downloader d = new Downloader(activity);
					d.reset(syncData);
				} catch (Exception e) {
					workOffline();

					DialogUtility.hideProgressDialog(activity);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity, "No internet connectivity. Working offline", Toast.LENGTH_SHORT).show();
						}
					});

					return;
				}

				// Runs before the default-type choice below, so that choice is based on the report
				// type as it stands after the forced refresh.
				application.forceReportTypeRefresh();

				// Setup default report type if needed
				if (application.getReportType() == null) {
					// The saved report type id must be numeric, since Long.parseLong throws
					// otherwise. If no partial type is found for it, the first of the user's types
					// is used. Its id is written back into the startup data so the choice is saved
					// with it just below.
					if (sd.getReportType() != null)
						application.setReportType(application.getPartialReportType(Long.parseLong(sd.getReportType())));
					if (application.getReportType() == null && sd.getUsersReportTypes().size() > 0) {
						ReportType m = sd.getUsersReportTypes().get(0);
						application.setReportType(m);
						sd.setReportType("" + m.getId());
					}
				}

				application.setStartupData(sd);
				Parser.saveXml(activity, sd);

				DialogUtility.hideProgressDialog(activity);

				// SINGLE_TOP with CLEAR_TOP brings an existing home activity to the front and
				// closes the activities above it. The RESTART extra reaches that instance as a new
				// intent.
				if (launchMainActivity) {
					// Navigate back to the home Activity
					Intent refreshIntent = new Intent(activity, (Utilities.getHomeClass(activity)));
					refreshIntent.putExtra("RESTART", "true");
					refreshIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(refreshIntent);
				}
			}
		};
		configure.start();
	}

	public void logOut() {
		logOut(true);
	}

	/**
	 * When a stored user profile has an id, that user's startup-data file name is written to
	 * loggedIn.txt and the method returns at once. A failed delete of loggedIn.txt is only logged.
	 * The location, download and upload services are then stopped, the login screen is opened if
	 * asked for, and the host activity is finished.
	 */
	public void logOut(boolean launchLogin) {

		// Save the logged in user
		UserProfileParser userProfileParser = new UserProfileParser();
		UserProfile userProfile = userProfileParser.getUserProfile(activity);
		if (userProfile != null && userProfile.getId() != null) {
			Utilities.writeStringToFile(new File(activity.getFilesDir(), "loggedIn.txt"), StartupData.fileName(userProfile.getId()));
			return;
		} else {
			File file = new File(activity.getFilesDir(), "loggedIn.txt");
			boolean deleted = file.delete();
			if (!deleted) {
				Log.w(TAG, "Could not delete login file");
			}
		}

		// Kill the services
		activity.stopService(new Intent(activity, LocationService.class));
		activity.stopService(new Intent(activity, DownloadService.class));
		activity.stopService(new Intent(activity, UploadService.class));

		// Launch the login
		if (launchLogin)
			Login.login(activity);

		// Terminate
		activity.finish();
	}

	/**
	 * Handles four menu ids: refresh only refreshes the application, while reset also reloads
	 * startup data and returns to the home activity. Any other id returns false, so the activity
	 * can pass the item on.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		AppOrderApplication application = (AppOrderApplication) (activity.getApplication());
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			application.refresh(activity);
			return true;
		}
		if (itemId == R.id.reset) {
			resetTask(true);
			return true;
		}
		if (itemId == R.id.tools) {
			Intent sendIntent = new Intent(activity, Tools.class);
			activity.startActivity(sendIntent);
			return true;
		}
		if (itemId == R.id.logout) {
			logOut();
			return true;
		}
		return false;
	}

	/**
	 * Adds an hour of slack before truncating to whole days, so a span just under a full day still
	 * counts. For example, 23 hours gives (23h+1h)/24h = 1, 22 hours gives 0, and 47 hours gives
	 * 2. Both dates must be non-null.
	 */
	public static long daysBetween(Date startDate, Date endDate) {
		long start = startDate.getTime();
		long end = endDate.getTime();
		return (end - start + ONE_HOUR) / (ONE_HOUR * 24);
	}

	/**
	 * Parses the report's creation time with the pattern shown and counts days up to now with
	 * daysBetween. It gives a green pin for 0 days and a yellow pin for 1. Any other count, or any
	 * parse or lookup exception, gives null.
	 */
	private static Drawable getDateBasedIcon(Activity context, Report report) {

		// Display the created date of the report
		DateFormat parser = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.S");
		try {
			Calendar created = (Calendar.getInstance());
			created.setTime(parser.parse(report.getDateCreated()));
			Calendar today = Calendar.getInstance();
			long days = daysBetween(created.getTime(), today.getTime());
			Log.d(TAG, "days:" + days);

			if (days == 0)
				return context.getResources().getDrawable(R.drawable.grn_pushpin);
			else if (days == 1)
				return context.getResources().getDrawable(R.drawable.ylw_pushpin);
			else
				return null;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	/**
	 * A non-blank status icon name is resolved to a file in the "icons" folder through
	 * Utilities.createFile and decoded as if drawn at the default 160 dpi. It is then scaled to
	 * the screen density, so a 48-pixel icon on a 480 dpi screen decodes at 144 pixels. Without an
	 * icon name the result is null.
	 */
	public static Drawable getStatusIcon(Activity context, Report report) {

		AppOrderApplication application = (AppOrderApplication) (context.getApplication());

		// Custom icon set by definitions
		if (report.getStatusIcon() != null && !report.getStatusIcon().trim().equals("")) {
			String path = Utilities.createFile(context, "icons", report.getStatusIcon());

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
			options.inScaled = true;

			DisplayMetrics metrics = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			options.inTargetDensity = metrics.densityDpi;

			return new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(path, options));
		}

		return null;
	}

	/**
	 * Fills the working report's location detail with an address built from the map location and
	 * marks it user-modified. It then sets two more details, looked up by fixed ids, from the
	 * location's name and side. Each id must exist among the current details, and the first must
	 * be a Location.
	 */
	private void specialDataProcessing(SpecialMapLocation location, Activity activity) {
		AppOrderApplication application = (AppOrderApplication) (activity.getApplication());

		Location locationDetail = (Location) (application.getWorkingReportType().getDetails().findDetailTypeById(265L));
		Address address = new Address();
		address.setLatitude(location.getLatitude());
		address.setLongitude(location.getLongitude());
		address.setCity("Ontario");
		address.setState("California");
		address.setStreet(location.getAddress());
		locationDetail.setValue(address.toXML());
		locationDetail.setUserModified(true);
		locationDetail.getValue(activity);

		application.getWorkingReportType().getDetails().findDetailTypeById(321L).setValue(location.getName());

		application.getWorkingReportType().getDetails().findDetailTypeById(313L).setValue(location.getSide());
	}

	/**
	 * For place-restricted types the GPS and network providers are checked first. With one
	 * enabled, CheckServiceArea asks the server about the position. With neither enabled, a dialog
	 * offers the location settings and nothing starts. Unrestricted types start at once with no
	 * location or parent.
	 */
	public void startNewReport(final Activity activity) {
		setGpsStatus();
		AppOrderApplication application = (AppOrderApplication) (activity.getApplication());
		if (application.getWorkingReportType().getReportType(activity).getHasPlaceRestriction()) {
			// check if the location services are enabled
			if (locationProviderIsEnabled) {
				// check if the current position is in an area where the report
				// type can be submitted
				new CheckServiceArea().execute(activity);
			} else {
				// the location services are not enabled so dailog to enable
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Out of Service Areas").setMessage("You must enable Location Services to use this feature.").setCancelable(true)
						.setIcon(R.drawable.icon).setPositiveButton("GPS Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent launchIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						activity.startActivity(launchIntent);
					}
				}).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create().show();
			}
		} else {
			startNewReport(activity, null, null);
		}
	}

	public void startNewReport(Activity activity, SpecialMapLocation location) {
		startNewReport(activity, location, null);
	}

	/**
	 * The preparation must finish before the working type's current step is started, since that
	 * step works on the details prepared there.
	 */
	public void startNewReport(Activity activity, SpecialMapLocation location, String parentId) {
		AppOrderApplication application = (AppOrderApplication) (activity.getApplication());
		startNewReportPrep(activity, location, parentId);

		application.getWorkingReportType().getCurrent().start(activity);
	}

	/**
	 * Starts the location service, then starts the working report type and builds its detail
	 * wrappers for the report type and optional parent id. Only then do the location fill and the
	 * zone set-up run, because both look details up on the working report type.
	 */
	public void startNewReportPrep(Activity activity, SpecialMapLocation location, String parentId) {
		AppOrderApplication application = (AppOrderApplication) (activity.getApplication());

		activity.startService(new Intent(activity, LocationService.class));

		application.getWorkingReportType().start();
		application.setReportType(application.getReportType());
		application.setReportTypeAndDetailWrappers(application.getReportType(), parentId);

		// Special data processing
		if (location != null) {
			specialDataProcessing(location, activity);
		}

		// App based programmatic processing
		appBasedInitialization(application, activity);

	}

	/**
	 * With zoning on, a "refersTo" detail is needed, cast to ManyToOne. When it points at the zone
	 * record type and is still blank, it is filled with the current zone name. Its id comes from
	 * the zone record whose counter matches that name, or null if none matches.
	 */
	private void appBasedInitialization(AppOrderApplication application, Activity activity) {

		WorkingReportType wrt = application.getWorkingReportType();

		// Zoning is in place set it up
		if (wrt.getReportType(activity).getZoneRecordTypeId() != null) {

			ManyToOne refersTo = (ManyToOne) wrt.getDetails().findDetailTypeByType("refersTo");

			if (refersTo.getDetailType().getRefersTo().equals(wrt.getReportType(activity).getZoneRecordTypeId())) {

				Log.i(TAG, "GOT IT ****************************************************************");
				if (refersTo.getValue() == null || refersTo.getValue().trim().equals("")) {
					refersTo.setId(findReportByValue(wrt.getReportType(activity).getZoneRecordTypeId(), wrt.getReportType(activity).getZone()));
					refersTo.setValue(wrt.getReportType(activity).getZone());
				}
			}
		}
	}

	/**
	 * Loads every report of the given type from disk and returns the id of the first whose counter
	 * equals the value. With no match the result is null.
	 */
	private String findReportByValue(String refersTo, String value) {
		ReportParser parser = new ReportParser();
		Reports reports = parser.getFullReportsFromDisk(activity, refersTo);
		for (Report report : reports.getReports()) {
			if (report.getCounter().equals(value)) {
				return report.getId();
			}
		}

		return null;
	}

	/**
	 * The dialog is hosted by the given activity, while the help page text is read from this
	 * core's own activity's startup data.
	 */
	public void showInfoDialog(FragmentActivity activity) {

		DialogUtility.showAlertOk(activity, null, ((AppOrderApplication) (this.activity.getApplication())).getStartupData().getHelpPage(), -1, false);
	}

	/**
	 * Returns at once when the working type has no zone record type or its current zone still
	 * matches a zone record's counter. Otherwise it sets the zone to the counter of the first zone
	 * record assigned to the current user. If no record is assigned to that user, the zone stays
	 * unchanged.
	 */
	public void setDefaultZone() {
		AppOrderApplication application = (AppOrderApplication) (activity.getApplication());

		String refersTo = application.getWorkingReportType().getReportType(activity).getZoneRecordTypeId();

		// No zone record type configured
		if (refersTo == null)
			return;

		String currentZone = application.getWorkingReportType().getReportType(activity).getZone();
		ReportType rt = application.findReportType(refersTo);
		ReportParser parser = new ReportParser();
		Reports reports = parser.getFullReportsFromDisk(activity, rt.getId() + "");

		// Keep the current zone if it is still valid
		for (Report report : reports.getReports()) {
			if (report.getCounter().equals(currentZone))
				return;
		}

		// Default to one of the user's zones.
		for (Report report : reports.getReports()) {
			String owner = report.getAssignedToId();
			if (owner != null && (application.getStartupData().getUser().equals(owner))) {
				application.getWorkingReportType().getReportType(activity).setZone(report.getCounter());
				break;
			}
		}

		Log.i(TAG, "No default zone.");
	}

	private void setZone(AppOrderApplication app) {

	}

	/**
	 * Lists the counters of all records of the zone record type and offers them in a dialog.
	 * Choosing one sets the working type's zone and saves that report type to disk. It also clears
	 * the working type's reports so they are not reused under the new zone. The working type must
	 * have a zone record type that findReportType can resolve.
	 */
	public void setZone() {
		final AppOrderApplication app = (AppOrderApplication) (activity.getApplication());
		final WorkingReportType wrt = app.getWorkingReportType();
		ReportType temp = app.findReportType(app.getWorkingReportType().getReportType(activity).getZoneRecordTypeId());
		ReportParser parser = new ReportParser();
		Reports reports = parser.getFullReportsFromDisk(activity, temp.getId() + "");

		final List<String> items = new ArrayList<String>();
		for (Report report : reports.getReports()) {
			String item = report.getCounter();
			items.add(item);
		}

		// Convert to a char array
		final CharSequence[] itemsCs = items.toArray(new CharSequence[items.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Select " + temp.getName());
		builder.setItems(itemsCs, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				Log.i(TAG, items.get(item));
				ReportType rt = app.getWorkingReportType().getReportType(activity);
				rt.setZone(items.get(item));
				Parser.saveXml(activity, rt);

				setZone(app);
				wrt.setReports(null);
			}
		});

		builder.create().show();
	}

	private void setScope(AppOrderApplication app) {

	}

	/**
	 * The chosen row's position is stored as the scope, so it stays a valid index into
	 * WorkingReportType.SCOPE, which getFilterString reads back.
	 */
	public void setScope() {
		final AppOrderApplication app = (AppOrderApplication) (activity.getApplication());
		final WorkingReportType wrt = app.getWorkingReportType();
		ReportType temp = wrt.getReportType(activity);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
		builder.setTitle(String.format("Set %s Visibility", temp.getReportName()));
		builder.setItems(WorkingReportType.SCOPE, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				wrt.setScope(item);

				setScope(app);
				wrt.setReports(null);
			}
		});

		builder.create().show();
	}

	/**
	 * Opens owner selection without the create_report extra, unlike createRecord, which adds it
	 * when an owner is required.
	 */
	public void setOwner() {
		Log.i(TAG, "setOwner()");
		AppOrderApplication app = (AppOrderApplication) (activity.getApplication());
		Intent intent = new Intent(activity, SelectOwningRecords.class);
		activity.startActivity(intent);
	}

	/**
	 * Stops, showing an alert, when no report type is configured. Types that need an owner go to
	 * SelectOwningRecords flagged with create_report. Otherwise the working details are cleared so
	 * startNewReportPrep rebuilds them for the new record.
	 */
	public void createRecord() {
		if (!userHasReportTypes()) {
			return;
		}

		AppOrderApplication app = (AppOrderApplication) (activity.getApplication());
		if (app.getWorkingReportType().needsOwner(activity, app)) {
			Intent intent = new Intent(activity, SelectOwningRecords.class);
			intent.putExtra("create_report", "true");
			activity.startActivity(intent);
		} else {
			WorkingReportType wrt = app.getWorkingReportType();
			wrt.setDetails(null);

			startNewReport(activity);
		}
	}

	/**
	 * Switches the working report type by id before running the usual checks, so they apply to the
	 * new type.
	 */
	public void createRecord(String reportTypeId) {
		((AppOrderApplication) (activity.getApplication())).setWorkingReportType(reportTypeId);
		createRecord();
	}

	public boolean userHasReportTypes() {
		return userHasReportTypes(true);
	}

	/**
	 * The checks run in order and stop at the first null, so the working type is never asked for
	 * its report type when it is missing itself.
	 */
	public boolean userHasReportTypes(boolean displayError) {
		AppOrderApplication app = (AppOrderApplication) (activity.getApplication());
		if (app.getReportType() == null || app.getWorkingReportType() == null || app.getWorkingReportType().getReportType(activity) == null) {
			if (displayError)
				DialogUtility.showAlertOk(activity, "Not Configured", "This application/user has not been configured to create reports.", -1, true);
			return false;
		} else
			return true;
	}

	/**
	 * pcs is fetched first but only used after the null test short-circuits, so missing statuses
	 * and an empty list both give false.
	 */
	public boolean appHasPunchClock(boolean displayError) {
		AppOrderApplication application = (AppOrderApplication) (activity.getApplication());
		PunchClockStatuses pcs = application.getStartupData().getPunchClockStatuses();
		if (application.getStartupData().getPunchClockStatuses() == null || pcs.getPunchClockStatuses().size() == 0) {
			if (displayError)
				DialogUtility.showAlertOk(activity, "No Punch Clock", "This application has not been configured for a punch clock.", -1, true);
			return false;
		} else
			return true;
	}

	/**
	 * Looks the current user up among the report type's users. It is true only for a user with the
	 * collaborator or admin role, and false for an unknown user. A report type must be set, or rt
	 * is dereferenced as null.
	 */
	public boolean userRoleGreaterThanUser() {
		AppOrderApplication app = (AppOrderApplication) (activity.getApplication());

		ReportType rt = app.getReportType();
		User user = rt.getUsers().findUser(app.getStartupData().getUser());

		if (user == null)
			return false;

		// Check roles
		if (user.hasRole("ROLE_COLLABORATOR") || user.hasRole("ROLE_ADMIN"))
			return true;

		return false;
	}

	public boolean userUserHasRole(String role) {
		AppOrderApplication app = (AppOrderApplication) (activity.getApplication());

		ReportType rt = app.getReportType();
		User user = rt.getUsers().findUser(app.getStartupData().getUser());

		if (user == null)
			return false;

		return user.hasRole(role);
	}

	/**
	 * Runs the service-area check off the UI thread and keeps the server's answer in sd for
	 * onPostExecute. doInBackground starts the location service with place_restriction set and
	 * then reads the position the application already holds. With no position yet, no server call
	 * is made and sd stays null.
	 */
	private class CheckServiceArea extends AsyncTask<Activity, Void, Void> {
		SyncData sd;

		@Override
		protected Void doInBackground(Activity... arg0) {
			DialogUtility.showProgressDialog(activity, "Checking Location", "We are checking your location to ensure it is within our service areas.  "
					+ "Reports cannot be submitted from outside our service areas.  ", "ok");
			Intent i = new Intent(arg0[0], LocationService.class);
			i.putExtra("place_restriction", true);
			arg0[0].startService(i);
			AppOrderApplication application = (AppOrderApplication) (arg0[0].getApplication());
			LatLng latlng = application.getLatLng();
			if (latlng == null) {
				sd = null;
				return null;
			}
			String latitude = Double.toString(latlng.latitude);
			String longitude = Double.toString(latlng.longitude);
			String reportTypeId = application.getWorkingReportType().getReportType(activity).getId().toString();
			String user = application.getStartupData().getUser();
			SyncDataParser parser = new SyncDataParser();
			sd = parser.userLocationIsInServiceArea(activity, user, reportTypeId, latitude, longitude);
			return null;
		}

		protected void onProgressUpdate(Void... progress) {
		}

		/**
		 * There are four outcomes. No answer shows a communication toast, and an answer without
		 * the flag means the check did not complete. A flag equal to "true" in any case shows the
		 * server's message, and "try again" re-runs the provider and area checks. Any other flag
		 * starts the report.
		 */
		protected void onPostExecute(Void result) {
			DialogUtility.hideProgressDialog(activity);
			if (sd == null) {
				Toast.makeText(activity, "Unable to communicate with the server", Toast.LENGTH_SHORT).show();
			} else if (sd != null && sd.getOutOfServiceArea() == null) {
				Toast.makeText(activity, "Unable to complete location check", Toast.LENGTH_SHORT).show();
			} else if (sd != null && sd.getOutOfServiceArea() != null && sd.getOutOfServiceArea().equalsIgnoreCase("true")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Out of Service Areas").setMessage(sd.getOutOfServiceAreaMessage()).setCancelable(true).setIcon(R.drawable.icon)
						.setPositiveButton("try again", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								startNewReport(activity);
							}
						}).setNegativeButton("try later", null);
				builder.create().show();
			} else {
				startNewReport(activity, null, null);
			}
		}
	}

	// check to see if they have either the gps or network service enabled
	public void setGpsStatus() {
		// GPS is asked first and the network provider only when GPS is off. A check that throws
		// leaves the flag as it was before that check.
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		try {
			locationProviderIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		if (!locationProviderIsEnabled) {
			try {
				locationProviderIsEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * The server is asked on a worker thread and its answer is acted on in the UI thread. As in
	 * CheckServiceArea, no location yet or no answer shows the failed-call toast.
	 */
	public void userIsInServiceArea(final Activity activity) {
		Thread thread = new Thread() {
			public void run() {
				AppOrderApplication application = (AppOrderApplication) (FieldOfficerCore.this.activity.getApplication());
				LatLng latlng = application.getLatLng();
				String user = application.getStartupData().getUser();
				SyncDataParser parser = new SyncDataParser();
				// Asks the server for sync data with the user's coordinates only when a position
				// is known. This is a general request, not the report-type-specific check that
				// CheckServiceArea makes.
				final SyncData sd = latlng == null ? null : parser.fromServer(FieldOfficerCore.this.activity, user,
						Double.toString(latlng.latitude), Double.toString(latlng.longitude));
				Log.d(TAG, "SyncData(fromServer): " + (sd == null ? null : sd.toXML()));
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (sd == null) {
							Toast.makeText(activity, "Unable to communicate with the server", Toast.LENGTH_SHORT).show();
						} else if (sd.getOutOfServiceArea().equalsIgnoreCase("true")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(FieldOfficerCore.this.activity);
							builder.setTitle("Out of Service Areas").setMessage(sd.getOutOfServiceAreaMessage()).setCancelable(true);
							builder.create().show();
						} else {
							// Any answer whose flag is not "true", ignoring case, starts a report
							// with no location or parent.
							startNewReport(activity, null, null);
						}
					}
				});
			}
		};
		thread.start();
	}
}
