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

    void hideDay() {
        int dayId = getResources().getIdentifier("day", "id", "android");
        View day = dayId == 0 ? null : findViewById(dayId);
        if (day != null) {
            day.setVisibility(View.GONE);
        }
    }

}
