/*
 * Checks that an expired trial blocks posting from Home, and that the dialog's positive button
 * opens a store view. The expiry is found either locally, from a stored first-use date, or from
 * the server during a sync. Each test starts from loggedInHome and taps the button of category
 * 1100. A refused post shows the trial dialog and starts no activity.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.utils.BCUtils;

import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import standin.server.Inspect;

/** The trial (jobs.md §3 N): posting is refused once it has expired, and the dialog leads to the store. */
public class TrialJobTest extends PushSyncSteps {

    static String trialMessage() {
        // The expected text fills TrialExpired's %1 with the app name and %2 with the URL domain,
        // so it follows whatever BCPreferences returns.
        return BCUtils.getLabel(R.string.TrialExpired).replace("%1", BCPreferences.getAppName()).replace("%2", BCPreferences.getUrlDomain());
    }

    /** The app was first used three days ago: it stored that date itself, as Date.toString(). */
    static void firstUsedThreeDaysAgo() {
        // 3 × 24 × 3600 fits in an int, and multiplying by 1000L makes the product a long, so
        // three days is 259,200,000 ms without overflow.
        BCPreferences.setStringSettings(BCPreferences.PREFS_TRIAL_DATE, new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L).toString());
    }

    @Test
    public void n1_afterTheTrialsDaysPostingIsRefusedWithTheAppsDialog() {
        HomeActivity home = loggedInHome();
        firstUsedThreeDaysAgo();
        tapHomeButton(home, 1100);
        assertEquals(trialMessage(), lastDialogMessage());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void n2_whenTheServerSaysTheTrialExpiredTheAppSaysSoAndRefusesPosting() {
        HomeActivity home = loggedInHome();
        // Only the server's account creation date is moved back, and the local first-use date is
        // left alone. The refusal after the sync therefore comes from what the server reports.
        Inspect.createdDaysAgo(server, "ann@example.com", 3);
        tapMenu(home, R.id.menuSynch);
        waitForSync();
        assertEquals(trialMessage(), lastDialogMessage());
        // The dialog is dismissed with the negative button, yet the next tap shows it again, so
        // the expired state outlives the dialog.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);

        tapHomeButton(home, 1100);
        assertEquals(trialMessage(), lastDialogMessage());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void n3_theDialogsPurchaseButtonOpensTheStore() {
        HomeActivity home = loggedInHome();
        firstUsedThreeDaysAgo();
        tapHomeButton(home, 1100);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ralmelor.bc", store.getDataString());
    }
}
