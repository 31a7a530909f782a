/*
 * Shows a tabbed punch-clock screen: every user gets a Self tab, supervisors also get Users and QR
 * Code tabs, and for supervisors the users list is loaded from the server on a background thread.
 * Fragments read that list through getUsers from UsersProvider and learn that a load finished from
 * a broadcast whose action is the package name followed directly by
 * "INTENT_USER_REFRESH_COMPLETE". A failed load for a supervisor brings up a Retry alert that
 * calls refresh again, and canceling the progress dialog closes the screen.
 */
package com.selriria.library.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.Users;
import com.selriria.library.fragment.PunchClockList;
import com.selriria.library.fragment.PunchClockQRCode;
import com.selriria.library.fragment.PunchClockSelf;
import com.selriria.library.fragment.UsersProvider;
import com.selriria.library.fragment.dialog.AlertCancelAccept;
import com.selriria.library.fragment.dialog.Progress;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.xml.UsersParser;

public class PunchClock extends AppCompatActivity implements Progress.ProgressDialogListener, UsersProvider,
	AlertCancelAccept.AlertCancelAcceptListener {

	/**
	 * Keeps one fragment per tab, attaching it on select and detaching it on unselect; it reuses a
	 * fragment already held under its tag before creating a new one in the content view.
	 */
	private class TabListener<T extends Fragment> implements ActionBar.TabListener {
		private final FragmentActivity mActivity;
		private final String mTag;
		private final Class<T> mClass;
		private Fragment mFragment;
	
		public TabListener(FragmentActivity activity, String tag, Class<T> cls) {
			mActivity = activity;
			mTag = tag;
			mClass = cls;
		}
	
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			FragmentManager fm = mActivity.getSupportFragmentManager();
			// After the activity is recreated the fragment manager may already hold this tab's
			// fragment; reusing it avoids adding a second copy.
			Fragment preInitializedFragment = fm.findFragmentByTag(mTag);
			if (mFragment != null) {
				ft.attach(mFragment);
			} else {
				if (preInitializedFragment != null) {
					mFragment = preInitializedFragment;
					ft.attach(mFragment);
				} else {
					mFragment = Fragment.instantiate(mActivity, mClass.getName());
					ft.add(android.R.id.content, mFragment, mTag);
				}
			}
		}
		
		/**
		 * Detach keeps the fragment instance, so selecting the tab again reattaches the same one.
		 */
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (mFragment != null) {
				ft.detach(mFragment);
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
	private static final int DIALOG_CANCEL = 0;
	private static final int DIALOG_CONNECTIVITY = 1;
	private static final String TAG = PunchClock.class.toString();

	private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);

	/**
	 * Written by the refresh thread and read by the fragments; null until a load succeeds, and
	 * null again after a failed load.
	 */
	private Users users = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppOrderApplication application = (AppOrderApplication) getApplication();
		if (application.wasKilled(this))
			return;
		
		fieldOfficerCore.styleActionBar("Punch Clock");

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab()
			.setText("Self")
			.setTabListener(new TabListener<>(this, "Self", PunchClockSelf.class)));

		// Only supervisors get the extra tabs and the initial server load.
		if (fieldOfficerCore.userUserHasRole("ROLE_SUPERVISOR")) {
			actionBar.addTab(actionBar.newTab()
				.setText("Users")
				.setTabListener(new TabListener<>(this, "Users", PunchClockList.class)));
			actionBar.addTab(actionBar.newTab()
				.setText("QR Code")
				.setTabListener(new TabListener<>(this, "QR Code", PunchClockQRCode.class)));

			refresh();
		}
		// Restores the tab index saved in onSaveInstanceState, defaulting to the first tab.
		if (savedInstanceState != null)
            actionBar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
    }	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
	}
		
    @Override
    public void onCancelProgressDialog(int id) {
    	finish();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Non-supervisors get no menu, so they have no refresh action.
		if (!fieldOfficerCore.userUserHasRole("ROLE_SUPERVISOR"))
			return false;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.refresh, menu);
		
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) { // back
			finish();
			return true;
		}
		if (itemId == R.id.refresh) {
			refresh();
			return true;
		}
		return false;
	}

	/**
	 * Shows a progress dialog, fetches users for the startup user id off the UI thread, and hides
	 * the dialog on the UI thread once the call returns.
	 */
	private void refresh() {
		DialogUtility.showProgressDialog(this,
				"Refresh", "Getting updates from server..", "Cancel", DIALOG_CANCEL);
		(new Thread() {
			public void run() {
				final AppOrderApplication application = (AppOrderApplication) getApplication();
				UsersParser usersParser = new UsersParser();
				users = usersParser.getUsersFromServer(PunchClock.this,  application.getStartupData().getUser());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					DialogUtility.hideProgressDialog(PunchClock.this);
					}
				});
								
				// A null list alerts only supervisors; every other outcome sends the
				// refresh-complete broadcast.
				if (users == null && fieldOfficerCore.userUserHasRole("ROLE_SUPERVISOR"))
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// a screen closed by the cancel gets no dialog
							if (!isFinishing())
								DialogUtility.showAlertCancelAccept(PunchClock.this,
										"No connection",
										"Punch clock requires internet access. Check settings and signal strength.",
										"Retry", DIALOG_CONNECTIVITY);
						}
					});
				else {
					Intent refreshComplete = new Intent();
					refreshComplete.setAction(getPackageName() + "INTENT_USER_REFRESH_COMPLETE");
					sendBroadcast(refreshComplete);
				}
			}
		}).start();
	}

	@Override
	public Users getUsers() {
		return users;
	}

    @Override
    public void onAcceptAlertCancelAccept(int id) {
    	refresh();
    }

	@Override
	public void onCancelAlertCancelAccept(int id) {
		
	}
}
