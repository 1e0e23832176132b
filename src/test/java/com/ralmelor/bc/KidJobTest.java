/*
 * Robolectric jobs B1 to B17 check how kid profiles, caregivers, classrooms and phone contacts
 * move between the app's screens and the StandInServer. Each test seeds users, kids, daycares and
 * rooms on the server, logs in from a first launch, and drives screens through JobTestBase
 * helpers. It then checks both the screens and the server's records through Inspect.
 * fromOtherDevice posts changes the way a second device would. AddressBook answers the contacts
 * query, and the private helpers bundle the contact, caregiver and invite flows that several tests
 * share.
 */
package com.ralmelor.bc;

import static com.ralmelor.bc.AccountSteps.kidShown;
import static com.ralmelor.bc.AccountSteps.listShows;
import static com.ralmelor.bc.AccountSteps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.login.KidCaregiversActivity;
import com.ralmelor.bc.ui.login.KidPhoneListActivity;
import com.ralmelor.bc.ui.login.KidSettingsActivity;
import com.ralmelor.bc.ui.login.ManageKids;
import com.ralmelor.bc.ui.login.PhoneContactSetActivity;
import com.ralmelor.bc.ui.login.RegisterNewKid2Activity;
import com.ralmelor.bc.ui.settings.Preferences;
import com.ralmelor.bc.utils.BCUtils;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import standin.server.Inspect;

/** Jobs B1-B17 of shared/notes/jobs.md: kids and people. */
public class KidJobTest extends JobTestBase {

    @Test
    public void b1_aNewKidsDetailsReachTheServerHomeManageKidsAndAFreshLogIn() throws Exception {
        // With no kids on the account, Home's first start after login is the kid settings screen,
        // which next builds.
        annWithKids();
        ActivityController<HomeActivity> home = logInFromStart("ann@example.com", "secret");
        KidSettingsActivity kid = next(home.get());
        type(kid, R.id.NameId, "Lea");
        kid.findViewById(R.id.GirlId).performClick();
        // Months are zero-based, so these dates reach the server as 3/5/2024 and 3/10/2024, as the
        // prefix check below expects.
        pickDate(kid, R.id.BirthdayId, 2024, 2, 5);
        pickDate(kid, R.id.DueDateId, 2024, 2, 10);
        click(kid, R.id.BloodTypeId);
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 5 of the blood-type list is chosen. The assertion after confirming pins the label
        // that row shows.
        types.performItemClick(types.getAdapter().getView(5, null, types), 5, 5);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("A+", ((Button) kid.findViewById(R.id.BloodTypeId)).getText().toString());
        type(kid, R.id.AllergiesId, "Peanuts");
        type(kid, R.id.NotesId, "Naps at noon");
        click(kid, R.id.ButtonSave);
        // Saving waits for the server before the invite step opens, so the next activity is
        // awaited, not taken at once.
        RegisterNewKid2Activity invite = awaitNext(kid);
        click(invite, R.id.ButtonSkipStepId);

        // Only the start of the kid's record is compared, up to the disabled flag. Fields after
        // it, such as the photo, are not checked here.
        assertTrue(Inspect.kid(server, "Lea").toString().startsWith(
                "{\"boy\":false,\"bday\":\"3/5/2024\",\"due\":\"3/10/2024\",\"bloodT\":\"A+\",\"allergies\":\"Peanuts\",\"notes\":\"Naps at noon\",\"disabled\":0,"));
        backTo(home);
        assertEquals("Lea", kidShown(home.get()));
        shadowOf(home.get()).clickMenuItem(R.id.menuChildren);
        ManageKids kids = next(home.get());
        assertTrue(listShows((ListView) kids.findViewById(R.id.list), "Lea"));

        shadowOf(home.get()).clickMenuItem(R.id.menuLogout);
        // Logging out starts the login screen from Home. After logging back in, the profile has to
        // show the same saved values.
        logInOn(next(home.get()), "ann@example.com", "secret");
        assertEquals("Lea", kidShown(home.get()));
        click(home.get(), R.id.childImage);
        KidSettingsActivity again = next(home.get());
        assertEquals("A+", ((Button) again.findViewById(R.id.BloodTypeId)).getText().toString());
        assertEquals("Naps at noon", ((TextView) again.findViewById(R.id.NotesId)).getText().toString());
        assertTrue(((android.widget.RadioButton) again.findViewById(R.id.GirlId)).isChecked());
    }

