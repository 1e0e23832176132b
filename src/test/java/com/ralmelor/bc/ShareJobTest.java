/*
 * Drives the app's sharing, e-mail and contact paths under Robolectric and checks the intent each
 * path hands on. Most tests build a fresh user with a kid and one entry through the inherited
 * steps, reach a screen by menu, button or popup taps, and read the started intent through chosen.
 * The assertions then check the intent's action, recipients, subject, body and attached image.
 * attached decodes the file written for a mail so its size can be compared with the view it was
 * drawn from. assertMediaShared checks that the other shares go through the media store.
 * fromSettings stores the home and settings screens in fields, and the later steps of h10 reuse
 * them, so it must run before those steps.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.DashboardActivity;
import com.ralmelor.bc.ui.GraphActivity;
import com.ralmelor.bc.ui.GrowthChartActivity;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.PhotoSlideShowLayout;
import com.ralmelor.bc.ui.TimeLineActivity;
import com.ralmelor.bc.utils.BCUtils;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Sharing, e-mail and contact (jobs H1-H10). */
public class ShareJobTest extends GraphShareSteps {
    /**
     * The recipient list expected on every mail to the second user, in the quoted-display-name
     * form the app builds.
     */
    static final String[] TO_BOB = { "\"Bob\" <bob@example.com>" };
    /**
     * The address expected on support and error mails, built from the app name and URL domain, so
     * it follows whatever BCPreferences returns.
     */
    static final String SUPPORT = BCPreferences.getAppName() + " Support <support@" + BCPreferences.getUrlDomain() + ">";

    /** A new user whose kid Bob also looks after, with one entry posted. */
    HomeActivity userWithAnEntry(boolean asCaregiver) {
        // The second account has to exist on the server before newUserWithKid links it to the kid
        // by its address; asCaregiver is passed through unchanged.
        server.addUser("bob@example.com", "pw", "Bob", false);
        HomeActivity home = newUserWithKid(daysAgo(180), "bob@example.com", asCaregiver);
        post(home, 400, null, R.id.DiaperWet);
        // Waits until the posted entry is listed, so the summary mails in h1 already contain its
        // text.
        awaitEntries(1);
        return home;
    }

    @Test
    public void h1_emailsASummaryOfTheKidsEntriesFromTheMenuAndFromTheDashboard() {
        HomeActivity home = userWithAnEntry(true);
        tapMenu(home, R.id.menuEmail);
        assertSummary(chosen(home));

        tapMenu(home, R.id.menuDashboard);
        // The dashboard path builds the first kid cell straight from the grid's adapter, with no
        // convert view, and clicks its photo to open the popup that holds the e-mail item.
        DashboardActivity dashboard = next(home);
        GridView kids = dashboard.findViewById(R.id.kidGridview);
        View cell = kids.getAdapter().getView(0, null, kids);
        assertTrue(cell.findViewById(R.id.kid_cell_kid_photo).performClick());
        tapPopupItem(BCUtils.getLabel(R.string.menuEmail));
        assertSummary(chosen(dashboard));
    }

    /**
     * Shared by both paths of h1: a send action to the second user, a subject that starts with the
     * kid's name and a dash, and a body that describes the wet diaper entry posted in
     * userWithAnEntry.
     */
    static void assertSummary(Intent mail) {
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(TO_BOB, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(KID + " - "));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Lea had a wet Diaper"));
    }

