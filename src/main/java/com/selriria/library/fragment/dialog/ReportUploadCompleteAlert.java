/*
 * Shows an upload-complete message whose only exit is OK, which dismisses the dialog and finishes
 * the hosting activity with RESULT_FIRST_USER. Title and message are saved and read back in
 * onCreateDialog. Both the fragment and the dialog are non-cancelable, so back presses and outside
 * touches leave it open.
 */
package com.selriria.library.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.selriria.AppOrder.R;

/**
 * Tells the user the report was uploaded. OK closes the screen with RESULT_FIRST_USER, which each
 * detail screen below passes on, so the whole editor closes.
 */
public class ReportUploadCompleteAlert extends DialogFragment {

    private String title;
    private String message;

    public ReportUploadCompleteAlert() { }
    public ReportUploadCompleteAlert(String title, String message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read in onCreateDialog; a null title or message is stored as
        // null.
        outState.putString("title", title);
        outState.putString("message", message);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Rebuilt through the empty constructor after a recreation, it reads its fields back here.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Activity activity = getActivity();
                        // getActivity() is null once the fragment is detached; then the dialog
                        // just closes without ending any screen.
                        if (activity != null) {
                            // RESULT_FIRST_USER is 1, apart from RESULT_OK (-1) and
                            // RESULT_CANCELED (0), so the caller can tell this close from the
                            // others.
                            activity.setResult(Activity.RESULT_FIRST_USER);
                            activity.finish();
                        }
                    }
                });

        setCancelable(false);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
