package com.ralmelor.bc;

import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.login.FirstLaunchActivity;
import com.ralmelor.bc.ui.login.LoginActivity;

import org.robolectric.Robolectric;

import standin.server.StandInServer;

/** Set-up for the rules tests: a user with kids, logged in through the app's own login screen. */
final class RulesSupport {
    private RulesSupport() {
    }

    static HomeActivity logIn(StandInServer server, String... kids) {
        long id = server.addUser("ann@example.com", "secret", "Ann", false);
        for (String kid : kids)
            server.addKid(kid, id);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        FirstLaunchActivity welcome = JobTestBase.next(home);
        JobTestBase.click(welcome, R.id.loginButton);
        LoginActivity login = JobTestBase.next(welcome);
        JobTestBase.type(login, R.id.email, "ann@example.com");
        JobTestBase.type(login, R.id.password, "secret");
        JobTestBase.click(login, R.id.login);
        JobTestBase.waitFor(login::isFinishing);
        return home;
    }
}
