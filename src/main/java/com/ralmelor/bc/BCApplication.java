/*
 * Holds process-wide state and helpers. It keeps a static reference to the application object that
 * other code reaches through getContext, a lazily built image loader, market and device feature
 * checks, trial-expiry handling, push registration and an analytics tracker. onCreate initializes
 * preferences before anything else because later steps, such as building the tracker, read them.
 * Push registration runs gcmRegister on a background task, stores the id, and posts it to the
 * server through the main activity only when it differs from the user's stored id. Many helpers
 * depend on HomeActivity.gMainActivity and fall back or skip their work when it is null.
 */
package com.ralmelor.bc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.ReminderManager;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.utils.BCImagePicker;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.bc.utils.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class BCApplication extends MultiDexApplication {
	
	private static Application instance;
	private static ImageLoader imageLoader;

	/**
	 * Setting the static reference in the constructor lets getContext return this object as soon
	 * as it exists, before onCreate runs.
	 */
	public BCApplication() {
		instance = this;
	}

	@Override
	public void onCreate() {
		instance = this;
        // Preferences are initialized first, ahead of super.onCreate, because getAnalyticTracker
        // below reads the app id and version from them.
        BCPreferences.initPreferences(this);
		super.onCreate();
		BCUtils.cleanupFiles();
		ReminderManager.load(getContext());
        getAnalyticTracker();
	}

	public static Context getContext() {
		// Falls back to the main activity only while no application object has been constructed;
		// once one exists, it is always returned.
		return instance == null ? HomeActivity.gMainActivity : instance;
	}
	
	public static View inflateDialog(int dialogLayoutId ) {
		return inflateDialog(dialogLayoutId, null, false);
	} 

	/**
	 * Inflates with the dialog context HomeActivity offers, else the application context;
	 * releaseContextForDialogs is called after every inflate whichever context was used.
	 */
	public static View inflateDialog(int dialogLayoutId, ViewGroup root, boolean attachToRoot) {
		Context context = HomeActivity.getContextForDialogs();
		if (context == null)
			context = BCApplication.getContext();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(dialogLayoutId, root, attachToRoot);
        HomeActivity.releaseContextForDialogs();
        return view;
	} 

	public static ImageLoader getImageLoader() {
	    // Built on the first call and shared by every later caller.
	    if (imageLoader == null) {
	    	imageLoader = new ImageLoader(instance);
	    }
		return imageLoader;
	}
	
	public static boolean isAndroidMarket(){
		return !BCPreferences.s_isAmazon;
	}
	
	public static boolean isAmazonMarket(){
		return BCPreferences.s_isAmazon;
	}
	
	/**
	 * Case-sensitive substring test on the manufacturer: "Amazon" matches, "amazon" does not, and
	 * a null manufacturer gives false.
	 */
	public static boolean isAmazonDevice(){
		String manufacturer = Build.MANUFACTURER;
		return manufacturer != null && manufacturer.indexOf("Amazon") >= 0;
	}
	
	public static boolean hasMap() {
		// note: maybe check for google play services 
		return !isAmazonDevice();
	}
	
	/**
	 * Outside the Android market, the picker is constructed once as a probe; if its class fails
	 * verification on this device the runtime throws VerifyError, which is reported as no photo
	 * support.
	 */
	public static boolean hasPhoto() {
		if (isAndroidMarket()) {
			return true;
		}
		try {
			@SuppressWarnings("unused")
			BCImagePicker picker = new BCImagePicker();
		}
		catch (VerifyError err) {
			return false;
		}
		return true;
	}
	
	public static boolean canCall() {
		// With no main activity to ask, calling is assumed possible; otherwise the answer comes
		// from the telephony system feature.
		if (HomeActivity.gMainActivity == null)
			return true;
		return HomeActivity.gMainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}
	
	/**
	 * Guards against stacking trial dialogs; set when one is shown and cleared when either button
	 * is clicked.
	 */
	static boolean s_showingTrialDialog = false;
	
	/**
	 * Returns true, shows the dialog and persists the expired flag only when the response Code
	 * equals 8888 and the main activity exists; a missing Code reads as 0, and a matching code
	 * with no activity returns false and records nothing.
	 */
	public static boolean checkTrialErrorResponse(JSONObject js) {
		// Check if trial mode is activated and the trial expired
		boolean trialExpired = js.optInt("Code") == 8888;
		if (trialExpired && HomeActivity.gMainActivity != null) {
			showTrialExpiredMessage();
			BCPreferences.setTrialExpired();
			return true;
		}
		return false;
	}
	
	/**
	 * Relies on the flag persisted by checkTrialErrorResponse, so once it is set every later call
	 * shows the dialog and returns true.
	 */
	public static boolean checkTrialExpired() {
		if (BCPreferences.hasTrialExpired()) {
			showTrialExpiredMessage();
			return true;
		}
		return false;
	}
	
	public static void showTrialExpiredMessage() {
		    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				s_showingTrialDialog = false;
				if (which == DialogInterface.BUTTON_POSITIVE) { // Buy -- go to market store
					// NEW_TASK is needed because the context used to start the store page may be
					// the application rather than an activity.
					Intent goToMarket = new Intent(Intent.ACTION_VIEW)
			    	    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			    	    .setData(Uri.parse("market://details?id=com.ralmelor.bc"));
					BCApplication.getContext().startActivity(goToMarket);
				}
				dialog.dismiss();
			}
		};
		if (!s_showingTrialDialog) {
			s_showingTrialDialog = true;
			// The label's %1 and %2 placeholders are replaced with the app name and the URL
			// domain.
			String msg = BCUtils.getLabel(R.string.TrialExpired);
			msg = msg.replace("%1", BCPreferences.getAppName());
			msg = msg.replace("%2", BCPreferences.getUrlDomain());
			BCUtils.showYesNoAlert(HomeActivity.gMainActivity, msg, BCUtils.getLabel(R.string.TrialExpiredTitle), listener, R.string.TrialPurchase, R.string.Cancel);
		}
	}

	/**
	 * Registration runs off the main thread because the messaging register call blocks. The server
	 * is updated only on a change: stored "a" and new "a" posts nothing, stored null and new "b"
	 * posts androidapid="b", and stored "a" and new null posts an empty value.
	 */
	public static void gcmRegisterBackground(final Context context) {
	    AsyncTask<Object, Object, String> asyn = new AsyncTask<Object, Object, String>() {
	        @Override
	        protected String doInBackground(Object... params) {
	        	try {
		            String regid = gcmRegister(context);
		            BCUser user = BCUser.getActiveUser();
		            if (user != null && HomeActivity.gMainActivity != null && !BCPreferences.s_xavDebug &&
		            		(regid == null && user.androidapid != null || regid != null && !regid.equals(user.androidapid))) {
				        List<NameValuePair> postData = new ArrayList<NameValuePair>();
				        postData.add(new BasicNameValuePair("androidapid", regid == null ? "" : regid));
				        HomeActivity.gMainActivity.setUserInfo(user, postData);	
		            }
	        	}
	        	catch (IOException ex) {
	        		// When register throws, gcmRegister never reaches its preference write, so the
	        		// stored id is unchanged and nothing is posted.
	        		BCUtils.log(Level.SEVERE, "Error during gcm registration " + ex.getMessage(), ex);
	        	}
	            return null;
	        }
	    };
	    asyn.execute(null, null, null);
	}

	final static String projectNrBCTrial = "YOUR_BC_TRIAL_SENDER_ID";
	final static String projectNrBC = "YOUR_BC_SENDER_ID";
	final static String projectNrDC = "YOUR_DC_SENDER_ID";

	/**
	 * DailyConnect takes precedence over trial, so a DailyConnect trial still gets the
	 * DailyConnect sender id.
	 */
	public static String getGcmSenderId() {
		return BCPreferences.isDailyConnect() ? projectNrDC :
			   BCPreferences.isTrial() ? projectNrBCTrial : projectNrBC;
	}
	/**
	 * Saves the returned id under PROPERTY_REG_ID before returning it, so the stored value follows
	 * the latest successful registration.
	 */
	public static String gcmRegister(Context context) throws IOException {
        String regid = null;
    	GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        regid = gcm.register(BCApplication.getGcmSenderId());
        BCUtils.log(Level.INFO, "Registration complete. regid:"+regid);
        BCPreferences.setStringSettings(PROPERTY_REG_ID, regid);
        return regid;
	}
	public static final String PROPERTY_REG_ID = "GCMRegistrationID";

	Tracker _analyticTracker = null;
	/**
	 * Synchronized so concurrent first calls build a single tracker; onCreate calls it so
	 * reporting is configured at startup. The session timeout is 10 seconds.
	 */
	synchronized Tracker getAnalyticTracker() {
		if (_analyticTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analytics.enableAutoActivityReports(this);
			_analyticTracker = analytics.newTracker("UA-00000000-0");
			_analyticTracker.setAppId(BCPreferences.getAppID());
			_analyticTracker.setAppVersion(BCPreferences.getAppVersion());
			_analyticTracker.enableExceptionReporting(true);
			_analyticTracker.enableAutoActivityTracking(true);
			_analyticTracker.setSessionTimeout(10);
		}
        return _analyticTracker;
	}

	/**
	 * Request code under which the owner activity receives the resolution dialog's result.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Returns true only on SUCCESS; a recoverable error shows the resolution dialog and still
	 * returns false, and an unrecoverable one logs and returns false.
	 */
	public static boolean checkPlayServices(Activity owner) {
		    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(owner);
		    if (resultCode != ConnectionResult.SUCCESS) {
		        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
		            GooglePlayServicesUtil.getErrorDialog(resultCode, owner,
		                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
		        } else {
		            Log.i("Register", "This device is not supported.");
		            return false;
		        }
		        return false;
		    }
		    return true;
		}

}