    @Test
    public void b1_aKidWithoutANameIsNotSent() {
        KidSettingsActivity kid = next(logInAnnWithKids());
        type(kid, R.id.NotesId, "Naps at noon");
        click(kid, R.id.ButtonSave);
        // The name is checked before anything is sent. The error dialog appears, the server has no
        // kid, and the screen stays open.
        assertEquals(BCUtils.getLabel(R.string.errorName), lastDialogMessage());
        assertEquals(0, Inspect.kidNames(server, "ann@example.com").size());
        assertFalse(kid.isFinishing());
    }

    @Test
    public void b2_editingAKidFromTheToolbarRenamesItOnHome() {
        annWithKids("Lea");
        ActivityController<HomeActivity> home = logInFromStart("ann@example.com", "secret");
        click(home.get(), R.id.childImage);
        KidSettingsActivity kid = next(home.get());
        assertEquals("Lea", ((TextView) kid.findViewById(R.id.NameId)).getText().toString());
        type(kid, R.id.NameId, "Leah");
        type(kid, R.id.NotesId, "Likes bananas");
        click(kid, R.id.ButtonSave);
        // The save ends with the screen finishing, so the server record is read only after that.
        waitFor(kid::isFinishing);
        assertEquals("Likes bananas", Inspect.kid(server, "Leah").get("notes").getAsString());
        backTo(home);
        assertEquals("Leah", kidShown(home.get()));
    }

    @Test
    public void b3_aPickedImageBecomesTheKidsPhoto() {
        annWithKids("Lea");
        ActivityController<HomeActivity> home = logInFromStart("ann@example.com", "secret");
        click(home.get(), R.id.childImage);
        KidSettingsActivity kid = next(home.get());
        click(kid, R.id.nophoto);
        pickImage(kid);
        // The picked image replaces the placeholder, so the photo view becomes visible before
        // saving.
        assertEquals(View.VISIBLE, kid.findViewById(R.id.photo).getVisibility());
        click(kid, R.id.ButtonSave);
        waitFor(kid::isFinishing);
        // Only a positive byte count is checked, not the image content.
        assertTrue(Inspect.kid(server, "Lea").get("photoBytes").getAsInt() > 0);
    }

