package com.ralmelor.bc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.login.FirstLaunchActivity;
import com.ralmelor.bc.ui.login.LoginActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Steps shared by the account and kid job tests, taken through the app's own screens. */
final class AccountSteps {
    private AccountSteps() {
    }

    /** First launch: Home, the welcome screen, Log in; returns Home once the server's answer is shown. */
    static ActivityController<HomeActivity> logIn(String email, String password) {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        FirstLaunchActivity welcome = JobTestBase.next(home.get());
        JobTestBase.click(welcome, R.id.loginButton);
        LoginActivity login = JobTestBase.next(welcome);
        return logInOn(home, login, email, password);
    }

    static ActivityController<HomeActivity> logInOn(ActivityController<HomeActivity> home, LoginActivity login, String email, String password) {
        JobTestBase.type(login, R.id.email, email);
        JobTestBase.type(login, R.id.password, password);
        JobTestBase.click(login, R.id.login);
        JobTestBase.waitFor(login::isFinishing);
        return home;
    }

    /** Builds the activity that was asked for last and keeps its controller, to come back to it later. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> open(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    /** The user comes back to Home from the screen above it. */
    static void backTo(ActivityController<?> home) {
        home.pause().resume();
        JobTestBase.idle();
    }

    static String kidShown(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.childName)).getText().toString();
    }

    /** The row of a list that shows the text, as the list would draw it. */
    static View row(ListView list, String text) {
        ListAdapter a = list.getAdapter();
        assertNotNull("list has no adapter", a);
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, list);
            if (shows(v, text))
                return v;
        }
        throw new AssertionError("no row shows " + text);
    }

    static boolean listShows(ListView list, String text) {
        try {
            row(list, text);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    /** Waits for the server's answer to show in a message (the wait dialog has none). */
    static String awaitDialogMessage() {
        JobTestBase.waitFor(() -> JobTestBase.lastDialogMessage() != null && !JobTestBase.lastDialogMessage().isEmpty());
        return JobTestBase.lastDialogMessage();
    }

    /** Presses a button of the dialog shown last. */
    static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no dialog shown", d instanceof AlertDialog && d.isShowing());
        assertTrue(((AlertDialog) d).getButton(which).performClick());
        JobTestBase.idle();
    }

    static void pressYes() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps the row of a settings screen that has that title. */
    static void clickPreference(PreferenceActivity a, String title) {
        PreferenceScreen screen = a.getPreferenceScreen();
        ListAdapter items = screen.getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            Object p = items.getItem(i);
            if (p instanceof android.preference.Preference && title.equals(String.valueOf(((android.preference.Preference) p).getTitle()))) {
                screen.onItemClick(a.getListView(), null, i, i);
                JobTestBase.idle();
                return;
            }
        }
        throw new AssertionError("no setting titled " + title);
    }

    /** What another device of the user sends to the web service (a change made elsewhere). */
    static void fromOtherDevice(String baseUrl, String email, String password, String command) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + "CmdA?cmd=" + command).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "BASIC " + Base64.getEncoder().encodeToString((email + ":" + password).getBytes(StandardCharsets.UTF_8)));
        try (OutputStream os = c.getOutputStream()) {
            os.write(new byte[0]);
        }
        assertTrue("the other device was refused", c.getResponseCode() == 200);
        c.getInputStream().readAllBytes();
        c.disconnect();
    }
}
