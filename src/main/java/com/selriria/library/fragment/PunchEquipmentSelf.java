/*
 * Builds a form that records an equipment punch with three spinners: a status, a job-type record
 * and an equipment record. It uploads the punch and closes the activity when a completion
 * broadcast arrives. onCreateView fills the spinners from the application's startup data and from
 * downloaded records, then fills a summary view by looking up the startup ids in the lists those
 * steps built. punch first runs valid(), which stores jobId and taskId in fields, then updates the
 * equipment kept in startup data, registers mUploadCompleteReceiver and starts the upload.
 * waitingOnUpload ties the upload, the receiver and onDestroy together.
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
import com.selriria.library.domain.Equipment;
import com.selriria.library.domain.Equipments;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PunchEquipmentSelf extends Fragment {
    private static final String TAG = PunchEquipmentSelf.class.toString();
    /**
     * All equipment records of the task report type; stays null when no punch-clock task is
     * configured, which findTask checks.
     */
    List<Report> equipments;
    List<Report> types;
    /**
     * What the equipment spinner shows after the latest filterTasks, possibly led by a blank
     * Report.
     */
    List<Report> filteredEquipment;
    /**
     * The full status list, including Start/End names; the spinner shows a filtered copy, but
     * findPunchClockStatus searches this full list.
     */
    List<PunchClockStatus> statuses;
    ReportType jobReportType;
    ReportType taskReportType;
    /**
     * Holds whatever app.upload returned; the receiver ignores broadcasts while it is false, and
     * onDestroy unregisters only while it is true.
     */
    protected boolean waitingOnUpload = false;
    /**
     * Written by valid() just before punch reads them; null when the matching spinner has no
     * selected item.
     */
    String jobId  = null;
    String taskId = null;

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.punch_equipment, container, false);
        AppOrderApplication app = (AppOrderApplication) getActivity().getApplication();

        // Order matters: the equipment list is filtered by the jobs spinner's selection, and
        // updateDetails reads statuses, types and equipments set here.
        createStatusSpinner(app, rootView);
        createTypeSpinner(app, rootView);
        createNameSpinner(app, rootView);

        View punchButton = rootView.findViewById(R.id.punchButton);
        punchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                punch();
            }
        });

        View user = rootView.findViewById(R.id.user);
        // Hidden, but still filled by updateDetails below.
        user.setVisibility(View.INVISIBLE);
        StartupData startupData = app.getStartupData();
        Equipments equipment = startupData.getEquipments();
        Log.d(TAG, "onCreateView: equipment: " + equipment.toXML());


        updateDetails(user, startupData.getUserRealName(), startupData.getStatus(),
                startupData.getJobId(), startupData.getTaskId());

        return rootView;
    }

    private void createStatusSpinner(AppOrderApplication app, View rootView) {
        statuses = app.getStartupData().getPunchClockStatuses().getPunchClockStatuses();

        // This local list shadows the field. It drops every status whose name contains "Start" or
        // "End" (case-sensitive substring), so "Shift End" is not offered while "Out" is.
        List<PunchClockStatus> statuses = new ArrayList<PunchClockStatus> ();
        for (PunchClockStatus status : this.statuses) {
            Log.d(TAG, "createStatusSpinner: status: " + status.getName());
            Log.d(TAG, "createStatusSpinner: status: " + status.getName().contains("End"));
            if (status.getName().contains("Start") || status.getName().contains("End"))
            {
                continue;
            }

            statuses.add(status);
            Log.d(TAG, "createStatusSpinner: statuses: " + statuses.toString());
            Log.d(TAG, "createStatusSpinner: statuses count: " + statuses.size());
        }

        ArrayAdapter<PunchClockStatus> statusesAdapter = new ArrayAdapter<PunchClockStatus>(getActivity(), R.layout.list_black_text,
                R.id.list_content, statuses);

        Spinner statusSpinner = (Spinner) rootView.findViewById(R.id.statuses);
        statusSpinner.setAdapter(statusesAdapter);

        // Preselects the user's current status by its position in the filtered list.
        int status = Utilities.findById(statuses, app.getStartupData().getStatus());
        statusSpinner.setSelection(status);
    }

    private void createTypeSpinner(AppOrderApplication app, View rootView) {
        rootView.findViewById(R.id.jobLayout).setVisibility(View.VISIBLE);

        // Fixed report type id; it supplies both the label (via findReportType) and the spinner
        // rows (via Downloader).
        String reportTypeId = "1622";
        jobReportType = app.findReportType(reportTypeId);
        ((TextView)rootView.findViewById(R.id.jobName)).setText(jobReportType.getName() + ":");

        types = Downloader.getRecords(getActivity(), reportTypeId).getReports();

        // When a job is optional, a blank Report goes first so none can be chosen; valid() treats
        // its null id as no job.
        if(!app.getStartupData().getPunchClockJobRequired()) {
            types = addNullReport(types);
        }

        ArrayAdapter<Report> taskTypeAdapter = new ArrayAdapter<Report>(getActivity(), R.layout.list_black_text,
                R.id.list_content, types);

        Spinner taskTypeSpinner = (Spinner) rootView.findViewById(R.id.jobs);
        taskTypeSpinner.setAdapter(taskTypeAdapter);
        int type = Utilities.findById(types, app.getStartupData().getJobId());
        taskTypeSpinner.setSelection(type);

        // Only when equipment depends on the job does each job selection rebuild the equipment
        // spinner.
        if(taskFromJob(app)) {
            taskTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // getView() is used because the callback runs after onCreateView has returned
                    // the layout.
                    filterTasks(getView());
                }
                public void onNothingSelected(AdapterView<?> parent) {
                    filterTasks(getView());
                }
            });
        }
    }

    private boolean taskFromJob(AppOrderApplication app)
    {
        // A null Boolean counts as false. This guard avoids an unboxing NullPointerException. With
        // no punch-clock task set up there is no equipment list to filter, so it is false too.
        return app.getStartupData().getPunchClockTask() != null
                && app.getStartupData().getPunchClockTaskFromJob() != null && app.getStartupData().getPunchClockTaskFromJob();
    }

    private void createNameSpinner(AppOrderApplication app, View rootView) {
        // With no punch-clock task configured, the equipment section stays hidden and equipments
        // stays null; taskFromJob is then false and findTask skips the lookup.
        if(app.getStartupData().getPunchClockTask() == null) {
            return;
        }

        String reportTypeId = "1623";
        taskReportType = app.findReportType(reportTypeId);
        Log.d(TAG, "createNameSpinner: taskReportType: " + taskReportType.toString());


        rootView.findViewById(R.id.taskLayout).setVisibility(View.VISIBLE);
        ((TextView)rootView.findViewById(R.id.taskName)).setText(taskReportType.getName() + ":");

        equipments = Downloader.getRecords(getActivity(), reportTypeId).getReports();

        // When filtering by job, the type spinner's listener fills the list on its first selection
        // instead.
        if(!taskFromJob(app)) {
            filterTasks(rootView);
        }
    }

    /**
     * Returns a new list with an empty Report at index 0 followed by the input in order, e.g. [A,
     * B] becomes [blank, A, B]; the input list is left unchanged.
     */
    private List<Report> addNullReport(List<Report> input) {
        List<Report> output = new ArrayList<Report>();
        Report nullTaskType = new Report();
        output.add(nullTaskType);
        output.addAll(input);
        return output;
    }

    /**
     * Rebuilds the equipment spinner. When equipment depends on the job, only records whose owning
     * report equals the selected job's id are kept, and records with no owner are logged and
     * skipped. Example: job "7" selected, owners "7", "8" and null, so only the first is kept,
     * plus the blank entry if equipment is optional. With no job selected, only that blank entry
     * can appear.
     */
    private void filterTasks(View rootView) {
        Report selectedType = (Report) getSelection(rootView, R.id.jobs);
        filteredEquipment = new ArrayList<Report>();

        AppOrderApplication app = (AppOrderApplication) getActivity().getApplication();

        // A blank first entry lets the user pick no equipment when it is optional.
        if(!app.getStartupData().getPunchClockTaskRequired())
        {
            filteredEquipment.add(new Report());
        }

        if(!taskFromJob(app)) {
            filteredEquipment.addAll(equipments);
        } else if (selectedType != null) {
            for(Report equipment : equipments) {
                if(equipment.getOwningReport() == null) {
                    Log.i(TAG, "no owner");
                }else if(equipment.getOwningReport().equals(selectedType.getId())) {
                    filteredEquipment.add(equipment);
                }
            }
        }

        ArrayAdapter<Report> taskNameAdapter = new ArrayAdapter<Report>(getActivity(), R.layout.list_black_text,
                R.id.list_content, filteredEquipment);

        Spinner taskNameSpinner = (Spinner) rootView.findViewById(R.id.tasks);
        taskNameSpinner.setAdapter(taskNameAdapter);

        // Each rebuild reselects the equipment saved in startup data, by its position in the new
        // list.
        int taskPosition = Utilities.findById(filteredEquipment, app.getStartupData().getTaskId());
        Log.i(TAG, "task off:" + taskPosition);
        taskNameSpinner.setSelection(taskPosition);
    }

    /**
     * Returns false with a toast when a required job is missing. Equipment is demanded only when
     * it is filtered by job. On success it copies the selected ids into jobId and taskId for
     * punch().
     */
    protected boolean valid() {
        Report selectedType = (Report) getSelection(getView(), R.id.jobs);
        AppOrderApplication app = (AppOrderApplication) getActivity().getApplication();
        if (app.getStartupData().getPunchClockJobRequired() && (selectedType == null || selectedType.getId() == null)) {
            Toast.makeText(getActivity(), jobReportType.getName() + " required",
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        // With no punch-clock task the tasks spinner has no adapter, so getSelectedItem returns
        // null and taskId stays null.
        Report selectedName = (Report) getSelection(getView(), R.id.tasks);
        if(taskFromJob(app))
        {
            if (selectedName == null || selectedName.getId() == null) {
                Toast.makeText(getActivity(), taskReportType.getName() + " required",
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        jobId = null;
        if (selectedType != null) {
            jobId = selectedType.getId();
        }
        taskId = null;
        if (selectedName != null) {
            taskId = selectedName.getId();
        }
        return true;
    }

    /**
     * Nothing is saved or sent unless valid() passes; it also sets jobId and taskId used below.
     */
    protected void punch() {
        if(!valid()) {
            return;
        }

        // Key/value copy of the punch appended to startup data via addEquipment.
        Map<String, String> equipment = new HashMap<String, String>();
        PunchClockStatus status = (PunchClockStatus) getSelection(getView(), R.id.statuses);
        String comments = ((TextView) getView().findViewById(R.id.comments)).getText().toString();
        String locationFriendlyName = ((TextView) getView().findViewById(R.id.friendly_location_name)).getText().toString();
        String usage = ((TextView) getView().findViewById(R.id.usage)).getText().toString();

        AppOrderApplication app = (AppOrderApplication) getActivity().getApplication();
        StartupData startupData = app.getStartupData();

        equipment.put("status", status.getName());
        equipment.put("type", jobId);
        equipment.put("equipment", taskId);
        equipment.put("usage", usage);

        Equipment milestone = new Equipment();
        milestone.setStatus(status.getName());
        milestone.setEquipmentTypeId(jobId);
        milestone.setEquipmentId(taskId);
        milestone.setUsage(usage);
        // Status "Out" adds the item to startup data's equipment list; any other status removes
        // the matching item.
        if (milestone.getStatus().equals("Out")) {
            startupData.addEquipmentItem(milestone);
        }else{
            startupData.removeEquipmentItem(milestone);
        }

        Log.d(TAG, "punch: Add Equipment: " + equipment.toString());
        startupData.addEquipment(equipment);
        Log.d(TAG, "punch: sd equipment: " + startupData.getEquipment().toString());
        Log.d(TAG, "punch: sd equipments:" + startupData.getEquipments().getEquipments().size());
        Log.d(TAG, "punch: sd equipments: " + startupData.getEquipments().toXML());

        Punch punch = new Punch(startupData.getUser(), status.getId(), jobId, taskId,
                app.getLocation(), comments, locationFriendlyName);
        punch.setUsage(usage);
        Log.i(TAG, punch.toXml());
        // Registered before the upload starts, so the completion broadcast can be caught; the
        // action is package-prefixed and the receiver is not exported.
        ContextCompat.registerReceiver(getActivity(), mUploadCompleteReceiver, new IntentFilter(
                                getActivity().getPackageName() + "INTENT_PUNCH_COMPLETE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Posts the punch XML to the "userPunch/xmlCreate" path.
        waitingOnUpload = app.upload(getActivity(), new UploadPunch(getActivity(), app,
                                                        "userPunch/xmlCreate", punch.toXml()));
    }

    /**
     * Returns null when the spinner has no adapter or no selected item.
     */
    protected Object getSelection(View rootView, int id) {
        Spinner spinner = (Spinner) rootView.findViewById(id);
        return spinner.getSelectedItem();
    }

    /**
     * Clears waitingOnUpload before acting, so a second broadcast does nothing. It then hides the
     * upload dialog, unregisters and finishes via proceed().
     */
    protected BroadcastReceiver mUploadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(!waitingOnUpload) {
                return;
            }
            waitingOnUpload = false;

            String response = intent.getStringExtra("response");
            Log.i(TAG, "got intent " + response);

            DialogUtility.hideUploadDialog(getActivity());

            Toast.makeText(getActivity(), "Punch received.",
                                        Toast.LENGTH_SHORT).show();
            // Unregistering here clears the registration made in punch(). onDestroy only
            // unregisters while still waiting, so the receiver is never unregistered twice.
            getActivity().unregisterReceiver(mUploadCompleteReceiver);

            proceed();
        }
    };

    /**
     * Overridable step after a received punch; here it closes the activity.
     */
    protected void proceed() {
        getActivity().finish();
    }

    // A paused screen still hears the completion; one closed while waiting lets the receiver go.
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(waitingOnUpload) {
            getActivity().unregisterReceiver(mUploadCompleteReceiver);
        }
    }

    /**
     * Fills the summary view from a User's name and status, job and task ids.
     */
    protected void updateDetails(View details, User user) {
        updateDetails(details, user.getName(), user.getStatusId(), user.getJobId(),
                user.getTaskId());
    }

    /**
     * Each field is cleared before lookup, so a missing id never leaves text from an earlier call.
     */
    protected void updateDetails(View details, String name, String statusId, String type, String equipment) {

        ((TextView) details.findViewById(R.id.name)).setText(name);

        PunchClockStatus status = findPunchClockStatus(statusId);
        TextView tv = (TextView) details.findViewById(R.id.status);
        tv.setText("");
        tv.setBackgroundColor(Color.TRANSPARENT);
        if(status != null) {
            tv.setText(status.getName());
            int color = -1;
            Log.i(TAG, status.getColor());
            // The status color is stored without '#', e.g. "FF0000" becomes "#FF0000"; a parse
            // failure leaves color at -1 and the background transparent.
            try {
                color = Color.parseColor("#" + status.getColor());
            }catch (Exception e){}

            if(color != -1) {
                tv.setBackgroundColor(color);
            }
        }

        Report typeRecord = findJob(type);
        tv = (TextView) details.findViewById(R.id.job);
        tv.setText("");
        if(typeRecord != null)
        {
            tv.setVisibility(View.VISIBLE);
            // Shows the record's counter rather than its name; equipment below does the same.
            tv.setText(typeRecord.getCounter());
        }

        Report equipmentRecord = findTask(equipment);
        tv = (TextView) details.findViewById(R.id.task);
        tv.setText("");
        if(equipmentRecord != null)
        {
            tv.setVisibility(View.VISIBLE);
            tv.setText(equipmentRecord.getCounter());
        }
    }



    /**
     * Returns null for a null or blank id, or when no status in the full list has that id.
     */
    private PunchClockStatus findPunchClockStatus(String statusId) {
        if(statusId == null || statusId.trim().equals("")) {
            return null;
        }

        for(PunchClockStatus status : statuses) {
            if(status.getId().equals(statusId)) {
                return status;
            }
        }
        return null;
    }

    private Report findJob(String jobId) {
        if(jobId == null || jobId.trim().equals("")) {
            return null;
        }

        // Entries with a null id, such as the blank one from addNullReport, are skipped.
        for(Report record : types) {
            if(record.getId() == null) continue;
            if(record.getId().equals(jobId)) {
                return record;
            }
        }
        return null;
    }

    private Report findTask(String equipmentId) {
        // Also returns null when equipments was never loaded (no punch-clock task).
        if(equipmentId == null || equipmentId.trim().equals("") || equipments == null) {
            return null;
        }

        for(Report record : equipments) {
            if(record.getId() == null) continue;
            if(record.getId().equals(equipmentId)) {
                return record;
            }
        }
        return null;
    }
}
