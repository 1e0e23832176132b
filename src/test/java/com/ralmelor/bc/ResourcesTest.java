package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.CategoryLabels;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.settings.CustomizeCategory;
import com.ralmelor.bc.ui.settings.Preferences;
import com.ralmelor.bc.utils.BCUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Issue 2: the rules of the resources the code relies on. */
public class ResourcesTest extends JobTestBase {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dropOffLabelsHoldTheFiveItemsTheScreensIndex() {
        assertEquals(5, context.getResources().getStringArray(R.array.LabelsDropOff).length);
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(R.style.BabyConnect);
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            int id = R.layout.class.getField(name).getInt(null);
            assertNotNull(name, activity.getLayoutInflater().inflate(id, new LinearLayout(activity), true));
        }
    }

    @Test
    public void everyEntryTemplateUsesOnlyTheTagsTheKidsTextReplaces() {
        BCUser me = new BCUser();
        me.name = "Ann";
        me.setActiveUser();
        BCKid lea = new BCKid();
        lea.name = "Lea";
        lea.isBoy = false;
        List<String> templates = new ArrayList<>();
        for (int category : new int[] {100, 200, 500, 600, 700, 1300, 1400})
            for (String t : CategoryLabels.getLabelsText(category, context, false))
                templates.add(t);
        for (int id : new int[] {R.string.weightStatus, R.string.heightStatus, R.string.headStatus, R.string.tempStatus, R.string.StatusStartSleeping})
            templates.add(BCUtils.getLabel(id));
        List<String> texts = new ArrayList<>();
        for (String t : templates) {
            String text = BCStatus.replaceTimeTextForKid(BCStatus.replaceTextForKid(t, lea), "2h", "08:00", lea);
            assertFalse(t, text.contains("<"));
            texts.add(text);
        }
        assertTrue(texts.contains("Lea played with her toys"));
        assertTrue(texts.contains("Stayed 2h (dropped off at 08:00)"));
    }

    @Test
    public void theLabelListsGiveEveryWheelTitleItsText() {
        for (int category : new int[] {200, 500, 600, 700, 1300, 1400, 1500, 1600, 3100})
            assertEquals("category " + category, CategoryLabels.getLabelsTitle(category, context, false).length,
                    CategoryLabels.getLabelsText(category, context, false).length);
        for (String dose : CategoryLabels.getLabelsText(1500, context, false))
            assertEquals(dose, 3, dose.split(";").length);
    }

    @Test
    public void theBehaviourLabelsScreenShowsEveryLabelsColour() {
        Intent intent = new Intent(context, CustomizeCategory.class).setAction("behavior");
        CustomizeCategory screen = Robolectric.buildActivity(CustomizeCategory.class, intent).setup().get();
        idle();
        ListView list = screen.findViewById(R.id.list);
        assertEquals(CategoryLabels.getLabelsTitle(3100, context, false).length, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++)
            assertNotNull(((Button) list.getChildAt(i).findViewById(R.id.content)).getCompoundDrawables()[0]);
    }

    private Preferences openSettings(String screen) {
        Intent intent = new Intent(context, Preferences.class).setData(Uri.parse(screen));
        return Robolectric.buildActivity(Preferences.class, intent).setup().get();
    }

    @Test
    public void theCustomizeScreenListsEveryCategoryUnderItsName() {
        Preferences screen = openSettings("customize");
        String[] keys = {"bibPreference", "cupPreference", "solidPreference", "moodPreference", "activityPreference",
                "milestonePreference", "sleepPreference", "dropOffPickUpPreference", "healthPreference", "medicinePreference",
                "vaccinePreference", "pottyPreference", "needPreference", "behaviorPreference", "assessmentPreference"};
        int[] categories = {300, 2700, 200, 600, 700, 1300, 500, 100, 1400, 1500, 1600, 2500, 3000, 3100, 3200};
        for (int i = 0; i < keys.length; i++)
            assertEquals(BCStatus.getCategoryLabel(categories[i]), screen.findPreference(keys[i]).getTitle().toString());
    }

    @Test
    public void theUnitSettingsNameTheUnitsTheScreensReadFromEachValue() {
        BCPreferences.setStringSettings("WeightUnit", "2");
        BCPreferences.setStringSettings("HeightUnit", "2");
        BCPreferences.setStringSettings("HeadSizeUnit", "1");
        BCPreferences.setStringSettings("Temperature", "1");
        BCPreferences.setStringSettings("DateForPercentile", "1");
        Preferences screen = openSettings("prefs");
        assertEquals("kg", screen.findPreference("WeightUnit").getSummary().toString());
        assertEquals("cm", screen.findPreference("HeightUnit").getSummary().toString());
        assertEquals("cm", screen.findPreference("HeadSizeUnit").getSummary().toString());
        assertEquals(BCUtils.getLabel(R.string.prefUnitC), screen.findPreference("Temperature").getSummary().toString());
        assertEquals(BCUtils.getLabel(R.string.prefDueDate), screen.findPreference("DateForPercentile").getSummary().toString());
        assertFalse(BCPreferences.isFarenheit());
        assertTrue(BCPreferences.isPercentilesDueDate());
    }
}
