/*
 * Manages a repeating group whose entries are full reports of another report type, the one named
 * by the detail type's refersTo value. The constructor, or customizeView when no activity was
 * given, copies that report type's detail types into this detail. Review rows give each entry an
 * edit button and end with an add button. Both buttons switch the application's working report
 * type to the referenced one. Editing loads an existing entry's details into a new Report. Adding
 * starts a fresh report with an extended owner chain and sets createProcess, which appends the
 * finished entry to this group when it is run.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.activity.common.FieldOfficerCore;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.detail.interfaces.ReturnToProcess;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;

import java.util.ArrayList;
import java.util.List;

public class OneToMany extends Multiple {
	private static final String TAG = OneToMany.class.toString();

    /**
     * Referenced report type. It stays null when the constructor gets no activity, and
     * customizeView then loads it before the parent class builds the view.
     */
    ReportType reportType = null;

    public OneToMany(DetailType detailType, Activity activity) {
	    super(detailType);
	    if( activity != null ) {
            reportType = ((AppOrderApplication) activity.getApplication()).getReportType(detailType.getRefersTo(), activity);
            detailType.setDetailTypes(reportType.getDetailType().getDetailTypes());
        }
    }

    public void customizeView(AppCompatActivity context){
        if( reportType == null ) {
            reportType = ((AppOrderApplication) context.getApplication()).getReportType(detailType.getRefersTo(), context);
            detailType.setDetailTypes(reportType.getDetailType().getDetailTypes());
        }
	    super.customizeView(context);
	}

	/**
	 * Entry edit views appear only while the creating flag is set; otherwise the group adds no
	 * views to the edit screen.
	 */
	public List<View> getViews(AppCompatActivity activity){
		if( creating ){
			return super.getViews(activity);
		}else{
			return new ArrayList<View>();
		}
	}
	
	protected View header(final Activity v, final int index){
		AppOrderApplication application  = (AppOrderApplication) v.getApplication();
		View inflated;
		inflated = View.inflate(v, R.layout.horizontal_edit_line, null);
		final View frag = inflated.findViewById(R.id.editButton);
		Drawable d = application.getDrawableManager().tintDrawable(v, R.drawable.ic_action_edit, String.format("#77%s",application.getWorkingReportType().getReportType(v).getNavBarColor()));
		ImageButton ib = (ImageButton)frag.findViewById(R.id.editButton);
		ib.setImageDrawable(d);
		// A negative index hides the edit button, so the row shows no edit action for an entry.
		if( index < 0 ){
			ib.setVisibility(View.GONE);
		}
		ib.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i(TAG, "click " + index);
				edit(v, index);
			}
		});

		return inflated;
	}
	
	private void edit(Activity v, int index){
        AppOrderApplication application = (AppOrderApplication)v.getApplication();
        WorkingReportType wrt = application.getWorkingReportType();
        MultipleInstance mi = null;
        Log.d(TAG, "Index: " +index);
        try {
            // An index outside the instances list, or an element that is not a MultipleInstance,
            // ends up here, and the edit is abandoned after logging.
            mi = ((MultipleInstance) instances.get(index));
        }catch(Throwable e){
            Log.e(TAG, "Stacktrace: "+ e.getStackTrace());
            return;
        }

        Report report = new Report();
        report.setId(mi.getReportId());
        report.setReportType(this.reportType.getId().toString());
        // The report keeps the entry's id, is typed as the referenced report type, and records the
        // current working report type as its owner.
        report.setOwningReport(application.getWorkingReportType().getReportType(v).getId().toString() );

        DetailTypeWrapper dtw = DetailTypeWrapper.factory(reportType.getDetailType(), false);
        dtw.setDetails(mi.getDetails());
        report.setDetailWrappers(dtw);

        // The previous working report type was captured above because after this call
        // getWorkingReportType returns the new one. That previous one becomes the return target,
        // and the return process is cleared so that createProcess is not used on the way back.
        application.setWorkingReportType(this.reportType.getId().toString());
        WorkingReportType newWrt = application.getWorkingReportType();
        newWrt.setReport(report);
        newWrt.start();

        newWrt.setReturnTo(wrt);
        newWrt.setReturnToProcess(null);
        newWrt.setDetails(report.getDetailWrappers());
        newWrt.setCurrent(report.getDetailWrappers());
        newWrt.getCurrent().start(v);

	}


    public List<View>getReview(AppCompatActivity activity) {
        AppOrderApplication application = (AppOrderApplication)activity.getApplication();

        // The add row is appended after the rows the parent class builds, so it always comes last.
        List<View> views = super.getReview(activity);

        //"add"
        View frag = View.inflate(activity, R.layout.list_add_button, null);
        TextView tv = (TextView) frag.findViewById(R.id.addText);
        tv.setVisibility(View.VISIBLE);
        tv.setText("Add " + detailType.getName());

        // Retrieve a drawable from resources and get it's wrapped compat drawable
        Drawable drawable = AppCompatResources.getDrawable(activity, R.drawable.ic_action_add);
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);

        // Now we can change color
        DrawableCompat.setTint(wrappedDrawable, Color.parseColor(String.format("#77%s", application.getReportType().getNavBarColor()) ));

        ImageButton ib = (ImageButton) frag.findViewById(R.id.addButton);
        ib.setImageDrawable(wrappedDrawable);
        ib.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add_(activity);
            }
        });

        views.add(frag);

        return views;
    }

    /**
     * Runs with the application and the report being returned to. It reads the details from the
     * application's current working report type and wraps them in a new MultipleInstance. That
     * instance is appended to this detail's list, which it finds in the report by detail type id.
     */
    ReturnToProcess createProcess = new ReturnToProcess() {
        @Override
        public void doIt(AppOrderApplication application, Report report) {
            DetailTypeWrapper currentDetails = application.getWorkingReportType().getDetails();
            MultipleInstance mi = new MultipleInstance(detailType, OneToMany.this);
            mi.setDetails(currentDetails.getDetails());
            report.getDetailWrappers().findDetailTypeById(detailType.getId()).getDetails().add(mi);
        }
    };

    private void add_(AppCompatActivity context) {
        Log.i(TAG, "add");
        AppOrderApplication application = (AppOrderApplication) context.getApplication();

        WorkingReportType workingReportType = application.getWorkingReportType();

        // The current working report type was captured first because switching changes what
        // getWorkingReportType returns. It becomes the return target, with createProcess as the
        // return action, and the new report starts with no details and an empty owner list.
        application.setWorkingReportType(detailType.getRefersTo());
        WorkingReportType newWorkingReportType = application.getWorkingReportType();
        newWorkingReportType.setReturnTo(workingReportType);
        newWorkingReportType.setReturnToProcess(createProcess);
        newWorkingReportType.setDetails(null);
        newWorkingReportType.clearOwners();
        // Owners are rebuilt as the previous chain plus the report being left, so nested adds keep
        // their full ancestry. For example, adding from report B, which is owned by A, gives the
        // new report the owners [A, B].
        for (Report report: workingReportType.getOwners()) {
        	newWorkingReportType.getOwners().add(report);
        }
        newWorkingReportType.getOwners().add(workingReportType.getReport());
        FieldOfficerCore fo = new FieldOfficerCore(context);
        fo.startNewReport(context);
    }


}
