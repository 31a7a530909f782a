/*
 * Lets the signed-in user record a punch-clock status, with an optional job and task, and upload
 * it. onCreateView builds the status, job and task spinners from StartupData and downloaded report
 * lists, and the lists it stores are then shared by the lookup methods. valid() both checks the
 * required choices and captures jobId and taskId, so punch() calls it before reading them. The
 * punch is saved to StartupData and sent through application.upload. A registered receiver then
 * hides the upload dialog and calls proceed() when the completion broadcast arrives.
 */
package com.selriria.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.Punch;
import com.selriria.library.domain.PunchClockStatus;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.UploadPunch;
import com.selriria.library.domain.User;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.utility.Downloader;
import com.selriria.library.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

public class PunchClockSelf extends Fragment {
    private static final String TAG = PunchClockSelf.class.toString();
    /**
     * Every status from StartupData, used for lookups by id; punchStatuses holds only the ones the
     * status spinner shows.
     */
    List<PunchClockStatus> statuses;
    List<PunchClockStatus> punchStatuses;
    /**
     * Null when no punch clock job is configured; otherwise the downloaded jobs, led by a blank
     * entry when a job is optional.
     */
    List<Report> jobs;
    ReportType jobReportType;
    /**
     * All downloaded tasks, or null when no punch clock task is configured; filteredTasks is the
     * part the tasks spinner currently shows.
     */
    List<Report> tasks;
    List<Report> filteredTasks;
    ReportType taskReportType;
    /**
     * Set from upload()'s result and cleared by the receiver; it decides whether the receiver acts
     * and whether onDestroy unregisters it.
     */
    protected boolean waitingOnUpload = false;
    /**
     * Filled by valid() from the spinner selections and read by punch(); null when nothing or the
     * blank entry is chosen.
     */
    String jobId = null;
    String taskId = null;

