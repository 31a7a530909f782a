/*
 * Home screen shown after login. It picks a layout from a string resource, wires each menu button
 * to the screen it opens, and labels and colours the buttons from the application's current report
 * type. Most report buttons first check, through userHasReportTypes, that a report type and a
 * working report type exist, and stop with an alert if not. The application object holds the
 * shared state: the current and working report type, startup data and search text.
 * configureReportType reads that state again whenever a broadcast says the report list criteria
 * changed. The criteria receiver lives from onCreate to onDestroy; the startup-data receiver is
 * registered in onResume and removed in onPause.
 */
package com.selriria.library.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.activity.common.SlidingMenu;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.StartupData;
import com.selriria.library.service.LocationService;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.Utilities;

/**
 * Main menu after login
 */
public class MenuButtons extends AppCompatActivity {

    private static final String TAG = MenuButtons.class.toString();
    /**
     * Corner radius, in pixels, given to GradientDrawable.setCornerRadius for every menu button
     * background.
     */
    private static final int RADIUS = 15;
    private MenuItem searchMenuItem;
    /**
     * Helper bound to this activity, used here for action bar styling, starting reports, menus,
     * sort and filter text, and logout.
     */
    protected FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
    private SlidingMenu slidingMenu;
    /**
     * Saved report type for onResume: when it is non-null, onResume clears the working report
     * list, makes it the current report type and resets this field to null.
     */
    private ReportType reportType = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppOrderApplication app = (AppOrderApplication) getApplication();
        // When the application reports it was killed, setup stops here before any layout is
        // inflated, so none of the findViewById calls or receiver registration below run.
        if (app.wasKilled(this)) {
            return;
        }
        // The home_layout string resource chooses between the transit layout and the default one,
        // compared without regard to case.
        if (getResources().getString(R.string.home_layout).equalsIgnoreCase("transit")) {
            setContentView(R.layout.home_transit);
        } else {
            setContentView(R.layout.home);
        }
        app.setReportType();

        String buttonColorString = getString(R.color.button_color);
        // The no_clone and no_punch flags match "true" in any case. Clone is removed from the
        // layout (GONE), while punch is hidden but keeps its space (INVISIBLE).
        Boolean noClone = (getResources().getString(R.string.no_clone).equalsIgnoreCase("true"));
        if (noClone) findViewById(R.id.fo_clone_button).setVisibility(View.GONE);
        String noPunch = getResources().getString(R.string.no_punch);
        if (noPunch.equalsIgnoreCase("true")) {
            findViewById(R.id.fo_punch_button).setVisibility(View.INVISIBLE);
        }


        Color.parseColor(app.getReportType() != null ? "#" + app.getReportType().getButtonColor()
                : buttonColorString);
        fieldOfficerCore.styleActionBar(app.getStartupData().getAppName());

