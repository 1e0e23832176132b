/*
 * Static helpers shared across the app, grouped around logging, private-file persistence, bitmap
 * handling, dialogs, localized text and duration wheels. log() always writes to java.util.logging
 * and, while debug mode is on, also appends to a static in-memory buffer. toggleDebugMode() turns
 * that mode on, and on its next call mails the buffer and turns the mode off. Objects are saved
 * and loaded with Java serialization in the app's private storage through
 * readFromFile/writeToFile. deleteOnExit() and cleanupFiles() share one persisted list of
 * temporary paths, so a later run can remove files a previous run left behind.
 */
package com.ralmelor.bc.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.enums.SynchTypeError;
import com.ralmelor.wheel.WheelView;
import com.ralmelor.wheel.adapters.ArrayWheelAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class BCUtils {
    /**
     * Logs without a throwable; the three-argument form also feeds the debug buffer when debug
     * mode is on.
     */
    public static void log(Level level, String msg) {
        log(level, msg, null);
    }

    /**
     * Period kinds accepted by getPeriodText; any other value falls through its switch and yields
     * an empty string.
     */
    public static final int PERIODTYPE_DAYS = 1;
    public static final int PERIODTYPE_WEEKS = 2;
    public static final int PERIODTYPE_MONTHS = 3;
    public static final int PERIODTYPE_YEARS = 4;

    /**
     * Each message goes to the logger first; the debug buffer only receives a copy, with the
     * timestamp and the rendered stack trace, while s_debugStr is non-null.
     */
    public static void log(Level level, String msg, Throwable tr) {
        if (tr == null) {
            Logger.getLogger("Baby Connect").log(level, msg);
        } else {
            Logger.getLogger("Baby Connect").log(level, msg, tr);
        }

        // On the first call in a process the mode is still -1, so the PrefsDebugMode preference is
        // read once and cached; enableDebugMode or toggleDebugMode can set it earlier, and then
        // the preference is never consulted.
        if (s_prefDebugMode == -1) {
            s_prefDebugMode = BCPreferences.getBooleanSettings("PrefsDebugMode", false) ? 1 : 0;
            s_debugStr = s_prefDebugMode == 1 ? new StringBuffer() : null;
        }
        if (s_debugStr != null) {
            long ms = System.currentTimeMillis();
            // The timestamp is the locale date text followed by ms % 1000 without zero padding, so
            // 123 ms prints ".123" but 7 ms prints ".7".
            s_debugStr.append(new Date(ms).toLocaleString() + "." + ms % 1000 + " - " + msg + "\n");
            if (tr != null)
                s_debugStr.append(getStackTrace(tr) + "\n");
        }
    }

    /**
     * Returns "" when there is no application context or no resources, so callers running before
     * the application is set up get empty text instead of an exception.
     */
    public static String getLabel(int textId) {
        Context context = BCApplication.getContext();
        if (context == null) return "";

        Resources res = context.getResources();
        return (res == null) ? "" : res.getString(textId);
    }

    /**
     * Renders the same text printStackTrace would print, including causes, so it can be stored in
     * the debug buffer or in log output.
     */
    public static String getStackTrace(final Throwable throwable) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        throwable.printStackTrace(printWriter);
        return result.toString();
    }

    /**
     * Collected debug lines; null whenever debug mode is off, which is how log() decides whether
     * to record anything.
     */
    static StringBuffer s_debugStr = null;
    /**
     * Tri-state cache of the debug preference: -1 not read yet, 0 off, 1 on.
     */
    static int s_prefDebugMode = -1;

    /**
     * Changes only the in-memory state and never writes PrefsDebugMode, so the next process start
     * goes back to the saved preference. A call that matches the current state does nothing, so an
     * existing buffer is kept.
     */
    public static void enableDebugMode(boolean b) {
        if (b && s_debugStr == null) {
            s_debugStr = new StringBuffer();
            s_prefDebugMode = 1;
        } else if (!b && s_debugStr != null) {
            s_debugStr = null;
            s_prefDebugMode = 0;
        }
    }

    /**
     * Works as a two-step switch: when no buffer exists it enables debug mode and persists it, and
     * when a buffer exists it sends the collected log through a share chooser and then disables
     * and persists the off state.
     */
    public static void toggleDebugMode(Activity owner) {
        if (s_debugStr != null) {
            final Intent emailIntent = new Intent();

            // The recipient is built from the app name and the domain returned by BCPreferences,
            // so it follows whatever those settings return.
            String[] tos = {BCPreferences.getAppName() + " Support <support@" + BCPreferences.getUrlDomain() + ">"};
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, tos);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, BCPreferences.getAppName() + ": Debug Report");

            // Adding model and version
            s_debugStr.append("\n\n\n" + "--------------------------------\n"
                            + "Model:" + android.os.Build.MODEL
                            + " v" + android.os.Build.VERSION.SDK_INT
                            + "\nVersion: " + BCPreferences.getAppVersion()
                            + "\nUid:" + BCUser.getActiveUser().userId
            );

            // Reports longer than 32768 characters are written to a text file and attached instead
            // of being placed in the message body.
            if (s_debugStr.length() > 32768) {
                // Too long to be sent via simple string: create a file
                File tmpFolder = null;
                // Prefers an app folder on external storage when it is mounted writable, and falls
                // back to the activity's private cache directory.
                if (hasWritableSDCard()) {
                    // Use the BabyConnect folder on the external storage (if
                    // available)
                    tmpFolder = new File(
                            Environment.getExternalStorageDirectory(),
                            "BabyConnect");
                } else {
                    // Use the cache folder
                    tmpFolder = owner.getCacheDir();
                }
                // mkdirs' result is not checked; if creation fails, the later file write throws
                // IOException, and that is caught below.
                if (!tmpFolder.exists()) {
                    tmpFolder.mkdirs();
                }

                // Folder to hold the files to share temporarily
                File tmpFolder1 = new File(tmpFolder, "tmp"
                        + System.currentTimeMillis());
                if (!tmpFolder1.exists())
                    tmpFolder1.mkdirs();
                // Recorded in the persisted cleanup list, so cleanupFiles in a later run can
                // remove it even if the process is killed.
                deleteOnExit(tmpFolder1);

                // Adding the debug text file as attachment
                ArrayList<Uri> unsynchUris = new ArrayList<>();
                // The synchronized view writes through to unsynchUris, and that underlying list is
                // the one placed in the intent, so a URI added here ends up in the attachment.
                List<Uri> uris = Collections.synchronizedList(unsynchUris);

                // If writing the file fails, the error is only printed and the intent still goes
                // out with an empty attachment list.
                try {
                    File txtFile = new File(tmpFolder1, "debug.txt");
                    if (!txtFile.exists()) {
                        txtFile.createNewFile();
                    }

                    FileWriter output = new FileWriter(txtFile);
                    output.write(s_debugStr.toString());
                    output.close();

                    // The finished file is registered for cleanup only after it has been written.
                    deleteOnExit(txtFile);
                    uris.add(Uri.fromFile(txtFile));
                } catch (IOException e3) {
                    e3.printStackTrace();
                }

                // SEND_MULTIPLE is used because the attachment travels as an array-list extra of
                // URIs, even though only one file is added.
                emailIntent.setType("plain/text");
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        unsynchUris);
                emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            } else {
                // Short reports travel inline as EXTRA_TEXT with a single SEND action.
                emailIntent.setType("text/html");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, s_debugStr.toString());
                emailIntent.setAction(Intent.ACTION_SEND);
            }

            // The chooser lets the user pick a mail client; its title reuses the pleaseWait label.
            owner.startActivity(Intent.createChooser(emailIntent, getLabel(R.string.pleaseWait)));

            // Disable debug mode and clear debug str
            s_debugStr = null;
            // The buffer is dropped right after the chooser starts, and the off state is persisted
            // so the next launch does not record either.
            BCPreferences.setBooleanSettings("PrefsDebugMode", false);
            s_prefDebugMode = 0;
        } else {
            // Show alert
            showAlert(owner, "Debug Mode Enabled\n\n\"Long\" Press again to send us a report and disable the debug mode.", "Debug Mode", null);
            // Enable debug mode
            BCPreferences.setBooleanSettings("PrefsDebugMode", true);
            // The fresh buffer captures only messages logged from now on, not earlier ones.
            s_debugStr = new StringBuffer();
            s_prefDebugMode = 1;
        }
    }

    /**
     * Deletes from the default private files directory, the same place used when dirName is null
     * in readFromFile/writeToFile.
     */
    public static void deleteFile(String fileName) {
        BCApplication.getContext().deleteFile(fileName);
    }

    /**
     * Reads from the default private files directory; see the two-argument form for how failures
     * are handled.
     */
    public static Object readFromFile(String fileName) {
        return readFromFile(null, fileName);
    }

    /**
     * A null dirName opens the file in the context's default files directory; otherwise the file
     * sits in the named private directory from getDir, which the platform creates if it is
     * missing. A missing file throws FileNotFoundException.
     */
    public static FileInputStream openFileInput(String dirName, String fileName) throws FileNotFoundException {
        Context context = BCApplication.getContext();

        FileInputStream fis;
        if (dirName == null)
            fis = context.openFileInput(fileName);
        else {
            File dir = context.getDir(dirName, Context.MODE_PRIVATE);
            File f = new File(dir, fileName);
            fis = new FileInputStream(f);
        }
        return fis;
    }

    /**
     * Reads one serialized object and returns it for the caller to cast. The result is null when
     * the file is absent (nothing is logged) or when reading fails or runs out of memory (logged
     * as SEVERE).
     */
    public static Object readFromFile(String dirName, String fileName) {
        ObjectInputStream is = null;
        Object object = null;
        try {
            FileInputStream fis = openFileInput(dirName, fileName);
            is = new ObjectInputStream(fis);
            object = is.readObject();
        } catch (FileNotFoundException e) {
            // Quiet
        } catch (OutOfMemoryError e) {
            log(Level.SEVERE, "Cannot read the file " + fileName, e);
        } catch (Exception e) {
            log(Level.SEVERE, "Cannot read the file " + fileName, e);
        } finally {
            if (is != null) {
                try {
                    // Close failures are ignored because the object, if any, has already been
                    // read.
                    is.close();
                } catch (Exception e) {

                }
            }
        }
        return object;
    }

    /**
     * Every default-directory write is logged at INFO, so the debug buffer also records when state
     * is saved.
     */
    public static void writeToFile(String fileName, Object toWrite) {
        log(Level.INFO, "Write to file " + fileName);

        writeToFile(null, fileName, toWrite);
    }

    /**
     * Mirrors openFileInput's directory choice; both branches overwrite any existing file rather
     * than append to it.
     */
    public static FileOutputStream openFileOutput(String dirName, String fileName) throws FileNotFoundException {
        Context context = BCApplication.getContext();

        FileOutputStream fos;
        if (dirName == null)
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        else {
            File dir = context.getDir(dirName, Context.MODE_PRIVATE);
            File f = new File(dir, fileName);
            fos = new FileOutputStream(f, false);
        }

        return fos;
    }

    /**
     * Builds the path only, in the same directory openFileOutput would use; the file itself is not
     * created.
     */
    public static File getFile(String dirName, String filename) {
        Context context = BCApplication.getContext();

        File dir;
        if (dirName == null)
            dir = context.getFilesDir();
        else
            dir = context.getDir(dirName, Context.MODE_PRIVATE);

        return new File(dir, filename);
    }

    /**
     * Synchronized on the class so two threads cannot interleave writes through this method. A
     * successful writeObject and flush breaks out of the loop; an exception is logged and the
     * write is tried once more, for at most two attempts.
     */
    public static synchronized void writeToFile(String dirName, String fileName, Object toWrite) {
        ObjectOutputStream oos = null;
        int retries = 2;
        while (retries > 0) {
            try {
                // Try to write to the file
                FileOutputStream fos = openFileOutput(dirName, fileName);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(toWrite);
                oos.flush();
                break;
            } catch (Exception e) {
                log(Level.SEVERE, "Cannot write to the file "
                        + fileName, e);
            } finally {
                // The stream is closed in finally on both success and failure, so each attempt
                // opens a fresh output stream.
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (Exception e) {
                    }
                }
            }

            retries--;
        }
    }

    /**
     * Checks only the default files directory, and opening the file is the test; errors other than
     * not-found are logged and reported as absent.
     */
    public static boolean fileExist(String fileName) {
        boolean exist = false;
        FileInputStream fis = null;
        try {
            fis = BCApplication.getContext().openFileInput(fileName);
            exist = true;
        } catch (FileNotFoundException e) {
            exist = false;
        } catch (Exception e) {
            log(Level.SEVERE, "Cannot open the file " + fileName, e);
            exist = false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }

        return exist;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Any exception silently ends the copy, and
     * neither stream is closed here, so the caller owns both.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        final int buffer_size = 1024;
        try {
            byte[] bytes = new byte[buffer_size];
            for (; ; ) {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces the button's click handling with touch handling: it darkens the button while
     * pressed and calls the listener on release. A null button is ignored.
     */
    public static void initFeedbackForImageButton(final ImageButton btn, final View.OnClickListener listener) {
        if (btn == null) return;

        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                boolean result = false;
                switch (arg1.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Half-transparent grey drawn over the image pixels (SRC_ATOP) as the
                        // pressed look.
                        btn.setColorFilter(Color.argb(128, 128, 128, 128), PorterDuff.Mode.SRC_ATOP);
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Clearing the filter before calling the listener makes the button look
                        // normal again before any slow click work runs.
                        btn.setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
                        listener.onClick(btn);
                        result = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        btn.setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
                        result = true;
                        break;
                }
                // Returning true for DOWN is what keeps the later UP and CANCEL events coming to
                // this listener; MOVE and other actions return false.
                return result;
            }
        });
    }

    /**
     * Returns the index of the first label equal to the given one while ignoring case, or -1 when
     * label is null or nothing matches; labels itself must not be null.
     */
    public static int findSelection(String label, String[] labels) {
        if (label != null)
            for (int i = 0; i < labels.length; i++) {
                if (label.compareToIgnoreCase(labels[i]) == 0)
                    return i;
            }
        return -1;
    }

    /**
     * Re-encodes an image from the default private files directory as quality-100 JPEG, raising
     * inSampleSize by one each pass (1, 2, 3, ...) until the bytes fit. With a 200 KB limit, a 500
     * KB result at sample 1 and a 150 KB result at sample 2 return the 150 KB bytes.
     */
    public static byte[] getJpegImage(String url, int maxSizeInKb) {
        int sampling = 1;
        Exception exception = null;
        ByteArrayOutputStream out = null;
        try {
            do {
                // The previous pass's output stream is closed before a new one replaces it.
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        throw e;
                    }
                }
                // Decode the image with the current sample size
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = sampling;

                out = new ByteArrayOutputStream();
                // The url argument is a file name inside the private files directory, not a
                // network address.
                FileInputStream fi = BCUtils.openFileInput(null, url);

                Bitmap bmp = BitmapFactory.decodeStream(fi, null, o2);
                // beforeSize is the decoded bitmap's memory footprint and is used only in the log
                // line below.
                long beforeSize = bmp.getRowBytes() * bmp.getHeight();
                int h = bmp.getHeight();
                int w = bmp.getWidth();
                fi.close();
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                // The bitmap is recycled as soon as its bytes are in out, so only one decoded copy
                // is alive per pass.
                bmp.recycle();
                long afterSize = out.size();
                log(Level.INFO, "getJPEG: beforeSize: " + beforeSize + "(" + h + "," + w + ") - afterSize: " + afterSize + " - sample:" + sampling);

                sampling++;
            } while (out.size() > maxSizeInKb * 1024);

            out.flush();
            // Any exception, including the NullPointerException thrown when decodeStream returns
            // null, ends up logged below and yields null.
            return out.toByteArray();
        } catch (Exception e) {
            exception = e;
        }
        if (exception != null)
            BCUtils.log(Level.SEVERE, "Error when decoding image", exception);

        return null;
    }

    /**
     * Returns the largest power-of-two sample size that keeps both halved dimensions above the
     * target. With 4000x3000 and a 500 target, halves 2000 and 1500 allow 2, then 1000 and 750
     * allow 4, then 500 is not above 500, so the result is 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Images already within the requested size keep a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            // Halving first means the decoded image is never smaller than the requested size in
            // either dimension.
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // Calculate the largest inSampleSize based on a power of 2.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth){
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes from a File; see the four-argument form.
     */
    public static Bitmap decodeFile(File f, int requiredSizeInPixels, int orientationDegrees) throws OutOfMemoryError, IOException {
        return decodeFile(f, null, requiredSizeInPixels, orientationDegrees);
    }

    /**
     * Decodes from f, or from path when f is null, in up to three steps: sample down to roughly
     * the requested size, scale exactly so the longest side fits, then rotate. A
     * requiredSizeInPixels of zero or less skips both sizing steps.
     */
    public static Bitmap decodeFile(File f, String path, int requiredSizeInPixels, int orientationDegrees) throws OutOfMemoryError, IOException {
        Bitmap b = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options o = null;
            // Stays 1 when no size is requested, which makes the decode below use default options.
            int scale=1;
            // Decode image size
            if (requiredSizeInPixels > 0) {
                // A bounds-only pass fills outWidth and outHeight without allocating pixels; it
                // returns null, so b is still null afterwards.
                o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                InputStream ins = null;
                try {
                    if (f == null) {
                        b = BitmapFactory.decodeFile(path, o);
                    } else {
                        ins = new FileInputStream(f);
                        b = BitmapFactory.decodeStream(ins, null, o);
                    }
                } finally {
                    if (ins != null)
                        ins.close();
                }

                // Find the correct scale value. It should be the power of 2.
                scale = calculateInSampleSize(o, requiredSizeInPixels, requiredSizeInPixels);
            }

            // Decodes for real, retrying with a larger sample size whenever memory runs out.
            while (true) {
                InputStream ins = null;
                try {
                    // Decode with inSampleSize
                    BitmapFactory.Options o2 = new BitmapFactory.Options();
                    o2.inSampleSize = scale;
                    if (f == null) {
                        // For sample size 1, null options are passed, which gives the platform
                        // defaults.
                        o2 = (scale == 1) ? null : o2;
                        b = BitmapFactory.decodeFile(path, o2);
                    } else {
                        ins = new FileInputStream(f);
                        o2 = (scale == 1) ? null : o2;
                        b = BitmapFactory.decodeStream(ins, null, o2);
                    }
                    break;
                } catch (OutOfMemoryError ooem) {
                    // Retry with a bigger sample size
                    scale++;
                    // After an OutOfMemoryError the scale grows by one (for example 4 becomes 5,
                    // not 8); the loop gives up at 10 and leaves b null.
                    if (scale >= 10)
                        break;
                } finally {
                    if (ins != null)
                        ins.close();
                }
            }

            // Sampling only brings the image near the target, so reduceImageSize makes the longer
            // side fit exactly.
            if (requiredSizeInPixels > 0 && b != null) {
                Bitmap result = reduceImageSize(b, requiredSizeInPixels);
                // The source is recycled only when a new bitmap was actually produced, because
                // reduceImageSize can hand back the same instance.
                if (result != b) {
                    b.recycle();
                    b = result;
                }
            }

            // Rotates by the given degrees, for example a value from exifOrientationToDegrees, and
            // smooths the result with filtering.
            if (orientationDegrees != 0 && b != null) {
                Matrix matrix = new Matrix();
                matrix.preRotate(orientationDegrees);
                Bitmap result = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                if (result != b) {
                    b.recycle();
                    b = result;
                }
            }
        } catch (IOException e) {
            // An IOException from opening or closing a stream gives null; an OutOfMemoryError
            // outside the retry loop goes to the caller.
            b = null;
        }

        return b;
    }

    /**
     * Scales so the longer side is at most requiredSizeInPixels while keeping the aspect ratio,
     * and never enlarges. A 1200x800 image with a 600 limit becomes 600x400, because 800*600/1200
     * = 400.
     */
    public static Bitmap reduceImageSize(Bitmap o, int requiredSizeInPixels) throws OutOfMemoryError {
        Bitmap image = o;
        try {
            int scaledWidth;
            int scaledHeight;
            int w = image.getWidth();
            int h = image.getHeight();

            // A square image takes the else branch and is sized by its height.
            if (w > h) {
                scaledWidth = (w > requiredSizeInPixels) ? requiredSizeInPixels : w;
                scaledHeight = h * scaledWidth / w;
            } else {
                scaledHeight = (h > requiredSizeInPixels) ? requiredSizeInPixels : h;
                scaledWidth = w * scaledHeight / h;
            }
            // filter false skips bilinear filtering, which gives a faster and coarser resize.
            image = Bitmap.createScaledBitmap(image, scaledWidth, scaledHeight, false);
        } catch (OutOfMemoryError ome) {
            // When memory runs out, the original bitmap is returned unchanged; any other exception
            // returns null.
            log(Level.SEVERE, "Error when reducing image size", ome);
        } catch (Exception e) {
            log(Level.SEVERE, "Error when reducing image size", e);
            image = null;
        }
        return image;
    }

    public static void showError(Activity activity, int messageId) {
        // Resolves the message id and uses the shared error title.
        showAlert(activity, getLabel(messageId), getLabel(R.string.ErrorTitle), null);
    }

    public static void showError(Activity activity, String message) {
        showAlert(activity, message, getLabel(R.string.ErrorTitle), null);
    }

    public static void showAlert(Activity activity, int messageId) {
        showAlert(activity, getLabel(messageId), null, null);
    }

    public static void showAlert(Activity activity, String message) {
        showAlert(activity, message, null, null);
    }

    public static void showAlert(Activity activity, final String message, DialogInterface.OnClickListener listener) {
        showAlert(activity, message, null, listener);
    }

    /**
     * The builder is prepared on the calling thread, but create and show run through
     * runOnUiThread, so background threads may call this. Without a listener, Close just cancels
     * the dialog.
     */
    public static void showAlert(final Activity activity, final String message, final String title, final DialogInterface.OnClickListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null)
            builder.setTitle(title);
        final DialogInterface.OnClickListener listener1 = (listener == null) ? new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        } : listener;
        // There is only a Close button, and the dialog can also be dismissed with back, which
        // skips the listener.
        builder.setMessage(message).setCancelable(true).setPositiveButton(R.string.Close, listener1);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    public static void showYesNoAlert(Activity activity, final String message, final String title, final DialogInterface.OnClickListener clickListener) {
        // Uses the default Yes and No labels.
        showYesNoAlert(activity, message, title, clickListener, R.string.Yes, R.string.No);
    }

    /**
     * The same listener is attached to both buttons, and its which argument (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE) tells them apart. The dialog is shown directly, so this must run on the UI
     * thread.
     */
    public static void showYesNoAlert(Activity activity, final String message, final String title, final DialogInterface.OnClickListener clickListener, int yesLabel, int noLabel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null)
            builder.setTitle(title);

        builder.setMessage(message).setCancelable(true).setNegativeButton(noLabel, clickListener).setPositiveButton(yesLabel, clickListener);
        builder.create().show();
    }

    /**
     * Callbacks for showInputAlert: OK delivers the trimmed text, and the Cancel button reports a
     * cancel.
     */
    public interface InputAlertListener {
        public void onOkPressed(String inputMessage);
        public void onCancelPressed();
    }

    /**
     * Shows an editable field prefilled with textToInput. Dismissing with back calls neither
     * listener method, because no cancel listener is set.
     */
    public static void showInputAlert(Activity activity, String inputHint, String textToInput, String alertTitle, final InputAlertListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        if (alertTitle != null)
            alert.setTitle(alertTitle);

        final EditText input = new EditText(activity);
        if (inputHint != null)
            input.setHint(inputHint);

        if (textToInput != null)
            input.setText(textToInput);

        alert.setView(input);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The text is trimmed, so input of only spaces reaches the listener as an empty
                // string.
                listener.onOkPressed(input.getText().toString().trim());
                dialog.cancel();
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                listener.onCancelPressed();
                dialog.cancel();
            }
        });

        alert.setCancelable(true);
        alert.show();
    }

    /**
     * Returns the index-th field of a semicolon-separated list, or null when the list is null or
     * too short. "a;b;c" at index 1 gives "b"; String.split drops trailing empty fields, so "a;b;"
     * at index 2 gives null.
     */
    public static String getSubParam(int index, String ParamsList) {
        String result = null;
        if (ParamsList != null) {
            String[] ParamsArray = ParamsList.split(";");
            if (index < ParamsArray.length)
                result = ParamsArray[index];
        }
        return result;
    }

    /**
     * Unit identifiers for volume amounts.
     */
    public static final int UNIT_OZ = 0;
    public static final int UNIT_ML = 1;

    /**
     * Divides by a fixed millilitre-per-ounce factor; 100 ml gives about 3.38 oz. OZ2ML multiplies
     * by the same factor, so the two are inverses.
     */
    public static double ML2OZ(double ml) {
        return ml / 29.5735296875;
    }

    public static double OZ2ML(double oz) {
        return oz * 29.5735296875;
    }

    /**
     * Picks the fraction digits from the value. 2.0 prints with none; 2.5 prints "2.5"; 2.25
     * prints "2.25", or is rounded to one digit when maxDigits is 1. Grouping and the decimal mark
     * follow the default locale.
     */
    public static String formatNumber(double amount, int maxDigits) {
        NumberFormat mf = NumberFormat.getInstance();
        if (((amount * 10) % 10) == 0)
            mf.setMaximumFractionDigits(0);
        else if (maxDigits == 1 || ((amount * 100) % 100) == 0)
            mf.setMaximumFractionDigits(1);
        else
            mf.setMaximumFractionDigits(2);

        return mf.format(amount);
    }

    /**
     * Converts dp to pixels rounded to the nearest integer; at density 1.5, 10 dp gives 15 + 0.5 =
     * 15.5, which truncates to 15.
     */
    public static int dpToPixel(int sizeInDp) {
        Context ctx = BCApplication.getContext();
        float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (sizeInDp * scale + 0.5f);
    }

    /**
     * For the "zh" language the label goes before the number; otherwise it follows the number as a
     * suffix.
     */
    private static String formatPercentile(int value, int extResId) {
        return (BCPreferences.lg.equalsIgnoreCase("zh")) ? BCUtils.getLabel(extResId) + Integer.toString(value) : Integer.toString(value) + BCUtils.getLabel(extResId);
    }

    /**
     * Builds an ordinal text for 1 to 99; any other value returns null.
     */
    public static String getPercentileText(int percentile) {
        String pc = null;
        if (percentile > 0 && percentile < 100) {
            int res = 0;
            switch (percentile % 10)// Don't use last digit in case of 11, 12 or 13
            {
                case 1:
                    // 1 uses the First label, 11 uses the generic Th label, and other values
                    // ending in 1 (21, 31, ...) use the percentile21st label.
                    res = (percentile == 1) ? R.string.percentileFirst : (percentile != 11) ? R.string.percentile21st : R.string.percentileTh;
                    pc = formatPercentile(percentile, res);
                    break;
                case 2:
                    res = (percentile != 12) ? R.string.percentileSecond : R.string.percentileTh;
                    pc = formatPercentile(percentile, res);
                    break;
                case 3:
                    res = (percentile != 13) ? R.string.percentileThird : R.string.percentileTh;
                    pc = formatPercentile(percentile, res);
                    break;
                default:
                    pc = formatPercentile(percentile, R.string.percentileTh);
            }
        }
        return pc;
    }

    /**
     * Picks the singular or plural unit label for value. In the general case 1 or less is singular
     * and 2 or more is plural, so 0 takes the singular label.
     */
    public static String getPeriodText(int periodType, long value) {
        String period = "";
        switch (periodType) {
            case PERIODTYPE_DAYS:
                // Russian rule: values ending in 1 to 4 outside 11 to 20 use special forms, so 21
                // takes the singular and 2, 3 or 22 take the "234" form; 5 to 20 and 25 fall to
                // the general plural branch.
                if (BCPreferences.lg.equals("ru") && (value % 10 >= 1 && value % 10 <= 4) && !(value > 10 && value <= 20))
                    period = getLabel((value % 10 == 1) ? R.string.day : R.string.days234);
                else
                    period = getLabel((value > 1) ? R.string.days : R.string.day);
                break;
            case PERIODTYPE_WEEKS:
                if (BCPreferences.lg.equals("ru") && (value % 10 >= 1 && value % 10 <= 4) && !(value > 10 && value <= 20))
                    period = getLabel((value % 10 == 1) ? R.string.week : R.string.weeks234);
                else
                    period = getLabel((value > 1) ? R.string.weeks : R.string.week);
                break;
            case PERIODTYPE_MONTHS:
                if (BCPreferences.lg.equals("ru") && (value % 10 >= 1 && value % 10 <= 4) && !(value > 10 && value <= 20))
                    period = getLabel((value % 10 == 1) ? R.string.month : R.string.months234);
                else
                    period = getLabel((value > 1) ? R.string.months : R.string.month);
                break;
            case PERIODTYPE_YEARS:
                if (BCPreferences.lg.equals("ru") && (value % 10 >= 1 && value % 10 <= 4) && !(value > 10 && value <= 20))
                    period = getLabel((value % 10 == 1) ? R.string.year : R.string.years234);
                else
                    period = getLabel((value > 1) ? R.string.years : R.string.year);
                break;
        }

        return period;
    }

    /**
     * In-memory copy of the persisted cleanup list in the "BCCleanupFiles" file; it is loaded
     * lazily and reset to null by cleanupFiles.
     */
    static ArrayList<String> s_filesToDelete = null;

    /**
     * Registers f twice: with the JVM's delete-on-exit hook, and in the persisted list that is
     * rewritten in full on every call, so the path survives a process kill.
     */
    public static void deleteOnExit(File f) {
        f.deleteOnExit(); // Also register delete on exit for if we have time to run the method
        if (s_filesToDelete == null)
            s_filesToDelete = (ArrayList<String>) readFromFile("BCCleanupFiles");
        if (s_filesToDelete == null)
            s_filesToDelete = new ArrayList<>();

        s_filesToDelete.add(f.getAbsolutePath());
        writeToFile("BCCleanupFiles", s_filesToDelete);
    }

    /**
     * Deletes every listed path and ignores each delete's result, then removes the list file and
     * clears the cache. The next deleteOnExit therefore starts a new list, because the file is
     * gone.
     */
    public static void cleanupFiles() {
        if (s_filesToDelete == null)
            s_filesToDelete = (ArrayList<String>) readFromFile("BCCleanupFiles");

        if (s_filesToDelete != null) {
            for (String filepath : s_filesToDelete) {
                File f = new File(filepath);
                f.delete();
            }
            // Delete the file
            deleteFile("BCCleanupFiles");

            // Clear array
            s_filesToDelete = null;
        }
    }

    /**
     * Parses a number typed with either a dot or a comma as the decimal mark; null or empty input
     * gives 0.
     */
    public static double extractDouble(String st) {
        double d = 0;
        if (st == null || st.length() == 0)
            return 0;
        // Try first with simple string
        try {
            // Accepts standard Java notation such as "3.25" or "1e3".
            d = Double.valueOf(st);
        } catch (NumberFormatException ex) {
            // Try to decode fr format
            try {
                // Fallback for comma decimals with space grouping: "3,25" gives 3.25.
                // DecimalFormat.parse may stop at the first character it cannot use, so "12abc"
                // gives 12; text with no leading number gives 0.
                DecimalFormat nf = new DecimalFormat();
                DecimalFormatSymbols symbols = nf.getDecimalFormatSymbols();
                symbols.setDecimalSeparator(',');
                symbols.setGroupingSeparator(' ');
                nf.setDecimalFormatSymbols(symbols);
                // Number format exception, the number might be formatted with commas
                Number val = nf.parse(st);
                d = val.doubleValue();
            } catch (ParseException nfe) {
            } catch (NumberFormatException nfe) {
            }
        }
        return d;
    }

    /**
     * Snapshots a view into a new white-backed bitmap, adding a 35 px bottom margin for the
     * watermark and a 20 px top strip for the title. A 300x400 view with both becomes 300x455,
     * with the view drawn at y 20.
     */
    public static Bitmap bitmapFromView(View v, boolean addWatermark, String addTitle) {
        // The drawing cache must be enabled for getDrawingCache to return the rendered view; it is
        // disabled again once the copy is drawn.
        v.setDrawingCacheEnabled(true);
        Bitmap viewBmp = v.getDrawingCache();

        // Compute the output size and turn the ANTI-ALIAS mode on to have
        // text of good quality
        int w = v.getWidth();
        int h = v.getHeight();
        int y = 0;

        if (addWatermark) {
            // Add some margin on the bottom
            h += 35;
        }
        if (addTitle != null) {
            h += 20;
            y = 20;
        }

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);

        Canvas c = new Canvas(bmp);
        // Erase canvas
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.FILL);
        // Filling with white first keeps transparent parts of the view from coming out transparent
        // in the output.
        c.drawPaint(p);

        c.drawBitmap(viewBmp, 0, y, p);

        // The title is drawn only inside the watermark block, so a title without a watermark
        // leaves an empty 20 px strip.
        if (addWatermark) {
            // Write App info on graph
            p.setTextAlign(Paint.Align.CENTER);
            p.setColor(Color.argb(255, 40, 40, 40));
            p.setTextSize(12);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            if (addTitle != null)
                c.drawText(addTitle, (float) w / 2f, (float) 15, p);
            p.setColor(Color.argb(128, 200, 200, 200));
            p.setTextSize(28);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            // The app name is drawn in translucent light grey, centred, with its baseline 10 px
            // above the bottom inside the added margin.
            c.drawText(BCPreferences.getAppName(), (float) w / 2f, (float) h - 10, p);
        }

        v.setDrawingCacheEnabled(false);

        return bmp;
    }

    /**
     * Same layout as bitmapFromView but copied from an existing bitmap, with a 16 px title instead
     * of 12 px; b is neither recycled nor changed.
     */
    public static Bitmap bitmapFromBitmap(Bitmap b, boolean addWatermark, String addTitle) {
        // Compute the output size and turn the ANTI-ALIAS mode on to have
        // text of good quality
        int w = b.getWidth();
        int h = b.getHeight();
        int y = 0;

        if (addWatermark) {
            // Add some margin on the bottom
            h += 35;
        }
        if (addTitle != null) {
            h += 20;
            y = 20;
        }

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);

        Canvas c = new Canvas(bmp);
        // Erase canvas
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.FILL);
        c.drawPaint(p);

        c.drawBitmap(b, 0, y, p);

        if (addWatermark) {
            // Write App info on graph
            p.setTextAlign(Paint.Align.CENTER);
            p.setColor(Color.argb(255, 40, 40, 40));
            p.setTextSize(16);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            if (addTitle != null)
                c.drawText(addTitle, (float) w / 2f, (float) 15, p);
            p.setColor(Color.argb(128, 200, 200, 200));
            p.setTextSize(28);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            c.drawText(BCPreferences.getAppName(), (float) w / 2f, (float) h - 10, p);
        }
        return bmp;
    }

    /**
     * Stacks bmp2 below bmp1 on a canvas as wide as bmp1 and using bmp1's config; a wider bmp2 is
     * clipped at the right edge.
     */
    public static Bitmap mergeBitmap(Bitmap bmp1, Bitmap bmp2) {

        Bitmap bmpAll = Bitmap.createBitmap(bmp1.getWidth(),
                bmp1.getHeight() + bmp2.getHeight(), bmp1.getConfig());

        Canvas canvas = new Canvas(bmpAll);
        canvas.drawBitmap(bmp1, 0, 0, null);
        canvas.drawBitmap(bmp2, 0, bmp1.getHeight(), null);
        return bmpAll;

    }

    /**
     * Produces a sizeBackground square: the background is stretched to fill it, and the foreground
     * is scaled into a centred SizeForeground square, using the foreground's config.
     */
    public static Bitmap mergeBitmap2(Bitmap bmpBackground, int sizeBackground,
                                      Bitmap bmpForeground, int SizeForeground) {

        Bitmap bmpAll = Bitmap.createBitmap(sizeBackground, sizeBackground,
                bmpForeground.getConfig());

        Canvas canvas = new Canvas(bmpAll);
        // The source rect covers the whole background, so it is stretched even when its aspect
        // ratio is not square.
        canvas.drawBitmap(bmpBackground,
                new Rect(0, 0, bmpBackground.getWidth(),
                        bmpBackground.getHeight()), new Rect(0, 0,
                        sizeBackground, sizeBackground), null);

        // For 100 and 40 the destination is (30,30)-(70,70): left and top are (100-40)/2, right
        // and bottom are 50+20.
        canvas.drawBitmap(bmpForeground,
                new Rect(0, 0, bmpForeground.getWidth(),
                        bmpForeground.getHeight()),
                new Rect((sizeBackground - SizeForeground) / 2,
                        (sizeBackground - SizeForeground) / 2,
                        sizeBackground / 2 + SizeForeground / 2, sizeBackground
                        / 2 + SizeForeground / 2), null);
        return bmpAll;

    }

    /**
     * Logs two kilobyte figures: free memory within the current JVM heap, and memory the system
     * reports as available.
     */
    public static void debugShowAvailableMemory() {
        ActivityManager.MemoryInfo m = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) BCApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(m);
        log(Level.INFO, "Available Mem: " + (Runtime.getRuntime().freeMemory() / 1024) + " - " + (m.availMem / 1024));
    }

    /**
     * Puts a drawable of width x width dp at the button's left; setCompoundDrawables uses the
     * bounds as given, which is why they are set first.
     */
    public static Button setButtonLeftImage(Activity context, int idButton, int idImage, int width) {
        Button btn = (Button) context.findViewById(idButton);
        Drawable btnDrawable = context.getResources().getDrawable(
                idImage);
        btnDrawable.setBounds(0, 0, BCUtils.dpToPixel(width),
                BCUtils.dpToPixel(width));
        btn.setCompoundDrawables(btnDrawable, null, null, null);
        return btn;
    }

    /**
     * Writes image as JPEG into a new timestamped temporary folder and places the file URI in
     * EXTRA_STREAM; the caller still sends the intent. An IO failure leaves the intent without the
     * attachment.
     */
    public static void addImageToEmail(Context context, final String fileName, final Bitmap image, final Intent emailIntent, final int jpegCompressionFactor) {
        File tmpFolder = null;
        if (BCUtils.hasWritableSDCard()) {
            // Use the BabyConnect folder on the external storage (if available)
            tmpFolder = new File(Environment.getExternalStorageDirectory(), "BabyConnect");
        } else {
            // Use the cache folder
            tmpFolder = context.getCacheDir();
        }

        if (!tmpFolder.exists())
            tmpFolder.mkdirs();

        // Folder to hold the files to share temporarily
        File tmpFolder1 = new File(tmpFolder, "tmp" + System.currentTimeMillis());
        if (!tmpFolder1.exists())
            tmpFolder1.mkdirs();
        // The folder is listed for cleanup before the file is written, so it is registered even if
        // the write fails.
        deleteOnExit(tmpFolder1);
        try {
            File bmpFile = new File(tmpFolder1, fileName);
            FileOutputStream out = new FileOutputStream(bmpFile);
            image.compress(Bitmap.CompressFormat.JPEG, jpegCompressionFactor, out);
            out.close();

            // A file URI is attached, and the receiving app must be able to read that location.
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(bmpFile));

            // Delete file to cleanup cache
            deleteOnExit(bmpFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the three EXIF rotation tags to clockwise degrees; normal, flipped or unknown
     * orientations give 0.
     */
    static int exifOrientationToDegrees(int exifOrientation)
    {
        if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
        {
            return 90;
        }
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
        {
            return 180;
        }
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
        {
            return 270;
        }
        return 0;
    }

    /*
     * Checks if the sdcard is mounted with read/write access
     */
    public static boolean hasWritableSDCard() {
        // True only for MEDIA_MOUNTED; read-only or absent storage counts as not writable.
        boolean isSDCardWritable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isSDCardWritable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

        }
        return isSDCardWritable;
    }

    /**
     * Returns the default Image cache storage folder. This is either a sub-folder of the external storage (if available) or the package cache folder.
     */
    public static File getCacheDir(Context context) {
        // Find an appropriate spot on the sd card for the cache of images.
        File cacheDir;
        // Uses a fixed-named folder on writable external storage, or otherwise the context's cache
        // directory, and creates the folder when it is missing.
        if (BCUtils.hasWritableSDCard())
            cacheDir = new File(android.os.Environment.getExternalStorageDirectory(), "LazyList");
        else
            cacheDir = context.getCacheDir();

        // Make sure the folder exists
        if (!cacheDir.exists())
            cacheDir.mkdirs();

        return cacheDir;
    }

    /**
     * maxDuration is in seconds and sets the number of hour rows, while aduration is in minutes.
     * With 86400 the hour wheel lists 0 to 23; an aduration of 135 selects hour 2 and minute 15.
     */
    public static void initDurationWheels(WheelView wheelh, WheelView wheelm, int aduration, int maxDuration, Context context) {
        wheelh.setVisibleItems(5);
        wheelm.setVisibleItems(5);
        String hours[] = new String[maxDuration / 3600];
        String hoursLabels = " " + getLabel(R.string.hour);
        int i;
        for (i = 0; i < maxDuration / 3600; i++) {
            hours[i] = ((Integer) i).toString() + hoursLabels;
        }
        wheelh.setViewAdapter(new ArrayWheelAdapter<String>(context, hours));
        String mns[] = new String[60];
        String mnsLabels = " " + getLabel(R.string.mn);
        for (i = 0; i < 60; i++) {
            mns[i] = ((Integer) i).toString() + mnsLabels;
        }
        wheelm.setViewAdapter(new ArrayWheelAdapter<String>(context, mns));
        // The hour is selected only when it falls within the wheel's range; otherwise the wheel
        // keeps its current item.
        if ((aduration / 60) <= (maxDuration / 3600))
            wheelh.setCurrentItem((aduration / 60));

        // The minute wheel always lists 0 to 59, so aduration % 60 is always a valid item.
        wheelm.setCurrentItem(aduration % 60);
    }

    /**
     * Adds minutes to the wheels' current value and moves both wheels with animation. At 1 h 50
     * min, adding 15 gives 125, which shows 2 h 5 min.
     */
    public static void changeDurationWheels(WheelView wheelh, WheelView wheelm, int minutestoAdd) {
        int hours = wheelh.getCurrentItem();
        int minutes = wheelm.getCurrentItem();
        int aduration = hours * 60 + minutes + minutestoAdd;
        // Results of zero or below clamp both wheels to 0 without animation.
        if (aduration<=0) {
            wheelh.setCurrentItem(0);
            wheelm.setCurrentItem(0);
        }
        else {
            wheelh.setCurrentItem(aduration / 60, true);
            wheelm.setCurrentItem(aduration % 60, true);
        }
    }

    /**
     * Total minutes represented by the two wheels' current items.
     */
    public static int getDurationWheel(WheelView wheelh, WheelView wheelm) {
        int hours = wheelh.getCurrentItem();
        int minutes = wheelm.getCurrentItem();
        return hours * 60 + minutes;
    }

    /**
     * Shows the message on the UI thread with Close as the positive button and Send report as the
     * negative one. That is why BUTTON_NEGATIVE is the branch that builds the report mail.
     */
    public static void showErrorAndAskToSendReport(String message, Activity owner, Exception ex) {
        final Exception ex1 = ex;
        final String message1 = message;
        final Activity owner1 = owner;
        owner1.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showYesNoAlert(owner1, message1, getLabel(R.string.ErrorTitle), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            final Intent emailIntent = new Intent();
                            String[] tos = {BCPreferences.getAppName() + " Support <support@"
                                    + BCPreferences.getUrlDomain() + ">"};

                            // The body carries the message, the exception class and message, one
                            // line per stack frame, and then the device model, SDK level, app
                            // version and active user id.
                            String body = (message1 == null) ? "" : message1 + "\n";
                            body += ex1.getClass().getName() + "\n";
                            if (ex1.getMessage() != null) {
                                body += ex1.getMessage() + "\n";
                            }
                            for (StackTraceElement elt : ex1.getStackTrace()) {
                                body += elt.toString() + "\n";
                            }

                            // Adding model and version
                            body += "\n\n\n" + "--------------------------------\n"
                                            + "Model:" + android.os.Build.MODEL
                                            + " v" + android.os.Build.VERSION.SDK_INT
                                            + "\nVersion: " + BCPreferences.getAppVersion()
                                            + "\nUid:" + BCUser.getActiveUser().userId
                            ;

                            emailIntent.setType("text/html");
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, tos);
                            // The subject comes from a localized template with "%1" replaced by
                            // the app name.
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getLabel(R.string.settingsSupportEmailTitle).replace("%1", BCPreferences.getAppName()));
                            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                            emailIntent.setAction(Intent.ACTION_SEND);

                            owner1.startActivity(Intent.createChooser(emailIntent, getLabel(R.string.pleaseWait)));
                        }
                    }
                }, R.string.Close, R.string.SendReport);
            }
        });

    }

    /**
     * Copies srcFileName byte for byte. When destIsTmp is true the destination is the path as
     * given; otherwise it is a file with that name in the default private files directory.
     */
    public static boolean copyFile(String srcFileName, String destFileName, boolean destIsTmp)
    {
        final int MAX_BUFFER = 1024;
        InputStream fileIn = null;
        OutputStream fileOut = null;
        try {
            fileIn = new FileInputStream(new File(srcFileName));
            if (destIsTmp)
                fileOut = new FileOutputStream(new File(destFileName));
            else
                fileOut = new FileOutputStream(getFile(null, destFileName));

            byte[] readBuffer = new byte[MAX_BUFFER];
            for (;;) {
                int i = fileIn.read(readBuffer);
                // read returns -1 at end of file, and the check for zero or less also stops the
                // loop there.
                if (i <= 0) break;

                // * Write the i bytes read into the buffer
                fileOut.write(readBuffer, 0, i);
            }
        } catch (IOException ioe) {
            log(Level.SEVERE, "Cannot copy file : " + srcFileName + " to : " + destFileName, ioe);
        } finally {
            // * Doing files cleanup
            try {
                // Both streams are closed in finally, so they are released even after a failed
                // copy.
                if (fileIn != null)
                    fileIn.close();
                if (fileOut != null)
                    fileOut.close();
           } catch (IOException ioe) {
               log(Level.SEVERE, "Cannot copy file : " + srcFileName, ioe);
            }

        }
        return true;
    }

    /**
     * Cycles a text view between the specific sync error text and a generic error label, each with
     * a fade-in and fade-out set to 1200 ms. The two fade-out listeners hand off to each other, so
     * the cycle has no end condition here.
     */
    public static void showMessageWithAnimation(final SynchTypeError error, final TextView textview) {
        textview.setText(ErrorMessageUtils.getMessageError(error));
        final AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        textview.startAnimation(fadeIn);
        textview.startAnimation(fadeOut);
        fadeIn.setDuration(1200);
        fadeIn.setFillAfter(true);

        fadeOut.setDuration(1200);
        fadeOut.setFillAfter(true);
        // fadeIn has no start offset, so the fade-out is set to begin 4200 ms after it starts.
        fadeOut.setStartOffset(4200 + fadeIn.getStartOffset());

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The second step shows the generic error label with its own fade pair and the
                // same timings.
                textview.setText(BCUtils.getLabel(R.string.error_message));
                final AlphaAnimation fadeInStep2 = new AlphaAnimation(0.0f, 1.0f);
                final AlphaAnimation fadeOutStep2 = new AlphaAnimation(1.0f, 0.0f);

                textview.startAnimation(fadeInStep2);
                textview.startAnimation(fadeOutStep2);
                fadeInStep2.setDuration(1200);
                fadeInStep2.setFillAfter(true);

                fadeOutStep2.setDuration(1200);
                fadeOutStep2.setFillAfter(true);
                fadeOutStep2.setStartOffset(4200 + fadeInStep2.getStartOffset());

                fadeOutStep2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Restart the first step
                        textview.setText(ErrorMessageUtils.getMessageError(error));
                        // The original fadeIn and fadeOut objects are restarted, and their
                        // listeners still point back to step two, which keeps the loop going.
                        textview.startAnimation(fadeIn);
                        textview.startAnimation(fadeOut);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

    }

    /**
     * Converts each element with optString, so non-string values come back as text; a null array
     * gives null.
     */
    public static String[] getStringArray(JSONArray jsonArray) {
        String stringArray[] = null;
        if (jsonArray != null) {
            int length = jsonArray.length();
            stringArray = new String[length];
            for(int i=0; i<length; i++) {
                stringArray[i] = jsonArray.optString(i);
            }
        }
        return stringArray;
    }

    /**
     * Uses Java serialization; a value that is not Serializable raises NotSerializableException,
     * which is an IOException, so it is logged and null is returned.
     */
    public static byte[] serialize(Object obj) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(out);
            os.writeObject(obj);
            return out.toByteArray();
        } catch (IOException e) {
            BCUtils.log(Level.SEVERE, "Exception", e);
        }

        return null;
    }

    /**
     * Reverses serialize; a corrupt stream or an unknown class is logged and gives null.
     */
    public static Object deserialize(byte[] data) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            ObjectInputStream is = new ObjectInputStream(in);
            return is.readObject();
        } catch (IOException e) {
            BCUtils.log(Level.SEVERE, "Exception", e);
        } catch (ClassNotFoundException e) {
            BCUtils.log(Level.SEVERE, "Exception", e);
        }

        return null;
    }

    /**
     * Saves the image to the shared media store and offers it through a share chooser; if the
     * insert fails, nothing is shown.
     */
    public static void share(Activity activity, Bitmap image) {
        Uri uri = getImageUri(activity, image);

        if (uri != null) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("image/*");
            i.putExtra(Intent.EXTRA_STREAM, uri);
            activity.startActivity(Intent.createChooser(i, getLabel(R.string.settingsShareTitle)));
        }
    }

    /**
     * MediaStore.Images.Media.insertImage stores the bitmap with an empty title and returns its
     * content URI as a string, or null, and that string is parsed here.
     */
    public static Uri getImageUri(Context inContext, Bitmap inImage) {
        Uri uri = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "", null);
        if (path != null)
            uri = Uri.parse(path);

        return uri;
    }
}
