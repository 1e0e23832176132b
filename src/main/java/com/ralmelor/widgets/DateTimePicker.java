/*
 * Compound view for picking a date and a time in one place. A date picker and two alternative time
 * pickers are inflated separately and stacked in a FrameLayout, with only one visible at a time.
 * SwitchToDate shows the date; SwitchToTime shows a time picker, and pressed again while one is up
 * it toggles between the two and stores that choice under LastTimePickerUsed for the next
 * instance. The time pickers mirror each other through onTimeChanged, so getDateTime reads the
 * time from timePicker alone. A minimum date uses the platform setter when present, otherwise the
 * check in onDateChanged.
 */
package com.ralmelor.widgets;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

public class DateTimePicker extends RelativeLayout implements View.OnClickListener, DatePicker.OnDateChangedListener,
        TimePicker.OnTimeChangedListener {

    /**
     * Holds the three picker layouts at indexes 0, 1 and 2; switching between them only changes
     * visibility.
     */
    private FrameLayout viewSwitcher;

    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * Set only when DatePicker has no usable setMinDate; a non-null value turns on the snap-back
     * in onDateChanged.
     */
    private Date minDate;
    private TimePicker timePickerSpinner;
    LinearLayout datePickerView;
    LinearLayout timePickerView;
    LinearLayout timePickerSpinnerView;
    /**
     * 0 shows timePickerView and any other value the spinner; read from and written to the
     * LastTimePickerUsed long setting.
     */
    int lastTimePicker;

    public DateTimePicker(Context context) {
        this(context, null);
    }

    public DateTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DateTimePicker(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the frame and the switch buttons to this view. The three picker layouts are
        // inflated with no parent and added to the frame further down.
        inflater.inflate(R.layout.datetimepicker, this, true);
        datePickerView = (LinearLayout) inflater.inflate(R.layout.datepicker, null);
        timePickerView = (LinearLayout) inflater.inflate(R.layout.timepicker, null);
        timePickerSpinnerView = (LinearLayout) inflater.inflate(R.layout.timepicker_spinner, null);

        if (BCApplication.isAmazonDevice()) {
            // Set custom Amazon style on the time and date picker inputs
            View grp;
            View grp1;
            // Time path: root child 0, then its child 0 is the group whose children are each
            // checked, and in each, child 1 gets the timepicker_input background if it is an
            // EditText.
            View grp0 = timePickerView.getChildAt(0);

            if (grp0 == null || !(grp0 instanceof ViewGroup)) {
                grp = null;
            } else {
                grp = ((ViewGroup) grp0).getChildAt(0);
            }

            // Every step checks for null and ViewGroup, so a hierarchy of another shape just
            // leaves the fields unstyled.
            if (grp instanceof ViewGroup) {
                int cccount = ((ViewGroup) grp).getChildCount();
                for (int cc = 0; cc < cccount; cc++) {

                    if (grp == null) {
                        grp0 = null;
                    } else {
                        grp0 = ((ViewGroup) grp).getChildAt(cc);
                    }

                    if (grp0 == null || !(grp0 instanceof ViewGroup)) {
                        grp1 = null;
                    } else {
                        grp1 = ((ViewGroup) grp0).getChildAt(1);
                    }

                    if (grp1 != null && grp1 instanceof EditText) {
                        grp1.setBackgroundResource(R.drawable.timepicker_input);
                    }

                }
            }

            // The date path goes one level deeper: root child 0, its child 0, its child 0, then
            // child 1 of each of that group's children.
            grp0 = datePickerView.getChildAt(0);

            if (grp0 == null || !(grp0 instanceof ViewGroup)) {
                grp = null;
            } else {
                grp = ((ViewGroup) grp0).getChildAt(0);
            }
            if (grp == null || !(grp instanceof ViewGroup)) {
                grp0 = null;
            } else {
                grp0 = ((ViewGroup) grp).getChildAt(0);
            }

            if (grp0 instanceof ViewGroup) {
                int cccount = ((ViewGroup) grp0).getChildCount();
                for (int cc = 0; cc < cccount; cc++) {

                    if (grp0 == null) {
                        grp = null;
                    } else {
                        grp = ((ViewGroup) grp0).getChildAt(cc);
                    }

                    if (grp == null || !(grp instanceof ViewGroup)) {
                        grp1 = null;
                    } else {
                        grp1 = ((ViewGroup) grp).getChildAt(1);
                    }

                    if (grp1 != null && grp1 instanceof EditText) {
                        grp1.setBackgroundResource(R.drawable.timepicker_input);
                    }

                }
            }

        }

        viewSwitcher = (FrameLayout) findViewById(R.id.DateTimePickerVS);

        datePicker = (DatePicker) datePickerView.findViewById(R.id.DatePicker);

        Calendar calendar = Calendar.getInstance();
        // Opens on today's date and registers this view as the date listener, which drives the
        // manual minimum-date check.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE), this);

        timePicker = (TimePicker) timePickerView.findViewById(R.id.TimePicker);
        timePickerSpinner = (TimePicker) timePickerSpinnerView.findViewById(R.id.TimePicker);
        // Both time pickers report to this view, so a change in either is copied into the other.
        timePicker.setOnTimeChangedListener(this);
        timePickerSpinner.setOnTimeChangedListener(this);

        timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
        timePickerSpinner.setIs24HourView(DateFormat.is24HourFormat(context));

        ((Button) findViewById(R.id.SwitchToTime)).setOnClickListener(this);
        ((Button) findViewById(R.id.SwitchToDate)).setOnClickListener(this);

        // The indexes fix the order in the frame: date at 0, the default time picker at 1, the
        // spinner at 2.
        viewSwitcher.addView(datePickerView, 0);
        viewSwitcher.addView(timePickerView, 1);
        viewSwitcher.addView(timePickerSpinnerView, 2);

        // Opens on the time picker used last, defaulting to timePickerView when nothing is stored;
        // the date view starts hidden.
        lastTimePicker = (int) BCPreferences.getLongSettings("LastTimePickerUsed", 0);
        datePickerView.setVisibility(View.GONE);
        timePickerView.setVisibility(lastTimePicker == 0 ? View.VISIBLE : View.GONE);
        timePickerSpinnerView.setVisibility(lastTimePicker == 0 ? View.GONE : View.VISIBLE);

    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        if (minDate != null) {

            // Compares against the chosen day at midnight, so a day before minDate's day snaps
            // back to it and every later day stays. Date takes the year minus 1900 and a
            // zero-based month: 1 March 2020 is new Date(120, 2, 1).
            if (minDate.after(new Date(year - 1900, monthOfYear, dayOfMonth))) {
                // getYear() + 1900 restores the calendar year, and getMonth is already zero-based
                // as DatePicker expects.
                view.updateDate(minDate.getYear() + 1900, minDate.getMonth(), minDate.getDate());
            }
        }

    }

    @Override
    public void onClick(View currentView) {
        switch (currentView.getId()) {
        case R.id.SwitchToDate:
            datePickerView.setVisibility(View.VISIBLE);
            timePickerView.setVisibility(View.GONE);
            timePickerSpinnerView.setVisibility(View.GONE);
            break;
        case R.id.SwitchToTime:
            // From a visible time picker the press toggles to the other one and saves the choice.
            // Coming from the date view it just reopens the last one used. With lastTimePicker 0
            // and the time view shown, a press sets 1, shows the spinner and stores 1.
            if (datePickerView.getVisibility() != View.VISIBLE) {
                lastTimePicker = (lastTimePicker == 0 ? 1 : 0);
                BCPreferences.setLongSettings("LastTimePickerUsed", lastTimePicker);
            }
            datePickerView.setVisibility(View.GONE);
            timePickerView.setVisibility(lastTimePicker == 0 ? View.VISIBLE : View.GONE);
            timePickerSpinnerView.setVisibility(lastTimePicker == 0 ? View.GONE : View.VISIBLE);
            break;
        }
    }

    public Calendar getDateTime() {
        // Clearing focus lets a picker apply text still being edited before the values are read.
        datePicker.clearFocus();
        timePicker.clearFocus();
        timePickerSpinner.clearFocus();

        Calendar calendar = Calendar.getInstance();
        // Time comes from timePicker only, which onTimeChanged keeps equal to the spinner.
        // Calendar.set leaves seconds and milliseconds at their current-time values.
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker
                .getCurrentHour().intValue(), timePicker.getCurrentMinute().intValue());
        return calendar;

    }

    public void setDateTime(Date d) {

        // Date's year offset is undone with + 1900 and the zero-based month is passed unchanged.
        // The time goes to timePicker, whose change listener copies it to the spinner.
        updateDate(d.getYear() + 1900, d.getMonth(), d.getDate());
        updateTime(d.getHours(), d.getMinutes());
    }

    public void setMinDate(Date theMinDate) {
        boolean minFound = false;
        try {
            // getMethod throws rather than returning null when DatePicker has no setMinDate(long).
            // That exception, or any thrown by invoke, is swallowed and leaves minFound false.
            Method meth = DatePicker.class.getMethod("setMinDate", long.class);

            if (meth != null) {
                meth.invoke(datePicker, theMinDate.getTime());
                minFound = true;
            }

        } catch (Exception e) {
        }

        // Fall back to the manual check in onDateChanged
        if (!minFound) {
            minDate = theMinDate;
        }
    }

    public void setIs24HourView(boolean is24HourView) {
        timePicker.setIs24HourView(is24HourView);
    }

    public boolean is24HourView() {
        return timePicker.is24HourView();
    }

    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        datePicker.updateDate(year, monthOfYear, dayOfMonth);
    }

    public void updateTime(int currentHour, int currentMinute) {
        timePicker.setCurrentHour(currentHour);
        timePicker.setCurrentMinute(currentMinute);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

        // The picker that did not fire receives the new hour and minute, so both show the same
        // time whichever one is visible.
        if (view == timePicker) {
            timePickerSpinner.setCurrentHour(hourOfDay);
            timePickerSpinner.setCurrentMinute(minute);

        } else {
            timePicker.setCurrentHour(hourOfDay);
            timePicker.setCurrentMinute(minute);
        }
    }
}
