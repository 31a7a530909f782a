package com.selriria.library.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Two-button dialog that always reports to the hosting activity, which must implement
 * AlertCancelStopListener.
 */
public class AlertCancelStop extends DialogFragment {

    private AlertDialog dialog;
    private String message;

    public interface AlertCancelStopListener {
        void onCancelAlertCancelStop();
        void onStopAlertCancelStop();
    }

    public AlertCancelStop() { }
    public AlertCancelStop(String message) {
        this.message = message;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("message", message);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Rebuilt through the empty constructor after a recreation, it reads its fields back here.
        if (savedInstanceState != null) {
            message = savedInstanceState.getString("message");
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // With setCancelable(false) back presses do not close it, so one of the two callbacks is
        // the only way the host hears the outcome; the fragment's own flag is the one that holds.
        setCancelable(false);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    // The positive button is labelled "Cancel" and reports a cancel; the negative
                    // "Cancel/Stop" button reports a stop.
                    public void onClick(DialogInterface dialog, int id) {
                        ((AlertCancelStopListener) getActivity()).onCancelAlertCancelStop();

                    }
                })
                .setNegativeButton("Cancel/Stop", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((AlertCancelStopListener) getActivity()).onStopAlertCancelStop();
                    }
                });

        return builder.create();
    }

}
