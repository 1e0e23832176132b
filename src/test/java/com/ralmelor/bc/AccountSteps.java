/*
 * Static helpers for reading screens: the kid name on home, list rows found by their text, and the
 * next dialog message.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmelor.bc.ui.HomeActivity;

/** Steps shared by the account and kid job tests, taken through the app's own screens. */
final class AccountSteps {
    private AccountSteps() {
    }

    static String kidShown(HomeActivity home) {
        return JobTestBase.text(home, R.id.childName);
    }

    /** The row of a list that shows the text, as the list would draw it. */
    static View row(ListView list, String text) {
        ListAdapter a = list.getAdapter();
        assertNotNull("list has no adapter", a);
        for (int i = 0; i < a.getCount(); i++) {
            // Each row is built fresh by the adapter, so rows off screen count too. A row matches
            // if any TextView in it contains the text.
            View v = a.getView(i, null, list);
            if (JobTestBase.find(v, t -> t instanceof TextView && ((TextView) t).getText().toString().contains(text)) != null)
                return v;
        }
        throw new AssertionError("no row shows " + text);
    }

    static boolean listShows(ListView list, String text) {
        try {
            row(list, text);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** Waits for the server's answer to show in a message (the wait dialog has none). */
    static String awaitDialogMessage() {
        // An empty message is not an answer, so the wait continues until text appears.
        JobTestBase.waitFor(() -> JobTestBase.lastDialogMessage() != null && !JobTestBase.lastDialogMessage().isEmpty());
        return JobTestBase.lastDialogMessage();
    }
}
