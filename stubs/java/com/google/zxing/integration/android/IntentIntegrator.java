// Stand-in for ZXing's android-integration IntentIntegrator (the served 3.3.0 jar has no androidx
// Fragment constructor): asks the Barcode Scanner app (an outside host) to scan, through the
// fragment so the result comes back to its onActivityResult, and reads that result.
package com.google.zxing.integration.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

public class IntentIntegrator {
    public static final int REQUEST_CODE = 0x0000c0de;
    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    private static final String BS_PACKAGE = "com.google.zxing.client.android";

    private final Activity activity;
    private final Fragment fragment;

    public IntentIntegrator(Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public IntentIntegrator(Fragment fragment) {
        this.activity = fragment.getActivity();
        this.fragment = fragment;
    }

    /** Starts a scan of any barcode type; if no scanner app is installed, offers to get one. */
    public final AlertDialog initiateScan() {
        // No target package is set, so any app handling the SCAN action can answer, unlike ZXing's
        // IntentIntegrator, which first picks an installed scanner app's package.
        Intent intent = new Intent(SCAN_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        try {
            if (fragment != null) {
                fragment.startActivityForResult(intent, REQUEST_CODE);
            } else {
                activity.startActivityForResult(intent, REQUEST_CODE);
            }
            return null;
        } catch (ActivityNotFoundException e) {
            return showDownloadDialog();
        }
    }

    private AlertDialog showDownloadDialog() {
        return new AlertDialog.Builder(activity)
                .setTitle("Install Barcode Scanner?")
                .setMessage("This application requires Barcode Scanner. Would you like to install it?")
                .setPositiveButton("Yes", (dialog, which) -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + BS_PACKAGE)));
                    } catch (ActivityNotFoundException e) {
                        // No market app either.
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /** The scan result for a REQUEST_CODE answer, empty if cancelled; null for other requests. */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return new IntentResult();
        }
        int orientation = intent.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
        return new IntentResult(intent.getStringExtra("SCAN_RESULT"),
                intent.getStringExtra("SCAN_RESULT_FORMAT"),
                intent.getByteArrayExtra("SCAN_RESULT_BYTES"),
                orientation == Integer.MIN_VALUE ? null : orientation,
                intent.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL"));
    }
}
