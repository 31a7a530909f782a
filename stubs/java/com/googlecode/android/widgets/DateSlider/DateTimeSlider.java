// Stand-in for the DateSlider library's DateTimeSlider (com.googlecode.android.widgets.DateSlider
// is not served): the DateSlider dialog with both a date and a time picker.
package com.googlecode.android.widgets.DateSlider;

import android.content.Context;

import java.util.Calendar;

public class DateTimeSlider extends DateSlider {

    public DateTimeSlider(Context context, OnDateSetListener listener, Calendar initialTime, int minuteInterval) {
        super(context, listener, initialTime, minuteInterval, true);
        setTitle("Date and time");
    }
}
