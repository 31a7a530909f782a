/*
 * Runs report searches against the getXmlSearch endpoint and unwraps the parsed Search reply into
 * its Reports list. The constructor maps the search, reports, report, detail, dateDetail, facet
 * and photo elements to domain classes. getReportsTask runs the search on a new thread, stores the
 * list in the application's working report type and broadcasts the list-updated action built from
 * the package name.
 */
package com.selriria.library.xml;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.DateDetail;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.Facet;
import com.selriria.library.domain.Photo;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;
import com.selriria.library.domain.Search;
import com.selriria.library.utility.Utilities;

public class SearchParser extends Parser {
	private static final String TAG = ReportParser.class.toString();

	public SearchParser() {
		super(new String[] { "details", "notes", "photos" }, new String[][] {{ "blah", "blah_" }});
		elementToClass.put("search", Search.class);
		elementToClass.put("reports", Reports.class);
		elementToClass.put("dateDetail", DateDetail.class);
		elementToClass.put("report", Report.class);
		elementToClass.put("facet", Facet.class);
		elementToClass.put("detail", Detail.class);
		elementToClass.put("photo", Photo.class);
	}
	
	/*
	 * Downloads a set of reports a separate thread and in turn broadcasts a REPORT_LIST_UPDATED Intent when finished
	 */
	public void getReportsTask(final Activity activity, final String searchText) {
		new Thread() {
			public void run() {
				final AppOrderApplication app = (AppOrderApplication)activity.getApplication();
				String uid = app.getStartupData().getUser();
				// The offset is fixed at 0, so the task always loads the first page with the
				// application's per-page size.
				Reports reports = getReportsFromServer(activity,app,uid,"" + app.getReportType().getId(), 0L,searchText);
				app.getWorkingReportType().setReports(reports);
				Intent intent = new Intent();
				intent.setAction(activity.getPackageName() + "INTENT_REPORT_LIST_UPDATED");
				activity.sendBroadcast(intent);
			}
		}.start();
		
	}
	
	public Reports getReportsFromServer(Context context, AppOrderApplication app, String userid, String reportTypeId, Long optionalFinalOff, String optionalFinalSearch) 
	{
		String search;
		// A null, empty or whitespace-only search adds no parameter; otherwise the encoded text is
		// sent as &search=.
		if (optionalFinalSearch == null || optionalFinalSearch.trim().equals("")) {
			search = "";
		} else {
			search = String.format("&search=%s",Utilities.encode(optionalFinalSearch));
		}
		int qty = app.getPerPage();
		String ownerPathParam = "";
		String op = app.getWorkingReportType().getOwnerPath(app);
		if (op != null) {
			ownerPathParam = String.format("&op=%s",app.getWorkingReportType().getOwnerPath(app));
		}
		String loc = "";
		Location location = app.getLocation();
		if (location != null) {
			loc = String.format("&lat=%s&lon=%s", ""+location.getLatitude(),""+location.getLongitude());
		}
		// The empty string fills a fixed slot between search and owner path; location comes from
		// the application's last Location when one exists.
		String url = String.format("%sreport/getXmlSearch?userid=%s&reportTypeId=%s&off=%d&qty=%d%s%s%s%s", 
				context.getString(R.string.app_order_url),userid,reportTypeId,optionalFinalOff,qty,search,"",ownerPathParam,loc);
		Log.d(TAG,url);
		Search result = (Search)getObjectFromUrl(url);
		// The paging values of the Search wrapper are copied onto its Reports so callers that keep
		// only the list still see qty and off.
		Reports reports = result.getReports();
		reports.setQty(result.getQty());
		reports.setOff(result.getOff());
		return reports;
	}
	
}
