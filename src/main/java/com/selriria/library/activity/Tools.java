/*
 * Hosts the tools fragment from com.selriria.library.fragment in the activity's content area,
 * under a "Tools" action bar, with a home button that closes the screen.
 */
package com.selriria.library.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;

public class Tools extends AppCompatActivity {
	private static final String TAG = Tools.class.toString();

	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);

		AppOrderApplication application = (AppOrderApplication)getApplication();
		if (application.wasKilled(this))
		{
			return;
		}

		fieldOfficerCore.styleActionBar("Tools");

		// Only a fresh start adds the fragment. After a configuration change the fragment manager
		// restores the existing one, and adding it again would stack a second copy.
		if (savedInstanceState == null)
		{
			com.selriria.library.fragment.Tools tools = new com.selriria.library.fragment.Tools();

			// android.R.id.content is the activity's root content view, so no layout file is set.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, tools).commit();
		}
	}
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
        }
        return false;
    }
}
