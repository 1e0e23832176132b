/*
 * Drives Home, the entry lists, the summaries and the timeline end to end under Robolectric
 * against the server. Each test first seeds the server through ann(). ann() creates the user and
 * the kid, and can post entries as if from another device of the same user. The test then logs in,
 * taps through the screens and reads back texts, list rows and chart series. kidId and the static
 * nextLocalId counter are the shared state: ann() sets the first, and postFromOtherDevice()
 * advances the second. The static helpers flatten list rows, filter texts by prefix, read the
 * chart's series, find legend entries and count queued summary refreshes.
 */
package com.ralmelor.bc;

import static com.ralmelor.bc.ViewJobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.ListActivity;
import com.ralmelor.bc.ui.SummaryActivity;
import com.ralmelor.bc.ui.SummaryPanel;
import com.ralmelor.bc.ui.TimeLineActivity;
import com.ralmelor.bc.ui.post.PostDiaperLayout;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.server.Inspect;

/** Jobs E1-E5 and E10: Home, the entry lists, the summaries and the timeline. */
public class HomeListJobTest extends JobTestBase {
    /**
     * Static, so it is shared by every test in the class and never reset; each posted entry gets a
     * distinct lId counting up from 1, even across tests.
     */
    private static long nextLocalId = 1;
    /**
     * Set by ann() to the id the server returned for Lea and passed on to postFromOtherDevice; it
     * stays 0 until ann() runs.
     */
    long kidId;

    /** Ann and her kid Lea exist on the server; entries are posted by Ann's other device. */
    void ann(Object[]... entriesFromOtherDevice) throws Exception {
        // The account is created first because addKid needs its id u as the parent.
        long u = server.addUser("ann@example.com", "secret", "Ann", false);
        kidId = server.addKid("Lea", u);
        // With no arguments ann() only creates the account and the kid, so Home starts with no
        // entries, as in e1.
        if (entriesFromOtherDevice.length > 0)
            postFromOtherDevice("ann@example.com", "secret", kidId, entriesFromOtherDevice);
    }

    /** Another device of the user posts entries: {category, text, day stamp, HHMM[, duration]} each. */
    void postFromOtherDevice(String email, String password, long kidId, Object[]... entries) throws Exception {
        // The JSON array is built by hand. The comma goes before every element but the first,
        // because l is longer than the opening bracket only once one element has been written.
        StringBuilder l = new StringBuilder("[");
        for (Object[] e : entries) {
            // Ptm and Utm both take the HHMM value e[3], and the d field is written only when a
            // fifth element, the duration, is given. For example, {500, "nap", day, 1300, 60}
            // becomes
            // {"Kid":k,"Cat":500,"Txt":"nap","Pdt":day,"Ptm":1300,"Utm":1300,"d":60,"lId":n,"isst":true}.
            l.append(l.length() > 1 ? "," : "").append("{\"Kid\":").append(kidId).append(",\"Cat\":").append(e[0])
                    .append(",\"Txt\":\"").append(e[1]).append("\",\"Pdt\":").append(e[2])
                    .append(",\"Ptm\":").append(e[3]).append(",\"Utm\":").append(e[3])
                    .append(e.length > 4 ? ",\"d\":" + e[4] : "").append(",\"lId\":").append(nextLocalId++).append(",\"isst\":true}");
        }
        // The whole batch goes in one request as a URL-encoded form with the kid id, tsn=0 and the
        // array as l; URLEncoder escapes the JSON's braces, quotes and commas.
        fromOtherDevice(email, password, "CmdPostA?cmd=StatusMPost",
                "Kid=" + kidId + "&tsn=0&l=" + URLEncoder.encode(l.append("]").toString(), "UTF-8"));
    }

    /**
     * Flattens the texts of every row, row by row, into one list, so a test can check for a text
     * wherever it appears.
     */
    static List<String> all(ListView list) {
        List<String> out = new ArrayList<>();
        for (List<String> row : rows(list))
            out.addAll(row);
        return out;
    }

