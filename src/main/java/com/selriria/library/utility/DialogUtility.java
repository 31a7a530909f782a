/*
 * Static helpers that show dialog fragments on an activity's support fragment manager, each kind
 * under a fixed tag, and hide them by finding that tag and dismissing the fragment. Show and hide
 * work together only through these tags, so a hide finds a dialog only if it was shown under the
 * same tag. Some show methods swallow exceptions from showing, while others let them reach the
 * caller. The AlertCancelAccept overloads differ by receiver type: a fragment listener, a
 * FragmentActivity or an AppCompatActivity.
 */
package com.selriria.library.utility;

import android.util.Log;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.selriria.library.activity.common.DetailActivityCore;
import com.selriria.library.fragment.dialog.AlertCancel;
import com.selriria.library.fragment.dialog.AlertCancelAccept;
import com.selriria.library.fragment.dialog.AlertCancelStop;
import com.selriria.library.fragment.dialog.AlertOk;
import com.selriria.library.fragment.dialog.EditLocation;
import com.selriria.library.fragment.dialog.Progress;
import com.selriria.library.fragment.dialog.ReportUploadCompleteAlert;

public class DialogUtility {

    private static final String TAG = DialogUtility.class.toString();

    static final String UPLOAD_DIALOG = "upload_dialog";
    static final String UPLOAD_COMPLETE_DIALOG = "upload_complete_dialog";
    static final String ALERT_CANCEL_STOP_DIALOG = "alert_cancel_stop_dialog";
    static final String ALERT_CANCEL_DIALOG = "alert_cancel_dialog";
    static final String ALERT_OK_DIALOG = "alert_ok_dialog";
    /**
     * Has the same value as UPLOAD_DIALOG, and showEditLocationDialog uses UPLOAD_DIALOG directly.
     * As a result, hideUploadDialog also dismisses an edit-location dialog, whichever of the two
     * it finds.
     */
    static final String EDIT_LOCATION_DIALOG = "upload_dialog";
    static final String ALERT_CANCEL_ACCEPT_DIALOG = "alert_cancel_accept_dialog";
    static final String PROGRESS_DIALOG = "progress_dialog";

    public static void showProgressDialog(FragmentActivity activity, String title, String text, String stopText) {

        // Delegates with a progress value of -1.
        showProgressDialog(activity, title, text, stopText, -1);
    }

