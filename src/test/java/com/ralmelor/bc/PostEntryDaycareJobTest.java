/*
 * Tests for a daycare room's Home, built on PostSteps helpers. roomHome opens Home for a room,
 * open(home, category, MORE) starts the posting screen for a category, and save(post, kid, n)
 * saves and returns the server's JSON entry, whose "Cat", "Txt", "p" and "n" fields are checked.
 * Entries for several kids are checked on the server for each kid once a sync is asked for from
 * Home's menu.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.PhotoTagChildrenLayout;
import com.ralmelor.bc.utils.BCUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.server.Inspect;

/** Jobs C: the daycare's categories and posting for several kids of a room. */
public class PostEntryDaycareJobTest extends PostSteps {

    @Test
    public void c26_anIncidentWithoutTextShowsTheAppsMessageAndSavesNothingThenSavesWithText() {
        HomeActivity home = roomHome();
        Activity post = open(home, 2900, MORE);
        click(post, R.id.ButtonSave);
        // Saving an incident with no text shows the error_title message and leaves the screen
        // open.
        assertEquals(BCUtils.getLabel(R.string.error_title), lastDialogMessage());
        assertFalse(post.isFinishing());
        idle();
        // The test waits for a sync before checking, so that a queued upload would have reached
        // the server and made the empty check fail.
        waitForSync();
        assertTrue(Inspect.entries(server, "Lea").isEmpty());

        // The error dialog must be dismissed before typing, or the text would not reach the
        // screen.
        ShadowDialog.getLatestDialog().dismiss();
        type(post, R.id.TextEntry, "Fell in the yard, no injury");
        JsonObject e = save(post, "Lea", 1);
        assertEquals(2900, e.get("Cat").getAsInt());
        assertEquals("Fell in the yard, no injury", e.get("Txt").getAsString());
        assertTrue(recentEntries(home).contains("Fell in the yard, no injury"));
    }

