/*
 * Renders the reports of one report type, reading them from the application's working report type
 * state keyed by reportTypeId. The getView method picks one of three layouts. It uses a
 * large-photo row when the type's mobile list style is "Large Photo", a default row when the type
 * has no list field titles, and a custom row with up to four titled detail lines otherwise. Every
 * row shows the report's counter and, where one exists, a photo. A remote main photo is fetched
 * through the drawable manager; failing that, the local photo of the stored full report is shown,
 * and with neither the photo area is hidden. The report list itself lives in the application,
 * where ReportEndlessAdapter appends to it.
 */
package com.selriria.library.adapter;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;
import com.selriria.library.utility.Utilities;

public class ReportAdapter extends BaseAdapter {

    private AppCompatActivity activity;

    /**
     * Key passed to getWorkingReportType on every lookup; changing it switches which report list
     * this adapter shows.
     */
    private String reportTypeId;
    
    /**
     * View ids for four detail slots and their titles, filled in order so present fields pack into
     * the top slots.
     */
    private int [] LINES = new int[] {R.id.line1, R.id.line2, R.id.line3, R.id.line4};
    private int [] TITLES = new int[] {R.id.title1, R.id.title2, R.id.title3, R.id.title4};

    public ReportAdapter(AppCompatActivity activity, String reportTypeId) {
        this.activity = activity;
        this.reportTypeId = reportTypeId;

        // With no id given, falls back to the default working report type and stores its id as a
        // string.
        if(this.reportTypeId == null) {
            ReportType reportType = ((AppOrderApplication)activity.getApplication()).getWorkingReportType().getReportType(activity);
            this.reportTypeId = "" + reportType.getId();
        }
    }

    @Override
    public int getCount() {
        AppOrderApplication app = (AppOrderApplication)activity.getApplication();
        // Reports zero rows when the type or its report list is not loaded yet, so an empty list
        // shows instead of failing.
        return (app.getWorkingReportType(reportTypeId) != null &&
                app.getWorkingReportType(reportTypeId).getReports() != null) ?
                app.getWorkingReportType(reportTypeId).getReports().getReports().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // No null checks; callers stay below getCount, which is zero whenever the report list is
        // missing.
        return ((AppOrderApplication)activity.getApplication()).getWorkingReportType(reportTypeId).getReports().getReports().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppOrderApplication app = (AppOrderApplication)activity.getApplication();
        String reportListStyle = app.getWorkingReportType(reportTypeId).getReportType(activity).getMobileListStyle();
        ReportType reportType = app.getWorkingReportType(reportTypeId).getReportType(activity);

        // Exact, case-sensitive match on the list style.
        if(reportListStyle != null && reportListStyle.equals("Large Photo")) {
            return getLargeView(position, convertView, parent);
        }

        // Titles that are null or only whitespace mean the type defines no custom list fields.
        if(reportType.getListFieldsTitles() == null ||
                reportType.getListFieldsTitles().trim().equals("")) {
            return getSmallView(position, convertView, parent);
        }

        return getCustomView(position, convertView, parent);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent) {
        AppOrderApplication app = (AppOrderApplication)activity.getApplication();
        Report report = app.getWorkingReportType(reportTypeId).getReports().getReports().get(position);
        // convertView is not reused; every row is a fresh inflation, so no visibility changes
        // carry over between reports.
        View view = View.inflate(activity, R.layout.report_custom, null);

        //***************** ERROR CHECKING
        if(app.getWorkingReportType(reportTypeId).getReports() == null) {
            return view;
        }

        customFields(view, report);

        ViewGroup layout = (ViewGroup)view.findViewById(R.id.detailSelectLayout);
        // Alternating rows: even positions are transparent and odd ones get a faint black tint at
        // alpha 0x10.
        int color = position % 2 == 0 ? 0x00000000 : 0x10000000;
        layout.setBackgroundColor(color);

        ImageView icon = (ImageView)view.findViewById(R.id.detailSelectIcon);
        // Cleared first so the image only appears once the fetch for this report sets it.
        icon.setImageDrawable(null);
        if(report.hasMainPhoto()) {
            // Passes 90 to getMainPhotoUrl for the small thumbnail.
            app.getDrawableManager().fetchDrawableOnThread(report.getMainPhotoUrl(activity, 90), icon, false);
        } else {
            // No remote photo, so it looks for a locally stored copy of the full report by id.
            Report localReport = app.getWorkingReportType(reportTypeId).getFullReport(report.getId());
            if(localReport != null && localReport.getMainPhotoLocal() != null) {
                icon.setImageDrawable(localReport.getMainPhotoLocal());	
            } else {
                view.findViewById(R.id.iconLayout).setVisibility(View.GONE);
            }
            // The spinner is hidden only when no remote fetch was started; during a fetch it stays
            // visible.
            view.findViewById(R.id.row_spinner).setVisibility(View.GONE);
        }

        return view;
    }

