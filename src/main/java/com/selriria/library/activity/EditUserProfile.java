/*
 * Shows the user's name, email and phone for editing, then saves the changes on a background
 * thread and sends them through UserProfileParser.updateUser. onCreate loads the stored profile
 * into the three fields, or starts from an empty UserProfile when none is found. Both the save
 * menu item and the Retry button of the failure dialog call saveProfile. saveProfile copies the
 * field text into the shared userProfile field, passes it to Parser.saveXml, then tries updateUser
 * with one or two sets of credentials. On success it shows a toast and finishes; on failure it
 * hides the spinner and offers a retry.
 */
package com.selriria.library.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.fragment.dialog.AlertCancelAccept;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.UserProfileParser;

public class EditUserProfile extends AppCompatActivity implements AlertCancelAccept.AlertCancelAcceptListener {
    
    private static final String TAG = EditUserProfile.class.toString();

    /**
     * Dialog id for the save-failure dialog; the accept callback ignores the id it receives, so
     * any accept runs the save again.
     */
    private static final int DIALOG_SAVE_FAILED = 1;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppOrderApplication app = (AppOrderApplication)getApplication();
        FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
        // When wasKilled is true the method returns before any layout is set, so userProfile keeps
        // its initial null.
        if (app.wasKilled(this)) {
            return;
        }
        setContentView(R.layout.user_profile);
        getSupportActionBar().setTitle("User Profile");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fieldOfficerCore.setColors(false);
        // The loaded profile may be null, which the branch below handles.
        userProfile = new UserProfileParser().getUserProfile(this);
        Log.d(TAG, "onCreate: userProfile: " + (userProfile != null ? userProfile.toXML() : null));
        if (userProfile != null) {
            ((TextView) findViewById(R.id.nameValue)).setText(userProfile.getName());
            ((TextView) findViewById(R.id.emailValue)).setText(userProfile.getEmail());
            ((TextView) findViewById(R.id.phoneValue)).setText(userProfile.getPhone());
        } else {
            // With nothing stored, an empty profile gives saveProfile an object to fill in.
            userProfile = new UserProfile();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, including ids that match neither branch; Up finishes without
        // saving, so unsaved edits are dropped.
        int itemId = item.getItemId();
        if (itemId == R.id.save) {
            saveProfile();
        } else if (itemId == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Set in onCreate on the UI thread and then changed by the save thread.
     */
    UserProfile userProfile = null;
    
    private void saveProfile() {
        final AppOrderApplication app = (AppOrderApplication) getApplication();
        // The spinner is shown before the thread starts and is hidden again only on the failure
        // path, because success finishes the activity.
        findViewById(R.id.spinner).setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                userProfile.setName(((TextView) findViewById(R.id.nameValue)).getText().toString());
                userProfile.setEmail(((TextView) findViewById(R.id.emailValue)).getText().toString());
                userProfile.setPhone(((TextView) findViewById(R.id.phoneValue)).getText().toString());
                // This call comes before any updateUser call, so it runs whatever the server
                // result turns out to be.
                Parser.saveXml(EditUserProfile.this, userProfile);
                final AppOrderApplication app = (AppOrderApplication) getApplicationContext();
                String errorMessage;
                // A profile with no id of its own is sent with the login user and password from
                // the app's startup data.
                if (userProfile.getId() == null) {
                    UserProfileParser userProfileParser = new UserProfileParser();
                    errorMessage = userProfileParser.updateUser(
                        app.getStartupData().getUser(),
                        app.getStartupData().getPassword(),
                        EditUserProfile.this,
                        userProfile
                    );
                } else {
                    UserProfileParser userProfileParser = new UserProfileParser();
                    // A profile that has an id is tried first with its own id and password; a null
                    // result counts as success further down.
                    errorMessage = userProfileParser.updateUser(
                        userProfile.getId(),
                        userProfile.getPassWord(),
                        EditUserProfile.this,
                        userProfile
                    );
                    if (errorMessage != null) {
                        // The startup credentials are retried only if the first attempt fails and
                        // the profile id differs from the logged-in user; for example, id "a1"
                        // with user "b2" retries, while matching ids keep the first error.
                        if (!userProfile.getId().equals(app.getStartupData().getUser())) {
                            UserProfileParser userProfileParser1 = new UserProfileParser();
                            errorMessage = userProfileParser1.updateUser(
                                app.getStartupData().getUser(),
                                app.getStartupData().getPassword(),
                                EditUserProfile.this,
                                userProfile
                            );
                        }
                    }
                }
                if (errorMessage == null) {
                    // The toast is posted to the UI thread because run() executes on the worker
                    // thread; it uses the application context, so it does not depend on this
                    // activity staying open.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(app, "Profile updated successfully", Toast.LENGTH_LONG).show();
                        }
                    });
                    EditUserProfile.this.finish();
                } else {
                    // Copied into a final local because errorMessage is assigned more than once
                    // and so cannot be captured by the Runnable.
                    final String failureMessage = errorMessage;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           findViewById(R.id.spinner).setVisibility(View.GONE);
                           DialogUtility.showAlertCancelAccept(
                               EditUserProfile.this, "Save Failed", failureMessage, "Retry", DIALOG_SAVE_FAILED
                           );
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void onAcceptAlertCancelAccept(int dialogId) {
        // Retry repeats the whole save: it re-reads the fields and shows the spinner again.
        saveProfile();
    }

    @Override
    public void onCancelAlertCancelAccept(int dialogId) {
    }
}
