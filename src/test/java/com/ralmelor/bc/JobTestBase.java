package com.ralmelor.bc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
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
    private static List<Object[]> initialStatics;

    protected StandInServer server;

    @BeforeClass
    public static void snapshotStatics() throws Exception {
        if (initialStatics != null)
            return;
        initialStatics = new ArrayList<>();
        for (String root : new String[] {"target/classes"}) {
            List<File> files = new ArrayList<>();
            collect(new File(root, "com/ralmelor"), files);
            for (File f : files) {
                String name = f.getPath().substring(root.length() + 1).replace('/', '.').replace(".class", "");
                Class<?> c;
                try {
                    c = Class.forName(name, true, JobTestBase.class.getClassLoader());
                } catch (Throwable t) {
                    continue;
                }
                for (Field field : c.getDeclaredFields()) {
                    int m = field.getModifiers();
                    if (!Modifier.isStatic(m) || Modifier.isFinal(m))
                        continue;
                    field.setAccessible(true);
                    initialStatics.add(new Object[] {field, field.get(null)});
                }
            }
        }
    }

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
        server = new StandInServer();
        server.start(0);
        BCPreferences.setStringSettings(BCPreferences.PREFS_SERVER_URL, server.baseUrl());
    }

    @After
    public void stopServerAndResetState() throws Exception {
        idle();
        if (server != null)
            server.stop();
        BCSynchronizer sync = ReflectionHelpers.getStaticField(BCSynchronizer.class, "s_synchronizer");
        if (sync != null)
            sync.stopTimer();
        restoreAppStatics();
    }

    /** Puts the app's static fields back as they were before any test ran (as in a new process). */
    protected static void restoreAppStatics() throws IllegalAccessException {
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (server calls) finish and their results run on the main thread. */
    protected static void waitFor(BooleanSupplier condition) {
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

    /** Builds and starts the activity that {@code from} asked to start. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until {@code from} starts another activity, then builds it. */
    protected static <T extends Activity> T awaitNext(Activity from) {
        final Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = shadowOf(from).peekNextStartedActivity()) != null);
        return next(from);
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("no view " + id, v);
        assertTrue(v.performClick());
        idle();
    }

    /** The message of the dialog shown last, or null. */
    protected static String lastDialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog && d.isShowing()) {
            TextView tv = d.findViewById(android.R.id.message);
            return tv == null ? null : tv.getText().toString();
        }
        return null;
    }
}
