/*
 * Checks, under Robolectric, that each category's entry screen opens from Home, saves what was
 * typed or picked, reaches the server and shows among Home's recent entries. The table test takes
 * each Row in turn. It opens the screen through the row's opener, lets the row's enter lambda fill
 * it, then adds a note and a date and saves. It then compares the server's copy, field by field,
 * with the screen's text and the row's expected pairs. The other tests each follow one case: a
 * drop-off then a pick-up, a timed nursing, a location, an hour typed into a focused field, a
 * photo, a visit with a weight, a document viewer, an edit and delete, and measures reopened for
 * editing. Saved entries are read back with Inspect.entries, keyed by the kid's name.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonObject;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.post.PostWeightLayout;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.wheel.WheelView;
import com.ralmelor.widgets.DateTimePicker;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.server.Inspect;

/** Jobs C: every category's screen opens from Home, saves what was entered, syncs and shows. */
public class PostEntryJobTest extends PostSteps {
    /** One category of the loop: how it opens, what is entered, and pairs of field and value the server must get. */
    static final class Row {
        /**
         * The category code passed to open, and which Home entry point (GRID, MORE or MEDICAL)
         * that category is reached from.
         */
        final int category, opener;
        /**
         * Fills the opened screen before the note and the date are set; some rows also assert on
         * the screen here.
         */
        final Consumer<Activity> enter;
        /**
         * Field names and values in turn, so the length is even. The loop reads them two at a
         * time, and an empty array leaves only the checks every row gets.
         */
        final String[] expected;

        Row(int category, int opener, Consumer<Activity> enter, String... expected) {
            this.category = category;
            this.opener = opener;
            this.enter = enter;
            this.expected = expected;
        }
    }

