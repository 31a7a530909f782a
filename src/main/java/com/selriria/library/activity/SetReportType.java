/*
 * Builds one list of the user's report types followed by their record types, so a tapped row's
 * position indexes the same combined list. The chosen type becomes the application's working type
 * and its current type, and is written to the settings XML. A broadcast then announces the change
 * before the screen finishes. The action bar shows the type that was current when the screen
 * opened.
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
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.xml.Parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's report and record types; picking one makes it the current type, remembers it in
 * the user settings and broadcasts a criteria change carrying the new type id, then closes.
 */
public class SetReportType extends AppCompatActivity {

    private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
    private List<ReportType> types;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppOrderApplication app = (AppOrderApplication) getApplication();
        // After a process kill, onCreate stops before any layout or list is set up, so the screen
        // stays empty.
        if (app.wasKilled(this)) {
            return;
        }
        setContentView(R.layout.plain_list);
        // Report types come first and record types are appended after them. With 3 report types
        // and 2 record types, position 4 is the second record type.
        types = new ArrayList<ReportType>(app.getStartupData().getUsersReportTypes());
        types.addAll(app.getStartupData().getUsersRecordTypes());
        List<String> names = new ArrayList<String>();
        for (ReportType type : types) {
            names.add(type.getName());
        }
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.plain_row, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                reportTypeSelected(types.get(position));
                finish();
            }
        });
        fieldOfficerCore.styleActionBar(String.format("Type [%s]", app.getReportType().getName()));
    }

    private void reportTypeSelected(ReportType reportType) {
        AppOrderApplication app = (AppOrderApplication) getApplication();
        String reportTypeId = reportType.getId().toString();
        // The working type is set by id string first, then the full ReportType is read back
        // through it; setReportType depends on that order.
        app.setWorkingReportType(reportTypeId);
        // The full type (with details) of the same id, so the working type keeps its sort.
        app.setReportType(app.getWorkingReportType().getReportType(this));

        UserSettings settings = app.getSettings();
        // The id string, not the object, is stored, which is the same form setWorkingReportType
        // takes.
        settings.setReportTypeId(reportTypeId);
        Parser.saveXml(this, settings);

        Intent intent = new Intent();
        // The action is the package name with the suffix appended directly, with no separator. The
        // new type id travels as an extra under ReportListCore.REPORT_TYPE_ID.
        intent.setAction(getPackageName() + "INTENT_REPORT_LIST_CRITERIA_CHANGED");
        intent.putExtra(ReportListCore.REPORT_TYPE_ID, reportTypeId);
        sendBroadcast(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) item is handled; any other item returns false so other handlers still
        // get it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }
}
