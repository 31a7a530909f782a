/*
 * Lists the application's download queue and keeps the list current from a polling thread. The
 * adapter reads the queue on every call: the first entry is shown as "Downloading" with its errors
 * in red, and every later entry as "Waiting". A thread started in onCreate checks every 100 ms
 * whether the queue length or the first entry's error text has changed, and if so posts a title
 * and list refresh to the UI thread. onDestroy clears runBackgroundTask, which ends that loop.
 */
package com.selriria.library.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.Download;

public class DownloadList extends AppCompatActivity {
	private static final String	TAG	= UploadList.class.toString();
	private FieldOfficerCore	fieldOfficerCore = new FieldOfficerCore(this);

	private int					lastDownloadCnt;
	/**
	 * Written by getView for row 0 and compared by the poll thread; the poll resets it to "" after
	 * scheduling a refresh, and the redraw sets it back, so unchanged errors cause no further
	 * refreshes.
	 */
	private String				lastErrors	= "";
	private boolean				runBackgroundTask;

	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);
		setContentView(R.layout.upload_list);
		ListView detailListing = (ListView) findViewById(android.R.id.list);
		detailListing.setTextFilterEnabled(true);
		fieldOfficerCore.setColors();
		updateTitle();
		AppOrderApplication a = (AppOrderApplication) getApplication();
		detailListing.setAdapter(adapter);
		detailListing.invalidate();
		// Records the report list, not this screen, as the place to return to.
		a.setReturnHere(ReportList.class);
		fieldOfficerCore.setColors();
		backgroundTask();
	}

	@Override
	protected void onDestroy() {
		runBackgroundTask = false;
		super.onDestroy();
	}

	private BaseAdapter	adapter	= new BaseAdapter() {
									public int getCount() {
										return ((AppOrderApplication) getApplication()).getDownloads().size();
									}

									public Object getItem(int arg1) {
										AppOrderApplication a = (AppOrderApplication) getApplication();
										// An out-of-range position gives null instead of an index
										// error, so a queue that shrank between calls is
										// tolerated.
										if (arg1 >= getCount()) {
											return null;
										}
										return a.getDownloads().get(arg1);
									}

									public long getItemId(int arg0) {
										return arg0;
									}

									public View getView(int position, View convertView, ViewGroup parent) {
										if (position > getCount()) {
											return null;
										}
										// A new row is inflated on every call, ignoring
										// convertView.
										convertView = View.inflate(DownloadList.this, R.layout.report_row, null);
										Download d = (Download) getItem(position);
										if (d == null) {
											return convertView;
										}
										TextView message = ((TextView) convertView.findViewById(R.id.text1));
										((TextView) convertView.findViewById(R.id.text2)).setText(d.getReportType().getId().toString());
										if (position == 0) {
											message.setText("Downloading");
											TextView retry = ((TextView) convertView.findViewById(R.id.text3));
											retry.setTextColor(Color.RED);
											// Storing the text here records what row 0 now shows,
											// for the poll thread to compare against.
											lastErrors = errorString(d);
											retry.setText(lastErrors);
										} else {
											message.setText("Waiting");
										}

										ViewGroup v = (ViewGroup) convertView.findViewById(R.id.detailSelectLayout);
										if (position % 2 == 0) {
											v.setBackgroundColor(0);
										} else {
											v.setBackgroundColor(0x10000000);
										}

										ImageView align = (ImageView) convertView.findViewById(R.id.detailSelectIcon);
										// These rows show no icon.
										align.setVisibility(View.GONE);
										return convertView;
									}
								};

	private Download getItem(int i) {
		return (Download) adapter.getItem(i);
	}

	private void backgroundTask() {
		runBackgroundTask = true;
		lastDownloadCnt = adapter.getCount();
		Thread t = new Thread() {
			public void run() {
				while (runBackgroundTask) {
					try {
						// Polls every 100 ms; an interrupt is only logged and the loop carries on.
						sleep(100);
					} catch (InterruptedException e) {
						Log.e(TAG, "sleep interrupted");
					}
					// Checked again after the sleep so a destroy during the wait ends the thread
					// without posting to the UI.
					if (!runBackgroundTask) {
						return;
					}
					// For example, the queue shrinking from 3 to 2 or a new error on the first
					// entry triggers a refresh; an empty queue skips the error check.
					if (lastDownloadCnt != adapter.getCount() || (adapter.getCount() > 0 && !lastErrors.equals(errorString(getItem(0))))) {
						lastDownloadCnt = adapter.getCount();
						lastErrors = "";
						runOnUiThread(new Runnable() {
							public void run() {
								updateTitle();
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
			}
		};
		t.start();
	}

	private void updateTitle() {
		// The title shows the queue length, for example "Downloading - 2".
		String title = String.format("Downloading - %d", adapter.getCount());
		getSupportActionBar().setTitle(title);
	}

	private String errorString(Download download) {
		if (download == null || download.getErrors() == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String s : download.getErrors().keySet()) {
			// Each error entry becomes its value, a dash and its key on its own line, for example
			// 3 and "timeout" give "3 - timeout".
			sb.append(String.format("%d - %s", download.getErrors().get(s), s)).append("\r\n");
		}
		return sb.toString();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}

}
