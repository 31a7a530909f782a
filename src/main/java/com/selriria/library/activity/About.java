/*
 * Shows the About screen as an embedded web page. On first creation it styles the action bar with
 * the title "About" and adds a WebFragment, scaled to fit the page, over the activity's content
 * area.
 */
package com.selriria.library.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.fragment.WebFragment;

public class About extends AppCompatActivity {

    private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);

    /* Life Cycle */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppOrderApplication application = (AppOrderApplication) getApplication();
        // Setup stops here, before any title or fragment is set, when the application reports this
        // activity as killed.
        if (application.wasKilled(this)) return;

        // Only a fresh start adds the fragment, because on recreation the fragment manager
        // restores the one already added; adding it again would stack a second copy.
        if (savedInstanceState == null) {
            fieldOfficerCore.styleActionBar("About");

            WebFragment webFragment = new WebFragment();
            webFragment.setUrl("http://fieldreports.example/");
            webFragment.setFitPage(true);

            this.getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, webFragment)
                    .commit();
        }
    }
}