    private View getSmallView(int position, View convertView, ViewGroup parent) {

        AppOrderApplication app = (AppOrderApplication)activity.getApplication();
        View view = View.inflate(activity, R.layout.report_row, null);

        //***************** ERROR CHECKING
        if(app.getWorkingReportType(reportTypeId).getReports() == null) {
            return view;
        }

        // For example, with 3 reports and position 5, 3 < 4 holds and an empty row is returned.
        if(app.getWorkingReportType(reportTypeId).getReports().getReports().size() < position - 1) {
            return view;
        }

        Report report = app.getWorkingReportType(reportTypeId).getReports().getReports().get(position);
        defaultFields(view, report);

        ViewGroup layout = (ViewGroup)view.findViewById(R.id.detailSelectLayout);
        int color = position % 2 == 0 ? 0x00000000 : 0x10000000;
        layout.setBackgroundColor(color);

        ImageView icon = (ImageView)view.findViewById(R.id.detailSelectIcon);
        icon.setImageDrawable(null);
        if(report.hasMainPhoto()) {
            app.getDrawableManager().fetchDrawableOnThread(report.getMainPhotoUrl(activity, 90), icon, false);
        } else {
            Report localReport = app.getWorkingReportType(reportTypeId).getFullReport(report.getId());
            if(localReport!= null && localReport.getMainPhotoLocal() != null) {
                icon.setImageDrawable(localReport.getMainPhotoLocal());	
            } else {
                view.findViewById(R.id.iconLayout).setVisibility(View.GONE);
            }
            view.findViewById(R.id.row_spinner).setVisibility(View.GONE);
        }

        return view;
    }

    private void defaultFields(View view, Report report) {
        TextView textTop = (TextView)view.findViewById(R.id.text1);
        // The counter is the row's headline.
        textTop.setText(String.format("%s", report.getCounter()));

        TextView statusView = (TextView)view.findViewById(R.id.text2);
        TextView reportTypeView = (TextView)view.findViewById(R.id.reportType);

        // A type counts as present only if it is non-null, not the literal text "null" and not
        // blank; then the status is shown in parentheses, so "Open" becomes "(Open)".
        if(report.getType() != null &&
                !report.getType().equals("null") && !report.getType().trim().equals("")) {
            reportTypeView.setText(String.format("%s", report.getType()));
            statusView.setText(String.format("(%s)", report.getStatus()));
        } else {
            statusView.setText(String.format("%s", report.getStatus()));
        }

        TextView address = (TextView)view.findViewById(R.id.text3);
        String addressString = "";
        if(report.getAddress() != null &&
                !report.getAddress().equals("null") && !report.getAddress().trim().equals("")) {
            addressString = report.getAddress();
        }

        // The address row is hidden rather than left blank when there is no usable address.
        if(addressString == null ||
                addressString.equals("null") || addressString.trim().equals("")){
            address.setVisibility(View.GONE);
        } else {
            address.setText(addressString);
        }

        TextView timestamp = (TextView)view.findViewById(R.id.text4);
        // The same null, "null" and blank test hides the date; otherwise Utilities.niceDate
        // formats it.
        if(report.getDateCreated() == null || 
                report.getDateCreated().equals("null") || report.getDateCreated().trim().equals("")){
            timestamp.setVisibility(View.GONE);
        } else {
            timestamp.setText(String.format("%s", Utilities.niceDate(report.getDateCreated())));
        }

        ImageView statusIcon = (ImageView)view.findViewById(R.id.statusIcon);
        // Rows whose report has no status icon hide the icon view.
        if(FieldOfficerCore.getStatusIcon(activity, report) != null) {
            statusIcon.setImageDrawable(FieldOfficerCore.getStatusIcon(activity, report));
        } else {
            statusIcon.setVisibility(View.GONE);
        }
    }
    
