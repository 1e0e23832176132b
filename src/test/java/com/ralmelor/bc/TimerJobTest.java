/*
 * Drives the timed entry screens through the UI and checks the effects on Home, the dashboard, the
 * alarm manager and the server. Each test logs in first through TimerReminderSteps, which sets
 * home and homeCtrl. openFromHome taps a category button and builds the screen it started, and
 * back closes that screen and resumes Home. Every screen opened must therefore be closed with back
 * before the next one is opened. setDate moves start times back so durations are whole minutes,
 * and awaitEntry polls the server for the saved entry and its "d" field.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.DataSetObserver;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.GridView;


import com.ralmelor.bc.app.ReminderService;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.ui.DashboardActivity;
import com.ralmelor.bc.ui.post.PostGenericWithTimerLayout;
import com.ralmelor.bc.ui.settings.Preferences;
import com.ralmelor.bc.utils.BCDateUtils;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import standin.server.Inspect;

/** Jobs D1-D5: the timers of the entry screens, as a new user uses them. */
public class TimerJobTest extends TimerReminderSteps {

    /** Starts a timer on the screen of a category, sets its start 30 minutes back, pauses it, resumes it and saves. */
    void timeAnEntry(int cat) {
        // The timer is started before its start is moved 30 minutes back, so the display reads
        // 0:30 and some seconds. ButtonStop pauses, and its label turning to Resume is how the
        // paused state is checked.
        PostGenericWithTimerLayout post = openFromHome(cat);
        click(post, R.id.ButtonStartTimer);
        setDate(post, minutesAgo(30));
        assertTrue(cat + " " + text(post, R.id.timerText), text(post, R.id.timerText).startsWith("0:30:"));
        click(post, R.id.ButtonStop);
        assertEquals(getString(R.string.Resume), text(post, R.id.ButtonStop));
        // Leaving a paused timer does not end it. Home's cell for the category keeps its Timer
        // icon until the entry is saved.
        back(post);
        assertEquals("timer icon of " + cat, View.VISIBLE, homeCell(cat).findViewById(R.id.Timer).getVisibility());

        // Reopening shows that the pause was kept. A second tap on ButtonStop resumes, and
        // ButtonStopSave then sends 30 as "d" and hides the icon.
        post = openFromHome(cat);
        assertEquals("paused " + cat, getString(R.string.Resume), text(post, R.id.ButtonStop));
        click(post, R.id.ButtonStop);
        assertEquals(getString(R.string.Pause), text(post, R.id.ButtonStop));
        if (text(post, R.id.TextEntry).isEmpty())
            type(post, R.id.TextEntry, "Fell in the yard"); // an incident is saved with a text only
        click(post, R.id.ButtonStopSave);
        back(post);
        assertEquals(View.GONE, homeCell(cat).findViewById(R.id.Timer).getVisibility());
        assertEquals("duration of " + cat, 30, awaitEntry("Lea", cat).get("d").getAsInt());
    }

    @Test
    public void d1_eachTimedScreenStartsPausesAndStopsItsTimerAndTheTimeBecomesTheEntrysDuration() {
        logIn("Lea");
        // Each category gets its own screen and is saved before the next one starts, so no timer
        // is left running between categories.
        for (int cat : new int[] {700, 1300, 2200, 2500, 600, 300, 200, 2700})
            timeAnEntry(cat);
    }

    @Test
    public void d1_aPottyTimerAndAMilestoneTimerRunSideBySide() {
        logIn("Lea");
        // A timer set 10 minutes back is left running while a second category opens. Its start
        // button is still visible, so one running timer does not block another category's timer.
        PostGenericWithTimerLayout potty = openFromHome(2500);
        click(potty, R.id.ButtonStartTimer);
        setDate(potty, minutesAgo(10));
        back(potty);
        PostGenericWithTimerLayout milestone = openFromHome(1300);
        assertEquals(View.VISIBLE, milestone.findViewById(R.id.ButtonStartTimer).getVisibility());
        click(milestone, R.id.ButtonStartTimer);
        back(milestone);

        potty = openFromHome(2500);
        assertTrue(text(potty, R.id.timerText).startsWith("0:10:"));
        // Saving the first timer stops only that timer: 10 minutes reach the server, and category
        // 1300 keeps its icon.
        click(potty, R.id.ButtonStopSave);
        back(potty);
        assertEquals(10, awaitEntry("Lea", 2500).get("d").getAsInt());
        assertEquals(View.VISIBLE, homeCell(1300).findViewById(R.id.Timer).getVisibility());
        assertEquals(View.GONE, homeCell(2500).findViewById(R.id.Timer).getVisibility());
    }

