package com.selriria.library.detail;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.activity.detail.Select;
import com.selriria.library.domain.Detail;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.Reports;
import com.selriria.library.xml.ReportParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reference to one record of the report type named by getRefersTo. The value is the record's
 * counter and id its report id; the record is picked on the Select screen from the records of
 * that type.
 */
public class ManyToOne extends SelectOne {
	private static final String TAG = ManyToOne.class.toString();

	private String id = null;
	/**
	 * Never null: it stays empty until the Select screen has loaded the records.
	 */
	private List<Report> records = new ArrayList<Report>();

	public ManyToOne(DetailType detailType) {
		super(detailType);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * On the Select screen the records are (re)loaded off the UI thread, since the parser falls
	 * back to the server when the type has no records on disk.
	 */
	@Override
	public boolean getValue(final Activity activity) {
		// Only the Select screen loads the records. The return value reports only whether a value
		// is already held.
		if (activity instanceof Select) {
			new Thread() {
				public void run() {
					Reports reports = new ReportParser().getFullReportsFromDisk(activity, getDetailType().getRefersTo());
					// Missing reports become an empty list, so getCount never meets null.
					final List<Report> list = reports != null && reports.getReports() != null
							? reports.getReports() : new ArrayList<Report>();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// The list is swapped on the UI thread before the refresh, so the
							// adapter never sees a list being filled.
							records = list;
							((Select) activity).refresh();
						}
					});
				}
			}.start();
		}
		return value != null;
	}

	@Override
	public int getCount(Activity activity) {
		return records.size();
	}

	@Override
	public Object getItem(Activity activity, int position) {
		return records.get(position);
	}

	@Override
	public View getView(Activity activity, int position) {
		View view = View.inflate(activity, R.layout.detail_select_row, null);
		((ImageView) view.findViewById(androidx.media.R.id.icon)).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.text1)).setText(records.get(position).getCounter());
		view.findViewById(androidx.media.R.id.text2).setVisibility(View.GONE);
		return view;
	}

	@Override
	public void select(int position, Activity activity, View row) {
		select(records.get(position), activity);
	}

	/**
	 * Keeps the chosen record, then moves on in a wizard or closes the picker.
	 */
	public void select(Report report, Activity activity) {
		id = report.getId();
		value = report.getCounter();
		if (wizard) {
			next(activity);
		} else {
			activity.finish();
		}
	}

	@Override
	protected void setValue(Map<String, Detail> values, Report report) {
		super.setValue(values, report);
		// the value is a counter, not an option id
		selection = null;
		if (detail != null) {
			id = detail.getId();
		}
	}

	@Override
	public String getValueText(Activity activity) {
		// A stored "null" string shows as blank.
		return value != null && !value.equals("null") ? value : "";
	}

	@Override
	public String required(Activity activity) {
		// getRequired is a Boolean, and null counts as not required.
		if (detailType.getRequired() != null && detailType.getRequired() && (value == null || value.trim().equals(""))) {
			return String.format("%s is required.", detailType.getName());
		}
		return null;
	}

	@Override
	public String suggested() {
		if (detailType.getSuggested() == null || detailType.getSuggested().trim().equals("")) {
			return null;
		}
		// The suggestion applies only while the value is blank.
		return value == null || value.trim().equals("") ? detailType.getSuggested() : null;
	}

	@Override
	public void reset(Context context) {
		super.reset(context);
		// Sticky details keep the picked record across a reset.
		if (!detailType.getSticky()) {
			id = null;
		}
	}

	@Override
	public Detail toDetail() {
		Detail d = super.toDetail();
		d.setId(id);
		return d;
	}

	@Override
	public void toXML(StringBuilder xml) {
		// With no record id, the base writer is used.
		if (id == null) {
			toXML_(xml);
			return;
		}
		xml.append(String.format("<Detail detailType=\"%d\" id=\"%s\">", getDetailType().getId(), id));
		if (getValue() != null) {
			// A "]]>" inside the value would end the CDATA early, so it is split across two
			// sections. E.g. "a]]>b" becomes "a]]" in one section and ">b" in the next.
			xml.append("<![CDATA[").append(getValue().replace("]]>", "]]]]><![CDATA[>")).append("]]>");
		}
		xml.append("</Detail>");
	}
}
