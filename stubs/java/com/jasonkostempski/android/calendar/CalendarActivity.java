// Stand-in for Jason Kostempski's android-calendar CalendarActivity (the library is not served):
// an Activity to pick a day, preset from the "date" extra ("M/d/yy"); a pick returns RESULT_OK
// with the day in the "date" extra in the same format, Back returns RESULT_CANCELED.
package com.jasonkostempski.android.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CalendarActivity extends Activity {
    private static final String FORMAT = "M/d/yy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        final SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
        Calendar day = Calendar.getInstance();
        String date = getIntent().getStringExtra("date");
        if (date != null) {
            try {
                day.setTime(sdf.parse(date));
            } catch (ParseException e) {
                // Not a date: start from today.
            }
        }
        DatePicker picker = new DatePicker(this);
        picker.init(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar picked = Calendar.getInstance();
                        picked.clear();
                        picked.set(year, month, dayOfMonth);
                        setResult(RESULT_OK, new Intent().putExtra("date", sdf.format(picked.getTime())));
                        finish();
                    }
                });
        setContentView(picker);
    }
}
