/*
 * Abstract base for screens that list the reports of one report type, whose id arrives in the
 * arguments under REPORT_TYPE_ID. onCreateView registers two app-local receivers: a criteria
 * change restyles the action bar and searches again, and a list update for this fragment's type
 * either offers a retry dialog when no reports loaded or calls the subclass's update(). search()
 * runs only while the fragment is visible; otherwise it sets searchOnResume so onResume runs it.
 * Search text is read from and written to the application object. Subclasses supply update() and
 * isHomeScreen(), and call onCreateCommon and resultsMsg with their own view.
 */
package com.selriria.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.activity.common.SlidingMenu;
import com.selriria.library.adapter.ReportEndlessAdapter;
import com.selriria.library.domain.ReportType;
import com.selriria.library.fragment.dialog.AlertCancelAccept;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.xml.ReportParser;

public abstract class ReportListCoreFragment extends Fragment implements AlertCancelAccept.AlertCancelAcceptListener {
    public static final String REPORT_TYPE_ID = "REPORT_TYPE_ID";

    /**
     * May be null; onResume redraws it only when set.
     */
    protected ReportEndlessAdapter adapter;
    protected String parentId = null;
    protected String reportTypeId;
    /**
     * Not assigned here; the home button toggles it on the home screen and the criteria receiver
     * notifies it when set.
     */
    protected SlidingMenu slidingMenu = null;
    protected FieldOfficerCore fieldOfficerCore ;
    protected MenuItem searchMenuItem;
    private static final String TAG = ReportListCoreFragment.class.toString();
    /**
     * True between onResume and onPause; search() defers while it is false.
     */
    protected boolean visible = false;
    /**
     * Set by a deferred search so the next onResume runs it.
     */
    protected boolean searchOnResume = false;

