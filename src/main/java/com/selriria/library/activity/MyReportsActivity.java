/*
 * Pager screen with one "My Reports" tab backed by MyReportsFragment, which receives the current
 * report type id as REPORT_TYPE_ID. Action bar searches arrive through onNewIntent and are stored
 * as the application's search text. They are then announced with the report-list-criteria
 * broadcast.
 */
package com.selriria.library.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.fragment.MyReportsFragment;

public class MyReportsActivity extends Pager {

    FieldOfficerCore core = new FieldOfficerCore(this);
    protected MenuItem searchMenuItem;
    /**
     * Tab positions returned by addTab, where -1 means the tab is not added. Only MY_REPORTS is
     * assigned in this class.
     */
    private int MY_REPORTS = -1;
    private int CHAT = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setDisplayShowHomeEnabled(false);

        Bundle recordSearchBundle = new Bundle();
        AppOrderApplication app = (AppOrderApplication) getApplication();
        // A current report type must be set before this screen opens, since its id is read without
        // a null check.
        recordSearchBundle.putString("REPORT_TYPE_ID", app.getReportType().getId().toString());
        MY_REPORTS = mTabsAdapter.addTab(bar.newTab().setText("My Reports"), MyReportsFragment.class, recordSearchBundle);
        getWindow().getDecorView().setBackgroundColor(core.getBackgroundColor(this));

    }


    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        final ActionBar bar = getSupportActionBar();
        int position = bar.getSelectedNavigationIndex();
        // Both tab positions get the refresh menu. Only the My Reports tab also gets the search
        // item, prefilled with the stored search text.
        if(position == MY_REPORTS) {
            inflater.inflate(R.menu.refresh, menu);
            searchMenuItem=fieldOfficerCore.addSearchMenu(menu,getSearchText());
        } else if(position == CHAT) {
            inflater.inflate(R.menu.refresh, menu);
        }
        return true;
    }

    /**
     * Top level menu item selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Up finishes the activity; other items return false, so this screen does not consume
        // them.
        if (itemId == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return false;
        }
    }

    /**
     * A search from the action bar's box: my reports are listed again with the app's search text.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            ((AppOrderApplication) getApplication()).setSearchText(intent.getStringExtra(SearchManager.QUERY));
            // This is the same action MenuButtons registers for, so its report type, sort and
            // filter buttons refresh as well.
            sendBroadcast(new Intent(getPackageName() + "INTENT_REPORT_LIST_CRITERIA_CHANGED"));
            searchMenuItem.collapseActionView();
        }
    }

    protected String getSearchText(){
        AppOrderApplication application = (AppOrderApplication) this.getApplication();
        return application.getSearchText();
    }

}