    @Test
    public void c2_c3_c5_to_c9_c12_to_c19_c21_to_c24_c30_eachCategoryOpensFromHomeSavesWhatWasEnteredSyncsAndShowsInRecentEntries() throws Exception {
        // Sets up Ann and Lea and returns Lea's id for the birthday request below.
        long kid = parentWithLea();
        // The kid's birthday, for the percentiles, as the parent's other device set it.
        Calendar born = Calendar.getInstance();
        // A birthday three months back, sent as month/day/year; Calendar.MONTH counts from 0,
        // hence the + 1.
        born.add(Calendar.MONTH, -3);
        fromOtherDevice("ann@example.com", "secret", "CmdA?cmd=KidSetInfo&kid=" + kid + "&bday="
                + (born.get(Calendar.MONTH) + 1) + "/" + born.get(Calendar.DAY_OF_MONTH) + "/" + born.get(Calendar.YEAR), "");
        // The birthday is set before this login, so the synced kid already has it when the measure
        // rows show their percentiles.
        HomeActivity home = logInFromStartAndSync("ann@example.com", "secret").get();
        // Entries are never removed between rows, so save gets the running count i + 1 below. The
        // rows' order changes only the minute each row is given.
        Row[] rows = {
            new Row(300, GRID, a -> { type(a, R.id.BibQty, "5"); click(a, R.id.ml); wheel(a, R.id.wheel, 1); }, "p", "5;ml;Breast milk"),
            new Row(400, GRID, a -> { click(a, R.id.DiaperBM); click(a, R.id.medium); click(a, R.id.DiaperLeak);
                // The diaper row checks that the screen text ends with the leak and medium suffix.
                // It expects the saved code 401 rather than 400, with p equal to 1100 ,.
                assertTrue(text(a, R.id.TextEntry).endsWith(" (with a leak, medium)")); }, "Cat", "401", "p", "1100 ,"),
            new Row(500, GRID, a -> { click(a, R.id.ButtonWheel); wheel(a, R.id.wheelDurationH, 1); wheel(a, R.id.wheelDurationM, 30); }, "d", "90"),
            new Row(600, GRID, a -> wheel(a, R.id.wheel, 2)),
            new Row(700, GRID, a -> { wheel(a, R.id.wheel, 1); wheel(a, R.id.wheelDurationM, 45); }, "d", "45"),
            new Row(1100, GRID, a -> type(a, R.id.TextEntry, "Lea waved bye")),
            new Row(1300, GRID, a -> wheel(a, R.id.wheel, 3)),
            new Row(2600, MORE, a -> type(a, R.id.TextEntry, "A sunny day at the park")),
            new Row(2200, MORE, a -> { type(a, R.id.PumpQty, "3"); click(a, R.id.right); }, "p", "3;oz;0;"),
            new Row(200, MORE, a -> { wheel(a, R.id.wheel, 1); click(a, R.id.ButtonQuantity); clickInDialog(R.id.ButtonSome); }, "p", "Some;"),
            new Row(2500, MORE, a -> click(a, R.id.PottyPee), "p", "20 , ,"),
            new Row(2700, MORE, a -> type(a, R.id.BibQty, "6"), "p", "6;oz;Milk"),
            new Row(800, MEDICAL, a -> { wheel(a, R.id.wheel, 5); wheel(a, R.id.wheel2, 5); }, "p", "100.5 F"),
            new Row(1400, MEDICAL, a -> wheel(a, R.id.wheel, 2)),
            new Row(1500, MEDICAL, a -> { wheel(a, R.id.wheel, 1); type(a, R.id.defaultDose, "4"); }, "p", "4;ml;Ibuprofen"),
            new Row(1600, MEDICAL, a -> wheel(a, R.id.wheel, 2)),
            new Row(1700, MEDICAL, a -> { wheel(a, R.id.wheelweight0, 9); wheel(a, R.id.wheelweight1, 0); wheel(a, R.id.wheelweight2, 5); assertShown(a, R.id.percentile); }, "p", "144.80"),
            new Row(1800, MEDICAL, a -> { wheel(a, R.id.wheelheight0, 2); wheel(a, R.id.wheelheight1, 9); wheel(a, R.id.wheelheight2, 2); assertShown(a, R.id.percentile); }, "p", "84.33"),
            new Row(1900, MEDICAL, a -> { wheel(a, R.id.wheelheadsize0, 14); wheel(a, R.id.wheelheadsize1, 0); wheel(a, R.id.wheelheadsize2, 6); assertShown(a, R.id.percentile); }, "p", "35.71"),
        };
        // Entries go on yesterday from 10:00. Each row first adds a minute, so the 19 rows get
        // 10:01 to 10:19 and no two entries share a time.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 0);
        for (int i = 0; i < rows.length; i++) {
            Row row = rows[i];
            Activity post = open(home, row.category, row.opener);
            row.enter.accept(post);
            type(post, R.id.NotesEntry, "note " + row.category);
            day.add(Calendar.MINUTE, 1);
            setDate(post, day.getTime());
            // The screen's text is read after every change and just before saving, so it is what
            // the server must store as Txt.
            String shown = text(post, R.id.TextEntry);
            JsonObject e = save(post, "Lea", i + 1);
            String what = "category " + row.category + ": " + e;
            // Codes are compared through normalizeCategory on both sides, because a screen can
            // save a code other than the row's, such as the diaper row's 401.
            assertEquals(what, BCStatus.normalizeCategory(row.category), BCStatus.normalizeCategory(e.get("Cat").getAsInt()));
            assertEquals(what, shown, e.get("Txt").getAsString());
            assertEquals(what, "note " + row.category, e.get("n").getAsString());
            // The day stamp and the HHMM time stamp must both come from the date set above.
            assertEquals(what, BCDateUtils.getDayTimeStampFromDate(day.getTime()), e.get("Pdt").getAsLong());
            assertEquals(what, BCDateUtils.getTimeTimeStampFromDate(day.getTime()), e.get("Utm").getAsLong());
            for (int k = 0; k < row.expected.length; k += 2)
                assertEquals(what, row.expected[k + 1], e.get(row.expected[k]).getAsString());
            // The same text must then show in Home's recent entries.
            assertTrue(what, recentEntries(home).contains(shown));
        }
    }

