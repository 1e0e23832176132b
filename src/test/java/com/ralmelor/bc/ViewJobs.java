package com.ralmelor.bc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.login.FirstLaunchActivity;
import com.ralmelor.bc.ui.login.LoginActivity;
import com.ralmelor.bc.utils.BCDateUtils;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import org.robolectric.Robolectric;

import standin.server.StandInServer;

/** Shared steps of the Home/list/summary/dashboard job tests (issue 14). */
final class ViewJobs {
    private static long nextLocalId = 1;

    private ViewJobs() {
    }

    /** From the start: Home, the welcome screen, the login screen; back on Home once the first sync is done. */
    static HomeActivity logIn(String email, String password) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        FirstLaunchActivity welcome = JobTestBase.next(home);
        JobTestBase.click(welcome, R.id.loginButton);
        LoginActivity login = JobTestBase.next(welcome);
        JobTestBase.type(login, R.id.email, email);
        JobTestBase.type(login, R.id.password, password);
        JobTestBase.click(login, R.id.login);
        JobTestBase.waitFor(login::isFinishing);
        assertNull("the login opened another screen", shadowOf(login).getNextStartedActivity());
        syncDone();
        home.onResume();
        JobTestBase.idle();
        return home;
    }

    /** Builds the screen that {@code from} opened, passing over the Home it brought back first. */
    static <T extends Activity> T opened(Activity from) {
        Intent i = shadowOf(from).peekNextStartedActivity();
        assertNotNull("no activity started", i);
        if (i.getComponent().getClassName().equals(HomeActivity.class.getName()))
            shadowOf(from).getNextStartedActivity();
        return JobTestBase.next(from);
    }

    static void syncDone() {
        JobTestBase.waitFor(() -> !BCSynchronizer.getSynchronizer().isSynchronizing());
    }

    /** Day stamp (YYMMDD) of the day n days before today. */
    static long daysAgo(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -n);
        return BCDateUtils.getDayTimeStampFromCalendar(c);
    }

    /** Day stamp of the 10th of the month m months before this one. */
    static long monthsAgo(int m) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 10);
        c.add(Calendar.MONTH, -m);
        return BCDateUtils.getDayTimeStampFromCalendar(c);
    }

    /** Another device of the user posts entries: {category, text, day stamp, HHMM[, duration]} each. */
    static void postFromOtherDevice(StandInServer server, String email, String password, long kidId, Object[]... entries)
            throws Exception {
        StringBuilder l = new StringBuilder("[");
        for (Object[] e : entries) {
            l.append(l.length() > 1 ? "," : "").append("{\"Kid\":").append(kidId).append(",\"Cat\":").append(e[0])
                    .append(",\"Txt\":\"").append(e[1]).append("\",\"Pdt\":").append(e[2])
                    .append(",\"Ptm\":").append(e[3]).append(",\"Utm\":").append(e[3])
                    .append(e.length > 4 ? ",\"d\":" + e[4] : "").append(",\"lId\":").append(nextLocalId++).append(",\"isst\":true}");
        }
        otherDevice(server, email, password, "CmdPostA?cmd=StatusMPost",
                "Kid=" + kidId + "&tsn=0&l=" + URLEncoder.encode(l.append("]").toString(), "UTF-8"));
    }

    /** A request of the user's other device to the server, as the app makes it. */
    static void otherDevice(StandInServer server, String email, String password, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "BASIC "
                + Base64.getEncoder().encodeToString((email + ":" + password).getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(c.getResponseCode() == 200);
        c.getInputStream().readAllBytes();
    }

    /** Opens the side menu of the screen and taps the entry with that label. */
    static void menu(Activity a, int labelId) {
        JobTestBase.click(a, R.id.actionBarMenu);
        ListView list = a.findViewById(R.id.list_menu_view);
        tapRow(list, a.getString(labelId));
    }

    /** Taps the row of the list that shows that text. */
    static void tapRow(ListView list, String text) {
        ListAdapter ad = list.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            View row = ad.getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, ad.getItemId(i));
                JobTestBase.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    static List<List<String>> rows(ListView list) {
        List<List<String>> out = new ArrayList<>();
        ListAdapter ad = list.getAdapter();
        for (int i = 0; i < ad.getCount(); i++)
            out.add(texts(ad.getView(i, null, list)));
        return out;
    }

    /** The texts of the visible text views under v, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Taps the item with that title in the pop-up menu shown last. */
    static void tapPopupItem(String title) {
        View root = lastWindowRoot();
        View item = find(root, title);
        assertNotNull("no pop-up item " + title + " in " + texts(root), item);
        ((View) item.getParent()).performClick();
        JobTestBase.idle();
    }

    static View lastWindowRoot() {
        try {
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object global = g.getMethod("getInstance").invoke(null);
            Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            List<?> views = (List<?>) f.get(global);
            return (View) views.get(views.size() - 1);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null)
                    return f;
            }
        return null;
    }
}
