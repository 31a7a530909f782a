/*
 * Builds request URLs for the report web service and turns the XML replies, or XML files saved in
 * the app's files directory, into Report and Reports domain objects through the inherited
 * getObject family of methods. The constructor fills the inherited elementToClass map so that each
 * XML element name builds its domain class. Most list queries read page size, sort, scope, owner
 * path and location from the AppOrderApplication and its working report type. The two task methods
 * fetch on a new thread, then on the UI thread store the result in a working report type and
 * broadcast a list-updated action built from the package name.
 */
package com.selriria.library.xml;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.domain.DateDetail;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.Photo;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.Reports;
import com.selriria.library.utility.Utilities;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class ReportParser extends Parser {
    private static final String TAG = ReportParser.class.toString();

    public ReportParser() {
        super(new String[]{"details", "notes", "photos"}, null);
        // Both the OpenReports and reports root elements build a Reports object, so either reply
        // shape parses to the same type.
        elementToClass.put("OpenReports", Reports.class);
        elementToClass.put("reports", Reports.class);
        elementToClass.put("dateDetail", DateDetail.class);
        elementToClass.put("report", Report.class);
        elementToClass.put("detail", Detail.class);
        elementToClass.put("photo", Photo.class);
    }

    /*
     *Downloads a set of reports a separate thread and in turn broadcasts a REPORT_LIST_UPDATED Intent when finished
     */
    public void getReportsTask(final Activity activity, final String searchText) {
        Log.d(TAG, "starting getReportsTask");
        // The application is looked up on the calling thread, and only it, the activity and the
        // search text are captured by the background thread.
        final AppOrderApplication app = (AppOrderApplication) activity.getApplication();

        new Thread() {
            public void run() {
                Log.d(TAG, "running getReportsTask");
                String userId = app.getStartupData().getUser();
                // Uses the seven-argument overload with offset 0 and no last-edit date, which
                // passes null lat, lon and size, so the page size comes from app.getPerPage(); the
                // report type id becomes a string by concatenation.
                final Reports reports = getReportsFromServer(activity, app, userId, "" + app.getReportType().getId(), 0L, searchText, null);
                // set on the UI thread: the shown list reads these reports
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                app.getWorkingReportType().setReports(reports);
                Intent intent = new Intent();
                // The action is the package name with INTENT_REPORT_LIST_UPDATED appended
                // directly, with no separator, so receivers must register the exact same
                // concatenation.
                intent.setAction(activity.getPackageName() + "INTENT_REPORT_LIST_UPDATED");
                activity.sendBroadcast(intent);
                    }
                });
            }
        }.start();

    }

    /**
     * Builds a getXmlListPlus request that adds the device's last Location instead of a sort, zone
     * or scope, and does not touch the application's downloading flag.
     */
    public Reports getReportsFromServerPlus(Context context, AppOrderApplication app, String userId, String reportTypeId, Long off, String search) {
        String searchTerms;
        // A null, empty or whitespace-only search adds no parameter; otherwise the text goes
        // through Utilities.encode, so search pump gives &search=pump.
        if (search == null || search.trim().equals("")) {
            searchTerms = "";
        } else {
            searchTerms = String.format("&search=%s", Utilities.encode(search));
        }
        int qty = app.getPerPage();
        String ownerPathParam = "";
        String ownerPath = app.getWorkingReportType().getOwnerPath(app);
        if (ownerPath != null) {
            ownerPathParam = String.format("&op=%s", app.getWorkingReportType().getOwnerPath(app));
        }
        String latLon = "";
        Location loc = app.getLocation();
        if (loc != null) {
            latLon = String.format("&lat=%s&lon=%s", "" + loc.getLatitude(), "" + loc.getLongitude());
        }
        // The empty string fills a fixed slot between search and owner path, keeping nine
        // placeholders for nine arguments; with off 0, qty 20 and no search, owner path or
        // location the query ends at &off=0&qty=20.
        String url = String.format("%sreport/getXmlListPlus?userid=%s&reportTypeId=%s&off=%d&qty=%d%s%s%s%s", context.getString(R.string.app_order_url), userId, reportTypeId, off, qty, searchTerms, "", ownerPathParam, latLon);
        Log.d(TAG, url);
        return (Reports) getObjectFromUrl(url);
    }

    /**
     * Starts at offset 0 and lets the caller replace the per-page size through the final newSize
     * argument.
     */
    public Reports getReportsFromServer(Context context, AppOrderApplication app, String userId, String reportTypeId, Integer qty, String search) {
        return getReportsFromServer(context, app, userId, reportTypeId, 0L, search, null, null, null, qty);
    }

    /**
     * Passes null lat, lon and size, so the ten-argument method takes location from the
     * application and size from app.getPerPage().
     */
    public Reports getReportsFromServer(Context context, AppOrderApplication app, String userId, String reportTypeId, Long off, String search, String lastEditDate) {
        return getReportsFromServer(context, app, userId, reportTypeId, off, search, lastEditDate, null, null, null);
    }

    /**
     * Fetches the first 20 records around a map centre with scope set to SCOPE_ALL, raising the
     * application's downloading flag before the request and clearing it after the parse returns.
     */
    public Reports getRecordsFromServer(Activity activity, String reportTypeId, LatLng centerOfMap) {
        AppOrderApplication app = (AppOrderApplication) activity.getApplication();
        Log.d(TAG, "Setting isDownloadingReports true");
        app.setIsDownloadingReports(true);
        String userId = app.getStartupData().getUser();

        // Coordinates become text by string concatenation in Double.toString form, e.g. 47.5 and
        // -122.25 give &lat=47.5&lon=-122.25.
        String latLon = String.format("&lat=%s&lon=%s", "" + centerOfMap.latitude, "" + centerOfMap.longitude);
        String scope = "&scope=" + WorkingReportType.SCOPE_ALL;

        String url = String.format("%sreport/getXmlList?userid=%s&reportTypeId=%s&off=0&qty=20%s%s", activity.getString(R.string.app_order_url), userId, reportTypeId, latLon, scope);
        Log.d(TAG, url);
        Reports reports = (Reports) getObjectFromUrl(url);
        Log.d(TAG, "Finished; Setting isDownloadingReports false");
        app.setIsDownloadingReports(false);
        return reports;
    }

    public Reports getPublicRecords(Activity activity, String reportTypeId, LatLng centerOfMap, String filter) {
        return getPublicRecords(activity, reportTypeId, centerOfMap, filter, false);
    }

    public Reports getPublicRecords(Activity activity, String reportTypeId, LatLng centerOfMap, String filter, boolean full) {
        try {
            // The filter is URL-encoded as UTF-8, which every Java platform supports, so a b
            // becomes a+b.
            filter = URLEncoder.encode(filter, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
        }

        // full adds &full=true; when false the parameter is left out entirely.
        String fullParam = full ? "&full=true" : "";
        String url = String.format("%sws/publicReports?rid=%s&off=0&qty=20&filter=%s&lat=%s&lon=%s%s", activity.getString(R.string.app_order_url), reportTypeId, filter, "" + centerOfMap.latitude, "" + centerOfMap.longitude, fullParam);
        Log.d(TAG, url);
        return (Reports) getObjectFromUrl(url);
    }

    /**
     * Sends the delete request with the stored user and encoded password and returns the server's
     * reply text, or null when reading the URL throws.
     */
    public String deleteReport(Activity activity, String reportId) {
        AppOrderApplication app = (AppOrderApplication) activity.getApplication();
        String url = String.format("%sws/deleteReport?reportId=%s&uid=%s&pwd=%s", activity.getString(R.string.app_order_url), reportId, app.getStartupData().getUser(), Utilities.encode(app.getStartupData().getPassword()));
        // the password is masked so it never reaches the log
        Log.d(TAG, url.replace("&pwd=" + Utilities.encode(app.getStartupData().getPassword()), "&pwd=***"));
        String message = null;
        try {
            message = Utilities.readUrl(url);
        } catch (Exception e) {
        }
        return message;
    }

    public Reports getPublicRecords(Context context, String reportTypeId, String filter, String sortColumn, boolean ascending, int off, int qty) {
        // Same paged public query with full set to false.
        return getPublicRecords(context, reportTypeId, filter, sortColumn, ascending, off, qty, false);
    }

    public Reports getPublicRecords(Context context, String reportTypeId, String filter, String sortColumn, boolean ascending, int off, int qty, boolean full) {
        String filterParam = "";
        String sortParam = "";
        String fullParam = full ? "&full=true" : "";
        // Filter and sort are optional here: each is encoded and added only when non-null, so both
        // null give a query with just rid, off and qty.
        if (filter != null) {
            try {
                filter = URLEncoder.encode(filter, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.toString());
            }
            filterParam = "&filter=" + filter;
        }

        if (sortColumn != null) {
            try {
                sortColumn = URLEncoder.encode(sortColumn, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.toString());
            }
            // Example: sortColumn name with ascending false gives &sort=name&order=desc.
            sortParam = "&sort=" + sortColumn + "&order=" + (ascending ? "asc" : "desc");

        }
        // The full flag sits directly after rid, ahead of the paging values.
        String url = String.format("%sws/publicReports?rid=%s%s&off=%d&qty=%d%s%s", context.getString(R.string.app_order_url), reportTypeId, fullParam, off, qty, filterParam, sortParam);
        return (Reports) getObjectFromUrl(url);
    }

    /**
     * Pages through one user's own reports; the password is passed through Utilities.encode before
     * it goes into the URL.
     */
    public Reports getMyReportsFromServer(Context context, String uid, String pwd, String reportTypeId, int off, int qty) {
        String url = String.format("%sws/myReports?uid=%s&pwd=%s&rid=%s&off=%d&qty=%d", context.getString(R.string.app_order_url), uid, Utilities.encode(pwd), reportTypeId, off, qty);
        // the password is masked so it never reaches the log
        Log.d(TAG, url.replace("&pwd=" + Utilities.encode(pwd), "&pwd=***"));
        return (Reports) getObjectFromUrl(url);
    }

    /*
     * Downloads reports from the server, flagging the application as downloading while it runs
     */
    public Reports getReportsFromServer(Context context, AppOrderApplication app, String userId, String reportTypeId, Long off, String search, String lastEditDate, String lat, String lon, Integer newSize) {
        // All getReportsFromServer overloads end here; the downloading flag is raised before the
        // request is built and cleared once the parse returns.
        Log.d(TAG, "Downloading; Setting isDownloadingReports true");
        app.setIsDownloadingReports(true);
        String searchTerms;
        if (search == null || search.trim().equals("")) {
            searchTerms = "";
        } else {
            searchTerms = String.format("&search=%s", Utilities.encode(search));
        }

        String serverSort;
        LatLng latLng = app.getLatLng();
        // For nearby sort, explicit lat and lon come first, then the application's last LatLng,
        // else no location is sent; any other sort value is an index into
        // WorkingReportType.SORT_SOLR, sent as &sort=.
        if (app.getWorkingReportType().getSort() == WorkingReportType.SORT_NEARBY) {
            if (lat != null) {
                serverSort = String.format("&lat=%s&lon=%s", lat, lon);
            } else if (latLng != null) {
                serverSort = String.format("&lat=%s&lon=%s", "" + latLng.latitude, "" + latLng.longitude);
            } else {
                serverSort = "";
            }
        } else {
            serverSort = String.format("&sort=%s", WorkingReportType.SORT_SOLR[app.getWorkingReportType().getSort()]);
        }
        String scope;
        int qty = app.getPerPage();
        // A non-null newSize replaces the per-page setting for this one request.
        if (newSize != null) qty = newSize;
        String zone;
        ReportType reportType = app.getReportType(reportTypeId, context);
        // A report type with a zone record type sends its zone and no scope; otherwise the working
        // scope is sent, except that a type of record always uses SCOPE_ALL.
        if (reportType.getZoneRecordTypeId() != null) {
            zone = String.format("&zone=%s", reportType.getZone());
            scope = "";
        } else {
            scope = String.format("&scope=%d", app.getWorkingReportType().getScope());
            if (reportType.getType().equals("record")) {
                scope = "&scope=" + WorkingReportType.SCOPE_ALL;
            }
            zone = "";
        }

        String ownerPath = "";
        if (app.getWorkingReportType().getOwnerPath(app) != null) {
            ownerPath = String.format("&op=%s", app.getWorkingReportType().getOwnerPath(app));
        }
        // Ten placeholders take ten arguments; with off 0, qty 20, no search, a non-nearby sort,
        // no zone, scope 1 and no owner path the query ends &off=0&qty=20&sort=…&scope=1.
        String url = String.format("%sreport/getXmlList?userid=%s&reportTypeId=%s&off=%d&qty=%d%s%s%s%s%s", context.getString(R.string.app_order_url), userId, reportTypeId, off, qty, searchTerms, serverSort, zone, scope, ownerPath);
        Log.d(TAG, url);
        Reports reports = (Reports) getObjectFromUrl(url);
        Log.d(TAG, "Finished; Setting isDownloadingReports false");
        app.setIsDownloadingReports(false);
        return reports;
    }

    /**
     * Fetches every record of a report type with getObjectFromUrlRaw; any failure is printed and
     * null is returned, so this body does not throw the declared exceptions.
     */
    public Reports getFullReportsFromServer(Context context, String reportTypeId) throws MalformedURLException, URISyntaxException {
        String url = String.format("%sreport/getXmlRecords?reportTypeId=%s", context.getString(R.string.app_order_url), reportTypeId);
        Log.d(TAG, url);
        Reports reports = null;
        try {
            reports = (Reports) getObjectFromUrlRaw(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reports;
    }

    public Reports getFullReportsFromDisk(Context context, String reportTypeId) {
        Reports reports = null;
        File file;
        // The cache file is the report type id plus Reports.FILE_SUFFIX inside the app's files
        // directory.
        file = new File(context.getFilesDir(), reportTypeId + Reports.FILE_SUFFIX);
        Log.d(TAG, "getFullReportsFromDisk: fileExists: " + file.exists());
        // Without a cached file the method falls back to the server, and a server failure is
        // logged and yields null.
        if (file.exists()) {
            reports = (Reports) getObject(file.toURI());
        } else {
            try {
                reports = getFullReportsFromServer(context, reportTypeId);
            } catch (Exception e) {
                Log.e(TAG, "getFullReportsFromDisk: Error: ", e);
            }
        }
        return reports;
    }

    public Report getReportFromDisk(Context context, String id) {
        Report report = null;
        // This file is named by the bare report id with no suffix; a missing file returns null
        // without a server call.
        File file = new File(context.getFilesDir(), id);
        Log.d(TAG, "xml__ read:" + file.getAbsolutePath() + " " + file.getName());
        if (file.exists()) {
            report = (Report) getObject(file.toURI());
        }
        return report;
    }

    public Reports getReportsAtLocation(Context context, String reportTypeId, LatLng latLng, int meters) {
        // The loc parameter packs latitude, longitude and radius in metres separated by commas,
        // e.g. 10.5,20.25,500.
        String url = String.format("%sreport/getXmlListAtLocation?rtId=%s&loc=%s,%s,%d", context.getString(R.string.app_order_url), reportTypeId, "" + latLng.latitude, "" + latLng.longitude, meters);
        Log.d(TAG, url);
        return (Reports) getObjectFromUrl(url);
    }

    public Report getReportFromServer(Context context, String reportId) {
        String url = String.format("%sreport/getXml?id=%s", context.getString(R.string.app_order_url), reportId);
        Log.d(TAG, url);
        return (Report) getObjectFromUrl(url);
    }

    public Report getCopyFromRecordFromServer(Context context, String reportTypeId, String detailTypeId, String selectionId) {
        // Requests a single Report for the copy-from case, keyed by report type, detail type and
        // selection ids.
        String url = String.format("%sreport/getXmlForCopyFrom?rtId=%s&dtId=%s&selId=%s", context.getString(R.string.app_order_url), reportTypeId, detailTypeId, selectionId);
        Log.d(TAG, url);
        return (Report) getObjectFromUrl(url);
    }

    /**
     * Runs the paged public query on a new thread, then on the UI thread stores the result in the
     * working report type for reportTypeId and broadcasts the list-updated action with
     * REPORT_TYPE_ID set so receivers can tell which type changed.
     */
    public void getPublicReportsTask(final String reportTypeId, final Activity activity, final String filter, final int off, final int qty, final String sort, final boolean asc) {
        final AppOrderApplication app = (AppOrderApplication) activity.getApplication();

        new Thread() {
            public void run() {
                // Calls the overload that sets full to false.
                final Reports reports = getPublicRecords(activity, reportTypeId, filter, sort, asc, off, qty);
                // set on the UI thread: the shown list reads these reports
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                app.getWorkingReportType(reportTypeId).setReports(reports);
                Intent intent = new Intent();
                intent.putExtra("REPORT_TYPE_ID", reportTypeId);
                intent.setAction(activity.getPackageName() + "INTENT_REPORT_LIST_UPDATED");
                activity.sendBroadcast(intent);
                    }
                });
            }
        }.start();
    }
}
