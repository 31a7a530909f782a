/*
 * Base activity for screens that list the reports of one report type and search them by text.
 * onCreate settles the report type id, taking the intent extra or else the application's working
 * type, and registers two broadcast receivers that stay live until onDestroy. A criteria-changed
 * broadcast runs a new search, and a list-updated broadcast hides the progress dialog and calls
 * the subclass's update(). search() starts a ReportParser task with the search text kept on the
 * application object, so that text is shared with other screens. While the activity is hidden,
 * searches are put off through searchOnResume and run in onResume.
 */
package com.selriria.library.activity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.activity.common.SlidingMenu;
import com.selriria.library.fragment.dialog.AlertOk;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.xml.ReportParser;

/**
 * Implements AlertOkListener so that onOkAlertOk receives the OK presses from alerts shown by this
 * activity.
 */
public abstract class ReportListCore extends AppCompatActivity implements AlertOk.AlertOkListener {

    private static final String TAG = ReportListCore.class.toString();
    /**
     * Intent extra key, read in onCreate and in the criteria-changed receiver to pick which report
     * type the list shows.
     */
    public static final String REPORT_TYPE_ID = "REPORT_TYPE_ID";
    protected String parentId = null;
    protected FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
    protected SlidingMenu slidingMenu = null;
    protected MenuItem searchMenuItem;

    /**
     * True between onResume and onPause; search() and the criteria receiver use it to decide
     * whether to search now or wait for onResume.
     */
    protected boolean visible = false;
    /**
     * Guards against re-entry into search(). It is reset as soon as the report task has been
     * started, so it does not stay set for the whole download.
     */
    protected boolean searching = false;
    protected boolean searchOnResume = false; // if this activity is hidden, this will trigger onResume to search
    /**
     * Set only after both receivers are registered, so onDestroy does not unregister them when
     * onCreate returned early.
     */
    private boolean receiving = false;
    protected String reportTypeId = null;

    /**
     * Dialog box ID.  This is used to know which dialog box was canceled.
     */
    static final int DIALOG_CANCEL = 0;
    /**
     * Dialog box ID.  This is used to know which dialog box was canceled.
     */
    static final int DIALOG_DOWNLOADING = 99;

