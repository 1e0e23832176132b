/*
 * Shared steps for the graph, photo and sharing job tests. They create a user and kid through the
 * app's own registration and kid screens, post entries through Home's post screens, and answer the
 * gallery pick request with a generated JPEG. They also find entries in Home's recent list and
 * wait for the test server. Every step works on the one kid named KID, which the tests also use as
 * the key for reading the server's entries through Inspect. Each step assumes the previous one
 * left the expected screen open, since next and awaitNext pick up the activity the last one
 * started.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TabHost;

import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.ui.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.server.Inspect;

/** Steps shared by the graph, photo and sharing job tests: a new user with a kid, posting entries from Home, menus. */
abstract class GraphShareSteps extends JobTestBase {
    /**
     * Typed as the kid's name when the kid is created, and used as the key for Inspect.entries on
     * the server.
     */
    static final String KID = "Lea";

    /** A new parent registers, adds a kid (with a birthday when given) and is back on Home. */
    HomeActivity newUserWithKid(Calendar birthday) {
        return newUserWithKid(birthday, null, false);
    }

    /** The same for a parent or a caregiver, inviting another caregiver by e-mail when given. */
    HomeActivity newUserWithKid(Calendar birthday, String caregiverEmail, boolean asCaregiver) {
        // setup() takes Home through create, start and resume. Registering leads to a code screen
        // whose continue button opens the kid screen.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Activity code = awaitNext(register(home, "ann@example.com", "Ann", "secret", asCaregiver));
        click(code, R.id.continueButton);
        Activity kid = next(code);
        type(kid, R.id.NameId, KID);
        if (birthday != null)
            pickDate(kid, R.id.BirthdayId, birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
        click(kid, R.id.ButtonSave);
        // The screen started after saving the kid takes a caregiver's e-mail. It is filled only
        // when one is given, and finished either way.
        Activity afterKid = awaitNext(kid);
        if (caregiverEmail != null) {
            type(afterKid, R.id.EmailId, caregiverEmail);
            click(afterKid, R.id.ButtonSave);
            waitFor(afterKid::isFinishing);
        }
        // Home is resumed by hand and the looper drained so that Home shows the new kid before the
        // test continues.
        afterKid.finish();
        home.onResume();
        idle();
        return home;
    }

    /** Posts one entry of the category from Home, dated when given, with the view checkId (a check box) clicked. */
    static void post(HomeActivity home, int category, Calendar when, int checkId) {
        // A checkId of 0 means no check box is clicked; a null date keeps the post screen's
        // default date.
        Activity post = openPost(home, category);
        if (when != null)
            setDate(post, when.getTime());
        if (checkId != 0)
            click(post, checkId);
        click(post, R.id.ButtonSave);
    }

    /** Posts a diary entry from Home with a picture from the gallery, a title and notes. */
    static void postDiaryWithPhoto(HomeActivity home) {
        Activity diary = openPost(home, 2600);
        // The diary screen starts the gallery picker only when its nophoto view is tapped, so
        // pickPicture can find the pick request afterwards.
        click(diary, R.id.nophoto);
        pickPicture(diary, "steps");
        type(diary, R.id.TextEntry, "First steps");
        type(diary, R.id.NotesEntry, "Three steps to the sofa");
        click(diary, R.id.ButtonSave);
    }

    /** Posts a photo from Home: the gallery hands back a picture, the user titles it and saves. */
    static void postPhoto(HomeActivity home, String title) {
        // The photo post screen starts the pick request as soon as it opens, so the picture is
        // supplied before titling.
        Activity post = openPost(home, 1000);
        pickPicture(post, title);
        type(post, R.id.TextEntry, title);
        click(post, R.id.ButtonSave);
    }

    /** The gallery answers the screen's pick request with a picture. */
    static void pickPicture(Activity a, String name) {
        // Takes the latest startActivityForResult call of the screen, and fails unless it is an
        // ACTION_PICK request.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("no picker", pick);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        // The picture is a 64×48 blue JPEG in the app's cache directory, named after the title;
        // posting the same title twice overwrites the file.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Returns RESULT_OK with the file's URI to the same request intent, as the gallery would,
        // then drains the looper so the screen loads it.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        idle();
    }

    /** Taps the first entry of the category in Home's recent entries and returns the screen it opens. */
    static <T extends Activity> T openEntry(HomeActivity home, int category) {
        // Home's current tab view is the list of recent entries. Rows without a BCStatus are
        // skipped, and the category is compared after BCStatus.normalizeCategory.
        ListView list = (ListView) ((TabHost) home.findViewById(R.id.tabhost)).getCurrentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            BCStatus s = (BCStatus) list.getAdapter().getItem(i);
            if (s != null && BCStatus.normalizeCategory(s.category) == category) {
                // Clicks the first match, with position and id both set to its index, and returns
                // the screen that click started.
                list.performItemClick(null, i, i);
                return next(home);
            }
        }
        throw new AssertionError("no entry " + category + " on Home");
    }

    /** Waits until the server keeps that many entries of the kid and the app has taken its answer in. */
    void awaitEntries(int count) {
        // The entry count alone is not enough: the synchronizer must also be idle, so the app has
        // applied the server's answer before the test reads any screen.
        awaitServer(() -> Inspect.entries(server, KID).size() == count && !BCSynchronizer.getSynchronizer().isSynchronizing());
    }

    static Calendar daysAgo(int days) {
        // Sets the time to 10:00 on the day `days` back, keeping the current seconds. For example
        // daysAgo(3) at 15:42 gives three days earlier at 10:00.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -days);
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 0);
        return c;
    }

    /** The intent offered by the chooser the activity started last. */
    static Intent chosen(Activity a) {
        // The app shares through a chooser, so the intent actually offered sits in the chooser's
        // EXTRA_INTENT.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started", started);
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        return started.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
