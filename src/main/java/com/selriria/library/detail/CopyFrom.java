package com.selriria.library.detail;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.activity.detail.DetailView;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;

import java.util.List;

public class CopyFrom extends ManyToOne {

    ReportType copyFromReportType;
    boolean selectedRecord = false;
    public CopyFrom(DetailType detailType) {
        super(detailType);
    }

    @Override
    public void setValue(Activity context) {
        super.setValue(context);
        // After select() this skips prompting the child details once and clears the flag, so the
        // next setValue prompts again.
        if (selectedRecord) {
            selectedRecord = false;
            return;
        }
        // The values in the constraint nested report reportDetails may not have been entered.
        // Gives them a chance to enter those values
        for (DetailTypeWrapper dtw  : getSelectedDetails()) {
                if (dtw.getActivityClass().equals(DetailView.class)) {
                    dtw.setValue(context);
               }
        }
    }

    @Override
    public List<View> getViews(AppCompatActivity activity) {

        List<View> viewList = super.getViews(activity);
        for (DetailTypeWrapper dtw  : details) {
            List<View> dtwViewList = dtw.getViews(activity);
            for ( View view : dtwViewList) {
                viewList.add(view);
            }
            // Fills each child's widgets from its stored value once its views exist.
            dtw.getValue(activity); // prime the values before we set them typically Boolean
        }
        return viewList;
    }

    /**
     * Copies values from the chosen report into the child details, matching them by detail type
     * id. Details with no matching child are skipped, and the activity is then closed.
     */
    @Override
    public void select(Report copyFrom, Activity context) {

        selectedRecord = true;

        WorkingReportType nested = new WorkingReportType(getReportType(context), copyFrom);
        List<DetailTypeWrapper> copyFromDetails = nested.getDetails().getDetails();

        // Copy over any values from the selected record to the appropriate nested report detail
        // Loop over nested report details find the corresponding one and set it
        for (DetailTypeWrapper copyFrom_dtw : copyFromDetails) {
            DetailTypeWrapper nested_dtw = findChild(copyFrom_dtw.getDetailType().getId());
            if (nested_dtw != null) {
                nested_dtw.copy(copyFrom_dtw);
            }
        }

        // Done with the activity
        context.finish();
    }

    /**
     * Looks up the referenced report type once and caches it for later calls.
     */
    private ReportType getReportType(Activity context) {
        if (copyFromReportType != null) {
            return copyFromReportType;
        }

        String refersTo = getDetailType().getRefersTo();
        AppOrderApplication app = (AppOrderApplication) context.getApplication();
        copyFromReportType = app.getReportType(refersTo, context);
        return copyFromReportType;
    }

    /**
     * Returns the first child with the given detail type id, or null.
     */
    DetailTypeWrapper findChild(Long refersTo) {
        for (DetailTypeWrapper dtw : details) {
            if (dtw.getDetailType().getId().equals(refersTo)) {
                return dtw;
            }
        }
        return null;
    }

    /*
     * Joins the non-empty value texts of the child details
     */
    @Override
    public String getValueText(Activity context) {
        StringBuilder table = new StringBuilder();

        String t = "";
        for (DetailTypeWrapper dtw : getDetails()) {
            String v = dtw.getValueText(context);
            if (v != null) {
                // Skips null or blank child texts so that no empty entries appear between the
                // commas.
                if (!v.trim().equals("")) {
                    table.append(t).append(v);
                    t=", ";
                }
            }
        }
        return table.toString();
    }

    @Override
    public void toXML(StringBuilder sb) {
        toXML_(sb);
    }


}
