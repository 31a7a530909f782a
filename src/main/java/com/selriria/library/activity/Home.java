/*
 * Acts as a launcher that opens the configured home screen and closes itself when that screen
 * returns. proxy reads the home-screen setting; if it is unset, proxy stores the default from a
 * string resource parsed as an int. It then starts MenuButtons, ReportList or ReportMap for result
 * with the incoming extras, or starts a new report. Because the screen is started with HOME_PROXY,
 * onActivityResult finishes Home when that screen ends.
 */
package com.selriria.library.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.UserSettings;

public class Home extends AppCompatActivity {

    private static final String TAG = Home.class.toString();
    public static final String RESTART = "RESTART";
    
    static final int HOME_PROXY = 0;
    
    protected FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppOrderApplication app = (AppOrderApplication) getApplication();
        if (app.wasKilled(this)) {
            return;
        }
        proxy();
    }
    
    @Override
    public void onNewIntent(Intent newIntent) {
        // onNewIntent does not call setIntent, so getIntent() inside proxy still returns the
        // original intent and its extras.
        proxy();    
    }
    
    /**
     * Any HOME_PROXY result finishes Home; resultCode and the returned data are ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent res)  {
        switch (requestCode) {
          case HOME_PROXY:
            finish();
        }
    }
    
    private void proxy() {
        AppOrderApplication app = (AppOrderApplication) getApplication();
        UserSettings settings = app.getSettings();
        if (settings.getHomeScreen() == null) {
            // The default is stored in the settings so later calls skip this step; parseInt throws
            // if the resource text is not an integer.
            settings.setHomeScreen(Integer.parseInt(app.getString(R.string.default_home_screen)));
        }
        // MenuButtons is also the fallback for any setting value that matches none of the cases.
        Intent intent = new Intent(this, MenuButtons.class);
        switch (settings.getHomeScreen()) {
          case UserSettings.HOME_SCREEN_MENU_BUTTONS:  
            intent = new Intent(this, MenuButtons.class);
            break;
          case UserSettings.HOME_SCREEN_LIST_VIEW:
            intent = new Intent(this, ReportList.class);
            break;
          case UserSettings.HOME_SCREEN_MAP_VIEW:
            intent = new Intent(this, ReportMap.class);
            break;
          case UserSettings.HOME_SCREEN_NEW_VIEW:
            // The new-report path returns before the extras are copied and before
            // startActivityForResult, so no HOME_PROXY result will close Home for it.
            app.getWorkingReportType().setDetails(null);
            fieldOfficerCore.startNewReport(this);
            return;
        }
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivityForResult(intent, HOME_PROXY);
    }

}