    public static void showProgressDialog(FragmentActivity activity, String title, String text, String stopText, int progress)
    {
        // Create an instance of the dialog fragment and show it
        FragmentManager fm = activity.getSupportFragmentManager();

        Progress dialog = new Progress(title, text, stopText, progress);
        // Any exception from showing is printed and swallowed, so the dialog may simply not
        // appear.
        try {
            dialog.show(fm, PROGRESS_DIALOG);
            fm.executePendingTransactions(); // added now, so a quick hideProgressDialog finds it
        } catch ( Exception e ) {

            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no fragment has the tag. When several share the tag, each call dismisses
     * only the one that findFragmentByTag returns.
     */
    private static void hideDialog(FragmentActivity activity, String tag) {

        FragmentManager fm = activity.getSupportFragmentManager();
        DialogFragment f = (DialogFragment) fm.findFragmentByTag(tag);
        if ( f != null ) {

            try {
                f.dismiss();
                fm.executePendingTransactions(); // gone now, so the next hide finds the next dialog
            } catch ( Exception e ) {

                Log.e(TAG, e.toString());
            }
        }
    }

    public static void hideProgressDialog(FragmentActivity activity) {
        hideDialog(activity, PROGRESS_DIALOG);
    }

    public static void showUploadDialog(FragmentActivity activity, String title, int progress)
    {
        // Create an instance of the dialog fragment and show it
        FragmentManager fm = activity.getSupportFragmentManager();

        // For example, a title of Report A gives the text "Uploading Report A. You may wait or
        // press continue to upload in the background." Unlike showProgressDialog, exceptions from
        // show() reach the caller here.
        Progress dialog = new Progress("Uploading",
                String.format("Uploading %s. You may wait or press continue to upload in the background.", title),
                "Continue", progress);
        dialog.show(fm, UPLOAD_DIALOG);
    }

    public static void hideUploadDialog(FragmentActivity activity)
    {
        hideDialog(activity, UPLOAD_DIALOG);
    }

    public static void showUploadCompleteDialog(FragmentActivity activity, String title)
    {
        // Create an instance of the dialog fragment and show it
        FragmentManager fm = activity.getSupportFragmentManager();

        ReportUploadCompleteAlert dialog = new ReportUploadCompleteAlert("Upload Complete", title);
        dialog.show(fm, UPLOAD_COMPLETE_DIALOG);
    }

    public static void showEditLocationDialog(FragmentActivity activity, ArrayAdapter<CharSequence> adapter, DetailActivityCore detailActivity) {

        // Create an instance of the dialog fragment and show it
        FragmentManager fm = activity.getSupportFragmentManager();

        EditLocation dialog = new EditLocation(adapter, detailActivity);
        dialog.show(fm, UPLOAD_DIALOG);
    }

    public static void showAlertCancelStop(FragmentActivity activity, String title) {

        // Create an instance of the dialog fragment and show it
        FragmentManager fm = activity.getSupportFragmentManager();

        AlertCancelStop dialog = new AlertCancelStop(title);

        dialog.show(fm, ALERT_CANCEL_STOP_DIALOG);
    }

    public static void hideAlertCancelStop(FragmentActivity activity) {

        hideDialog(activity, ALERT_CANCEL_STOP_DIALOG);
    }

    public static void showAlertCancel(FragmentActivity activity, String message) {

        FragmentManager fm = activity.getSupportFragmentManager();

        AlertCancel dialog = new AlertCancel(message);

        dialog.show(fm, ALERT_CANCEL_DIALOG);
    }

    public static void hideAlertCancel(FragmentActivity activity) {

        hideDialog(activity, ALERT_CANCEL_DIALOG);
    }

    public static void showAlertOk(FragmentActivity activity, String title, String message, int requestCode, boolean cancelled) {

        // Delegates with a null button text.
        showAlertOk(activity, title, message, null, requestCode, cancelled);
    }

    public static void showAlertOk(FragmentActivity activity, String title, String message, String buttonText, int requestCode, boolean cancelled) {

        FragmentManager fm = activity.getSupportFragmentManager();

        AlertOk dialog = new AlertOk(title, message, buttonText, requestCode, cancelled);
        dialog.show(fm, ALERT_OK_DIALOG);
    }

    public static void hideAlertOk(FragmentActivity activity) {

        hideDialog(activity, ALERT_OK_DIALOG);
    }

    public static void showAlertCancelAccept(FragmentActivity activity, String title, String message, int requestCode) {

        // The activity is a FragmentActivity here, so Java resolves this call to the
        // FragmentActivity overload with "Accept" as the accept text.
        showAlertCancelAccept(activity, title, message, "Accept", requestCode);
    }


    /**
     * The fragment must implement AlertCancelAccept.AlertCancelAcceptListener, or the cast throws.
     * The fragment must also be attached, so that getActivity() returns the host activity whose
     * manager shows the dialog.
     */
    public static void showAlertCancelAccept(Fragment fragment, String title, String message, String acceptText, int requestCode) {

        // Create an instance of the dialog fragment and show it
        FragmentManager fm = fragment.getActivity().getSupportFragmentManager();

        AlertCancelAccept dialog = new AlertCancelAccept((AlertCancelAccept.AlertCancelAcceptListener)fragment, title, message, acceptText, requestCode);

        dialog.show(fm, ALERT_CANCEL_ACCEPT_DIALOG);
    }

    public static void showAlertCancelAccept(FragmentActivity activity, String title, String message, String acceptText, int requestCode)
    {
        // A null activity is ignored, and exceptions from showing are swallowed without logging.
        if ( activity == null ) {
            return;
        }

        // Create an instance of the dialog fragment and show it
        FragmentManager fm = activity.getSupportFragmentManager();

        AlertCancelAccept dialog = new AlertCancelAccept(title, message, acceptText, requestCode);

        try {
            dialog.show(fm, ALERT_CANCEL_ACCEPT_DIALOG);
        } catch ( Exception e ) {
        }
    }

    /**
     * Java picks this overload for arguments typed as AppCompatActivity, because it is the more
     * specific type. Its body matches the FragmentActivity version.
     */
    public static void showAlertCancelAccept(AppCompatActivity activity, String title, String message, String acceptText, int requestCode) {

        if ( activity == null ) {
            return;
        }

        // Create an instance of the dialog fragment and show it
        FragmentManager fm = activity.getSupportFragmentManager();

        AlertCancelAccept dialog = new AlertCancelAccept(title, message, acceptText, requestCode);

        try {
            dialog.show(fm, ALERT_CANCEL_ACCEPT_DIALOG);
        } catch ( Exception e ) {
        }
    }


    public static void showNoInternet(FragmentActivity activity, int requestCode) {

        // Resolves to the FragmentActivity overload. The request code is passed through, so the
        // caller can tell when Retry is chosen.
        showAlertCancelAccept(activity, "No Connectivity",
                "Unable to communicate with the internet.", "Retry", requestCode);
    }

    public static void showQuitReportDialog(AppCompatActivity activity) {

        // Uses the AppCompatActivity overload with request code 0.
        showAlertCancelAccept(activity, "Confirm Quit Report",
                "Quitting will delete all entered information and quit the report", "Quit", 0);
    }
}
