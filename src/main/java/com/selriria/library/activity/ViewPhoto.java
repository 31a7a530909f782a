/*
 * Shows a single photo named by the url extra. Callers use the static viewPhoto helper, which
 * builds the intent. onCreate shows on-device files directly and hands any other url to the
 * application's drawable manager.
 */
package com.selriria.library.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;

public class ViewPhoto extends AppCompatActivity {
	private static final String TAG = ViewPhoto.class.toString();

	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	
	/**
	 * Starts ViewPhoto from any Context; the key "url" must match the one read in onCreate.
	 */
	public static void viewPhoto(Context context, String url)
	{
		Intent intent = new Intent(context, ViewPhoto.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);

		AppOrderApplication application = (AppOrderApplication)getApplication();
		if (application.wasKilled(this))
		{
			return;
		}

		this.setContentView(R.layout.view_photo);

		// The url extra must be present, because it is logged and then tested with startsWith
		// directly.
		String url = this.getIntent().getStringExtra("url");
		Log.d(TAG, url);

		ImageView image = (ImageView)findViewById(R.id.image);
		// Paths starting with "/data" are treated as on-device files and parsed into a URI; any
		// other string goes to fetchDrawableOnThread together with the target ImageView.
		if (url.startsWith("/data"))
		{
			image.setImageURI(Uri.parse(url));
		}
		else
		{
			application.getDrawableManager().fetchDrawableOnThread(url, image, false);
		}

		fieldOfficerCore.styleActionBar("Photo");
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