    @Test
    public void c1_aDropOffThenAPickUpTheSameDay() {
        HomeActivity home = loggedInHome();
        // Category 100 opens from the More screen with drop-off preselected, and that choice is
        // saved as code 101.
        Activity post = open(home, 100, MORE);
        assertTrue(((RadioButton) post.findViewById(R.id.dropoff)).isChecked());
        String dropOff = text(post, R.id.TextEntry);
        assertEquals(101, save(post, "Lea", 1).get("Cat").getAsInt());

        // Opened again after that drop-off, the screen preselects pick-up and saves code 102; both
        // texts then show in the recent entries.
        post = open(home, 100, MORE);
        assertTrue("after a drop-off the screen offers the pick-up", ((RadioButton) post.findViewById(R.id.pickup)).isChecked());
        String pickUp = text(post, R.id.TextEntry);
        JsonObject e = save(post, "Lea", 2);
        assertEquals(102, e.get("Cat").getAsInt());
        assertEquals(pickUp, e.get("Txt").getAsString());
        assertTrue(recentEntries(home).containsAll(Arrays.asList(dropOff, pickUp)));
    }

    /** The timer's start and stop give the entry's duration. */
    @Test
    public void c4_nursingTimedOnTheLeftThenSwitchedRightSavesBothSidesAndTheDuration() {
        HomeActivity home = loggedInHome();
        Activity post = open(home, 350, GRID);
        // The timer starts on the left; its start is then moved 20 minutes back before switching
        // right and stopping.
        click(post, R.id.left);
        Date start = minutesAgo(20);
        setDate(post, start);
        click(post, R.id.right);
        click(post, R.id.ButtonStop);
        String shown = text(post, R.id.TextEntry);
        click(post, R.id.ButtonStopSave);
        JsonObject e = save(post, "Lea", 1);
        assertEquals(350, e.get("Cat").getAsInt());
        // 20 minutes, or 21 when the clock turned a minute while the start was being set
        int minutes = e.get("d").getAsInt();
        assertTrue("duration " + minutes, minutes == 20 || minutes == 21);
        // p carries three fields with the minutes in the middle one, e.g. 0;20;0, and Utm is the
        // moved start, not the stop.
        assertEquals("0;" + minutes + ";0", e.get("p").getAsString());
        assertEquals(BCDateUtils.getTimeTimeStampFromDate(start), e.get("Utm").getAsLong());
        assertEquals(shown, e.get("Txt").getAsString());
        assertTrue(recentEntries(home).contains(shown));
    }

