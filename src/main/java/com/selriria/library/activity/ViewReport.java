/*
 * Shows one report's details. The report comes from the in-memory cache held by the application's
 * working report type, or is fetched from the server on a background thread, and is then drawn as
 * rows. Background threads hand their results to the UI through mHandler or runOnUiThread, and
 * createView builds the rows from the report field. String intent extras decide whether the menu
 * offers selection, deletion, editing and task history, or no items. If a fetched report belongs
 * to another report type, switchReportType changes the application's type and onPause puts the
 * saved one back.
 */
package com.selriria.library.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DateDetail;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;
import com.selriria.library.fragment.dialog.AlertCancelAccept;
import com.selriria.library.fragment.dialog.DeleteDialog;
import com.selriria.library.fragment.dialog.Progress;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.xml.DateDetailsParser;
import com.selriria.library.xml.ReportParser;

public class ViewReport extends AppCompatActivity implements Progress.ProgressDialogListener, DeleteDialog.DeleteDialogListener , AlertCancelAccept.AlertCancelAcceptListener {
	/**
	 * The VIEW_ONLY, SELECT_REPORT and EDIT_REPORT extras are read as strings and passed to
	 * Boolean.parseBoolean, so a missing extra or any text other than "true" (in any case) counts
	 * as false.
	 */
	public static final String VIEW_ONLY = "viewOnly";
	public static final String EDIT_REPORT = "EDIT_REPORT";
	public static final String REPORT_ID = "reportId";
    public static final String REPORT_TYPE_ID = "reportTypeId";
	public static final String SELECT_REPORT = "SELECT_REPORT";
	private static final String TAG = ViewReport.class.toString();
	/**
	 * Request id given to the retry dialog and matched again in onAcceptAlertCancelAccept.
	 */
	private static final int DIALOG_DELETE_NO_CONNECTIVITY = 1;
	private Report report;
	private String reportId;
    private String reportTypeId;
	private Boolean viewOnly = false;
	private Boolean selecting = false;
	private Boolean editing = false;
	/**
	 * Cleared in onDestroy, so a download that finishes after the activity is gone returns before
	 * touching the UI.
	 */
	private boolean running = true;
	/**
	 * Set by the download thread while it runs; downloadReportTask returns at once while it is
	 * true.
	 */
	private boolean downloading = false;