    public View onCreateView(LayoutInflater inflater,
                            ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The arguments bundle must carry REPORT_TYPE_ID; every lookup and broadcast filter here
        // uses it.
        reportTypeId = getArguments().getString(REPORT_TYPE_ID);

        fieldOfficerCore  = new FieldOfficerCore((AppCompatActivity) getActivity());

        // Action names are prefixed with the package name, so they only match broadcasts built the
        // same way; not exported, they hear only this app's own.
        ContextCompat.registerReceiver(getActivity(), mReportListCriteriaChanged, new IntentFilter(
                getActivity().getApplication().getPackageName() + "INTENT_REPORT_LIST_CRITERIA_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        ContextCompat.registerReceiver(getActivity(), mReportListUpdated, new IntentFilter(
                getActivity().getApplication().getPackageName() + "INTENT_REPORT_LIST_UPDATED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        setHasOptionsMenu(true);

        // Returns no view, so an overriding method must inflate and return its own layout.
        return null;
    }

    protected void onCreateCommon(Bundle savedInstanceState, View view) {
        // Cancel clears the shared search text, then searches again with it empty.
        view.findViewById(R.id.cancelSearch).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ReportListCoreFragment.this.setSearchText("");
                ReportListCoreFragment.this.search();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppOrderApplication app = (AppOrderApplication) getActivity().getApplication();
        visible = true;

        // Searches when a search was deferred or no reports are loaded yet for this type;
        // otherwise it only redraws the current list.
        if(searchOnResume
                || app.getWorkingReportType(reportTypeId).getReports() == null) {
            searchOnResume = false;
            search();
        } else {
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Any exception from unregistering is swallowed so onDestroy still reaches super.
        try {
            getActivity().unregisterReceiver(mReportListCriteriaChanged);
            getActivity().unregisterReceiver(mReportListUpdated);
        }catch (Exception e ){}
        super.onDestroy();
    }

    /**
     * The text lives on the application, so it is shared by every fragment that reads it there.
     */
    public String getSearchText() {
        return ((AppOrderApplication) getActivity().getApplication()).getSearchText();
    }

    protected void setSearchText(String text) {
        ((AppOrderApplication) getActivity().getApplication()).setSearchText(text);
    }

    protected void createRecord() {
        fieldOfficerCore.createRecord(reportTypeId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppOrderApplication app = (AppOrderApplication) getActivity().getApplication();

        int itemId = item.getItemId();
        if (itemId == R.id.createRecord) {
            createRecord();
            return true;
        }
        if (itemId == R.id.sort) {
            return true;
        }
        if (itemId == R.id.refresh) {
            search();
            return true;
        }
        if (itemId == R.id.search) {
            // Prefills the search box with the current text without submitting it.
            SearchView searchView = (SearchView)item.getActionView();
            searchView.setQuery(this.getSearchText(), false);
            return true;
        }
        if (itemId == android.R.id.home) {
            // On the home screen the up button opens the sliding menu; elsewhere it closes the
            // activity.
            if (isHomeScreen(app)) {
                slidingMenu.toggle();
            } else {
                getActivity().finish();
            }
            return true;
        }
        return false;
    }

    protected abstract boolean isHomeScreen(AppOrderApplication app) ;

    private BroadcastReceiver mReportListCriteriaChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppOrderApplication app = (AppOrderApplication) getActivity().getApplication();
            fieldOfficerCore.setDefaultZone();
            fieldOfficerCore.styleActionBar(app.getStartupData().getAppName());
            if (slidingMenu != null) {
                slidingMenu.reportTypeChanged();
            }
            search();
        }
    };

    private BroadcastReceiver mReportListUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a type id, or for another report type, are ignored.
            String reportTypeId = intent.getStringExtra(REPORT_TYPE_ID);

            if(reportTypeId == null) {
                return;
            }
            if(!reportTypeId.equals(ReportListCoreFragment.this.reportTypeId)) {
                return;
            }

            DialogUtility.hideProgressDialog(getActivity());

            AppOrderApplication app = (AppOrderApplication) getActivity().getApplication();
            // Null reports after an update count as a failed fetch: the loading spinner is hidden
            // and a retry dialog is offered.
            if(app.getWorkingReportType(ReportListCoreFragment.this.reportTypeId).getReports() == null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if(getView() != null) {
                            View spinner = getView().findViewById(R.id.spinner);
                            if(spinner != null){
                                spinner.setVisibility(View.GONE);
                            }
                        }

                        // Only a fragment visible to the user shows the dialog; accepting it runs
                        // search() again.
                        if(getUserVisibleHint()) {
                            DialogUtility.showAlertCancelAccept(ReportListCoreFragment.this, "No Connectivity",
                                    "Unable to communicate with the internet.", "Retry",1 /* dialogId */);
                        }
                    }
                });
            } else {
                update();
            }
        }
    };

    protected abstract void update();

    /**
     * A search requested while hidden is deferred to onResume rather than dropped.
     */
    protected void search() {
        if(!visible) {
            searchOnResume = true;
            return;
        }
        new ReportParser().getReportsTask(getActivity(), getSearchText());
    }

    /**
     * Builds a line such as "Orders - 20 of 135 results", where 20 is the count loaded and 135 is
     * the reported total; with search text "pump" it appends " - pump" and shows the cancel
     * button. Before any reports load it reads "0 of 0". A view without a cancelSearch element
     * returns before setting the message.
     */
    protected void resultsMsg(View view) {

        AppOrderApplication app = (AppOrderApplication) getActivity().getApplication();
        Long count = 0L;
        int shown = 0;

        if(app.getWorkingReportType(reportTypeId) != null
            && app.getWorkingReportType(reportTypeId).getReports() != null) {
            shown = app.getWorkingReportType(reportTypeId).getReports().getReports().size();
            count = app.getWorkingReportType(reportTypeId).getReports().getQty();
        }

        ReportType type = app.getWorkingReportType(reportTypeId).getReportType(getActivity());
        String msg = String.format("%s - %d of %d results", type.getName(), shown, count);

        View cancelSearch = view.findViewById(R.id.cancelSearch);
        if(cancelSearch == null) {
            return;
        }

        cancelSearch.setVisibility(View.GONE);
        if(getSearchText() != null && !getSearchText().trim().equals("")) {
            msg += " - " + getSearchText();
            cancelSearch.setVisibility(View.VISIBLE);
        }
        ((TextView)view.findViewById(R.id.searchText)).setText(msg);
        view.findViewById(R.id.msg).setVisibility(View.VISIBLE);
    }

    static final int DIALOG_CANCEL = 0;

    /**
     * The dialog id is not checked, so any accepted alert triggers a new search.
     */
    @Override
    public void onAcceptAlertCancelAccept(int dialogId) {
        search();
    }

    /**
     * Cancelling leaves the list as it is.
     */
    @Override
    public void onCancelAlertCancelAccept(int dialogId) {

    }
}
