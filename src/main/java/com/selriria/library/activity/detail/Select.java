/*
 * Shows the current SelectOne detail as a list whose count, items and row views all come from the
 * detail, and passes a tapped row's position and view to the detail's select method.
 */
package com.selriria.library.activity.detail;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.selriria.AppOrder.R;
import com.selriria.library.detail.SelectOne;

/**
 * Picker for a SelectOne (or SelectUser, ManyToOne): the detail supplies the rows and handles the
 * choice.
 */
public class Select extends DetailActivity {

	private BaseAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, R.layout.plain_list);
		if (!hasDetail()) {
			return;
		}
		final SelectOne selectOne = (SelectOne) core.getDetail();
		adapter = new BaseAdapter() {
			public int getCount() {
				return selectOne.getCount(Select.this);
			}

			public Object getItem(int position) {
				return selectOne.getItem(Select.this, position);
			}

			public long getItemId(int position) {
				// Row ids are just the positions.
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is not reused, so the detail builds a new row view every time.
				return selectOne.getView(Select.this, position);
			}
		};
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectOne.select(position, Select.this, view);
			}
		});
	}

	/**
	 * Shows the rows again after the detail's items changed.
	 */
	public void refresh() {
		// The adapter is null when onCreate found no detail, so refresh does nothing then.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
