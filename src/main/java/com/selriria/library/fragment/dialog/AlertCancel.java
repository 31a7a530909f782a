/*
 * Shows a plain message dialog and carries the message across a recreation: onSaveInstanceState
 * writes it under "message" and onCreateDialog reads it back before building.
 */
package com.selriria.library.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Message dialog whose only button, "Cancel", just closes it.
 */
public class AlertCancel extends DialogFragment {

    private String message;

    public AlertCancel() { }
    public AlertCancel(String message) {
        this.message = message;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The constructor's message survives a recreation only through this entry, which
        // onCreateDialog reads back under the same key.
        outState.putString("message", message);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Rebuilt through the empty constructor after a recreation, it reads its fields back here.
        if (savedInstanceState != null) {
            message = savedInstanceState.getString("message");
        }
        // getActivity() supplies the context, so this needs an attached fragment, which holds
        // inside onCreateDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only closes the dialog; nothing is reported to the host.
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

}
