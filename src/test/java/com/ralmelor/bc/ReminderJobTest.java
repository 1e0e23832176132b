/*
 * Exercises reminders as a user sets them from the settings and after saving an entry, and as they
 * fire or come back after a restart. openReminders walks Home's menu to the settings, the kid
 * picker and the reminder list. row finds a category's row by its tag, and
 * saveADiaperWithRemindersOn ticks the diaper reminder and saves a diaper so the reminder dialog
 * shows. ok confirms that dialog. Alarms are read back from the shadow alarm manager, and a fired
 * reminder is replayed by starting ReminderService with the alarm's saved intent.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TimePicker;

import com.ralmelor.bc.app.ReminderService;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.settings.Preferences;
import com.ralmelor.bc.ui.settings.ReminderAlarmSelectKid;
import com.ralmelor.bc.ui.settings.ReminderAlarms;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.wheel.WheelView;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs I1-I4: reminders, as a new user sets them and gets them. */
public class ReminderJobTest extends TimerReminderSteps {

    /** Settings, then Reminders: the reminder list of the only kid, or of the kid picked. */
    ReminderAlarms openReminders(String kidName) {
        // Each screen in the chain comes from the controller that opened it: homeCtrl for the
        // settings, then screenCtrl for the kid picker and again for the reminder list.
        tapMenu(home, R.id.menuSettings);
        Preferences settings = open(homeCtrl);
        tapPreference(settings, opens(ReminderAlarmSelectKid.class));
        Activity select = open(screenCtrl);
        // With null, none of the picker's rows is tapped, as for a user with one kid.
        if (kidName != null) {
            ListView kids = select.findViewById(R.id.list);
            for (int i = 0; i < kids.getAdapter().getCount(); i++) {
                // Rows are built from the adapter with no view to reuse, rather than taken from
                // the list's children, so every row is reachable whatever is laid out. The row
                // with the matching text has its kid view clicked.
                View row = kids.getAdapter().getView(i, null, kids);
                if (kidName.equals(text(row, R.id.text)))
                    assertTrue(row.findViewById(R.id.kid).performClick());
            }
        }
        return open(screenCtrl);
    }

