/*
 * Shows the fixed WorkingReportType.SORT labels. A tap writes the row position into the
 * application's working report type and drops its cached report list. It then broadcasts the same
 * criteria-changed action the type picker uses, but with no extras, and finishes. The title shows
 * the current sort label through getSortString.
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

/**
 * Lists the sort orders; picking one stores its index as the working type's sort, clears cached
 * reports and broadcasts a criteria change, then closes.
 */
public class Sort extends AppCompatActivity {

    private FieldOfficerCore fieldOfficerCore = new FieldOfficerCore(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppOrderApplication app = (AppOrderApplication) getApplication();
        // After a process kill, onCreate stops before the list is built.
        if (app.wasKilled(this)) {
            return;
        }
        setContentView(R.layout.plain_list);
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(new ArrayAdapter<CharSequence>(this, R.layout.plain_row, WorkingReportType.SORT));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppOrderApplication app = (AppOrderApplication) getApplication();
                // Positions match the SORT indexes used by getSortString and the list requests.
                app.getWorkingReportType().setSort(position);
                // Cleared after the sort is set, so no list in the old order remains cached when
                // the broadcast goes out.
                app.getWorkingReportType().setReports(null);
                Intent intent = new Intent();
                // Unlike the type picker, no type id is attached, because the type itself has not
                // changed.
                intent.setAction(getPackageName() + "INTENT_REPORT_LIST_CRITERIA_CHANGED");
                sendBroadcast(intent);
                finish();
            }
        });
        fieldOfficerCore.styleActionBar(String.format("Sort [%s]", fieldOfficerCore.getSortString()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) item is handled; other items return false.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }
}
