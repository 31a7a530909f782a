/*
 * Long-text detail edited in the DetailText activity. Both methods go through the activity's
 * editedText box, so they only work while that activity's layout is set.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.widget.EditText;

import com.selriria.AppOrder.R;
import com.selriria.library.activity.detail.DetailText;
import com.selriria.library.detail.detail.ActivityDetailTypeWrapper;
import com.selriria.library.domain.DetailType;

public class TextDetail extends ActivityDetailTypeWrapper {

	
	public TextDetail(DetailType detailType) {
		super(detailType);
		activityClass = DetailText.class;
	}

	/**
	 * With no stored value, this returns false and leaves the box as the layout set it.
	 */
	public boolean getValue(Activity activity) {
		if (value == null) {
			return false;
		} else {
			EditText box = (EditText) activity.findViewById(R.id.editedText);
	    	box.setText(value);
			return true;
		}
   
	}
		
	public void setValue(Activity activity) {		
		EditText box = (EditText) activity.findViewById(R.id.editedText);
		// An empty box stores an empty string, not null.
		this.value = box.getText().toString();
	}
	




}
