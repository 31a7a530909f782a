/*
 * Shows an equipment screen whose action-bar tabs are chosen by role: every user gets a Check Out
 * tab, and supervisors also get Users and QR Code tabs plus a refresh action. For supervisors,
 * refresh() fetches the user list on a worker thread behind a progress dialog. It stores the
 * result in the users field, which the activity hands out through getUsers(). On success it sends
 * a broadcast. On failure it offers a Retry alert that calls refresh() again. Each tab has a
 * TabListener that creates its fragment once and then attaches or detaches it as tabs change.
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
import androidx.fragment.app.FragmentTransaction;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.Users;
import com.selriria.library.fragment.PunchClockList;
import com.selriria.library.fragment.PunchClockQRCode;
import com.selriria.library.fragment.PunchEquipmentSelf;
import com.selriria.library.fragment.UsersProvider;
import com.selriria.library.fragment.dialog.AlertCancelAccept;
import com.selriria.library.fragment.dialog.Progress;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.xml.UsersParser;

public class PunchEquipment extends AppCompatActivity implements Progress.ProgressDialogListener, UsersProvider, AlertCancelAccept.AlertCancelAcceptListener {
    private static final String TAG= PunchEquipment.class.toString();

    private FieldOfficerCore fieldOfficerCore= new FieldOfficerCore(this);

    /**
     * Null until a fetch returns; written on the refresh worker thread and overwritten on every
     * refresh, so a failed fetch sets it back to null.
     */
    private Users users= null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this returns true, onCreate stops before styling the action bar or adding any tab.
        if (((AppOrderApplication) getApplication()).wasKilled(this)) {
            return;
        }

        fieldOfficerCore.styleActionBar("Equipment");

        ActionBar actionBar= getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        ActionBar.Tab tab= actionBar.newTab()
          .setText("Check Out")
          .setTabListener(new TabListener<PunchEquipmentSelf>(
            this, "Equip", PunchEquipmentSelf.class));
        actionBar.addTab(tab);
        // Non-supervisors get only the Check Out tab and no initial fetch; supervisors get two
        // more tabs and start a refresh right away.
        if (fieldOfficerCore.userUserHasRole("ROLE_SUPERVISOR")) {
            tab= actionBar.newTab()
              .setText("Users")
              .setTabListener(new TabListener<PunchClockList>(
                this, "Users", PunchClockList.class));
            actionBar.addTab(tab);

            tab= actionBar.newTab()
              .setText("QR Code")
              .setTabListener(new TabListener<PunchClockQRCode>(
                this, "QR Code", PunchClockQRCode.class));
            actionBar.addTab(tab);

            refresh();
        }

        // Runs after all tabs are added so the saved index refers to an existing tab; with no
        // saved state the first tab added stays selected.
        if (savedInstanceState != null) {
            actionBar.setSelectedNavigationItem(
              savedInstanceState.getInt("tab", 0));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "tab" and read back in onCreate when the activity is recreated.
        outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
    }

	@Override
	public void onCancelProgressDialog(int ID) {
        // The progress dialog's Cancel closes the whole screen, which is why the retry alert later
        // checks isFinishing().
        finish();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown, so only supervisors can reach
        // the refresh item.
        if (!fieldOfficerCore.userUserHasRole("ROLE_SUPERVISOR")) {
            return false;
        }
        MenuInflater inflater= getMenuInflater();
        inflater.inflate(R.menu.refresh, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId= item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        if (itemId == R.id.refresh) {
            refresh();
            return true;
        }
        return false;
    }

    private void refresh() {
        // Dialog id 0 is the progress dialog; the retry alert below uses id 1, and
        // onAcceptAlertCancelAccept refreshes whatever the id.
        DialogUtility.showProgressDialog(this, "Refresh", "Checking equipment status..", "Cancel", 0);

        Thread thread = new Thread() {
            @Override
            public void run() {
                AppOrderApplication appOrderApplication= (AppOrderApplication) getApplication();
                UsersParser usersParser= new UsersParser();
                users= usersParser.getUsersFromServer(PunchEquipment.this, appOrderApplication.getStartupData().getUser());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dialog changes are posted to the UI thread because this code runs on the
                        // worker thread.
                        DialogUtility.hideProgressDialog(PunchEquipment.this);
                    }
                });

                // A null result only raises the alert for supervisors; any other outcome falls
                // through to the broadcast.
                if ((users == null) && fieldOfficerCore.userUserHasRole("ROLE_SUPERVISOR")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // a screen closed by the cancel gets no dialog
                            if (!isFinishing()) {
                                DialogUtility.showAlertCancelAccept(PunchEquipment.this, "No connection", "This feature requires internet access. Check settings and signal strength.", "Retry", 1);
                            }
                        }
                    });
                }
                else {
                    Intent intent = new Intent();
                    // The suffix is appended with no separator, so a package named a.b gives the
                    // action a.bINTENT_USER_REFRESH_COMPLETE.
                    intent.setAction(getPackageName() + "INTENT_USER_REFRESH_COMPLETE");
                    sendBroadcast(intent);
                }
            }
        };
        thread.start();
    }

    @Override
    public Users getUsers() {
        // May return null before the first fetch completes or after a failed one.
        return users;
    }

    @Override
    public void onCancelAlertCancelAccept(int appOrderDialogID) {
    }

    @Override
    public void onAcceptAlertCancelAccept(int appOrderDialogID) {
        refresh();
    }

    /**
     * Keeps one fragment per tab. The fragment is added under its tag the first time, detached
     * when another tab is picked and reattached later, so its state survives tab switches.
     */
    private class TabListener<T extends Fragment> implements ActionBar.TabListener {
        private Fragment mFragment;
        private final FragmentActivity mActivity;
        private final String mTag;
        private final Class<T> mClass;

        public TabListener(FragmentActivity activity, String tag, Class<T> clz) {
            mActivity = activity;
            mTag = tag;
            mClass = clz;
        }

        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Covers three cases: a fragment this listener already holds is reattached, one the
            // fragment manager kept under the same tag (as after recreation) is adopted, and
            // otherwise a new one is added to the content view.
            Fragment preInitializedFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
            if (mFragment != null) {
                ft.attach(mFragment);
            } else if (preInitializedFragment != null) {
                mFragment = preInitializedFragment;
                ft.attach(preInitializedFragment);
            } else {
                mFragment = Fragment.instantiate(mActivity, mClass.getName());
                ft.add(android.R.id.content, mFragment, mTag);
            }
        }

        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (mFragment != null) {
                ft.detach(mFragment);
            }
        }

        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }
}
