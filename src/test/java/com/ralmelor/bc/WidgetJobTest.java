/*
 * Places widgets through Robolectric's shadow AppWidgetManager, configures them on the
 * WidgetConfigure screens and taps the views they draw. place binds a widget id to the receiver
 * for a size and builds the configure screen with that id; after save, widget(id) returns the view
 * the app produced for it. A tap starts WidgetActivity on the application, which is built from the
 * caught intent, and the screen it then opens is returned. Each test picks its own widget ids, and
 * they must differ within a test.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.post.PostDiaperLayout;
import com.ralmelor.bc.widget.PopUpActivity;
import com.ralmelor.bc.widget.WidgetActivity;
import com.ralmelor.bc.widget.WidgetConfigure;
import com.ralmelor.bc.widget.type1x2.WidgetConfigure1x2;
import com.ralmelor.bc.widget.type1x3.WidgetConfigure1x3;
import com.ralmelor.bc.widget.type1x4.WidgetConfigure1x4;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.server.Inspect;

/** Home-screen widgets (jobs J1-J4), placed through the widget host of Robolectric. */
public class WidgetJobTest extends JobTestBase {

    /** Places a widget of the receiver's size as the launcher would, and returns the configure screen for it. */
    private static WidgetConfigure place(int id, Class<?> receiver, Class<? extends WidgetConfigure> configure) {
        // The id is bound to the size's receiver, and the configure screen gets it as the
        // appwidget id extra, as a launcher would send it.
        shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(id, new ComponentName(app(), receiver));
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return Robolectric.buildActivity(configure, intent).setup().get();
    }

