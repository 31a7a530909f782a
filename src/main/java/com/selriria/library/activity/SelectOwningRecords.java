/*
 * Walks the owning types one level at a time: onCreate fills chosen, showLevel lists the records
 * for level chosen.size(), and selected appends a pick and either shows the next level or calls
 * done(). records and names are parallel lists, so a row position indexes both, and the first
 * row's null record stands for "All". done() writes chosen to the working report type and, in
 * create mode, starts a new report; otherwise it broadcasts that the list criteria changed. For
 * example, with owning types [A, B] and chosen [a1], the list shows B records whose owning report
 * is a1's id.
 */
package com.selriria.library.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.Reports;
import com.selriria.library.utility.Utilities;
import com.selriria.library.xml.ReportParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the owning records of the current report type, outermost first, one list per owning type;
 * below the first level only records owned by the record picked above are offered. With the
 * create_report extra the owners already chosen are kept and a new report is started once all are
 * chosen; otherwise the choice replaces the owners that narrow the report lists, and the first row
 * "All" clears them.
 */
public class SelectOwningRecords extends AppCompatActivity {
    private static final String ALL = "All";

    private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
    private boolean createReport;
    private List<ReportType> owningTypes;
    private List<Report> chosen = new ArrayList<Report>();
    private List<Report> records = new ArrayList<Report>();
    private List<String> names = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppOrderApplication app = (AppOrderApplication) getApplication();
        if (app.wasKilled(this)) {
            return;
        }
        setContentView(R.layout.plain_list);
        // Only the string "true" switches on create mode; a missing extra means filter mode.
        createReport = "true".equals(getIntent().getStringExtra("create_report"));
        WorkingReportType wrt = app.getWorkingReportType();
        owningTypes = Utilities.getOwners(app, wrt.getReportType(this));
        if (createReport) {
            // In create mode the existing owners are kept, so the list opens at the first owning
            // type not yet chosen.
            chosen.addAll(wrt.getOwners());
        }

        adapter = new ArrayAdapter<String>(this, R.layout.plain_row, names);
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selected(position);
            }
        });
        // When every level is already chosen, including a type with no owning types (0 >= 0), the
        // list is skipped and done() runs at once.
        if (chosen.size() >= owningTypes.size()) {
            done();
            return;
        }
        showLevel();
    }

    private void showLevel() {
        ReportType type = owningTypes.get(chosen.size());
        Report above = chosen.size() > 0 ? chosen.get(chosen.size() - 1) : null;

        records.clear();
        names.clear();
        if (!createReport && above == null) {
            // The "All" row exists only at the top level outside create mode; its null record is
            // the marker selected() looks for.
            records.add(null);
            names.add(ALL);
        }
        // Records are read from the full reports saved on disk for this owning type.
        Reports reports = new ReportParser().getFullReportsFromDisk(this, type.getId().toString());
        if (reports != null) {
            for (Report report : reports.getReports()) {
                // Below the top level, a record with no owning report or a different one is
                // skipped.
                if (above != null && (report.getOwningReport() == null || !report.getOwningReport().equals(above.getId()))) {
                    continue;
                }
                records.add(report);
                names.add(report.getCounter());
            }
        }
        adapter.notifyDataSetChanged();
        fieldOfficerCore.styleActionBar("Select " + type.getName());
    }

    private void selected(int position) {
        Report report = records.get(position);
        // "All" is offered only at the top level, so chosen is empty here and done() clears the
        // owners.
        if (report == null) {
            done();
            return;
        }
        chosen.add(report);
        // Each pick fills one level; the last pick completes the owner path.
        if (chosen.size() < owningTypes.size()) {
            showLevel();
        } else {
            done();
        }
    }

    private void done() {
        AppOrderApplication app = (AppOrderApplication) getApplication();
        WorkingReportType wrt = app.getWorkingReportType();
        wrt.setOwners(chosen);
        if (createReport) {
            // The working details are cleared before a new report is started under the chosen
            // owners.
            wrt.setDetails(null);
            fieldOfficerCore.startNewReport(this);
        } else {
            // Lists are reloaded under the new owner path.
            wrt.setReports(null);
            Intent intent = new Intent();
            // The action is the package name followed by the suffix, the same form
            // AppOrderApplication.refresh sends.
            intent.setAction(getPackageName() + "INTENT_REPORT_LIST_CRITERIA_CHANGED");
            sendBroadcast(intent);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaving by the home button keeps the owners as they were.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }
}
