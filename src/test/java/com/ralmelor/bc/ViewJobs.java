/*
 * Static helpers for the view job tests: a login from the app's start, building the screen an
 * activity started, and day stamps relative to today in BCDateUtils' form.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.utils.BCDateUtils;

import java.util.Calendar;

import org.robolectric.android.controller.ActivityController;

/** Shared steps of the Home/list/summary/dashboard job tests. */
final class ViewJobs {
    private ViewJobs() {
    }

    /** From the start: Home, the welcome screen, the login screen; back on Home once the first sync is done. */
    static HomeActivity logIn(String email, String password) {
        ActivityController<HomeActivity> home = JobTestBase.logInFromStartAndSync(email, password);
        // After the first sync, Home must not have started any further screen.
        assertNull("the login opened another screen", shadowOf(home.get()).getNextStartedActivity());
        return home.get();
    }

    /** Builds the screen that {@code from} opened, passing over the Home it brought back first. */
    static <T extends Activity> T opened(Activity from) {
        // peek leaves the intent queued. When that intent is Home, it is taken off the queue so
        // JobTestBase.next builds the screen after it.
        Intent i = shadowOf(from).peekNextStartedActivity();
        assertNotNull("no activity started", i);
        if (i.getComponent().getClassName().equals(HomeActivity.class.getName()))
            shadowOf(from).getNextStartedActivity();
        return JobTestBase.next(from);
    }

    /** Day stamp (YYMMDD) of the day n days before today. */
    static long daysAgo(int n) {
        Calendar c = Calendar.getInstance();
        // Calendar.add crosses month and year ends, so n = 0 is today and n = 1 on the 1st gives
        // the last day of the previous month.
        c.add(Calendar.DAY_OF_MONTH, -n);
        return BCDateUtils.getDayTimeStampFromCalendar(c);
    }

    /** Day stamp of the 10th of the month m months before this one. */
    static long monthsAgo(int m) {
        Calendar c = Calendar.getInstance();
        // The day is set to the 10th before going back, because every month has a 10th. Starting
        // from the 31st, going back one month into a 30-day month would be clamped to the 30th.
        c.set(Calendar.DAY_OF_MONTH, 10);
        c.add(Calendar.MONTH, -m);
        return BCDateUtils.getDayTimeStampFromCalendar(c);
    }
}