    /**
     * A broadcast that arrives while no upload is pending is ignored and leaves the receiver
     * registered. The flag is cleared before anything else, so only one broadcast is acted on per
     * upload.
     */
    protected BroadcastReceiver mUploadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!waitingOnUpload) {
                return;
            }
            waitingOnUpload = false;
            // The response is only logged.
            String response = intent.getStringExtra("response");
            Log.i(TAG, "got intent " + response);
            DialogUtility.hideUploadDialog(getActivity());
            Toast.makeText(getActivity(), "Punch received.",
                    Toast.LENGTH_SHORT).show();
            getActivity().unregisterReceiver(mUploadCompleteReceiver);
            proceed();
        }
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.punch_clock, container, false);
        AppOrderApplication application = (AppOrderApplication) getActivity().getApplication();
        // Each builder stores the list it loads in its field, and the details and lookup methods
        // below depend on those fields.
        createStatusSpinner(application, v);
        createJobsSpinner(application, v);
        createTasksSpinner(application, v);

        v.findViewById(R.id.punchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                punch();
            }
        });

        // The details panel starts with the signed-in user's saved name, status, job and task.
        View details = v.findViewById(R.id.user);
        details.setVisibility(View.VISIBLE);
        StartupData startupData = application.getStartupData();
        updateDetails(details, startupData.getUserRealName(), startupData.getStatus(), startupData.getJobId(), startupData.getTaskId());
        return v;
    }

    private void createStatusSpinner(AppOrderApplication application, View v) {
        // Keeps the full status list in statuses for lookups, while the spinner gets only the
        // statuses whose names contain neither "In" nor "Out", a case-sensitive substring test;
        // those are kept in punchStatuses.
        statuses = application.getStartupData().getPunchClockStatuses().getPunchClockStatuses();
        punchStatuses = new ArrayList<PunchClockStatus>();
        for (PunchClockStatus status : statuses) {
            if (status.getName().contains("In") || status.getName().contains("Out")) {
                continue;
            }
            punchStatuses.add(status);
        }
        ArrayAdapter<PunchClockStatus> statusAdapter = new ArrayAdapter<PunchClockStatus>(getActivity(), R.layout.list_black_text,
                R.id.list_content, punchStatuses);
        Spinner statusSpinner = (Spinner) v.findViewById(R.id.statuses);
        statusSpinner.setAdapter(statusAdapter);
        // Preselects the status that the last punch saved into StartupData.
        int statusOff = Utilities.findById(punchStatuses, application.getStartupData().getStatus());
        statusSpinner.setSelection(statusOff);
    }

    /**
     * When no punch clock job is configured this does nothing, which leaves jobs null and the job
     * row hidden.
     */
    private void createJobsSpinner(AppOrderApplication application, View v) {
        String punchClockJob = application.getStartupData().getPunchClockJob();
        if (punchClockJob == null) {
            return;
        }
        v.findViewById(R.id.jobLayout).setVisibility(View.VISIBLE);
        jobReportType = application.findReportType(application.getStartupData().getPunchClockJob());
        ((TextView) v.findViewById(R.id.jobName)).setText(jobReportType.getName() + ":");
        jobs = Downloader.getRecords(getActivity(), application.getStartupData().getPunchClockJob()).getReports();

        // When a job is optional, a blank Report goes first so the user can choose none; valid()
        // and the lookups treat its null id as no job.
        if (!application.getStartupData().getPunchClockJobRequired()) {
            jobs = addNullReport(jobs);
        }
        ArrayAdapter<Report> jobAdapter = new ArrayAdapter<Report>(getActivity(), R.layout.list_black_text,
                R.id.list_content, jobs);
        Spinner jobSpinner = (Spinner) v.findViewById(R.id.jobs);
        jobSpinner.setAdapter(jobAdapter);
        int jobOff = Utilities.findById(jobs, application.getStartupData().getJobId());
        jobSpinner.setSelection(jobOff);

        // When tasks depend on the job, the task list is rebuilt on every change of job, and also
        // when nothing is selected.
        if (taskFromJob(application)) {
            jobSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int pos, long id) {
                    filterTasks(getView());
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    filterTasks(getView());
                }
            });
        }
    }

    private boolean taskFromJob(AppOrderApplication application) {
        // Null counts as false here, and so does a flag with no punch clock task set up.
        return application.getStartupData().getPunchClockTask() != null
                && application.getStartupData().getPunchClockTaskFromJob() != null && application.getStartupData().getPunchClockTaskFromJob();
    }

    /**
     * Like the jobs spinner, this skips everything when no task is configured.
     */
    private void createTasksSpinner(AppOrderApplication application, View v) {
        String punchClockTask = application.getStartupData().getPunchClockTask();
        if (punchClockTask == null) {
            return;
        }
        tasks = Downloader.getRecords(getActivity(),
                application.getStartupData().getPunchClockTask()).getReports();
        v.findViewById(R.id.taskLayout).setVisibility(View.VISIBLE);
        taskReportType = application.findReportType(application.getStartupData().getPunchClockTask());
        ((TextView) v.findViewById(R.id.taskName)).setText(taskReportType.getName() + ":");

        // When tasks depend on the job, filling the spinner is left to the job listener; otherwise
        // every task is offered now.
        if (!taskFromJob(application)) {
            filterTasks(v);
        }
    }

    /**
     * Returns a new list with an empty Report first and does not change the given list.
     */
    private List<Report> addNullReport(List<Report> reports) {
        List<Report> result = new ArrayList<Report>();
        result.add(new Report());
        result.addAll(reports);
        return result;
    }

    /**
     * Example: tasks are owned by jobs "7" and "8", and one task has no owner. Choosing job "7"
     * keeps only the first task, plus a leading blank entry when a task is optional. The blank job
     * has a null id, so it matches no task.
     */
    private void filterTasks(View v) {
        Report currentJob = (Report) getSelection(v, R.id.jobs);
        filteredTasks = new ArrayList<Report>();
        AppOrderApplication application = (AppOrderApplication) getActivity().getApplication();
        if (!application.getStartupData().getPunchClockTaskRequired()) {
            filteredTasks.add(new Report());
        }
        if (!taskFromJob(application)) {
            filteredTasks.addAll(tasks);
        } else if (currentJob != null) {
            for (Report report : tasks) {
                if (report.getOwningReport() == null) {
                    Log.i(TAG, "no owner");
                    Log.i(TAG, "filterTasks: report: " + report.getId());
                    continue;
                }
                if (report.getOwningReport().equals(currentJob.getId())) {
                    filteredTasks.add(report);
                }
            }
        }
        ArrayAdapter<Report> taskAdapter = new ArrayAdapter<Report>(getActivity(), R.layout.list_black_text,
                R.id.list_content, filteredTasks);
        Spinner taskSpinner = (Spinner) v.findViewById(R.id.tasks);
        taskSpinner.setAdapter(taskAdapter);
        // Tries to keep the task saved in StartupData selected within the new list.
        int taskOff = Utilities.findById(filteredTasks, application.getStartupData().getTaskId());
        Log.i(TAG, "task off:" + taskOff);
        taskSpinner.setSelection(taskOff);
    }

    /**
     * Checks the required choices and only when they pass captures jobId and taskId. Both are
     * reset to null first, so an earlier choice never carries over.
     */
    protected boolean valid() {
        Report currentReport = (Report) getSelection(getView(), R.id.jobs);

        AppOrderApplication application = (AppOrderApplication) getActivity().getApplication();
        if (application.getStartupData().getPunchClockJobRequired() && (currentReport == null || currentReport.getId() == null)) {
            Toast.makeText(getActivity(), jobReportType.getName() + " required", Toast.LENGTH_SHORT).show();
            return false;
        }

        currentReport = (Report) getSelection(getView(), R.id.tasks);
        // A task is demanded whenever tasks depend on the job, whatever the task-required setting
        // says.
        if (taskFromJob(application) && (currentReport == null || currentReport.getId() == null)) {
            Toast.makeText(getActivity(), taskReportType.getName() + " required", Toast.LENGTH_SHORT).show();
            return false;
        }

        jobId = null;
        currentReport = (Report) getSelection(getView(), R.id.jobs);
        if (currentReport != null) {
            jobId = currentReport.getId();
        }
        taskId = null;
        currentReport = (Report) getSelection(getView(), R.id.tasks);
        if (currentReport != null) {
            taskId = currentReport.getId();
        }
        return true;
    }

    /**
     * Punches for the user stored in StartupData and sends the typed comments and friendly
     * location name along with the choices.
     */
    protected void punch() {
        if (!valid()) {
            return;
        }

        PunchClockStatus punchClockStatus = (PunchClockStatus) getSelection(getView(), R.id.statuses);
        String comments = ((TextView) getView().findViewById(R.id.comments)).getText().toString();
        String friendlyLocationName = ((TextView) getView().findViewById(R.id.friendly_location_name)).getText().toString();


        AppOrderApplication application = (AppOrderApplication) getActivity().getApplication();
        StartupData startupData = application.getStartupData();

        // Saving the choices lets the screen open next time with them preselected and shown in the
        // details.
        startupData.setStatus(punchClockStatus.getId());
        startupData.setJobId(jobId);
        startupData.setTaskId(taskId);

        Punch punch = new Punch(startupData.getUser(), punchClockStatus.getId(), jobId, taskId, application.getLocation(), comments, friendlyLocationName);
        Log.i(TAG, punch.toXml());

        ContextCompat.registerReceiver(getActivity(), mUploadCompleteReceiver,
                new IntentFilter(getActivity().getPackageName() + "INTENT_PUNCH_COMPLETE"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // upload() returns whether it is waiting; if it returns false the receiver stays
        // registered and onDestroy does not unregister it.
        waitingOnUpload = application.upload(getActivity(), new UploadPunch(getActivity(), application,
                "userPunch/xmlCreate", punch.toXml()));
    }

    /**
     * Returns the spinner's current item, which can be null; valid() allows for that.
     */
    protected Object getSelection(View v, int id) {
        Spinner spinner = (Spinner) v.findViewById(id);
        return spinner.getSelectedItem();
    }

    /**
     * Runs once an upload completes; here it closes the screen, and subclasses may do otherwise.
     */
    protected void proceed() {
        getActivity().finish();
    }

    /**
     * Unregisters only while an upload is pending, because the receiver unregisters itself once
     * done; until then it hears the completion even while the screen is paused.
     */
    public void onDestroy() {
        super.onDestroy();
        if (waitingOnUpload) {
            getActivity().unregisterReceiver(mUploadCompleteReceiver);
        }
    }

    protected void updateDetails(View v, User user) {
        updateDetails(v, user.getName(), user.getStatusId(), user.getJobId(), user.getTaskId());
    }

    /**
     * Each field is cleared before it is set, so a previous user's values do not remain when a new
     * id matches nothing.
     */
    protected void updateDetails(View v, String username, String statusId, String jobId, String taskId) {
        ((TextView) v.findViewById(R.id.name)).setText(username);
        PunchClockStatus status = findPunchClockStatus(statusId);
        TextView statusView = ((TextView) v.findViewById(R.id.status));
        statusView.setText("");
        statusView.setBackgroundColor(Color.TRANSPARENT);
        if (status != null) {
            statusView.setText(status.getName());
            Log.i(TAG, status.getColor());
            // -1 marks a colour that could not be parsed. The stored colour is hex without its
            // "#", so "FF0000" becomes "#FF0000".
            int statusColor = -1;
            try {
                statusColor = Color.parseColor("#" + status.getColor());
            } catch (Exception e) {
            }
            if (statusColor != -1) {
                statusView.setBackgroundColor(statusColor);
            }
        }

        Report job = findJob(jobId);
        TextView jobView = ((TextView) v.findViewById(R.id.job));
        jobView.setText("");
        // A found job makes its row visible and shows the report's counter; an unknown id only
        // empties the text.
        if (job != null) {
            jobView.setVisibility(View.VISIBLE);
            jobView.setText(job.getCounter());
        }


        Report task = findTask(taskId);
        TextView taskView = ((TextView) v.findViewById(R.id.task));
        taskView.setText("");
        if (task != null) {
            taskView.setVisibility(View.VISIBLE);
            taskView.setText(task.getCounter());
        }
    }

    /**
     * Searches the full statuses list, so statuses hidden from the spinner still show by name. A
     * null or blank id gives null.
     */
    private PunchClockStatus findPunchClockStatus(String statusId) {
        if (statusId == null || statusId.trim().equals("")) {
            return null;
        }

        for (PunchClockStatus status : statuses) {
            if (status.getId().equals(statusId)) {
                return status;
            }
        }
        return null;
    }

    private Report findJob(String jobId) {
        // jobs is null when no punch clock job is set up; the same holds for tasks in findTask.
        if (jobId == null || jobId.trim().equals("") || jobs == null) {
            return null;
        }

        for (Report report : jobs) {
            // Skips the blank entry added for an optional job, whose id is null.
            if (report.getId() == null) {
                continue;
            }
            if (report.getId().equals(jobId)) {
                return report;
            }
        }
        return null;
    }

    /**
     * Follows the same rules as findJob, over tasks.
     */
    private Report findTask(String taskId) {
        if (taskId == null || taskId.trim().equals("") || tasks == null) {
            return null;
        }
        for (Report report : tasks) {
            if (report.getId() == null) {
                continue;
            }
            if (report.getId().equals(taskId)) {
                return report;
            }
        }
        return null;

    }

}
