/*
 * Root of a report's detail tree, which drives the screen flow. start opens the root screen, next
 * moves to the first child or to a review screen, and stop ends the location service and returns
 * to the root screen. Each move sets the working report type's current wrapper before starting the
 * activity with the EDIT_DETAILS request code. It also sets the menu title and asks for
 * confirmation before the back button discards a report.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.ReportEdit;
import com.selriria.library.activity.detail.DetailActivityCoreHolder;
import com.selriria.library.activity.detail.WizardRoot;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;
import com.selriria.library.service.LocationService;

public class Root extends Outline {
    private static final String TAG = Root.class.toString();

    boolean showCancelDialog = true;
    /**
     * Set to false by start and to true once next leaves the root.
     */
    boolean started = false;

    /**
     * A wizard root opens WizardRoot; otherwise the activity class set by the superclass stays.
     */
    public Root(DetailType detailType, boolean isWizard){
        super(detailType);
        if (isWizard) {
            activityClass = WizardRoot.class;
        }
    }

    @Override
    public void start(Activity activity) {
        started = false;

        final AppOrderApplication app = (AppOrderApplication)activity.getApplication();
        // An app id of "-1" on a non-wizard root replaces activityClass with ReportEdit. That
        // change persists for every later intent this wrapper builds.
        if (activity.getString(R.string.app_id).equals("-1") && !isWizard()) {
            activityClass = ReportEdit.class;
        }
        Intent myIntent = intent(activity);
        // Clear-top is added only when the working report type does not refer to another field.
        if (app.getWorkingReportType().getRefersToFieldId() == null){
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        myIntent.putExtra("reason", "start");

        app.getWorkingReportType().setCurrent(this);

        activity.startActivityForResult(myIntent, EDIT_DETAILS);
    }


    @Override
    public void stop(Activity activity) {
        // Ends LocationService, then returns to the root's activity with clear-top, so activities
        // above it in the task are closed.
        Intent s = new Intent(activity, LocationService.class);
        activity.stopService(s);
        Intent intent = intent(activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, EDIT_DETAILS);
    }

    @Override
    public void next(Activity activity) {
        // Always starts from the first child, so details must not be empty. The activity must also
        // implement DetailActivityCoreHolder, or the cast fails.
        DetailTypeWrapper next = details.get(0);

        DetailActivityCoreHolder coreHolder = (DetailActivityCoreHolder)activity;
        started = true;

        if (coreHolder.getCore().getDetail() != null && coreHolder.getCore().getDetail().isWizard()){
            // the current detail is a wizard: go straight to the review
            next = new Review(new DetailType("Review"));
        } else {
            // A skipped first child hands off to its own next, and this method returns without
            // starting anything itself.
            if (next.skip(activity)) {
                next.next(activity);
                return;
            }
        }

        Intent intent = next.intent(activity);
        AppOrderApplication app = (AppOrderApplication)activity.getApplication();
        app.getWorkingReportType().setCurrent(next);

        activity.startActivityForResult(intent, EDIT_DETAILS);
    }

    @Override
    public boolean customizeMenu(AppCompatActivity activity, android.view.Menu menu) {
        final AppOrderApplication app = (AppOrderApplication)activity.getApplication();
        MenuInflater inflater = activity.getMenuInflater();
        // The title is the existing report's counter, or "New " followed by the report type's name
        // when there is no report yet.
        if (app.getWorkingReportType().getReport() != null) {
            String name = app.getWorkingReportType().getReport().getCounter();
            activity.getSupportActionBar().setTitle(name);
        } else {
            activity.getSupportActionBar().setTitle("New " + app.getReportType().getReportName());
        }

        inflater.inflate(R.menu.create_report, menu);
        return true;
    }

    @Override
    public boolean interceptBackButton(final Activity activity, boolean viewMenu) {
        final AppOrderApplication app = (AppOrderApplication)activity.getApplication();
        // A confirmation is only asked for when no referring field is set. "Yes" finishes the
        // activity, "Cancel" does nothing, and true is returned once the dialog is shown.
        // Otherwise false is returned.
        if (app.getWorkingReportType().getRefersToFieldId() == null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);

            alert.setIcon(R.drawable.alert_dialog_icon)
                    .setTitle("Attention")
                    .setMessage("Discard changes?")
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    activity.finish();
                                }
                            }
                    )
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }
                    )
                    .show();
            return true;
        }
        return false;
    }

}
