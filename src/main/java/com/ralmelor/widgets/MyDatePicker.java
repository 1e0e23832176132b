/*
 * Date picker without its calendar view, plus a helper that hides the platform day spinner by its
 * resource id.
 */
package com.ralmelor.widgets;

import android.content.Context;
import android.view.View;
import android.widget.DatePicker;

/**
 * DatePicker in spinner mode (no theme style is applied, so the spinners are used), without the
 * calendar.
 */
public class MyDatePicker extends DatePicker {

    public MyDatePicker(Context context) {
        super(context, null, 0);
        setCalendarViewShown(false);
    }

    /** Hides the day spinner of a spinner-mode picker, leaving month and year. */
    static void hideDay(DatePicker picker) {
        // Looks up the platform's "day" id by name. If the id is 0 or no such view exists, the
        // picker is left unchanged.
        int dayId = picker.getResources().getIdentifier("day", "id", "android");
        View day = dayId == 0 ? null : picker.findViewById(dayId);
        if (day != null) {
            day.setVisibility(View.GONE);
        }
    }

}
