/*
 * Drives the app's account flows end to end under Robolectric. Each test seeds a local test server
 * with users, kids, rooms or codes, starts HomeActivity and walks through the login, registration
 * and kid screens as a user would. It then checks what the screens show and, through Inspect, what
 * the server stored. The base class's waits such as waitFor and awaitNext let background server
 * calls finish before checks, and AccountSteps reads lists and dialogs.
 */
package com.ralmelor.bc;

import static com.ralmelor.bc.AccountSteps.kidShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.login.FirstLaunchActivity;
import com.ralmelor.bc.ui.login.InvitationCodeActivity;
import com.ralmelor.bc.ui.login.KidSettingsActivity;
import com.ralmelor.bc.ui.login.LoginActivity;
import com.ralmelor.bc.ui.login.ManageKids;
import com.ralmelor.bc.ui.login.RegisterActivity;
import com.ralmelor.bc.ui.login.RegisterKidDefinedActivity;
import com.ralmelor.bc.ui.settings.Preferences;
import com.ralmelor.bc.utils.BCUtils;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.server.Inspect;

/** Jobs A1-A14 of shared/notes/jobs.md: account and start. */
public class AccountJobTest extends JobTestBase {

    @Test
    public void a1_aUserWithoutAKidWhoComesBackIsTakenToTheNewKidScreen() {
        // Called with no kid names, the seeded user has no kid. Finishing that home screen and
        // starting a fresh one shows what a returning user sees.
        logInAnnWithKids().finish();

        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent started = shadowOf(again).getNextStartedActivity();
        assertEquals(KidSettingsActivity.class.getName(), started.getComponent().getClassName());
        // No data on the intent means the kid screen opens without a kid to edit.
        assertNull(started.getData());
    }

