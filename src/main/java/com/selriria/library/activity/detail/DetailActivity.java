package com.selriria.library.activity.detail;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.DetailActivityCore;
import com.selriria.library.fragment.dialog.Progress;
import com.selriria.library.utility.SubmitResponder;

/**
 * Base of the detail screens: a thin host around DetailActivityCore, which reads the current
 * detail of the working report type and handles its menu, values and upload.
 */
public abstract class DetailActivity extends AppCompatActivity implements DetailActivityCoreHolder, SubmitResponder, Progress.ProgressDialogListener {

	protected DetailActivityCore core;
	private boolean coreResumed = false;

	/**
	 * @param layoutId layout to show, or -1 when the screen sets its own content
	 */
	protected void onCreate(Bundle savedInstanceState, int layoutId) {
		super.onCreate(savedInstanceState);
		core = new DetailActivityCore(this);
		// The core is created even when wasKilled reports true, so getCore never returns null
		// after this; it then has no detail and hasDetail is false.
		if (!((AppOrderApplication) getApplication()).wasKilled(this)) {
			core.onCreate(layoutId);
		}
	}

	@Override
	public DetailActivityCore getCore() {
		return core;
	}

	/**
	 * False when the process was killed: the core then has no detail to show.
	 */
	protected boolean hasDetail() {
		return core != null && core.getDetail() != null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasDetail()) {
			core.onResume();
			// Remembered so that onPause undoes only a resume that actually happened.
			coreResumed = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// core.onPause unregisters the upload receiver that core.onResume registered
		if (coreResumed) {
			coreResumed = false;
			core.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (hasDetail()) {
			// Only a detail that was shown has activity data to release.
			core.getDetail().releaseActivityData();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!hasDetail()) {
			return super.onCreateOptionsMenu(menu);
		}
		return core.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (hasDetail() && core.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are passed on even without a detail; the core decides what to do with them.
		if (core != null) {
			core.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The upload goes on in the background (Continue on the upload dialog, or others queued before
	 * it): the form closes as after "Upload Complete".
	 */
	@Override
	public void proceed(String fileName) {
		core.setWaitingOnUpload(false);
		// The caller gets RESULT_FIRST_USER, not RESULT_OK or RESULT_CANCELED.
		setResult(RESULT_FIRST_USER);
		finish();
	}

	@Override
	public void onCancelProgressDialog(int id) {
		// Cancelling the progress dialog counts as Continue: the form closes and nothing here
		// stops the upload.
		proceed(null);
	}

	@Override
	public void onBackPressed() {
		AppOrderApplication application = (AppOrderApplication) getApplication();
		// The detail may take over back; the second argument is true when the working type has a
		// report. Without a detail, back closes the screen.
		if (!hasDetail() || !core.getDetail().interceptBackButton(this, application.getWorkingReportType().getReport() != null)) {
			super.onBackPressed();
		}
	}
}
