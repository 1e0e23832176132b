/*
 * Covers push registration and push delivery for GCM and Amazon device messaging. The registration
 * tests enable notifications and build a new Home, so the app registers and posts its id, which
 * the server is polled for. The delivery tests send the receive broadcast, run by hand the service
 * the receiver started, and then check the notification it shows and the sync that brings the
 * other device's entry into Home's lists.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;

import com.amazon.device.messaging.ADM;
import com.google.gson.JsonObject;
import com.ralmelor.bc.app.AmzMessageHandler;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.ui.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

import standin.server.Inspect;

/** Push messages (jobs.md §3 L): GCM and device messaging through their stand-ins. */
public class PushJobTest extends PushSyncSteps {

    /** The system delivers a broadcast; the service the receiver started handles it. */
    static void deliver(Intent broadcast, Class<? extends IntentService> service) {
        // Only the broadcast is sent; the service it leads to is run by runStartedService.
        app().sendBroadcast(broadcast);
        runStartedService(service);
    }

    static void runStartedService(Class<? extends IntentService> service) {
        // Idling first lets the pending broadcast reach its receiver, which records the service
        // start.
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertNotNull("the receiver started no service", started);
        assertEquals(service.getName(), started.getComponent().getClassName());
        // A recorded service start does not run the service, so it is built with the started
        // intent and handleIntent is called directly.
        Robolectric.buildIntentService(service, started).create().handleIntent();
        idle();
    }

    @Test
    public void l1_gcmRegistrationPostsTheIdToTheServer() {
        loggedInHome();
        // The setting is stored before a new Home is built, so that launch sees it and registers.
        BCPreferences.setBooleanSettings("Notifications", true); // then the app is opened again
        Robolectric.buildActivity(HomeActivity.class).setup();
        awaitServer(() -> Inspect.notifToken(server, "ann@example.com") != null);
        String id = BCPreferences.getStringSettings(BCApplication.PROPERTY_REG_ID, null);
        assertNotNull(id);
        assertEquals(id, Inspect.notifToken(server, "ann@example.com"));
    }

    @Test
    public void l2_aGcmPushShowsANotificationThatOpensHomeAndSyncs() throws Exception {
        loggedInHome();
        // Home is paused so the push arrives with the app in the background.
        homeController.pause(); // the app is in the background
        // The other device posts first, so the sync after the push has an entry to bring in.
        otherDevicePosts(leaId, "Walk in the park");
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Ann: Walk in the park"), GCMIntentService.class);
        Notification n = lastNotification();
        assertEquals("Ann: Walk in the park", shadowOf(n).getContentText().toString());
        // In the background the push shows only the notification; no sync is running yet.
        assertFalse(BCSynchronizer.getSynchronizer().isSynchronizing());

        // The notification's intent must open Home, and building Home from it leads to the sync
        // that lists the new entry.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, open).setup().get();
        waitForSync();
        assertTrue(listedTexts(home).contains("Walk in the park"));
    }

    @Test
    public void l3_admRegistrationPostsTheIdToTheServer() {
        loggedInHome();
        // The manufacturer is set before Home is built, so the new launch takes the
        // device-messaging path.
        ShadowBuild.setManufacturer("Amazon");
        BCPreferences.setBooleanSettings("Notifications", true);
        Robolectric.buildActivity(HomeActivity.class).setup();
        // No broadcast is sent here; building Home must itself have led to the handler service
        // being started.
        runStartedService(AmzMessageHandler.class); // ADM's registration broadcast reached the handler
        awaitServer(() -> Inspect.notifToken(server, "ann@example.com") != null);
        assertEquals(new ADM(app()).getRegistrationId(), Inspect.notifToken(server, "ann@example.com"));
    }

    @Test
    public void l4_anAdmPushWhileTheAppIsOpenShowsANotificationAndSyncs() throws Exception {
        HomeActivity home = loggedInHome();
        otherDevicePosts(leaId, "Walk in the park");
        deliver(new Intent("com.amazon.device.messaging.intent.RECEIVE").putExtra("message", "Ann: Walk in the park"), AmzMessageHandler.class);
        assertEquals("Ann: Walk in the park", shadowOf(lastNotification()).getContentText().toString());
        waitForSync();
        assertTrue(listedTexts(home).contains("Walk in the park"));
    }

    @Test
    public void l5_anAdmRegistrationErrorIsReportedToTheServer() {
        loggedInHome();
        deliver(new Intent("com.amazon.device.messaging.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"), AmzMessageHandler.class);
        awaitServer(() -> !Inspect.feedback(server).isEmpty());
        JsonObject report = Inspect.feedback(server).get(0);
        // The report carries type "2", the user's id as a string and the error text unchanged.
        assertEquals("2", report.get("type").getAsString());
        assertEquals("" + annId, report.get("userId").getAsString());
        assertEquals("SERVICE_NOT_AVAILABLE", report.get("message").getAsString());
    }
}
