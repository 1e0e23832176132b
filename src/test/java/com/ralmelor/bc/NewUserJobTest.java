/*
 * Robolectric walkthroughs of signing up, starting from HomeActivity. The success path goes
 * through registration, the invitation-code screen and the kid settings screen, and checks the
 * server's records through Inspect at each step. The failure path checks that an empty email only
 * shows a message.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.login.InvitationCodeActivity;
import com.ralmelor.bc.ui.login.KidSettingsActivity;
import com.ralmelor.bc.ui.login.RegisterActivity;
import com.ralmelor.bc.utils.BCUtils;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.server.Inspect;

/** From the start, a new user registers, saves a first kid and reaches Home. */
public class NewUserJobTest extends JobTestBase {

    @Test
    public void newUserRegistersAddsAKidAndSeesTheKidsButtonsOnHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // awaitNext waits for the activity that registration starts, here the invitation-code
        // screen, and by then the server already holds the new user's name.
        InvitationCodeActivity code = awaitNext(register(home, "ann@example.com", "Ann", "secret", false));
        assertEquals("Ann", Inspect.userName(server, "ann@example.com"));
        click(code, R.id.continueButton);
        KidSettingsActivity kid = next(code);

        type(kid, R.id.NameId, "Lea");
        click(kid, R.id.ButtonSave);
        Activity afterKid = awaitNext(kid);
        assertEquals(Arrays.asList("Lea"), Inspect.kidNames(server, "ann@example.com"));

        // The screen after the kid save is closed, and Home's onResume is called by hand, so that
        // Home redraws with the newly saved kid.
        afterKid.finish();
        home.onResume();
        idle();
        assertEquals("Lea", text(home, R.id.childName));
        // More than one entry button in the grid shows that the kid's categories were loaded.
        assertTrue(((GridView) home.findViewById(R.id.newEntriesGridView)).getAdapter().getCount() > 1);
    }

    @Test
    public void registeringWithAnEmptyEmailShowsTheAppsMessageAndCreatesNothing() {
        RegisterActivity register = register(Robolectric.buildActivity(HomeActivity.class).setup().get(), "", "Ann", "secret", false);
        assertEquals(BCUtils.getLabel(R.string.errorEmail), lastDialogMessage());
        // With an empty email nothing reaches the server, and registration starts no further
        // screen.
        assertEquals(0, Inspect.userCount(server));
        assertNull(org.robolectric.Shadows.shadowOf(register).getNextStartedActivity());
    }
}
