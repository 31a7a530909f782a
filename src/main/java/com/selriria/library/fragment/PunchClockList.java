/*
 * Lists every user's punch state for a supervisor. onCreate registers a receiver for the broadcast
 * action made of the package name plus "INTENT_USER_REFRESH_COMPLETE", and each broadcast reloads
 * the users from the host activity. The host activity must implement UsersProvider, because
 * loadUsers casts it. onCreateView first fills the statuses, jobs and tasks lookups and then
 * builds a ListView. Its adapter inflates one punch_user_row per user and fills it through the
 * inherited updateDetails.
 */
package com.selriria.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.User;
import com.selriria.library.domain.Users;
import com.selriria.library.utility.Downloader;

import java.util.ArrayList;
import java.util.List;

/**
 * Supervisor view of every user's punch state (status, job and task), taken from the activity's
 * UsersProvider and redrawn whenever the user list is refreshed.
 */
public class PunchClockList extends PunchClockSelf {
    private static final String TAG = PunchClockList.class.toString();
    private List<User> users = new ArrayList<User>();
    private BaseAdapter adapter;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it keeps reloading the users while
     * the fragment's view is gone.
     */
    protected BroadcastReceiver mRefreshCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadUsers();
        }
    };

    public PunchClockList() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContextCompat.registerReceiver(getActivity(), mRefreshCompleteReceiver, new IntentFilter(getActivity().getPackageName() + "INTENT_USER_REFRESH_COMPLETE"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This call pairs with the single registration in onCreate.
        getActivity().unregisterReceiver(mRefreshCompleteReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppOrderApplication application = (AppOrderApplication) getActivity().getApplication();
        StartupData startupData = application.getStartupData();
        // The lookups updateDetails uses; empty lists when no job or task type is set up.
        statuses = startupData.getPunchClockStatuses().getPunchClockStatuses();
        jobs = records(startupData.getPunchClockJob());
        tasks = records(startupData.getPunchClockTask());

        ListView listView = new ListView(getActivity());
        adapter = new BaseAdapter() {
            public int getCount() {
                return users.size();
            }

            public Object getItem(int position) {
                return users.get(position);
            }

            public long getItemId(int position) {
                // The row position serves as the item id.
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is not reused, and each call inflates a fresh row.
                View row = View.inflate(getActivity(), R.layout.punch_user_row, null);
                updateDetails(row, users.get(position));
                return row;
            }
        };
        listView.setAdapter(adapter);
        // Loads the users already at hand, so the list is filled before any refresh broadcast
        // arrives.
        loadUsers();
        return listView;
    }

    private List<Report> records(String reportTypeId) {
        // When no job or task type is set up, a null id yields an empty list, and so does a null
        // result from Downloader.
        if (reportTypeId == null) {
            return new ArrayList<Report>();
        }
        Reports reports = Downloader.getRecords(getActivity(), reportTypeId);
        return reports == null ? new ArrayList<Report>() : reports.getReports();
    }

    private void loadUsers() {
        Users provided = ((UsersProvider) getActivity()).getUsers();
        // The provider's own list is kept, not a copy. A null provider result or a null list gives
        // an empty list, so the adapter count becomes 0.
        users = (provided == null || provided.getUsers() == null) ? new ArrayList<User>() : provided.getUsers();
        // The adapter exists only after onCreateView, so a broadcast that arrives earlier just
        // stores the list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