    private void customFields(View view, Report report) {
        AppOrderApplication app = (AppOrderApplication)activity.getApplication();
        // Supplies the per-field titles used below.
        ReportType reportType = app.getWorkingReportType(reportTypeId).getReportType(activity);
        
        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(String.format("%s", report.getCounter()));
        
        // Index of the next free slot; for example, if only details 0 and 2 have text, they fill
        // slots 0 and 1.
        int count = 0;
        for(int i = 0; i < 4; i++) {
            if(report.getDetailText(i) != null && !report.getDetailText(i).equals("null")  &&
                    !report.getDetailText(i).trim().equals("")) {
                TextView titleView = (TextView)view.findViewById(TITLES[count]);

                // A title is shown only when the type defines a non-blank title for that field
                // index; otherwise the title view keeps its layout default.
                if(reportType.getListFieldsTitle(i) != null && !reportType.getListFieldsTitle(i).trim().equals("")) {
                    titleView.setText(String.format("%s:", reportType.getListFieldsTitle(i)));
                    titleView.setVisibility(View.VISIBLE);
                }

                TextView lineView = (TextView)view.findViewById(LINES[count]);
                // The detail text is parsed as HTML and then turned back into plain text by %s, so
                // entities are decoded but styling is dropped.
                lineView.setText(String.format("%s", Html.fromHtml(report.getDetailText(i))));
                lineView.setVisibility(View.VISIBLE);
                count++;
            }
        }

        // With no detail lines at all, the report type fills the first line so the row is not
        // blank.
        if(count == 0
                && report.getType() != null && !report.getType().equals("null")  &&
                !report.getType().trim().equals("") ) {
            TextView lineView = (TextView)view.findViewById(LINES[0]);
            lineView.setText(String.format("%s", Html.fromHtml(report.getType())));
            lineView.setVisibility(View.VISIBLE);
        }
    }

    private View getLargeView(int position, View convertView, ViewGroup parent) {
        // Large-photo row: counter, custom detail lines and a wide image.
        View view = View.inflate(activity, R.layout.report_row_large_photo, null);

        AppOrderApplication app = (AppOrderApplication)activity.getApplication();
        //***************** ERROR CHECKING
        if(app.getWorkingReportType(reportTypeId).getReports() == null) {
            return view;
        }

        Report report = app.getWorkingReportType(reportTypeId).getReports().getReports().get(position);

        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(String.format("%s", report.getCounter()));
        customFields(view, report);

        ImageView image = (ImageView)view.findViewById(R.id.image);
        image.setImageDrawable(null);
        if(report.hasMainPhoto()) {
            // Passes 640 to getMainPhotoUrl for the full-width image instead of the 90 used for
            // thumbnails.
            app.getDrawableManager().fetchDrawableOnThread(report.getMainPhotoUrl(activity, 640), image, false);
        } else {
            Report localReport = app.getWorkingReportType(reportTypeId).getFullReport(report.getId());
            if(localReport != null && localReport.getMainPhotoLocal() != null) {
                image.setImageDrawable(localReport.getMainPhotoLocal());	
            } else {
                // Without any photo the image view is removed from the layout.
                image.setVisibility(View.GONE);
            }
            view.findViewById(R.id.row_spinner).setVisibility(View.GONE);
        }


        return view;
    }

    public String getReportTypeId() {
        return reportTypeId;
    }

    /**
     * Changes only this adapter; ReportEndlessAdapter.setReportTypeId calls this so both hold the
     * same id.
     */
    public void setReportTypeId(String reportTypeId) {
        this.reportTypeId = reportTypeId;
    }
}
