/*
 * Shows every detail of the working report as review rows and checks the report's required fields
 * before a submit is let through. The rows are rebuilt on each resume, so edits made on the step
 * screens appear when the user returns here.
 */
package com.selriria.library.activity.detail;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.detail.DetailTypeWrapper;

/**
 * Last step of a wizard: the whole working report as review rows, with submit. The current detail
 * is a bare detail.Review, so the report itself is checked here before the core submits.
 */
public class Review extends DetailActivity {

	private LinearLayout listDetail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, R.layout.list_detail);
		listDetail = (LinearLayout) findViewById(R.id.listDetail);
	}

	@Override
	protected void onResume() {
		if (hasDetail() && listDetail != null) {
			showReview();
		}
		super.onResume();
	}

	private void showReview() {
		AppOrderApplication application = (AppOrderApplication) getApplication();
		listDetail.removeAllViews();
		int count = 0;
		for (DetailTypeWrapper dtw : application.getWorkingReportType().getDetails().getDetails()) {
			for (View v : dtw.getReview(this)) {
				// Rows are shaded per detail, not per view, so all views of one detail share a
				// shade: details 0, 1 and 2 get none, faint and none.
				v.setBackgroundColor(count % 2 == 0 ? 0 : 0x10000000);
				listDetail.addView(v);
			}
			count++;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.create_report, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.submit && hasDetail()) {
			DetailTypeWrapper report = ((AppOrderApplication) getApplication()).getWorkingReportType().getDetails();
			String reason = report.required(this);
			// A missing required field shows the alert and consumes the item, so the superclass
			// never handles this submit.
			if (reason != null) {
				report.requiredMissingAlert(this, reason);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
