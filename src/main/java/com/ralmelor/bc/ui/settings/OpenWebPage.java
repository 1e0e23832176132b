/*
 * Opens a web page or store listing chosen by the intent action, then finishes at once, so the
 * activity shows nothing itself. Each action is compared with the app ID plus a suffix. Any action
 * that matches nothing opens the FAQ page in the current language.
 */
package com.ralmelor.bc.ui.settings;

import android.content.Intent;
import android.net.Uri;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.ui.BCActivity;

public class OpenWebPage extends BCActivity
{
	@Override
    public void onStart() {
        super.onStart();
        
        String action = getIntent().getAction();
        Intent myIntent;
        String url = BCPreferences.getNonSecuredServerUrl()+"faqa?lg="+BCPreferences.lg;
        
        if (action != null && action.equals(BCPreferences.getAppID()+".privacy")) {
            url = "https://www."+BCPreferences.getUrlDomain()+"/privacy";
        }
        else if (action != null && action.equals(BCPreferences.getAppID()+".tos")) {
            url = "https://www."+BCPreferences.getUrlDomain()+"/terms";
        }
        
        // This chain is separate from the one above, so the privacy and terms URLs set there are
        // kept when nothing here matches.
        if (action != null && action.equals(BCPreferences.getAppID()+".nyu")) {
            url = "https://www."+BCPreferences.getUrlDomain()+"/nyu_study";
        }
        else if (action != null && action.equals(BCPreferences.getAppID()+".shareRate")) {
	        // If the app came from neither store, the FAQ URL stays.
	        if (BCApplication.isAmazonMarket()) {
	        	url = "https://www.amazon.com/gp/mas/dl/android?p="+BCPreferences.getAppID();
	        }
	        else if (BCApplication.isAndroidMarket())
	        	url = "market://details?id="+BCPreferences.getAppID();
        }
		else if (action != null && action.equals(BCPreferences.getAppID()+".followUsFacebook")) {
			String fbId = BCPreferences.getFacebookPageId();
			// open the Facebook app if installed, otherwise fall back to the web page
			try{
				startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + fbId))
				);
				finish();
				return;
			}catch (Exception e) {
				url = "https://www.facebook.com/"+fbId;
			}
		}
        else if (action != null && action.equals(BCPreferences.getAppID()+".followUsTwitter")) {
        	url = "https://www.twitter.com/"+BCPreferences.getTwitterId();
        }
        
		myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(myIntent);						
		finish();
	}
}