    @Test
    public void c10_myLocationSavesTheLocationSetOnTheMachine() {
        // Granted before Home opens, so the location screen opened below can receive the fix
        // simulated on the location manager.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = loggedInHome();
        Activity post = open(home, 900, MORE);
        idle();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        here.setAccuracy(12);
        here.setTime(System.currentTimeMillis());
        // Feeds the fix to the system location manager; after idle() the last map marker and the
        // camera target must sit on it.
        shadowOf((LocationManager) post.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
        GoogleMap map = ((SupportMapFragment) ((FragmentActivity) post).getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();
        assertEquals(48.85, map.getMarkers().get(map.getMarkers().size() - 1).getPosition().latitude, 1e-9);
        assertEquals(2.35, map.getCameraPosition().target.longitude, 1e-9);
        type(post, R.id.TextEntry, "At the park");
        JsonObject e = save(post, "Lea", 1);
        assertEquals(900, e.get("Cat").getAsInt());
        // p holds latitude, longitude and accuracy separated by spaces; the float accuracy 12
        // prints as 12.0.
        assertEquals("48.85 2.35 12.0", e.get("p").getAsString());
        assertTrue(recentEntries(home).contains("At the park"));

        // Editing only the text must leave the saved location unchanged. The assertion message
        // adds the last dialog's message in case saving showed a dialog instead of closing.
        post = openRecentEntry(home, "At the park");
        type(post, R.id.TextEntry, "At the big park");
        click(post, R.id.ButtonSave);
        assertTrue("not closed; dialog: " + lastDialogMessage(), post.isFinishing());
        awaitServer(() -> "At the big park".equals(Inspect.entries(server, "Lea").get(0).get("Txt").getAsString()));
        assertEquals("48.85 2.35 12.0", Inspect.entries(server, "Lea").get(0).get("p").getAsString());
    }

    /** An hour typed in the time spinner counts though its field still has the focus. */
    @Test
    public void c1_anHourTypedInTheTimeSpinnerIsTheEntrysHour() {
        HomeActivity home = loggedInHome();
        Activity post = open(home, 100, MORE);
        // The date button's dialog is set to yesterday at 10:20 and then switched to its time
        // view.
        click(post, R.id.ButtonDate);
        Dialog d = shownDialogWith(R.id.DateTimePicker);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 10);
        yesterday.set(Calendar.MINUTE, 20);
        ((DateTimePicker) d.findViewById(R.id.DateTimePicker)).setDateTime(yesterday.getTime());
        assertTrue(d.findViewById(R.id.SwitchToTime).performClick());
        // Finds the visible TimePicker and, inside it, the first EditText, which the test treats
        // as the hour field.
        TimePicker spinner = find(d.findViewById(R.id.DateTimePicker), v -> v instanceof TimePicker && v.isShown());
        EditText hour = find(spinner, v -> v instanceof EditText);
        // 8 is typed while the field still has the focus, and Set is tapped without leaving it.
        // Utm 820 means 08:20: the typed hour with the minutes kept from 10:20.
        assertTrue(hour.requestFocus());
        hour.setText("8");
        assertTrue(d.findViewById(R.id.SetDateTime).performClick());
        idle();
        assertEquals(820, save(post, "Lea", 1).get("Utm").getAsLong());
    }

    @Test
    public void c11_aPickedPhotoIsSentWithItsEntry() {
        HomeActivity home = loggedInHome();
        Activity post = open(home, 1000, MORE);
        // pickImage hands the screen a picked image; the saved entry must then carry a Photo
        // field.
        pickImage(post);
        type(post, R.id.TextEntry, "First snow");
        JsonObject e = save(post, "Lea", 1);
        assertEquals(1000, e.get("Cat").getAsInt());
        assertEquals("First snow", e.get("Txt").getAsString());
        assertTrue("no photo on the server: " + e, e.has("Photo"));
        assertTrue(recentEntries(home).contains("First snow"));
    }

    @Test
    public void c20_aDoctorVisitKeepsTheWeightTakenThroughItsButtonAndAnUntitledVisitGetsTheHint() {
        HomeActivity home = loggedInHome();
        Activity visit = open(home, 2000, MEDICAL);
        // The phone number is typed, then the Weight button starts the weight screen for a result.
        type(visit, R.id.Phone, "5550100");
        click(visit, R.id.Weight);
        ShadowActivity.IntentForResult request = shadowOf(visit).getNextStartedActivityForResult();
        // The test builds the weight screen from the intent the visit sent, turns its first wheel
        // and saves. It then hands the weight screen's result code and intent back to the visit.
        PostWeightLayout weight = Robolectric.buildActivity(PostWeightLayout.class, request.intent).setup().get();
        wheel(weight, R.id.wheelweight0, 9);
        String taken = text(weight, R.id.TextEntry);
        click(weight, R.id.ButtonSave);
        shadowOf(visit).receiveResult(request.intent, shadowOf(weight).getResultCode(), shadowOf(weight).getResultIntent());
        idle();
        save(visit, "Lea", 2);
        // Among the server's entries, the visit is the one with code 2000.
        JsonObject e = Inspect.entries(server, "Lea").stream().filter(x -> x.get("Cat").getAsInt() == 2000).findFirst().get();
        // With no title typed, the saved text is the visit title hint.
        assertEquals(BCUtils.getLabel(R.string.visitTitleHint), e.get("Txt").getAsString());
        // p starts with the phone, then the part of the weight screen's text after its first colon
        // and space, each followed by a semicolon.
        assertTrue(e.toString(), e.get("p").getAsString().startsWith("5550100;" + taken.substring(taken.indexOf(": ") + 2) + ";"));
    }

    @Test
    public void c25_aDocumentOfTheKidOpensInAViewer() throws Exception {
        long kid = parentWithLea();
        // The document's bytes, compared byte for byte with the opened file at the end.
        byte[] doc = "%PDF-1.4 menu".getBytes(StandardCharsets.US_ASCII);
        // Ann's other device uploads a code 2800 entry dated today, whose p is
        // 1;application/pdf;docs/menu.pdf, together with the bytes.
        uploadFromAnnsOtherDevice("{\"Kid\":" + kid + ",\"Cat\":2800,\"Txt\":\"Menu of the week\",\"Pdt\":"
                + BCDateUtils.getDayTimeStampFromDate(new Date()) + ",\"Utm\":900,\"p\":\"1;application/pdf;docs/menu.pdf\"}", doc);
        HomeActivity home = logInFromStartAndSync("ann@example.com", "secret").get();
        tapRecentEntry(home, "Menu of the week");
        // Polls until Home has started an activity, which is the viewer intent read next.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getData().getPath().endsWith("menu.pdf"));
        // The intent points at a local file ending in menu.pdf, and that file holds exactly the
        // uploaded bytes.
        assertArrayEquals(doc, Files.readAllBytes(Paths.get(view.getData().getPath())));
    }

    /** An edited entry keeps its ids. */
    @Test
    public void c33_anEditedEntryChangesOnTheServerUnderItsIdsAndADeletedOneIsRemoved() {
        HomeActivity home = loggedInHome();
        Activity post = open(home, 600, GRID);
        // Category 600, saved with the screen's defaults, gives the entry to edit.
        JsonObject saved = save(post, "Lea", 1);

        // Reopened from the recent list, the entry gets a new wheel position and a note, which
        // must also change its shown text.
        post = openRecentEntry(home, saved.get("Txt").getAsString());
        wheel(post, R.id.wheel, 3);
        type(post, R.id.NotesEntry, "after the nap");
        String shown = text(post, R.id.TextEntry);
        assertNotEquals(saved.get("Txt").getAsString(), shown);
        click(post, R.id.ButtonSave);
        // Once the server has the new text and a sync has run, there must still be one entry with
        // the same Id and lId, so the edit updated it instead of adding one.
        awaitServer(() -> shown.equals(Inspect.entries(server, "Lea").get(0).get("Txt").getAsString()));
        waitForSync();
        List<JsonObject> all = Inspect.entries(server, "Lea");
        assertEquals(1, all.size());
        assertEquals(saved.get("Id"), all.get(0).get("Id"));
        assertEquals(saved.get("lId"), all.get(0).get("lId"));
        assertEquals("after the nap", all.get(0).get("n").getAsString());
        assertTrue(recentEntries(home).contains(shown));

        post = openRecentEntry(home, shown);
        // Deleting goes through the options item labelled Delete and the positive button of its
        // dialog. The server then has no entries, and after a sync Home no longer lists the text.
        assertTrue(shadowOf(post).clickMenuItem(optionsMenuItem(post, BCUtils.getLabel(R.string.Delete)).getItemId()));
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        awaitServer(() -> Inspect.entries(server, "Lea").isEmpty());
        waitForSync();
        assertFalse(recentEntries(home).contains(shown));
    }

    /** A weight, a height and a head size opened again for editing show the wheels they were saved with. */
    @Test
    public void c17_to_c19_c33_aMeasureOpenedAgainShowsTheWheelsItWasSavedWith() {
        HomeActivity home = loggedInHome();
        int[] categories = {1700, 1800, 1900};
        int[][] wheels = {{R.id.wheelweight0, R.id.wheelweight1, R.id.wheelweight2},
            {R.id.wheelheight0, R.id.wheelheight1, R.id.wheelheight2}, {R.id.wheelheadsize0, R.id.wheelheadsize1, R.id.wheelheadsize2}};
        // 7.97 lbs, 3 ft 0.0 in and 10.00 in
        int[][] values = {{7, 9, 7}, {3, 0, 0}, {10, 0, 0}};
        // Each measure is saved with its own count i + 1 and reopened through its recent entry,
        // and its three wheels must show the positions they were set to.
        for (int i = 0; i < categories.length; i++) {
            Activity post = open(home, categories[i], MEDICAL);
            for (int k = 0; k < 3; k++)
                wheel(post, wheels[i][k], values[i][k]);
            String shown = text(post, R.id.TextEntry);
            save(post, "Lea", i + 1);
            post = openRecentEntry(home, shown);
            for (int k = 0; k < 3; k++)
                assertEquals(shown, values[i][k], ((WheelView) post.findViewById(wheels[i][k])).getCurrentItem());
        }
    }
}
