/*
 * Lets the user pick one filter for the report list: either a zone taken from the reports of a
 * linked zone report type, or one of the fixed WorkingReportType.SCOPE entries. Whether the app's
 * report type has a zone record type id decides which kind of list is built in onCreate and also
 * how a tap is handled. A tap either stores the zone on the report type and saves it, or stores
 * the scope index. In both cases it then clears the working report type's reports, broadcasts a
 * criteria-changed intent and finishes. The adapter reads the list field directly.
 */
package com.selriria.library.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.Reports;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.ReportParser;

import java.util.ArrayList;
import java.util.List;

public class Filter extends AppCompatActivity {

    private List<String> list;
    private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppOrderApplication app = (AppOrderApplication) getApplication();
        if (app.wasKilled(this)) {
            return;
        }
        setContentView(R.layout.plain_list);
        // The list has to be filled before setAdapter, because the adapter's getCount reads it.
        list = list();
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppOrderApplication app = (AppOrderApplication)getApplication();
                // This is the same test that list() uses, so the tapped position indexes the same
                // kind of list that was shown.
                if (app.getReportType().getZoneRecordTypeId() != null) {
                    zoneSelected(position);
                } else {
                    scopeSelected(position);
                }
                // The activity closes after any tap; other screens learn of the change through the
                // broadcast.
                finish();
            }
        });
        // The title shows the current filter in brackets, for example "Filter [All]" when
        // getFilterString returns "All".
        fieldOfficerCore.styleActionBar(String.format("Filter [%s]", fieldOfficerCore.getFilterString()));
    }

    private void zoneSelected(int position) {
        AppOrderApplication app = (AppOrderApplication) getApplication();
        ReportType reportType = app.getWorkingReportType().getReportType(this);
        // The row position maps straight to the zone name, because zoneList builds rows in the
        // same order.
        reportType.setZone(list.get(position));
        Parser.saveXml(this, reportType);
        // Drops the reports held by the working report type, since they were gathered under the
        // old zone.
        app.getWorkingReportType().setReports(null);
        reportListCriteriaChanged();    
    }

    private void scopeSelected(int position) {
        AppOrderApplication app = (AppOrderApplication) getApplication();
        // The scope is stored as an index into SCOPE; for example, tapping the third row stores 2,
        // which matches because scopeList adds one row per SCOPE entry in order.
        app.getWorkingReportType().setScope(position);
        app.getWorkingReportType().setReports(null);
        reportListCriteriaChanged();    
    }

    List<String> list() {
        AppOrderApplication app = (AppOrderApplication) getApplication();
        if (app.getReportType().getZoneRecordTypeId() != null) {
            return zoneList();
        }
        return scopeList();
   }

    private void reportListCriteriaChanged() { 
        Intent intent = new Intent();
        // The package name and the suffix are joined with no separator, so a package "a.b" gives
        // "a.bINTENT_REPORT_LIST_CRITERIA_CHANGED"; receivers must use this exact string.
        intent.setAction(getPackageName() + "INTENT_REPORT_LIST_CRITERIA_CHANGED");
        sendBroadcast(intent);      
    }
    
    List<String> zoneList() {
        AppOrderApplication app = (AppOrderApplication) getApplication();
        // The zone report type is found through the working type's zone record type id; its id,
        // turned into a string, selects which reports are read from disk.
        ReportType zoneReportType = app.findReportType(app.getWorkingReportType().getReportType(this).getZoneRecordTypeId());
        Reports zoneReports = new ReportParser().getFullReportsFromDisk(this, "" + zoneReportType.getId());
        List<String> list = new ArrayList<String>();
        app.getWorkingReportType().getReportType(this).getZone();
        // One row per zone report, labelled with its counter, in the order the reports come back
        // from disk.
        for (Report report : zoneReports.getReports()) {
            list.add(report.getCounter());
        }
        return list;
    }
    
    List<String> scopeList() {
        List<String> list = new ArrayList<String>();
        // Row i is SCOPE[i].toString(), so the row position doubles as the scope index.
        for (int i = 0; i < WorkingReportType.SCOPE.length; ++i) {
            list.add(WorkingReportType.SCOPE[i].toString());
        }
        return list;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Up is handled; any other item returns false and is left to the default handling.
        switch (item.getItemId()) {
          case android.R.id.home:
            finish();
            return true;
        }
        return false;
    }

    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position > getCount()) {
                return null;
            }
            // convertView is not reused, so each call inflates a new plain_row.
            TextView textView = (TextView) View.inflate(Filter.this, R.layout.plain_row, null);
            textView.setText(list.get(position));
            return textView;
        }
    };
    
}
