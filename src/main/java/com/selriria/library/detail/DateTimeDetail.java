/*
 * Extends the date detail with time of day, picked on a DateTimeSlider instead of a
 * DatePickerDialog. value is kept as "M/d/yy HH:mm" text in UTC, and calendar tracks the same
 * instant so the slider reopens where the user left it. getValueText shows the time in the device
 * zone with AM/PM and fills an empty value with the current time.
 */
package com.selriria.library.detail;

import android.app.Activity;

import com.selriria.library.domain.DetailType;
import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.googlecode.android.widgets.DateSlider.DateTimeSlider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeDetail extends DateDetail {

    /**
     * Null until editDate, getValue or setToNow assigns it.
     */
    private Calendar calendar = null;

    public DateTimeDetail(DetailType detailType) {
        super(detailType);
    }

    @Override
    protected void editDate(Activity context) {

        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        // Slider step from the "minuteInterval" constraint, e.g. "5" gives 5 while a missing or
        // non-integer value keeps 15.
        String val = detailType.findConstraint("minuteInterval");
        int minuteInterval = 15;
        if (val != null) {
            try {
                minuteInterval = Integer.parseInt(val);
            } catch (Exception e) {
                // Don't really care
            }
        }

        DateTimeSlider dts = new DateTimeSlider(context, mDateSetListener, calendar, minuteInterval);
        dts.show();
    }

    /**
     * Hides the inherited listener of the same name, so editDate hands the slider this one rather
     * than the date-only one.
     */
    private DateSlider.OnDateSetListener mDateSetListener =
            new DateSlider.OnDateSetListener() {
                public void onDateSet(DateSlider view, Calendar selectedDate) {

                    SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy HH:mm");
                    sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
                    // Stores the picked instant as UTC text, re-renders the row, then calls
                    // getValue so calendar matches the new value.
                    value = sdf.format(selectedDate.getTime());
                    sdf.setTimeZone(TimeZone.getDefault());
                    dateValue.setText(getValueText(null));
                    getValue(null);
                }
            };

    @Override
    public boolean getValue(Activity context) {
        if (value == null) {
            return false;
        }
        if (value.trim().equals("")) {
            return false;
        }

        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy HH:mm");
            sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
            date = sdf.parse(value);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (date == null) {
            return false;
        }

        // A fresh Calendar set to the parsed instant; null, blank or unparsable text returns false
        // and keeps the old calendar.
        calendar= Calendar.getInstance();
        calendar.setTime(date);

        return true;
    }


    private void setToNow() {
        calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        value = sdf.format(calendar.getTime());
    }

    @Override
    public String getValueText(Activity context) {

        // Displaying an empty or "null" value replaces it with the current time, so reading the
        // text also fills in the stored value.
        if (value == null) {
            setToNow();
        } else if (value.equals("null")) {
            setToNow();
        }

        SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        try {

            Date date = sdf.parse(value);

            // Converts the UTC text to a device-zone 12-hour form, e.g. "3/7/24 17:30" in UTC-5
            // shows "3/7/24 12:30 PM".
            sdf = new SimpleDateFormat("M/d/yy h:mm a");
            sdf.setTimeZone(TimeZone.getDefault());

            return sdf.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";
    }
}
