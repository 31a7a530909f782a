/*
 * Extends Login with a registration form and replaces the layout that Login would build in
 * myOnCreate_. The form asks for an application code, which is required only when the user_app_id
 * string resource is "-1". It also asks for a username, a password typed twice, a name, an email
 * address, a phone number and a notify choice. valid() checks the fields in screen order and stops
 * at the first failure. registerTask() then sends everything on a worker thread. Error markers in
 * the response become an alert that focuses the offending field. On success it extracts an id and
 * calls configure1.
 */
package com.selriria.library.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.selriria.AppOrder.R;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.xml.StartupDataParser;

public class Register2 extends Login {
    private static final String TAG = Register.class.toString();

    /**
     * Holds the application code typed in the form, read back when an invalid-code message is
     * built.
     */
    String code;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void myOnCreate() {
        final Register2 self= this;
        // The layout work is posted to the UI thread, so it runs correctly even when myOnCreate is
        // called from another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                self.myOnCreate_();
            }
        });
    }

    @Override
    protected void myOnCreate_() {
        setContentView(R.layout.register2);

        Button next= findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (valid()) {
                    registerTask();
                }
            }
        });

        // When the resource is anything other than "-1" the code field and its label are hidden,
        // matching valid(), which skips the code check in that case.
        if (!getString(R.string.user_app_id).equals("-1")) {
            findViewById(R.id.code_txt).setVisibility(View.GONE);
            findViewById(R.id.code).setVisibility(View.GONE);
        }
    }

    private boolean valid() {
        EditText code= findViewById(R.id.code);
        String strCode= code.getText().toString();
        if ((getString(R.string.user_app_id).equals("-1")) && (strCode == null || strCode.trim().equals(""))) {
            alert("Application code is required.");
            code.requestFocus();
            return false;
        }

        EditText username= findViewById(R.id.username);
        String strUsername= username.getText().toString();
        if (strUsername == null || strUsername.trim().equals("")) {
            alert("Username is required.");
            username.requestFocus();
            return false;
        }

        EditText password= findViewById(R.id.password);
        String strPassword= password.getText().toString();
        if (strPassword == null || strPassword.trim().equals("")) {
            alert("Password is required.");
            password.requestFocus();
            return false;
        }

        EditText password2= findViewById(R.id.password2);
        String strPassword2= password2.getText().toString();
        // The comparison is exact and untrimmed, so "abc " and "abc" count as different passwords.
        if (strPassword2 == null || !strPassword2.equals(strPassword)) {
            alert("Password does not match.");
            password2.requestFocus();
            return false;
        }

        EditText name= findViewById(R.id.name);
        String strName= name.getText().toString();
        if (strName == null || strName.trim().equals("")) {
            alert("Name is required.");
            name.requestFocus();
            return false;
        }

        EditText emailAddress= findViewById(R.id.email_address);
        String strEmailAddress= emailAddress.getText().toString();
        if (strEmailAddress == null || strEmailAddress.trim().equals("")) {
            alert("Email address is required.");
            emailAddress.requestFocus();
            return false;
        }

        // The same rule as Register: "@" must appear and no space is allowed, so "a b@c" fails.
        if (!strEmailAddress.contains("@") || strEmailAddress.contains(" ")) {
            alert("Invalid email address");
            emailAddress.requestFocus();
            return false;
        }

        return true;
    }

    private void registerTask() {
        DialogUtility.showProgressDialog(this, "Register", "Registering new user", "Cancel");
        Thread thread = new Thread() {
            @Override
            public void run() {
                // This runs off the UI thread and stores code, username and password in fields,
                // which the error messages below and the saved user read.
                code = ((EditText) findViewById(R.id.code)).getText().toString();
                username = ((EditText) findViewById(R.id.username)).getText().toString();
                password = ((EditText) findViewById(R.id.password)).getText().toString();
                final String name = ((EditText) findViewById(R.id.name)).getText().toString();
                final String emailAddress = ((EditText) findViewById(R.id.email_address)).getText().toString();
                final String phoneNumber = ((EditText) findViewById(R.id.phone_number)).getText().toString();
                final boolean notify = ((CheckBox) findViewById(R.id.notify)).isChecked();

                final StartupDataParser startupDataParser = new StartupDataParser();

                // Blocks this worker thread until the server answers; a null result is treated as
                // no connectivity.
                String response = startupDataParser.register2(Register2.this, code, username, password, name, emailAddress, phoneNumber, notify);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtility.hideProgressDialog(Register2.this);
                    }
                });

                String errorMessage= null;
                int focusId= 0;
                // The order matters: invalidCode is checked before nameInUse, and anything without
                // "<success>" is a generic failure. A focusId of 0 means there is no field to
                // focus.
                if (response == null) {
                    errorMessage= "No connectivity.";
                }
                else if (response.contains("<invalidCode/>")) {
                    focusId= R.id.code;
                    errorMessage= "Application code \"" + code + "\" is invalid.";
                }
                else if (response.contains("<nameInUse/>")) {
                    focusId= R.id.username;
                    errorMessage= "Username \"" + username + "\" is already taken.";
                }
                else if (!response.contains("<success>")) {
                    errorMessage= "Registration failed.";
                }
                else {
                    // Drops the 9 characters of "<success>" at the start and the 10 of
                    // "</success>" at the end, so "<success>42</success>" gives id "42".
                    id= response.substring(9, response.length() - 10);
                    Log.i(TAG, id);
                    // configure1 runs on this worker thread; no error alert is raised on this
                    // path.
                    configure1(Register2.this);
                }

                if (errorMessage != null) {
                    final String message= errorMessage;
                    final int focus= focusId;
                    // The focus change and the alert are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Connectivity and generic failures leave focus unchanged, since focus
                            // is 0 for them.
                            if (focus != 0) findViewById(focus).requestFocus();
                            alert(message);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    private void alert(String message) {
        AlertDialog.Builder alt= new AlertDialog.Builder(this);
        alt.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert= alt.create();
        alert.show();
    }
}
