/*
 * Shows a single-line text field within the detail row. getRowWithName builds the row and adds
 * either a plain EditText or, when the "autoComplete" constraint is "true", an
 * AutoCompleteTextView. The auto-complete suggestions come from AutoCompleteParser, keyed by
 * report type id, detail type id and the typed text. getValue and setValue copy between value and
 * the field. Both do nothing until getRowWithName has created editText and captured reportType.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

import androidx.legacy.v4.R;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.ReportType;
import com.selriria.library.xml.AutoCompleteParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class StringDetail extends DetailTypeWrapper {

	EditText editText;
	/**
	 * Captured in getRowWithName and read later by the adapter's filter off the main thread.
	 */
	ReportType reportType = null;

	public StringDetail(DetailType detailType) {
		super(detailType);
	}

	public ViewGroup getRowWithName(Activity activity) {
		ViewGroup viewGroup = super.getRowWithName(activity);
		reportType = ((AppOrderApplication) activity.getApplication()).getReportType();


		String autoComplete = detailType.findConstraint("autoComplete");

		if (autoComplete != null && autoComplete.equals("true")) {

            AutoCompleteTextView autoCompleteTextView = new AutoCompleteTextView(activity);

			// Example: a minChars of "3" makes suggestions start after three typed characters. A
			// missing or non-numeric constraint keeps the threshold at 1.
			String minCharsString = detailType.findConstraint("minChars");

			int minChars = 1; // use 1 if no or bad constraint
			if (minCharsString != null && StringUtils.isNumeric(minCharsString)) {
				minChars = Integer.parseInt(minCharsString);
			}

			autoCompleteTextView.setThreshold(minChars);
			autoCompleteTextView.setAdapter(new AutoCompleteAdapter(activity, android.R.layout.simple_dropdown_item_1line));

			editText = autoCompleteTextView;

		} else {
			editText = new EditText(activity);
		}


		// The weight of 1.0 lets the field take the width left in the row.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		editText.setLayoutParams(params);

		if (detailType.getSubType() != null) {
			// Word capitalisation applies only to the capitalizeWords and userName subtypes.
			if (detailType.getSubType().equals("capitalizeWords") || detailType.getSubType().equals("userName")) {
				editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			}
		}
		editText.setSingleLine(true);

		ViewGroup right = (ViewGroup) viewGroup.findViewById(R.id.right);
		right.addView(editText);

		return viewGroup;
	}

	public boolean getValue(Activity activity) {
		// Returns false when nothing is stored or when the row has not been built.
		if (value != null && editText != null) {
			editText.setText(value);
			return true;
		}
		return false;
	}

	public void setValue(Activity activity) {
		// Does nothing before the row exists, so value keeps its earlier content.
		if (editText != null) {
			this.value = editText.getText().toString();
		}
	}

	/**
	 * Keeps its own list in mData and overrides getCount and getItem to read it, so ArrayAdapter's
	 * built-in storage stays empty.
	 */
	public class AutoCompleteAdapter extends ArrayAdapter<String> implements
			Filterable {
		private List<String> mData;

		public AutoCompleteAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);

			mData = new ArrayList<String>();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public String getItem(int position) {
			return mData.get(position);
		}

		/**
		 * Filtering runs off the main thread; the parser is given the typed text, and mData is
		 * replaced with the new list on the main thread when the results are published.
		 */
		Filter myFilter = new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// A null constraint gives empty results with a count of 0, and the parser is not
				// called.
				if (constraint != null) {
					List<String> data = new AutoCompleteParser().get(getContext(),
							"" + reportType.getId(), "" + detailType.getId(),
							constraint.toString());

					// Assign the data to the FilterResults
					filterResults.values = data;
					filterResults.count = data.size();
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// mData is only replaced when values are present. An empty result invalidates the
				// list instead of refreshing it.
				if (results != null && results.values != null) {
					mData = (List<String>) results.values;
				}
				if ((results != null) && (results.count > 0)) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};

		@Override
		public Filter getFilter() {
			return myFilter;
		}

	}

}
