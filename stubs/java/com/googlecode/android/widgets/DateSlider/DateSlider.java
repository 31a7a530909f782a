// Stand-in for the DateSlider library's DateSlider (com.googlecode.android.widgets.DateSlider is
// not served): a dialog to pick a date (and, in DateTimeSlider, a time) with Set and Cancel. Set
// hands the picked time, minutes floored to the interval, to the OnDateSetListener.
package com.googlecode.android.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

public class DateSlider extends Dialog {

    public interface OnDateSetListener {
        void onDateSet(DateSlider view, Calendar selectedDate);
    }

    private final OnDateSetListener onDateSetListener;
    private final Calendar time = Calendar.getInstance();
    private final int minuteInterval;
    private final boolean withTime;
    private DatePicker datePicker;
    private TimePicker timePicker;

    protected DateSlider(Context context, OnDateSetListener listener, Calendar initialTime,
            int minuteInterval, boolean withTime) {
        super(context);
        this.onDateSetListener = listener;
        this.minuteInterval = minuteInterval > 0 ? minuteInterval : 1;
        this.withTime = withTime;
        time.setTimeInMillis(initialTime.getTimeInMillis());
        floorMinutes();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        // The pickers are the platform DatePicker and TimePicker, whereas the library builds its
        // dialog from its own scrolling slider rows.
        datePicker = new DatePicker(context);
        datePicker.setCalendarViewShown(false);
        datePicker.init(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH), null);
        layout.addView(datePicker);
        if (withTime) {
            timePicker = new TimePicker(context);
            timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
            timePicker.setHour(time.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(time.get(Calendar.MINUTE));
            layout.addView(timePicker);
        }

        LinearLayout buttons = new LinearLayout(context);
        Button set = new Button(context);
        set.setText("Set");
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readPickers();
                if (onDateSetListener != null) {
                    onDateSetListener.onDateSet(DateSlider.this, getTime());
                }
                dismiss();
            }
        });
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        buttons.addView(set, half);
        buttons.addView(cancel, new LinearLayout.LayoutParams(half));
        layout.addView(buttons);
        setContentView(layout);
    }

    /** A copy of the time shown. */
    public Calendar getTime() {
        Calendar copy = Calendar.getInstance();
        copy.setTimeInMillis(time.getTimeInMillis());
        return copy;
    }

    private void readPickers() {
        time.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        if (timePicker != null) {
            time.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            time.set(Calendar.MINUTE, timePicker.getMinute());
        }
        floorMinutes();
    }

    private void floorMinutes() {
        time.set(Calendar.MINUTE, time.get(Calendar.MINUTE) / minuteInterval * minuteInterval);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
    }
}
