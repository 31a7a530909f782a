/*
 * Shows the reports of reportTypeId in a ListView whose ReportEndlessAdapter loads further pages
 * and calls appendUpdate() when one arrives. A tap opens ViewReport for the report at that row,
 * read from the working report type's cached list. reportTypeChanged() passes the new type to the
 * current adapter, while update() replaces the adapter so paging restarts.
 */
package com.selriria.library.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.SlidingMenu;
import com.selriria.library.adapter.EndlessUpdate;
import com.selriria.library.adapter.ReportAdapter;
import com.selriria.library.adapter.ReportEndlessAdapter;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;
import com.selriria.library.domain.UserSettings;

/**
 * Searchable report list of the current report type; further pages load as the user scrolls.
 */
public class ReportList extends ReportListCore implements EndlessUpdate {
	private static final String TAG = ReportList.class.toString();
	private ReportEndlessAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppOrderApplication app = (AppOrderApplication) getApplication();
		// wasKilled restarts the start flow and finishes this activity when the process lost its
		// state, so adapter stays null.
		if (app.wasKilled(this)) return;
		setContentView(R.layout.report_list);
		fieldOfficerCore.styleActionBar(app.getStartupData().getAppName());
		app.setReturnHere(ReportList.class);
		// The sliding menu is made only when the user's settings make the list the home screen.
		if (isHomeScreen(app)) slidingMenu = new SlidingMenu(this);
		onCreateCommon(savedInstanceState);

		adapter = new ReportEndlessAdapter(this, this, new ReportAdapter(this, reportTypeId));
		ListView lv = (ListView) findViewById(R.id.report_list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				AppOrderApplication app = (AppOrderApplication) getApplication();
				Reports reports = app.getWorkingReportType(reportTypeId).getReports();
				// The last row may be the pending row of the endless adapter.
				if (reports == null || position >= reports.getReports().size()) return;
				Report report = reports.getReports().get(position);
				ViewReport.view(ReportList.this, report.getId(), reportTypeId);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// adapter is null when onCreate returned early after a restart.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			resultsMsg();
		}
	}

	@Override
	protected void reportTypeChanged() {
		Log.d(TAG, "report type changed to " + reportTypeId);
		// The current adapter is kept; only its type id changes.
		adapter.setReportTypeId(reportTypeId);
	}

	@Override
	protected void update() {
		// Hides the loading indicator once the new criteria are applied.
		findViewById(R.id.spinner).setVisibility(View.GONE);
		// a new list: paging starts again below it
		adapter = new ReportEndlessAdapter(this, this, new ReportAdapter(this, reportTypeId));
		((ListView) findViewById(R.id.report_list)).setAdapter(adapter);
		resultsMsg();
	}

	@Override
	public void appendUpdate() {
		adapter.notifyDataSetChanged();
		resultsMsg();
	}

	@Override
	protected boolean isHomeScreen(AppOrderApplication app) {
		return (app.getSettings().getHomeScreen().intValue() == UserSettings.HOME_SCREEN_LIST_VIEW);
	}
}
