/*
 * Exercises the settings and customization screens, then checks that each change shows where the
 * app uses it or reaches the server. Helpers here open dialogs for list and text preferences,
 * refresh Home and read its buttons, and build post screens from Home. The JobTestBase helpers
 * supply login, screen navigation, idling and server polling. Tests depend on order: a change is
 * made on a settings screen, then Home or the next screen is resumed so it rereads preferences,
 * then the result is asserted. Server-side effects are checked by polling the server's stored user
 * record until the expected field appears.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import android.app.Instrumentation;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.ui.DashboardActivity;
import com.ralmelor.bc.ui.post.PostBibLayout;
import com.ralmelor.bc.ui.post.PostDiaperLayout;
import com.ralmelor.bc.ui.post.PostDropoffLayout;
import com.ralmelor.bc.ui.settings.CustomizeAreaTopicAssessment;
import com.ralmelor.bc.ui.settings.CustomizeAssessment;
import com.ralmelor.bc.ui.settings.CustomizeCategory;
import com.ralmelor.bc.ui.settings.CustomizeDashboard;
import com.ralmelor.bc.ui.settings.CustomizeDropOff;
import com.ralmelor.bc.ui.settings.CustomizeHome;
import com.ralmelor.bc.ui.settings.CustomizeHomeKidSelect;
import com.ralmelor.bc.ui.settings.CustomizeRow;
import com.ralmelor.bc.ui.settings.NotificationDetails;
import com.ralmelor.bc.ui.settings.SummaryEmail;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.wheel.WheelView;
import standin.server.Inspect;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.settings.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Settings and customization (jobs K1-K13). */
public class SettingsJobTest extends JobTestBase {

