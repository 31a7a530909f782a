/*
 * Defines an outline that always behaves as a wizard, since setWizard keeps the flag true whatever
 * it is passed. Editing first validates the working report up to this step through its detail
 * tree. It then either shows the missing-field alert or opens the first child's editor, with
 * EDIT_DETAILS as the request code. Review rows come from the children only when the detail type
 * is flagged for phone.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

public class Wizard extends Outline {
	@SuppressWarnings("unused")
	private static final String TAG = Outline.class.toString();

	public Wizard(DetailType dt) {
		super(dt);	
		this.wizard = true;
	}
	
	@Override
	protected void setWizard(boolean wizard) {
		this.wizard = true;
	}
	
	@Override
	public void editMe(Activity ctx) {
		AppOrderApplication globals = ((AppOrderApplication)ctx.getApplication());
		String validationFailure = globals.getWorkingReportType().getDetails().required(ctx, this);
		// The alert appears only for the last step (no next) with a real failure;
		// FOUND_UP_TO_DETAIL means validation reached this step and lets editing go ahead.
		if(getNext() == null && validationFailure != null && 
					!validationFailure.equals(FOUND_UP_TO_DETAIL)) {
			requiredMissingAlert(ctx, validationFailure);
		}
		else {
			// Expects at least one child detail; it is also made the report type's current detail
			// before its activity starts.
			DetailTypeWrapper dtw = details.get(0);
			Intent intent = dtw.intent(ctx);
			globals.getWorkingReportType().setCurrent(dtw);
			ctx.startActivityForResult(intent, EDIT_DETAILS);
		}
	}
	
	@Override
	public List<View> getReview(AppCompatActivity ctx) {
		List<View> allViews = new ArrayList<View>();
		if(detailType.getPhone()) {
			getChildReviews(ctx, allViews);
		}
		return allViews;
	}
}