    @Test
    public void e1_homeShowsTheCategoryButtonsTheRecentEntriesAndTheSummary() throws Exception {
        // There are no entries yet, so the entry saved below is the only one on the server and the
        // first in the recent list.
        ann();
        HomeActivity home = logIn("ann@example.com", "secret");
        // Category 400 opens the diaper screen. Saving it untouched keeps whatever text the screen
        // prefilled, so that text is read back from the server rather than written out here.
        Activity post = openPost(home, 400);
        assertTrue(post instanceof PostDiaperLayout);
        click(post, R.id.ButtonSave);
        // Polls until the one entry is on the server, so the text read next exists.
        awaitServer(() -> Inspect.entries(server, "Lea").size() == 1);
        String text = Inspect.entries(server, "Lea").get(0).get("Txt").getAsString();

        TabHost tabs = home.findViewById(R.id.tabhost);
        // Tab 0, current after login, must show the new entry's text first.
        assertEquals(text, texts(tabs.getCurrentView()).get(0));
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        idle();
        List<String> summary = texts(tabs.getCurrentView());
        // The diaper summary label, with its three placeholders filled with 1, 0 and 0, is the
        // line the one saved diaper must produce.
        assertTrue(summary.toString(), summary.contains(BCUtils.getLabel(R.string.DiaperSummary).replace("%1", "1")
                .replace("%2", "0").replace("%3", "0")));

        // Two list changes in a row must leave just one summary refresh queued on the main looper,
        // not two.
        home.onListChangedInternal();
        home.onListChangedInternal();
        assertEquals("refreshes waiting", 1, pendingSummaryRefreshes());
        // Removing Home's decor view from the window manager must take the waiting refresh off the
        // queue, leaving 0.
        home.getWindowManager().removeViewImmediate(home.getWindow().getDecorView());
        assertEquals("refreshes waiting once Home's window is gone", 0, pendingSummaryRefreshes());
    }

    /** The summary panel's refreshes waiting in the main thread's queue. */
    static int pendingSummaryRefreshes() {
        // Walks the main looper's pending messages as a linked list through the fields mMessages
        // and next, read by reflection; an empty queue gives 0.
        int n = 0;
        // A message counts only when its callback Runnable is a class nested in SummaryPanel;
        // messages without a callback, and runnables from other classes, are skipped.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
            if (m.getCallback() != null && m.getCallback().getClass().getEnclosingClass() == SummaryPanel.class)
                n++;
        return n;
    }

    @Test
    public void e2_tappingTheCurrentTabOpensTheFullListOrTheSummary() throws Exception {
        // One note of category 1100 is posted today at HHMM 1, so the full list has a row to find.
        ann(new Object[] {1100, "Lea says hello", daysAgo(0), 1});
        HomeActivity home = logIn("ann@example.com", "secret");
        TabHost tabs = home.findViewById(R.id.tabhost);
        // Tapping tab 0 while it is already current opens the full list rather than just staying
        // on the tab.
        tabs.getTabWidget().getChildTabViewAt(0).performClick();
        ListActivity list = next(home);
        assertTrue(all(list.findViewById(R.id.ListView)).contains("Lea says hello"));

        // Tab 1 is not current yet, so the first tap only switches to it and starts nothing. The
        // second tap, on the now current tab, starts SummaryActivity.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        assertEquals(1, tabs.getCurrentTab());
        assertNull(shadowOf(home).getNextStartedActivity());
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        assertEquals(SummaryActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void e3_theFullListGoesMonthByMonthWithTheArrowsThePickerAndOlderMonths() throws Exception {
        // One note is posted in each of this month, last month, two months ago and five months
        // ago; the past months' notes sit at HHMM 1000.
        ann(new Object[] {1100, "Note of this month", daysAgo(0), 1}, new Object[] {1100, "Note of last month", monthsAgo(1), 1000},
                new Object[] {1100, "Note of two months ago", monthsAgo(2), 1000}, new Object[] {1100, "Note of five months ago", monthsAgo(5), 1000});
        HomeActivity home = logIn("ann@example.com", "secret");
        tapMenu(home, R.id.menuList);
        // The list menu asks in a dialog which entries to list; the all filter is picked here.
        tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), BCUtils.getLabel(R.string.labelsAllFilter));
        ListActivity list = opened(home);
        ListView lv = list.findViewById(R.id.ListView);
        TextView month = list.findViewById(R.id.ButtonDate);
        // The list opens on the current month, and its right arrow is gone because there is no
        // later month to move to.
        assertEquals(BCDateUtils.formatMonth(new Date()), month.getText().toString());
        assertTrue(all(lv).contains("Note of this month"));
        assertEquals(View.GONE, list.findViewById(R.id.ButtonDateRight).getVisibility());

        // The left arrow steps back one month: the label becomes last month's, only that month's
        // note is listed, and the right arrow comes back.
        click(list, R.id.ButtonDateLeft);
        assertEquals(BCDateUtils.formatMonth(monthStart(1)), month.getText().toString());
        assertTrue(all(lv).contains("Note of last month"));
        assertFalse(all(lv).contains("Note of this month"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.ButtonDateRight).getVisibility());

        // Tapping the previous row loads older entries into the same list, which brings in the
        // note from two months ago.
        tapRow(lv, BCUtils.getLabel(R.string.entryListPrevious));
        assertTrue(all(lv).contains("Note of two months ago"));

        Date five = monthStart(5);
        // Jumps straight to five months back with the date button's picker. Date.getYear counts
        // from 1900, hence the + 1900, and the month passes as Date's zero-based value. Among
        // texts starting with Note, only that month's note is then listed.
        pickDate(list, R.id.ButtonDate, five.getYear() + 1900, five.getMonth(), 1);
        assertEquals(BCDateUtils.formatMonth(five), month.getText().toString());
        assertEquals(Arrays.asList("Note of five months ago"), filter(all(lv), "Note"));
    }

