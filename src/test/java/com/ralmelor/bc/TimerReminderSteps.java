package com.ralmelor.bc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.ui.HomeActivity;

import java.io.File;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.server.Inspect;

/** Shared steps of the timer and reminder job tests: an account logged in, Home and the screens it opens. */
abstract class TimerReminderSteps extends JobTestBase {
    /**
     * Home's lifecycle is driven only through this controller, by open, back and newProcess.
     */
    ActivityController<HomeActivity> homeCtrl;
    HomeActivity home;
    /**
     * Only the most recent screen is tracked. Opening another screen before back replaces it, and
     * the earlier screen is then never destroyed.
     */
    ActivityController<? extends Activity> screenCtrl;

    /** Ann logs in through the app with her kids made on the server. */
    void logIn(String... kids) {
        annWithKids(kids);
        logInAs("ann@example.com");
    }

    /** Tess, the teacher of the room that keeps Lea, logs in and so acts as the room. */
    void logInAsRoomTeacher() {
        // Builds the server side before the login: an account, a child care with one room, that
        // account as the room's teacher, and a kid placed in the room.
        long tess = server.addUser("tess@example.com", "secret", "Tess", false);
        long room = server.addRoom(server.addChildCare("Sunny Days", 0), "Bees");
        server.addTeacher(room, tess);
        server.addKid("Lea", room);
        logInAs("tess@example.com");
    }

    /** Starts the app as a device would and logs in through the welcome and login screens. */
    void logInAs(String email) {
        homeCtrl = logInFromStartAndSync(email, "secret");
        home = homeCtrl.get();
    }

    /** Starts the activity {@code from} asked for, pausing {@code from}. */
    <T extends Activity> T open(ActivityController<? extends Activity> from) {
        // The caller is paused before the started activity is built, in the order Android uses
        // when one activity starts another.
        from.pause();
        ActivityController<T> c = nextController(from.get());
        screenCtrl = c;
        return c.get();
    }

    /** Taps the Home button of a category and returns the screen it opens. */
    <T extends Activity> T openFromHome(int category) {
        tapHomeButton(home, category);
        return open(homeCtrl);
    }

    /** The Home button of a category as the grid draws it now. */
    View homeCell(int category) {
        GridView grid = home.findViewById(R.id.newEntriesGridView);
        // The grid position is the category's index in enabled_buttons. The assert fails with the
        // category's number when Home has no button for it, instead of building a wrong cell.
        int pos = home.enabled_buttons.indexOf(category);
        assertTrue("no Home button " + category, pos >= 0);
        // A null convertView makes the adapter build a fresh cell from the current state.
        return grid.getAdapter().getView(pos, null, grid);
    }

    static Predicate<Preference> opens(Class<?> target) {
        // Matches by the class name in the preference's intent. Preferences with no intent never
        // match.
        return p -> p.getIntent() != null && target.getName().equals(p.getIntent().getComponent().getClassName());
    }

    /** Leaves the screen shown (Back unless it closed itself) and comes back to Home. */
    void back(Activity screen) {
        // Some screens finish themselves, for example the sleep start once its setting is on, so
        // Back is pressed only when needed.
        if (!screen.isFinishing())
            screen.onBackPressed();
        idle();
        assertTrue("screen still open", screen.isFinishing());
        // The screen is taken all the way to destroy, and Home is resumed so it draws its buttons
        // again from the changed state.
        screenCtrl.pause().stop().destroy();
        homeCtrl.resume();
        idle();
    }

    /**
     * The app's process ends and starts again: its static state is as at a process start and the
     * Application is created anew. A new device also starts with no files and no settings.
     */
    void newProcess(boolean newDevice) throws Exception {
        if (homeCtrl != null)
            homeCtrl.pause().stop().destroy();
        JobTestBase.restoreAppStatics();
        if (newDevice) {
            // listFiles returns null when the folder cannot be listed, and that case is treated as
            // an empty folder.
            File[] files = RuntimeEnvironment.getApplication().getFilesDir().listFiles();
            for (File f : files == null ? new File[0] : files)
                f.delete();
            // commit writes synchronously, so the cleared settings are in place before onCreate
            // below reads them.
            BCPreferences.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
            goOnline();
        }
        ((BCApplication) RuntimeEnvironment.getApplication()).onCreate();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String getString(int id) {
        return app().getString(id);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Waits until the server holds an entry of that category for the kid. */
    JsonObject awaitEntry(String kid, int category) {
        // A one-element array lets the lambda store its result. The loop keeps the last match, so
        // when there are several entries of the category, the last one listed is returned.
        JsonObject[] found = new JsonObject[1];
        waitFor(() -> {
            for (JsonObject e : Inspect.entries(server, kid))
                if (e.get("Cat").getAsInt() == category)
                    found[0] = e;
            return found[0] != null;
        });
        return found[0];
    }
}
