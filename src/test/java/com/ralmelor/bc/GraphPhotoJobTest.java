/*
 * Drives the graph, growth chart and photo screens end to end under Robolectric. Each test creates
 * a new user with a kid through the shared steps, posts entries from Home and waits until the test
 * server holds them. It then opens the screen under test and checks either the achartengine series
 * that screen plots or the entries the server keeps. The chart helpers at the end read the single
 * series a graph screen plots and total it, so the assertions compare counts per day, week or
 * month.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.ui.GraphActivity;
import com.ralmelor.bc.ui.GrowthChartActivity;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.PhotoSlideShowLayout;
import com.ralmelor.bc.ui.SlideShowLayout;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.widgets.chart.MoreCategoriesPickerDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.server.Inspect;

/** Graphs, growth charts and photos (jobs F1-F3, G1-G4). */
public class GraphPhotoJobTest extends GraphShareSteps {

    @Test
    public void f1_graphsACategoryByDayWeekAndMonthZoomsAndPicksMoreCategories() {
        // Three diaper entries (category 400: two today, one 40 days ago) give the diaper graph
        // known counts. The other posts add categories the diaper graph must leave out.
        HomeActivity home = newUserWithKid(null);
        post(home, 400, null, R.id.DiaperWet);
        post(home, 400, null, R.id.DiaperBM);
        post(home, 400, daysAgo(40), R.id.DiaperWet);
        post(home, 300, null, 0);
        post(home, 2500, null, 0);
        post(home, 2700, null, 0);
        // The 200 entry needs a quantity, so it is chosen in the quantity dialog with ButtonSome
        // before saving.
        Activity solid = openPost(home, 200);
        click(solid, R.id.ButtonQuantity);
        ShadowDialog.getLatestDialog().findViewById(R.id.ButtonSome).performClick();
        click(solid, R.id.ButtonSave);
        // Seven posts in all; the graph is opened only after every one of them is on the server
        // and the synchronizer is idle.
        awaitEntries(7);

        tapMenu(home, R.id.menuGraphs);
        GraphActivity graph = next(home);
        // Clicking the view with id 400 selects the diaper graph, as the following counts of
        // exactly the three diaper entries confirm.
        click(graph, 400);
        XYSeries byDay = chart(graph);
        // Series items run one per day back from today: item 0 holds today's two diapers and item
        // 40 the older one. A total of 3 shows no other category leaked in.
        assertEquals(2, byDay.getY(0), 0);
        assertEquals(1, byDay.getY(40), 0);
        assertEquals(3, sum(byDay), 0);

        click(graph, R.id.graphTypeButton);
        tapPopupItem(BCUtils.getLabel(R.string.byWeek));
        XYSeries byWeek = chart(graph);
        // By week, item 0 still holds today's two diapers; the older one falls in some earlier
        // week, so only the total is checked.
        assertEquals(2, byWeek.getY(0), 0);
        assertEquals(3, sum(byWeek), 0);
        click(graph, R.id.graphTypeButton);
        tapPopupItem(BCUtils.getLabel(R.string.byMonth));
        XYSeries byMonth = chart(graph);
        assertEquals(2, byMonth.getY(0), 0);
        // Depending on today's date, 40 days back lands either one or two months before the
        // current month, so those two items are summed.
        assertEquals(1, byMonth.getY(1) + byMonth.getY(2), 0);

        // The renderer's x minimum is negative, so its negation is the span shown. Zooming out
        // doubles it, and the series then holds 2 × shown × 9 + 10 points; for shown = 6 that is
        // 12 and 118.
        int shown = (int) -chartView(graph).getRenderer().getXAxisMin();
        click(graph, R.id.zoomout);
        assertEquals(2 * shown, (int) -chartView(graph).getRenderer().getXAxisMin());
        assertEquals(2 * shown * 9 + 10, chart(graph).getItemCount());

        LinearLayout buttons = graph.findViewById(R.id.buttonLayout);
        // The last child of the button row opens MoreCategoriesPickerDialog; performClick returns
        // true only when a click listener ran.
        assertTrue(buttons.getChildAt(buttons.getChildCount() - 1).performClick());
        idle();
        Dialog more = ShadowDialog.getLatestDialog();
        assertTrue(more instanceof MoreCategoriesPickerDialog);
        // The picker's list is the first child of the dialog's content view, and its first offered
        // category is 200.
        ListView list = (ListView) ((ViewGroup) more.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Integer.valueOf(200), list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        idle();
        // After picking 200, the chart plots only the single solid entry posted today.
        assertEquals(1, chart(graph).getY(0), 0);
        assertEquals(1, sum(chart(graph)), 0);
    }

    @Test
    public void f2_sleepComparisonLinksToTheStudyOrToTheKidsComparison() {
        HomeActivity home = newUserWithKid(null);
        tapMenu(home, R.id.menuGraphs);
        GraphActivity graph = next(home);
        // While the study address is not a caregiver, the Compare item first shows a dialog, and
        // its positive button opens the study page.
        click(graph, R.id.ButtonAction);
        tapPopupItem("Compare (NYU Study)");
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://www.tracker.example/nyu_study", shadowOf(graph).getNextStartedActivity().getDataString());

        // Goes through kid settings and the caregiver list to invite the study address as a
        // caregiver of the active kid.
        click(home, R.id.childImage);
        Activity kidSettings = next(home);
        click(kidSettings, R.id.CaregiverSetId);
        Activity caregivers = next(kidSettings);
        click(caregivers, R.id.ButtonAddNew);
        Activity invite = next(caregivers);
        type(invite, R.id.EmailId, "babysleepstudy@cns.nyu.edu");
        click(invite, R.id.ButtonSave);
        // Waits for the invite screen to finish before the menu is tapped again, so the new
        // caregiver is taken into account.
        waitFor(invite::isFinishing);
        click(graph, R.id.ButtonAction);
        tapPopupItem("Compare (NYU Study)");
        // With the study as caregiver, no dialog appears and the item starts a VIEW intent for the
        // comparison page, carrying the active kid's id.
        Intent compare = shadowOf(graph).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, compare.getAction());
        assertEquals("https://www.tracker.example/nyu_compare?kid=" + BCKid.getActiveKid().kidId, compare.getDataString());
    }

