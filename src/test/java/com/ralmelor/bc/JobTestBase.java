/*
 * Base class for Robolectric job tests, covering the server, the app's static state and the user's
 * taps. Before each test it starts a StandInServer and points the app's server setting at it.
 * After each test it drains the main looper, stops the server and the synchronizer's timer, and
 * puts every app static back as it was in the one-time snapshot. Between those steps, the helpers
 * drive screens by view id, text or title and always idle the main looper after a tap. waitFor and
 * awaitServer poll until work done on the server or on background threads has come back to the
 * main thread.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.settings.Preferences;
import com.ralmelor.bc.ui.login.FirstLaunchActivity;
import com.ralmelor.bc.ui.login.LoginActivity;
import com.ralmelor.bc.ui.login.RegisterActivity;
import com.ralmelor.bc.ui.slide.MenuOptionItem;
import com.ralmelor.widgets.DateTimePicker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.server.StandInServer;

/**
 * Does the host's part for the job tests: the stand-in web service on a loopback port, the app's
 * server setting pointed at it, and the app's static state put back as it was before each test
 * (Robolectric keeps one class loader for all tests).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public abstract class JobTestBase {
    // Pairs of a static Field and the value it held right after its class was first initialized. A
    // null list means no snapshot has been taken yet; restoreAppStatics reads this list.
    private static List<Object[]> initialStatics;

    // New for every test in startServer and stopped in stopServerAndResetState, so no server state
    // carries over from one test to the next.
    protected StandInServer server;

    @BeforeClass
    public static void snapshotStatics() throws Exception {
        // This runs as @BeforeClass for every subclass, but the list stays in a static field of
        // the shared class loader, so only the first run takes the snapshot. Later runs would
        // otherwise record values that earlier tests had already changed.
        if (initialStatics != null)
            return;
        initialStatics = new ArrayList<>();
        String root = "target/classes";
        List<File> files = new ArrayList<>();
        // Only the app's compiled output under com/ralmelor is scanned, so library classes are
        // never loaded or reset.
        collect(new File(root, "com/ralmelor"), files);
        for (File f : files) {
            // Turns a file path into a binary class name. For example,
            // target/classes/com/ralmelor/bc/X$Y.class drops the root and slash to give
            // com/ralmelor/bc/X$Y.class, then becomes com.ralmelor.bc.X$Y, which Class.forName
            // accepts for nested classes.
            String name = f.getPath().substring(root.length() + 1).replace('/', '.').replace(".class", "");
            Class<?> c;
            try {
                // Passing true runs static initializers, so the value recorded is the one a new
                // process would start with.
                c = Class.forName(name, true, JobTestBase.class.getClassLoader());
            } catch (Throwable t) {
                // Classes that cannot load or initialize on the test class path are skipped and
                // keep whatever statics they have.
                continue;
            }
            for (Field field : c.getDeclaredFields()) {
                int m = field.getModifiers();
                // Final statics can't be set back by reflection and hold no per-test state, so
                // only non-final statics are recorded.
                if (!Modifier.isStatic(m) || Modifier.isFinal(m))
                    continue;
                field.setAccessible(true);
                initialStatics.add(new Object[] {field, field.get(null)});
            }
        }
    }

    // Walks the directory tree depth-first and adds every .class file except the generated R class
    // and its nested classes. Those hold only resource ids and can be skipped. A missing or
    // unreadable directory gives null from listFiles and adds nothing.
    private static void collect(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null)
            return;
        for (File f : list) {
            if (f.isDirectory())
                collect(f, out);
            else if (f.getName().endsWith(".class") && !f.getName().equals("R.class") && !f.getName().startsWith("R$"))
                out.add(f);
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed and goOnline reads the address back from baseUrl, so no test depends on
        // a fixed port.
        server = new StandInServer();
        server.start(0);
        goOnline();
    }

    /** Points the app's server setting at the stand-in server. */
    protected void goOnline() {
        BCPreferences.setStringSettings(BCPreferences.PREFS_SERVER_URL, server.baseUrl());
    }

    @After
    public void stopServerAndResetState() throws Exception {
        // Runs callbacks still queued on the main looper before the server goes away, so they
        // don't run against a stopped server or reset statics.
        idle();
        if (server != null)
            server.stop();
        // The field is read directly rather than through getSynchronizer, so a test that never
        // used it has nothing to stop.
        BCSynchronizer sync = ReflectionHelpers.getStaticField(BCSynchronizer.class, "s_synchronizer");
        // This must happen before restoreAppStatics, because after the restore the field may no
        // longer refer to this instance and its timer would keep running.
        if (sync != null)
            sync.stopTimer();
        restoreAppStatics();
    }

    /** Puts the app's static fields back as they were before any test ran (as in a new process). */
    protected static void restoreAppStatics() throws IllegalAccessException {
        // The snapshot kept references, not copies. A collection or map stored in a static is the
        // same object the tests filled, so it is emptied in place and comes back empty whatever it
        // held at snapshot time. Other objects are put back by reference as they now are.
        for (Object[] entry : initialStatics) {
            Object value = entry[1];
            if (value instanceof Collection)
                ((Collection<?>) value).clear();
            else if (value instanceof Map)
                ((Map<?, ?>) value).clear();
            ((Field) entry[0]).set(null, value);
        }
    }

    /** Runs what the main looper has queued. */
    protected static void idle() {
        // Robolectric runs main-thread messages only when asked. Every tap helper calls this so
        // listeners and posted work finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (server calls) finish and their results run on the main thread. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is 15 s, polled every 20 ms. The main looper is idled before each check so
        // results from background threads get delivered. On timeout, the assertion message carries
        // the last dialog's text, which often explains why the app stalled.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out waiting; last dialog: " + lastDialogMessage(), System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the server holds what the app sent, then until the app has handled the server's answers. */
    protected static void awaitServer(BooleanSupplier serverHasIt) {
        waitFor(serverHasIt);
        // Once the server has the data, the app may still be handling the response on an AsyncTask
        // thread. Waiting until the shared pool has no running or queued task, then idling, makes
        // sure the main-thread callbacks have run.
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
        idle();
    }

    /** Builds the activity that {@code from} asked to start and keeps its controller, to come back to it later. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> nextController(Activity from) {
        // getNextStartedActivity removes the intent from the queue. Each started activity can
        // therefore be built only once, and the next call sees the following one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the new activity through create, start, resume and visible. The
            // returned controller lets a test pause and resume it later, as backTo does.
            return Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Builds and starts the activity that {@code from} asked to start. */
    protected static <T extends Activity> T next(Activity from) {
        return JobTestBase.<T>nextController(from).get();
    }

    /** Waits until {@code from} starts another activity, then builds it. */
    protected static <T extends Activity> T awaitNext(Activity from) {
        // peek leaves the intent queued, so next can still take it after the wait.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    // Sets the text directly on the view. No key events or input method are involved.
    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    // Fails with the id in the message when the screen has no such view, instead of a
    // NullPointerException.
    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("no view " + id, v);
        click(v);
    }

    protected static void click(View v) {
        // performClick returns false when no click listener is set, so this also asserts that the
        // view reacts to clicks.
        assertTrue(v.performClick());
        idle();
    }

    protected static String text(Activity a, int id) {
        // Fails with ClassCastException if the view isn't a TextView, and with
        // NullPointerException if it is missing.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the dialog shown last, or null. */
    protected static String lastDialogMessage() {
        // Only an AlertDialog that is still showing counts. A dismissed or non-alert dialog gives
        // null, as does an alert with no message view.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog && d.isShowing()) {
            TextView tv = d.findViewById(android.R.id.message);
            return tv == null ? null : tv.getText().toString();
        }
        return null;
    }

    /** Presses a button of the dialog shown last. */
    protected static void pressDialogButton(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog must be an AlertDialog still on screen. which is one of the
        // AlertDialog.BUTTON_ constants.
        assertTrue("no dialog shown", d instanceof AlertDialog && d.isShowing());
        assertTrue(((AlertDialog) d).getButton(which).performClick());
        idle();
    }

    /** The dialog on screen that holds the view {@code id}. */
    protected static Dialog shownDialogWith(int id) {
        // Searches newest first, so when dialogs are stacked the topmost one holding the id wins.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null)
                return shown.get(i);
        throw new AssertionError("no dialog with view " + id + "; last dialog: " + lastDialogMessage());
    }

    /** Sets the screen's date and time in its date dialog. */
    protected static void setDate(Activity screen, Date when) {
        // Opens the dialog from the screen's ButtonDate, so only screens with that button can use
        // this helper.
        click(screen, R.id.ButtonDate);
        setDateInDialog(when);
    }

    /** Picks a date and time in the date-time dialog on screen and confirms it. */
    protected static void setDateInDialog(Date when) {
        Dialog d = shownDialogWith(R.id.DateTimePicker);
        // The picker keeps the seconds of the moment it is read.
        ((DateTimePicker) d.findViewById(R.id.DateTimePicker)).setDateTime(when);
        // The dialog's SetDateTime button confirms the choice, and the idle lets the screen take
        // in the new date.
        assertTrue(d.findViewById(R.id.SetDateTime).performClick());
        idle();
    }

    /** Opens the drawer's settings entry on Home. */
    protected static Preferences settings(HomeActivity home) {
        // The drawer entry starts the settings screen, which next then builds.
        tapMenu(home, R.id.menuSettings);
        return next(home);
    }

    /** Taps a row of a settings screen and builds the screen it opens. */
    protected static <T extends Activity> T open(PreferenceActivity screen, String keyOrTitle) {
        // The row is matched by preference key or by displayed title. See withKeyOrTitle.
        tapPreference(screen, withKeyOrTitle(keyOrTitle));
        return next(screen);
    }

    /** Taps the category's button on Home and returns the post screen it opens. */
    protected static <T extends Activity> T openPost(HomeActivity home, int category) {
        // Category is a value held in Home's enabled_buttons list, not a grid position.
        tapHomeButton(home, category);
        return next(home);
    }

    /** Taps the check box of a row of a list of categories (widget or Home buttons). */
    protected static void clickCheck(ListView list, int row) {
        // Idles first so the list has laid out its rows after a setSelection or data change.
        // getChildAt counts only rows on screen, so the adapter row is shifted by the first
        // visible position. For example, row 12 with first visible row 10 is child 2.
        idle();
        click(list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.check));
    }

    /** Scrolls a list of categories to the category's row and taps its check box. */
    protected static void checkCategory(ListView list, int category) {
        int row = 0;
        // Adapter items are Integers, compared by absolute value so that a negative item still
        // matches its category. The category must be in the adapter, or getItem runs past the end.
        while (Math.abs((Integer) list.getAdapter().getItem(row)) != category)
            row++;
        // Scrolls the row into view so that clickCheck can find it among the list's children.
        list.setSelection(row);
        clickCheck(list, row);
    }

    /** Answers the gallery a screen opened with a picked image. */
    protected static void pickImage(Activity screen) {
        // The screen must already have started a pick-for-result. The assertion checks that it was
        // the ACTION_PICK intent.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40×30 bitmap is encoded as PNG at quality 100 and served from the content resolver at
        // the picked URI. The app reads real image bytes, and the result intent carries that URI.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(screen.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Taps a date button of the screen and picks that day in its date dialog. */
    protected static void pickDate(Activity a, int button, int year, int month, int day) {
        // The button has to open a DatePickerDialog as the latest dialog. The cast fails
        // otherwise.
        click(a, button);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month, day);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    protected static Date minutesAgo(int minutes) {
        // The L suffix makes the product a long, so large minute counts don't overflow int. For
        // example, 5 gives now minus 300000 ms.
        return new Date(System.currentTimeMillis() - minutes * 60000L);
    }

    /** Ann (ann@example.com, password "secret") and her kids, made on the server; returns Ann's id. */
    protected long annWithKids(String... kids) {
        // The trailing false is passed straight to addUser. Kids are created owned by the returned
        // user id.
        long ann = server.addUser("ann@example.com", "secret", "Ann", false);
        for (String kid : kids)
            server.addKid(kid, ann);
        return ann;
    }

    /** Ann, with these kids made on the server, logs in from the start; returns Home. */
    protected HomeActivity logInAnnWithKids(String... kids) {
        annWithKids(kids);
        return logInFromStart("ann@example.com", "secret").get();
    }

    /** First launch: Home, the welcome screen, Log in; returns Home once the login screen has closed. */
    protected static ActivityController<HomeActivity> logInFromStart(String email, String password) {
        // On a first launch, Home starts the welcome screen, which openLogIn follows to the login
        // screen.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        logInOn(openLogIn(home.get()), email, password);
        return home;
    }

    /** On the welcome screen that Home opens at the first launch: Log in; returns the login screen. */
    protected static LoginActivity openLogIn(HomeActivity home) {
        // Each next consumes one started intent: Home's to the welcome screen, then the welcome
        // screen's to login.
        FirstLaunchActivity welcome = next(home);
        click(welcome, R.id.loginButton);
        return next(welcome);
    }

    /** The same, then the first sync is let finish and the user is back on Home. */
    protected static ActivityController<HomeActivity> logInFromStartAndSync(String email, String password) {
        ActivityController<HomeActivity> home = logInFromStart(email, password);
        // A successful login sets off a sync, and this waits until it has ended. backTo then
        // resumes Home so it redraws with the synced data.
        waitForSync();
        backTo(home);
        return home;
    }

    /** Types the e-mail and password on the login screen, sends them and waits until the screen closes. */
    protected static void logInOn(LoginActivity login, String email, String password) {
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        click(login, R.id.login);
        // The login screen finishes only after the server accepts the credentials, so this also
        // waits for that network round trip.
        waitFor(login::isFinishing);
    }

    /** On the welcome screen that Home opens at the first launch: Register, the form filled in (as a caregiver when asked) and sent. */
    protected static RegisterActivity register(HomeActivity home, String email, String name, String password, boolean asCaregiver) {
        FirstLaunchActivity welcome = next(home);
        click(welcome, R.id.registerButton);
        RegisterActivity register = next(welcome);
        type(register, R.id.email, email);
        type(register, R.id.name, name);
        type(register, R.id.password, password);
        type(register, R.id.confirm, password);
        if (asCaregiver)
            ((RadioGroup) register.findViewById(R.id.UtRadioGroup)).getChildAt(1).performClick();
        // Sending the form is not waited on. The caller polls for the outcome it expects.
        click(register, R.id.register);
        return register;
    }

    /** Waits until the app's synchronizer has no exchange with the server under way. */
    protected static void waitForSync() {
        // getSynchronizer is read on every poll, so each check sees the synchronizer that is
        // current at that moment.
        waitFor(() -> !BCSynchronizer.getSynchronizer().isSynchronizing());
    }

    /** The user comes back to the screen from the one above it. */
    protected static void backTo(ActivityController<?> screen) {
        // Pause then resume runs the screen's onResume as if the screen above it had closed, so
        // the screen refreshes what it shows.
        screen.pause().resume();
        idle();
    }

    /** A request of the user's other device to the web service, with the user's BASIC credentials and a form as its body. */
    protected void fromOtherDevice(String email, String password, String path, String form) throws IOException {
        // The form string goes into the body as UTF-8 bytes. An empty form sends an empty body.
        fromOtherDevice(email, password, path, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
    }

    protected void fromOtherDevice(String email, String password, String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The header carries the user's e-mail and password, joined by a colon and Base64-encoded,
        // with the scheme written as BASIC.
        c.setRequestProperty("Authorization", "BASIC " + Base64.getEncoder().encodeToString((email + ":" + password).getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Content-Type", contentType);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body);
        }
        // Any status other than 200 fails the test. getResponseCode also sends the request.
        assertEquals("the other device was refused", 200, c.getResponseCode());
        // Reads the body to its end before disconnecting, so the exchange is complete by the time
        // the test goes on.
        c.getInputStream().readAllBytes();
        c.disconnect();
    }

    /** Taps Home's button of the category. */
    protected static void tapHomeButton(HomeActivity home, int category) {
        GridView grid = home.findViewById(R.id.newEntriesGridView);
        // The grid's positions follow enabled_buttons, so the index of the category in that list
        // is its grid position.
        int position = home.enabled_buttons.indexOf(category);
        assertTrue("no Home button for " + category, position >= 0);
        // A fresh item view from the adapter is passed, with the position doubling as the item id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
    }

    /** Opens the side menu of the screen and taps the entry with that menu id. */
    protected static void tapMenu(Activity a, int menuId) {
        // Items in the side-menu list are MenuOptionItem objects, matched by getId against the
        // menu id given.
        click(a, R.id.actionBarMenu);
        ListView list = a.findViewById(R.id.list_menu_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuOptionItem) list.getAdapter().getItem(i)).getId() == menuId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        throw new AssertionError("no menu entry " + menuId);
    }

    /** The item of the options menu of the screen titled {@code title}. */
    protected static MenuItem optionsMenuItem(Activity a, String title) {
        // Builds a new menu and calls onCreateOptionsMenu directly. The activity's own menu is not
        // used, and onPrepareOptionsMenu is not called.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (title.equals(String.valueOf(menu.getItem(i).getTitle())))
                return menu.getItem(i);
        throw new AssertionError("no menu item " + title);
    }

    /** Taps the item with that title in the pop-up (QuickAction) shown last. */
    @SuppressWarnings("unchecked")
    protected static void tapPopupItem(String title) {
        List<View> roots;
        try {
            // The pop-up is a separate window, not part of the activity's views. So the window
            // roots are read by reflection from WindowManagerGlobal's private mViews list, and the
            // last root is taken as the newest window.
            Class<?> c = Class.forName("android.view.WindowManagerGlobal");
            Field f = c.getDeclaredField("mViews");
            f.setAccessible(true);
            roots = (List<View>) f.get(c.getMethod("getInstance").invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        View root = roots.get(roots.size() - 1);
        View item = findText(root, title);
        assertNotNull("no pop-up item " + title + " in " + texts(root), item);
        // The click goes to the matched text's parent, so the pop-up's listener must be on the
        // view that contains the text.
        assertTrue(((View) item.getParent()).performClick());
        idle();
    }

    /** The first view in the tree under {@code v} that matches, or null. */
    @SuppressWarnings("unchecked")
    protected static <V extends View> V find(View v, Predicate<View> match) {
        // Depth-first and pre-order: the view itself is tested before its children, and the first
        // match wins.
        if (match.test(v))
            return (V) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), match);
                if (found != null)
                    return (V) found;
            }
        return null;
    }

    /** The first text view under {@code v} that shows exactly that text, or null. */
    protected static View findText(View v, String text) {
        // Matches the whole text exactly. A partial match doesn't count.
        return find(v, t -> t instanceof TextView && text.equals(((TextView) t).getText().toString()));
    }

    /** The texts of the visible text views under v, in order. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A view that is INVISIBLE or GONE hides its whole subtree, so none of its texts are
        // returned.
        if (v.getVisibility() != View.VISIBLE)
            return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The texts of each row of the list, as the list would draw it. */
    protected static List<List<String>> rows(ListView list) {
        List<List<String>> out = new ArrayList<>();
        ListAdapter ad = list.getAdapter();
        // Each row is built anew from the adapter, so rows off screen are included as well.
        for (int i = 0; i < ad.getCount(); i++)
            out.add(texts(ad.getView(i, null, list)));
        return out;
    }

    /** Taps the row of the list that shows that text. */
    protected static void tapRow(ListView list, String text) {
        ListAdapter ad = list.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            View row = ad.getView(i, null, list);
            if (texts(row).contains(text)) {
                // Clicks with the adapter's own item id, so listeners that read the id get the
                // real one.
                list.performItemClick(row, i, ad.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    /** The row of a settings screen whose preference matches, or -1. */
    protected static int preferenceRow(PreferenceActivity screen, Predicate<Preference> which) {
        // Adapter entries that are not Preferences are skipped but still counted. The returned
        // index is therefore a list row, not a preference index.
        ListAdapter rows = screen.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItem(i) instanceof Preference && which.test((Preference) rows.getItem(i)))
                return i;
        return -1;
    }

    protected static Predicate<Preference> withKeyOrTitle(String text) {
        // Matches either the key or the displayed title. A preference without a title can match
        // only by key.
        return p -> text.equals(p.getKey()) || (p.getTitle() != null && text.equals(p.getTitle().toString()));
    }

    /** Taps the row of a settings screen whose preference matches. */
    protected static void tapPreference(PreferenceActivity screen, Predicate<Preference> which) {
        int i = preferenceRow(screen, which);
        assertTrue("no such setting", i >= 0);
        // No row view is passed, so a click handler must work from the position or id alone.
        screen.getListView().performItemClick(null, i, i);
        idle();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The notification shown: the only one. */
    protected static Notification lastNotification() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Fails unless exactly one notification is posted, so the one returned is unambiguous.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        return shadowOf(nm).getAllNotifications().get(0);
    }
}
