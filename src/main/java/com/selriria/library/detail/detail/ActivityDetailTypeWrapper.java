/*
 * Base for details edited in their own activity, producing the list row for a detail from its type
 * flags. Display-only types show their review rows unless every value is blank. Phone types get an
 * edit row showing the value text with a tinted chevron that opens the detail's activity. Two
 * helpers join the children's non-empty value texts, one of them adding each type's description.
 */
package com.selriria.library.detail.detail;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ActivityDetailTypeWrapper extends DetailTypeWrapper {
	@SuppressWarnings("unused")
	private static final String TAG = ActivityDetailTypeWrapper.class.toString();

	public ActivityDetailTypeWrapper(DetailType dt) {
		super(dt);
	}
	
	protected int getIcon() {
		return com.selriria.AppOrder.R.drawable.ic_action_edit;
	}

	@Override
	public List<View> getViews(AppCompatActivity ctx) {
		List<View> allViews = new ArrayList<View>();
		// Display-only takes precedence over the phone flag; any type with neither flag produces
		// no views.
		if(detailType.getDisplayOnly()) {
			if(allBlank(ctx)) {
				return allViews;
			}
			return getReview(ctx);			
		}
		if(detailType.getPhone()) {
			AppOrderApplication globals = ((AppOrderApplication)ctx.getApplication());
			ViewGroup vg = (ViewGroup)View.inflate(ctx, com.selriria.AppOrder.R.layout.detail_edit_row, null);
			setName(vg);
			maybeAddIcon(ctx, vg);
			maybeAddInfo(vg, ctx);
			((TextView)vg.findViewById(R.id.value)).setText(getValueText(ctx));		
			((LinearLayout)vg.findViewById(androidx.legacy.v4.R.id.right)).removeView(vg.findViewById(R.id.button));
			ImageView rightArrow = (ImageView)vg.findViewById(R.id.right_arrow);
			Drawable chevron = AppCompatResources.getDrawable(ctx, R.drawable.ic_chevron_right_black_24dp);
			chevron = DrawableCompat.wrap(chevron);
			// Expects the nav bar colour as six hex digits without "#", e.g. "336699" gives
			// "#77336699", a partly transparent tint; other forms make parseColor throw.
			DrawableCompat.setTint(chevron,
					Color.parseColor(String.format("#77%s", globals.getReportType().getNavBarColor())));
			rightArrow.setImageDrawable(chevron);
			((LinearLayout)vg.findViewById(androidx.legacy.v4.R.id.right)).setOnClickListener(getActivitySelectedListener());
			allViews.add(vg);
		}
		return allViews;
	}
	
	
	public String getValuesText(Activity ctx) {
		StringBuilder text = new StringBuilder();
		Iterator<DetailTypeWrapper> it = getDetails().iterator();
		String comma = "";
		while(it.hasNext()) {
			DetailTypeWrapper dtw = it.next();
			// Children with null or empty value text are skipped, and the separator is written
			// only before later entries, e.g. "A", "", "B" gives "A, B".
			if(dtw.getValueText(ctx) != null && 
					!dtw.getValueText(ctx).equals("")) {
				text.append(comma).append(dtw.getValueText(ctx));
				comma = ", ";
			}			
		}
		return text.toString();
	}
	
	public String getValuesTextPlusDescription(Activity ctx) {
		StringBuilder text = new StringBuilder();
		Iterator<DetailTypeWrapper> it = getDetails().iterator();
		String comma = "";
		while(it.hasNext()) {
			DetailTypeWrapper dtw = it.next();
			if(dtw.getValueText(ctx) != null && 
					!dtw.getValueText(ctx).equals("")) {
				text.append(comma).append(dtw.getValueText(ctx));
				if(dtw.getDetailType().getDescription() != null &&
						!dtw.getDetailType().getDescription().equals("null")) {
					text.append(" - ").append(dtw.getDetailType().getDescription());
				}
				// Entries with text are separated by a blank line rather than a comma.
				comma = "\n\n";
			}
		}
		return text.toString();
	}
}