    @Test
    public void b4_aKidMadeInactiveMovesToTheInactiveListAndBack() throws Exception {
        annWithKids("Lea", "Max");
        ActivityController<HomeActivity> home = logInFromStart("ann@example.com", "secret");
        click(home.get(), R.id.childImage);
        KidSettingsActivity kid = next(home.get());
        kid.findViewById(R.id.activeKid).performClick();
        click(kid, R.id.ButtonSave);
        // Making a kid inactive asks for confirmation first. Nothing is sent until the positive
        // button is pressed.
        assertEquals(BCUtils.getLabel(R.string.kidConfirmInactive), lastDialogMessage());
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(kid::isFinishing);
        assertEquals(1, Inspect.kid(server, "Lea").get("disabled").getAsInt());

        shadowOf(home.get()).clickMenuItem(R.id.menuChildren);
        ActivityController<ManageKids> kids = nextController(home.get());
        ListView list = kids.get().findViewById(R.id.list);
        // There are three rows: the one active kid, the inactive-profile label row and the
        // inactive kid. After reactivating, the label row goes, leaving two.
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(listShows(list, BCUtils.getLabel(R.string.inactiveProfile)));
        // The tap goes to the row's kid view, not the row itself, to open that kid's settings.
        row(list, "Lea").findViewById(R.id.kid).performClick();
        KidSettingsActivity inactive = next(kids.get());
        assertFalse(((CheckBox) inactive.findViewById(R.id.activeKid)).isChecked());
        inactive.findViewById(R.id.activeKid).performClick();
        click(inactive, R.id.ButtonSave);
        waitFor(inactive::isFinishing);
        assertEquals(0, Inspect.kid(server, "Lea").get("disabled").getAsInt());
        // The kids screen is resumed as after coming back from settings, so its list refreshes
        // with both kids active.
        backTo(kids);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void b5_removingAKidInManageKidsLeavesItsAccount() throws Exception {
        HomeActivity home = logInAnnWithKids("Lea", "Max");
        shadowOf(home).clickMenuItem(R.id.menuChildren);
        ManageKids kids = next(home);
        ListView list = kids.findViewById(R.id.list);
        row(list, "Max").findViewById(R.id.delete).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The removal goes to the server first, so this waits until the list has dropped to one
        // row.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Lea"), Inspect.kidNames(server, "ann@example.com"));
        assertFalse(listShows(list, "Max"));
    }

    @Test
    public void b5_theLastActiveKidCannotBeRemoved() {
        HomeActivity home = logInAnnWithKids("Lea");
        shadowOf(home).clickMenuItem(R.id.menuChildren);
        ManageKids kids = next(home);
        row((ListView) kids.findViewById(R.id.list), "Lea").findViewById(R.id.delete).performClick();
        // No confirmation appears for the last active kid. The error dialog shows at once, and the
        // server still lists it.
        idle();
        assertEquals(BCUtils.getLabel(R.string.kidRemoveError), lastDialogMessage());
        assertEquals(Arrays.asList("Lea"), Inspect.kidNames(server, "ann@example.com"));
    }

    @Test
    public void b6_aDaycareAdminPutsAKidInAClassroom() {
        long dana = server.addUser("dana@example.com", "secret", "Dana", false);
        // The user is set up as the admin of a daycare with two rooms. The kid is made under that
        // same user, so the classroom group shows on the kid's settings.
        long cc = server.addChildCare("Sunny Daycare", dana);
        server.addRoom(cc, "Room A");
        server.addRoom(cc, "Room B");
        server.addKid("Lea", dana);
        HomeActivity home = logInFromStart("dana@example.com", "secret").get();
        click(home, R.id.childImage);
        KidSettingsActivity kid = next(home);
        assertEquals(View.VISIBLE, kid.findViewById(R.id.ClassListGroupId).getVisibility());
        click(kid, R.id.ClassSelectButtonId);
        AlertDialog rooms = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = rooms.getListView();
        // Row 1 is the second room added. The server must return rooms in the order they were
        // added.
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        Button button = kid.findViewById(R.id.ClassSelectButtonId);
        waitFor(() -> "Room B".equals(button.getText().toString()));
        // The parents field stores the owner's e-mail and the room name, comma-separated.
        assertEquals("dana@example.com,Room B", Inspect.kid(server, "Lea").get("parents").getAsString());
        assertFalse(rooms.isShowing());
    }

    @Test
    public void b7_manageKidsListsTheKidsAndAddsANewOne() throws Exception {
        HomeActivity home = logInAnnWithKids("Lea");
        shadowOf(home).clickMenuItem(R.id.menuChildren);
        ActivityController<ManageKids> kids = nextController(home);
        ListView list = kids.get().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        click(kids.get(), R.id.ButtonAddNew);
        KidSettingsActivity kid = next(kids.get());
        type(kid, R.id.NameId, "Max");
        click(kid, R.id.ButtonSave);
        RegisterNewKid2Activity invite = awaitNext(kid);
        click(invite, R.id.ButtonSkipStepId);
        backTo(kids);
        assertTrue(listShows(list, "Lea") && listShows(list, "Max"));
        assertEquals(Arrays.asList("Lea", "Max"), Inspect.kidNames(server, "ann@example.com"));
    }

    @Test
    public void b8_theToolbarSwitchesBetweenTwoKids() {
        HomeActivity home = logInAnnWithKids("Lea", "Max");
        assertEquals("Lea", kidShown(home));
        click(home, R.id.childNameButton);
        assertEquals("Max", kidShown(home));
        click(home, R.id.childNameButton);
        assertEquals("Lea", kidShown(home));
    }

    @Test
    public void b9_aDaycareAdminBrowsesAClassroomAndPicksItsKid() {
        long dana = server.addUser("dana@example.com", "secret", "Dana", false);
        long cc = server.addChildCare("Sunny Daycare", dana);
        long room = server.addRoom(cc, "Room A");
        // The kid belongs to another user and is linked only to the room, so the admin can reach
        // it only through the classroom.
        server.linkKidToRoom(server.addKid("Mia", server.addUser("bob@example.com", "pw", "Bob", false)), room);
        HomeActivity home = logInFromStart("dana@example.com", "secret").get();
        click(home, R.id.childNameButton);
        ListView drawer = home.findViewById(R.id.list_kids_view);
        assertTrue(listShows(drawer, "Sunny Daycare"));
        // Positions are given directly: the room is row 1 under the daycare header, and after it
        // opens, the kid is row 0.
        drawer.performItemClick(row(drawer, "Room A"), 1, 1);
        waitFor(() -> listShows(drawer, "Mia"));
        drawer.performItemClick(row(drawer, "Mia"), 0, 0);
        idle();
        assertEquals("Mia", kidShown(home));
    }

    @Test
    public void b10_aCaregiverIsListedAndRemoved() throws Exception {
        long ann = server.addUser("ann@example.com", "secret", "Ann", false);
        server.addUser("bob@example.com", "pw", "Bob", false);
        long lea = server.addKid("Lea", ann);
        // Run as the owner from another device, this adds the second user as a caregiver before
        // the app logs in. The list then starts with two entries.
        fromOtherDevice("ann@example.com", "secret", "CmdA?cmd=KidSetInfo&kid=" + lea + "&email=bob%40example.com", "");
        ActivityController<KidCaregiversActivity> caregivers = caregiversOfLea();
        ListView list = caregivers.get().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        row(list, "Bob").findViewById(R.id.delete).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // After the removal, only the owner's e-mail is left in the parents field.
        assertEquals("ann@example.com", Inspect.kid(server, "Lea").get("parents").getAsString());
    }

    @Test
    public void b11_invitingAUsersEmailMakesThemACaregiver() throws Exception {
        server.addUser("bob@example.com", "pw", "Bob", false);
        ActivityController<KidCaregiversActivity> caregivers = invite("bob@example.com");
        // A known e-mail is added straight to parents after the owner's.
        assertEquals("ann@example.com,bob@example.com", Inspect.kid(server, "Lea").get("parents").getAsString());
        assertTrue(listShows((ListView) caregivers.get().findViewById(R.id.list), "Bob"));
    }

    @Test
    public void b12_anUnknownEmailBecomesAPendingInviteTheDaycareInvitationIsSentTo() throws Exception {
        ActivityController<KidCaregiversActivity> caregivers = invite("new@example.com");
        // An e-mail with no account is kept as pending, not in parents, and its row gets a send
        // button.
        assertEquals("new@example.com", Inspect.kid(server, "Lea").get("pending").getAsString());
        View pending = row((ListView) caregivers.get().findViewById(R.id.list), "new@example.com");
        assertEquals(View.VISIBLE, pending.findViewById(R.id.sendButton).getVisibility());
        pending.findViewById(R.id.sendButton).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The invitation goes out on a background request, so awaitServer waits for the server's
        // record and for the app's request to finish.
        awaitServer(() -> "new@example.com".equals(Inspect.kid(server, "Lea").get("invited").getAsString()));
    }

    @Test
    public void b13_aKidsPhoneContactIsAddedEditedAndRemoved() throws Exception {
        HomeActivity home = logInAnnWithKids("Lea");
        click(home, R.id.childImage);
        KidSettingsActivity kid = next(home);
        click(kid, R.id.PhoneSetId);
        ActivityController<KidPhoneListActivity> phones = nextController(kid);
        ListView list = phones.get().findViewById(R.id.list);
        click(phones.get(), R.id.ButtonAddNew);
        saveContact(next(phones.get()), "Grandma", "555-0101");
        // Contacts are stored on the kid as a JSON array of name and phone pairs.
        assertEquals("[{\"name\":\"Grandma\",\"phone\":\"555-0101\"}]", Inspect.kid(server, "Lea").get("contacts").getAsString());

        backTo(phones);
        // Tapping the row itself, not its delete view, opens the contact for editing.
        row(list, "Grandma").performClick();
        PhoneContactSetActivity edit = next(phones.get());
        assertEquals("Grandma", ((TextView) edit.findViewById(R.id.Name)).getText().toString());
        // Editing replaces the entry in the kid's contacts instead of adding a second one.
        saveContact(edit, "Granny", "555-0202");
        assertEquals("[{\"name\":\"Granny\",\"phone\":\"555-0202\"}]", Inspect.kid(server, "Lea").get("contacts").getAsString());

        backTo(phones);
        row(list, "Granny").findViewById(R.id.delete).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The delete is confirmed and sent to the server, and then the list is empty and the
        // stored array is [].
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals("[]", Inspect.kid(server, "Lea").get("contacts").getAsString());
    }

    @Test
    public void b14_theUsersOwnPhoneContactIsSavedFromAccountSettings() throws Exception {
        HomeActivity home = logInAnnWithKids("Lea");
        shadowOf(home).clickMenuItem(R.id.menuSettings);
        Preferences settings = next(home);
        // The account screen is reached through two settings rows, matched by their displayed
        // titles.
        tapPreference(settings, withKeyOrTitle(BCUtils.getLabel(R.string.prefAccountTitle)));
        Preferences account = next(settings);
        tapPreference(account, withKeyOrTitle(BCUtils.getLabel(R.string.phoneList)));
        ActivityController<KidPhoneListActivity> phones = nextController(account);
        click(phones.get(), R.id.ButtonAddNew);
        saveContact(next(phones.get()), "Doctor", "555-0303");
        assertEquals("[{\"name\":\"Doctor\",\"phone\":\"555-0303\"}]", Inspect.userContacts(server, "ann@example.com"));
        // A contact saved from account settings goes to the user's own list, and the kid's
        // contacts stay empty.
        assertEquals("[]", Inspect.kid(server, "Lea").get("contacts").getAsString());
        backTo(phones);
        assertTrue(listShows((ListView) phones.get().findViewById(R.id.list), "Doctor"));
    }

    @Test
    public void b15_aContactIsTakenFromTheAddressBookOrShownThere() {
        // Registers AddressBook under the contacts authority, so the app's contact query is
        // answered by it.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        HomeActivity home = logInAnnWithKids("Lea");
        click(home, R.id.childImage);
        KidSettingsActivity kid = next(home);
        click(kid, R.id.PhoneSetId);
        KidPhoneListActivity phones = next(kid);
        click(phones, R.id.ButtonAddNew);
        PhoneContactSetActivity contact = next(phones);

        click(contact, R.id.SelectContact);
        IntentForResult pick = shadowOf(contact).getNextStartedActivityForResult();
        // Picking asks for a single phone item through ACTION_GET_CONTENT with the phone item
        // type.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals(Phone.CONTENT_ITEM_TYPE, pick.intent.getType());
        shadowOf(contact).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + ContactsContract.AUTHORITY + "/data/5")));
        assertEquals("Grandma", ((TextView) contact.findViewById(R.id.Name)).getText().toString());
        assertEquals("555-0101", ((TextView) contact.findViewById(R.id.Phone)).getText().toString());

        // Once a contact is filled in, the same button opens the contact in the contacts app
        // instead of picking a new one.
        click(contact, R.id.SelectContact);
        Intent show = shadowOf(contact).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, show.getAction());
        // The phone number is passed with a space after tel:, as asserted.
        assertEquals("tel: 555-0101", show.getDataString());
        assertEquals("Grandma", show.getCharSequenceExtra(ContactsContract.Intents.Insert.NAME).toString());
    }

    @Test
    public void b16_callingFromHomeDialsTheOtherParent() throws Exception {
        long bob = server.addUser("bob@example.com", "pw", "Bob", false);
        server.addUser("ann@example.com", "secret", "Ann", false);
        long lea = server.addKid("Lea", bob);
        // The other parent's phone number is set and the second user is added as the kid's
        // caregiver, both from another device before the app logs in.
        fromOtherDevice("bob@example.com", "pw", "CmdA?cmd=UserSetInfo&phone=555-0199", "");
        fromOtherDevice("bob@example.com", "pw", "CmdA?cmd=KidSetInfo&kid=" + lea + "&email=ann%40example.com", "");
        // The device is set to report telephony before Home is built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        HomeActivity home = logInFromStart("ann@example.com", "secret").get();
        GridView grid = home.findViewById(R.id.newEntriesGridView);
        // The call button is found by its value in enabled_buttons and must also be within the
        // grid adapter's range.
        int call = home.enabled_buttons.indexOf(1200);
        assertTrue("no call button", call >= 0 && call < grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(call, null, grid), call, call);
        ListView names = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The dialog lists only the other caregiver, not the logged-in user.
        assertEquals(1, names.getAdapter().getCount());
        assertEquals("Bob", names.getAdapter().getItem(0).toString());
        names.performItemClick(names.getAdapter().getView(0, null, names), 0, 0);
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        // Choosing that name starts an ACTION_VIEW intent with the phone number set earlier.
        assertEquals("tel:555-0199", dial.getDataString());
    }

    /** A stand-in for the device's contacts app: the picked phone item. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's column names and fills one fixed row of two values,
            // name then number, whatever the URI or selection. A projection of any length other
            // than two makes addRow throw.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {"Grandma", "555-0101"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the single phone item type, which matches what the pick intent
            // asked for.
            return Phone.CONTENT_ITEM_TYPE;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: nothing is stored and nothing changes.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Fills in the contact screen, saves it, and waits until the screen finishes, which happens
     * after the server has the contact.
     */
    private static void saveContact(PhoneContactSetActivity contact, String name, String phone) {
        type(contact, R.id.Name, name);
        type(contact, R.id.Phone, phone);
        click(contact, R.id.ButtonSave);
        waitFor(contact::isFinishing);
    }

    /** Ann logs in and opens the caregivers of her kid Lea from the kid's settings. */
    private ActivityController<KidCaregiversActivity> caregiversOfLea() throws Exception {
        // The caller has already seeded the owner, the kid and any caregivers. Here the login runs
        // and the caregiver screen opens from the kid's settings.
        HomeActivity home = logInFromStart("ann@example.com", "secret").get();
        click(home, R.id.childImage);
        KidSettingsActivity kid = next(home);
        click(kid, R.id.CaregiverSetId);
        return nextController(kid);
    }

    /** Ann invites the e-mail as a caregiver of Lea; returns the caregivers screen she comes back to. */
    private ActivityController<KidCaregiversActivity> invite(String email) throws Exception {
        annWithKids("Lea");
        ActivityController<KidCaregiversActivity> caregivers = caregiversOfLea();
        click(caregivers.get(), R.id.ButtonAddNew);
        ActivityController<RegisterNewKid2Activity> invite = nextController(caregivers.get());
        // When reached from the caregivers screen, the invite form has no skip button. The skip
        // step appears only when adding a new kid.
        assertEquals(View.GONE, invite.get().findViewById(R.id.ButtonSkipStepId).getVisibility());
        type(invite.get(), R.id.EmailId, email);
        click(invite.get(), R.id.ButtonSave);
        waitFor(invite.get()::isFinishing);
        // The finished invite screen is taken through its teardown before the caregivers screen
        // resumes, as on returning from it.
        invite.pause().stop().destroy();
        backTo(caregivers);
        return caregivers;
    }
}
