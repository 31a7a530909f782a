/*
 * Fetches further pages of the current user's reports into an endless list, filtered by the
 * fragment's search text. The cacheInBackground override stops when the working report type has no
 * reports loaded, or when the wrapped adapter already holds the total the server reported.
 * Otherwise it asks ReportParser for up to pageSize public records starting at the current row
 * count, sorted by Modified_Date with false passed as the sort-direction flag. It leaves them in
 * moreReports for the inherited appendCachedData to add.
 */
package com.selriria.library.adapter;

import android.app.Activity;
import android.util.Log;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.fragment.MyReportsFragment;
import com.selriria.library.xml.ReportParser;

public class MyReportsAdapter extends ReportEndlessAdapter {

    private MyReportsFragment myReportsFragment;
    private static final String TAG = MyReportsAdapter.class.toString();
    /**
     * Number of records requested per fetch.
     */
    private int pageSize = 10;

    public MyReportsAdapter(Activity activity, MyReportsFragment myReportsFragment, ReportAdapter adapter) {
        super(activity, myReportsFragment, adapter);
        this.myReportsFragment = myReportsFragment;
    }

    @Override
    protected boolean cacheInBackground() {
        Log.i(TAG, "cacheInBackground()");
        AppOrderApplication app = (AppOrderApplication)activity.getApplication();
        if(app.getWorkingReportType(getReportAdapter().getReportTypeId()).getReports() == null) {
            Log.i(TAG, "app.getWorkingReportType().getReports() == null");
            return false;
        }

        // Server-reported total for this report type, compared with the rows already shown.
        Long qty = app.getWorkingReportType(getReportAdapter().getReportTypeId()).getReports().getQty();
        Long adapterCount = (long)getWrappedAdapter().getCount();
        // For example, 20 rows shown with a total of 20 ends paging without a request.
        if(adapterCount >= qty) {
            Log.i(TAG, String.format("%d >= %d", adapterCount, qty));
            return false;
        }

        // Builds a '#'-separated filter such as createdById:u1#search:"pump"; a search text that
        // is null or only whitespace adds no search term.
        StringBuilder attribs = new StringBuilder();
        attribs.append("").append(String.format("createdById:%s", app.getStartupData().getUser()));
        if(myReportsFragment.getSearchText() != null && !myReportsFragment.getSearchText().trim().equals("")) {
            attribs.append("#").append(String.format("search:\"%s\"", myReportsFragment.getSearchText()));
        }

        // The current row count is the offset, so a list holding 10 rows asks for records 10 to
        // 19.
        moreReports = new ReportParser().
                getPublicRecords(activity, getReportAdapter().
                        getReportTypeId(), attribs.toString(), "Modified_Date", false, adapterCount.intValue(), pageSize);
        // The total is refreshed from the response, since it may have changed since the last page.
        qty = moreReports.getQty();
        // For example, 10 shown plus 10 fetched against a total of 25 gives 20 < 25, so paging
        // continues.
        boolean hasMore = adapterCount + moreReports.getReports().size() < qty;
        Log.i(TAG, String.format("%d, %d, %d, %b", adapterCount, moreReports.getReports().size(), qty, hasMore));
        return hasMore;
    }
}