    @Test
    public void f3_growthChartPlotsTheMeasurementsAddedFromItAgainstThePercentileCurves() {
        // A birthday 180 days ago makes today's measurement land near x = 180 on the age axis.
        Calendar birthday = daysAgo(180);
        HomeActivity home = newUserWithKid(birthday);
        tapMenu(home, R.id.menuGrowthChart);
        GrowthChartActivity growth = next(home);
        GraphicalView chart = (GraphicalView) ((LinearLayout) growth.findViewById(R.id.chart)).getChildAt(0);
        // Series 0 holds the kid's own measurements and starts empty; series 1 to 5 are the
        // percentile curves.
        XYSeries[] series = chart.getDataset().getSeries();
        assertEquals(0, series[0].getItemCount());

        click(growth, R.id.ButtonAdd);
        Activity weight = next(growth);
        // Saving the weight screen unchanged posts its default weight.
        click(weight, R.id.ButtonSave);
        awaitEntries(1);
        // The chart updates asynchronously, so the test waits until the new point shows up in
        // series 0.
        waitFor(() -> series[0].getItemCount() == 1);
        // The server keeps the weight in ounces under "p", and the chart plots pounds: oz / 16, so
        // 120 oz appears as 7.5.
        double oz = Double.parseDouble(Inspect.entries(server, KID).get(0).get("p").getAsString());
        assertEquals(180, series[0].getX(0), 1);
        assertEquals(oz / 16, series[0].getY(0), 0.01);
        // At the first age point, each curve must lie strictly below the next.
        for (int p = 1; p < 5; p++)
            assertTrue("percentile curves in order", series[p].getY(0) < series[p + 1].getY(0));
        // Series 3's last index is used for series 2 and 4 as well, so all three curves must have
        // the same length. The default weight must fall between curves 2 and 4.
        int last = series[3].getItemCount() - 1;
        assertTrue(series[2].getY(last) < oz / 16 && oz / 16 < series[4].getY(last));

        // Before zooming, the curves stop short of day 250; after zooming out they reach at least
        // day 700.
        assertTrue(series[1].getX(series[1].getItemCount() - 1) < 250);
        click(growth, R.id.zoomout);
        assertTrue(series[1].getX(series[1].getItemCount() - 1) >= 700);
        // The list button opens the growth entries, and its first row is the weight just saved
        // (category 1700) with the server's text.
        click(growth, R.id.ButtonList);
        Activity list = next(growth);
        BCStatus listed = (BCStatus) ((ListView) list.findViewById(R.id.ListView)).getAdapter().getItem(0);
        assertEquals(1700, listed.category);
        assertEquals(Inspect.entries(server, KID).get(0).get("Txt").getAsString(), listed.text);
    }

    @Test
    public void g1_browsesTheKidsPhotosBySwiping() {
        HomeActivity home = newUserWithKid(null);
        // Two photos posted from Home; category 1000 entries open the photo slideshow.
        postPhoto(home, "Beach");
        postPhoto(home, "Park");
        awaitEntries(2);
        PhotoSlideShowLayout show = openEntry(home, 1000);
        ViewPager pager = show.findViewById(R.id.photoSlideShow);
        String first = text(show, R.id.photoText);
        // The page order of the two photos is not fixed, so the titles seen before and after the
        // swipe are compared as a set.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        idle();
        assertEquals(new HashSet<>(Arrays.asList("Beach", "Park")), new HashSet<>(Arrays.asList(first, text(show, R.id.photoText))));
        assertTrue(text(show, R.id.photoSubtext).endsWith("of 2)"));
        // The image loads asynchronously; the test waits until the first page's ImageView has a
        // drawable.
        waitFor(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null);
    }

