/*
 * Login screen built on Startup. It shows a username and password form unless a saved user exists
 * or IGNORE_SAVED_USER is set. Credentials are checked on a worker thread; on success the screen
 * records the logged-in user and moves on to configuration. loginTask asks StartupDataParser for a
 * user id: null is treated as a connectivity failure, "-1" as bad credentials, and anything else
 * as success. On a first login, a missing phone-state permission triggers a request whose grant
 * recreates the activity; otherwise configure1 runs. proceedStep2 starts the location and download
 * services and opens the home class in a fresh task.
 */
package com.selriria.library.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selriria.AppOrder.R;
import com.selriria.library.domain.StartupData;
import com.selriria.library.service.DownloadService;
import com.selriria.library.service.LocationService;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.Utilities;
import com.selriria.library.xml.StartupDataParser;

import java.io.File;

public class Login extends Startup {

    private static final String TAG = Login.class.toString();
    public static final String STARTUP = "STARTUP";
    public static final String REASON = "reason";
    private static final int PERMISSION_RESULT_LOGIN = 1;

    /**
     * A Handler created with no arguments binds to the thread that builds the activity, the main
     * thread, so posts from the login thread run on the UI.
     */
    protected final Handler mHandler = new Handler();

    /**
     * Written by the login thread and later copied into startupData by setUserNameAndPassword.
     */
    String username="", password="";
    
    /**
     * Not cancelable, so the user has to press Ok; the Ok handler only lets the dialog close.
     */
    protected Runnable mBadLogin = new Runnable() {
        public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
            builder.setMessage("Invalid user name or password.")
            .setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    };
    
    final Runnable mShowLoggingInDialog = new Runnable() {
        public void run() {
            DialogUtility.showProgressDialog(
                    Login.this, "Log In", "Logging in..", "Cancel");
        }
    };

    protected final Runnable mHideLoggingInDialog = new Runnable() {
        public void run() {
            DialogUtility.hideProgressDialog(Login.this);
        }
    };

