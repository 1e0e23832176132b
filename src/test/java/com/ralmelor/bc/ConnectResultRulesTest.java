package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.utils.BCConnect;
import com.ralmelor.bc.utils.BCConnectAsynchResult;
import com.ralmelor.bc.utils.BCConnectResponse;
import com.ralmelor.bc.utils.BCConnectRunnableResult;
import com.ralmelor.bc.utils.BCUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Issue 4: BCConnectRunnableResult hands the server's answer to onSuccess, redirectToLogin or onError. */
public class ConnectResultRulesTest extends JobTestBase {

    static class Recorder implements BCConnectAsynchResult {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onSuccess(JSONObject result) {
            calls.add("success " + result.optString("Name"));
        }

        @Override
        public void onError(String error) {
            calls.add("error " + error);
        }

        @Override
        public void redirectToLogin() {
            calls.add("login");
        }
    }

    private List<String> ask(String password, String command) {
        server.addUser("ann@example.com", "secret", "Ann", false);
        BCPreferences.setUserName("ann@example.com", password);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder r = new Recorder();
        BCConnect.asynchCommandRequest(activity, 0, command, r, null);
        waitFor(() -> !r.calls.isEmpty());
        return r.calls;
    }

    @Test
    public void anAnswerGoesToOnSuccess() {
        assertEquals(Arrays.asList("success Ann"), ask("secret", "UserInfo"));
    }

    @Test
    public void aRefusedLogin401GoesToRedirectToLoginOnly() {
        assertEquals(Arrays.asList("login"), ask("wrong", "UserInfo"));
    }

    @Test
    public void anErrorAnswerGoesToOnErrorWithTheServersText() {
        assertEquals(Arrays.asList("error Invalid invitation code"), ask("secret", "InvitationCode&code=NOPE"));
    }

    @Test
    public void anErrorWithTheTrialCodeMarksTheTrialExpiredAndShowsItsMessage() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        BasicHttpResponse http = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        http.setEntity(new StringEntity("{\"Error\":\"Trial over\",\"Code\":8888}", "UTF-8"));
        Recorder r = new Recorder();
        new BCConnectRunnableResult(new BCConnectResponse(http), r).run();
        idle();
        assertEquals(Arrays.asList("error Trial over"), r.calls);
        assertTrue(BCPreferences.hasTrialExpired());
        assertTrue(lastDialogMessage().startsWith(BCUtils.getLabel(R.string.TrialExpired).substring(0, 4)));
    }
}
