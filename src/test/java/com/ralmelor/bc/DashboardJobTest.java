/*
 * Checks the child-care dashboard end to end. Each test builds one daycare on the test server
 * through daycare(), logs in as a room teacher or as the owner, and drives the dashboard grid,
 * classroom picker, kid menu and staff dialogs. Screen state is read through fresh adapter views.
 * Every post or status change is checked on the server through Inspect, and the tests wait for the
 * server round trip and the following sync before reading the screen again.
 */
package com.ralmelor.bc;

import static com.ralmelor.bc.ViewJobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.DashboardActivity;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.post.PostDropoffLayout;
import com.ralmelor.bc.ui.post.PostMessageLayout;
import com.ralmelor.bc.ui.post.PostPhotoLayout;
import com.ralmelor.bc.ui.post.PostSleepLayout;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.wheel.WheelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.server.Inspect;

/** Jobs E6-E9: the child-care dashboard, its classrooms, its kid menu and the staff. */
public class DashboardJobTest extends JobTestBase {
    /**
     * Server ids filled in by daycare() and compared with the room and staff ids stored in server
     * records.
     */
    long cc, bees, ants, sue;

    /**
     * Sunny Days, run by Dana: room Bees with Lea and Max, room Ants with Zoe; Tina teaches in Bees;
     * Sue works in both rooms.
     */
    void daycare() {
        long pam = server.addUser("pam@example.com", "secret", "Pam", false);
        // All three kids belong to one parent; only their rooms differ.
        long lea = server.addKid("Lea", pam), max = server.addKid("Max", pam), zoe = server.addKid("Zoe", pam);
        cc = server.addChildCare("Sunny Days", server.addUser("dana@example.com", "secret", "Dana", false));
        bees = server.addRoom(cc, "Bees");
        ants = server.addRoom(cc, "Ants");
        server.linkKidToRoom(lea, bees);
        server.linkKidToRoom(max, bees);
        server.linkKidToRoom(zoe, ants);
        server.addTeacher(bees, server.addUser("tina@example.com", "secret", "Tina", false));
        // A staff member's rooms are given as their ids joined by ";".
        sue = server.addStaff(cc, "Sue", bees + ";" + ants);
    }

    /** Tina logs in from the start; with a single room she works as that room. */
    HomeActivity tina() {
        daycare();
        HomeActivity home = logIn("tina@example.com", "secret");
        // With a single room, the login makes that room the active user and offers no room choice.
        assertEquals("Bees", BCUser.getActiveUser().name);
        return home;
    }

    static DashboardActivity dashboard(HomeActivity home) {
        tapMenu(home, R.id.menuDashboard);
        DashboardActivity d = opened(home);
        // Waits for the dashboard's sync before its grid is read.
        waitForSync();
        idle();
        return d;
    }

    static List<String> kidsShown(DashboardActivity d) {
        GridView grid = d.findViewById(R.id.kidGridview);
        List<String> out = new ArrayList<>();
        // A hidden grid counts as no kids. Otherwise the first text of each cell, the kid's name,
        // is taken in adapter order.
        for (int i = 0; grid.getVisibility() == View.VISIBLE && i < grid.getAdapter().getCount(); i++)
            out.add(texts(grid.getAdapter().getView(i, null, grid)).get(0));
        return out;
    }

    /** The kid's cell as the grid draws it now. */
    static View cell(DashboardActivity d, String kid) {
        GridView grid = d.findViewById(R.id.kidGridview);
        return grid.getAdapter().getView(kidsShown(d).indexOf(kid), null, grid);
    }

