/*
 * Shows a non-cancelable alert with one OK button and, when its id is zero or more, tells the host
 * activity which dialog was confirmed. Title, message, button label and id are kept in the saved
 * Bundle and restored in onCreateDialog after recreation through the empty constructor. The host
 * activity must implement AlertOkListener, because a click casts it at that moment.
 */
package com.selriria.library.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.selriria.AppOrder.R;

public class AlertOk extends DialogFragment {

    private @Nullable String okString = null;
    /**
     * The default of -1 means a fragment built through the empty constructor and never restored
     * sends no callback.
     */
    private int id = -1;
    private String title;
    private String message;
    private boolean icon;
    private AlertDialog dialog;

    public interface AlertOkListener {
        void onOkAlertOk(int id);
    }

    public AlertOk() { }
    /**
     * A null okString makes the button use the app's default OK string resource.
     */
    public AlertOk(String title, String message, @Nullable String okString, int id, boolean useIcon) {
        this.title = title;
        this.message = message;
        this.okString = okString;
        this.id = id;
        this.icon = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putString("okString", okString);
        outState.putInt("id", id);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Rebuilt through the empty constructor after a recreation, it reads its fields back here.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
            okString = savedInstanceState.getString("okString");
            id = savedInstanceState.getInt("id");
        }
        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setCancelable(false);
        setCancelable(false); // the fragment's flag is the one that holds
        builder.setTitle(title);
        builder.setMessage(message);

        // When icon is false, setIcon(0) clears the icon assigned above, leaving the title without
        // one.
        if (!icon) {
            builder.setIcon(0);
        }

        if (okString != null) {
            builder.setPositiveButton(okString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A negative id dismisses the dialog without notifying anyone; for
                        // example, id -1 turns the button into a plain close.
                        if (AlertOk.this.id >= 0) {
                            ((AlertOkListener) getActivity()).onOkAlertOk(AlertOk.this.id);
                        }
                    }
                });
        }
        else {
            // Same handler as above, with the label taken from R.string.alert_dialog_ok.
            builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (AlertOk.this.id >= 0) {
                        ((AlertOkListener) getActivity()).onOkAlertOk(AlertOk.this.id);
                    }
                }
            });
        }


        Dialog dialog = builder.create();
        // Together with setCancelable(false), this keeps outside taps and back presses from
        // closing the dialog, so the button is the only way out.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
