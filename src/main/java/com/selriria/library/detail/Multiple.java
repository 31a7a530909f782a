package com.selriria.library.detail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.selriria.AppOrder.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Repeated group. The children built by the factory are the template of one entry; the entries
 * themselves are MultipleInstances, each with its own wrappers, and getDetails returns them.
 */
public class Multiple extends Outline {
	private static final String TAG = Multiple.class.toString();

	/**
	 * getDetails returns these entries rather than the template children.
	 */
	protected List<DetailTypeWrapper> instances = new ArrayList<DetailTypeWrapper>();

	public Multiple(DetailType detailType) {
		super(detailType);
	}

	@Override
	public List<DetailTypeWrapper> getDetails() {
		return instances;
	}

	/**
	 * Builds one entry from the template detail types; values may be null for a new entry.
	 */
	protected MultipleInstance newInstance(Map<String, Detail> values, Report report, Detail detail, Activity activity) {
		// Each entry gets new wrappers from the factory, parented to the entry, so entries share
		// no wrappers.
		MultipleInstance mi = new MultipleInstance(detailType, this, detail);
		List<DetailTypeWrapper> children = new ArrayList<DetailTypeWrapper>();
		for (DetailType dt : detailType.getDetailTypes()) {
			DetailTypeWrapper dtw = factory(dt, wizard, values, report, mi, activity);
			dtw.setParent(mi);
			children.add(dtw);
		}
		mi.setDetails(children);
		return mi;
	}

	/**
	 * The value map only holds the outer Detail of this group (ids are first-wins), so each of its
	 * child Details with this detail type becomes one entry with its own value map.
	 */
	@Override
	protected void setValue(Map<String, Detail> values, Report report) {
		super.setValue(values, report);
		// Without a loaded Detail or a value map, the current entries are kept.
		if (detail == null || values == null) {
			return;
		}
		// Rebuilt from scratch, so a second load does not duplicate entries.
		instances = new ArrayList<DetailTypeWrapper>();
		for (Detail d : detail.getDetails()) {
			// Children with no type or another type are skipped. The type is compared, trimmed,
			// with the id as text.
			if (d == null || d.getDetailType() == null || !d.getDetailType().trim().equals(detailType.getId().toString())) {
				continue;
			}
			Map<String, Detail> instanceValues = new HashMap<String, Detail>();
			makeValueMap(instanceValues, d.getDetails());
			// No activity is given while loading.
			instances.add(newInstance(instanceValues, report, d, null));
		}
	}

	@Override
	protected void addFooter(final Activity activity, List<View> views) {
		// The add button appears only for editable groups shown on the phone.
		if (detailType.getDisplayOnly() || !detailType.getPhone()) {
			return;
		}
		AppOrderApplication application = (AppOrderApplication) activity.getApplication();
		View frag = View.inflate(activity, R.layout.list_add_button, null);
		TextView tv = (TextView) frag.findViewById(R.id.addText);
		tv.setVisibility(View.VISIBLE);
		tv.setText("Add " + detailType.getName());

		Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(activity, R.drawable.ic_action_add));
		// "#77" sets alpha 0x77 (119/255, about 47% opaque). The nav bar colour must be six hex
		// digits, or parseColor throws IllegalArgumentException.
		DrawableCompat.setTint(drawable, Color.parseColor(String.format("#77%s", application.getReportType().getNavBarColor())));

		ImageButton ib = (ImageButton) frag.findViewById(R.id.addButton);
		ib.setImageDrawable(drawable);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				add(activity);
			}
		});
		views.add(frag);
	}

	private void add(Activity activity) {
		// This must run before newInstance.
		customizeView((AppCompatActivity) activity); // a OneToMany takes its entry's detail types from here
		MultipleInstance mi = newInstance(null, null, null, activity);
		// Added before editMe, so lastChild already finds the entry in the list when it opens.
		instances.add(mi);
		mi.editMe(activity);
	}

	@Override
	public void reset(Context context) {
		super.reset(context);
		// reset drops every entry.
		instances = new ArrayList<DetailTypeWrapper>();
	}

	@Override
	public Detail toDetail() {
		Detail d = new Detail();
		d.setDetailType("" + detailType.getId());
		d.setValue(value);
		// One child Detail per entry, in entry order. This is the shape setValue reads back.
		for (DetailTypeWrapper dtw : instances) {
			d.getDetails().add(dtw.toDetail());
		}
		return d;
	}
}