    static int inOutIcon(View cell) {
        // Compares the drawable resource that the button's image was created from, read through
        // its Robolectric shadow.
        return shadowOf(((ImageButton) cell.findViewById(R.id.kid_cell_inout_button)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the kid's photo in the grid and picks that item of the menu that opens. */
    static void kidMenu(DashboardActivity d, String kid, int itemLabel) {
        GridView grid = d.findViewById(R.id.kidGridview);
        // Clicks the photo in the grid's own child view, then picks the menu item by its label.
        grid.getChildAt(kidsShown(d).indexOf(kid)).findViewById(R.id.kid_cell_kid_photo).performClick();
        idle();
        tapPopupItem(BCUtils.getLabel(itemLabel));
    }

    static void waitForReply() {
        // The reply has arrived when the latest dialog is no longer showing.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void e6_theDashboardShowsTheRoomsKidsInOrOutAndTheirQuickButtons() {
        HomeActivity home = tina();
        DashboardActivity d = dashboard(home);
        assertEquals(Arrays.asList("Lea", "Max"), kidsShown(d));
        View inOutAll = d.findViewById(R.id.segmented);
        // Before any entry both kids are out, and the filter buttons show the in and out counts.
        assertEquals(Arrays.asList("In (0)", "Out (2)", "All"), texts(inOutAll));
        assertEquals(R.drawable.home_out, inOutIcon(cell(d, "Lea")));

        cell(d, "Lea").findViewById(R.id.kid_cell_inout_button).performClick();
        Activity dropOff = next(d);
        assertTrue(dropOff instanceof PostDropoffLayout);
        click(dropOff, R.id.ButtonSave);
        // Saving the drop-off stores one entry for the kid, with category 101 and the room's id as
        // uid_in.
        awaitServer(() -> Inspect.entries(server, "Lea").size() == 1);
        JsonObject in = Inspect.entries(server, "Lea").get(0);
        assertEquals(101, in.get("Cat").getAsInt());
        assertEquals(bees, in.get("uid_in").getAsLong());
        waitForSync();
        idle();
        // After the sync, both the counts and the kid's in/out icon reflect the drop-off.
        assertEquals(Arrays.asList("In (1)", "Out (1)", "All"), texts(inOutAll));
        assertEquals(R.drawable.home, inOutIcon(cell(d, "Lea")));
        assertEquals(R.drawable.home_out, inOutIcon(cell(d, "Max")));
        ((ViewGroup) inOutAll).getChildAt(0).performClick();
        assertEquals(Arrays.asList("Lea"), kidsShown(d));
        ((ViewGroup) inOutAll).getChildAt(1).performClick();
        assertEquals(Arrays.asList("Max"), kidsShown(d));

        cell(d, "Max").findViewById(R.id.kid_cell_kid_action_1).performClick();
        Activity sleep = next(d);
        assertTrue(sleep instanceof PostSleepLayout);
        // A quick action also makes that kid the active kid.
        assertEquals("Max", BCUser.getActiveUser().getActiveKid().name);
    }

    @Test
    public void e7_anAdminChangesTheClassroomOfTheDashboard() throws Exception {
        daycare();
        // Changes the owner's user info with ut=2 from another device before she logs in, and the
        // test then expects a classroom selector on the dashboard.
        fromOtherDevice("dana@example.com", "secret", "CmdA?cmd=UserSetInfo", "ut=2");
        HomeActivity home = logIn("dana@example.com", "secret");
        DashboardActivity d = dashboard(home);
        assertEquals("Bees", texts(d.findViewById(R.id.buttonSelectClassroom)).get(0));
        assertEquals(Arrays.asList("Lea", "Max"), kidsShown(d));
        click(d, R.id.buttonSelectClassroom);
        ListView rooms = d.findViewById(R.id.list_classroom_view);
        // The selector lists the child care first, then its rooms in the order they were added.
        assertEquals("[[Sunny Days], [Bees], [Ants]]", rows(rooms).toString());
        tapRow(rooms, "Ants");
        assertEquals("Ants", texts(d.findViewById(R.id.buttonSelectClassroom)).get(0));
        assertEquals(Arrays.asList("Zoe"), kidsShown(d));
        assertEquals(Arrays.asList("In (0)", "Out (1)", "All"), texts(d.findViewById(R.id.segmented)));

        click(d, R.id.buttonHome);
        assertTrue(d.isFinishing());
        // Closing and reopening the dashboard shows that the chosen room is kept.
        d = dashboard(home);
        assertEquals("Ants", texts(d.findViewById(R.id.buttonSelectClassroom)).get(0));
        assertEquals(Arrays.asList("Zoe"), kidsShown(d));
    }

    @Test
    public void e8_theKidMenuOpensDetailsEmailMessageAndPhotoForThatKid() {
        HomeActivity home = tina();
        DashboardActivity d = dashboard(home);
        // Each kid menu item acts on the tapped kid: a message post, then a mail, a photo, and
        // finally the kid's details on home.
        kidMenu(d, "Max", R.string.Message);
        Activity message = next(d);
        assertTrue(message instanceof PostMessageLayout);
        type(message, R.id.TextEntry, "Max painted a tree");
        click(message, R.id.ButtonSave);
        awaitServer(() -> Inspect.entries(server, "Max").size() == 1);
        assertEquals("Max painted a tree", Inspect.entries(server, "Max").get(0).get("Txt").getAsString());

        kidMenu(d, "Lea", R.string.menuEmail);
        // Mail goes through a chooser, so the SEND intent is read from its EXTRA_INTENT, and the
        // subject starts with the kid's name.
        Intent mail = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Lea - "));

        kidMenu(d, "Lea", R.string.photoUploadTitle);
        assertEquals(PostPhotoLayout.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Lea", BCUser.getActiveUser().getActiveKid().name);

        kidMenu(d, "Max", R.string.dashboard_kid_cell_action_view_detail);
        assertTrue(d.isFinishing());
        // The test calls onResume directly so home reloads after the dashboard closes.
        home.onResume();
        idle();
        assertEquals("Max", texts(home.findViewById(R.id.childName)).get(0));
    }

    @Test
    public void e9_theTeacherSignsStaffInMovesThemToAnotherRoomAndSignsThemOut() {
        HomeActivity home = tina();
        // The teacher button on home opens the staff list, and each step reopens it and taps the
        // staff member.
        click(home, R.id.actionBarTeacher);
        ListView staff = home.findViewById(R.id.list_staff_view);
        tapRow(staff, "Sue");
        // The confirmation names the room the teacher works as.
        assertEquals("Sign in to Bees?", lastDialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForReply();
        JsonObject st = Inspect.staffLastStatus(server, sue);
        assertEquals(101, st.get("Cat").getAsInt());
        assertEquals(bees, st.get("uid_in").getAsLong());

        click(home, R.id.actionBarTeacher);
        tapRow(staff, "Sue");
        ShadowDialog.getLatestDialog().findViewById(R.id.ButtonChangeClassroom).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        WheelView wheel = picker.findViewById(R.id.wheelRoom);
        // The room wheel starts at the staff member's current room, and the loop then selects the
        // other room by its text.
        assertEquals("Bees", wheel.getViewAdapter().getItemText(wheel.getCurrentItem()));
        for (int i = 0; i < wheel.getViewAdapter().getItemsCount(); i++)
            if (wheel.getViewAdapter().getItemText(i).equals("Ants"))
                wheel.setCurrentItem(i);
        picker.findViewById(R.id.OkButton).performClick();
        waitForReply();
        st = Inspect.staffLastStatus(server, sue);
        // The move is a single status with the new room as uid_in and the old room as uid_out.
        assertEquals(106, st.get("Cat").getAsInt());
        assertEquals(ants, st.get("uid_in").getAsLong());
        assertEquals(bees, st.get("uid_out").getAsLong());

        click(home, R.id.actionBarTeacher);
        tapRow(staff, "Sue");
        ShadowDialog.getLatestDialog().findViewById(R.id.ButtonSignOut).performClick();
        waitForReply();
        st = Inspect.staffLastStatus(server, sue);
        assertEquals(102, st.get("Cat").getAsInt());
        // Signing out records the room she left as uid_out.
        assertEquals(ants, st.get("uid_out").getAsLong());
    }
}