	/**
	 * Created during construction on the main thread, so runnables posted from worker threads run
	 * on the UI thread.
	 */
	final Handler mHandler = new Handler();
	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);

	/**
	 * Holds the working report type that was active before switchReportType; restoreData puts its
	 * report type back and clears it.
	 */
	private WorkingReportType saveWorkingReportType = null;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the application says the process was killed, onCreate stops after super, before any
		// extras are read or the layout is set.
		if(((AppOrderApplication)getApplication()).wasKilled(this))
			return;

		downloading = false;
        viewOnly = Boolean.parseBoolean(getIntent().getStringExtra(VIEW_ONLY));
        selecting = Boolean.parseBoolean(getIntent().getStringExtra(SELECT_REPORT));
        editing = Boolean.parseBoolean(getIntent().getStringExtra(EDIT_REPORT));
        setContentView(R.layout.report_detail);
		reportId = getIntent().getStringExtra(REPORT_ID);
		reportTypeId = getIntent().getStringExtra(REPORT_TYPE_ID);
		// Either reuses a fresh cached copy and posts createView, or starts a server download that
		// posts it later.
		downloadReportTask(reportId);

		fieldOfficerCore.setColors();
	}

	/**
	 * Posted when the server returned no report; it hides the progress dialog and shows an alert
	 * that can't be cancelled and whose Ok button only dismisses it.
	 */
	final Runnable mNoInternet = new Runnable() {
		public void run() {
			DialogUtility.hideProgressDialog(ViewReport.this);
			AlertDialog.Builder builder = new AlertDialog.Builder(ViewReport.this);
			builder.setMessage("No internet connectivity.")
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
                    }
				});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};
	
	final Runnable mCreateView = new Runnable() {
		public void run() {
			createView();
		}
	};
	
	/**
	 * Rebuilds listDetail from scratch on each call, in this order: an optional parent row, the
	 * review views of each detail wrapper, then an activities header and one row per date detail.
	 */
	private void createView() {
		ViewGroup view;
		LinearLayout list = (LinearLayout) findViewById(R.id.listDetail);
		list.removeAllViews();
		AppOrderApplication app = (AppOrderApplication) getApplication();
		app.getWorkingReportType().setReport(report);

		// The parent row keeps no button. Its arrow is tinted with the nav bar colour, and tapping
		// it opens the parent report in view-only mode.
		if(report.getParentId() != null) {
			view = (ViewGroup) View.inflate(this, R.layout.detail_edit_row, null);
			TextView name = (TextView) view.findViewById(R.id.name);
			TextView value = (TextView) view.findViewById(R.id.value);
			name.setText(report.getParentType());
			value.setText(report.getParentName());
			view.setBackgroundColor(0x10000000);
			list.addView(view);
			ViewGroup rem = (ViewGroup)view.findViewById(R.id.right);
			rem.removeView(view.findViewById(R.id.button));
			ImageView ivz = (ImageView)view.findViewById(R.id.right_arrow);
			Drawable dz = DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.ic_chevron_right_black_24dp));
			// The configured colour is prefixed with alpha 77, so a six-digit hex value gives
			// #77RRGGBB; Color.parseColor throws IllegalArgumentException on any other form.
			DrawableCompat.setTint(dz, Color.parseColor(String.format("#77%s", app.getReportType().getNavBarColor())));
			ivz.setImageDrawable(dz);

            LinearLayout row = (LinearLayout)view.findViewById(R.id.row);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, report.getParentId());
                    view(ViewReport.this, report.getParentId(), report.getReportType(), true);
                }
            });
		}
				
		// count moves on once per wrapper, not once per view, so all views from one wrapper share
		// a shade. For example, wrapper 0 with two views leaves both clear and wrapper 1 is
		// shaded. The count carries on into the date-detail rows so the striping continues.
		int count = 0;
		for(DetailTypeWrapper dtw : report.getDetailWrappers().getDetails()) {
			for(View v : dtw.getReview(this)) {
				if(count % 2 == 0)
					v.setBackgroundColor(0);
				else
					v.setBackgroundColor(0x10000000);
				list.addView(v);
			}
			count++;
		}
        // The activities section and its header appear only when the report has date details.
        if( report.getDateDetails().size() > 0) {
            LinearLayout l = (LinearLayout) findViewById(R.id.listDetail);
            ViewGroup l2 = (ViewGroup) View.inflate(this, R.layout.edit_details_activities_bar, null);
            l.addView(l2);
            for( final DateDetail dd : report.getDateDetails() ) {
                ViewGroup a = (ViewGroup) View.inflate(this, R.layout.activity, null);
                ((TextView) a.findViewById(R.id.name)).setText(dd.getName().trim());
                ((TextView) a.findViewById(R.id.date)).setText(dd.getDate());
                a.findViewById(R.id.completed_l).setVisibility(View.GONE);
                ((TextView) a.findViewById(R.id.notes)).setText(dd.getNote());
                if(count % 2 == 0) {
                    a.setBackgroundColor(0);
                } else {
                    a.setBackgroundColor(0x10000000);
                }
                count++;

                // Tapping an activity stores it as the working task and opens PerformTask for it.
                a.setOnClickListener(new View.OnClickListener(){
                    public void onClick(android.view.View v){
                        ((AppOrderApplication)getApplication()).getWorkingReportType().setTask(dd);
                        PerformTask.start(ViewReport.this);
                    }
                });

                l.addView(a);
            }
        }
        // The title is the report's counter, and the logo is a chevron tinted with the report
        // type's background colour.
        getSupportActionBar().setTitle(report.getCounter());
        Drawable dz = DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.ic_chevron_right_black_24dp));
        DrawableCompat.setTint(dz, Color.parseColor(String.format("#77%s", app.getReportType().getBackgroundColor())));
        getSupportActionBar().setLogo(dz);

        fieldOfficerCore.setColors();
    }
		
	@Override protected void onPause() {
		// Restores the saved report type before the activity leaves the foreground, so other
		// screens see the type that was active before this report switched it.
		restoreData();
		super.onPause();
	}
	
	@Override protected void onDestroy() {
		super.onDestroy();
		running = false;
	}
	
	private void restoreData() {
		if (saveWorkingReportType != null) {
			AppOrderApplication app = (AppOrderApplication) getApplication();
			Log.d(TAG, "Setting report type:" + saveWorkingReportType.getReportType(this).getId());
			app.setReportType(saveWorkingReportType.getReportType(this));
			saveWorkingReportType = null;
		}
	}
		
	/**
	 * Saves the current working report type first so restoreData can revert it. reportType must be
	 * a decimal number, or Long.parseLong throws NumberFormatException.
	 */
	private void switchReportType(String reportType) {
		AppOrderApplication app = (AppOrderApplication) getApplication();
		saveWorkingReportType = app.getWorkingReportType();
		app.setReportType(app.getPartialReportType(Long.valueOf(Long.parseLong(reportType))));
	}
	
	/**
	 * A stale cached report is dropped and downloaded again. If another screen left a return-to
	 * working type, its pending process runs against this report, the link is cleared, that type
	 * becomes the working one again and the view is rebuilt.
	 */
	@Override protected void onResume() {
		super.onResume();

		AppOrderApplication app = (AppOrderApplication) getApplication();
		if(app.getWorkingReportType().getReport() != null && app.getWorkingReportType().getReport().isStale()) {
			app.getWorkingReportType().removeFullReport(reportId);
			downloadReportTask(reportId);
		}

		WorkingReportType wrt = app.getWorkingReportType().getReturnTo();
		if(wrt != null) {
			if(app.getWorkingReportType().getReturnToProcess() != null) {
				app.getWorkingReportType().getReturnToProcess().doIt(app, report);
			}
			((AppOrderApplication) getApplication()).getWorkingReportType().setReturnTo(null);
			((AppOrderApplication) getApplication()).setWorkingReportType(wrt);
			createView();
		}
	}

	/**
	 * Opens a report with viewOnly false, so the menu is shown.
	 */
	public static void view(Activity a, String rid, String rtid) {
		view(a,rid,rtid,false);
	}

	public static void view(Activity a, String rid, String rtid, Boolean viewOnly) {
		Intent intent = new Intent(a, ViewReport.class);
		intent.putExtra(ViewReport.REPORT_ID, rid);
		intent.putExtra(ViewReport.REPORT_TYPE_ID, rtid);
		// Sent as the string "true" or "false" because onCreate reads it with getStringExtra.
		intent.putExtra(VIEW_ONLY, viewOnly.toString());
		a.startActivity(intent);
	}

	private void downloadReportTask(final String rid) {
		if(downloading)
			return;

		AppOrderApplication app = (AppOrderApplication)getApplication();
		// Cache hit: a fresh full copy is already in memory, so no network call is made, and edit
		// follows at once when EDIT_REPORT was set.
		if(app.getWorkingReportType().getFullReport(rid) != null && !app.getWorkingReportType().getFullReport(rid).isStale()) {
			Log.d(TAG, "have it in memory");
			this.report = app.getWorkingReportType().getFullReport(rid);
			app.getWorkingReportType().setReport(report);
			mHandler.post(mCreateView); 

			if(editing)
				edit();
			return;
		}

		Log.d(TAG, "downloading it");
		// Cancelling this dialog reaches onCancelProgressDialog, which finishes the activity.
		DialogUtility.showProgressDialog(this, null, "Loading.", "Cancel", 0);
		Thread thread = new Thread() {
			public void run(){
				downloading = true;
				AppOrderApplication app = (AppOrderApplication)getApplication();
				report = new ReportParser().getReportFromServer(ViewReport.this, rid);

				if(!running)
					return;

				if(report == null) {
					mHandler.post(mNoInternet);
				} else {
					DialogUtility.hideProgressDialog(ViewReport.this);
					// The report's type id is a string and is compared with the working type's id
					// turned into a string; on a mismatch the application switches to the report's
					// type.
					if(!report.getReportType().equals("" + app.getWorkingReportType().getReportType(ViewReport.this).getId())) {
						switchReportType(report.getReportType());
					}
					// Detail wrappers are built from the report type's detail type, then the
					// report is cached under its id and set as current, so the next open is a
					// cache hit.
					ReportType rt = app.getReportTypes().get(report.getReportType()).getReportType(ViewReport.this);
					report.setDetailWrappers(DetailTypeWrapper.factory(rt.getDetailType(), report, ViewReport.this));				
					app.getWorkingReportType().addFullReport(report.getId(), report);
					app.getWorkingReportType().setReport(report);

					Log.d(TAG, "downloaded report:" + report.getId());
					mHandler.post(mCreateView); 
				}
				downloading = false;
				// Runs after both outcomes; when the download failed, edit finds no cached report
				// and returns.
				if(editing)
					edit();
			}
		};
		thread.start();
	}
	
	/**
	 * Selecting shows only the select menu, and view-only mode shows no items. Otherwise, delete
	 * appears only when the type named by REPORT_TYPE_ID enables mobile deletion (null counts as
	 * off). History is removed unless the type is task-based, and activity is removed when
	 * visiting a parent or when the type has no task types.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		if(selecting) {
			inflater.inflate(R.menu.select_report, menu);
        } else {
            if(!viewOnly) {
                AppOrderApplication app = (AppOrderApplication) getApplication();
                if(reportTypeId != null) {
                    Boolean enableRecordDeletion = app.getReportTypes().get(reportTypeId).getReportType(this).getEnableMobileRecordDeletion();
                    if (enableRecordDeletion != null && enableRecordDeletion) {
                        inflater.inflate(R.menu.delete, menu);
                    }
                }
                inflater.inflate(R.menu.view_report, menu);
                if(!app.getWorkingReportType().getReportType(this).getTaskBased()) {
                    menu.removeItem(R.id.history);
                }
				if(app.isVisitingParent() || app.getReportType().getTaskTypes() == null)
					menu.removeItem(R.id.activity);
            }
        }

		return true;
	}
	
	/**
	 * Makes the report's type the working one, starts it with the report's detail wrappers as both
	 * details and current, starts the current wrapper, then returns RESULT_OK with the launching
	 * intent and finishes.
	 */
	private void edit() {
		AppOrderApplication app = (AppOrderApplication)getApplication();
		// Uses the cached full report for reportId, loaded by downloadReportTask; without it (the
		// server could not be reached) there is nothing to edit.
		Report report = app.getWorkingReportType().getFullReport(reportId);
		if (report == null) return;
		app.setWorkingReportType(report.getReportType());
		app.getWorkingReportType().start();
		app.getWorkingReportType().setDetails(report.getDetailWrappers());
		app.getWorkingReportType().setCurrent(report.getDetailWrappers());
		app.getWorkingReportType().getCurrent().start(this);
		setResult(RESULT_OK, getIntent());
		finish();
	}

	/**
	 * Fetches the report's activities off the UI thread, stores them on the cached report, and
	 * opens TaskHistory with the id under the literal key "REPORT_ID".
	 */
	private void showActivities() {
		DialogUtility.showProgressDialog(this, null, "Loading...", "Cancel", -1);
		Thread thread = new Thread() {
			public void run(){
				Report report = ((AppOrderApplication)getApplication()).getWorkingReportType().getFullReport(reportId);
				report.setActivities(new DateDetailsParser().getActivitiesFromServer(ViewReport.this, report.getId()).getDateDetails());
				Intent intent = new Intent(ViewReport.this, TaskHistory.class);
				intent.putExtra("REPORT_ID", reportId);
				startActivity(intent);
				DialogUtility.hideProgressDialog(ViewReport.this);
			}
		};
		thread.start();
	}

	/**
	 * Each handled item returns true; any other id returns false so the default handling applies.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.activity) {
			// Request code 300 is matched in onActivityResult.
			AddTask.start(this, true, 300); return true;
        } else if (id == R.id.deleteReport) {
			deleteReport(); return true; 
        } else if (id == R.id.edit) {
			edit(); return true; 
		} else if (id == R.id.history) {
			showActivities(); return true;
        } else if (id == R.id.select) {
			// Select and cancel both return RESULT_OK; the caller tells them apart by the "code"
			// extra.
			Intent i = new Intent();
			i.putExtra("code", "selected");
			setResult(RESULT_OK, i);
			finish();
			return true;
        } else if (id == R.id.cancel) {
			Intent i = new Intent();
			i.putExtra("code", "canceled");
			setResult(RESULT_OK, i);
			finish();
			return true;
        }
		return false;
	}

	private void deleteReport() {
		FragmentManager fm = ViewReport.this.getSupportFragmentManager();
		DeleteDialog dd = new DeleteDialog(this);
		dd.show(fm, "");
	}
	
	/**
	 * For request 300, RESULT_FIRST_USER finishes unless a return-to type is set, which onResume
	 * then handles. Any other result finishes only when the returned intent carries a "submit"
	 * extra.
	 */
	@Override public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if(requestCode == 300) {
			if(responseCode == RESULT_FIRST_USER) {
				AppOrderApplication app = (AppOrderApplication)getApplication();
				if(app.getWorkingReportType().getReturnTo() == null) {
					finish();
				}
			} else {
				if(intent != null) {
					String op = intent.getStringExtra("submit");
					if(op != null) {
						finish();
					}
				}
			}
		}
	}
	@Override
	public void onCancelProgressDialog(int which) {
		Toast.makeText(this, "Cancelled.", Toast.LENGTH_SHORT).show();
		finish();
	}

	/***********************************************************************************************
	 * Deleting a record
	 */

	@Override public void onDeleteDialogDelete() {
		// The spinner stays visible until the server replies, and it is hidden on both the success
		// and the failure path.
		findViewById(R.id.spinner).setVisibility(View.VISIBLE);
		Thread task = new Thread() {
			public void run(){
				final String response = new ReportParser().deleteReport(ViewReport.this, reportId);

				// A reply of "OK" means deleted, null means no connectivity, and any other text is
				// an error message.
				if(response != null && response.equals("OK")) { // OK!

					runOnUiThread(new Runnable() {
						@Override public void run() {
							AppOrderApplication app = (AppOrderApplication)getApplication();
							// Removes the report from the cached list of its type so lists no
							// longer show it.
							Report report = app.getWorkingReportType(reportTypeId).findReport(reportId);
							if(report != null) {
								app.getWorkingReportType(reportTypeId).getReports().getReports().remove(report);
                            }

							// RESULT_FIRST_USER tells the caller that the record was deleted.
							setResult(RESULT_FIRST_USER);
							finish();
							findViewById(R.id.spinner).setVisibility(View.GONE);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void
						run() {
							findViewById(R.id.spinner).setVisibility(View.GONE);
							// Accepting this dialog reaches onAcceptAlertCancelAccept with
							// DIALOG_DELETE_NO_CONNECTIVITY, which runs the whole delete again.
							if(response == null) {DialogUtility.showAlertCancelAccept(ViewReport.this, "No Connectivity", "Unable to communicate with the internet.", "Retry", DIALOG_DELETE_NO_CONNECTIVITY);
							} else {
								// Error responses are expected as "title:message"
								String title = "Error";
								String mess = "Unspecified error.";
								String[] b = response.split(":");
								// Only exactly two parts are used. "Denied:No access" gives title
								// "Denied" and message "No access"; text with no colon or with two
								// colons keeps the defaults.
								if(b.length == 2) {
									title = b[0];
									mess = b[1];
								}
								DialogUtility.showAlertOk(ViewReport.this, title, mess, -1, true);
							}
						}
					});

				}
			}
		};
		task.start();
	}

	/**
	 * Only the connectivity retry id is handled; any other id is ignored.
	 */
	@Override public void onAcceptAlertCancelAccept(int which) {
		switch(which) {
		case DIALOG_DELETE_NO_CONNECTIVITY:
			onDeleteDialogDelete();
		}
	}

	/**
	 * Declining the retry does nothing more than close the dialog; the report stays on screen.
	 */
	@Override public void onCancelAlertCancelAccept(int which) {
	}

}