    @Test
    public void e4_theListOfOneCategoryPagesWithMoreAndAddsAnEntry() throws Exception {
        // Twenty-five diapers of code 403 are posted, one per day from 1 to 25 days ago at HHMM
        // 800, which is more than the first page shows.
        Object[][] diapers = new Object[25][];
        for (int i = 0; i < 25; i++)
            diapers[i] = new Object[] {403, "Diaper " + i, daysAgo(i + 1), 800};
        ann(diapers);
        HomeActivity home = logIn("ann@example.com", "secret");
        tapMenu(home, R.id.menuList);
        // Picking the label of category 400 lists these code 403 entries, since all 25 end up
        // under it.
        tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), BCStatus.getCategoryLabel(400));
        ListActivity list = opened(home);
        ListView lv = list.findViewById(R.id.ListView);
        // The first page holds 21 of the 25; the More row loads the remaining 4 and then no longer
        // shows.
        assertEquals(21, filter(all(lv), "Diaper ").size());
        tapRow(lv, BCUtils.getLabel(R.string.entryListMore));
        assertEquals(25, filter(all(lv), "Diaper ").size());
        assertFalse(all(lv).contains(BCUtils.getLabel(R.string.entryListMore)));

        // Add new, tapped from the list, opens the diaper screen directly. After saving, the
        // server holds 26 entries, and its entry at index 25 must be the first text of the list's
        // first row.
        click(list, R.id.ButtonAddNew);
        Activity post = next(list);
        assertTrue(post instanceof PostDiaperLayout);
        click(post, R.id.ButtonSave);
        awaitServer(() -> Inspect.entries(server, "Lea").size() == 26);
        String added = Inspect.entries(server, "Lea").get(25).get("Txt").getAsString();
        assertEquals(added, rows(lv).get(0).get(0));
    }

    @Test
    public void e4_theListOfDoctorVisitsShowsOnlyTheVisits() throws Exception {
        // Two visits of code 2000, one three months ago and one two days ago, plus one diaper that
        // must not show.
        ann(new Object[] {2000, "Check-up at two months", monthsAgo(3), 900}, new Object[] {403, "Wet diaper", daysAgo(1), 900},
                new Object[] {2000, "Check-up at six months", daysAgo(2), 900});
        HomeActivity home = logIn("ann@example.com", "secret");
        tapMenu(home, R.id.menuList);
        tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), BCStatus.getCategoryLabel(2000));
        ListActivity list = opened(home);
        ListView lv = list.findViewById(R.id.ListView);
        // The category list is not held to one month: both visits show, with the newer one, from
        // two days ago, first.
        assertEquals(Arrays.asList("Check-up at six months", "Check-up at two months"), filter(all(lv), "Check-up"));
        assertFalse(all(lv).contains("Wet diaper"));
    }

    @Test
    public void e5_theSummaryShowsTodayAndOverall() throws Exception {
        // Diapers of code 401 today and 403 yesterday, both at HHMM 0, plus one of code 402 two
        // months ago.
        ann(new Object[] {401, "BM diaper", daysAgo(0), 0}, new Object[] {403, "Wet diaper", daysAgo(1), 0},
                new Object[] {402, "Full diaper", monthsAgo(2), 1200});
        HomeActivity home = logIn("ann@example.com", "secret");
        TabHost tabs = home.findViewById(R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        idle();
        ((ViewGroup) tabs.getCurrentView()).getChildAt(0).performClick();
        SummaryActivity summary = next(home);
        TabHost stabs = summary.findViewById(R.id.tabhost);
        List<String> today = texts(stabs.getCurrentView());
        String diaperSummary = BCUtils.getLabel(R.string.DiaperSummary);
        // The first summary tab must hold two diaper lines, with the placeholders filled 1, 1, 0
        // and 1, 0, 1.
        assertTrue(today.toString(), today.contains(diaperSummary.replace("%1", "1").replace("%2", "1").replace("%3", "0")));
        assertTrue(today.toString(), today.contains(diaperSummary.replace("%1", "1").replace("%2", "0").replace("%3", "1")));

        stabs.getTabWidget().getChildTabViewAt(1).performClick();
        idle();
        List<String> overall = texts(stabs.getCurrentView());
        // The overall tab counts 3 diapers, and 2 under each of the BM and Wet labels, so one of
        // the three entries counts under both.
        assertTrue(overall.toString(), overall.contains("3"));
        assertTrue(overall.toString(), overall.contains("2 " + BCUtils.getLabel(R.string.BM_overall) + ", 2 " + BCUtils.getLabel(R.string.Wet_overall)));
    }

    @Test
    public void e10_theTimelineShowsTheLast90DaysAndTheLegendHidesACategory() throws Exception {
        // A sleep of code 500 yesterday at 13:00 lasting 60, a diaper today at HHMM 1, and a
        // diaper 95 days ago, outside the 90 days the timeline covers.
        ann(new Object[] {500, "Lea slept", daysAgo(1), 1300, 60}, new Object[] {403, "Wet diaper", daysAgo(0), 1},
                new Object[] {403, "Too old", daysAgo(95), 900});
        HomeActivity home = logIn("ann@example.com", "secret");
        tapMenu(home, R.id.menuTimeline);
        TimeLineActivity timeline = opened(home);
        // The sleep entry is charted as series 502 with 12 points and the diapers as series 403
        // with 3 points; no other series shows.
        assertEquals("[502 x12, 403 x3]", series(timeline));
        String sleep = BCStatus.getCategoryLabel(500);
        View sleepLegend = legend(timeline, sleep);
        // Tapping the sleep legend hides its series and switches its swatch, the legend's first
        // child, to the empty_legend drawable. Tapping it again brings the series back.
        sleepLegend.performClick();
        idle();
        assertEquals("[403 x3]", series(timeline));
        View swatch = ((ViewGroup) legend(timeline, sleep)).getChildAt(0);
        assertEquals(R.drawable.empty_legend, shadowOf(swatch.getBackground()).getCreatedFromResId());
        legend(timeline, sleep).performClick();
        idle();
        assertEquals("[502 x12, 403 x3]", series(timeline));
    }

    static String series(TimeLineActivity t) {
        // The chart is the GraphicalView held as the first child of imageTimeLine. Each series is
        // written as its title, a space, x and its point count, joined by List.toString, e.g. [502
        // x12, 403 x3].
        GraphicalView chart = (GraphicalView) ((ViewGroup) t.findViewById(R.id.imageTimeLine)).getChildAt(0);
        List<String> out = new ArrayList<>();
        for (XYSeries s : chart.getDataset().getSeries())
            out.add(s.getTitle() + " x" + s.getItemCount());
        return out.toString();
    }

    static View legend(TimeLineActivity t, String label) {
        // Looks in legendLine1 and then legendLine2 for the first child whose texts include the
        // label, and fails with an AssertionError when neither line has one.
        for (int id : new int[] {R.id.legendLine1, R.id.legendLine2}) {
            ViewGroup line = t.findViewById(id);
            for (int i = 0; i < line.getChildCount(); i++)
                if (texts(line.getChildAt(i)).contains(label))
                    return line.getChildAt(i);
        }
        throw new AssertionError("no legend " + label);
    }

    static List<String> filter(List<String> texts, String prefix) {
        // Keeps the texts that start with prefix, in their order; filter([Note a, Diaper 1, Note
        // b], "Note") gives [Note a, Note b].
        List<String> out = new ArrayList<>();
        for (String s : texts)
            if (s.startsWith(prefix))
                out.add(s);
        return out;
    }

    static Date monthStart(int monthsAgo) {
        Calendar c = Calendar.getInstance();
        // Moves to day 1 of this month before subtracting, so the result is the first of the month
        // that many months back, at the current time of day; on 31 May, monthStart(3) gives 1
        // February.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -monthsAgo);
        return c.getTime();
    }
}
