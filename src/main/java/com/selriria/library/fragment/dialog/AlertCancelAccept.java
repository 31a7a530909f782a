/*
 * Shows a non-cancelable two-button alert and reports which button was pressed, together with the
 * caller's id, to a listener. Title, message, accept label, id and, when the listener is a
 * Fragment, the listener itself are saved in onSaveInstanceState. They are read back in
 * onCreateDialog, because the framework recreates the dialog through the empty constructor. When
 * no listener survives, a click casts the host activity to AlertCancelAcceptListener, so that
 * activity must implement it.
 */
package com.selriria.library.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class AlertCancelAccept extends DialogFragment {

    /**
     * Passed back to both callbacks so one host can tell several of these dialogs apart.
     */
    private int id;
    private AlertDialog dialog;
    private String title;
    private String message;
    @Nullable private String accept = null;
    private AlertCancelAcceptListener listener;

    public interface AlertCancelAcceptListener {
        void onCancelAlertCancelAccept(int id);
        void onAcceptAlertCancelAccept(int id);
    }

    /**
     * Lets the framework recreate the fragment; the fields then come from the saved Bundle.
     */
    public AlertCancelAccept() { }
    /**
     * With no listener, clicks fall back to the host activity.
     */
    public AlertCancelAccept (String title, String message, String accept, int id) {
        this(null, title, message, accept, id);
    }
    public AlertCancelAccept (AlertCancelAcceptListener listener, String title, String message, String accept, int id) {
        this.title = title;
        this.message = message;
        this.id = id;
        this.accept = accept;
        this.listener = listener;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putString("accept", accept);
        outState.putInt("id", id);
        // Only a Fragment can be stored by reference in the Bundle through the fragment manager.
        // Any other listener is dropped here, and after recreation the activity replaces it at
        // click time.
        if (listener instanceof Fragment) {
            getParentFragmentManager().putFragment(outState, "listener", (Fragment) listener);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Rebuilt through the empty constructor after a recreation, it reads its fields back here.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
            accept = savedInstanceState.getString("accept");
            id = savedInstanceState.getInt("id");
            // getFragment yields null when nothing was stored under "listener", which leaves the
            // click handlers to fall back to the activity.
            listener = (AlertCancelAcceptListener) getParentFragmentManager().getFragment(savedInstanceState, "listener");
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        setCancelable(false); // the fragment's flag is the one that holds
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    // Bound to the button labelled "Cancel", which reports
                    // onCancelAlertCancelAccept; the accept callback sits on the other button.
                    public void onClick(DialogInterface dialog, int id) {
                        if (AlertCancelAccept.this.listener == null) {
                            AlertCancelAccept.this.listener = (AlertCancelAcceptListener) getActivity();
                        }
                        // The dialog is dismissed before the listener runs, so the callback fires
                        // with the dialog already closing.
                        dialog.dismiss();
                        AlertCancelAccept.this.listener.onCancelAlertCancelAccept(AlertCancelAccept.this.id);

                    }
                })
                .setNegativeButton(accept, new DialogInterface.OnClickListener() {
                    // Bound to the button carrying the caller's accept label, which reports
                    // onAcceptAlertCancelAccept with the same id.
                    public void onClick(DialogInterface dialog, int id) {
                        if (AlertCancelAccept.this.listener == null) {
                            AlertCancelAccept.this.listener = (AlertCancelAcceptListener) getActivity();
                        }
                        dialog.dismiss();
                        AlertCancelAccept.this.listener.onAcceptAlertCancelAccept(AlertCancelAccept.this.id);
                    }
                });

        return builder.create();
    }

}
