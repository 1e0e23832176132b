/*
 * Wraps a platform date dialog so that it shows only the month and year spinners. The day passed
 * in still sets the picker's date and is reported back to the listener.
 */
package com.ralmelor.widgets;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

/**
 * Platform DatePickerDialog in spinner style with the day spinner hidden, for picking a month and
 * year.
 */
public class MonthYearDatePickerDialog {

    private final DatePickerDialog picker;

    public MonthYearDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener listener, int year, int month,
            int day) {
        picker = new DatePickerDialog(context, AlertDialog.THEME_HOLO_LIGHT, listener, year, month, day);
        DatePicker datePicker = picker.getDatePicker();
        datePicker.setCalendarViewShown(false);
        // Must run after the picker exists, because hideDay finds the day spinner among the
        // picker's child views.
        MyDatePicker.hideDay(datePicker);
    }

    public DatePickerDialog getPicker() {
        return picker;
    }

}
