/*
 * Checks what the app does at start-up: unit defaults from the locale, migration and cleanup on a
 * later start, the explanation before the storage-permission request, the Play services check, the
 * warning for a room not yet deployed, and photos loaded into kid, staff and entry views. Tests
 * seed the server through the inherited steps before home opens, so home finds the data on its
 * first sync. PlayServicesMissing replaces the Play services util through a Robolectric shadow for
 * one test only.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.ListActivity;
import com.ralmelor.bc.utils.BCConnect;
import com.ralmelor.bc.utils.BCUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** Start-up and system jobs (jobs.md §3 O). */
public class StartupJobTest extends PushSyncSteps {

    /** A device whose Play services are missing, which the user can fix (test-side, in place of the stand-in's answer). */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesMissing {
        /**
         * Together with the next method, a nonzero availability code and a recoverable error send
         * the app down its offer-a-fix path; both are static because they shadow static methods.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return 1; // SERVICE_MISSING
        }

        @Implementation
        protected static boolean isUserRecoverableError(int errorCode) {
            return true;
        }
    }

    /**
     * Encodes an 8x8 RGB image, black because its pixels are never set, as PNG bytes, giving the
     * server a small valid image to store.
     */
    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * True only when the view holds a BitmapDrawable, which the tests take as a loaded photo; a
     * null drawable gives false.
     */
    static boolean showsAPhoto(ImageView v) {
        return v.getDrawable() instanceof BitmapDrawable;
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void o1_startOutsideTheUsaSetsMetricUnitsAndTheNextStartMigratesAndCleansUp() throws Exception {
        // The application's onCreate has already run under the French-France qualifier before the
        // test body, so the language and metric defaults are checked with no step of their own.
        assertEquals("fr", BCPreferences.lg);
        assertEquals("" + BCPreferences.WEIGHT_UNIT_KG, BCPreferences.getStringSettings(BCPreferences.PREFS_UNIT_WEIGHT, null));
        assertEquals("ml", BCPreferences.getStringSettings(BCPreferences.PREFS_BOTTLEUNIT, null));

        // The next start, after an update from a version with the old timer setting and a temp file left behind.
        File tmp = File.createTempFile("share", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        // The file is registered through BCUtils.deleteOnExit and the old timer setting is set. lg
        // is cleared before onCreate runs again, and that run must delete the file and write the
        // new timer setting as "1".
        BCUtils.deleteOnExit(tmp);
        BCPreferences.setStringSettings(BCPreferences.PREFS_SYNC_TIMERS, "2");
        BCPreferences.lg = null;
        RuntimeEnvironment.getApplication().onCreate();
        assertFalse(tmp.exists());
        assertEquals("1", BCPreferences.getStringSettings(BCPreferences.PREFS_SYNC_TIMERS2, null));
    }

    @Test
    public void o2_homeExplainsThenAsksForTheStoragePermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with writable storage
        // With the rationale flag set, home must show the explanation first. Checking that nothing
        // was requested before the positive button shows that the request follows only the user's
        // confirmation.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(BCUtils.getLabel(R.string.explainStoragePermission), lastDialogMessage());
        assertNull(shadowOf(home).getLastRequestedPermission());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(3, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
    }

    @Test
    @Config(shadows = PlayServicesMissing.class)
    public void o3_withoutPlayServicesHomeOffersTheFixAndDoesNotRegister() {
        loggedInHome();
        BCPreferences.setBooleanSettings("Notifications", true);
        // Home is built again after login, with notifications on, so its Play services check runs
        // against the shadow; a dialog must appear and no registration id may be stored.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertNotNull(lastDialogMessage());
        assertNull(BCPreferences.getStringSettings(BCApplication.PROPERTY_REG_ID, null));
    }

    @Test
    public void o4_homeWarnsThatTheRoomIsNotDeployedYet() {
        addAnnAndLea();
        // The child care belongs to the kid's owner and is marked not deployed; home is opened
        // again after login, so its start-up check meets it.
        server.setChildCareNotDeployed(server.addChildCare("Sunny Days", annId));
        loggedInHome();
        Robolectric.buildActivity(HomeActivity.class).setup(); // the app is opened again
        // The expected text is the label with its web URL placeholder replaced by the server's
        // base URL.
        assertEquals(BCUtils.getLabel(R.string.mesage_room_not_deployed).replace("%WEB_URL%", server.baseUrl()), lastDialogMessage());
    }

    @Test
    public void o5_kidStaffAndEntryPhotosAreLoadedThroughTheImageLoader() throws Exception {
        addAnnAndLea();
        // A second user becomes the teacher of a room that holds the kid, and a staff member with
        // a photo is added to the same child care.
        long tom = server.addUser("tom@example.com", "pw", "Tom", false);
        long cc = server.addChildCare("Sunny Days", 0);
        long room = server.addRoom(cc, "Room A");
        server.addTeacher(room, tom);
        server.linkKidToRoom(leaId, room);
        server.setStaffPhoto(server.addStaff(cc, "Sue", "*"), png());
        // Ann's phone set Lea's photo and posted a photo, through the app's own upload calls.
        BCPreferences.setUserName("ann@example.com", "secret");
        // The kid photo goes up as a KidSetInfo upload. The entry goes as a StatusMPost carrying
        // the kid id and a one-element JSON list, with the PNG as its photo bytes.
        assertEquals(200, BCConnect.uploadToUrl("Upload?cmd=KidSetInfo&kid=" + leaId, png(), null).status);
        BCStatus photo = new BCStatus(leaId);
        photo.category = 1000;
        photo.text = "At the zoo";
        photo.localId = BCStatus.generateNewLocalId();
        List<NameValuePair> p = new ArrayList<>();
        p.add(new BasicNameValuePair("Kid", "" + leaId));
        p.add(new BasicNameValuePair("l", new JSONArray().put(photo.getJSONObject()).toString()));
        assertEquals(200, BCConnect.uploadToUrl("Upload?cmd=StatusMPost", png(), p).status);
        // The stored login is cleared so that the teacher's login below starts from no saved user.
        BCPreferences.setUserName(null, null);

        HomeActivity home = loggedInHome("tom@example.com", "pw");
        waitFor(() -> BCUser.getActiveUser().teacher != null); // logged in as his only room
        waitForSync();
        // Each photo check waits until the image view holds a bitmap, since the photo is set later
        // than the view is built.
        waitFor(() -> showsAPhoto(home.findViewById(R.id.childImage)));

        click(home, R.id.actionBarTeacher);
        ListView staff = home.findViewById(R.id.list_staff_view);
        View sue = staff.getAdapter().getView(0, null, staff);
        waitFor(() -> showsAPhoto(sue.findViewById(R.id.staffListItemImage)));

        home.findViewById(R.id.tabsLayout).performClick(); // the current tab opens the full list
        ListActivity list = next(home);
        ListView entries = list.findViewById(R.id.ListView);
        // Scans the full list for the status with the posted text and skips items that are not
        // statuses; if none matches, the loop falls through to the failure below.
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            if (entries.getAdapter().getItem(i) instanceof BCStatus && "At the zoo".equals(((BCStatus) entries.getAdapter().getItem(i)).text)) {
                View row = entries.getAdapter().getView(i, null, entries);
                waitFor(() -> showsAPhoto(row.findViewById(R.id.photo)));
                return;
            }
        throw new AssertionError("the photo entry is not listed");
    }
}
