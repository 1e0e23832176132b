/*
 * Shared steps for the push, sync, trial and start-up tests: one parent account with one kid on
 * the server, logged in through the app, plus helpers that act as a second device of that account
 * by calling the server with the app's own connection code. The list helpers walk a screen's whole
 * view tree and read the BCStatus items of every ListView adapter, so tests can check or tap
 * entries by text. goOffline redirects the app's stored server address to a port where nothing
 * listens.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.utils.BCConnect;
import com.ralmelor.bc.utils.BCConnectResponse;
import com.ralmelor.bc.utils.BCDateUtils;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

/** Shared steps of the push, sync, trial and start-up job tests: a logged-in user and a second device. */
abstract class PushSyncSteps extends JobTestBase {
    /**
     * Both are 0 until addAnnAndLea runs; loggedInHome uses annId == 0 to seed the account only
     * once per test.
     */
    long annId, leaId;
    /**
     * The controller is kept so tests can drive Home's lifecycle, such as pausing it.
     */
    ActivityController<HomeActivity> homeController;

    void addAnnAndLea() {
        annId = server.addUser("ann@example.com", "secret", "Ann", false);
        leaId = server.addKid("Lea", annId);
    }

    /** Ann (kid Lea) logs in through the app's login screen; Home shows Lea once the first sync is done. */
    HomeActivity loggedInHome() {
        if (annId == 0)
            addAnnAndLea();
        return loggedInHome("ann@example.com", "secret");
    }

    HomeActivity loggedInHome(String email, String password) {
        homeController = logInFromStartAndSync(email, password);
        return homeController.get();
    }

    /** The texts of the entries the lists of a screen show. */
    static List<String> listedTexts(Activity a) {
        List<String> texts = new ArrayList<>();
        for (BCStatus s : listed(a.getWindow().getDecorView(), new ArrayList<>()))
            texts.add(s.text);
        return texts;
    }

    /** The entry of that text in the screen's list. */
    static BCStatus listedEntry(Activity a, String text) {
        for (BCStatus s : listed(a.getWindow().getDecorView(), new ArrayList<>()))
            if (text.equals(s.text))
                return s;
        throw new AssertionError("not listed: " + text);
    }

    /** Taps the row of that entry in the screen's list. */
    static void tapListed(Activity a, String text) {
        assertTrue(tapListedItem(a.getWindow().getDecorView(), listedEntry(a, text)));
        idle();
    }

    /**
     * Items are compared by identity, so the item must come from the same adapter, as listedEntry
     * provides. The click passes no view, only the position.
     */
    private static boolean tapListedItem(View v, Object item) {
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                if (list.getAdapter().getItem(i) == item) {
                    list.performItemClick(null, i, 0);
                    return true;
                }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (tapListedItem(((ViewGroup) v).getChildAt(i), item))
                    return true;
        }
        return false;
    }

    /**
     * Depth-first walk that fills out. A ListView is handled before the ViewGroup case, so its
     * children are not searched, and items that are not BCStatus are skipped.
     */
    private static List<BCStatus> listed(View v, List<BCStatus> out) {
        if (v instanceof ListView) {
            Adapter ad = ((AdapterView<?>) v).getAdapter();
            for (int i = 0; ad != null && i < ad.getCount(); i++)
                if (ad.getItem(i) instanceof BCStatus)
                    out.add((BCStatus) ad.getItem(i));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                listed(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** Opens the category's entry screen from Home's buttons, types the text and saves. */
    static void postFromHome(HomeActivity home, int category, String text) {
        Activity post = openPost(home, category);
        type(post, R.id.TextEntry, text);
        click(post, R.id.ButtonSave);
        assertTrue(post.isFinishing());
    }

    /** A second device of the same account, through the app's own server calls. */
    static JSONObject otherDevice(String servlet, String... params) throws Exception {
        // params are read in name and value pairs; an odd count runs past the end of the array.
        List<NameValuePair> p = new ArrayList<>();
        for (int i = 0; i < params.length; i += 2)
            p.add(new BasicNameValuePair(params[i], params[i + 1]));
        BCConnectResponse r = BCConnect.postUrl(servlet, p);
        // Anything but HTTP 200 fails the test, and the body must parse as a JSON object.
        assertEquals(200, r.status);
        return new JSONObject(r.body);
    }

    /** The other device posts a message for the kid. */
    static void otherDevicePosts(long kidId, String text) throws Exception {
        // Without a category, the post uses 1100.
        otherDevicePosts(kidId, 1100, text);
    }

    static void otherDevicePosts(long kidId, int category, String text) throws Exception {
        BCStatus s = new BCStatus(kidId);
        s.category = category;
        s.text = text;
        // A new local id keeps the entry apart from entries already posted.
        s.localId = BCStatus.generateNewLocalId();
        Date now = new Date();
        s.startDate = BCDateUtils.getDayTimeStampFromDate(now);
        s.startTime = BCDateUtils.getTimeTimeStampFromDate(now);
        // The entry is sent as a one-element JSON array in l, with tsn set to 0.
        otherDevice("CmdPostA?cmd=StatusMPost", "Kid", "" + kidId, "tsn", "0", "l", new JSONArray().put(s.getJSONObject()).toString());
    }

    /** The other device's sync of the kid since tsn. */
    static JSONObject otherDeviceSync(long kidId, long tsn) throws Exception {
        // tsn is passed through, so the reply covers the kid's changes after that value.
        return otherDevice("CmdListA", "cmd", "StatusList", "Kid", "" + kidId, "tsn", "" + tsn);
    }

    /** Points the app at a port nobody answers on: the server is out of reach. */
    void goOffline() throws Exception {
        // Port 0 gets a free port, and the socket is closed when the try ends, so nothing listens
        // there. The pattern only swaps a ":port/" at the very end of the base URL; a URL without
        // one is stored unchanged.
        try (ServerSocket s = new ServerSocket(0)) {
            BCPreferences.setStringSettings(BCPreferences.PREFS_SERVER_URL, server.baseUrl().replaceFirst(":\\d+/$", ":" + s.getLocalPort() + "/"));
        }
    }
}
