/*
 * Alert dialog that hosts a MyDatePicker set to the given date. The dialog handles its own
 * positive button and reports the picker's current year, month and day to the listener, while
 * Cancel only closes it. setMonthYearOnly may be called after construction to hide the day
 * spinner.
 */
package com.ralmelor.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialog with a MyDatePicker; OK reports the picked date to the listener.
 */
public class MyDatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnDateSetListener {
        void onDateSet(MyDatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final MyDatePicker datePicker;
    private final OnDateSetListener listener;

    public MyDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context);
        this.listener = listener;
        datePicker = new MyDatePicker(context);
        datePicker.init(year, monthOfYear, dayOfMonth, null);
        setView(datePicker);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        // Passing a null listener makes Cancel simply close the dialog.
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    public void setMonthYearOnly() {
        MyDatePicker.hideDay(datePicker);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && listener != null) {
            // Focus is cleared first so that a value typed into a spinner is committed before it
            // is read.
            datePicker.clearFocus();
            listener.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        }
    }

}
