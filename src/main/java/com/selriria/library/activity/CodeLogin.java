/*
 * Logs a user in with a single code and restores an earlier session when one is saved. On create,
 * loggedIn.txt names the startup data to load from disk, and a stored user id that parses to a
 * non-negative integer skips the form. Otherwise a background thread sends the lowercased code; a
 * null reply shows the connectivity alert, "-1" shows the invalid-code alert, and any other id
 * builds StartupData and calls proceed. proceed stores the data in the application, saves it,
 * opens the home screen and starts LocationService.
 */
package com.selriria.library.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.StartupData;
import com.selriria.library.fragment.dialog.Progress;
import com.selriria.library.service.LocationService;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.Utilities;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.StartupDataParser;

import java.io.File;
import java.io.IOException;

public class CodeLogin extends AppCompatActivity implements Progress.ProgressDialogListener {
	private static final String TAG = CodeLogin.class.toString();
	/**
	 * Intent extra that login sets and onResume checks to decide whether this screen stays open.
	 */
	private static final String REASON = "reason";

	/**
	 * Created on the UI thread with the activity, so the alert runnables posted from the login
	 * thread run on the main thread.
	 */
	final Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle instance) {
		Log.d(TAG, "onCreate");
		super.onCreate(instance);
		AppOrderApplication a = (AppOrderApplication) getApplication();

		setContentView(R.layout.code_login);

		EditText passwordEditText = (EditText) findViewById(R.id.password);
		passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's send action logs in as the button does; returning true consumes
				// every editor action, send or not.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					DialogUtility.showProgressDialog(CodeLogin.this, "", "Logging in...", "Cancel", 0);
					loginTask();
				}
				return true;
			}
		});

		Button loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogUtility.showProgressDialog(CodeLogin.this, "", "Logging in...", "Cancel", 0);
				loginTask();
			}
		});

		StartupData sd = getStartupData();
		
		if (sd == null) {
			return;
		}
		Log.d(TAG, "user:" + sd.getUser());
		// Stays -1 when the user is null or not a number, so the form remains shown; "0" and any
		// larger id proceed at once.
		int userId = -1;
		try {
			userId = Integer.parseInt(sd.getUser());
		} catch (Exception ee) {
		}
		if (sd.getUser() != null && userId > -1) {
			proceed(sd);
		}
	}

	private StartupData getStartupData() {
		// The file holds the name handed to getStartupDataFromDisk, which is what saveLoggedInUser
		// writes there.
		File f = new File(getFilesDir(), "loggedIn.txt");
		if (!f.exists()) {
			return null;
		}
		
		String username;
		try {
			username = Utilities.readFile(f.getPath());
		} catch (IOException e) {
			return null;
		}
		
		StartupDataParser sp = new StartupDataParser();
		return sp.getStartupDataFromDisk(this, username);
	}
	
	private void saveLoggedInUser(StartupData sd) {
		File f = new File(getFilesDir(), "loggedIn.txt");
		Utilities.writeStringToFile(f, sd.fileName());
	}
	
	private void proceed(StartupData sd) {
		((AppOrderApplication) getApplication()).setStartupData(sd);
		Parser.saveXml(this, sd);
		Intent i = new Intent(this, Utilities.getHomeClass(this));
		// Clears any activities above an existing home screen in the task and reuses it when it is
		// already on top.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
		/*
		 * initiate background location job
		 */
		startService(new Intent(this, LocationService.class));
	}

	private void loginTask() {
		Thread t = new Thread() {
			@Override
			public void run() {
				// Read on the worker thread and lowercased, so the code is matched without regard
				// to case.
				String username = ((EditText) findViewById(R.id.password)).getText().toString().toLowerCase();
				// The same code is passed as both arguments.
				String userId = new StartupDataParser().getUserId(CodeLogin.this, username, username);

				// The dialog is hidden before the reply is checked, so it closes on all three
				// outcomes.
				DialogUtility.hideProgressDialog(CodeLogin.this);
				if (userId == null) {
					mHandler.post(mTimedout);
					return;
				}
				if (userId.equals("-1")) {
					mHandler.post(mBadLogin);
					return;
				}
				String userDescription = new StartupDataParser().getUserDescription(CodeLogin.this, userId);
				StartupData sd = new StartupData();
				sd.setUser(userId);
				sd.setUsername(username);
				sd.setUserDescription(userDescription);
				// On this path proceed runs on the worker thread, while the session-restore path
				// in onCreate runs it on the UI thread.
				proceed(sd);
			}
		};
		t.start();
	}

	/*
	 * error handler runnables
	 */
	protected Runnable mBadLogin = new Runnable() {
		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(CodeLogin.this);
			builder.setMessage("Invalid login code.").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int i) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};
	protected Runnable mTimedout = new Runnable() {
		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(CodeLogin.this);
			builder.setMessage("No internet connectivity.").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int i) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	public static void login(Activity activity) {
		Intent i = new Intent(activity, CodeLogin.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// onResume removes this extra on the first resume, so any later resume of the same intent
		// finishes the screen; an intent started without it finishes on its first resume.
		i.putExtra(REASON, "login");
		activity.startActivity(i);
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		if (getIntent().getStringExtra(REASON) == null) {
			finish();
			Log.d(Login.class.toString(), "Login activity finished");
		} else {
			getIntent().removeExtra(REASON);
		}
	}

	@Override
	public void onCancelProgressDialog(int arg0) {
	}
}
