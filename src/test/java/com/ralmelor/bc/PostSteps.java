/*
 * Shared steps for the entry-screen tests: seeding the server with a parent and a kid, opening a
 * category's screen from Home, driving wheels and dialogs, saving, and reading Home's recent
 * entries. Each step acts on real views and then calls idle, so posted work has run before the
 * next step looks at the screen. save ties the screen to the server: it waits until the kid's
 * entry count reaches the given total, then waits for the app's sync, so Home's list matches the
 * server when a test reads it.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.wheel.WheelView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import standin.server.Inspect;

/** Steps shared by the post-entry job tests: logging in, opening a category from Home, saving. */
abstract class PostSteps extends JobTestBase {
    /**
     * GRID taps the category's own grid cell. MORE taps the More label, and MEDICAL taps the grid
     * cell of category 2300; both then pick the category's label in a popup.
     */
    static final int GRID = 0, MORE = 1, MEDICAL = 2;

    /** The parent Ann with her kid Lea, logged in from the first launch as a user would. */
    HomeActivity loggedInHome() {
        parentWithLea();
        return logInFromStartAndSync("ann@example.com", "secret").get();
    }

    /** Returns Lea's id. */
    long parentWithLea() {
        // addUser returns the user's id, to which the kid is linked; the kid's id is returned.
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
        return logInFromStartAndSync("tess@example.com", "secret").get();
    }

    /** Ann's other device posts an entry with a file. */
    void uploadFromAnnsOtherDevice(String entryJson, byte[] file) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The multipart body has boundary xx, which must match the header passed below. Part "l"
        // holds the entry wrapped in a one-element JSON array, part "file" holds the bytes, and
        // the closing boundary ends with "--".
        body.write(("--xx\r\nContent-Disposition: form-data; name=\"l\"\r\n\r\n[" + entryJson + "]\r\n--xx\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"doc\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file);
        body.write("\r\n--xx--\r\n".getBytes(StandardCharsets.UTF_8));
        fromOtherDevice("ann@example.com", "secret", "Upload?cmd=StatusMPost", "multipart/form-data; boundary=xx", body.toByteArray());
    }

    /** Opens a category's screen from the Home grid, the "More" list or the medical menu. */
    static Activity open(HomeActivity home, int category, int opener) {
        GridView grid = home.findViewById(R.id.newEntriesGridView);
        if (opener == MORE) {
            assertTrue(findText(home.getWindow().getDecorView(), BCUtils.getLabel(R.string.More)).performClick());
        } else {
            // enabled_buttons lists the categories in grid order, so an index is an adapter
            // position. indexOf gives -1 for a category not on the grid, which leaves no cell and
            // fails the assert.
            int pos = home.enabled_buttons.indexOf(opener == MEDICAL ? 2300 : category);
            // getChildAt counts only the cells on screen, so the first visible position is
            // subtracted from the adapter position.
            View cell = grid.getChildAt(pos - grid.getFirstVisiblePosition());
            assertNotNull("no grid cell for " + category, cell);
            grid.performItemClick(cell, pos, 0);
        }
        idle();
        if (opener != GRID)
            tapPopupItem(BCStatus.getCategoryLabel(category));
        return next(home);
    }

    /** Saves and waits until the server holds {@code count} entries for the kid; returns the newest. */
    JsonObject save(Activity post, String kid, int count) {
        click(post, R.id.ButtonSave);
        // If the screen is not finishing, the save was stopped, and the last dialog's message
        // explains why.
        assertTrue("not closed; dialog: " + lastDialogMessage(), post.isFinishing());
        // count is the kid's total on the server, not the number added by this save. The last
        // element of Inspect's list is returned.
        awaitServer(() -> Inspect.entries(server, kid).size() == count);
        // Waiting for sync makes Home's list reflect the server before callers read it.
        waitForSync();
        List<JsonObject> all = Inspect.entries(server, kid);
        return all.get(all.size() - 1);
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

    /** The texts of Home's recent entries, as their rows show them. */
    static List<String> recentEntries(HomeActivity home) {
        idle();
        // The first ListView under the tab host holds the recent entries.
        ListView list = find(home.findViewById(R.id.tabhost), v -> v instanceof ListView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with no view to reuse, so rows off screen count too; rows
            // without text1 are skipped.
            TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.text1);
            if (t != null)
                texts.add(t.getText().toString());
        }
        return texts;
    }

    /** Taps the row of Home's recent entries showing {@code text}. */
    static void tapRecentEntry(HomeActivity home, String text) {
        ListView list = find(home.findViewById(R.id.tabhost), v -> v instanceof ListView);
        int row = recentEntries(home).indexOf(text);
        assertTrue("not in the recent entries: " + text, row >= 0);
        // The row index serves as both the position and the id of the click.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    static Activity openRecentEntry(HomeActivity home, String text) {
        tapRecentEntry(home, text);
        return next(home);
    }
}
