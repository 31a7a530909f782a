/*
 * Builds a task from the user's choices and sends it through the application's upload queue.
 * onCreate fills the task type and assignee spinners from the current report type and sets today's
 * date as due date; the calendar screen can change it. The submit menu item calls enter(), which
 * either finishes at once or sets waitingOnUpload and waits for the upload-complete broadcast. The
 * receiver is registered only between onResume and onPause. The receiver, the dialog's continue
 * button and the early path of enter() all end in done().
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
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.TaskType;
import com.selriria.library.domain.TaskTypes;
import com.selriria.library.domain.UploadTask;
import com.selriria.library.domain.User;
import com.selriria.library.fragment.dialog.Progress;
import com.selriria.library.utility.Utilities;
import com.jasonkostempski.android.calendar.CalendarActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Adds a task (activity) to the report being viewed: task type, assignee, due date and note, sent
 * like PerformTask's edit but without a task id. When done the screen returns an Intent with the
 * "submit" extra, which closes the report view so it is reloaded.
 */
public class AddTask extends AppCompatActivity implements Progress.ProgressDialogListener {
	private static final String TAG = AddTask.class.toString();
	static final int SET_DUE_DATE = 0;
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	private List<TaskType> taskTypes;
	private List<User> users;
	private String dueDate;
	/**
	 * True only while the upload started by enter() is the one this screen waits for; both the
	 * receiver and onCancelProgressDialog clear it, so a later broadcast is ignored.
	 */
	private boolean waitingOnUpload = false;

	private BroadcastReceiver mUploadCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Completion broadcasts for other uploads, or ones arriving after the user chose to
			// continue in the background, are dropped here.
			if (!waitingOnUpload) {
				return;
			}
			waitingOnUpload = false;
			String response = intent.getStringExtra("response");
			Log.i(TAG, "got intent " + response);
			// A null response is reported as a connectivity problem; a response that is neither
			// null nor a success still finishes the screen, with no message.
			if (response == null) {
				Toast.makeText(AddTask.this, "Internet connectivity issue.", Toast.LENGTH_LONG).show();
			} else if (response.startsWith("<success")) {
				// On success the viewed report is marked stale and the working type's dates
				// cleared, so the task list is reloaded when the report screen shows again.
				AppOrderApplication application = (AppOrderApplication) getApplication();
				application.getWorkingReportType().getReport().setStale(true);
				application.getWorkingReportType().clearDates();
			}
			done();
		}
	};

	/**
	 * fieldOnly limits the choice to field task types.
	 */
	public static void start(Activity activity, boolean fieldOnly, int requestCode) {
		Intent intent = new Intent(activity, AddTask.class);
		intent.putExtra("fieldOnly", fieldOnly);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppOrderApplication application = (AppOrderApplication) getApplication();
		// After a process restart wasKilled has already launched the start flow and finished this
		// activity, so nothing below may run.
		if (application.wasKilled(this))
			return;
		setContentView(R.layout.add_task);
		fieldOfficerCore.styleActionBar("Add Activity");

		// The task types come from the full type of the current working report type.
		TaskTypes types = application.getReportType().getTaskTypes();
		// The fieldOnly extra defaults to false, giving every task type.
		taskTypes = getIntent().getBooleanExtra("fieldOnly", false) ? types.getFieldTaskTypes() : types.getTaskTypes();
		setSpinner(R.id.taskTypes, taskTypes);

		ReportType reportType = application.getWorkingReportType().getReportType(this);
		// A type without users gives an empty list, so the assignee spinner is empty and enter()
		// refuses to send.
		users = reportType.getUsers() == null || reportType.getUsers().getUsers() == null
				? new ArrayList<User>() : reportType.getUsers().getUsers();
		setSpinner(R.id.users, users);
		// The signed-in user is preselected as assignee.
		for (int i = 0; i < users.size(); i++) {
			if (users.get(i).getId().equals(application.getStartupData().getUser())) {
				((Spinner) findViewById(R.id.users)).setSelection(i);
				break;
			}
		}

		// The default due date is today, in the format of Utilities.SDF; the calendar screen
		// receives and returns it in the "date" extra.
		dueDate = Utilities.SDF.format(Calendar.getInstance().getTime());
		((Button) findViewById(R.id.pickDate)).setText(dueDate);
		findViewById(R.id.pickDate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddTask.this, CalendarActivity.class);
				intent.putExtra("date", dueDate);
				startActivityForResult(intent, SET_DUE_DATE);
			}
		});
		fieldOfficerCore.setColors();
	}

	/**
	 * ArrayAdapter shows each item through its toString().
	 */
	private <T> void setSpinner(int id, List<T> items) {
		ArrayAdapter<T> adapter = new ArrayAdapter<T>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) findViewById(id)).setAdapter(adapter);
	}

	private void enter() {
		AppOrderApplication application = (AppOrderApplication) getApplication();
		TaskType taskType = (TaskType) ((Spinner) findViewById(R.id.taskTypes)).getSelectedItem();
		User user = (User) ((Spinner) findViewById(R.id.users)).getSelectedItem();
		// A spinner with no items returns null as its selection, which is caught here.
		if (taskType == null || user == null) {
			Toast.makeText(this, "Choose an activity type and a user.", Toast.LENGTH_SHORT).show();
			return;
		}
		// Built from the working report's id, the chosen task type and assignee, the signed-in
		// user, dueDate, the note, the working type's start value and the two notify check boxes;
		// the other arguments are null or false.
		String xml = Utilities.makeTaskXml(
				application.getWorkingReportType().getReport().getId(),
				null,
				taskType.getId(),
				application.getStartupData().getUser(),
				user.getId(),
				null,
				dueDate,
				false,
				null,
				((EditText) findViewById(R.id.note)).getText().toString(),
				null,
				application.getWorkingReportType().getStarted(),
				((CheckBox) findViewById(R.id.emailNotify)).isChecked(),
				((CheckBox) findViewById(R.id.textNotify)).isChecked());

		// upload() returns true only when this is the sole queued upload, so the screen must wait
		// for the broadcast; otherwise it goes on in the background and the screen closes now.
		waitingOnUpload = application.upload(this, new UploadTask(this, application, "task/xmlEdit", xml, null));
		if (!waitingOnUpload) {
			done();
		}
	}

	/**
	 * The "submit" extra with RESULT_OK tells the caller to close the report view so that it is
	 * reloaded.
	 */
	private void done() {
		Intent intent = new Intent();
		intent.putExtra("submit", "true");
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == SET_DUE_DATE && resultCode == RESULT_OK) {
			dueDate = intent.getStringExtra("date");
			((Button) findViewById(R.id.pickDate)).setText(dueDate);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mUploadCompleteReceiver, new IntentFilter("com.selriria.intent.UPLOAD_COMPLETE"));
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(mUploadCompleteReceiver);
	}

	@Override
	public void onCancelProgressDialog(int id) {
		Toast.makeText(this, "Uploading in background..", Toast.LENGTH_SHORT).show();
		// Clearing the flag makes the receiver ignore this upload's later completion.
		waitingOnUpload = false;
		done();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.create_report, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Home and quit finish without setResult, so the caller gets RESULT_CANCELED and no
		// "submit" extra.
		if (itemId == android.R.id.home || itemId == R.id.quit) {
			finish();
			return true;
		}
		if (itemId == R.id.submit) {
			enter();
			return true;
		}
		return false;
	}
}
