/*
 * Shows the application's upload queue and keeps it current while the screen is open. A
 * BaseAdapter reads the list from the application on every call, so this activity holds no copy of
 * it. Row 0 is treated as the active upload and shows progress, errors and a thumbnail of the next
 * photo. A background thread polls every 100 ms; when the count, the first upload's photo index or
 * its error text changes, it refreshes the title and list on the UI thread. Tapping a row toggles
 * its pause flag, and after confirmation the menu flags either the first upload or all uploads to
 * be killed.
 */
package com.selriria.library.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.FileUpload;
import com.selriria.library.domain.Upload;

public class UploadList extends AppCompatActivity {
	private static final String TAG = UploadList.class.toString();
	
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
	
	private ListView lv;

	/**
	 * Queue size and first upload's photo index as they were at the last refresh; the polling
	 * thread compares the current values against these.
	 */
	private int lastUploadCnt;
	private int lastPhotosCnt;

	/**
	 * Loop condition for the polling thread: it is set before the thread starts and cleared from
	 * onDestroy.
	 */
	private boolean runBackgroundTask;

	/**
	 * Error text last drawn for row 0. getView sets it, and the poller clears it after triggering
	 * a refresh.
	 */
	private String lastErrors = "";

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.upload_list);

		lv = (ListView)this.findViewById(android.R.id.list);

		lv.setTextFilterEnabled(true);
		
		updateTitle();
		
		final AppOrderApplication appOrderApplication = (AppOrderApplication)getApplication();
		
		// adapter is a field initializer, so it already exists by the time onCreate runs.
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> av, View v, int index, long id)
			{
				// The tapped position is used directly as an index into the application's upload
				// list.
				pauseUpload(index);
				((BaseAdapter)lv.getAdapter()).notifyDataSetChanged();
			}
		});
		lv.invalidate();

		appOrderApplication.setReturnHere(ReportList.class);

        fieldOfficerCore.setColors();

		// Started last, after the adapter is attached, because it takes its initial snapshot from
		// the adapter.
		backgroundTask();
	}

	@Override
	protected void onDestroy() {
		// The polling thread sees the cleared flag at its next check, which is after at most one
		// 100 ms sleep.
		runBackgroundTask = false;
		
		super.onDestroy();
	}



	private BaseAdapter adapter = new BaseAdapter()
	{
		 public int getCount()
		 {
		 	return ((AppOrderApplication)getApplication()).getUploads().getUploads().size();
		 }
	
		 public Object getItem(int position)
		 {
			 AppOrderApplication appOrderApplication = (AppOrderApplication)getApplication();
			 // Out-of-range positions return null instead of throwing; the poller relies on this
			 // when it calls getItem(0) on an empty queue.
			 if (position >= getCount())
			 {
				 return null;
			 }

			 return appOrderApplication.getUploads().getUploads().get(position);
		 }
	
		 public long getItemId(int position)
		 {
		 	return position;
		 }

		 public View getView(int position, View convertView, ViewGroup parent)
		 {
			// A position equal to the count passes this test, but getItem then returns null, and
			// the null check below returns the blank row.
			if (position > getCount())
			{
				return null;
			}

			View ll = View.inflate(UploadList.this, R.layout.report_row, null);

			Upload upload = (Upload)getItem(position);
			if (upload == null)
			{
				return ll;
			}

			TextView text1 = (TextView)ll.findViewById(R.id.text1);
			TextView text2 = (TextView)ll.findViewById(R.id.text2);

			// Status is recomputed on each draw from the pause flag and the position, so a row
			// that moves up to position 0 becomes Uploading.
			updateUploadStatus(position, upload);
			text1.setText(upload.getStatus());

			if (position == 0)
			{
				// Example: a photoIndex of 3 with 10 photos shows "3 of 10 photos uploaded".
				text2.setText(String.format("%d of %d photos uploaded",upload.getPhotoIndex(), upload.getPhotos().size()));

				TextView text3 = (TextView) ll.findViewById(R.id.text3);
				text3.setTextColor(Color.RED);

				// Stores the error text as drawn, so the poller can detect when the errors change.
				lastErrors = errorString(upload);
				text3.setText(lastErrors);
			} else
			{
				text2.setText(String.format("%d photos", upload.getPhotos().size()));
			}

			ViewGroup icon = (ViewGroup) ll.findViewById(R.id.detailSelectLayout);
			if (position % 2 == 0)
			{
				icon.setBackgroundColor(0);
			} else
			{
				icon.setBackgroundColor(0x10000000);
			}

			ImageView imageView = (ImageView)ll.findViewById(R.id.detailSelectIcon);
			imageView.setImageDrawable(null);
			// Shows the next photo to send. Once photoIndex reaches the photo count, no thumbnail
			// appears, because the image was cleared just above.
			if (upload.getPhotoIndex() < upload.getPhotos().size())
			{
				FileUpload fileUpload = upload.getPhotos().get(upload.getPhotoIndex());
				// getFileStreamPath resolves the stored file name inside the app's private files
				// directory.
				imageView.setImageURI(Uri.parse(UploadList.this.getFileStreamPath(fileUpload.getFileName()).toString()));
			}

			return ll;
		 }
	};

	private Upload getItem(int position)
	{
		return (Upload)adapter.getItem(position);
	}

	private void backgroundTask()
	{
		this.runBackgroundTask = true;

		this.lastUploadCnt = adapter.getCount();
		// Guarded by the count because getItem(0) is null on an empty queue.
		this.lastPhotosCnt = adapter.getCount() > 0 ? this.getItem(0).getPhotoIndex() : 0;

		new Thread()
		{
			public void run()
			{
				while (runBackgroundTask)
				{
					try
					{
						// Polling interval; an interrupt is only logged, and the loop carries on.
						sleep(100);
					} catch (InterruptedException e)
					{
						Log.e(TAG, "sleep interrupted");
					}

					// Rechecked after the sleep so that no UI update is posted once onDestroy has
					// cleared the flag.
					if (!runBackgroundTask)
					{
						return;
					}

					// On an empty queue getItem(0) is null; the count guard and errorString both
					// handle that, so the null is never dereferenced.
					boolean stateChange = (lastUploadCnt != adapter.getCount() || (adapter.getCount() > 0 && lastPhotosCnt != getItem(0).getPhotoIndex())
							|| !lastErrors.equals(errorString(getItem(0))));

					if (stateChange)
					{
						lastUploadCnt = adapter.getCount();
						lastPhotosCnt = adapter.getCount() > 0 ? getItem(0).getPhotoIndex() : 0;
						// Cleared here and refilled by getView for row 0, so the next poll
						// compares against what was actually drawn.
						lastErrors = "";

						// Views may only be touched on the UI thread, so the refresh is posted
						// there.
						runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								updateTitle();
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
			}
		}.start();
	}

	private void updateTitle()
	{
		// Example: three queued uploads give the title "Uploading - 3".
		String title = String.format("Uploading - %d",adapter.getCount());
		this.getSupportActionBar().setTitle(title);
	}
	
	

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.upload, menu);
        return true;
    }

	/**
	 * Only sets kill flags on Upload objects; nothing here removes an upload from the list.
	 */
	private void kill(boolean all)
	{
		AppOrderApplication appOrderApplication = (AppOrderApplication)getApplication();

		int cnt = 0;
		for (Upload upload : appOrderApplication.getUploads().getUploads())
		{
			upload.setKill(true);
			cnt++;
			// cnt is incremented before this test, so with all false the loop stops after flagging
			// the first upload, while with all true every upload is flagged.
			if (!all && cnt > 0)
			{
				break;
			}
		}
	}	

	private void pauseUpload(int index)
	{
		AppOrderApplication appOrderApplication = (AppOrderApplication)getApplication();
		Upload upload = appOrderApplication.getUploads().getUploads().get(index);

		Log.i(TAG, "Get Pause: " + upload.getPause());
		upload.setPause(!upload.getPause());				
		Log.i(TAG, "Set Pause: " + upload.getPause());

		updateUploadStatus(index, upload);
	}

	/**
	 * Pause takes precedence: a paused row 0 shows "Paused - Tap to retry" rather than
	 * "Uploading", and unpaused rows after the first show "Waiting".
	 */
	private void updateUploadStatus(int index, Upload upload)
	{
		String status;
		if (upload.getPause())
		{
			status = "Paused - Tap to retry";
		}
		else if (index == 0)
		{
			status = "Uploading";
		}
		else
		{
			status = "Waiting";
		}

		Log.i(TAG, "Status Value: " + status);
		upload.setStatus(status);

		((BaseAdapter)lv.getAdapter()).notifyDataSetChanged();
	}
	

	private void killDialog(final boolean all)
	{
		String message;
		if (all)
		{
			message = "This will kill all items in this list. Photos will be transferred to the gallery on next startup. May take up to 30 seconds.";
		}
		else
		{
			message = "This will kill the first item in this list. Photos will be transferred to the gallery on next startup. May take up to 30 seconds.";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(UploadList.this);
		// The dialog is not cancelable, so it closes only through Ok, which runs kill first, or
		// through Cancel.
		builder.setMessage(message)
		        .setCancelable(false)
		        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						kill(all);
						dialog.cancel();
					}
		        })
		        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        	   public void onClick(DialogInterface dialog, int id) {
		        		    dialog.cancel();
		        	   }
		        });
		AlertDialog alert = builder.create();
		alert.show();
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // kill flags only the first upload and killAll flags every upload, each after confirmation
        // in the dialog.
        if (id == R.id.kill)
		{
			killDialog(false);
			return true;
		}
		else if (id == R.id.killAll)
		{
			killDialog(true);
			return true;
		}

        switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return true;
		}
		return false;
    }	

	/**
	 * Returns an empty string for a null upload or a null error map, which lets the poller pass
	 * getItem(0) on an empty queue.
	 */
	private String errorString(Upload upload)
	{
		if (upload == null || upload.getErrors() == null)
		{
			return "";
		}
		else
		{
			StringBuilder sb = new StringBuilder();
			for (String key : upload.getErrors().keySet())
			{
				// Writes one line per error key with the count first: a key mapped to 2 becomes "2
				// - key" followed by CRLF. %d requires a whole-number value.
				sb.append(String.format("%d - %s", upload.getErrors().get(key), key)).append("\r\n");
			}
			return sb.toString();
		}
	}
	


}
