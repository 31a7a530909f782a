/*
 * Edits the working report's current task: it shows the task name and any earlier note, collects a
 * due date, an optional completion date and time estimate, an assignee, notify flags, a new note
 * and photos, then builds task XML and passes it to the application's upload. Dates come back from
 * the calendar screen through onActivityResult, matched by request code. The assignee spinner is
 * filled by populate, either directly or from a background thread when the users list is null.
 * After submit, a receiver registered between onResume and onPause waits for the upload-complete
 * broadcast and acts only while waitingOnUpload is set.
 */
package com.selriria.library.activity;

import android.app.Activity;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.activity.detail.DetailPhotos;
import com.selriria.library.detail.Photos;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.UploadTask;
import com.selriria.library.domain.User;
import com.selriria.library.fragment.dialog.Progress;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.SubmitResponder;
import com.selriria.library.utility.Utilities;
import com.jasonkostempski.android.calendar.CalendarActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PerformTask extends AppCompatActivity implements SubmitResponder, Progress.ProgressDialogListener {
	private static final String TAG = PerformTask.class.toString();
	static final int SET_DUE_DATE = 0;
	static final int SET_COMPLETED_DATE = 1;
	private String dueDate;
	private String completedDate;
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	/**
	 * Set from the return value of application.upload in enter and cleared when the user picks
	 * Continue on the progress dialog; while false the receiver ignores every broadcast.
	 */
	private boolean waitingOnUpload = false;
	private boolean takingPhotos = false;
	/**
	 * Checked by the background user load so that a canceled screen neither populates nor hides
	 * the dialog.
	 */
	private boolean canceled = false;
	/**
	 * Created on the first camera press and reused after that; passed to the upload as is, so it
	 * stays null when no photo was taken.
	 */
	private Photos photos = null;

	private BroadcastReceiver mUploadCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive with no submit pending, or after the user chose to upload in
			// the background, leave the screen alone.
			if (!waitingOnUpload) {
				return;
			}
			String response = intent.getStringExtra("response");
			Log.i(TAG, "got intent " + response);

            // A null response keeps the screen open with a toast, so the user can submit again.
            if (response == null) {
                Toast.makeText(PerformTask.this, "Internet connectivity issue." + response,
                        Toast.LENGTH_LONG).show();
            } else {
 				// Only a response beginning with "<success" clears the report; any other non-null
 				// response still goes home but leaves the report in place.
 				if (response.startsWith("<success")) {
					AppOrderApplication application = (AppOrderApplication) getApplication();

					String reportStatus = Utilities.getAttribute("reportStatus", response);

					// The id is read from the report, so this must run before setReport(null).
					application.getWorkingReportType()
							.removeFullReport(application.getWorkingReportType().getReport().getId());
					application.getWorkingReportType().setReport(null);

					Log.d(TAG, reportStatus);
				}

				goHome();
			}
			DialogUtility.hideProgressDialog(PerformTask.this);
		}
	};

	private IntentFilter mUploadCompleteIntent = new IntentFilter("com.selriria.intent.UPLOAD_COMPLETE");

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		AppOrderApplication application = (AppOrderApplication) getApplication();

		// A true result ends onCreate before the layout is set.
		if (application.wasKilled(this))
			return;
		setContentView(R.layout.perform_task);

		fieldOfficerCore.styleActionBar("Edit Activity");

		// display task info

		TextView textView = ((TextView) findViewById(R.id.name));
		textView.setText(application.getWorkingReportType().getTask().getName());

		// Both a missing note and the literal text "null" hide the old-note view.
		if (application.getWorkingReportType().getTask().getNote() == null
            || application.getWorkingReportType().getTask().getNote().trim().equals("null")) {
			findViewById(R.id.old_note).setVisibility(View.GONE);
		} else {
			textView = ((TextView) findViewById(R.id.old_note));
			textView.setText(application.getWorkingReportType().getTask().getNote());
		}

		dueDate = application.getWorkingReportType().getTask().getDate();
		((Button) findViewById(R.id.pickDate)).setText(dueDate);
		((Button) findViewById(R.id.pickDate)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PerformTask.this, CalendarActivity.class);
				intent.putExtra("date", dueDate);
				startActivityForResult(intent, SET_DUE_DATE);
			}
		});

		// The completion date defaults to today, formatted with the same Utilities.SDF pattern the
		// calendar results use.
		completedDate = Utilities.SDF.format(Calendar.getInstance().getTime());
		((Button) findViewById(R.id.pickDateCompleted)).setText(completedDate);
		((Button) findViewById(R.id.pickDateCompleted)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PerformTask.this, CalendarActivity.class);
				intent.putExtra("date", completedDate);
				startActivityForResult(intent, SET_COMPLETED_DATE);
			}
		});

		final CheckBox checkBox = findViewById(R.id.completed);
		checkBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				findViewById(R.id.pickDateCompleted).setVisibility(
						((CheckBox) v).isChecked() ? View.VISIBLE : View.GONE);
				findViewById(R.id.time).setVisibility(
						((CheckBox) v).isChecked() ? View.VISIBLE : View.GONE);
			}
		});
		findViewById(R.id.pickDateCompleted).setVisibility(checkBox.isChecked() ? View.VISIBLE : View.GONE);
		findViewById(R.id.time).setVisibility(checkBox.isChecked() ? View.VISIBLE : View.GONE);

		findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppOrderApplication application = (AppOrderApplication) getApplication();
				// An existing Photos detail is kept; anything else is replaced by this screen's
				// photos, which is built from the "photo" detail type on first use.
				if (application.getWorkingReportType().getCurrent() == null
						|| !(application.getWorkingReportType().getCurrent() instanceof Photos)) {

					if (photos == null)
						photos = new Photos(application.getReportType().findDetailType("photo"));
					application.getWorkingReportType().setCurrent(photos);
				}

				Intent intent = new Intent(PerformTask.this, DetailPhotos.class);
				intent.putExtra("NOTE", application.getWorkingReportType().getTask().getName());
				startActivityForResult(intent, SET_COMPLETED_DATE);
			}
		});

		// Hours run 0 to 23 and minutes step by 15 (0, 15, 30, 45), so the estimate in enter
		// ranges from 0 to 1425 minutes.
		List<Integer> hours = new ArrayList<>();
		for (int i = 0; i < 24; i++) {
			hours.add(i);
		}

		Spinner spinner;
		ArrayAdapter<Integer> dataAdapter;

		spinner = findViewById(R.id.hoursSpinner);
		dataAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, hours);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);

		List<Integer> minutes = new ArrayList<>();
		for (int i = 0; i < 60; i += 15) {
			minutes.add(i);
		}

		spinner = findViewById(R.id.minutesSpinner);
		dataAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, minutes);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);

		// Starting with no current detail makes onResume show 0 photos until the camera screen is
		// used.
		application.getWorkingReportType().setCurrent(null);

		// populate users

		fieldOfficerCore.setColors();

		getData();
	}

	/**
	 * Fills the assignee spinner from the report type's users and preselects the one whose id
	 * equals the startup user; with no match the first entry stays selected.
	 */
	private void populate() {
		AppOrderApplication application = (AppOrderApplication) getApplication();
		ReportType reportType = application.getWorkingReportType().getReportType(this);
		Spinner spinner;
		ArrayAdapter<User> dataAdapter;
		spinner = findViewById(R.id.users);
		dataAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, reportType.getUsers().getUsers());
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);

		int cnt = 0;
		for (User user : reportType.getUsers().getUsers()) {
			if (user.getId().equals(application.getStartupData().getUser())) {
				spinner.setSelection(cnt);
				break;
			}
			cnt++;
		}
	}

	private void enter() {
		AppOrderApplication application = (AppOrderApplication) getApplication();
		ReportType reportType = application.getWorkingReportType().getReportType(this);
		Spinner spinner = findViewById(R.id.users);

		// The spinner position indexes the same list that populate gave the adapter, so both must
		// come from the same users list.
		User user = reportType.getUsers().getUsers().get(spinner.getSelectedItemPosition());

		CheckBox isCompleted = findViewById(R.id.completed);
		CheckBox emailNotify = findViewById(R.id.emailNotify);
		CheckBox textNotify = findViewById(R.id.textNotify);
		EditText note = findViewById(R.id.note);
		Spinner hours = findViewById(R.id.hoursSpinner);
		Spinner minutes = findViewById(R.id.minutesSpinner);

		// For example 1 hour and 45 minutes gives 1 * 60 + 45 = 105.
		Integer estimatedMinutes = (Integer) hours.getSelectedItem() * 60 + (Integer) minutes.getSelectedItem();

		String xml = Utilities.makeTaskXml(
				application.getWorkingReportType().getReport().getId(),
				application.getWorkingReportType().getTask().getId(),
				null,
				application.getStartupData().getUser(),
				user.getId(),
				null,
				dueDate,
				isCompleted.isChecked(),
				completedDate,
				note.getText().toString(),
				estimatedMinutes,
				application.getWorkingReportType().getStarted(),
				emailNotify.isChecked(),
				textNotify.isChecked());
		application.getWorkingReportType().setClose(false);

		// Whether to wait for the upload-complete broadcast comes from upload's result.
		waitingOnUpload = application.upload(this, new UploadTask(this, application,
				"task/xmlEdit", xml, photos));
	}

	/**
	 * On a success response it marks the report stale and clears the working dates; otherwise it
	 * shows a toast with the raw result. The screen closes either way.
	 */
	public void processResponse(String result) {
		if (result != null && result.startsWith("<success")) {
			AppOrderApplication application = (AppOrderApplication) getApplication();

			application.getWorkingReportType().getReport().setStale(true);

			application.getWorkingReportType().clearDates();

        } else {
            Toast.makeText(this, "No internet connectivity." + result, Toast.LENGTH_LONG).show();
        }

		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A canceled calendar leaves the current date unchanged.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
			case SET_DUE_DATE:
				dueDate = intent.getStringExtra("date");
				((Button) findViewById(R.id.pickDate)).setText(dueDate);
				break;
			case SET_COMPLETED_DATE:
				completedDate = intent.getStringExtra("date");
				((Button) findViewById(R.id.pickDateCompleted)).setText(completedDate);
				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so the receiver is live only while the screen
		// is in the foreground.
		unregisterReceiver(mUploadCompleteReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		AppOrderApplication application = (AppOrderApplication) getApplication();
		int cnt = 0;

		// The photo count comes from the current detail and is 0 whenever that detail is not a
		// Photos.
		if (application.getWorkingReportType().getCurrent() != null
			&& application.getWorkingReportType().getCurrent() instanceof Photos)
			cnt = ((Photos) application.getWorkingReportType().getCurrent()).getQtyPhotos();

		TextView textView = (TextView) findViewById(R.id.photos);
		textView.setText(String.format("%d photos", cnt));

		// Not exported, so broadcasts from other apps do not reach this receiver.
		ContextCompat.registerReceiver(this, mUploadCompleteReceiver, mUploadCompleteIntent,
				ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppOrderApplication application = (AppOrderApplication) getApplication();
		// Clears the shared current detail so that this screen's photos do not carry over to the
		// next screen.
		application.getWorkingReportType().setCurrent(null);
	}

	/**
	 * When the users list is null it shows a progress dialog and does the load on a new thread;
	 * otherwise it populates right away on the UI thread.
	 */
	private void getData() {

		final AppOrderApplication app = (AppOrderApplication) getApplication();

		ReportType reportType = app.getWorkingReportType().getReportType(this);
		app.getWorkingReportType().setCurrent(null);

		if (reportType.getUsers().getUsers() == null) {
			DialogUtility.showProgressDialog(this, "Uploading",
					"You may wait or press continue to upload in the background.", "Continue");

			new Thread() {
				public void run() {
					getData(app);

					if (canceled)
						return;

					DialogUtility.hideProgressDialog(PerformTask.this);
				}
			}.start();
		} else {
			populate();
		}
	}

	/**
	 * Spinner work must run on the UI thread, so populate is posted there unless the screen was
	 * canceled.
	 */
	private void getData(final AppOrderApplication app) {
		if (canceled)
			return;

		runOnUiThread(new Runnable() {
			public void run() {
				populate();
			}
		});
	}

	public static void start(Activity activity) {
		activity.startActivity(new Intent(activity, PerformTask.class));
	}

	/**
	 * CLEAR_TOP with SINGLE_TOP brings an existing home activity to the front and closes the
	 * activities above it, including this one.
	 */
	private void goHome() {
		Class<?> userClass = Utilities.getDefaultHomeClass(this);
		Intent intent = new Intent(this, userClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

    @Override
    public void onCancelProgressDialog(int id) {
        Toast.makeText(this, "Uploading in background..", Toast.LENGTH_SHORT).show();
        waitingOnUpload = false;
        finish();
    }

    @Override
    public void proceed(String fileName) {
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.create_report, menu);

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		// Submit builds and starts the upload, then still passes the item on to fieldOfficerCore
		// and returns its result.
		if (itemId == R.id.submit) {
			enter();
			return fieldOfficerCore.onOptionsItemSelected(item);
		}
		if (itemId == R.id.quit) {
			onBackPressed();
			return true;
		}
		return fieldOfficerCore.onOptionsItemSelected(item);
	}

}
