package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.utils.BCUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The trial (jobs.md §3 N): posting is refused once it has expired, and the dialog leads to the store. */
public class TrialJobTest extends PushSyncSteps {

    static String trialMessage() {
        return BCUtils.getLabel(R.string.TrialExpired).replace("%1", BCPreferences.getAppName()).replace("%2", BCPreferences.getUrlDomain());
    }

    /** The app was first used three days ago: it stored that date itself, as Date.toString(). */
    static void firstUsedThreeDaysAgo() {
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
    public void n2_whenTheServerSaysTheTrialExpiredTheAppSaysSoAndRefusesPosting() throws Exception {
        HomeActivity home = loggedInHome();
        // A test-side stand-in for the server's answer once the trial is over (the stand-in server never gives it).
        HttpServer expired = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        expired.createContext("/", ex -> {
            byte[] b = "{\"Error\":\"Your trial has expired\",\"Code\":8888}".getBytes(StandardCharsets.US_ASCII);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        });
        expired.start();
        try {
            pointAt(expired.getAddress().getPort());
            tapMenu(home, R.id.menuSynch);
            waitForSync();
        } finally {
            expired.stop(0);
        }
        assertEquals(trialMessage(), lastDialogMessage());
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);

        goOnline();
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
