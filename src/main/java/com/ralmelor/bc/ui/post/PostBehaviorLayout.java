/*
 * Activity for posting a behavior status in category 3100. The user picks an entry from a wheel
 * and can mark the status as all day. The wheel shows the titles array; the matching entry of
 * texts, used as a color, is saved in the param together with the all-day flag. When a status is
 * edited, the wheel is restored by matching its text, and the checkbox by the param's first
 * character.
 */
package com.ralmelor.bc.ui.post;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.ralmelor.bc.R;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.wheel.adapters.ArrayWheelAdapter;

public class PostBehaviorLayout extends PostGenericLayout {

    private CheckBox allDayCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        category = 3100;
        canSaveInFuture = true;

        super.onCreate(savedInstanceState);

        // The wheel shows titles, paired with texts from the same index.
        wheel.setViewAdapter(new ArrayWheelAdapter<String>(this, titles, texts));

        initCheckBox();
    }

    @Override
    public void recalcStatusText() {
        text.setText(getWheelText(wheel.getCurrentItem()));
    }

    // get the text that will be displayed in the status
    public String getWheelText(int index)
    {
        // An index outside titles falls back to entry 0, so the label is always built from a valid
        // title.
        String textIndex =  titles[(index<0 || index>=titles.length)?0:index];
        return BCStatus.getCategoryLabel(3100)+": "+ textIndex;
    }

    @Override
    public void initWheelIndex()
    {
        if (wheel != null && statusToEdit.text != null) {

            for (int i=0;i<texts.length;i++) {
                // The wheel is restored by rebuilding each candidate label and comparing it with
                // the saved text; the first exact match wins, and with no match the wheel stays
                // where it is.
                if (statusToEdit.text.compareTo(getWheelText(i)) == 0) {
                    wheel.setCurrentItem(i);
                    break;
                }
            }
        }
    }

    public static String getHtmlColor(String colorName) 
    {
        return colorName.equals("NONE") ? null : colorName;
    }

    public void initCheckBox()
    {
        allDayCheckBox = (CheckBox) findViewById(R.id.allDayCheckbox);
        View allDayView = findViewById(R.id.allDayLayout);
        allDayView.setVisibility(View.VISIBLE);
        // A param starting with "1" marks an all-day status; the date button is then reformatted
        // right away to match.
        if (statusToEdit != null && statusToEdit.params.startsWith("1"))
        {
            allDayCheckBox.setChecked(true);
            onAllDayClic(allDayCheckBox);
        }
    }

    public void onAllDayClic(View v)
    {
        // The date button is reformatted with the negated checkbox state, so checking or
        // unchecking the box changes how dateActivity is shown.
        buttonDate.setText(BCDateUtils.formatDateTimeForButton(dateActivity, isDateTimeButtonCompactFmt(), !allDayCheckBox.isChecked()));
    }

    @Override
    public String getStatusParam()
    {
        // Builds "flag;color", where the flag is 1 for all day; for example, a checked box with
        // entry "#FF0000" gives "1;#FF0000".
        String s = allDayCheckBox.isChecked()?"1":"0";
        String color = texts[wheel.getCurrentItem()];
        return s+";"+color;
    }

    public static String getColorFromParam(String param)
    {
        if (param != null) {
            // Only a second field starting with '#' is returned, so "1;#FF0000" gives "#FF0000",
            // while "0;NONE", a null param or a param without ';' gives "NONE".
            String[] paramsArray = param.split(";");
            if (paramsArray.length > 1) {
                String s = paramsArray[1];
                if ( s.length()>0 && s.charAt(0)=='#') {
                    return s;
                }
            }
        }
        return "NONE";
    }   
}
