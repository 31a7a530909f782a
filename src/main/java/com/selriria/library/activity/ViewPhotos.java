/*
 * Lists the photos of the working report type's current item. onCreate casts that item to Photos
 * and attaches the adapter it builds to the plain list layout. Home closes the screen.
 */
package com.selriria.library.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.detail.Photos;

public class ViewPhotos extends AppCompatActivity {

	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	
	private Photos.ImageAdapter imageAdapter;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.plain_list);

		// The current item must be a Photos instance; any other type makes this cast throw
		// ClassCastException.
		Photos photos = (Photos)((AppOrderApplication)getApplication()).getWorkingReportType().getCurrent();

		ListView lv = (ListView)this.findViewById(android.R.id.list);

		// The adapter comes from Photos itself and takes this activity as its context.
		imageAdapter = photos.getImageAdapter(this);
		lv.setAdapter(imageAdapter);

		fieldOfficerCore.styleActionBar("Photos");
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
