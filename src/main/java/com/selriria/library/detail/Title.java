/*
 * Heading row that shows only the detail's name in the title layout. It holds no value, so
 * getValue always returns false and setValue does nothing.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

public class Title extends DetailTypeWrapper {

	public Title(DetailType detailType) {
		super(detailType);
	}

	@Override
	public ViewGroup getRowWithName(Activity activity) {
		ViewGroup viewGroup = (ViewGroup) View.inflate(activity,
				R.layout.detail_title_row, null);
		// Only the name is shown, so no value view or input is added to this row.
		TextView nameTextView = (TextView) viewGroup.findViewById(R.id.name);
		nameTextView.setText(detailType.getName());
		return viewGroup;
	}

    public boolean getValue(Activity activity) {
		return false;
	}

	public void setValue(Activity activity) {
	}
}
