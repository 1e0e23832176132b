/*
 * Checks synchronisation: the periodic timer held by BCSynchronizer, two-way exchange with a
 * second device, offline queues that survive a restart and are sent later, the syncing and error
 * banners, and the dashboard's sync of every kid in a room. Second-device actions go straight to
 * the server through the inherited steps, and Inspect reads the server's stored state. Private
 * synchronizer fields are reached by reflection, to read the scheduled timer and to drop the
 * singleton.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.ui.DashboardActivity;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.utils.BCUtils;

import java.lang.reflect.Field;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.server.Inspect;

/** Synchronisation jobs (jobs.md §3 M) and the web service stand-in's own checks. */
public class SyncJobTest extends PushSyncSteps {

    /**
     * Reads the private future field of the current synchronizer by reflection; null means that no
     * timer is scheduled.
     */
    static ScheduledFuture<?> syncTimer() throws Exception {
        Field f = BCSynchronizer.class.getDeclaredField("future");
        f.setAccessible(true);
        return (ScheduledFuture<?>) f.get(BCSynchronizer.getSynchronizer());
    }

    @Test
    public void m1_whileHomeIsOpenTheTimerSyncsEveryFiveMinutesAndStopsWhenHomeCloses() throws Exception {
        HomeActivity home = loggedInHome();
        ScheduledFuture<?> timer = syncTimer();
        // A delay within (290, 300] seconds means a five-minute period that was just scheduled;
        // running the timer's task directly does the sync the period would trigger.
        assertTrue(timer.getDelay(TimeUnit.SECONDS) > 290 && timer.getDelay(TimeUnit.SECONDS) <= 300);
        otherDevicePosts(leaId, "Walk in the park");
        ((Runnable) timer).run(); // the five minutes are up
        waitForSync();
        assertTrue(listedTexts(home).contains("Walk in the park"));

        // Pausing home must cancel the timer and clear the field.
        homeController.pause();
        assertNull(syncTimer());
    }

    @Test
    public void m2_syncNowExchangesEntriesBothWaysWithASecondDevice() throws Exception {
        HomeActivity home = loggedInHome();
        postFromHome(home, 1100, "Lea ate well");
        waitForSync();
        // The other device syncs from 0, and the first entry must carry both the text and the
        // local id given on this device.
        JSONObject seen = otherDeviceSync(leaId, 0).getJSONArray("list").getJSONObject(0);
        assertEquals("Lea ate well", seen.getString("Txt"));
        assertEquals(listedEntry(home, "Lea ate well").localId, seen.getLong("lId"));

        otherDevicePosts(leaId, "Walk in the park");
        // The entry is not listed before the menu sync, so the later assertion shows that this
        // sync fetched it.
        assertFalse(listedTexts(home).contains("Walk in the park"));
        tapMenu(home, R.id.menuSynch);
        waitForSync();
        assertTrue(listedTexts(home).contains("Walk in the park"));
    }

