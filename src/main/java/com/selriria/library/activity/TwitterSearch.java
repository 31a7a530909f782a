/*
 * Hosts a TwitterFragment that is configured from the launching intent. SEARCH is forwarded to the
 * fragment as an argument under the same key, and TITLE styles the action bar. COLOR and ALPHA
 * optionally tint the window background. Home closes the screen.
 */
package com.selriria.library.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.fragment.TwitterFragment;

public class TwitterSearch extends AppCompatActivity {
	public static final String SEARCH = "SEARCH";
	public static final String TITLE = "TITLE";
	public static final String COLOR = "COLOR";
	public static final String ALPHA = "ALPHA";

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

		// Without a TITLE extra, the action bar is left unstyled.
		if (this.getIntent().getStringExtra(TITLE) != null)
		{
			fieldOfficerCore.styleActionBar(this.getIntent().getStringExtra(TITLE));
		}

		// The fragment is created only on first start; on recreation the fragment manager restores
		// it together with its saved arguments.
		if (savedInstanceState == null)
		{
			TwitterFragment twitterFragment = new TwitterFragment();

			Bundle args = new Bundle();
			args.putString(SEARCH, this.getIntent().getStringExtra(SEARCH));
			twitterFragment.setArguments(args);

			getSupportFragmentManager().beginTransaction().add(android.R.id.content, twitterFragment).commit();
		}

		// 123456789 acts as a sentinel default, so the color is applied only when the caller
		// supplied COLOR; a caller passing exactly that value is treated as having passed none.
		if (this.getIntent().getIntExtra(COLOR, 123456789) != 123456789)
		{
			this.getWindow().getDecorView().setBackgroundColor(this.getIntent().getIntExtra(COLOR, 0));
		}
		// An ALPHA of -1 means unset. Any other value is applied to the decor background drawable,
		// and Drawable.setAlpha takes values from 0 to 255.
		if (this.getIntent().getIntExtra(ALPHA, -1) != -1)
		{
			this.getWindow().getDecorView().getBackground().setAlpha(this.getIntent().getIntExtra(ALPHA, 0));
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
