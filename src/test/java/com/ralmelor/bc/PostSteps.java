package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.login.FirstLaunchActivity;
import com.ralmelor.bc.ui.login.LoginActivity;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.wheel.WheelView;
import com.ralmelor.widgets.DateTimePicker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import standin.server.Inspect;

/** Steps shared by the post-entry job tests: logging in, opening a category from Home, saving. */
abstract class PostSteps extends JobTestBase {
    static final int GRID = 0, MORE = 1, MEDICAL = 2;

    /** The parent Ann with her kid Lea, logged in from the first launch as a user would. */
    HomeActivity loggedInHome() {
        parentWithLea();
        return logIn("ann@example.com", "secret");
    }

    /** Returns Lea's id. */
    long parentWithLea() {
        return server.addKid("Lea", server.addUser("ann@example.com", "secret", "Ann", false));
    }

    /** The teacher of a room with the kids Lea and Max logs in; the app then works as the room. */
    HomeActivity roomHome() {
        long teacher = server.addUser("tess@example.com", "secret", "Tess", false);
        long room = server.addRoom(server.addChildCare("Little Oaks", 0), "Bees");
        server.addTeacher(room, teacher);
        long parent = server.addUser("ann@example.com", "secret", "Ann", false);
        server.linkKidToRoom(server.addKid("Lea", parent), room);
        server.linkKidToRoom(server.addKid("Max", parent), room);
        return logIn("tess@example.com", "secret");
    }

    HomeActivity logIn(String email, String password) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        FirstLaunchActivity welcome = next(home);
        click(welcome, R.id.loginButton);
        LoginActivity login = next(welcome);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        click(login, R.id.login);
        waitFor(login::isFinishing);
        synced();
        home.onResume();
        idle();
        return home;
    }

    /** A connection of Ann's other device to the web service. */
    HttpURLConnection annsOtherDevice(String query) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + query).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("ann@example.com:secret".getBytes(StandardCharsets.UTF_8)));
        return c;
    }

    /** Ann's other device posts an entry with a file. */
    void uploadFromAnnsOtherDevice(String entryJson, byte[] file) throws IOException {
        HttpURLConnection c = annsOtherDevice("Upload?cmd=StatusMPost");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
        OutputStream body = c.getOutputStream();
        body.write(("--xx\r\nContent-Disposition: form-data; name=\"l\"\r\n\r\n[" + entryJson + "]\r\n--xx\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"doc\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file);
        body.write("\r\n--xx--\r\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    static void synced() {
        waitFor(() -> !BCSynchronizer.getSynchronizer().isSynchronizing());
    }

    /** Opens a category's screen from the Home grid, the "More" list or the medical menu. */
    static Activity open(HomeActivity home, int category, int opener) {
        GridView grid = home.findViewById(R.id.newEntriesGridView);
        if (opener == MORE) {
            assertTrue(findText(home.getWindow().getDecorView(), BCUtils.getLabel(R.string.More)).performClick());
        } else {
            int pos = home.enabled_buttons.indexOf(opener == MEDICAL ? 2300 : category);
            View cell = grid.getChildAt(pos - grid.getFirstVisiblePosition());
            assertNotNull("no grid cell for " + category, cell);
            grid.performItemClick(cell, pos, 0);
        }
        idle();
        if (opener != GRID)
            clickPopupItem(BCStatus.getCategoryLabel(category));
        return next(home);
    }

    /** Saves and waits until the server holds {@code count} entries for the kid; returns the newest. */
    JsonObject save(Activity post, String kid, int count) {
        click(post, R.id.ButtonSave);
        assertTrue("not closed; dialog: " + lastDialogMessage(), post.isFinishing());
        waitFor(() -> Inspect.entries(server, kid).size() == count);
        synced();
        List<JsonObject> all = Inspect.entries(server, kid);
        return all.get(all.size() - 1);
    }

    static void setDate(Activity post, Date date) {
        click(post, R.id.ButtonDate);
        Dialog d = ShadowDialog.getLatestDialog();
        ((DateTimePicker) d.findViewById(R.id.DateTimePicker)).setDateTime(date);
        assertTrue(d.findViewById(R.id.SetDateTime).performClick());
        idle();
    }

    static void wheel(Activity a, int id, int item) {
        ((WheelView) a.findViewById(id)).setCurrentItem(item);
        idle();
    }

    static void clickInDialog(int id) {
        assertTrue(ShadowDialog.getLatestDialog().findViewById(id).performClick());
        idle();
    }

    static void assertShown(Activity a, int id) {
        assertTrue("empty view " + id, text(a, id).length() > 0);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of Home's recent entries, as their rows show them. */
    static List<String> recentEntries(HomeActivity home) {
        idle();
        ListView list = findList(home.findViewById(R.id.tabhost));
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.text1);
            if (t != null)
                texts.add(t.getText().toString());
        }
        return texts;
    }

    static ListView findList(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null)
                    return l;
            }
        return null;
    }

    static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Clicks the row of the popup list (QuickAction) shown last whose title is {@code label}. */
    @SuppressWarnings("unchecked")
    static void clickPopupItem(String label) {
        try {
            Class<?> c = Class.forName("android.view.WindowManagerGlobal");
            Object wmg = c.getMethod("getInstance").invoke(null);
            Field f = c.getDeclaredField("mViews");
            f.setAccessible(true);
            List<View> roots = (List<View>) f.get(wmg);
            View item = findText(roots.get(roots.size() - 1), label);
            assertNotNull("no popup item " + label, item);
            assertTrue(((View) item.getParent()).performClick());
            idle();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Answers the gallery the photo screen opened with a picked image. */
    static void pickImage(Activity post) {
        Intent pick = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(post.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Taps the row of Home's recent entries showing {@code text}. */
    static void tapRecentEntry(HomeActivity home, String text) {
        ListView list = findList(home.findViewById(R.id.tabhost));
        int row = recentEntries(home).indexOf(text);
        assertTrue("not in the recent entries: " + text, row >= 0);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    static Activity openRecentEntry(HomeActivity home, String text) {
        tapRecentEntry(home, text);
        return next(home);
    }

    /** The id of the options menu item titled {@code title}. */
    static int menuItem(Activity a, String title) {
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (title.equals(String.valueOf(menu.getItem(i).getTitle())))
                return menu.getItem(i).getItemId();
        throw new AssertionError("no menu item " + title);
    }
}
