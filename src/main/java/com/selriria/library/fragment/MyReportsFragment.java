package com.selriria.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.ViewReport;
import com.selriria.library.adapter.EndlessUpdate;
import com.selriria.library.adapter.MyReportsAdapter;
import com.selriria.library.adapter.ReportAdapter;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;
import com.selriria.library.xml.ReportParser;

/**
 * Reports created by the current user, newest modified first; MyReportsAdapter pages the rest.
 */
public class MyReportsFragment extends ReportListCoreFragment implements EndlessUpdate {

    private static final String TAG = MyReportsFragment.class.toString();
    /**
     * First page size, the same as MyReportsAdapter's page size.
     */
    private static final int QTY = 10;
    private View view;

    public MyReportsFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.report_list, container, false);
        // The working type's reports may be the general list of the same type, so the first page
        // is always fetched.
        searchOnResume = true;
        onCreateCommon(savedInstanceState, view);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // MyReportsAdapter adds the paging on top of the ReportAdapter for this report type.
        adapter = new MyReportsAdapter(activity, this, new ReportAdapter(activity, reportTypeId));
        ListView listView = (ListView) view.findViewById(R.id.report_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                AppOrderApplication app = (AppOrderApplication) getActivity().getApplication();
                // The list position maps straight into the working report type's list.
                Reports reports = app.getWorkingReportType(reportTypeId).getReports();
                // The last row may be the pending row of the endless adapter.
                if (reports == null || position >= reports.getReports().size()) {
                    return;
                }
                Report report = reports.getReports().get(position);
                ViewReport.view(getActivity(), report.getId(), reportTypeId);
            }
        });
        return view;
    }

    /**
     * The first page comes from the same public-records query the adapter pages with, so the list
     * update carries this fragment's report type id.
     */
    @Override
    protected void search() {
        // While the fragment is hidden, the search is put off until it resumes.
        if (!visible) {
            searchOnResume = true;
            return;
        }
        AppOrderApplication app = (AppOrderApplication) getActivity().getApplication();
        StringBuilder filter = new StringBuilder();
        // Filter terms are joined with "#", e.g. createdById:42#search:"pump".
        filter.append(String.format("createdById:%s", app.getStartupData().getUser()));
        // Blank search text adds no term.
        if (getSearchText() != null && !getSearchText().trim().equals("")) {
            filter.append("#").append(String.format("search:\"%s\"", getSearchText()));
        }
        if (view != null) {
            view.findViewById(R.id.spinner).setVisibility(View.VISIBLE);
        }
        // The first page: offset 0, QTY rows, sorted on Modified_Date.
        new ReportParser().getPublicReportsTask(reportTypeId, getActivity(), filter.toString(), 0, QTY, "Modified_Date", false);
    }

    @Override
    protected void update() {
        // view is null before onCreateView, so the update is skipped then.
        if (view == null) {
            return;
        }
        view.findViewById(R.id.spinner).setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        resultsMsg(view);
    }

    @Override
    public void appendUpdate() {
        // An appended page is handled like a full refresh.
        update();
    }

    @Override
    protected boolean isHomeScreen(AppOrderApplication app) {
        // This list is never the home screen.
        return false;
    }
}
