/*
 * Menu shows its Item children as tappable rows and records one choice by writing "true" to the
 * chosen child and "false" to every other child. Counting, review, validation, value text and XML
 * then use only the chosen children. getViews rebuilds the rows list that select uses to move the
 * shading, so select finds the rows of the last built screen. An Item counts as chosen by its
 * selected flag, and any other wrapper by a value of "true" in any case or "on". setValue(values,
 * report) and reset bring the Item flags back in line with the stored values.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Inline one-of selector over its Item children. The chosen item holds the value "true" and is
 * opened to enter its own details; only the chosen item is counted, reviewed and sent.
 */
public class Menu extends Outline {
	private static final String TAG = Menu.class.toString();

	// item rows last shown by getViews, to mark the chosen one
	private List<View> rows = new ArrayList<View>();

	public Menu(DetailType detailType) {
		super(detailType);
	}

	/**
	 * A null value is never chosen; "TRUE" and "on" count as chosen, while "yes" or "1" do not.
	 */
	private boolean chosen(DetailTypeWrapper dtw) {
		if (dtw instanceof Item) {
			return ((Item) dtw).isSelected();
		}
		return dtw.getValue() != null && (Boolean.parseBoolean(dtw.getValue()) || dtw.getValue().equals("on"));
	}

	/**
	 * Called by the rows built in getViews and by LoginCode (with a null row). Marks the item at
	 * the position as the only chosen one, then opens it when it has details of its own, or moves
	 * on in a wizard.
	 */
	@Override
	public void select(int position, Activity activity, View row) {
		// Every child is written, so choosing position 2 of three children leaves the values
		// "false", "false", "true". The Item flag is set as well so that chosen() gives the same
		// answer for either kind of wrapper.
		for (int i = 0; i < details.size(); i++) {
			DetailTypeWrapper dtw = details.get(i);
			dtw.setValue(i == position ? "true" : "false");
			if (dtw instanceof Item) {
				((Item) dtw).setSelected(i == position);
			}
		}
		// When the row is null, as in the LoginCode call, no row matches and every shown row is
		// cleared. Before the first getViews the list is empty and nothing is shaded.
		for (View r : rows) {
			// Color.argb(48, 0, 0, 0) is black at 48 of 255 alpha, a light shade over the row.
			r.setBackgroundColor(r == row ? Color.argb(48, 0, 0, 0) : Color.TRANSPARENT);
		}
		// position must be a valid index into details, not into rows. The loop above has already
		// stored the choice by the time this lookup runs.
		DetailTypeWrapper item = details.get(position);
		// An item with details of its own is opened for entry. An item without them advances the
		// wizard, and outside a wizard nothing more happens.
		if (item.getDetails().size() > 0) {
			item.editMe(activity);
		} else if (wizard) {
			next(activity);
		}
	}

	@Override
	public boolean getValue(Activity activity) {
		return getSelectedDetails().size() > 0;
	}

	@Override
	public void setValue(Activity activity) {
		// The choice is stored when a row is tapped
	}

	@Override
	protected void setValue(Map<String, Detail> values, Report report) {
		// The base class loads the stored values first, and the Item flags are then derived from
		// them.
		super.setValue(values, report);
		for (DetailTypeWrapper dtw : details) {
			if (dtw instanceof Item) {
				((Item) dtw).setSelected(dtw.getValue() != null
						&& (Boolean.parseBoolean(dtw.getValue()) || dtw.getValue().equals("on")));
			}
		}
	}

	@Override
	public void reset(android.content.Context context) {
		super.reset(context);
		for (DetailTypeWrapper dtw : details) {
			if (dtw instanceof Item) {
				((Item) dtw).setSelected(dtw.getValue() != null && Boolean.parseBoolean(dtw.getValue()));
			}
		}
	}

