/*
 * Confirms a deletion and reports a "Delete" press to a listener: the one given to the constructor
 * or, when none was given, the hosting activity. "Cancel" only closes the dialog.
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
 * Asks to confirm a deletion; only "Delete" reports to the listener.
 */
public class DeleteDialog extends DialogFragment {

    /**
     * Not kept in the saved state, so after a recreation through the empty constructor it is null
     * until a Delete press fills it from the activity.
     */
    private DeleteDialogListener listener;

    public interface DeleteDialogListener {
        void onDeleteDialogDelete();
    }

    public DeleteDialog() { }
    public DeleteDialog(DeleteDialogListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Delete")
                .setMessage("Delete this record? This cannot be undone.")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener == null) {
                            // When no listener was passed in, the hosting activity must implement
                            // DeleteDialogListener or this cast throws.
                            listener = (DeleteDialogListener) getActivity();
                        }
                        dialog.dismiss();
                        // Runs after dismiss, so the listener is called with the dialog already
                        // closing.
                        listener.onDeleteDialogDelete();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

}
