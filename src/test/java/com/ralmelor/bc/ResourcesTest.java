/*
 * Checks the rules the app's resource files must keep. Every layout file must inflate under the
 * app theme. Every text template for kid entries must leave no tag unreplaced once the kid and
 * time substitutions have run. Both tests read resources through the Robolectric application
 * context or a bare FragmentActivity and share no state between them.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;

import com.ralmelor.bc.app.CategoryLabels;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.utils.BCUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The rules of the resources the code relies on. */
public class ResourcesTest extends JobTestBase {
    /**
     * The Robolectric application, used to look up category label texts.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyLayoutInflates() throws Exception {
        // A bare activity just provides a themed inflater; the app theme is set so that layouts
        // using theme attributes can resolve them.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(R.style.BabyConnect);
        // Reads the source layout folder relative to the working directory, so the test must run
        // from the module root.
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            // Maps each file name to its generated R.layout id by reflection; a layout without a
            // field throws, and the test fails.
            int id = R.layout.class.getField(name).getInt(null);
            // Inflating into a throwaway parent with attach true also applies layout params and
            // merge roots, as real screens do.
            assertNotNull(name, activity.getLayoutInflater().inflate(id, new LinearLayout(activity), true));
        }
    }

    @Test
    public void everyEntryTemplateUsesOnlyTheTagsTheKidsTextReplaces() {
        BCUser me = new BCUser();
        me.name = "Ann";
        // An active user is set because the text replacement may read the current user.
        me.setActiveUser();
        BCKid lea = new BCKid();
        lea.name = "Lea";
        // A girl, so the expected text uses "her".
        lea.isBoy = false;
        List<String> templates = new ArrayList<>();
        // Gathers the label texts of these categories without their customised variants, as the
        // false argument asks.
        for (int category : new int[] {100, 200, 500, 600, 700, 1300, 1400})
            for (String t : CategoryLabels.getLabelsText(category, context, false))
                templates.add(t);
        for (int id : new int[] {R.string.weightStatus, R.string.heightStatus, R.string.headStatus, R.string.tempStatus, R.string.StatusStartSleeping})
            templates.add(BCUtils.getLabel(id));
        List<String> texts = new ArrayList<>();
        for (String t : templates) {
            // Applies the kid substitution first, then the time one with a fixed duration and
            // clock time, as entry screens do.
            String text = BCStatus.replaceTimeTextForKid(BCStatus.replaceTextForKid(t, lea), "2h", "08:00", lea);
            // Any "<" left means a tag that neither substitution knows.
            assertFalse(t, text.contains("<"));
            texts.add(text);
        }
        // Two fixed outputs confirm the substitutions ran: one fills name and pronoun, the other
        // fills the duration and the time.
        assertTrue(texts.contains("Lea played with her toys"));
        assertTrue(texts.contains("Stayed 2h (dropped off at 08:00)"));
    }
}
