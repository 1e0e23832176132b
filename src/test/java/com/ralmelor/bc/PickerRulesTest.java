package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.Button;

import com.ralmelor.bc.ui.ListActivity;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.widgets.MyDatePicker;
import com.ralmelor.widgets.MyDatePickerDialog;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Issue 5: the month and year the list's date pickers hand back to ListActivity. */
public class PickerRulesTest extends JobTestBase {

    private ListActivity openList() {
        logInAnnWithKids("Lea");
        return Robolectric.buildActivity(ListActivity.class).setup().get();
    }

    private static String shownMonth(ListActivity screen) {
        return ((Button) screen.findViewById(R.id.ButtonDate)).getText().toString();
    }

    @Test
    public void theListsMonthPickerShowsThePickedMonth() {
        ListActivity screen = openList();
        click(screen, R.id.ButtonDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2023, 4, 20);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(BCDateUtils.formatMonth(new Date(123, 4, 1)), shownMonth(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ButtonDateRight).getVisibility());
    }

    @Test
    public void theAppsOwnPickerHandsBackTheChosenMonthAndYear() {
        ListActivity screen = openList();
        MyDatePickerDialog dialog = new MyDatePickerDialog(screen, screen, 2022, 10, 1);
        dialog.setMonthYearOnly();
        dialog.show();
        idle();
        ((MyDatePicker) find(dialog.getWindow().getDecorView(), v -> v instanceof MyDatePicker)).updateDate(2021, 1, 20);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(BCDateUtils.formatMonth(new Date(121, 1, 1)), shownMonth(screen));
    }
}