	@Override
	public List<DetailTypeWrapper> getSelectedDetails() {
		List<DetailTypeWrapper> selected = new ArrayList<DetailTypeWrapper>();
		for (DetailTypeWrapper dtw : getDetails()) {
			if (chosen(dtw)) {
				selected.add(dtw);
			}
		}
		return selected;
	}

	@Override
	public String getValueText(Activity activity) {
		// The names of the chosen children are joined with ", ", for example "Small" for one, or
		// "Small, Large" when two children hold a true value.
		StringBuilder sb = new StringBuilder();
		String sep = "";
		for (DetailTypeWrapper dtw : getSelectedDetails()) {
			sb.append(sep).append(dtw.getDetailType().getName());
			sep = ", ";
		}
		return sb.toString();
	}

	@Override
	public String required(Activity activity) {
		// A null required flag counts as not required.
		if (detailType.getRequired() != null && detailType.getRequired() && getSelectedDetails().size() == 0) {
			return String.format("%s is required.", detailType.getName());
		}
		// The first chosen child that reports a missing value supplies the message.
		for (DetailTypeWrapper dtw : getSelectedDetails()) {
			String r = dtw.required(activity);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	@Override
	public List<View> getViews(AppCompatActivity activity) {
		List<View> views = new ArrayList<View>();
		if (detailType.getDisplayOnly()) {
			if (!allBlank(activity)) {
				views = getReview(activity);
			}
			return views;
		}
		if (skip(activity)) {
			return views;
		}
		views.add(getRowWithName(activity));
		// The list is replaced on each build, so select shades only the rows of the current
		// screen.
		rows = new ArrayList<View>();
		for (int i = 0; i < details.size(); i++) {
			// position stays the index into details even when skipped items leave no row. With
			// item 1 skipped, rows holds items 0 and 2, and tapping the second row calls
			// select(2).
			final int position = i;
			final DetailTypeWrapper item = details.get(i);
			if (item.skip(activity)) {
				continue;
			}
			View row = View.inflate(activity, R.layout.detail_select_row, null);
			((ImageView) row.findViewById(androidx.media.R.id.icon)).setVisibility(View.GONE);
			((TextView) row.findViewById(R.id.text1)).setText(item.getDetailType().getName());
			TextView subText = (TextView) row.findViewById(androidx.media.R.id.text2);
			// A null or whitespace-only subtext hides the second line.
			if (item.getDetailType().getSubText() != null && !item.getDetailType().getSubText().trim().equals("")) {
				subText.setText(item.getDetailType().getSubText());
			} else {
				subText.setVisibility(View.GONE);
			}
			if (chosen(item)) {
				row.setBackgroundColor(Color.argb(48, 0, 0, 0));
			}
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// v is the tapped row itself, so select shades that exact row.
					select(position, (Activity) v.getContext(), v);
				}
			});
			rows.add(row);
			views.add(row);
		}
		return views;
	}

	@Override
	public List<View> getReview(AppCompatActivity activity) {
		List<View> views = new ArrayList<View>();
		// The review is empty unless the detail type's phone flag is set.
		if (!detailType.getPhone()) {
			return views;
		}
		ViewGroup row = getRowWithNameValue(activity);
		((TextView) row.findViewById(R.id.value)).setText(getValueText(activity));
		views.add(row);
		// Each chosen item adds the review views of its own children after the summary row.
		for (DetailTypeWrapper item : getSelectedDetails()) {
			for (DetailTypeWrapper dtw : item.getDetails()) {
				views.addAll(dtw.getReview(activity));
			}
		}
		return views;
	}

	@Override
	public void toXML(StringBuilder xml) {
		// Only chosen children are written inside the wrapper, for example <Detail detailType="7">
		// followed by the chosen child's XML.
		xml.append(String.format("<Detail detailType=\"%d\">", getDetailType().getId()));
		for (DetailTypeWrapper dtw : getSelectedDetails()) {
			dtw.toXML(xml);
		}
		xml.append("</Detail>");
	}
}
