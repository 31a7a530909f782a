/*
 * Shows a time detail within its row. A button opens a TimePickerDialog set to the current clock
 * time in 12-hour mode. The listener writes the picked time straight into value and the row text,
 * so setValue has nothing to do. getValue parses value back into mHour and mMinute.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selriria.AppOrder.R;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

import java.util.Calendar;

public class TimeDetail extends DetailTypeWrapper {

	private int mHour;
	private int mMinute;
	private TextView timeValue;

	public TimeDetail(DetailType detailType) {
		super(detailType);
	}

	@Override
	public ViewGroup getRowWithName(Activity activity) {
		ViewGroup viewGroup = (ViewGroup) View.inflate(activity,
				R.layout.detail_edit_row, null);
		TextView nameTextView = (TextView) viewGroup.findViewById(R.id.name);
		nameTextView.setText(getDetailType().getName());

		timeValue = (TextView) viewGroup.findViewById(R.id.value);
		timeValue.setText(getValueText(activity));

		ImageButton imageButton = (ImageButton) viewGroup
				.findViewById(R.id.button);
	    imageButton.setImageResource(android.R.drawable.ic_menu_day);

		imageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The dialog always starts at the current time, not at a time already stored.
				Calendar cal = Calendar.getInstance();
				mHour = cal.get(Calendar.HOUR_OF_DAY);
				mMinute = cal.get(Calendar.MINUTE);
				TimePickerDialog timePickerDialog = new TimePickerDialog(
						activity, mTimeSetListener, mHour, mMinute, false);
				
				timePickerDialog.show();
			}

		});

		return viewGroup;
	}

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
			// The hour is not padded and runs from 0 to 23, while the minute has two digits.
			// Example: hour 9 and minute 5 give "9:05".
			value = String.format("%d:%02d", mHour, mMinute);
			timeValue.setText(getValueText(null));
		}
	};

	public boolean getValue(Activity activity) {
		
		if (value == null) {
			return false;
		}

		// value is stored as hour:minute
		String[] parts = value.split(":");
		// Example: "9:05" splits into "9" and "05". Any value without exactly one colon is
		// rejected.
		if (parts.length != 2) {
			return false;
		}
		
		mHour = 0;
		mMinute = 0;
		// A part that cannot be parsed stays 0, yet the method still returns true.
		try {
			mHour = Integer.parseInt(parts[0].trim());
		} catch (Exception e) {
			
		}

		try {
			mMinute = Integer.parseInt(parts[1].trim());
		} catch (Exception e) {
			
		}
		return true;
	}

	public void setValue(Activity activity) {
		// already done by listener
	}
}
