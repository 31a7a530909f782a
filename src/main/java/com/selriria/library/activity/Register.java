/*
 * Collects an email and password, checks them locally, then sends a registration request on a
 * worker thread behind a progress dialog. The response text decides the outcome. A missing
 * response, a name-in-use marker or no success marker each raise an alert; success shows a message
 * that the registration link was emailed and closes the screen when the user taps Ok.
 */
package com.selriria.library.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.xml.StartupDataParser;

public class Register extends AppCompatActivity {
    private static final String TAG = Register.class.toString();

    /**
     * Set by the worker thread from the username field and read afterwards by the name-taken alert
     * and by enterCode's message.
     */
    String emailAddress = "";
    String code;
    private FieldOfficerCore fieldOfficerCore= new FieldOfficerCore(this);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        Button back= findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Button next= findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A request is sent only when every field check passes; otherwise valid has
                // already shown an alert.
                if (valid()) {
                    registerTask1();
                }
            }
        });
    }

    private boolean valid() {
        EditText emailAddress= findViewById(R.id.username);
        String username= emailAddress.getText().toString();
        // A blank entry is rejected first; then the text must contain "@" and no space, so "a b@c"
        // fails and "user@host" passes.
        if (username == null || username.trim().equals("")) {
            alert("Email is required.");
            emailAddress.requestFocus();
            return false;
        }
        else if (!username.contains("@") || username.contains(" ")) {
            alert("Invalid email address");
            emailAddress.requestFocus();
            return false;
        }

        EditText password= findViewById(R.id.password);
        String strPassword= password.getText().toString();
        if (strPassword == null || strPassword.trim().equals("")) {
            alert("Password is required.");
            password.requestFocus();
            return false;
        }

        return true;
    }

    private void alert(String message) {
        AlertDialog.Builder alt= new AlertDialog.Builder(this);
        // Not cancelable, so the dialog can only be closed with its Ok button.
        alt.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alt.create();
        alert.show();
    }

    private void registerTask1() {
        // This overload is called without a dialog id, unlike the four-argument form used
        // elsewhere.
        DialogUtility.showProgressDialog(this, "Register", "Registering new user...", "Cancel");
        Thread thread = new Thread() {
            @Override
            public void run() {
                emailAddress = ((EditText) findViewById(R.id.username)).getText().toString();
                final String password = ((EditText) findViewById(R.id.password)).getText().toString();

                final StartupDataParser startupDataParser = new StartupDataParser();

                // The two leading arguments are passed as empty strings and the last as null; only
                // the email and password come from the form.
                final String response = startupDataParser.register(Register.this, "", "", emailAddress, password, null);
                DialogUtility.hideProgressDialog(Register.this);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The checks run in order: a null response means no connectivity, the
                        // name-in-use marker is tested before success, and any response without
                        // "<success/>" counts as failure.
                        if (response == null) {
                            alert("No connectivity.");
                        }
                        else if (response.contains("<nameInUse/>")) {
                            findViewById(R.id.username).requestFocus();
                            alert(emailAddress + " is already taken.");
                        }
                        else if (!response.contains("<success/>")) {
                            alert("Registration failed.");
                        }
                        else {
                            enterCode();
                        }
                    }
                });
            }
        };
        thread.start();
    }

    private void enterCode() {
        AlertDialog.Builder alt= new AlertDialog.Builder(this);
        alt.setTitle("Registration");
        alt.setMessage("Your registration link has been sent to " + emailAddress + ". You will not be able to enter the app until you receive the email and complete your registration.");
        alt.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Closing this dialog also finishes the activity, returning the user to the
                // previous screen.
                finish();
            }
        });
        alt.show();
    }
}
