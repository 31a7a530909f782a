/*
 * An alert dialog whose content view is the calendar_picker layout, inflated once in the
 * constructor.
 */
package com.selriria.library.utility;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.selriria.AppOrder.R;

public class CalendarPickerDialog extends AlertDialog
{
    protected CalendarPickerDialog(Context context)
    {
        super(context);

        this.setView(getLayoutInflater().inflate(R.layout.calendar_picker, null));
    }
}