    /** Picks an entry of a list setting in its dialog. */
    static void choose(PreferenceActivity screen, String key, String entry) {
        // Tapping the preference opens its dialog as the latest one, so the list rows read below
        // belong to it.
        tapPreference(screen, withKeyOrTitle(key));
        // Tapping a row of the list dialog stores the value and closes the dialog.
        tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), entry);
    }

    /** Types a text setting in its dialog and presses OK. */
    static void edit(PreferenceActivity screen, String key, String text) {
        tapPreference(screen, withKeyOrTitle(key));
        ((EditTextPreference) screen.findPreference(key)).getEditText().setText(text);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void k1_openSettingsAndEachSubScreenOfItsPreferenceXml() {
        HomeActivity home = logInAnnWithKids("Lea");
        Preferences main = settings(home);
        // Each pair is a sub-screen's title and the key of a preference that must appear on it,
        // which proves that the right preference XML was loaded.
        Object[][] subs = {
                { R.string.prefAccountTitle, "AccountEmail" },
                { R.string.prefPrefsTitle, "BottleUnit" },
                { R.string.prefNotificationsScreenTitle, "Notifications" },
                { R.string.prefCustomizeTitle, "bibPreference" } };
        for (Object[] sub : subs) {
            Preferences screen = open(main, main.getString((Integer) sub[0]));
            assertNotNull((String) sub[1], screen.findPreference((String) sub[1]));
            // Only the account screen is checked for content: its email summary must show the
            // logged-in account.
            if (sub[1].equals("AccountEmail"))
                assertEquals("ann@example.com", screen.findPreference("AccountEmail").getSummary().toString());
        }
        // These two titles open custom activities rather than preference screens, so only their
        // class is checked.
        assertEquals("com.ralmelor.bc.ui.settings.CustomizeHomeKidSelect",
                open(main, main.getString(R.string.settingsCustomizeHomeTitle)).getClass().getName());
        assertEquals("com.ralmelor.bc.ui.settings.ReminderAlarmSelectKid",
                open(main, main.getString(R.string.prefRemindersTitle)).getClass().getName());
    }

    /** Comes back to a screen (it resumes). */
    static void back(Activity a) {
        // Resumes the activity through Instrumentation, as returning to it would, then idles so
        // work posted by onResume runs.
        new Instrumentation().callActivityOnResume(a);
        idle();
    }

    /** The labels of Home's buttons, in their order. */
    static List<String> homeButtons(HomeActivity home) {
        // Home rebuilds its button grid on resume, so this reflects the latest saved settings.
        home.onResume();
        idle();
        GridView grid = home.findViewById(R.id.newEntriesGridView);
        List<String> labels = new ArrayList<>();
        // Labels come from freshly built adapter views, which follow the adapter's order.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            labels.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.newEntrieLabel)).getText().toString());
        return labels;
    }

    /** Taps Home's button of the category and builds its post screen. */
    static <T extends Activity> T post(HomeActivity home, int category) {
        // Resumes Home first so the tapped button matches the current customization.
        home.onResume();
        idle();
        return openPost(home, category);
    }

    private Preferences customize(HomeActivity home) {
        return open(settings(home), home.getString(R.string.prefCustomizeTitle));
    }

    /** A user's own type, changed in the account settings (1 parent, 2 caregiver). */
    private void becomeCaregiver(HomeActivity home) {
        Preferences account = open(settings(home), home.getString(R.string.prefAccountTitle));
        choose(account, "AccountUserType", home.getString(R.string.prefCaregiver));
        // Polls the server until the stored user type reads 2, the caregiver value given in the
        // javadoc.
        awaitServer(() -> Inspect.user(server, "ann@example.com").get("ut").getAsInt() == 2);
    }

    @Test
    public void k2_changingTheLanguageRestartsTheScreensInIt() {
        HomeActivity home = logInAnnWithKids("Lea");
        Preferences main = settings(home);
        // Present before the change, to contrast with the same check after the restart.
        assertTrue(preferenceRow(main, withKeyOrTitle("settingsAboutUs")) >= 0);
        choose(main, "PrefsLanguage", "Français");
        // Picking a language starts a fresh Home.
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        home.onResume();
        // Resuming the old Home makes it finish, leaving the restarted one in charge.
        assertTrue(home.isFinishing());
        HomeActivity restarted = next(home);
        assertEquals("fr", restarted.getResources().getConfiguration().locale.getLanguage());
        Preferences again = settings(restarted);
        assertEquals("Français", again.findPreference("PrefsLanguage").getSummary().toString());
        // The About Us row is not shown once the language is French.
        assertEquals(-1, preferenceRow(again, withKeyOrTitle("settingsAboutUs")));
    }

    @Test
    public void k3_theBottleUnitSettingChangesTheBottleScreen() {
        HomeActivity home = logInAnnWithKids("Lea");
        Preferences prefs = open(settings(home), home.getString(R.string.prefPrefsTitle));
        // The summary below is checked right after, on the same screen, so the change takes effect
        // without leaving it.
        choose(prefs, "BottleUnit", "ml");
        assertEquals("ml", prefs.findPreference("BottleUnit").getSummary().toString());

        // Oldest-first order is set so the mailed history can be checked for order below.
        choose(prefs, "PrefsEmailSortOrder", home.getString(R.string.prefOldestFirst));

        PostBibLayout bib = post(home, 300);
        assertEquals(R.id.ml, ((RadioGroup) bib.findViewById(R.id.QtyEntryRadioGroup)).getCheckedRadioButtonId());
        // Dating the bottle 30 minutes back makes it older than the diaper saved after it,
        // whatever order they were saved in.
        setDate(bib, minutesAgo(30));
        String older = text(bib, R.id.TextEntry);
        click(bib, R.id.ButtonSave);
        Activity diaper = post(home, 400);
        String newer = text(diaper, R.id.TextEntry);
        click(diaper, R.id.ButtonSave);
        tapMenu(home, R.id.menuEmail);
        // The email goes through a chooser, so the mail intent sits inside the chooser's
        // EXTRA_INTENT.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Requiring the older text's index to be at least 0 and below the newer one's also fails
        // when either text is missing, because a missing text gives -1.
        assertTrue(body, body.indexOf(older) >= 0 && body.indexOf(older) < body.indexOf(newer));
    }

    @Test
    public void k4_diaperWordingChangesHomeAndTheDiaperScreen() {
        HomeActivity home = logInAnnWithKids("Lea");
        Preferences words = open(customize(home), home.getString(R.string.prefCustoDiapersTitle));
        choose(words, "CustoDiaperLabel", "Nappy");
        choose(words, "CustoPoopyLabel", "Poopy");

        // Home's button for the diaper category takes the new wording.
        assertTrue(homeButtons(home).toString(), homeButtons(home).contains("Nappy"));
        PostDiaperLayout diaper = post(home, 400);
        assertEquals("Poopy", ((CheckBox) diaper.findViewById(R.id.DiaperBM)).getText().toString());
    }

    @Test
    public void k5_aCategorysLabelsTextsAndColoursShowOnItsScreens() {
        HomeActivity home = logInAnnWithKids("Lea");
        Preferences customize = customize(home);
        CustomizeCategory activity = open(customize, "activityPreference");
        // Renames the category; the label is kept when the screen is left below.
        type(activity, R.id.categorieLabelEdit, "Play");
        click(activity, R.id.ButtonAddNew);
        CustomizeRow row = next(activity);
        type(row, R.id.title, "Swimming");
        String text = ((TextView) row.findViewById(R.id.message)).getText().toString();
        // The message preview builds from the row title as it is typed, so it ends with it.
        assertTrue(text, text.endsWith("Swimming"));
        click(row, R.id.ButtonSave);
        // Resuming the category screen after the row screen saves lets it reload its rows before
        // back is pressed.
        back(activity);
        activity.onBackPressed();

        assertTrue(homeButtons(home).contains("Play"));
        Activity post = post(home, 700);
        assertEquals("Play", post.getTitle().toString());
        WheelView wheel = post.findViewById(R.id.wheel);
        // The new row becomes the first choice on the post screen's wheel.
        assertEquals("Swimming", wheel.getViewAdapter().getItemText(0).toString());

        CustomizeCategory behavior = open(customize, "behaviorPreference");
        ListView rows = behavior.findViewById(R.id.list);
        // Opens the first row of another category for editing.
        click(rows.getAdapter().getView(0, null, rows).findViewById(R.id.content));
        CustomizeRow colour = next(behavior);
        click(colour, R.id.colorImage);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup swatches = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
        // The second line of the swatch grid, fourth swatch; its colour is read from its
        // background, so the test does not depend on the palette.
        View swatch = ((ViewGroup) swatches.getChildAt(1)).getChildAt(3);
        int picked = ((ColorDrawable) swatch.getBackground()).getColor();
        click(swatch);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        click(colour, R.id.ButtonSave);
        back(behavior);
        // Rebuilt from the adapter after the resume, so it shows the saved colour.
        Button first = rows.getAdapter().getView(0, null, rows).findViewById(R.id.content);
        // The row's icon is tinted with the picked colour using MULTIPLY.
        assertEquals(new PorterDuffColorFilter(picked, PorterDuff.Mode.MULTIPLY), first.getCompoundDrawables()[0].getColorFilter());
    }

    @Test
    public void k6_dropOffTextsShowOnTheDropOffScreen() {
        HomeActivity home = logInAnnWithKids("Lea");
        CustomizeDropOff dropOff = open(customize(home), "dropOffPickUpPreference");
        type(dropOff, R.id.dropOffLabelEdit, "Arrived");
        // Wraps the name tag in angle brackets as the templates do, so the post screen replaces it
        // with the kid's name.
        type(dropOff, R.id.dropOffMessageEdit, "<" + home.getString(R.string.nameTag) + "> arrived at school");
        click(dropOff, R.id.save_button);

        PostDropoffLayout post = post(home, 100);
        assertEquals("Arrived", ((TextView) post.findViewById(R.id.dropoff)).getText().toString());
        assertEquals("Lea arrived at school", ((TextView) post.findViewById(R.id.TextEntry)).getText().toString());
    }

    @Test
    public void k7_aTopicAddedToTheAssessmentCatalogueShowsInTheAssessmentScreen() {
        HomeActivity home = logInAnnWithKids("Lea");
        CustomizeAssessment ages = open(customize(home), "assessmentPreference");
        ListView list = ages.findViewById(R.id.list_assessment_datas);
        // Drills down through the first age, then the first area, to reach its topic list.
        click(list.getAdapter().getView(0, null, list).findViewById(R.id.content));
        CustomizeAreaTopicAssessment areas = next(ages);
        ListView areaList = areas.findViewById(R.id.touch_list_assessment_datas);
        click(areaList.getAdapter().getView(0, null, areaList).findViewById(R.id.content));
        CustomizeAreaTopicAssessment topics = next(areas);
        click(topics, R.id.ButtonAddNew);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Stacks blocks");
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);

        // The assessment category is put on Home first, since post() taps a Home button.
        showOnHome(home, 3200);
        post(home, 3200);
        ListView shown = ShadowDialog.getLatestDialog().findViewById(R.id.list_assessment_datas);
        // Picks the second entry of the assessment dialog's list, which fills the list with
        // topics.
        shown.performItemClick(null, 1, 1);
        idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shown.getAdapter().getCount(); i++)
            texts.add(((TextView) shown.getAdapter().getView(i, null, shown).findViewById(R.id.text_assessment)).getText().toString());
        assertTrue(texts.toString(), texts.contains("Stacks blocks"));
    }

    /** Checks a category's button in the shared home page customization. */
    private void showOnHome(HomeActivity home, int category) {
        CustomizeHomeKidSelect select = open(settings(home), home.getString(R.string.settingsCustomizeHomeTitle));
        ListView kids = select.findViewById(R.id.list);
        // Opens the home page customization of the first kid in the list.
        click(kids.getAdapter().getView(0, null, kids).findViewById(R.id.kid));
        CustomizeHome custo = next(select);
        // Ticks the category in the customization list so it becomes a Home button.
        checkCategory(custo.findViewById(R.id.list), category);
    }

    @Test
    public void k8_aKidsOwnHomePageButtonsOrderRowsAndColours() {
        HomeActivity home = logInAnnWithKids("Lea", "Tom");
        // Home's buttons before any kid-specific change, to compare against later.
        List<String> shared = homeButtons(home);
        CustomizeHomeKidSelect select = open(settings(home), home.getString(R.string.settingsCustomizeHomeTitle));
        click(select, R.id.kidSelect);
        ListView kids = select.findViewById(R.id.list);
        assertEquals(2, kids.getAdapter().getCount());
        click(kids.getAdapter().getView(0, null, kids).findViewById(R.id.kid));
        CustomizeHome custo = next(select);
        ListView list = custo.findViewById(R.id.list);
        // Idles so the list has laid out its children; getChildAt needs them.
        idle();
        // Unticks the first button so that it leaves this kid's Home.
        click(list.getChildAt(0).findViewById(R.id.check));
        // Moves the row at position 2 to position 1.
        WidgetJobTest.drag(list, 2, 1);
        ((Spinner) custo.findViewById(R.id.nrOfRows)).setSelection(2);
        idle();
        click(custo, R.id.backgroundColorButton);
        GridView colours = ShadowDialog.getLatestDialog().findViewById(R.id.gridViewColors);
        // Chooses the fourth colour in the dialog's grid, as the assertion below reads back with
        // index 3.
        colours.performItemClick(null, 3, 3);
        idle();

        List<String> lea = homeButtons(home);
        // Trace: the buttons start as [s0, s1, s2, s3]. Dragging 2 to 1 gives [s0, s2, s1, s3],
        // and with s0 hidden Home shows s2, s1, s3.
        assertEquals(Arrays.asList(shared.get(2), shared.get(1), shared.get(3)), lea.subList(0, 3));
        assertTrue(!lea.contains(shared.get(0)));
        GridView grid = home.findViewById(R.id.newEntriesGridView);
        // The grid's height grows with the row count, here three rows of 95 dp plus the fixed
        // part.
        assertEquals(BCUtils.dpToPixel(10 + 95 * 3 + 20), grid.getLayoutParams().height);
        assertEquals(BCPreferences.getColorNavBar(3), ((ColorDrawable) home.findViewById(R.id.MainToolbar).getBackground()).getColor());

        // Switches to the other kid, whose Home still follows the shared layout.
        click(home, R.id.childNameButton);
        assertEquals(shared, homeButtons(home));
    }

    @Test
    public void k9_dashboardCellsShowTheChosenCategories() {
        HomeActivity home = logInAnnWithKids("Lea");
        // The dashboard customization is reached as a caregiver, so the type is changed first.
        becomeCaregiver(home);
        CustomizeDashboard custo = open(settings(home), home.getString(R.string.prefCustomizeDashboardTitle));
        click(custo, R.id.customizeDashboardEnableCheckbox);
        ListView list = custo.findViewById(R.id.customizeDashboardEnableList);
        // Idles so the list's children exist for getChildAt below.
        idle();
        List<Integer> chosen = new ArrayList<>();
        for (int row = 3; row < 6; row++) {
            // Records the categories of list rows 3 to 5 as absolute values, since the adapter
            // items may carry a sign.
            chosen.add(Math.abs((Integer) list.getAdapter().getItem(row)));
            click(list.getChildAt(row).findViewById(R.id.check));
        }

        click(home, R.id.actionBarMenu);
        ListView menu = home.findViewById(R.id.list_menu_view);
        // The first side-menu entry opens the dashboard.
        menu.performItemClick(null, 0, 0);
        idle();
        DashboardActivity dashboard = next(home);
        GridView cells = dashboard.findViewById(R.id.kidGridview);
        View cell = cells.getAdapter().getView(0, null, cells);
        int[] buttons = { R.id.kid_cell_kid_action_1, R.id.kid_cell_kid_action_2, R.id.kid_cell_kid_action_3 };
        // Each of the first cell's three action buttons shows the icon of the matching chosen
        // category, in order.
        for (int i = 0; i < 3; i++)
            assertEquals(BCStatus.getDrawableId(chosen.get(i)), shadowOf(((ImageView) cell.findViewById(buttons[i])).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void k10_uploadingTheCustomizationEnablesItsSyncWithTheServer() {
        HomeActivity home = logInAnnWithKids("Lea");
        Preferences prefs = open(settings(home), home.getString(R.string.prefPrefsTitle));
        tapPreference(prefs, withKeyOrTitle("prefEnableCustomization"));
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The upload is asynchronous; the confirmation dialog appears once it completes.
        waitFor(() -> "Customization saved".equals(lastDialogMessage()));
        assertTrue(Inspect.user(server, "ann@example.com").get("custoSynch").getAsBoolean());

        CustomizeCategory activity = open(customize(home), "activityPreference");
        type(activity, R.id.categorieLabelEdit, "Play");
        // Leaving the screen saves the label, and with sync on the change is uploaded.
        activity.onBackPressed();
        awaitServer(() -> Inspect.user(server, "ann@example.com").get("custo").toString().contains("Play"));
        // Once enabled, the option is no longer offered on the preferences screen.
        assertEquals(-1, preferenceRow(open(settings(home), home.getString(R.string.prefPrefsTitle)), withKeyOrTitle("prefEnableCustomization")));
    }

    @Test
    public void k11_dailySummaryEmailsToTheCaregiverAreSentToTheServer() {
        // Built on the server directly because this test also needs a child care, which the usual
        // login helper does not add.
        long ann = server.addUser("ann@example.com", "secret", "Ann", false);
        server.addKid("Lea", ann);
        server.addChildCare("Sunny", ann);
        HomeActivity home = logInFromStart("ann@example.com", "secret").get();
        becomeCaregiver(home);
        SummaryEmail email = open(settings(home), home.getString(R.string.prefSummaryEmailTitle));
        // The daycare tag in the enable text has been replaced by the child care's name.
        assertFalse(text(email, R.id.emailEnableText).contains("%DAYCARE_NAME%"));
        ((CheckBox) email.findViewById(R.id.summaryEmailEnableCheckbox)).performClick();
        click(email, R.id.eachDayLayout);
        ((WheelView) email.findViewById(R.id.wheelAtTime)).setCurrentItem(9);
        click(email, R.id.emailToCaregiverLayout);
        click(email, R.id.save_button);
        // Saving sends the request first; the screen finishes only after that.
        waitFor(email::isFinishing);
        assertEquals("{\"type\":2,\"at\":19,\"who\":1}", Inspect.user(server, "ann@example.com").get("em").toString());

        // Reopening proves the screen reloads every saved choice, including the wheel position.
        SummaryEmail again = open(settings(home), home.getString(R.string.prefSummaryEmailTitle));
        assertTrue(((CheckBox) again.findViewById(R.id.summaryEmailEnableCheckbox)).isChecked());
        assertEquals(View.VISIBLE, again.findViewById(R.id.eachDayChecked).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.emailToCaregiverChecked).getVisibility());
        assertEquals(9, ((WheelView) again.findViewById(R.id.wheelAtTime)).getCurrentItem());
    }

    @Test
    public void k11_summaryEmailsAreLockedWithTheAppsNoticeWithoutASubscription() {
        HomeActivity home = logInAnnWithKids("Lea");
        becomeCaregiver(home);
        SummaryEmail email = open(settings(home), home.getString(R.string.prefSummaryEmailTitle));
        // Without a subscription the notice is shown, the enable box is disabled, and save is
        // hidden.
        assertEquals(View.VISIBLE, email.findViewById(R.id.summaryEmailPrenium).getVisibility());
        assertTrue(!email.findViewById(R.id.summaryEmailEnableCheckbox).isEnabled());
        assertEquals(View.GONE, email.findViewById(R.id.save_button).getVisibility());
    }

    @Test
    public void k12_turningPushNotificationsOnAndOffTellsTheServer() {
        HomeActivity home = logInAnnWithKids("Lea");
        Preferences notif = open(settings(home), home.getString(R.string.prefNotificationsScreenTitle));
        // The details preference stays disabled while notifications are off.
        assertTrue(!notif.findPreference("NotificationDetails").isEnabled());
        tapPreference(notif, withKeyOrTitle("Notifications"));
        // Waits for a token that is neither JSON null nor empty; turning notifications off later
        // clears it to an empty string.
        awaitServer(() -> !Inspect.user(server, "ann@example.com").get("notifToken").isJsonNull()
                && Inspect.user(server, "ann@example.com").get("notifToken").getAsString().length() > 0);
        assertTrue(notif.findPreference("NotificationDetails").isEnabled());

        tapPreference(notif, withKeyOrTitle("Notifications"));
        awaitServer(() -> Inspect.user(server, "ann@example.com").get("notifToken").getAsString().isEmpty());
        assertTrue(!notif.findPreference("NotificationDetails").isEnabled());
    }

    @Test
    public void k13_theCategoriesChosenForNotificationsAreSentAndListed() {
        HomeActivity home = logInAnnWithKids("Lea");
        Preferences notif = open(settings(home), home.getString(R.string.prefNotificationsScreenTitle));
        tapPreference(notif, withKeyOrTitle("Notifications"));
        awaitServer(() -> !Inspect.user(server, "ann@example.com").get("notifToken").isJsonNull());
        // The flags before the change, so the test only needs them to differ, not to match a fixed
        // value.
        String before = Inspect.user(server, "ann@example.com").get("notifFlags").getAsString();
        NotificationDetails details = open(notif, "NotificationDetails");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Toggles the first category in the multi-choice dialog; passing the row view lets the
        // list update its check state.
        dialog.getListView().performItemClick(dialog.getListView().getAdapter().getView(0, null, dialog.getListView()), 0, 0);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(details::isFinishing);
        // The changed flags reached the server before the details screen finished.
        assertTrue(!before.equals(Inspect.user(server, "ann@example.com").get("notifFlags").getAsString()));

        Preferences again = open(settings(home), home.getString(R.string.prefNotificationsScreenTitle));
        String summary = again.findPreference("NotificationDetails").getSummary().toString();
        // Reopened so the summary is rebuilt: it no longer starts with the first category's title
        // but with the second's, so the first one is now off.
        assertTrue(summary, !summary.startsWith(NotificationDetails.getTitleForNotification(0)));
        assertTrue(summary, summary.startsWith(NotificationDetails.getTitleForNotification(1)));
    }

    @Test
    public void a11_accountNamePhonePasswordAndEmailAreSentToTheServer() {
        HomeActivity home = logInAnnWithKids("Lea");
        Preferences account = open(settings(home), home.getString(R.string.prefAccountTitle));
        edit(account, "AccountName", "Annie");
        // The server keeps the name before the app's summary updates, which is checked next.
        awaitServer(() -> "Annie".equals(Inspect.userName(server, "ann@example.com")));
        edit(account, "AccountPhone", "555-0100");
        awaitServer(() -> "555-0100".equals(Inspect.user(server, "ann@example.com").get("phone").getAsString()));
        assertEquals("Annie", account.findPreference("AccountName").getSummary().toString());
        // The summary is set when the app has the server's answer, just after the server keeps the phone.
        waitFor(() -> "555-0100".equals(String.valueOf(account.findPreference("AccountPhone").getSummary())));
        // An empty name is refused with an error dialog and never sent, so the summary keeps the
        // old name.
        edit(account, "AccountName", "");
        assertEquals(home.getString(R.string.errorName), lastDialogMessage());
        assertEquals("Annie", account.findPreference("AccountName").getSummary().toString());

        edit(account, "AccountPassword", "newsecret");
        awaitServer(() -> "newsecret".equals(Inspect.user(server, "ann@example.com").get("password").getAsString()));
        edit(account, "AccountEmail", "annie@example.com");
        // The record is now found under the new email, still holding the new name.
        awaitServer(() -> "Annie".equals(Inspect.userName(server, "annie@example.com")));
        waitFor(() -> "annie@example.com".equals(String.valueOf(account.findPreference("AccountEmail").getSummary())));
        // The next request logs in with the new e-mail and password.
        edit(account, "AccountPhone", "555-0101");
        awaitServer(() -> "555-0101".equals(Inspect.user(server, "annie@example.com").get("phone").getAsString()));
    }
}
