/*
 * Robolectric tests that drive the label-customizing screen and the month list through real views
 * and touch events. openMoodLabels opens CustomizeCategory with the action "mood" and returns its
 * TouchListView, labels reads the adapter's items back, and dragRow replays a whole drag gesture.
 * The label tests compare the order or contents of the list before and after a gesture, and then
 * check what CategoryLabels reports. The month-list test seeds two entries in the previous month
 * for the active kid, steps back one month, and checks where the dated headers and entries fall in
 * the adapter.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmelor.bc.app.CategoryLabels;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCKidLocalInfo;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.ui.ListActivity;
import com.ralmelor.bc.ui.settings.CustomizeCategory;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.widgets.TouchListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** TouchListView's reordering and removal (CustomizeCategory), SeparatedListAdapter's sections (the month list). */
public class ListRulesTest extends JobTestBase {

    private static TouchListView openMoodLabels() {
        // The "mood" action picks which labels CustomizeCategory lists, and every test in this
        // class edits that one set.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CustomizeCategory.class).setAction("mood");
        CustomizeCategory screen = Robolectric.buildActivity(CustomizeCategory.class, intent).setup().get();
        idle();
        return screen.findViewById(R.id.list);
    }

    /**
     * Reads every adapter item, not only the visible children, so the result is the full order.
     * Each item is cast to String, so a non-String item throws ClassCastException.
     */
    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            labels.add((String) list.getAdapter().getItem(i));
        return labels;
    }

    /** Drags the row by its grabber to (x1, y1) and lets it go there. */
    private static void dragRow(TouchListView list, int row, float x1, float y1) {
        View grabber = list.getChildAt(row).findViewById(R.id.grabber);
        Rect r = new Rect();
        grabber.getDrawingRect(r);
        // The grabber's drawing rect is in the grabber's own coordinates, so it is shifted into
        // the list's coordinates before being used as a touch point on the list.
        list.offsetDescendantRectToMyCoords(grabber, r);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        // Five moves step linearly toward the target at i/5 of the distance, 20 ms apart. For
        // example, a grabber center at x=40 with x1=240 gives moves at 80, 120, 160, 200 and 240.
        for (int i = 1; i <= 5; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    r.centerX() + (x1 - r.centerX()) * i / 5, r.centerY() + (y1 - r.centerY()) * i / 5, 0));
        // The UP comes at t+120, 20 ms after the last move at t+100, and it lands exactly on the
        // target point.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    @Test
    public void draggingALabelByItsGrabberOntoAnotherSwapsAndSavesTheTwo() {
        TouchListView list = openMoodLabels();
        List<String> before = labels(list);
        View third = list.getChildAt(2);
        // Drops row 0 near the right edge at the vertical center of the third row, so the move is
        // mainly downward and ends over row 2.
        dragRow(list, 0, list.getWidth() - 20, third.getTop() + third.getHeight() / 2f);
        List<String> expected = new ArrayList<>(before);
        // The expected result is a swap of rows 0 and 2, not a shift, so the label in row 1 stays
        // where it was.
        expected.set(0, before.get(2));
        expected.set(2, before.get(0));
        assertEquals(expected, labels(list));
        // Category 600's stored labels must match the new order as well, which shows that the drop
        // was saved and not only shown.
        assertEquals(expected, Arrays.asList(CategoryLabels.getLabelsTitle(600, list.getContext(), true)));
    }

    @Test
    public void slidingALabelSidewaysAsksThenRemovesIt() {
        TouchListView list = openMoodLabels();
        List<String> expected = labels(list);
        expected.remove(1);
        View second = list.getChildAt(1);
        // Moves row 1 to x=5 while staying at its own vertical center, so the gesture is sideways
        // only.
        dragRow(list, 1, 5, second.getTop() + second.getHeight() / 2f);
        assertEquals(BCUtils.getLabel(R.string.ConfirmDeleteRow), lastDialogMessage());
        // The row goes only after the positive button of the confirmation, so the list is compared
        // after that press.
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(expected, labels(list));
    }

    @Test
    public void theMonthListHasADatedSectionPerDayNewestFirstThenThePreviousMonthRow() {
        logInAnnWithKids("Lea");
        BCKidLocalInfo info = BCKid.getActiveKid().getLocalInfo();
        Calendar c = Calendar.getInstance();
        // The month is moved back first and the day is set after that, so both entries fall in the
        // same previous month.
        c.add(Calendar.MONTH, -1);
        c.set(Calendar.DAY_OF_MONTH, 3);
        info.preAddEntryToSend(activity(c, "Painted"), 0, 0);
        c.set(Calendar.DAY_OF_MONTH, 17);
        info.preAddEntryToSend(activity(c, "Sang"), 0, 0);

        ListActivity screen = Robolectric.buildActivity(ListActivity.class).setup().get();
        // The list opens on the current month, and ButtonDateLeft steps it back to the month that
        // holds the two entries.
        click(screen, R.id.ButtonDateLeft);
        ListView list = screen.findViewById(R.id.ListView);
        ListAdapter a = list.getAdapter();
        // Five rows, newest day first: the header for the 17th, "Sang", the header for the 3rd,
        // "Painted", and then the previous-month row at position 4.
        assertEquals(5, a.getCount());
        // c still holds the 17th here, so the header at position 0 must show that day's formatted
        // date.
        assertEquals(BCDateUtils.formatDate(c.getTime()), ((TextView) a.getView(0, null, list)).getText().toString());
        assertFalse(a.isEnabled(0));
        assertEquals("Sang", ((BCStatus) a.getItem(1)).text);
        assertEquals("Painted", ((BCStatus) a.getItem(3)).text);

        // Clicking an entry row starts an edit activity that carries the entry as the serializable
        // "Status" extra.
        list.performItemClick(null, 3, 3);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals("Painted", ((BCStatus) edit.getSerializableExtra("Status")).text);
        list.performItemClick(null, 4, 4);
        // The last row moves the list back one more month, so c is moved back again to get the
        // month the date button should now show.
        c.add(Calendar.MONTH, -1);
        assertEquals(BCDateUtils.formatMonth(c.getTime()), ((Button) screen.findViewById(R.id.ButtonDate)).getText().toString());
    }

    /**
     * Builds an unsaved entry for the active kid with category 700 and a fixed start time of 1000,
     * dated to the calendar's day.
     */
    private static BCStatus activity(Calendar day, String text) {
        BCStatus s = new BCStatus(BCKid.getActiveKid().kidId);
        s.category = 700;
        s.startDate = BCDateUtils.getDayTimeStampFromCalendar(day);
        s.startTime = 1000;
        s.text = text;
        return s;
    }
}
