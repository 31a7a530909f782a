/*
 * Lets one device punch any known user by scanning a QR code whose contents match a user id,
 * reusing the PunchClockSelf screen. onCreate reads the user list from the host activity and, on a
 * fresh start, opens the scanner at once. onActivityResult turns the scan into the current user,
 * and onResume then shows that user's details and preselects status, job and task. punch() writes
 * the choices into both the user and StartupData and uploads them. When the inherited receiver
 * hears that the upload finished, proceed() starts the next scan.
 */
package com.selriria.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.Punch;
import com.selriria.library.domain.PunchClockStatus;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.UploadPunch;
import com.selriria.library.domain.User;
import com.selriria.library.domain.Users;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class PunchClockQRCode extends PunchClockSelf {
    private static final String TAG = PunchClockQRCode.class.toString();
    private User user = null;
    private Users users;
    /**
     * Registered in onCreate and unregistered in onDestroy. Re-reading the list on each refresh
     * broadcast means a scan that was refused for lack of users can succeed on the next try.
     */
    protected BroadcastReceiver mRefreshCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            users = ((UsersProvider) getActivity()).getUsers();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        v.findViewById(R.id.user).setVisibility(View.VISIBLE);
        Button scanButton = (Button) v.findViewById(R.id.button2);
        scanButton.setVisibility(View.VISIBLE);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan();
            }
        });

        updateDetails(v, "", "", "", "");
        modifyButtons(v);

        return v;
    }

    /**
     * Shows the punch button only once a user is known. The scan button calls scan() either way;
     * only its label switches between Scan and Cancel.
     */
    private void modifyButtons(View v) {
        boolean haveUser = user != null;
        Button scanButton = (Button) v.findViewById(R.id.button2);
        Button punchButton = (Button) v.findViewById(R.id.punchButton);
        if (haveUser) {
            scanButton.setText("Cancel");
            punchButton.setVisibility(View.VISIBLE);
        } else {
            scanButton.setText("Scan");
            punchButton.setVisibility(View.GONE);
        }
    }

    /**
     * The host activity must implement UsersProvider, or the cast fails. A non-null
     * savedInstanceState means the fragment is being recreated, so the scanner is not opened again
     * on its own.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContextCompat.registerReceiver(getActivity(), mRefreshCompleteReceiver, new IntentFilter(getActivity().getPackageName() + "INTENT_USER_REFRESH_COMPLETE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        users = ((UsersProvider) getActivity()).getUsers();
        if (savedInstanceState == null) {
            if (users != null) {
                scan();
            }
        }

    }

    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mRefreshCompleteReceiver);
    }

    /**
     * With no user list nothing could be matched, so the scanner is never opened. Otherwise the
     * details are blanked first, so a previous user's data is not on screen while scanning.
     */
    private void scan() {
        if (users == null) {
            Toast.makeText(getActivity(), "No internet connectivity.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (getView() != null) {
            View v = getView().findViewById(R.id.user);
            updateDetails(v, "", "", "", "");

        }
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }

    /**
     * On return from the scanner Android delivers this before onResume, so onResume already sees
     * the new user. A blank, missing or cancelled scan leaves user null and shows a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i(TAG, "onActivityResult");
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        user = null;
        if (scanResult == null || scanResult.getContents() == null || scanResult.getContents().trim().equals("")) {
            Toast.makeText(getActivity(), "No result from scan.", Toast.LENGTH_LONG).show();
            return;
        }
        // The raw scanned text, untrimmed, must equal a user id exactly; an unknown id also leaves
        // user null.
        user = findUser(scanResult.getContents());

    }

    public void onResume() {
        super.onResume();
        modifyButtons(getView());
        View v = getView().findViewById(R.id.user);
        if (user != null) {
            updateDetails(v, user);
            setSelections(user.getStatusId(), user.getJobId(), user.getTaskId());
        } else {
            updateDetails(v, "", "", "", "");
        }
    }

    /**
     * Linear search by exact id that returns null when nothing matches. It relies on users being
     * set, which scan() checks before it starts a scan.
     */
    User findUser(String id) {
        for (User user : users.getUsers()) {
            if (user.getId().equals(id)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Unlike the parent, this punches for the scanned user and sends no comments or friendly
     * location name. valid() runs first because it fills in jobId and taskId.
     */
    protected void punch() {
        if (!valid()) {
            return;
        }

        if (user == null) {
            Toast.makeText(getActivity(), "No user entered.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        PunchClockStatus punchClockStatus = (PunchClockStatus) getSelection(getView(), R.id.statuses);
        AppOrderApplication application = (AppOrderApplication) getActivity().getApplication();
        StartupData startupData = application.getStartupData();

        // The user object is updated too, so scanning the same user again before the list is
        // refreshed preselects from this punch.
        user.setStatusId(punchClockStatus.getId());
        user.setJobId(jobId);
        user.setTaskId(taskId);

        startupData.setStatus(punchClockStatus.getId());
        startupData.setJobId(jobId);
        startupData.setTaskId(taskId);

        Punch punch = new Punch(user.getId(), punchClockStatus.getId(), jobId, taskId, application.getLocation());
        Log.i(TAG, punch.toXml());

        // This receiver is unregistered by the parent's upload receiver, or in onDestroy if still
        // waiting; punching twice before completion registers it twice.
        ContextCompat.registerReceiver(getActivity(), mUploadCompleteReceiver,
                new IntentFilter(getActivity().getPackageName() + "INTENT_PUNCH_COMPLETE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        waitingOnUpload = application.upload(getActivity(), new UploadPunch(getActivity(), application, "userPunch/xmlCreate", punch.toXml()));


    }

    /**
     * Runs after the upload completes; instead of closing the activity, it starts the scan for the
     * next user.
     */
    protected void proceed() {
        scan();
    }

    /**
     * Example: the user's status sits at index 2 of statuses with onTheClock "true", and
     * punchStatuses carry the flags "true" and "false"; the spinner then selects index 1. An
     * unknown status id passes -1 on unchanged.
     */
    protected void setSelections(String statusId, String jobId, String taskId) {
        Spinner statusSpinner = (Spinner) getView().findViewById(R.id.statuses);
        int currentItem = getStatusOff(statusId);
        if (currentItem >= 0) {
            // Preselect the first status whose on-the-clock state differs from the user's current one
            PunchClockStatus status = statuses.get(currentItem);
            String onTheClock = status.getOnTheClock();
            boolean newOnTheClock = onTheClock != null && onTheClock.equals("true") ? true : false;
            currentItem = findFirstOtherClockStatus(newOnTheClock ? "true" : "false");
        }
        statusSpinner.setSelection(currentItem);
        ((Spinner) getView().findViewById(R.id.jobs)).setSelection(getJobOff(jobId));
        ((Spinner) getView().findViewById(R.id.tasks)).setSelection(getTaskOff(taskId));
    }

    /**
     * Returns the index of the first status the spinner shows whose getOnTheClock() is not equal
     * to the given string; a null flag always counts as different. Returns -1 when all match.
     */
    private int findFirstOtherClockStatus(String currentOnTheClock) {
        int off = 0;
        for (PunchClockStatus status : punchStatuses) {
            String onTheClock = status.getOnTheClock();
            if (!currentOnTheClock.equals(onTheClock)) {
                return off;
            }
            off++;
        }
        return -1;
    }

    protected int getStatusOff(String statusId) {
        int off = 0;
        for (PunchClockStatus status : statuses) {
            if (status.getId().equals(statusId)) {
                return off;
            }
            off++;
        }
        return -1;
    }

    /**
     * Positions match the jobs spinner because it uses this same list. The blank entry added for
     * an optional job has a null id and is skipped, so a null jobId gives -1 rather than 0.
     */
    protected int getJobOff(String jobId) {
        if (jobs == null) {
            return -1;
        }
        int off = 0;
        for (Report job : jobs) {
            if (job.getId() != null && job.getId().equals(jobId)) {
                return off;
            }
            off++;
        }
        return -1;

    }

    protected int getTaskOff(String taskId) {
        if (tasks == null) {
            return -1;
        }
        int off = 0;
        for (Report task : tasks) {
            if (task.getId() != null && task.getId().equals(taskId)) {
                return off;
            }
            off++;
        }
        return -1;
    }

}