    @Override 
    protected void myOnCreate() {
        // runOnUiThread runs at once when already on the UI thread and queues otherwise, so the
        // view setup always happens on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myOnCreate_();
            }
        });
    }

    protected void myOnCreate_() {
        Log.d(TAG, "Setting content view for Login...");
        // The form is shown when the extra asks to ignore the saved user or when no saved user
        // exists; otherwise no content view is set here.
        if (getIntent().getBooleanExtra("IGNORE_SAVED_USER", false) ||!haveSavedUser()) {
            setContentView(R.layout.login);
            ((EditText)findViewById(R.id.password)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Only the send action starts a login; other actions do nothing.
                    switch(actionId) {
                        // Every editor action is consumed because this listener always returns
                        // true.
                        case EditorInfo.IME_ACTION_SEND: loginTask();
                    }
                    return true;
                }
                
            });
            findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginTask();
                }
            });
            Button btn_reg = (Button) findViewById(R.id.register_button);
            // The register button may be absent from the layout, hence the null check.
            if( btn_reg != null ) {
                btn_reg.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent myIntent = new Intent(Login.this, Register.class);
                        Login.this.startActivity(myIntent);
                    }
                });
            }
            Button btn_reg2 = (Button) findViewById(R.id.register2_button);
            // Self-registration is shown only when the resource text is exactly "true".
            if (getString(R.string.self_registration).equals("true")) {
                btn_reg2.setVisibility(View.VISIBLE);
            }
            if( btn_reg2 != null) {
                btn_reg2.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent myIntent = new Intent(Login.this, Register2.class);
                        myIntent.putExtra("register", "true");
                        Login.this.startActivity(myIntent);
                    }
                });
            }
            Log.i(TAG, "login help: " + getString(R.string.login_help));
            // The help button appears only when the login_help resource is non-empty.
            if (!getString(R.string.login_help).equals("")) {
                final ImageButton infoButton = (ImageButton) findViewById(R.id.info_button);
                infoButton.setVisibility(View.VISIBLE);
                infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtility.showAlertOk(
                            Login.this, "Help", getString(R.string.login_help), -1, false
                        );
                    }
                });
            }
            findViewById(R.id.forgot).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The path is appended directly to the app_order_url resource, so that base
                    // must end with a slash.
                    Web.showWebPage(Login.this, String.format(
                        "%spendingUser/forgot_password", getString(R.string.app_order_url)
                    ), "back");
                }
            });
        }
        else {
            Log.d(TAG, "returning...");
        }
    }
    
    @Override
    protected void proceedStep2() {
        // The services start before the home screen opens; NEW_TASK together with CLEAR_TASK puts
        // home in a fresh task, so Back cannot return to this screen.
        startService(new Intent(this, LocationService.class));
        startService(new Intent(this, DownloadService.class));
        Intent intent = new Intent(this, Utilities.getHomeClass(this));
        intent.putExtra(STARTUP, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        this.finish();
    }
    
    private void loginTask() {
        Log.d(TAG, "Logging In; Need permission First");
        // The progress dialog is posted before the thread starts, and each exit branch below posts
        // a hide.
        mHandler.post(mShowLoggingInDialog);
        new Thread() {
            public void run() {
                username = ((EditText)findViewById(R.id.username)).getText().toString();
                String prefix = getString(R.string.username_prefix);
                // A non-blank prefix is joined with a colon, so prefix "ab" and user "u1" give
                // "ab:u1"; a null or blank prefix leaves the name as typed.
                if (prefix != null && !prefix.trim().equals("")) {
                    username = prefix + ":" + username;
                }
                password = ((EditText)findViewById(R.id.password)).getText().toString();
                Log.d(TAG, String.format("logging in as %s", username));
                id = new StartupDataParser().getUserId(Login.this, username, password);
                Log.d(TAG, "User Id is " + id);
                if (id == null) {
                    Log.d(TAG, "Couldn't get user id");
                    mHandler.post(mHideLoggingInDialog);
                    // A null id is taken as a failure to reach the server; the progress dialog is
                    // hidden first.
                    showNoConnectivityDialog();
                }
                else if (id.equals("-1")) {
                    Log.d(TAG, "Bad credentials");
                    mHandler.post(mHideLoggingInDialog);
                    // Both Runnables go through the same Handler, so the progress dialog is hidden
                    // before the error dialog appears.
                    mHandler.post(mBadLogin);
                }
                else {
                    Log.d(TAG, "Moving on");
                    // Records the startup data file name for this id in loggedIn.txt before any
                    // configuration begins.
                    Utilities.writeStringToFile(new File(getFilesDir(), "loggedIn.txt"), StartupData.fileName(id));
    
                    if (!haveSavedUser()) {
                        // Only READ_PHONE_STATE is checked, but the request below asks for
                        // location and camera as well.
                        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED) {
                            Log.d(TAG, "Don't have permission, requesting it");
    
                            ActivityCompat.requestPermissions(
                                Login.this,
                                new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA},
                                PERMISSION_RESULT_LOGIN
                            );
                        }
                        else {
                            Log.d(TAG, "Have permission; configuring");
                            configure1(Login.this);
                        }
                    }
                    else {
                        Log.d(TAG, "Saved user; haveSavedUser carries on with it");
                    }
                }
            }
        }.start();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
          case PERMISSION_RESULT_LOGIN:
            // Only the first result is checked, which matches READ_PHONE_STATE as the first
            // permission requested; a grant recreates the activity instead of calling configure1
            // directly.
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Log.d(TAG, "Permission granted, configuring");
                recreate();
            } else {
                Log.d(TAG, "Permission denied, not configuring");
                showPermissionExplanation();
            }
        }
    }

    public static void login(Activity activity) {
        Intent intent = new Intent(activity, Login.class);
        // CLEAR_TOP brings an existing Login to the top and finishes any activities above it; the
        // reason extra marks the start as "login".
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(REASON, "login");
        activity.startActivity(intent);
    }

    /**
     * Relies on loginTask having filled username and password first; until then both are empty
     * strings.
     */
    protected void setUserNameAndPassword() {
        startupData.setUsername(username);
        startupData.setPassword(password);
    }
    
    @Override
    protected void downloadSyncData() {
        // Overrides the Startup step with nothing, so no sync data is downloaded during login.
        return;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");
    }
}
