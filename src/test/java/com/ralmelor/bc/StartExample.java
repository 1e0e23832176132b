/*
 * Builds the launcher activity under Robolectric against the server set up by JobTestBase, and
 * prints the class and texts of whichever screen ends up showing.
 */
package com.ralmelor.bc;

import android.app.Activity;

import com.ralmelor.bc.ui.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: the stand-in web service runs, the app's server setting points at it (JobTestBase),
 * and the launcher activity is built under Robolectric with the manifest's application class, as a
 * device would launch it. Prints the texts of the screen that shows. Run: mvn test -Dtest=StartExample
 */
public class StartExample extends JobTestBase {
    @Test
    public void start() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Activity shown = home;
        try {
            // next fails with an AssertionError when home started no other screen; that error is
            // swallowed so that home itself is printed.
            shown = next(home);
        } catch (AssertionError noOtherScreen) {
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        for (String text : texts(shown.getWindow().getDecorView()))
            System.out.println("  " + text);
    }
}
