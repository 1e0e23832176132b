/*
 * Base activity that applies the language stored in preferences before creation, and restarts
 * itself on resume when the stored language no longer matches the one it was created with. Static
 * fields record whether an activity is in the foreground and which one it is; they are set in
 * onResume and cleared in onPause. A granted storage permission for the photo request code resumes
 * the photo upload.
 */
package com.ralmelor.bc.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.utils.BCImagePicker;

import java.util.Locale;

public abstract class BCActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    public static BCActivity topMostActivity; // static activity
    public static boolean activityVisible;
    /**
     * Language read at creation time, compared on each resume to detect a change made while the
     * activity was in the background.
     */
    private String _lg;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TOUPLOADPHOTO = 2;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FORHOME = 3;

    @Override protected void onCreate(Bundle savedInstanceState) {

        _lg= BCPreferences.getLanguageFromPrefs();
        if (_lg != null) {
            // This runs before super.onCreate, so resources loaded while the activity is created
            // resolve under the stored locale.
            setLanguage(_lg);
        }
        super.onCreate(savedInstanceState);
    }

    @Override protected void onResume() {

        String al= BCPreferences.getLanguageFromPrefs();
        if ( (al != null) || (_lg != null) )
        {
            // restart the activity if the language changed
            if ( (al == null) && (_lg != null) || (al != null) && (_lg == null) || (al!=null && _lg !=null && !al.equals(_lg)) )
            {
                finish();
                // getClass() reopens the concrete subclass rather than this abstract base.
                startActivity(new Intent(this,getClass()));
            }
        }
        super.onResume();

        // These statics are shared by all subclasses, and after onPause they stay false and null
        // until the next resume.
        activityVisible=true;
        topMostActivity =this;

    }

    @Override protected void onPause() {
        super.onPause();
        activityVisible=false;
        topMostActivity =null;
    }


    static public void setLanguage(String al)
    {
        Resources res = BCApplication.getContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // A code such as "pt_BR" becomes Locale("pt","BR"), and "fr" becomes Locale("fr"). ind > 0
        // means a leading underscore makes the whole string the language.
        int ind=al.indexOf('_');
        if (ind > 0)
        {
            conf.locale = new Locale(al.substring(0,ind), al.substring(ind+1));
        }
        else
            conf.locale=new Locale(al);

        // Changes the application context's resources, so the locale applies beyond this activity.
        res.updateConfiguration(conf, dm);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the first result is checked, so a denial or an empty result does nothing. The
        // FORHOME code has no case here.
        if (grantResults.length > 0 && grantResults[0]  == PackageManager.PERMISSION_GRANTED)
        {
            switch(requestCode)
            {


                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TOUPLOADPHOTO:
                    BCImagePicker.doUploadPhoto(this);
                    break;
            }
        }
    }

}
