/*
 * Shows a review of the working report type's current item. Each DetailTypeWrapper supplies review
 * views, which are stacked in one LinearLayout with alternating shading. The action bar title is
 * the current item's value text, and home closes the screen.
 */
package com.selriria.library.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.detail.detail.DetailTypeWrapper;

public class ViewDetails extends AppCompatActivity {
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AppOrderApplication application = (AppOrderApplication)getApplication();
		if (application.wasKilled(this))
		{
			return;
		}
		
		this.setContentView(R.layout.list_detail);

		LinearLayout listDetail = (LinearLayout)this.findViewById(R.id.listDetail);
		// Adds 15 px of bottom padding below the last row.
		listDetail.setPadding(0,0,0,15);

		fieldOfficerCore.styleActionBar(application.getWorkingReportType().getCurrent().getValueText(this));

		// cnt runs across all wrappers, so the striping continues unbroken from one detail type's
		// views to the next; here even rows are shaded, the reverse of the other list screens.
		int cnt = 0;
		for (DetailTypeWrapper detailType : application.getWorkingReportType().getCurrent().getDetails())
		{
			// One wrapper can contribute several views, and each one is striped separately.
			for (View view : detailType.getReview(this))
			{
				if (cnt % 2 == 0)
				{
					view.setBackgroundColor(0x10000000);
				}
				else
				{
					view.setBackgroundColor(0);
				}
				listDetail.addView(view);
				cnt++;
			}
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
