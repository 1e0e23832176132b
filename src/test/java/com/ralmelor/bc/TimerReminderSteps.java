package com.ralmelor.bc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.login.FirstLaunchActivity;
import com.ralmelor.bc.ui.login.LoginActivity;
import com.ralmelor.bc.ui.slide.MenuOptionItem;
import com.ralmelor.widgets.DateTimePicker;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.server.Inspect;

/** Shared steps of the timer and reminder job tests: an account logged in, Home and the screens it opens. */
abstract class TimerReminderSteps extends JobTestBase {
    ActivityController<HomeActivity> homeCtrl;
    HomeActivity home;
    ActivityController<? extends Activity> screenCtrl;

    /** Ann logs in through the app with her kid Lea (and Tom when asked) made on the server. */
    void logIn(boolean twoKids) {
        long ann = server.addUser("ann@example.com", "secret", "Ann", false);
        server.addKid("Lea", ann);
        if (twoKids)
            server.addKid("Tom", ann);
        logInAs("ann@example.com");
    }

    /** Tess, the teacher of the room that keeps Lea, logs in and so acts as the room. */
    void logInAsRoomTeacher() {
        long tess = server.addUser("tess@example.com", "secret", "Tess", false);
        long room = server.addRoom(server.addChildCare("Sunny Days", 0), "Bees");
        server.addTeacher(room, tess);
        server.addKid("Lea", room);
        logInAs("tess@example.com");
    }

    /** Starts the app as a device would and logs in through the welcome and login screens. */
    void logInAs(String email) {
        homeCtrl = Robolectric.buildActivity(HomeActivity.class).setup();
        home = homeCtrl.get();
        FirstLaunchActivity welcome = next(home);
        click(welcome, R.id.loginButton);
        LoginActivity login = next(welcome);
        type(login, R.id.email, email);
        type(login, R.id.password, "secret");
        click(login, R.id.login);
        waitFor(login::isFinishing);
        // The first sync brings the account again: let it land before the user goes on.
        waitFor(() -> !BCSynchronizer.getSynchronizer().isSynchronizing());
        welcome.finish();
        homeCtrl.pause().resume();
        idle();
    }

    /** Starts the activity {@code from} asked for, pausing {@code from}. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T open(ActivityController<? extends Activity> from) {
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        from.pause();
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
            screenCtrl = c;
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Taps the Home button of a category and returns the screen it opens. */
    <T extends Activity> T openFromHome(int category) {
        GridView grid = home.findViewById(R.id.newEntriesGridView);
        int pos = home.enabled_buttons.indexOf(category);
        grid.performItemClick(homeCell(category), pos, pos);
        idle();
        return open(homeCtrl);
    }

    /** The Home button of a category as the grid draws it now. */
    View homeCell(int category) {
        GridView grid = home.findViewById(R.id.newEntriesGridView);
        int pos = home.enabled_buttons.indexOf(category);
        assertTrue("no Home button " + category, pos >= 0);
        return grid.getAdapter().getView(pos, null, grid);
    }

    /** Picks an entry of the side menu of Home. */
    void homeMenu(int id) {
        click(home, R.id.actionBarMenu);
        ListView list = home.findViewById(R.id.list_menu_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuOptionItem) list.getAdapter().getItem(i)).getId() == id) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        throw new AssertionError("no menu entry " + id);
    }

    /** Taps the row of a settings screen whose preference matches. */
    static void clickPreference(PreferenceActivity screen, Predicate<Preference> which) {
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof Preference && which.test((Preference) adapter.getItem(i))) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        throw new AssertionError("no such preference");
    }

    static Predicate<Preference> opens(Class<?> target) {
        return p -> p.getIntent() != null && target.getName().equals(p.getIntent().getComponent().getClassName());
    }

    /** Leaves the screen shown (Back unless it closed itself) and comes back to Home. */
    void back(Activity screen) {
        if (!screen.isFinishing())
            screen.onBackPressed();
        idle();
        assertTrue("screen still open", screen.isFinishing());
        screenCtrl.pause().stop().destroy();
        homeCtrl.resume();
        idle();
    }

    /** Sets the screen's date and time, in its date dialog, to that many minutes ago. */
    void setMinutesAgo(Activity screen, int minutes) {
        click(screen, R.id.ButtonDate);
        Dialog d = shownDialogWith(R.id.DateTimePicker);
        // The picker keeps the seconds of the moment it is read.
        ((DateTimePicker) d.findViewById(R.id.DateTimePicker)).setDateTime(minutesAgo(minutes));
        assertTrue(d.findViewById(R.id.SetDateTime).performClick());
        idle();
    }

    /** The dialog on screen that holds the view {@code id}. */
    static Dialog shownDialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null)
                return shown.get(i);
        throw new AssertionError("no dialog with view " + id + "; last dialog: " + lastDialogMessage());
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
            File[] files = RuntimeEnvironment.getApplication().getFilesDir().listFiles();
            for (File f : files == null ? new File[0] : files)
                f.delete();
            BCPreferences.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
            BCPreferences.setStringSettings(BCPreferences.PREFS_SERVER_URL, server.baseUrl());
        }
        ((BCApplication) RuntimeEnvironment.getApplication()).onCreate();
    }

    static Date minutesAgo(int minutes) {
        return new Date(System.currentTimeMillis() - minutes * 60000L);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Waits until the server holds an entry of that category for the kid. */
    JsonObject awaitEntry(String kid, int category) {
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
