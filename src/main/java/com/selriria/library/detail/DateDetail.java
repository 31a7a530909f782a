/*
 * Edits a date detail through a row with a calendar button that opens a DatePickerDialog. mYear,
 * mMonth and mDay hold the picker's position: the constructor seeds them from today, getValue
 * moves them to the stored date, and a pick moves them too. A pick also writes value with
 * Utilities.SDF and refreshes dateValue. getValueText reads value as "M/d/yy" and renders it in
 * the device time zone.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;
import com.selriria.library.utility.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateDetail extends DetailTypeWrapper {

    /**
     * Calendar-style fields; mMonth is zero-based, e.g. 0 for January, as DatePickerDialog and
     * GregorianCalendar expect.
     */
    protected int mYear;
    protected int mMonth;
    protected int mDay;
    /**
     * Set by getRowWithName; the date listener writes to it, so a pick needs the row to have been
     * built.
     */
    protected TextView dateValue;

    public DateDetail(DetailType detailType) {
        super(detailType);

        Calendar cal = Calendar.getInstance();
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH);
        mDay = cal.get(Calendar.DAY_OF_MONTH);

    }

    @Override
    public ViewGroup getRowWithName(final Activity context) {

        ViewGroup table = (ViewGroup) View.inflate( context, R.layout.detail_edit_row, null);

        if (isRequired()) {
            table.findViewById(R.id.required).setVisibility(View.VISIBLE);
        }

        TextView name = (TextView) table.findViewById(R.id.name);
        name.setText(getDetailType().getName());

        dateValue = (TextView) table.findViewById(R.id.value);
        dateValue.setText(getValueText(context));

        ImageButton imageButton = (ImageButton)table.findViewById(R.id.button);
        imageButton.setImageResource(android.R.drawable.ic_menu_day);
        imageButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                editDate(context);
            }
        });

        return table;
    }

    protected void editDate(Activity context) {
        // Opens on the last parsed or picked date, or today if neither has happened.
        new DatePickerDialog(context, mDateSetListener, mYear, mMonth, mDay).show();
    }

    protected DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    Calendar cal = new GregorianCalendar(mYear, mMonth, mDay);
                    value = Utilities.SDF.format(cal.getTime());
                    // Passing null is fine here because getValueText in this class ignores its
                    // context.
                    dateValue.setText(getValueText(null));
                }
            };

    @Override
    public boolean getValue(Activity context) {

        // Null, blank or unparsable text returns false and leaves the picker fields unchanged.
        if (value == null) {
            return false;
        }
        if (value.trim().equals("")) {
            return false;
        }

        Date date = null;
        try {
            date = Utilities.SDF.parse(value);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (date == null) {
            return false;
        }

        // The constructor arguments are overwritten at once by setTime; only the parsed date
        // decides the new fields.
        Calendar cal = new GregorianCalendar(mYear, mMonth, mDay);
        cal.setTime(date);
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH);
        mDay = cal.get(Calendar.DAY_OF_MONTH);

        return true;
    }

    /**
     * Left empty because value only changes through the date listener.
     */
    @Override
    public void setValue(Activity context) {
    }

    public String getValueText(Activity context) {
        if (value == null) {
            return "";
        }
        if (value.equals("null")) {
            return "";
        }

        // Parses as midnight UTC, moves to noon UTC, then formats in the device zone. For example,
        // "3/7/24" shown in UTC-5 becomes 07:00 on 7 March and still reads "3/7/24", where
        // midnight would have read "3/6/24". Unparsable text returns "".
        SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy");
        sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        try {
            Date date = sdf.parse(value);
            Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("Etc/UTC"));
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            sdf = new SimpleDateFormat("M/d/yy");
            sdf.setTimeZone(TimeZone.getDefault());

            return sdf.format(calendar.getTime());

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }
}