    @Test
    public void a1_aLoginLeftByTheTrialEditionOpensLogInFilledIn() {
        // Only a stored login exists, with no user on the server, and home must route to login
        // with that address filled in.
        BCPreferences.setUserName("ann@example.com", "secret");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LoginActivity login = next(home);
        assertEquals("ann@example.com", ((TextView) login.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void a2_theWelcomeScreenOfAFirstLaunchLeadsToLogIn() {
        // Nothing is stored or seeded, which makes this a first launch.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        FirstLaunchActivity welcome = next(home);
        assertEquals(BCPreferences.getAppName(), ((TextView) welcome.findViewById(R.id.titleLabel)).getText().toString());
        click(welcome, R.id.loginButton);
        // The welcome screen must close as it hands over to login.
        assertTrue(welcome.isFinishing());
        assertTrue(next(welcome) instanceof LoginActivity);
    }

    @Test
    public void a3_registeringAsACaregiverSendsTheCareUserType() {
        // The final true registers a caregiver, which must lead to the invitation code screen and
        // be stored as user type 2.
        RegisterActivity register = register(Robolectric.buildActivity(HomeActivity.class).setup().get(), "cara@example.com", "Cara", "secret", true);
        assertTrue(awaitNext(register) instanceof InvitationCodeActivity);
        assertEquals(2, Inspect.userType(server, "cara@example.com"));
        assertEquals("Cara", BCUser.getActiveUser().name);
    }

    @Test
    public void a4_logInShowsTheKidOnHome() {
        HomeActivity home = logInAnnWithKids("Lea");
        assertEquals("Lea", kidShown(home));
    }

    @Test
    public void a4_logInWithAWrongPasswordShowsTheAppsMessage() {
        server.addUser("ann@example.com", "secret", "Ann", false);
        LoginActivity login = openLogIn(Robolectric.buildActivity(HomeActivity.class).setup().get());
        type(login, R.id.email, "ann@example.com");
        type(login, R.id.password, "wrong");
        click(login, R.id.login);
        // The message must equal the app's own errorInvalidLogin label, unlike the wrong
        // invitation code test, where the server's text is shown.
        assertEquals(BCUtils.getLabel(R.string.errorInvalidLogin), AccountSteps.awaitDialogMessage());
        assertFalse(login.isFinishing());
        assertNull(BCUser.getActiveUser());
    }

    /** Tess logs in; returns the list of the dialog that asks which room she works as. */
    private static ListView roomChoicesAtLogIn(LoginActivity login) {
        type(login, R.id.email, "tess@example.com");
        type(login, R.id.password, "secret");
        click(login, R.id.login);
        // Waits past any other dialog, such as the wait dialog, until the latest one is an
        // AlertDialog with a list.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void a5_aTeacherPicksAClassroomAndWorksAsIt() {
        // A teacher in two rooms with no kid of her own. The only kid is in the second room, so
        // seeing that kid on home proves the room was chosen.
        long tess = server.addUser("tess@example.com", "secret", "Tess", false);
        long cc = server.addChildCare("Sunny Daycare", 0);
        long roomA = server.addRoom(cc, "Room A"), roomB = server.addRoom(cc, "Room B");
        server.addTeacher(roomA, tess);
        server.addTeacher(roomB, tess);
        server.linkKidToRoom(server.addKid("Mia", server.addUser("bob@example.com", "pw", "Bob", false)), roomB);

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        LoginActivity login = openLogIn(home.get());
        ListView rooms = roomChoicesAtLogIn(login);
        assertEquals(2, rooms.getAdapter().getCount());
        // Rooms are listed in the order they were added.
        assertEquals("Room B", rooms.getAdapter().getItem(1).toString());
        // Clicks the second row, passing a view built by the adapter and id 1.
        rooms.performItemClick(rooms.getAdapter().getView(1, null, rooms), 1, 1);
        waitFor(login::isFinishing);

        // Working as a room makes the active user the room itself, with the teacher's own record
        // kept under teacher.
        assertEquals("Room B", BCUser.getActiveUser().name);
        assertEquals("Tess", BCUser.getActiveUser().teacher.optString("Name"));
        assertEquals("Mia", kidShown(home.get()));
    }

    @Test
    public void a5_aTeacherWithAKidOfHerOwnPicksHerOwnAccount() {
        // One room plus a kid of her own gives two choices, and row 1 here is her personal
        // account.
        long tess = server.addUser("tess@example.com", "secret", "Tess", false);
        server.addKid("Leo", tess);
        server.addTeacher(server.addRoom(server.addChildCare("Sunny Daycare", 0), "Room A"), tess);

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        LoginActivity login = openLogIn(home.get());
        ListView choices = roomChoicesAtLogIn(login);
        assertEquals(2, choices.getAdapter().getCount());
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        waitFor(login::isFinishing);

        assertEquals("Tess", BCUser.getActiveUser().name);
        assertEquals("Leo", kidShown(home.get()));
    }

    @Test
    public void a6_forgotPasswordOpensTheWebPage() {
        LoginActivity login = openLogIn(Robolectric.buildActivity(HomeActivity.class).setup().get());
        click(login, R.id.forgotpassword);
        Intent web = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(server.baseUrl() + "forgotpassword?lg=en", web.getDataString());
    }

    @Test
    public void a7_theStoredLoginReconnectsSilentlyOnTheNextStart() throws Exception {
        long ann = server.addUser("ann@example.com", "secret", "Ann", false);
        server.addKid("Lea", ann);
        // Keeps the port so the server can return at the same base URL. The regex keeps only the
        // digits between the last colon and the trailing slash, so a URL ending in ":8123/" gives
        // 8123.
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:(\\d+)/", "$1"));
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        LoginActivity login = openLogIn(home.get());
        // With the server down, the login attempt ends in an error dialog instead of a session.
        server.stop();
        type(login, R.id.email, "ann@example.com");
        type(login, R.id.password, "secret");
        click(login, R.id.login);
        AccountSteps.awaitDialogMessage();
        // Backing out of login also closes home.
        login.onBackPressed();
        assertTrue(home.get().isFinishing());

        server.start(port);
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // No started activity means no login screen, so the saved credentials are used without
        // asking.
        assertNull(shadowOf(again).getNextStartedActivity());
        // The reconnect finishes in the background, so the kid can only show after the active user
        // is set.
        waitFor(() -> BCUser.getActiveUser() != null);
        idle();
        assertEquals("Lea", kidShown(again));
    }

    @Test
    public void a8_anInvitationCodeLinksTheNewUserToTheDaycaresKid() {
        long mia = server.addKid("Mia", server.addUser("bob@example.com", "pw", "Bob", false));
        server.addInvitationCode("MIA-42", mia);
        InvitationCodeActivity code = registerAnn();
        type(code, R.id.invitationCode, "MIA-42");
        click(code, R.id.continueButton);
        RegisterKidDefinedActivity linked = awaitNext(code);
        // The existing parent keeps first place, and the new user is appended to the kid's
        // comma-separated parents.
        assertEquals("bob@example.com,ann@example.com", Inspect.kid(server, "Mia").get("parents").getAsString());
        assertTrue(AccountSteps.listShows((ListView) linked.findViewById(R.id.list), "Mia"));
    }

    @Test
    public void a8_aWrongInvitationCodeShowsTheServersMessage() {
        InvitationCodeActivity code = registerAnn();
        type(code, R.id.invitationCode, "NOPE");
        click(code, R.id.continueButton);
        // This text comes from the server, and a refusal starts no next screen.
        assertEquals("Invalid invitation code", AccountSteps.awaitDialogMessage());
        assertNull(shadowOf(code).getNextStartedActivity());
    }

    @Test
    public void a9_anInvitationCodeEnteredLaterAddsTheKidToTheList() {
        // The user already has one kid before a second is added through the kids manager.
        annWithKids("Lea");
        server.addInvitationCode("MIA-42", server.addKid("Mia", server.addUser("bob@example.com", "pw", "Bob", false)));
        HomeActivity home = logInFromStart("ann@example.com", "secret").get();
        shadowOf(home).clickMenuItem(R.id.menuChildren);
        ManageKids kids = next(home);
        click(kids, R.id.ButtonSendInvitation);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's text field is found by its type inside the decor view.
        EditText field = find(dialog.getWindow().getDecorView(), v -> v instanceof EditText);
        field.setText("MIA-42");
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        ListView list = kids.findViewById(R.id.list);
        // The list refreshes after a server round trip, so the wait ends once it holds both kids.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(AccountSteps.listShows(list, "Mia"));
        assertEquals(Arrays.asList("Lea", "Mia"), Inspect.kidNames(server, "ann@example.com"));
    }

    @Test
    public void a10_kidsInvitedBeforeRegistrationAreListedThenHomeShowsThem() throws Exception {
        long bob = server.addUser("bob@example.com", "pw", "Bob", false);
        long mia = server.addKid("Mia", bob);
        // Another device sets the new user's email on the kid before she registers, so
        // registration links the kid without an invitation code.
        fromOtherDevice("bob@example.com", "pw", "CmdA?cmd=KidSetInfo&kid=" + mia + "&email=ann%40example.com", "");

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        RegisterActivity register = register(home.get(), "ann@example.com", "Ann", "secret", false);
        // Without the caregiver flag and with a kid waiting, registration leads straight to the
        // linked-kid list instead of the invitation code screen.
        RegisterKidDefinedActivity linked = awaitNext(register);
        assertTrue(AccountSteps.listShows((ListView) linked.findViewById(R.id.list), "Mia"));
        click(linked, R.id.continueButton);
        assertTrue(linked.isFinishing());
        // Once the linked-kid screen finishes, control returns to the same home, which must now
        // show the kid.
        backTo(home);
        assertEquals("Mia", kidShown(home.get()));
    }

    @Test
    public void a12_afterLogOutTheNextStartAsksForALogInAgain() {
        HomeActivity home = logInAnnWithKids("Lea");
        shadowOf(home).clickMenuItem(R.id.menuLogout);
        // Log out starts login first and then a home with CLEAR_TOP, and the queue is read in that
        // order.
        LoginActivity login = next(home);
        Intent toHome = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        assertTrue((toHome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertNull(BCUser.getActiveUser());

        login.onBackPressed();
        // Unlike the silent reconnect test, a fresh start after log out still routes to login.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(next(again) instanceof LoginActivity);
        idle();
        assertNull(BCUser.getActiveUser());
    }

    @Test
    public void a13_anAdminLogsInAsAnotherUser() {
        // The final true makes this user an admin. Each user gets a kid so the switch can be seen
        // on home.
        long admin = server.addUser("admin@example.com", "secret", "Admin", true);
        server.addKid("Zed", admin);
        long ann = server.addUser("ann@example.com", "annpw", "Ann", false);
        server.addKid("Lea", ann);
        ActivityController<HomeActivity> home = logInFromStart("admin@example.com", "secret");
        shadowOf(home.get()).clickMenuItem(R.id.menuSettings);
        Preferences settings = next(home.get());
        tapPreference(settings, withKeyOrTitle("Admin Login As"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText("ann@example.com");
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "Ann".equals(BCUser.getActiveUser().name));

        settings.finish();
        backTo(home);
        waitFor(() -> "Lea".equals(kidShown(home.get())));
        // The stored user name now points at the other user as well.
        assertEquals("ann@example.com", BCPreferences.getUserName());
    }

    @Test
    public void a14_aSessionTheServerRejectsSendsTheUserToLogIn() throws Exception {
        HomeActivity home = logInAnnWithKids("Lea");
        // Empties the queue of started activities, so awaitNext below can only see what the sync
        // starts.
        while (shadowOf(home).getNextStartedActivity() != null)
            ;
        // Changing the password from another device makes the server refuse this device's session
        // at the next sync.
        fromOtherDevice("ann@example.com", "secret", "CmdA?cmd=UserSetInfo&password=changed", "");
        shadowOf(home).clickMenuItem(R.id.menuSynch);
        assertTrue(awaitNext(home) instanceof LoginActivity);
    }

    private InvitationCodeActivity registerAnn() {
        // Registers a non-caregiver with no kid waiting, which leads to the invitation code
        // screen.
        return awaitNext(register(Robolectric.buildActivity(HomeActivity.class).setup().get(), "ann@example.com", "Ann", "secret", false));
    }
}
