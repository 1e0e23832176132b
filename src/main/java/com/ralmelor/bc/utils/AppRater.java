/*
 * Decides at each launch whether to ask the user to rate the app, and builds that prompt as a
 * plain dialog. app_launched counts launches and records the first-launch time in the "apprater"
 * shared preferences, then calls showRateDialog once both the launch threshold and a time
 * threshold are met. The dialog's buttons write back into the same preferences: rating or
 * declining sets dontshowagain, which stops all later checks, while "later" stores a timestamp
 * that delays the next ask by one day. A static flag keeps a second dialog from opening while one
 * is on screen.
 */
package com.ralmelor.bc.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;

public class AppRater {
	/**
	 * Measured from the first recorded launch; 10 days is 10*24*60*60*1000 = 864,000,000 ms, which
	 * still fits the int arithmetic used below.
	 */
	private final static int DAYS_UNTIL_PROMPT = 10;
	private final static int LAUNCHES_UNTIL_PROMPT = 50;
    /**
     * True while a rate dialog is on screen and cleared only by the dialog's dismiss listener; it
     * is static, so it covers every context.
     */
    static boolean showing = false;
	
	public static void app_launched(final Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        if (prefs.getBoolean("dontshowagain", false))
        	return;
        
        // trial version never prompts !
		if (BCPreferences.isTrial() == true)
			return;
        
        // Counts the current launch before it is stored, so the very first launch yields 1.
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        Long date_firstLaunch = prefs.getLong("date_firstlaunch",  0);
        // Writes happen only up to the 50th launch, or when no first-launch time exists yet. After
        // that the stored count stays at 50 and every later launch computes 51.
        if ((launch_count <= LAUNCHES_UNTIL_PROMPT) || (date_firstLaunch == 0)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("launch_count", launch_count);
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            }
            editor.commit();
        }
        
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
        	// A non-zero showlater means the later button was pressed, and it replaces the
        	// first-launch date as the start of the wait. For example, pressed at T, the user is
        	// asked again on the first launch at or after T + 86,400,000 ms.
        	Long showlater = prefs.getLong("showlater", 0);
        	if (showlater > 0) {
        		// an ask later has been set, ask again after one day
        		if (System.currentTimeMillis() >= (showlater + (24 * 60 * 60 * 1000))) {
                    showRateDialog(mContext);
        		}
        		
        	}
        	else {
        		// first ask, wait for DAYS_UNTIL_PROMPT 
        		if (System.currentTimeMillis() >= (date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))) {
                    showRateDialog(mContext);
        		}
        	}
        }
	}   
	
	public static void setDontShowAgain(final Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
        	editor.putBoolean("dontshowagain", true);
            editor.commit();
        }
	}
	
	public static void showRateDialog(final Context mContext) {
        // Keeps dialogs from stacking when app_launched runs again before the user answers.
        if (showing == true)
        	return;
		
        showing = true;
        // The dialog takes its theme from the context when it is constructed, so the rater style
        // is applied before new Dialog and the regular style is restored at the end.
        mContext.setTheme(R.style.BabyConnectApp);
        
        final Dialog dialog = new Dialog(mContext);
        String appName = BCPreferences.getAppName();
        dialog.setTitle(BCUtils.getLabel(R.string.RateButtonYes).replace("%APP_NAME%", appName));

        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);
        
        TextView tv = new TextView(mContext);
        tv.setText(BCUtils.getLabel(R.string.RateAsk).replace("%APP_NAME%", appName));
        tv.setPadding(20, 0, 20, 30);
        ll.addView(tv);
        
        Button b1 = new Button(mContext);
        b1.setText(BCUtils.getLabel(R.string.RateButtonYes).replace("%APP_NAME%", appName));
        b1.setWidth(240);
        b1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// Setting dontshowagain before opening the store means the prompt never returns,
            	// even if the store cannot be opened.
            	setDontShowAgain(mContext);
                
            	String packageName = BCApplication.getContext().getApplicationInfo().packageName;
            	// Opens the store listing for this package, using the amzn scheme when s_isAmazon
            	// is set and the market scheme otherwise.
            	mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((BCPreferences.s_isAmazon==true) ? "amzn://apps/android?p=":"market://details?id=") + packageName)));
                dialog.dismiss();
            }
        });        
        ll.addView(b1);

        Button b2 = new Button(mContext);
        b2.setText(BCUtils.getLabel(R.string.RateButtonLater));
        b2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// Stores only the press time; app_launched turns it into the one-day wait.
            	SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putLong("showlater", System.currentTimeMillis());
                    editor.commit();
                }
                dialog.dismiss();
            }
        });        
        ll.addView(b2);
        
        Button b3 = new Button(mContext);
        b3.setText(BCUtils.getLabel(R.string.RateButtonNo));
        b3.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	setDontShowAgain(mContext);
                dialog.dismiss();
            }
        });        
        ll.addView(b3);
        
        // Clearing the flag here covers every exit, whether a button or a cancel closed the
        // dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                showing = false;
            }
        });        

        dialog.setContentView(ll);        
        dialog.show();
        
        mContext.setTheme(R.style.BabyConnect);
	}
}
