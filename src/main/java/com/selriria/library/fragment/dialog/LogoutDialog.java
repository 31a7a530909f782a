/*
 * Keeps no state, so a recreation through the empty constructor rebuilds the same dialog. The
 * Logout button hands the hosting activity to a new FieldOfficerCore and calls its logOut, while
 * Cancel only closes the dialog.
 */
package com.selriria.library.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.selriria.library.activity.common.FieldOfficerCore;

/**
 * Confirms logging out; "Logout" logs the user out through FieldOfficerCore.
 */
public class LogoutDialog extends DialogFragment {

    public LogoutDialog() { }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Logout")
                .setMessage("Are you sure you want to log out?")
                .setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // The hosting activity must be an AppCompatActivity for this cast. The
                        // dialog is dismissed first, so it is already closing when logOut runs.
                        new FieldOfficerCore((AppCompatActivity) getActivity()).logOut();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Closes without logging out; the host hears nothing.
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

}