    @Test
    public void d1_d5_theRunningTimerAndTheTimeSinceTheLastEntryShowOnHomeAndOnTheDashboardCell() {
        // The teacher's login makes Home act for the room, and the room's Home includes category
        // 2900, which is timed at the end.
        logInAsRoomTeacher();
        PostGenericWithTimerLayout sleep = openFromHome(500);
        click(sleep, R.id.ButtonStartTimer);
        back(sleep);
        assertEquals(View.VISIBLE, homeCell(500).findViewById(R.id.Timer).getVisibility());
        Activity diaper = openFromHome(400);
        setDate(diaper, minutesAgo(50));
        click(diaper, R.id.ButtonSave);
        back(diaper);
        // LastEntryAgo's %1 is filled with formatDuration(50, true). Home's cell and the dashboard
        // cell must both show this text for an entry saved 50 minutes back.
        String since = getString(R.string.LastEntryAgo).replace("%1", BCDateUtils.formatDuration(50, true));
        assertEquals(since, text(homeCell(400), R.id.lastText));

        tapMenu(home, R.id.menuDashboard);
        DashboardActivity dashboard = open(homeCtrl);
        GridView kids = dashboard.findViewById(R.id.kidGridview);
        // getView(0) builds the first kid's cell straight from the adapter. Its first action image
        // is the sleeping drawable while the timer started above is still running.
        View cell = kids.getAdapter().getView(0, null, kids);
        assertEquals(R.drawable.actionbar_sleeping_button,
                shadowOf(cell.findViewById(R.id.kid_cell_kid_action_1).getBackground()).getCreatedFromResId());
        assertEquals(since, text(cell, R.id.kid_cell_kid_text_3_ago));
        back(dashboard);

        // Home draws its buttons again every 15 seconds.
        waitForSync();
        GridView grid = home.findViewById(R.id.newEntriesGridView);
        int[] redrawn = new int[1];
        grid.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redrawn[0]++;
            }
        });
        // Idling 31 seconds of main-looper time with a 15-second redraw gives changes at 15 and 30
        // seconds, so the observer counts exactly 2.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals(2, redrawn[0]);

        // The room's Home also has the incident screen.
        timeAnEntry(2900);
    }

    @Test
    public void d2_theStartOfASleepIsSavedAsItsOwnEntryOnceTheSettingIsOn() {
        logIn("Lea");
        PostGenericWithTimerLayout sleep = openFromHome(500);
        // Before the setting is turned on, the start button of category 500 carries the
        // sleep-start title.
        assertEquals(getString(R.string.StartSleepingButtonTitle), text(sleep, R.id.ButtonStartTimer));
        back(sleep);
        tapMenu(home, R.id.menuSettings);
        Preferences settings = open(homeCtrl);
        // The checkbox is on a nested Preferences screen, whose intent data is "prefs". Both
        // screens are opened in turn, and both are finished before Home resumes.
        tapPreference(settings, opens(Preferences.class).and(p -> "prefs".equals(p.getIntent().getDataString())));
        Preferences prefs = open(screenCtrl);
        tapPreference(prefs, p -> "PrefsSaveStartSleeping2".equals(p.getKey()));
        assertTrue(((CheckBoxPreference) prefs.findPreference("PrefsSaveStartSleeping2")).isChecked());
        prefs.finish();
        settings.finish();
        homeCtrl.resume();

        sleep = openFromHome(500);
        // With the setting on, tapping start saves a separate entry in category 501 and closes the
        // screen. The timer keeps running from 45 minutes back.
        setDate(sleep, minutesAgo(45));
        click(sleep, R.id.ButtonStartTimer);
        assertTrue("the start closes the screen", sleep.isFinishing());
        back(sleep);
        assertEquals("Lea started sleeping", awaitEntry("Lea", 501).get("Txt").getAsString());
        assertEquals(View.VISIBLE, homeCell(500).findViewById(R.id.Timer).getVisibility());

        sleep = openFromHome(500);
        assertEquals(getString(R.string.StopSave), text(sleep, R.id.ButtonStopSave));
        // Stop and save then records the whole 45 minutes under category 500 and hides the icon.
        click(sleep, R.id.ButtonStopSave);
        back(sleep);
        assertEquals(45, awaitEntry("Lea", 500).get("d").getAsInt());
        assertEquals(View.GONE, homeCell(500).findViewById(R.id.Timer).getVisibility());
    }

    @Test
    public void d3_aRunningSleepTimerReachesAnotherDeviceOfTheSameAccount() throws Exception {
        logIn("Lea");
        PostGenericWithTimerLayout sleep = openFromHome(500);
        setDate(sleep, minutesAgo(20));
        click(sleep, R.id.ButtonStartTimer);
        back(sleep);
        // The test waits until the server holds the timer before the restart, so the second device
        // can find it there.
        awaitServer(() -> Inspect.timer(server, "Lea", 500) != null);

        // newProcess(true) wipes files and settings, so after the new login the running timer and
        // its 20 minutes can only have come from the server.
        newProcess(true);
        logInAs("ann@example.com");
        assertEquals(View.VISIBLE, homeCell(500).findViewById(R.id.Timer).getVisibility());
        sleep = openFromHome(500);
        assertTrue(text(sleep, R.id.timerText), text(sleep, R.id.timerText).startsWith("0:20:"));
        click(sleep, R.id.ButtonStopSave);
        back(sleep);
        assertEquals(20, awaitEntry("Lea", 500).get("d").getAsInt());
        // After the save, the server's timer record for the kid no longer has an "s" field.
        awaitServer(() -> !Inspect.timer(server, "Lea", 500).has("s"));
    }

    @Test
    public void d4_theAlarmRingsTheChosenMinutesAfterTheTimerStarted() {
        logIn("Lea");
        PostGenericWithTimerLayout activity = openFromHome(700);
        click(activity, R.id.ButtonStartTimer);
        click(activity, R.id.ButtonAlarm);
        // The alarm dialog is found by its hour wheel. buttonMore30 and OK set 30 minutes, and the
        // alarm button then shows that duration.
        Dialog alarm = shownDialogWith(R.id.wheelh);
        assertTrue(alarm.findViewById(R.id.buttonMore30).performClick());
        assertTrue(alarm.findViewById(R.id.OkButton).performClick());
        idle();
        assertEquals(BCDateUtils.formatDuration(30), text(activity, R.id.ButtonAlarm));

        ShadowAlarmManager alarms = alarms();
        // One alarm is scheduled while the timer runs. Pausing cancels it, and resuming schedules
        // it again.
        assertEquals(1, alarms.getScheduledAlarms().size());
        click(activity, R.id.ButtonStop);
        assertTrue("a paused timer rings no more", alarms.getScheduledAlarms().isEmpty());
        click(activity, R.id.ButtonStop);
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertNotNull(next);
        // The alarm counts from when the timer started, so it is due a little under 30 minutes
        // from now. The check accepts anything between 29 and 30 minutes.
        long in = next.triggerAtTime - System.currentTimeMillis();
        assertTrue("rings in " + in + " ms", in > 29 * 60000 && in <= 30 * 60000);

        // The alarm's saved PendingIntent is delivered to ReminderService by hand, in place of the
        // alarm firing. The dialog message then has the kid's name, the category label and 30 in
        // its placeholders.
        Robolectric.buildService(ReminderService.class, shadowOf(next.operation).getSavedIntent()).create().startCommand(0, 1);
        idle();
        assertEquals(getString(R.string.AlarmDialogMessage).replace("%KID_NAME%", "Lea")
                .replace("%CATEGORY%", BCStatus.getCategoryLabel(700)).replace("%DURATION%", "30"), lastDialogMessage());
    }
}