    private static View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
    }

    private static int imageOf(View widget, int viewId) {
        // Returns the resource id the ImageView's drawable was created from, so it can be compared
        // with BCStatus.getDrawableId.
        return shadowOf(((ImageView) widget.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    /** Picks a kid in step 1 of the configure screen (shown when the user has several kids). */
    private static void pickKid(WidgetConfigure c, String name) {
        ListView kids = c.findViewById(R.id.widget_list_kids_view);
        // The null check covers a kid list that has no adapter, which is the case when step 1 is
        // not shown, and then nothing is clicked.
        for (int i = 0; kids.getAdapter() != null && i < kids.getAdapter().getCount(); i++) {
            View row = kids.getAdapter().getView(i, null, kids);
            if (name.equals(((TextView) row.findViewById(R.id.kidListItemTitle)).getText().toString()))
                kids.performItemClick(row, i, i);
        }
        idle();
    }

    private static int category(ListView list, int row) {
        // The adapter's items are Integer categories that can be negative. Only the absolute value
        // is compared as the category.
        return Math.abs((Integer) list.getAdapter().getItem(row));
    }

    /** Drags a row of a TouchListView by its grabber onto another row. */
    static void drag(ListView list, int from, int to) {
        idle();
        // Children are indexed from the first visible row, so positions are shifted by
        // getFirstVisiblePosition. The grabber's rect is moved into list coordinates so that the
        // down event lands on it.
        View grabber = list.getChildAt(from - list.getFirstVisiblePosition()).findViewById(R.id.grabber);
        Rect r = new Rect();
        grabber.getDrawingRect(r);
        list.offsetDescendantRectToMyCoords(grabber, r);
        View target = list.getChildAt(to - list.getFirstVisiblePosition());
        // The move and up events go to the vertical center of the target row at the grabber's x.
        // All three events share one timestamp.
        float y = (target.getTop() + target.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, r.centerX(), y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, r.centerX(), y, 0));
        idle();
    }

    /** Taps a view of a placed widget; returns the activity that the widget's trampoline starts. */
    private static <T extends Activity> T tap(int widgetId, int viewId) {
        click(widget(widgetId).findViewById(viewId));
        // The widget's click starts WidgetActivity on the application context, and that intent is
        // checked and then built by hand.
        Intent trampoline = shadowOf(app()).getNextStartedActivity();
        assertEquals(WidgetActivity.class.getName(), trampoline.getComponent().getClassName());
        WidgetActivity w = Robolectric.buildActivity(WidgetActivity.class, trampoline).setup().get();
        return next(w);
    }

    /** Places a 1x2 widget for the kid with the category as its only checked one. */
    private int place1x2(int id, String kid, int category) {
        WidgetConfigure c = place(id, com.ralmelor.bc.widget.type1x2.BCWidgetIntentReceiver.class, WidgetConfigure1x2.class);
        pickKid(c, kid);
        ListView list = c.findViewById(R.id.widget_list_category_view);
        // The first two rows are clicked before the wanted category is checked, so that category
        // ends as the only checked one.
        clickCheck(list, 0);
        clickCheck(list, 1);
        checkCategory(list, category);
        click(c, R.id.save_button);
        return id;
    }

    @Test
    public void j1_addA1x2A1x3AndA1x4WidgetForAPickedKidWithPickedAndOrderedCategories() {
        logInAnnWithKids("Lea", "Tom");
        Class<?>[][] sizes = {
                { com.ralmelor.bc.widget.type1x2.BCWidgetIntentReceiver.class, WidgetConfigure1x2.class },
                { com.ralmelor.bc.widget.type1x3.BCWidgetIntentReceiver.class, WidgetConfigure1x3.class },
                { com.ralmelor.bc.widget.type1x4.BCWidgetIntentReceiver.class, WidgetConfigure1x4.class } };
        for (int n = 2; n <= 4; n++) {
            @SuppressWarnings("unchecked")
            WidgetConfigure c = place(10 + n, sizes[n - 2][0], (Class<? extends WidgetConfigure>) sizes[n - 2][1]);
            pickKid(c, "Tom");
            ListView list = c.findViewById(R.id.widget_list_category_view);
            // Records the categories of rows 0 to n as shown before any change.
            int[] shown = new int[n + 1];
            for (int i = 0; i <= n; i++)
                shown[i] = category(list, i);
            // Row 0 and row n are clicked, and row n is dragged to the top. The widget then shows
            // shown[n] first and shown[1] to shown[n-1] after it. For n = 2 the buttons are
            // shown[2] and shown[1], and row 0's category is gone.
            clickCheck(list, 0);
            clickCheck(list, n);
            drag(list, n, 0);
            click(c, R.id.save_button);

            assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
            assertEquals(10 + n, shadowOf(c).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
            View w = widget(10 + n);
            assertEquals("Tom", ((TextView) w.findViewById(R.id.widgetChildName)).getText().toString());
            assertEquals(BCStatus.getDrawableId(shown[n]), imageOf(w, R.id.widgetAction1));
            for (int b = 2; b <= n; b++)
                assertEquals(BCStatus.getDrawableId(shown[b - 1]), imageOf(w, new int[] { 0, 0, R.id.widgetAction2, R.id.widgetAction3, R.id.widgetAction4 }[b]));
        }
    }

    @Test
    public void j2_tappingAWidgetButtonOpensThatCategorysPostScreenForThatKid() {
        logInAnnWithKids("Lea", "Tom");
        int id = place1x2(21, "Tom", 400);
        // Before the tap, the active kid is still the first kid. The widget tap switches it to the
        // kid the widget was configured for.
        assertEquals("Lea", BCKid.getActiveKid().name);

        Activity post = tap(id, R.id.widgetAction1);
        assertTrue(post instanceof PostDiaperLayout);
        assertEquals("Tom", BCKid.getActiveKid().name);
        assertEquals("Tom", ((TextView) post.findViewById(R.id.ButtonKids)).getText().toString());
    }

    @Test
    public void j2_aWidgetButtonOfACategoryTheWidgetCannotOpenShowsThePopup() {
        logInAnnWithKids("Lea");
        int id = place1x2(22, "Lea", 2900);

        // Category 2900 leads the tap to PopUpActivity, whose text carries the category negated.
        PopUpActivity popup = tap(id, R.id.widgetAction1);
        assertEquals("Internal Error (-2900)", ((TextView) popup.findViewById(R.id.mytxt)).getText().toString());
    }

    @Test
    public void j3_tappingTheWidgetPhotoOpensTheAppOnThatKid() throws Exception {
        long ann = annWithKids("Lea");
        // The second kid's photo is uploaded through the web service before the app logs in. The
        // widget then shows the photo and hides widgetFrameButton1.
        uploadKidPhoto(server.addKid("Tom", ann));
        logInFromStart("ann@example.com", "secret");
        int id = place1x2(31, "Tom", 400);
        View w = widget(id);
        assertEquals(View.VISIBLE, w.findViewById(R.id.childPhoto).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.widgetFrameButton1).getVisibility());

        Activity opened = tap(id, R.id.childPhoto);
        assertTrue(opened instanceof HomeActivity);
        assertEquals("Tom", ((TextView) opened.findViewById(R.id.childName)).getText().toString());
    }

    @Test
    public void j4_aPlacedWidgetShowsTheTimeSinceTheLastEntryAfterASync() {
        logInAnnWithKids("Lea");
        int id = place1x2(41, "Lea", 400);
        View w = widget(id);
        // No entry exists right after placement, so the ago text is hidden.
        assertEquals(View.GONE, w.findViewById(R.id.widgetAction1TextAgo).getVisibility());

        PostDiaperLayout post = tap(id, R.id.widgetAction1);
        setDate(post, minutesAgo(30));
        click(post, R.id.ButtonSave);
        awaitServer(() -> Inspect.entries(server, "Lea").size() == 1);
        // The test waits first for the server to have the entry and then for the widget view to
        // get a non-empty ago text.
        waitFor(() -> ((TextView) widget(id).findViewById(R.id.widgetAction1TextAgo)).getText().length() > 0);

        TextView ago = widget(id).findViewById(R.id.widgetAction1TextAgo);
        assertEquals(View.VISIBLE, ago.getVisibility());
        assertTrue(ago.getText().toString(), ago.getText().toString().contains("30"));
        // Rebuilding the view as after a rotation checks that a tap on the rebuilt view still
        // reaches the post screen.
        shadowOf(AppWidgetManager.getInstance(app())).reconstructWidgetViewAsIfPhoneWasRotated(id);
        assertTrue(tap(id, R.id.widgetAction1) instanceof PostDiaperLayout);
    }

    /** The parent sets the kid's photo from elsewhere (the web site), through the web service. */
    private void uploadKidPhoto(long kidId) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The multipart body is built by hand. The boundary is xx, as in the content type, with
        // one "photo" part holding the PNG bytes, and it ends with the closing boundary followed
        // by "--".
        body.write("--xx\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"p.png\"\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        body.write(Files.readAllBytes(Paths.get("src/main/res/drawable/bib.png")));
        body.write("\r\n--xx--\r\n".getBytes(StandardCharsets.US_ASCII));
        fromOtherDevice("ann@example.com", "secret", "Upload?cmd=KidSetInfo&kid=" + kidId, "multipart/form-data; boundary=xx", body.toByteArray());
    }
}