    @Test
    public void m3_workOfflineThenTheQueuesSavedToFilesAreSentWhenTheServerAnswers() throws Exception {
        addAnnAndLea();
        BCPreferences.setUserName("ann@example.com", "secret"); // the other device turns on customization sync
        otherDevice("CmdA?cmd=Customization", "custo", "{}", "enable", "true");
        homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        logInOn(next(homeController.get()), "ann@example.com", "secret"); // the stored login opens the login screen
        waitForSync();
        HomeActivity home = homeController.get();
        postFromHome(home, 1100, "Bath time");
        waitForSync();
        JSONObject before = otherDeviceSync(leaId, 0);
        // The server id is kept to compare with the deletion reported later, and the tsn of this
        // sync is the point from which the later sync asks for changes.
        long bathId = before.getJSONArray("list").getJSONObject(0).getLong("Id");

        goOffline();
        // While offline, a new entry, a delete, a started timer and a row-count change are queued;
        // the server must still hold only the first entry.
        postFromHome(home, 1100, "Lunch");
        tapListed(home, "Bath time");
        Activity edit = next(home);
        shadowOf(edit).clickMenuItem(4); // Delete
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        click(openPost(home, 500), R.id.ButtonStartTimer);
        home.onCustomizeHome();
        Activity custo = next(home);
        Spinner rows = custo.findViewById(R.id.nrOfRows);
        rows.getOnItemSelectedListener().onItemSelected(rows, null, 2, 2); // three rows
        waitForSync();
        assertEquals(1, Inspect.entries(server, "Lea").size());

        Field f = BCSynchronizer.class.getDeclaredField("s_synchronizer");
        f.setAccessible(true);
        f.set(null, null); // the app starts again: the queues come back from their files
        // Back online after the reset, a sync must send every queued change; awaitServer waits
        // until the only entry left on the server is the one added offline.
        goOnline();
        tapMenu(home, R.id.menuSynch);
        awaitServer(() -> Inspect.entries(server, "Lea").size() == 1 && "Lunch".equals(Inspect.entries(server, "Lea").get(0).get("Txt").getAsString()));
        waitForSync();
        JSONArray deleted = otherDeviceSync(leaId, before.getLong("tsn")).getJSONArray("deleted");
        assertEquals(bathId, deleted.getJSONObject(0).getLong("Id"));
        assertTrue(Inspect.timer(server, "Lea", 500).has("s"));
        JsonObject home0 = Inspect.user(server, "ann@example.com").getAsJsonObject("custo").getAsJsonObject("home").getAsJsonArray("kids").get(0).getAsJsonObject();
        assertEquals(3, home0.get("nb_of_row").getAsInt());
    }

    @Test
    public void m4_theBannerShowsWhileSyncingAndTheErrorUntilClosed() throws Exception {
        HomeActivity home = loggedInHome();
        View syncing = home.findViewById(R.id.synchFrameId), error = home.findViewById(R.id.errorFrameId);
        goOffline();
        // No idling before the check: the refused connection's answer would hide the banner at once.
        shadowOf(home).clickMenuItem(R.id.menuSynch);
        // The syncing banner shows at once; after the failed sync it is hidden and the error
        // banner stays until it is closed.
        assertEquals(View.VISIBLE, syncing.getVisibility());
        waitForSync();
        assertEquals(View.INVISIBLE, syncing.getVisibility());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(BCUtils.getLabel(R.string.synch_failed), ((TextView) home.findViewById(R.id.error_message_text)).getText().toString());
        // The error banner's second child is the control that closes it.
        assertTrue(((ViewGroup) error).getChildAt(1).performClick());
        idle();
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void m5_theDashboardSyncsEveryKidOfTheRoom() throws Exception {
        addAnnAndLea();
        long bob = server.addUser("bob@example.com", "pw", "Bob", false);
        long room = server.addRoom(server.addChildCare("Sunny Days", annId), "Room A");
        long max = server.addKid("Max", bob), zoe = server.addKid("Zoe", bob);
        server.linkKidToRoom(max, room);
        server.linkKidToRoom(zoe, room);
        HomeActivity home = loggedInHome();
        // Entries are posted for both room kids on the server before the dashboard opens, so the
        // "In (2)" count can only come from the dashboard's own sync.
        otherDevicePosts(max, 101, "Max arrived");
        otherDevicePosts(zoe, 101, "Zoe arrived");

        shadowOf(home).clickMenuItem(R.id.menuDashboard);
        DashboardActivity dash = next(home);
        TextView in = (TextView) ((ViewGroup) dash.findViewById(R.id.segmented)).getChildAt(0);
        assertEquals("Room A", ((TextView) dash.findViewById(R.id.buttonSelectClassroom)).getText().toString());
        waitForSync();
        assertEquals("In (2)", in.getText().toString());
    }
}
