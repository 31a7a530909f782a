/*
 * Models a user-contact outline whose name, email, phone, updates and notices sub-details are
 * looked up by subtype through getBySubType. It requires a valid phone number before falling back
 * to the inherited checks, and offers the suggestion text when a contact field is invalid. Values
 * come from a Report given to setValue, and that stored report also hides the updates and notices
 * rows in the review. When startup data says the user is registered, the outline returns no views
 * or review rows and is skipped.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.legacy.v4.R;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.activity.detail.DetailList;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserOutline extends Outline {
	/**
	 * Set only by setValue; when non-null, getReview leaves out the userUpdates and userNotices
	 * rows.
	 */
	Report report;
	
	public UserOutline(DetailType dt) {
		super(dt);
		this.activityClass = DetailList.class;
	}
	
	/**
	 * An absent phone sub-detail counts as valid, so the phone check only applies when such a
	 * field exists.
	 */
	private boolean isValidPhoneNumber(DetailTypeWrapper dtw) {
		if(dtw == null) {
			return true;
		}
		String phone = dtw.getValue();
		if(phone == null) {
			return false;
		}
		// The length is tested on the trimmed text but the untrimmed text is parsed, e.g.
		// "0123456789" passes while "012-345-67" has ten characters and fails to parse.
		if(phone.trim().length() != 10) {
			return false;
		}
		Long number = null;
		try {
			number = Long.parseLong(phone);
		}
		catch(Exception e) {
			;
		}
		if(number != null) {
			return true;
		}
		return false;
	}
	
	private boolean notNullAndTrue(DetailTypeWrapper dtw) {
		if(dtw == null) {
			return false;
		}
		return Boolean.parseBoolean(dtw.getValue());
	}

	@Override
	public String required(Activity ctx) {		
		String validate = null;
		DetailTypeWrapper dtwPhone = this.getBySubType("userPhone");
		DetailTypeWrapper dtwUpdates = this.getBySubType("userUpdates");
		DetailTypeWrapper dtwNotices = this.getBySubType("userNotices");
		
		// A phone number becomes mandatory as soon as either opt-in holds the text "true" (any
		// case); a missing opt-in sub-detail counts as false.
		boolean mandatoryPhone = notNullAndTrue(dtwUpdates) || notNullAndTrue(dtwNotices);
		if(mandatoryPhone && !isValidPhoneNumber(dtwPhone)) {
			validate = "A valid phone number is required to receive updates or notices";
		}
		// The inherited checks run only when the phone rule passed, so at most one message is
		// returned.
		if(validate == null) {
			validate = super.required(ctx);
		}
		return validate;
	}

	@Override
	public String suggested() {
		DetailTypeWrapper name = this.getBySubType("userName");
		DetailTypeWrapper email = this.getBySubType("userEmail");
		DetailTypeWrapper phone = this.getBySubType("userPhone");
		// Returns the configured suggestion only when one exists and at least one contact field
		// fails valid; missing contact sub-details count as valid.
		if(this.getDetailType().getSuggested() != null && 
				(!valid(name) || !valid(email) || !valid(phone))) {
			return this.getDetailType().getSuggested();
		}
		return null;
	}
	
	private boolean valid(DetailTypeWrapper dtw) {
		if(dtw == null) {
			return true;
		}
		return valid(dtw.getValue());
	}
	
	@Override
	public String getValueText(Activity ctx) {
		return String.format("%s, %s, %s",
				getBySubType("userName").getValueText(ctx),
				getBySubType("userEmail").getValueText(ctx),
				getBySubType("userPhone").getValueText(ctx));
	}
	
	@Override
	public List<View> getReview(AppCompatActivity ctx) {
		List<View> allViews = new ArrayList<View>();
		if(((AppOrderApplication)ctx.getApplication()).
				getStartupData().getRegistered()) {
			return allViews;
		}
		ViewGroup vg = super.getRowWithName(ctx);
		TextView right = new TextView(ctx);
		((ViewGroup)vg.findViewById(R.id.right)).addView(right);
		allViews.add(vg);
		// Child rows get a 45px left padding so they appear indented under the header row built
		// above.
		for(DetailTypeWrapper dtw : this.details) {
			Log.i("UserOutline", "Detail Type: " + dtw.getDetailType().getType());
			if(report != null && (dtw.getDetailType().getSubType().equals("userUpdates") ||
					dtw.getDetailType().getSubType().equals("userNotices"))) {
				continue;
			}
			List<View> views = dtw.getReview(ctx);
			for(View review : views) {
				review.setPadding(45, 0, 0, 0);
				allViews.add(review);
			}
		}
		return allViews;
	}

	@Override
	protected void setValue(Map<String, Detail> previous, Report report) {
		// Nothing is copied or stored unless both a previous-details map and a report are given.
		if(previous == null) {
			return;
		}
		if(report == null) {
			return;
		}
		this.report = report;
		DetailTypeWrapper name = this.getBySubType("userName");
		if(name != null) {
			name.setValue(report.getReporterName());
		}
		name = this.getBySubType("userEmail");
		if(name != null) {
			name.setValue(report.getReporterEmail());
		}
		name = this.getBySubType("userPhone");
		if(name != null) {
			name.setValue(report.getReporterPhone());
		}
	}
	
	@Override
	public List<View> getViews(AppCompatActivity ctx) {
		if(((AppOrderApplication)ctx.getApplication()).
				getStartupData().getRegistered()) {
			return new ArrayList<View>();
		}
		return super.getViews(ctx);
	}

	@Override
	public boolean skip(Activity ctx) {
		if(((AppOrderApplication)ctx.getApplication()).
			getStartupData().getRegistered()) {
			return true;
		}
		return super.skip(ctx);
	}

}