    @Test
    public void g2_renamesAPhotoAndChangesItsDate() {
        HomeActivity home = newUserWithKid(null);
        postPhoto(home, "Beach");
        awaitEntries(1);
        PhotoSlideShowLayout show = openEntry(home, 1000);
        click(show, R.id.share);
        tapPopupItem(BCUtils.getLabel(R.string.changeTitle));
        // The rename dialog's text field is found by type anywhere in its decor view rather than
        // by id.
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(rename.getWindow().getDecorView(), v -> v instanceof EditText)).setText("Beach day");
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Beach day", text(show, R.id.photoText));
        // The screen shows the new title at once, while the server copy changes only after sync,
        // hence the wait.
        awaitServer(() -> "Beach day".equals(Inspect.entries(server, KID).get(0).get("Txt").getAsString()));

        click(show, R.id.share);
        tapPopupItem(BCUtils.getLabel(R.string.changeDate));
        // The server stores the entry's day under "Pdt" as the day stamp of the picked date.
        setDateInDialog(daysAgo(3).getTime());
        long day = BCDateUtils.getDayTimeStampFromDate(daysAgo(3).getTime());
        awaitEntries(1);
        JsonObject moved = Inspect.entries(server, KID).get(0);
        // Changing the date must keep the title and the photo attached to the same entry.
        assertEquals(day, moved.get("Pdt").getAsLong());
        assertEquals("Beach day", moved.get("Txt").getAsString());
        assertTrue(moved.has("Photo"));
    }

    @Test
    public void g3_deletesAPhoto() {
        HomeActivity home = newUserWithKid(null);
        postPhoto(home, "Beach");
        postPhoto(home, "Park");
        awaitEntries(2);
        PhotoSlideShowLayout show = openEntry(home, 1000);
        // Whichever photo the slideshow shows first is the one deleted; the other must remain on
        // the server and on screen.
        String deleted = text(show, R.id.photoText);
        click(show, R.id.share);
        tapPopupItem(BCUtils.getLabel(R.string.Delete));
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        awaitEntries(1);
        String kept = deleted.equals("Beach") ? "Park" : "Beach";
        assertEquals(kept, Inspect.entries(server, KID).get(0).get("Txt").getAsString());
        assertEquals(kept, text(show, R.id.photoText));
        // With one photo left, the position subtext reads "(1 of 1)".
        assertTrue(text(show, R.id.photoSubtext).endsWith("(1 of 1)"));
    }

    @Test
    public void g4_viewsADiaryEntrysPhoto() {
        HomeActivity home = newUserWithKid(null);
        // A diary entry (category 2600) with a gallery picture, a title and notes.
        postDiaryWithPhoto(home);
        awaitEntries(1);
        assertTrue(Inspect.entries(server, KID).get(0).has("Photo"));

        Activity opened = openEntry(home, 2600);
        // The photo view becomes visible only once the picture has loaded, so the test waits for
        // it before tapping.
        waitFor(() -> opened.findViewById(R.id.photo).getVisibility() == View.VISIBLE);
        click(opened, R.id.photo);
        SlideShowLayout slide = next(opened);
        // The full-size screen shows the diary title as its title and the notes as its text.
        assertEquals("First steps", slide.getTitle().toString());
        assertEquals("Three steps to the sofa", text(slide, R.id.Text));
        waitFor(() -> ((ImageView) slide.findViewById(R.id.image)).getDrawable() != null);
    }

    /**
     * The chart is the first child of the R.id.chart container, which the graph screen fills with
     * a GraphicalView.
     */
    static GraphicalView chartView(GraphActivity graph) {
        return (GraphicalView) ((LinearLayout) graph.findViewById(R.id.chart)).getChildAt(0);
    }

    /**
     * Asserts that exactly one series is plotted, so a test cannot pass with extra categories on
     * the chart.
     */
    static XYSeries chart(GraphActivity graph) {
        XYSeries[] series = chartView(graph).getDataset().getSeries();
        assertEquals(1, series.length);
        return series[0];
    }

    /**
     * Adds every y value, i.e. all entries counted across the series' buckets.
     */
    static double sum(XYSeries s) {
        double total = 0;
        for (int i = 0; i < s.getItemCount(); i++)
            total += s.getY(i);
        return total;
    }
}
