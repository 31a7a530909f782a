/*
 * Shows the activity history of one report as a read-only list. onCreate looks up the full report
 * by the REPORT_ID intent extra through the application's working report type. It then inflates
 * one row per DateDetail showing the name, user, dates and note, and shades alternate rows. The
 * action bar's home button closes the screen.
 */
package com.selriria.library.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.DateDetail;
import com.selriria.library.domain.Report;

public class TaskHistory extends AppCompatActivity {
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final AppOrderApplication appOrderApplication = (AppOrderApplication)getApplication();
		// If the application reports it was killed, setup stops right after super.onCreate, so no
		// layout is set and no report is looked up.
		if (appOrderApplication.wasKilled(this))
		{
			return;
		}

		this.setContentView(R.layout.list_detail);

		 fieldOfficerCore.styleActionBar("Activity History");

		String reportId = this.getIntent().getStringExtra("REPORT_ID");

		// The REPORT_ID extra is passed on as given, and the loop below calls getActivities on the
		// result directly, so this lookup must return a report.
		final Report report = appOrderApplication.getWorkingReportType().getFullReport(reportId);

		LinearLayout listDetail = (LinearLayout)this.findViewById(R.id.listDetail);

		int cnt = 0;
		for (DateDetail activity : report.getActivities())
		{
			ViewGroup layout = (ViewGroup)View.inflate(this, R.layout.activity, null);

			((TextView)layout.findViewById(R.id.name)).setText(activity.getName().trim());
			((TextView)layout.findViewById(R.id.user)).setText("[" + activity.getUser() + "]");
			((TextView)layout.findViewById(R.id.date)).setText(activity.getDate());
			((TextView)layout.findViewById(R.id.completed)).setText(activity.getDateCompleted());
			((TextView)layout.findViewById(R.id.notes)).setText(activity.getNote());
			// These rows are not tappable, so the arrow from the shared row layout is removed;
			// GONE also frees the space it took.
			layout.findViewById(R.id.arrow).setVisibility(View.GONE);

			// Rows are striped by their count: rows 0, 2 and 4 stay transparent, while rows 1, 3
			// and 5 get 0x10000000, which is ARGB black at alpha 16 of 255.
			if (cnt % 2 == 0)
			{
				layout.setBackgroundColor(0);
			}
			else
			{
				layout.setBackgroundColor(0x10000000);
			}

			listDetail.addView(layout);
			cnt++;
		}

        fieldOfficerCore.setColors();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home, the action bar up arrow, just finishes this activity; any other item returns false
		// so default handling applies.
		case android.R.id.home:
			this.finish();
			return true;
		}
		return false;
	}	
}
