/*
 * Shows the reports for one day, chosen as an offset in days from today that the minus and plus
 * buttons, the date picker and the "today" menu item move. The adapter reads that day's list from
 * a per-date cache kept on the application's working report type and keyed by the M/d/yy string of
 * the day. On a cache miss it starts a background download, which fills the cache on the UI thread
 * and refreshes the list. The loading and cancel fields tie that download to the progress dialog.
 * onResume empties the cache, so a returning screen fetches its day again.
 */
package com.selriria.library.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.DateDetail;
import com.selriria.library.domain.DateDetails;
import com.selriria.library.domain.Report;
import com.selriria.library.fragment.dialog.Progress;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.GregorianCalendarPlus;
import com.selriria.library.xml.DateDetailsParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CalendarDay extends AppCompatActivity implements Progress.ProgressDialogListener {
	private static final String TAG = CalendarDay.class.toString();

	// there is also a class named System in this one
	public static class System {
	}

	/*
	 * adapter class for the reports of the selected day
	 */
	private class CalendarList extends BaseAdapter {
		/**
		 * The download starts for a date not yet cached, and only while no other download is running.
		 * Until it ends, an empty list comes back, so the list shows its empty view. getCount
		 * calls this, so a cache miss during layout is what starts the fetch.
		 */
		public List<DateDetail> getDates() {
			// A null outer map counts as a miss, the same as a day with no entry, and so starts a
			// download.
			AppOrderApplication a = (AppOrderApplication) getApplication();
			String dt = getDateSelString();
			List<DateDetail> x = null;
			if (a.getWorkingReportType().getDates() != null) {
				x = a.getWorkingReportType().getDates().get(dt);
			}

			/*
			 * don't retrieve dates unless there isn't already a download
			 * in progress and the date isn't there already
			 */
			if (!loading && x == null) {
				Log.d(TAG, "download activities");
				loading = true;
				cancel = false;
				downloadActivitiesTask(dt);
			}

			if (x == null) {
				return new ArrayList<DateDetail>();
			}
			Log.d(TAG, "already have activities for:" + dt);
			// The list comes from getDates(dt) on the working report type, not from x.
			return a.getWorkingReportType().getDates(dt);
		}

		public int getCount() {
			return getDates().size();
		}

		/**
		 * Returns the position itself, not a DateDetail; the click listener reads the row's data
		 * through getDates instead.
		 */
		public Object getItem(int arg1) {
			return Integer.valueOf(arg1);
		}

		public long getItemId(int arg0) {
			return Integer.valueOf(arg0);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(CalendarDay.this, R.layout.report_row, null);
			}
			AppOrderApplication a = (AppOrderApplication)getApplication();
			
			// Reads the cache directly rather than through getDates, so drawing a row never starts
			// a download; the positions asked for come from getCount, which used the same cached
			// list.
			List<DateDetail> dates = a.getWorkingReportType().getDates(getDateSelString());
			Report report = dates.get(position).getReport();
			((TextView)convertView.findViewById(R.id.text1)).setText(String.format("%s", dates.get(position).getName()));
			((TextView)convertView.findViewById(R.id.reportType)).setText(String.format("%s - %s", report.getCounter(), report.getType()));
			((TextView)convertView.findViewById(R.id.text3)).setText((report.getAddress() == null || report.getAddress().equals("null")?"":report.getAddress()));
			
			ViewGroup v = (ViewGroup)convertView.findViewById(R.id.detailSelectLayout);
			// Even rows get no background colour and odd rows a faint black tint with alpha 0x10,
			// giving striped rows.
			if (position%2 == 0) {
				v.setBackgroundColor(0);
			} else {
				v.setBackgroundColor(0x10000000);
			}
			
			ImageView align = (ImageView)convertView.findViewById(R.id.detailSelectIcon);
			/*
			 * we have a photo on the report list (not yet loaded)
			 */
			align.setImageDrawable(null);
			if (report.hasMainPhoto()) {
				// The main photo URL is built with the argument 90 and fetched on another thread
				// straight into this view.
				a.getDrawableManager().fetchDrawableOnThread(report.getMainPhotoUrl(CalendarDay.this, 90), align);
			} else {
				// Without a main photo on the list entry, a full report already held in memory may
				// still supply a locally loaded photo.
				Report fullReport = a.getWorkingReportType().getFullReport(report.getId());
				/*
				 * we have a photo on the report list (already loaded)
				 */
				if (fullReport != null && fullReport.getMainPhotoLocal() != null) {
					align.setImageDrawable(fullReport.getMainPhotoLocal());
				}
			}
			ImageView status = (ImageView)convertView.findViewById(R.id.statusIcon);
			status.setImageDrawable(FieldOfficerCore.getStatusIcon(CalendarDay.this, report));
			return convertView;
		}
		
		public long getOffset() {
			return offset;
		}
		
		public void setOffset(long offset) {
			// Writes the activity's offset, which getDateSelString reads; notifying the list makes
			// it call getCount, and so getDates, which may start the download for the new day.
			CalendarDay.this.offset = offset;
			notifyDataSetChanged();
		}
	}

	private FieldOfficerCore	fieldOfficerCore = new FieldOfficerCore(this);

	/**
	 * Written by the download thread and read in the runnable it posts to the UI thread.
	 */
	DateDetails tasks;

	/**
	 * Set by the progress dialog's cancel button and read by the download thread only after the
	 * parser returns, so a cancel discards the result but does not stop the request.
	 */
	boolean cancel;

	/**
	 * Formats both the heading date and the cache key; month and day are not zero-padded and the
	 * year has two digits.
	 */
	private SimpleDateFormat md_sdf = new SimpleDateFormat("M/d/yy");
	/**
	 * "E" gives the short day-of-week name for the heading.
	 */
	private SimpleDateFormat diw_sdf = new SimpleDateFormat("E");

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			GregorianCalendarPlus gc = new GregorianCalendarPlus(year, month, day);
			GregorianCalendarPlus gc2 = new GregorianCalendarPlus();
			// The new offset is the picked day's Julian day minus today's, so picking tomorrow
			// gives 1 and yesterday gives -1.
			calendarList.setOffset(gc.getJulianDay() - gc2.getJulianDay());
			updateView();
		}
	};

	CalendarList calendarList;

	private boolean loading = false;
	/**
	 * Days from today; 0 is today and negative values are past days.
	 */
	private long offset = 0;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		AppOrderApplication a = (AppOrderApplication) getApplication();
		// When the application reports it was killed, onCreate returns before any layout, listener
		// or adapter is set up.
		if (a.wasKilled(this)) {
			return;
		}
		setContentView(R.layout.calendar_day);
		findViewById(R.id.minus).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				changeDay(-1);
			}
		});

		findViewById(R.id.plus).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				changeDay(1);
			}
		});

		findViewById(R.id.dateButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				final java.util.Calendar c = java.util.Calendar.getInstance();
				// The picker always opens on today's date, whatever day is selected.
				new DatePickerDialog(CalendarDay.this, mDateSetListener, c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH)).show();
			}
		});

		calendarList = new CalendarList();
		ListView detailListing = (ListView) findViewById(R.id.list);
		detailListing.setTextFilterEnabled(true);
		detailListing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DateDetail d = calendarList.getDates().get(position);
				ViewReport.view(CalendarDay.this, d.getReport().getId(), d.getReport().getReportType());
			}
		});
		detailListing.setEmptyView(findViewById(R.id.empty));
		detailListing.setAdapter(calendarList);
		// Integer.MAX_VALUE marks a missing "offset" extra, and the next lines replace it with 0
		// so the screen opens on today.
		calendarList.setOffset(getIntent().getIntExtra("offset", Integer.MAX_VALUE));
		if (calendarList.getOffset() == Integer.MAX_VALUE) {
			calendarList.setOffset(0);
		}
		updateView();
		// Records this screen in the application as the one to return to.
		a.setReturnHere(CalendarDay.class);
		fieldOfficerCore.setColors();
		getSupportActionBar().setTitle("Calendar");
	}

	private void enableButtons(boolean b) {
		findViewById(R.id.minus).setEnabled(b);
		findViewById(R.id.plus).setEnabled(b);
		findViewById(R.id.dateButton).setEnabled(b);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "resumed");
		
		((AppOrderApplication) getApplication()).getWorkingReportType().clearDates();
		calendarList.notifyDataSetChanged();
		updateView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	private void changeDay(int diff) {
		calendarList.setOffset(calendarList.getOffset() + diff);
		updateView();
	}

	public void updateView() {
		java.util.Calendar c = java.util.Calendar.getInstance();
		// The same offset-to-day step as getDateSelString, so the heading always matches the day
		// whose reports are listed.
		c.add(java.util.Calendar.DAY_OF_MONTH, (int) calendarList.getOffset());
		((TextView) findViewById(R.id.name)).setText(diw_sdf.format(c.getTime()));
		((TextView) findViewById(R.id.date)).setText(md_sdf.format(c.getTime()));
	}

	private String getDateSelString() {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.add(java.util.Calendar.DAY_OF_MONTH, (int) offset);
		return md_sdf.format(c.getTime());
	}

	private void downloadActivitiesTask(final String dt) {
		// Disabling the buttons keeps the day fixed while the request runs; dt is captured, so the
		// result is cached under the day that was asked for.
		enableButtons(false);
		DialogUtility.showProgressDialog(this, "", "Loading.", "Cancel", 0);

		new Thread() {
			public void run() {
				AppOrderApplication a = (AppOrderApplication) getApplication();
				DateDetailsParser dp = new DateDetailsParser();
				// Blocks this worker thread until the parser returns.
				tasks = dp.getActivitiesForDate(CalendarDay.this, a.getStartupData().getUser(), a.getReportType().getId().toString(), dt);
				// A null result is taken as no connection. Nothing is cached, so a later call to
				// getDates for this day downloads it again.
				if (tasks == null) {
					runOnUiThread(new Runnable() {
						public void run() {
							DialogUtility.hideProgressDialog(CalendarDay.this);
							enableButtons(true);
							Toast.makeText(CalendarDay.this, "No internet connectivity.", Toast.LENGTH_SHORT).show();
							loading = false;
						}
					});
					return;
				}
				// A cancel drops the result without caching it. The next download clears the flag.
				if (cancel) {
					runOnUiThread(new Runnable() {
						public void run() {
							DialogUtility.hideProgressDialog(CalendarDay.this);
							enableButtons(true);
							loading = false;
						}
					});
					return;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						((AppOrderApplication) getApplication()).getWorkingReportType().getDates().put(dt, tasks.getDateDetails());
						DialogUtility.hideProgressDialog(CalendarDay.this);
						calendarList.notifyDataSetChanged();
						enableButtons(true);
					}
				});
				// On this path loading is cleared from the worker thread after posting, rather
				// than inside the posted runnable as on the other two paths.
				loading = false;
			}
		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.calendar_day, menu);
		return true;
	}

	private void viewMap() {
		AppOrderApplication a = (AppOrderApplication)getApplication();
		// The map screen gets the selected day through the working report type, as the same M/d/yy
		// string.
		a.getWorkingReportType().setDateSelectionString(getDateSelString());
		Intent i = new Intent(this, ReportMap.class);
		startActivity(i);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		if (id == R.id.viewMap) {
			viewMap();
			return true;
		}
		if (id == R.id.today) {
			// Returns to today by resetting the offset to 0.
			calendarList.setOffset(0);
			updateView();
			return true;
		}
		return false;
	}

	@Override
	public void onCancelProgressDialog(int arg0) {
		// Only raises the flag; the download thread checks it once the parser returns.
		cancel = true;
		Toast.makeText(this, "Canceled.", Toast.LENGTH_SHORT).show();
	}
}