    /**
     * Called by the list-updated receiver right after the progress dialog is hidden; subclasses
     * refresh what they show here.
     */
    abstract protected void update();

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "Calling onCreate()");
    	super.onCreate(savedInstanceState);
    	AppOrderApplication app = (AppOrderApplication) getApplication();
    	// Stops setup when the application reports it was killed. In that case no receivers are
    	// registered and receiving stays false.
    	if (app.wasKilled(this)) return;
        if (getIntent().getStringExtra(REPORT_TYPE_ID) != null) this.reportTypeId = getIntent().getStringExtra(REPORT_TYPE_ID);
        // Fallback when no extra was passed: the id of the application's current working report
        // type, as a string.
        if (reportTypeId == null) reportTypeId = app.getWorkingReportType().getReportType(this).getId().toString();
        // while another screen is on top (the drawer's Type, Filter, Sort) the changes still arrive
        registerReceiver(mReportListCriteriaChanged, new IntentFilter(getApplication().getPackageName() + "INTENT_REPORT_LIST_CRITERIA_CHANGED"));
        // Each action string is the package name followed by a fixed suffix, so senders must build
        // the same string to reach these receivers.
        registerReceiver(mReportListUpdated, new IntentFilter(getApplication().getPackageName() + "INTENT_REPORT_LIST_UPDATED"));
        receiving = true;
    }
    
    /**
     * Subclasses call this after setting their layout, because it needs the cancelSearch view to
     * exist. Clearing the shared search text and searching again reloads the unfiltered list.
     */
    protected void onCreateCommon(Bundle savedInstanceState) {
        findViewById(R.id.cancelSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                setSearchText("");
				search();
			}
		});
    }

    protected void reportTypeChanged() {
        // hook for subclasses; does nothing by default
    }

	@Override
    public void onPause() {
    	Log.d(TAG, "Calling onPause()");
    	super.onPause();
        visible = false;
    }

    
    @Override
    public void onResume() {
    	Log.d(TAG, "Calling onResume()");
    	super.onResume();
    	AppOrderApplication app = (AppOrderApplication) getApplication();
        visible = true;
		// Searches when a search was put off while hidden, or when the working report type has no
		// report list or an empty one (for example, on first display). Otherwise the list already
		// loaded is kept.
		if (searchOnResume ||
            app.getWorkingReportType(reportTypeId).getReports() == null ||
            app.getWorkingReportType(reportTypeId).getReports().getReports() == null ||
            app.getWorkingReportType(reportTypeId).getReports().getReports().size() < 1){
            // Cleared before search() so that the same pending flag does not cause another search
            // on a later resume; visible is already true here.
            searchOnResume = false;
            search();
		}
    }

    /**
     * Switches reportTypeId only when the broadcast names one, then resets the zone, restyles the
     * action bar and drawer, and searches now or on the next resume.
     */
    private BroadcastReceiver mReportListCriteriaChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "criteria changed");
            if (intent.getStringExtra(REPORT_TYPE_ID) != null) {
                reportTypeId = intent.getStringExtra(REPORT_TYPE_ID);
                reportTypeChanged();
            }
            Log.i(TAG,reportTypeId);
            AppOrderApplication app = (AppOrderApplication) getApplication();
            fieldOfficerCore.setDefaultZone();
            fieldOfficerCore.styleActionBar(app.getStartupData().getAppName());
            if (slidingMenu != null) slidingMenu.reportTypeChanged();
            if (visible) search(); else searchOnResume = true;
        }
    };

    /**
     * Handles the end of a report download. ReportListCore.this is needed because, inside the
     * anonymous class, this would be the receiver.
     */
    private BroadcastReceiver mReportListUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "list changed");
            DialogUtility.hideProgressDialog(ReportListCore.this);
            ReportListCore.this.update();
        }
    };
    
    
    @Override
    protected void onDestroy(){
    	Log.d(TAG, "Calling onDestroy()");
        // Skipped when onCreate returned early, because unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        if (receiving) {
            unregisterReceiver(mReportListCriteriaChanged);
            unregisterReceiver(mReportListUpdated);
        }
    	super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// The search action view is created with the current shared search text, and the
		// create-record and refresh menus are added after it.
		searchMenuItem = fieldOfficerCore.addSearchMenu(menu, getSearchText());
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.create_record, menu);
		inflater.inflate(R.menu.refresh, menu);
		return true;
	}

    protected String getSearchText(){
        AppOrderApplication app = (AppOrderApplication) getApplication();
        return app.getSearchText();
    }

    protected void setSearchText(String text){
        AppOrderApplication app = (AppOrderApplication) getApplication();
        app.setSearchText(text);

    }

    protected void createRecord(){
    	fieldOfficerCore.createRecord();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    AppOrderApplication app = (AppOrderApplication) getApplication();

	    switch (item.getItemId()) {
	    case R.id.createRecord:
            this.createRecord();
            return true;
    	case R.id.refresh:
    		search();
    		return true;
        case R.id.search:
        	((SearchView) item.getActionView()).setQuery(getSearchText(), false);
            return true;
        case android.R.id.home:
        	// On the home screen, Up opens or closes the drawer, so slidingMenu must be non-null
        	// there. Elsewhere, Up closes this screen.
        	if (isHomeScreen(app)) {
        		slidingMenu.toggle();
    		} else {
    			// not the home activity; go back to home activity by closing current activity
    			finish();
    		}
            return true;
        default:
            return false;        
        }
	}

	/**
	 * return true if this is the dashboard activity (with sliding menu)
	 */
	protected abstract boolean isHomeScreen(AppOrderApplication app);
	
	@Override
    public void onNewIntent(Intent intent){ 
		AppOrderApplication app = (AppOrderApplication) getApplication();
		Log.i(TAG, "new intent");
		// A submitted search stores the query on the application, reloads the list, collapses the
		// search view and, on the home screen, closes the drawer to show the list.
		if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
			setSearchText(intent.getStringExtra(SearchManager.QUERY));
            search();
			searchMenuItem.collapseActionView();
			if (isHomeScreen(app)) slidingMenu.showContent();
		} else if (intent.getStringExtra("RESTART") != null) {
			// if back to Main Menu
			if (isHomeScreen(app)) slidingMenu = new SlidingMenu(this);

			search();
		}
	} 

	/**
	 * Starts a report download for the current search text. If a download is already running, it
	 * shows only a toast. If the activity is hidden, it sets searchOnResume and returns.
	 */
	protected void search() {
        Log.d(TAG, "Searching...");
        AppOrderApplication app = (AppOrderApplication) getApplication();
        if (app.getIsDownloadingReports()) {
            Log.d(TAG, "already downloading; showing dialog...");
            Toast.makeText(this, "Already downloading reports...", Toast.LENGTH_LONG).show();
        } else {
            if (!visible) {
                Log.d(TAG, "not visible, setting searchOnResume true");
                searchOnResume = true;
                return;
            }

            if (searching) return;
            searching = true;

            // Null, empty or blank text such as "  " shows Loading.; any other text shows
            // Searching.
            String message = ((getSearchText() != null) &&
                    (!getSearchText().trim().equals("")) ?
                    "Searching." : "Loading.");
            DialogUtility.showProgressDialog(this, null, message, "Dismiss", DIALOG_CANCEL);

            ReportParser reportParser = new ReportParser();
            // getReportsTask is handed this activity and the search text; no result is read here.
            reportParser.getReportsTask(this, getSearchText());

            searching = false;
        }
	}

	@Override
    public void onBackPressed() {
		// Back with no drawer, or with the drawer open, closes the activity. With the drawer
		// closed, Back opens the drawer instead.
		if (slidingMenu == null) {
			finish();
		} else if (slidingMenu.isMenuShowing()) {
            finish();
        } else {
            slidingMenu.toggle();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Builds the header line. For example, 20 loaded of a qty of 135 with search text pump gives
     * "Name - 20 of 135 results - pump". The name comes from app.getReportType(), not from the
     * working type. Count and qty stay 0 when the working type or its reports are missing.
     */
    protected void resultsMsg() {
        AppOrderApplication app = (AppOrderApplication) getApplication();
        Long qty = 0L;
        int count = 0;
        if (app.getWorkingReportType(reportTypeId) != null && app.getWorkingReportType(reportTypeId).getReports() != null) {
            count = app.getWorkingReportType(reportTypeId).getReports().getReports().size();
            qty = app.getWorkingReportType(reportTypeId).getReports().getQty();
        }
        String display = String.format("%s - %d of %d results", app.getReportType().getName(), count, qty);

        View cancelSearch = findViewById(R.id.cancelSearch);
        // Hidden first and shown again only for non-blank search text, so the cancel control
        // appears exactly when a search term is displayed.
        cancelSearch.setVisibility(View.GONE);
        if (getSearchText() != null && !getSearchText().trim().equals("")) {
            display += " - " + getSearchText();
            cancelSearch.setVisibility(View.VISIBLE);
        }
        TextView searchText = ((TextView) findViewById(R.id.searchText));
        searchText.setText(display);
    }

    /**
     * Uses DIALOG_DOWNLOADING as its id so that onOkAlertOk only hides this alert instead of
     * finishing the activity.
     */
    protected void alreadyDownloadingDialog(){
        DialogUtility.showAlertOk(this, "Downloading Reports...", "Download in progress.  Work orders will display once downloading is complete.  ", DIALOG_DOWNLOADING, true);
    }
    @Override
    public void onOkAlertOk(int id){
        // Any other id, DIALOG_CANCEL included, finishes the activity when OK is pressed.
        if (id == DIALOG_DOWNLOADING) DialogUtility.hideAlertOk(this);
        else finish();
    }

}