    @Test
    public void h2_sharesAGraphByEmailFacebookAndTheSystemShare() {
        HomeActivity home = userWithAnEntry(false);
        tapMenu(home, R.id.menuGraphs);
        GraphActivity graph = next(home);
        click(graph, R.id.ButtonAction);
        tapPopupItem(BCUtils.getLabel(R.string.sendViaEmail));
        Intent mail = chosen(graph);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(TO_BOB, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Lea - Diapers by day", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        View chart = graph.findViewById(R.id.chartLayout);
        // The attached image must be 55 pixels taller than the on-screen chart, which ties the
        // file to the chart rather than to a fixed size; for example, a 400 px chart must give a
        // 455 px image.
        assertEquals(chart.getHeight() + 55, attached(mail).getHeight());

        // The action button is clicked again before each share, because each share is picked from
        // a newly opened popup; both of these shares must give a media-store image share, not a
        // file attachment.
        click(graph, R.id.ButtonAction);
        tapPopupItem(BCUtils.getLabel(R.string.postToFacebook));
        assertMediaShared(chosen(graph));
        click(graph, R.id.ButtonAction);
        tapPopupItem(BCUtils.getLabel(R.string.settingsShareTitle));
        assertMediaShared(chosen(graph));
    }

    @Test
    public void h3_sharesAGrowthChartByEmailAndFacebook() {
        HomeActivity home = userWithAnEntry(false);
        tapMenu(home, R.id.menuGrowthChart);
        GrowthChartActivity growth = next(home);
        click(growth, R.id.ButtonAdd);
        // Saving from the add screen creates a second entry, and the test waits until it is listed
        // before sharing.
        click(next(growth), R.id.ButtonSave);
        awaitEntries(2);
        click(growth, R.id.ButtonAction);
        tapPopupItem(BCUtils.getLabel(R.string.sendViaEmail));
        Intent mail = chosen(growth);
        assertArrayEquals(TO_BOB, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is compared with the activity's own getTitleForEmail, so the test pins only
        // that it contains the kid's name, not its exact wording.
        assertEquals(growth.getTitleForEmail(BCKid.getActiveKid()), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(KID));
        View chart = ((ViewGroup) growth.findViewById(R.id.chart)).getChildAt(0);
        assertEquals(chart.getHeight() + 55, attached(mail).getHeight());
        click(growth, R.id.ButtonAction);
        tapPopupItem(BCUtils.getLabel(R.string.postToFacebook));
        assertMediaShared(chosen(growth));
    }

    @Test
    public void h4_sharesTheTimelineByEmailFacebookAndTheSystemShare() {
        HomeActivity home = userWithAnEntry(false);
        tapMenu(home, R.id.menuTimeline);
        TimeLineActivity timeline = next(home);
        click(timeline, R.id.ButtonAction);
        tapPopupItem(BCUtils.getLabel(R.string.sendViaEmail));
        Intent mail = chosen(timeline);
        assertArrayEquals(TO_BOB, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(timeline.getTitleForEmail(BCKid.getActiveKid()), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The timeline image must be exactly as wide as the default display.
        assertEquals(timeline.getWindowManager().getDefaultDisplay().getWidth(), attached(mail).getWidth());
        click(timeline, R.id.ButtonAction);
        tapPopupItem(BCUtils.getLabel(R.string.postToFacebook));
        assertMediaShared(chosen(timeline));
        click(timeline, R.id.ButtonAction);
        tapPopupItem(BCUtils.getLabel(R.string.settingsShareTitle));
        assertMediaShared(chosen(timeline));
    }

    @Test
    public void h5_sharesAPhotoByEmailFacebookAndTheSystemShare() {
        HomeActivity home = userWithAnEntry(false);
        postPhoto(home, "Beach");
        awaitEntries(2);
        PhotoSlideShowLayout show = openEntry(home, 1000);
        click(show, R.id.share);
        tapPopupItem(BCUtils.getLabel(R.string.sendViaEmail));
        // The photo shares start their activity later than the tap, so each share waits until the
        // shadow has a next started activity before chosen reads it.
        waitFor(() -> shadowOf(show).peekNextStartedActivity() != null);
        Intent mail = chosen(show);
        assertArrayEquals(TO_BOB, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Beach", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The attachment is expected to be 64 pixels wide, here and for both entries in h6.
        assertEquals(64, attached(mail).getWidth());
        // Unlike the other shares, this one is a separate button on the slide show, not a popup
        // item.
        click(show, R.id.facebookPhoto);
        waitFor(() -> shadowOf(show).peekNextStartedActivity() != null);
        assertMediaShared(chosen(show));
        click(show, R.id.share);
        tapPopupItem(BCUtils.getLabel(R.string.settingsShareTitle));
        waitFor(() -> shadowOf(show).peekNextStartedActivity() != null);
        assertMediaShared(chosen(show));
    }

    @Test
    public void h6_emailsADiaryEntryAndAPhotoEntry() {
        HomeActivity home = userWithAnEntry(false);
        postDiaryWithPhoto(home);
        awaitEntries(2);
        Activity opened = openEntry(home, 2600);
        // The mail's attachment is checked, so the test first waits until the photo view is
        // visible and holds a drawable.
        waitFor(() -> opened.findViewById(R.id.photo).getVisibility() == View.VISIBLE);
        waitFor(() -> ((ImageView) opened.findViewById(R.id.photo)).getDrawable() != null);
        optionsMenu(opened, R.string.sendViaEmail);
        Intent mail = chosen(opened);
        assertArrayEquals(TO_BOB, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("First steps", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Three steps to the sofa", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(64, attached(mail).getWidth());

        // A second path: the post screen, with a picture picked and a caption typed, mails the
        // entry with that caption as its subject.
        Activity photo = openPost(home, 1000);
        pickPicture(photo, "park");
        type(photo, R.id.TextEntry, "Park");
        optionsMenu(photo, R.string.sendViaEmail);
        Intent photoMail = chosen(photo);
        assertArrayEquals(TO_BOB, photoMail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Park", photoMail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(64, attached(photoMail).getWidth());
    }

    @Test
    public void h7_recommendsTheAppByEmail() {
        Activity support = fromSettings("settingsShareEmail");
        Intent mail = chosen(support);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Try " + BCPreferences.getAppName(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("www." + BCPreferences.getUrlDomain()));
        // The screen started from settings must finish itself after handing on the mail.
        assertTrue(support.isFinishing());
    }

    @Test
    public void h8_ratesTheAppInTheStore() {
        Intent store = shadowOf(fromSettings("settingsRate")).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ralmelor.bct", store.getDataString());
    }

    @Test
    public void h9_followsOnFacebookAndTwitter() {
        Intent facebook = shadowOf(fromSettings("FollowUsFacebook")).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("fb://page/" + BCPreferences.getFacebookPageId(), facebook.getDataString());
        // The second link is opened from the same settings screen that fromSettings kept in prefs,
        // without building a new user.
        Activity page = open(prefs, "FollowUsTwitter");
        Intent twitter = shadowOf(page).getNextStartedActivity();
        assertEquals("https://www.twitter.com/" + BCPreferences.getTwitterId(), twitter.getDataString());
    }

    @Test
    public void h10_sendsASupportRequestAndTheDebugLog() {
        Intent mail = chosen(fromSettings("PrefsSupportRequest"));
        assertArrayEquals(new String[] { SUPPORT }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(BCPreferences.getAppName() + " support request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String uid = "Uid:" + BCUser.getActiveUser().userId;
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(uid));

        // The first long press only turns on debug mode and shows a dialog. After a sync has run,
        // a second long press mails the debug log, whose body must hold the status-list command
        // from that sync and end with the user id.
        longPress(prefs, "PrefsSupportRequest");
        assertTrue(lastDialogMessage().startsWith("Debug Mode Enabled"));
        tapMenu(home, R.id.menuSynch);
        waitForSync();
        longPress(prefs, "PrefsSupportRequest");
        Intent log = chosen(prefs);
        assertArrayEquals(new String[] { SUPPORT }, log.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(log.getStringExtra(Intent.EXTRA_TEXT).contains("cmd=StatusList"));
        assertTrue(log.getStringExtra(Intent.EXTRA_TEXT).endsWith(uid));
    }

    @Test
    public void h10_aPictureThatCannotBeStoredOffersToSendAnErrorReport() throws IOException {
        HomeActivity home = newUserWithKid(null);
        // The camera feature and storage permission are granted so that the take-picture path is
        // reached. The pictures directory is then replaced by a plain file of the same name, so
        // storing the taken picture fails.
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File pictures = home.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        assertTrue(pictures.delete() && pictures.createNewFile());

        Activity post = openPost(home, 1000);
        // The post screen opens a dialog with a take button; clicking it leads to the failing
        // store, and idle lets the error dialog appear.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ButtonTake).performClick());
        idle();
        assertEquals(BCUtils.getLabel(R.string.ImageManipulationError) + " (e222)", lastDialogMessage());
        // The negative button of the error dialog sends the report. Its body starts with the
        // message and code, then the exception class, and ends with the user id.
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        Intent report = chosen(post);
        assertArrayEquals(new String[] { SUPPORT }, report.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(BCPreferences.getAppName() + " support request", report.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = report.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith(BCUtils.getLabel(R.string.ImageManipulationError) + " (e222)\njava.io.IOException\n"));
        assertTrue(body.endsWith("Uid:" + BCUser.getActiveUser().userId));
    }

    /**
     * Set by fromSettings and read again by h10, which long-presses the same settings screen and
     * syncs from the same home.
     */
    HomeActivity home;
    PreferenceActivity prefs;

    /** A new user opens the settings from the menu and taps the entry with that key; returns the screen it starts. */
    Activity fromSettings(String key) {
        // Overwrites home and prefs on every call, so a test must call this before it uses either
        // field.
        home = newUserWithKid(null);
        prefs = settings(home);
        return open(prefs, key);
    }

    /**
     * Finds the row whose preference key matches, and fails with that key if there is none. It
     * calls the list's long-click listener directly, with the row as both position and id, then
     * idles so any dialog or intent it posts is run.
     */
    static void longPress(PreferenceActivity prefs, String key) {
        ListView list = prefs.getListView();
        int i = preferenceRow(prefs, p -> key.equals(p.getKey()));
        assertTrue("no setting " + key, i >= 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
        idle();
    }

    /** Picks the entry with that title in the screen's options menu. */
    static void optionsMenu(Activity a, int titleId) {
        // Looks up the item by its label text and fails unless the activity reports the item as
        // handled.
        assertTrue(a.onOptionsItemSelected(optionsMenuItem(a, BCUtils.getLabel(titleId))));
        idle();
    }

    /** The image attached to a mail: a file written for it. */
    static Bitmap attached(Intent mail) {
        // The extra must be a file URI; its path is decoded from disk, and a failed decode fails
        // the test with the URI.
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("file", uri.getScheme());
        Bitmap b = BitmapFactory.decodeFile(uri.getPath());
        assertNotNull("no image at " + uri, b);
        return b;
    }

    /** An image handed on through the media store, as the Facebook stand-in and the system share do. */
    static void assertMediaShared(Intent share) {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must lie under the external images collection, which is how the check tells a
        // media-store share from a file attachment.
        assertTrue(uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
    }
}