        findViewById(R.id.fo_new_button).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Each report button returns early when there is no report type, because
                        // userHasReportTypes has already shown the alert.
                        if (!userHasReportTypes()) {
                            return;
                        }
                        AppOrderApplication app = (AppOrderApplication) getApplication();
                        ReportType reportType = app.getReportType();
                        // a New refused by the service-area check leaves no working details
                        if (app.getWorkingReportType().getDetails() != null)
                        for (DetailType dt : reportType.getDetailType().getDetailTypes()) {
                            // For every detail type of the current report type, this loop walks
                            // all wrapped details of the working report type. For each one whose
                            // detail type is "refersTo", it sets the detail's refers-to from its
                            // own detail type and logs the value and id found for it.
                            for (DetailTypeWrapper dtw : app.getWorkingReportType().getDetails().getDetails()) {
                                // The null check on getDetail guards the calls through it below,
                                // so a wrapper without a detail is skipped.
                                if (dtw.getDetail() != null
                                        && dtw.getDetailType().getType().equals("refersTo")) {
                                    dtw.getDetail().setRefersTo(dtw.getDetail().getDetailType());
                                    Log.i(TAG, "dtw detail findRefersTo: " + dtw.getDetail().findRefersTo(dtw.getDetail().getDetailType()).getValue());
                                    Log.i(TAG, "dtw detail findRefersTo: " + dtw.getDetail().findRefersTo(dtw.getDetail().getDetailType()).getId());

                                }
                            }

                        }
                        // If the working report type needs an owning record, SelectOwningRecords
                        // opens with create_report set to "true". Otherwise the working details
                        // are set to null and FieldOfficerCore starts a new report.
                        if (app.getWorkingReportType().needsOwner(MenuButtons.this, app)) {
                            Intent intent = new Intent(MenuButtons.this, SelectOwningRecords.class);
                            intent.putExtra("create_report", "true");
                            startActivity(intent);
                        } else {
                            app.getWorkingReportType().setDetails(null);
                            fieldOfficerCore.startNewReport(MenuButtons.this);
                        }

                    }
                }
        );

        findViewById(R.id.fo_clone_button).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (!userHasReportTypes()) {
                            return;
                        }
                        // Clone starts a report through the same FieldOfficerCore call as New, but
                        // without the refersTo pass, the owner check or clearing the working
                        // details.
                        fieldOfficerCore.startNewReport(MenuButtons.this);
                    }
                }
        );


        findViewById(R.id.fo_open_button).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (!userHasReportTypes()) {
                            return;
                        }
                        Intent intent = new Intent(MenuButtons.this, ReportList.class);
                        startActivity(intent);

                    }
                }
        );

        findViewById(R.id.fo_map_button).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        if (!userHasReportTypes()) {
                            return;
                        }
                        Intent intent = new Intent(MenuButtons.this, ReportMap.class);
                        startActivity(intent);
                    }
                }
        );
        findViewById(R.id.fo_cal_button).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        if (!userHasReportTypes())
                            return;
                        Intent intent = new Intent(MenuButtons.this, CalendarDay.class);
                        startActivity(intent);
                    }
                }
        );
        findViewById(R.id.fo_punch_button).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        // The punch clock and equipment screens are gated on appHasPunchClock
                        // rather than on report types.
                        if (!fieldOfficerCore.appHasPunchClock(true))
                            return;

                        Intent intent = new Intent(MenuButtons.this, PunchClock.class);
                        startActivity(intent);
                    }
                }
        );

        findViewById(R.id.fo_equipment_button).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        if (!fieldOfficerCore.appHasPunchClock(true))
                            return;


                        Intent intent = new Intent(MenuButtons.this, PunchEquipment.class);
                        startActivity(intent);
                    }
                }
        );
        // The equipment button shows only when the app id contains the substring "416", so an id
        // "A4160" shows it. Any other id removes the button from the layout.
        findViewById(R.id.fo_equipment_button).setVisibility(app.getStartupData().getAppId().contains("416") ? View.VISIBLE : View.GONE);


        // The info button is made visible and wired only when the startup data has a help page;
        // otherwise its layout visibility is left as it is.
        if (app.getStartupData().getHelpPage() != null) {
            ImageButton infoButton = (ImageButton) findViewById(R.id.info_button);
            infoButton.setVisibility(View.VISIBLE);
            infoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.i(TAG, "info button clicked");
                    fieldOfficerCore.showInfoDialog(MenuButtons.this);
                }
            });
        }
        // findViewById returns null when the inflated layout has no settings view, so the listener
        // is attached only when the view exists.
        if (findViewById(R.id.settings) != null) {
            findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.i(TAG, "settings button clicked");
                    fieldOfficerCore.setOwner();
                }
            });
        }
        // The report type, filter and sort buttons open their screens with no report-type check,
        // unlike the report buttons above.
        findViewById(R.id.recordType).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        Intent i = new Intent(MenuButtons.this, SetReportType.class);
                        startActivity(i);
                    }
                }
        );
        findViewById(R.id.filter).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        Intent i = new Intent(MenuButtons.this, Filter.class);
                        startActivity(i);
                    }
                }
        );
        findViewById(R.id.sort).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        Intent i = new Intent(MenuButtons.this, Sort.class);
                        startActivity(i);
                    }
                }
        );

        // Labels the report type, sort and filter buttons. The same method runs again from the
        // criteria broadcast.
        configureReportType();


        // strip the app id prefix from the displayed username
        String username = app.getStartupData().getUsername();
        String userPrefix = getString(R.string.user_app_id);
        // A user_app_id of "-1" turns the stripping off. Otherwise the prefix and the one
        // character after it are cut: prefix "abc" and username "abc_user" give "user".
        if (!userPrefix.equals("-1") && username.startsWith(userPrefix)) {
            username = username.substring(userPrefix.length() + 1);
        }

        TextView usernameText = (TextView) findViewById(R.id.username);
        // The username view may be missing from the chosen layout, so the text is set only when
        // the view is found.
        if (null != usernameText) usernameText.setText(username);

        // The sliding menu is toggled by the home menu item and by the back button.
        slidingMenu = new SlidingMenu(this);

        // The action is the package name followed directly by INTENT_REPORT_LIST_CRITERIA_CHANGED,
        // with no separator. MyReportsActivity sends this same action after a search.
        registerReceiver(
                mReportListCriteriaChanged,
                new IntentFilter(getApplication().getPackageName()
                        + "INTENT_REPORT_LIST_CRITERIA_CHANGED"));
        colorizeButtons();
    }

    /**
     * Button fill and border default to the colorPrimaryDark and button_color resources. Report
     * colours are stored without "#", so one is prefixed: "1A2B3C" becomes "#1A2B3C" for
     * Color.parseColor. One drawable instance is applied to all six report buttons.
     */
    private void colorizeButtons() {
        AppOrderApplication app = (AppOrderApplication) getApplication();

        String buttonColorString = getString(R.color.colorPrimaryDark);
        String borderColorString = getString(R.color.button_color);
        // The report type's colours replace both defaults only when a report type exists and its
        // button colour is non-null and not ffffff in any case. A white button colour therefore
        // keeps the resource colours.
        if (app.getReportType() != null && app.getReportType().getButtonColor() != null && !app.getReportType().getButtonColor().toLowerCase().equals("ffffff")) {
            buttonColorString = "#" + app.getReportType().getButtonColor();
            borderColorString = "#" + app.getReportType().getButtonBorderColor();

        }
        int color = Color.parseColor(buttonColorString);
        int border = Color.parseColor(borderColorString);
        // The border width comes from the report type, or falls back to 2 pixels when there is
        // none.
        Drawable buttonDrawable = makeButtonBackground(color, app.getReportType() != null ? app.getReportType().getButtonBorderWidth() : 2, border);
        customizeButton(R.id.fo_clone_button, buttonDrawable);
        customizeButton(R.id.fo_new_button, buttonDrawable);
        customizeButton(R.id.fo_open_button, buttonDrawable);
        customizeButton(R.id.fo_map_button, buttonDrawable);
        customizeButton(R.id.fo_cal_button, buttonDrawable);
        customizeButton(R.id.fo_punch_button, buttonDrawable);

    }

    /**
     * Clears the background colour, applies the drawable through Utilities.setBackground and
     * removes padding. A null view throws here, so every id passed must exist in both home
     * layouts.
     */
    private void customizeButton(int resourceId, Drawable drawable) {
        View button = findViewById(resourceId);
        button.setBackgroundColor(Color.TRANSPARENT);
        Utilities.setBackground(button, drawable);
        button.setPadding(0, 0, 0, 0);

    }

    /**
     * Builds a rounded rectangle filled with color, with a stroke of borderWidth pixels in
     * borderColor and corners of RADIUS.
     */
    private Drawable makeButtonBackground(int color, int borderWidth, int borderColor) {

        GradientDrawable myDraw = new GradientDrawable();
        myDraw.setColor(color);
        myDraw.setCornerRadius(RADIUS);
        myDraw.setStroke(borderWidth, borderColor);
        return myDraw;

    }

    /**
     * Refreshes the report type, sort and filter buttons from the current report type and
     * recolours all buttons. It is called from onCreate and from the criteria receiver.
     */
    private void configureReportType() {
        AppOrderApplication app = (AppOrderApplication) getApplication();
        // no report type (none configured): the buttons keep their laid-out text
        if (app.getReportType() == null) {
            return;
        }

        // report type button
        Button reportTypeButton = (Button) findViewById(R.id.recordType);
        reportTypeButton.setText(app.getReportType().getName());
        fieldOfficerCore.styleActionBar(app.getStartupData().getAppName());

        //sort
        Button sortButton = (Button) findViewById(R.id.sort);
        // Report types of type "record" hide both sort and filter. Other types show sort with
        // FieldOfficerCore's current sort text.
        boolean isRecord = app.getReportType().getType().equals("record");
        if (isRecord) {
            sortButton.setVisibility(View.GONE);
        } else {
            sortButton.setVisibility(View.VISIBLE);
            String sortString = fieldOfficerCore.getSortString();
            sortButton.setText(sortString);
        }

        // filter
        fieldOfficerCore.setDefaultZone();
        Button filterButton = (Button) findViewById(R.id.filter);

        // Filter shows for non-record types when the user's role is above plain user or the report
        // type has a zone record type id. For example, a plain user on a type with a zone record
        // type id still sees it.
        boolean force = app.getReportType().getZoneRecordTypeId() != null;
        if (!isRecord
                && (fieldOfficerCore.userRoleGreaterThanUser() || force)) {

            filterButton.setVisibility(View.VISIBLE);
            String filterString = fieldOfficerCore.getFilterString();
            filterButton.setText(filterString);
        } else {
            filterButton.setVisibility(View.GONE);
        }

        // Recolours the buttons, since the report type that sets their colours may have changed.
        colorizeButtons();
    }

    /**
     * Called on restores after navigation.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        AppOrderApplication app = (AppOrderApplication) getApplication();
        // Runs on each return to this screen: the visiting-parent flag and the working date
        // selection string are reset.
        app.setVisitingParent(false);
        if (reportType != null) {
            Log.d(TAG, "Restoring reportType");
            app.getWorkingReportType().setReports(null);
            app.setReportType(reportType);
            reportType = null;
        }
        if (app.getWorkingReportType() != null) {
            app.getWorkingReportType().setDateSelectionString(null);
        }
        // Registered on every resume and unregistered in onPause, so there is at most one
        // registration at a time.
        registerReceiver(
                mNewStartupDataReceiver,
                new IntentFilter(getPackageName() + "INTENT_NEW_STARTUP_DATA"));
    }

    @Override
    public void onStart() {
        super.onStart();
        final Handler handler = new Handler();
        // The location service is started at once and again after 250 ms through a Handler on this
        // thread. A start on a running service delivers another start command, not a second
        // instance.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startService(new Intent(MenuButtons.this, LocationService.class));
            }
        }, 250);
        startService(new Intent(this, LocationService.class));
    }

    /**
     * @return true if this user has report types. Display a message if there is none.
     */
    private boolean userHasReportTypes() {
        return userHasReportTypes(true);
    }

    /**
     * @param showAlert whether to show an alert dialog, if there are no report types
     * @return true if this user has report types. Optionally display a message if there is none.
     */
    private boolean userHasReportTypes(boolean showAlert) {
        // Returns false when there is no current report type, no working report type, or the
        // working report type finds no report type for this context. The alert dialog is shown
        // only when showAlert is true.
        boolean result = true;
        AppOrderApplication app = (AppOrderApplication) getApplication();

        if (app.getReportType() == null) {
            result = false;
        } else {
            if (app.getWorkingReportType() == null || app.getWorkingReportType().getReportType(this) == null) {
                result = false;
            }
        }
        if (!result && showAlert) {
            String message = "This application/user has not been configured to create reports.";
            DialogUtility.showAlertOk(this, "Not Configured", message, -1, true);
        }
        return result;
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the search item so onPause can collapse it, then lets FieldOfficerCore add its own
        // items.
        searchMenuItem = fieldOfficerCore.addSearchMenu(menu, null);
        fieldOfficerCore.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Top level menu item selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "onOptionsItemSelected:" + item.getTitle());

        int itemId = item.getItemId();
        // The home/up button toggles the sliding menu; every other item is handled by
        // FieldOfficerCore.
        if (itemId == android.R.id.home) {
            slidingMenu.toggle();
            return true;
        } else {
            return fieldOfficerCore.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        AppOrderApplication app = (AppOrderApplication) getApplication();
        StartupData startupData = app.getStartupData();
        // Logs out when startup data exists and the user's settings do not ask to stay logged in.
        if (startupData != null) {
            if (!app.getSettings(startupData.getUser()).isStayLoggedIn()) {
                fieldOfficerCore.logOut(false);
            }
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when onCreate returned early because the app was killed.
        try {
            unregisterReceiver(mReportListCriteriaChanged);
        } catch (Exception e) {
        }
    }


    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent()");
        super.onNewIntent(intent);
    }

    /**
     * Registered in onResume and unregistered in onPause for the new-startup-data action.
     */
    private BroadcastReceiver mNewStartupDataReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

        }
    };
    private BroadcastReceiver mReportListCriteriaChanged = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Runs configureReportType each time the criteria-changed broadcast arrives, for
            // example after MyReportsActivity stores new search text.
            configureReportType();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // searchMenuItem stays null until the options menu has been created, hence the check.
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }

        unregisterReceiver(mNewStartupDataReceiver);

    }

    @Override
    public void onBackPressed() {
        // Back closes the activity only while the sliding menu is open; otherwise the first press
        // opens the menu.
        if (slidingMenu.isMenuShowing()) {
            this.finish();
        } else {
            slidingMenu.toggle();
        }
    }

}