    /** The row of a category in a reminder list. */
    static View row(ReminderAlarms screen, int category) {
        ListView list = screen.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows are tagged with their category as an Integer, and a row with no tag never
            // matches.
            if (Integer.valueOf(category).equals(row.getTag()))
                return row;
        }
        throw new AssertionError("no row " + category);
    }

    /** Ticks diaper reminders in the settings, leaves them, then saves a diaper entry. */
    Activity saveADiaperWithRemindersOn() {
        ReminderAlarms reminders = openReminders(null);
        // Ticks the diaper row, code 400, of the one kid's list.
        assertTrue(row(reminders, 400).findViewById(R.id.check).performClick());
        reminders.finish();
        // Home is resumed by hand after the list finishes, before the diaper screen is opened from
        // it.
        homeCtrl.resume();
        Activity diaper = openFromHome(400);
        click(diaper, R.id.ButtonSave);
        assertFalse("the reminder dialog keeps the screen", diaper.isFinishing());
        return diaper;
    }

    static void ok() {
        // Taps OK in the shown dialog that holds ReminderVS, then idles so the work it posts runs
        // before the test reads alarms.
        assertTrue(shownDialogWith(R.id.ReminderVS).findViewById(R.id.OkButton).performClick());
        idle();
    }

    @Test
    public void i1_eachKidHasItsOwnCategoriesThatRemind() {
        // Two kids, Lea and Tom.
        logIn("Lea", "Tom");
        ReminderAlarms tom = openReminders("Tom");
        CheckBox check = row(tom, 400).findViewById(R.id.check);
        // Tom's diaper reminder starts unticked. After the click, a freshly built row shows it
        // ticked with the no-alarm text, so the tick was stored and not only drawn.
        assertFalse(check.isChecked());
        assertTrue(check.performClick());
        View diaper = row(tom, 400);
        assertTrue(((CheckBox) diaper.findViewById(R.id.check)).isChecked());
        assertEquals(getString(R.string.ReminderNoAlarm), text(diaper, R.id.desc2));
        tom.finish();
        homeCtrl.resume();

        // Lea's list still has diaper unticked with its description hidden, so each kid keeps its
        // own reminders.
        ReminderAlarms lea = openReminders("Lea");
        assertFalse(((CheckBox) row(lea, 400).findViewById(R.id.check)).isChecked());
        assertEquals(View.INVISIBLE, row(lea, 400).findViewById(R.id.desc).getVisibility());
    }

    @Test
    public void i2_remindMeInOrAtFromTheSettingsRowAndAfterAnEntry() {
        logIn("Lea");
        ReminderAlarms reminders = openReminders(null);
        // Tapping the row itself, not its check box, opens the reminder dialog; OK with its
        // defaults sets an alarm two hours ahead.
        assertTrue(row(reminders, 400).performClick());
        ok();
        ShadowAlarmManager.ScheduledAlarm in = alarms().peekNextScheduledAlarm();
        long left = in.triggerAtTime - System.currentTimeMillis();
        // The window of 119 to 120 minutes allows for the time passed since the alarm was set.
        assertTrue("in " + left + " ms", left > 119 * 60000 && left <= 120 * 60000);
        assertEquals("wakes a sleeping phone", AlarmManager.RTC_WAKEUP, in.type);
        // The row's second description shows the alarm's time of day.
        assertEquals(BCDateUtils.formatTime(new Date(in.triggerAtTime)), text(row(reminders, 400), R.id.desc2));
        reminders.finish();
        homeCtrl.resume();

        Activity diaper = openFromHome(400);
        click(diaper, R.id.ButtonSave);
        Dialog dialog = shownDialogWith(R.id.ReminderVS);
        // After the diaper is saved, the dialog's at option sets a clock time five hours from now.
        assertTrue(dialog.findViewById(R.id.reminderAt).performClick());
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 5);
        TimePicker picker = dialog.findViewById(R.id.TimePicker);
        picker.setCurrentHour(at.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(at.get(Calendar.MINUTE));
        ok();
        assertTrue(diaper.isFinishing());
        // Still one alarm: the one set after the entry replaces the one set from the settings.
        assertEquals(1, alarms().getScheduledAlarms().size());
        Calendar rings = Calendar.getInstance();
        rings.setTimeInMillis(alarms().peekNextScheduledAlarm().triggerAtTime);
        assertEquals(at.get(Calendar.HOUR_OF_DAY), rings.get(Calendar.HOUR_OF_DAY));
        assertEquals(at.get(Calendar.MINUTE), rings.get(Calendar.MINUTE));
        // Only hour and minute reach the picker, so the alarm rings at the start of that minute,
        // less than five hours from now.
        assertTrue(rings.getTimeInMillis() - System.currentTimeMillis() < 5 * 3600000L);
    }

    @Test
    public void i3_aReminderThatFiresWhileTheAppIsAwayRingsAsANotification() {
        logIn("Lea");
        Activity first = saveADiaperWithRemindersOn();
        // OK schedules the default alarm; backing out and pausing Home put the app in the
        // background.
        ok();
        back(first);
        homeCtrl.pause();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // Fires the alarm by hand: the saved intent of its PendingIntent starts ReminderService
        // through create and then startCommand.
        Robolectric.buildService(ReminderService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
        Notification n = lastNotification();
        assertEquals(getString(R.string.ReminderTitle), shadowOf(n).getContentTitle().toString());
        // The text comes from the notification template, with the kid's name and the category's
        // label filled in.
        assertEquals(getString(R.string.ReminderNotif).replace("%NAME%", "Lea").replace("%CATEGORY%", BCStatus.getCategoryLabel(400)),
                shadowOf(n).getContentText().toString());
        assertTrue("rings until seen", (n.flags & Notification.FLAG_INSISTENT) != 0);
        // Tapping the notification opens HomeActivity.
        assertEquals(HomeActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void i4_savedRemindersAreArmedAgainWhenTheAppStarts() throws Exception {
        logIn("Lea");
        Activity first = saveADiaperWithRemindersOn();
        ok();
        back(first);
        Activity diaper = openFromHome(400);
        click(diaper, R.id.ButtonSave);
        Dialog dialog = shownDialogWith(R.id.ReminderVS);
        ((WheelView) dialog.findViewById(R.id.wheelh)).setCurrentItem(3);
        ok();
        back(diaper);
        long rings = alarms().peekNextScheduledAlarm().triggerAtTime;

        // Every scheduled alarm is cleared and a new process starts; exactly one alarm must come
        // back, at the same time, rearmed from what was stored.
        ShadowAlarmManager.reset();
        newProcess(false);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(rings, alarms().peekNextScheduledAlarm().triggerAtTime);
    }
}
