/*
 * Wraps a ReportAdapter in the cwac EndlessAdapter so a report list loads more rows as it reaches
 * its end. The library calls cacheInBackground to fetch the next batch into moreReports, then
 * appendCachedData to add that batch to the application's report list and notify endlessUpdate.
 * While a fetch runs, getPendingView shows a row with a spinning throbber. The report type id is
 * copied from the wrapped adapter when constructed and kept in step by setReportTypeId.
 */
package com.selriria.library.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;
import com.selriria.library.xml.ReportParser;
import com.commonsware.cwac.endless.EndlessAdapter;

import java.util.List;

public class ReportEndlessAdapter extends EndlessAdapter {
    /**
     * A full clockwise turn about the view's centre every 600 ms, repeated forever.
     */
    private RotateAnimation rotate=null;
    private View pendingView=null;

    private static final String TAG = ReportEndlessAdapter.class.toString();
    /**
     * Passed as the parent filter to getReportsFromServer.
     */
    private String parentId = null;
    private String reportTypeId;
    protected EndlessUpdate endlessUpdate;
    protected Activity activity;
    /**
     * Batch handed from cacheInBackground to appendCachedData; set back to null once consumed or
     * discarded.
     */
    protected Reports moreReports;

    public ReportEndlessAdapter(Activity activity, EndlessUpdate endlessUpdate, ReportAdapter adapter) {
        super(adapter);

        // Must follow super, since getReportAdapter reads the wrapped adapter set there.
        reportTypeId = getReportAdapter().getReportTypeId();
        this.activity = activity;
        this.endlessUpdate = endlessUpdate;
        
        rotate=new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        
        rotate.setDuration(600);
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setRepeatCount(Animation.INFINITE);
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        View view=LayoutInflater.from(parent.getContext())
                .inflate(R.layout.report_row, null);

        // The pending row reuses report_row: its normal content is hidden, and pendingView then
        // points at the throbber that startProgressAnimation spins.
        pendingView=view.findViewById(R.id.detailSelectLayout);
        pendingView.setVisibility(View.GONE);

        pendingView=view.findViewById(R.id.throbber);
        pendingView.setVisibility(View.VISIBLE);
        startProgressAnimation();

        return(view);
    }

    @Override
    protected boolean cacheInBackground() {
        Log.i(TAG, "cacheInBackground()");

        AppOrderApplication app = (AppOrderApplication)activity.getApplication();
        // With no report list loaded there is no total to compare against, so paging stops.
        if(app.getWorkingReportType(reportTypeId).getReports() == null) {
            Log.i(TAG, "app.getWorkingReportType(reportTypeId).getReports() == null");
            return false;
        }

        Long qty = app.getWorkingReportType(reportTypeId).getReports().getQty();
        Long adapterCount = (long)getWrappedAdapter().getCount();
        // Already showing the server's total, so no request is made.
        if(adapterCount >= qty) {
            Log.i(TAG, String.format("%d >= %d", adapterCount, qty));
            return false;
        }

        String username = app.getStartupData().getUser();
        ReportParser parser = new ReportParser();
        String searchText = app.getWorkingReportType(reportTypeId).getReports().getSearchText();
        // The current row count is the offset, and the search text stored with the loaded reports
        // filters the next batch.
        moreReports = parser.getReportsFromServer(activity, app, username, getReportAdapter().getReportTypeId(),
                adapterCount, searchText, parentId);
        qty = moreReports.getQty();
        // For example, 10 shown plus 10 fetched against a total of 15 gives 20 < 15 false, so this
        // is the last batch.
        boolean hasMore = adapterCount + moreReports.getReports().size() < qty;
        Log.i(TAG, String.format("%d, %d, %d, %b", adapterCount, moreReports.getReports().size(), qty, hasMore));
        return hasMore;
    }

    @Override
    protected void appendCachedData() {
        // Nothing was fetched, for example after cacheInBackground returned early.
        if(moreReports == null) {
            return;
        }
        Log.i(TAG, "appendCachedData()");

        AppOrderApplication app = (AppOrderApplication)activity.getApplication();
        Long qty = moreReports.getQty();

        //***************** ERROR CHECKING
        if(qty < 1) {
            moreReports = null;
            return;
        }

        Long adapterCount = (long)getWrappedAdapter().getCount();

        // The application's own list is extended in place, so the wrapped ReportAdapter sees the
        // new rows without being replaced.
        @SuppressWarnings("unchecked")
        List<Report> reportList = app.getWorkingReportType(reportTypeId).getReports().getReports();

        // Rows are added only while the list holds fewer than the total.
        if (adapterCount < qty) {
            for (Report item: moreReports.getReports()){
                reportList.add(item);
            }
        }

        moreReports = null;
        // Lets the owner refresh its view after the append.
        endlessUpdate.appendUpdate();
    }

    void startProgressAnimation() {
        if (pendingView != null) {
            pendingView.startAnimation(rotate);
        }
    }

    protected ReportAdapter getReportAdapter() {
        return(((ReportAdapter) getWrappedAdapter()));
    }

    public String getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(String reportTypeId) {
        this.reportTypeId = reportTypeId;
        // Keeps the wrapped adapter reading the same working report type as this one.
        getReportAdapter().setReportTypeId(reportTypeId);
    }
}