    @Test
    public void h6_anIncidentIsEmailedToTheKidsCaregivers() {
        HomeActivity home = roomHome();
        Activity post = open(home, 2900, MORE);
        type(post, R.id.TextEntry, "Fell in the yard");
        type(post, R.id.NotesEntry, "No injury, ice pack given");
        ShareJobTest.optionsMenu(post, R.string.sendViaEmail);
        Intent mail = GraphShareSteps.chosen(post);
        // The recipient is the kid's caregiver, written as a quoted name followed by the address
        // in angle brackets.
        assertArrayEquals(new String[] {"\"Ann\" <ann@example.com>"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The entry's text becomes the mail subject, and the notes become the body.
        assertEquals("Fell in the yard", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("No injury, ice pack given", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void c27_c28_aNeedAndABehaviorFromTheRoomsHomeSaveTheirLabelAndValues() {
        HomeActivity home = roomHome();
        Activity post = open(home, 3000, MORE);
        wheel(post, R.id.wheel, 1);
        type(post, R.id.NotesEntry, "size 4");
        // The wheel choice fills TextEntry, so the text is read before saving and then compared
        // with the saved "Txt".
        String need = text(post, R.id.TextEntry);
        JsonObject e = save(post, "Lea", 1);
        assertEquals(3000, e.get("Cat").getAsInt());
        assertEquals(need, e.get("Txt").getAsString());
        // With wheel index 1 and no all-day box, "p" is "0".
        assertEquals("0", e.get("p").getAsString());
        assertEquals("size 4", e.get("n").getAsString());
        assertTrue(recentEntries(home).contains(need));

        post = open(home, 3100, MORE);
        wheel(post, R.id.wheel, 2);
        click(post, R.id.allDayCheckbox);
        String behavior = text(post, R.id.TextEntry);
        e = save(post, "Lea", 2);
        assertEquals(3100, e.get("Cat").getAsInt());
        assertEquals(behavior, e.get("Txt").getAsString());
        // With the all-day box ticked, "p" must begin with "1;#".
        assertTrue(e.get("p").getAsString().startsWith("1;#"));
        assertTrue(recentEntries(home).contains(behavior));
    }

    @Test
    public void c29_anAssessmentSavesTheAreaAndTopicPickedForTheKidsAge() {
        HomeActivity home = roomHome();
        Activity post = open(home, 3200, MORE);
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.list_assessment_datas);
        // The same dialog list is clicked twice at position 1: the first click picks the area, and
        // the idle lets the list refill with that area's topics before the second click picks a
        // topic.
        choices.performItemClick(null, 1, 1);
        idle();
        choices.performItemClick(null, 1, 1);
        idle();
        assertEquals("Motor skills " + BCUtils.getLabel(R.string.Assessment) + ": Holds head up", text(post, R.id.TextEntry));
        JsonObject e = save(post, "Lea", 1);
        assertEquals(3200, e.get("Cat").getAsInt());
        // "p" must be exactly "0-6" for this kid.
        assertEquals("0-6", e.get("p").getAsString());
        assertEquals("Motor skills " + BCUtils.getLabel(R.string.Assessment) + ": Holds head up", e.get("Txt").getAsString());
    }

    @Test
    public void c31_aPhotoTaggedToSeveralKidsReachesEachKid() {
        HomeActivity home = roomHome();
        Activity post = open(home, 1000, MORE);
        pickImage(post);
        // Picking an image starts the tag screen for a result, and its intent is reused to build
        // PhotoTagChildrenLayout.
        ShadowActivity.IntentForResult tagRequest = shadowOf(post).getNextStartedActivityForResult();
        PhotoTagChildrenLayout tag = Robolectric.buildActivity(PhotoTagChildrenLayout.class, tagRequest.intent).setup().get();
        GridView kids = tag.findViewById(R.id.kidGridview);
        // Position 1 adds the second kid to the photo's tags.
        kids.performItemClick(null, 1, 1);
        click(tag, R.id.doneButton);
        assertTrue(tag.isFinishing());
        // The tag screen's result code and intent are handed back to the posting screen by hand,
        // and idle lets it apply them before text is typed.
        shadowOf(post).receiveResult(tagRequest.intent, shadowOf(tag).getResultCode(), shadowOf(tag).getResultIntent());
        idle();
        type(post, R.id.TextEntry, "Painting together");
        click(post, R.id.ButtonSave);
        assertTrue(post.isFinishing());
        // An entry for several kids goes with the next sync; the user asks for it from Home's menu.
        assertTrue(shadowOf(home).clickMenuItem(R.id.menuSynch));
        awaitServer(() -> Inspect.entries(server, "Lea").size() == 1 && Inspect.entries(server, "Max").size() == 1);
        for (String kid : new String[] {"Lea", "Max"}) {
            JsonObject e = Inspect.entries(server, kid).get(0);
            assertEquals(1000, e.get("Cat").getAsInt());
            assertEquals("Painting together", e.get("Txt").getAsString());
            // Each kid's entry must carry its own "Photo" field.
            assertTrue(kid + " has no photo: " + e, e.has("Photo"));
        }
    }

    @Test
    public void c32_oneDropOffForSeveralKidsOfTheRoomReachesEachKid() {
        HomeActivity home = roomHome();
        Activity post = open(home, 100, MORE);
        click(post, R.id.ButtonKids);
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView names = pick.getListView();
        // The picker lists the room's two kids, and ticking position 1 adds the second one.
        assertEquals(2, names.getAdapter().getCount());
        names.performItemClick(names.getAdapter().getView(1, null, names), 1, 1);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Lea, Max", text(post, R.id.ButtonKids));
        click(post, R.id.ButtonSave);
        assertTrue(post.isFinishing());
        assertTrue(shadowOf(home).clickMenuItem(R.id.menuSynch));
        awaitServer(() -> Inspect.entries(server, "Lea").size() == 1 && Inspect.entries(server, "Max").size() == 1);
        JsonObject lea = Inspect.entries(server, "Lea").get(0), max = Inspect.entries(server, "Max").get(0);
        // Both kids' entries are saved with category 101, although the screen was opened for 100.
        assertEquals(101, lea.get("Cat").getAsInt());
        assertEquals(101, max.get("Cat").getAsInt());
        // Both entries share one "lId".
        assertEquals(lea.get("lId"), max.get("lId"));
        // Each kid's text starts with that kid's own name.
        assertTrue(lea.get("Txt").getAsString(), lea.get("Txt").getAsString().startsWith("Lea was dropped off"));
        assertTrue(max.get("Txt").getAsString(), max.get("Txt").getAsString().startsWith("Max was dropped off"));
        // A second sync wait comes before Home's recent entries are read, so they already include
        // the saved text.
        waitForSync();
        assertTrue(recentEntries(home).toString(), recentEntries(home).contains(lea.get("Txt").getAsString()));
        assertTrue(lea.has("uid_in"));
    }
}
