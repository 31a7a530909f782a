/*
 * Shows a message whose only way out is the stop button. Title, text, button label and id are
 * saved and restored across a recreation. The id is handed back to the hosting activity on a
 * press, so it can tell which operation to stop.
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
 * Message dialog with a single stop button; the hosting activity hears about the press only when it
 * implements ProgressDialogListener.
 */
public class Progress extends DialogFragment {

    /**
     * Stays -1 unless the constructor sets it, and is passed unchanged to onCancelProgressDialog.
     */
    private int id = -1;
    private String title;
    private String text;
    private String stopText;

    public interface ProgressDialogListener {
        void onCancelProgressDialog(int id);
    }

    public Progress() { }
    public Progress(String title, String text, String stopText, int id) {
        this.title = title;
        this.text = text;
        this.stopText = stopText;
        this.id = id;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("text", text);
        outState.putString("stopText", stopText);
        outState.putInt("id", id);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Rebuilt through the empty constructor after a recreation, it reads its fields back here.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            text = savedInstanceState.getString("text");
            stopText = savedInstanceState.getString("stopText");
            id = savedInstanceState.getInt("id");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A null or empty title leaves the dialog without one.
        if (title != null && !title.equals("")) {
            builder.setTitle(title);
        }
        builder.setMessage(text)
                .setCancelable(false)
                .setPositiveButton(stopText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A detached fragment gives null here, which fails instanceof, so no
                        // callback is made.
                        if (getActivity() instanceof ProgressDialogListener) {
                            ((ProgressDialogListener) getActivity()).onCancelProgressDialog(Progress.this.id);
                        }
                    }
                });

        // Set on the fragment as well as the builder because DialogFragment applies its own
        // cancelable flag to the dialog. With setCanceledOnTouchOutside(false), only the button
        // closes it.
        setCancelable(false);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
