/*
 * Shows one of several settings screens, chosen by the launching intent's data string, and keeps
 * them in step with the active user and the server. onCreate loads the screen's XML, sets a mode
 * flag and prunes entries by user type, language, store and feature switches.
 * onSharedPreferenceChanged turns account and notification edits into name/value pairs posted as
 * "UserSetInfo", whose reply reaches onSuccess or onError. Both end in resetAccountInfoValues,
 * which rewrites the stored fields from the active user while the change listener is detached, so
 * its own writes are never posted back.
 */
package com.ralmelor.bc.ui.settings;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.amazon.device.messaging.ADM;
import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.ui.ChildMenuAbstractActivity;
import com.ralmelor.bc.ui.login.LoginActivity;
import com.ralmelor.bc.utils.BCConnect;
import com.ralmelor.bc.utils.BCConnectAsynchResult;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.bc.utils.MyContextWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own change listener, its own server result handler and its own permission result
 * handler, so all three kinds of callback share the mode flags and postedPassword below.
 */
public class Preferences extends PreferenceActivity implements BCConnectAsynchResult, SharedPreferences.OnSharedPreferenceChangeListener, ActivityCompat.OnRequestPermissionsResultCallback {
    
    /**
     * Keys of the notification entries; the categories and params entries are enabled or disabled
     * as a pair with the master "Notifications" switch.
     */
    public static final String PREFKEY_NOTIFICATIONS_CATEGORIES = "NotificationCategories";

    /**
     * Sound and vibrate keys are ignored by onSharedPreferenceChanged so that writing their
     * defaults never triggers a server post.
     */
    public static final String PREFKEY_NOTIFICATIONS_SOUND = "NotificationsSound";
    public static final String PREFKEY_NOTIFICATIONS_VIBRATE = "NotificationsVibrate";
    public static final String PREFKEY_NOTIFICATIONS_PARAMS = "NotificationParams";

    /**
     * The per-category notification keys below are declared here but not read anywhere in this
     * class.
     */
    public static final String PREFKEY_NOTIFICATIONS_MEDICAL = "NotificationsMedical";
    public static final String PREFKEY_NOTIFICATIONS_DROPOFF = "NotificationsDropOffPickUp";
    public static final String PREFKEY_NOTIFICATIONS_MESSAGE = "NotificationsMessage";
    public static final String PREFKEY_NOTIFICATIONS_SLEEP = "NotificationsSleep";
    public static final String PREFKEY_NOTIFICATIONS_PHOTO = "NotificationsPhoto";

    public static final String PREFKEY_NOTIFICATIONS_LOCATION = "NotificationsMyLocation";
    public static final String PREFKEY_NOTIFICATIONS_MILESTONE = "NotificationsMilestone";
    public static final String PREFKEY_NOTIFICATIONS_DIAPER = "NotificationsDiaper";
    public static final String PREFKEY_NOTIFICATIONS_MOOD = "NotificationsMood";
    public static final String PREFKEY_NOTIFICATIONS_ACTIVITY = "NotificationsActivity";

    /**
     * Request code passed to requestPermissions and checked again in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_VIBRATE = 4;
    
    /**
     * Lazily built cache shared by every instance; stays null until getPrefKeyToShowInSummary is
     * first called.
     */
    static String [] s_showValueInSummary = null;

    /**
     * Returns the keys whose current value is shown as the entry's summary, building the array on
     * the first call and reusing it afterwards. Keys with no matching entry on the loaded screen
     * are skipped by callers, since findPreference returns null for them.
     */
    protected static String[] getPrefKeyToShowInSummary()
    {
        if ( s_showValueInSummary == null) {
            s_showValueInSummary =  new String[] {
                 "BottleUnit"
                    , "WeightUnit"
                    , "HeightUnit"
                    , "HeadSizeUnit"
                    , "Temperature"
                    , "GrowthPercentile"
                    , "DateForPercentile"
                    , "PrefsReportTimeActivity"
                    , "PrefsReportTimeSleep"
                    , "PrefsReportTimeFeed"
                    , "PrefsEmailSortOrder"
                    , "PrefsSynchSchedule"
                    , "PrefsConnectionType"
                    , "PrefsIntervalCalc"
                    , "PrefsSyncTimers2"

                    , "CustoDiaperLabel"
                    , "CustoPoopyLabel"
                    , "CustoPoopyPottyLabel"
                                              };
        }
        return s_showValueInSummary;
    }
    
    /**
     * Mode flags set in onCreate; at most one is true per instance. The "customize" screen and the
     * default screen leave all four false, which sends their changes to the final else branch of
     * onSharedPreferenceChanged.
     */
    boolean isAccountInfo = false;
    boolean isNotifications = false;
    boolean isPreferences = false;
    boolean isCusto = false;
    /**
     * Password sent with a pending "UserSetInfo" request; onSuccess uses it to update the stored
     * login and onError drops it.
     */
    String postedPassword = null;

    @Override
    protected void onStart() {
        super.onStart();
        // Runs before the summaries are filled so that the account and notification values shown
        // come from the active user, not from stale stored text.
        resetAccountInfoValues();

        String[] toCheckForSummary = getPrefKeyToShowInSummary();
        Preference pref;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // The prefs and custom-diaper screens refresh every key in the summary list; any other
        // screen only refreshes the language entry, which exists only on the default screen.
        if (isPreferences || isCusto) {
            for (String t : toCheckForSummary) {
                pref = findPreference(t);
                if (pref != null) {
                    // A ListPreference shows its readable entry label rather than the stored
                    // value, for example a label such as "Ounces" instead of an internal code.
                    if (ListPreference.class.isInstance(pref)) {
                        pref.setSummary(((ListPreference) pref).getEntry());
                    } else {
                        pref.setSummary(sp.getString(t, ""));//reformat the text for showing in summary
                    }
                }
            }
        } else {
            pref = findPreference("PrefsLanguage");
            if (pref != null) {
                if (ListPreference.class.isInstance(pref)) {
                    pref.setSummary(((ListPreference) pref).getEntry());
                } else {
                    pref.setSummary(sp.getString("PrefsLanguage", ""));//reformat the text for showing in summary
                }
            }
        }

        // The long-click handler is attached only when one of the two keys is on this screen, so
        // other screens keep the standard list behaviour.
        if (null != findPreference("PrefsSupportRequest") || null != findPreference("PrefsLanguage")) {
            ListView lv = getListView();
            if(null!=lv) {

                // long click on support toggles debug mode, on language shows the extended language list
                lv.setOnItemLongClickListener(
                        new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> arg0, View v, int index, long id) {
                                // getItemAtPosition returns the Preference object drawn at that
                                // row, which is what the type checks below test.
                                Object obj = lv.getItemAtPosition(index);
                                if (obj instanceof PreferenceScreen) {
                                    PreferenceScreen pf = (PreferenceScreen) obj;
                                    if (pf.getKey() != null && pf.getKey().equalsIgnoreCase("PrefsSupportRequest")) {
                                        BCUtils.toggleDebugMode(Preferences.this);
                                        return true;
                                    }
                                }
                                if (obj instanceof ListPreference) {
                                    ListPreference lp = (ListPreference) obj;
                                    if (lp.getKey() != null && lp.getKey().equalsIgnoreCase("PrefsLanguage")) {
                                        // Swaps in the extended entry and value arrays; the list
                                        // is widened only for this instance and returns to the
                                        // standard arrays the next time the screen is inflated.
                                        lp.setEntries(R.array.PrefsLanguage2);
                                        lp.setEntryValues(R.array.PrefsLanguageValues2);
                                    }
                                }
                                // Returning false leaves the long click unconsumed, including
                                // after the language arrays were swapped.
                                return false;
                            }
                        }
                );
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Every resource lookup of this activity goes through the context returned by
        // MyContextWrapper.wrap.
        super.attachBaseContext(MyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Applied before super.onCreate and before any preference XML is inflated, so the titles
        // loaded below use the stored language.
        String lg = BCPreferences.getLanguageFromPrefs();
        if (lg != null) {
            BCActivity.setLanguage(lg);
        }

        super.onCreate(savedInstanceState);

        // The data string picks the screen: "account", "prefs", "custodiapers", "notifications",
        // "customize", or anything else including null for the main screen.
        String action = getIntent().getDataString();
        
        if (action != null && action.equals("account")) 
        {        	
            isAccountInfo = true;
            BCUser user = BCUser.getActiveUser();
            addPreferencesFromResource(R.xml.preferences_account);
                    
            // User type 10 or a non-zero clccid hides the user-type entry; a non-zero clccid also
            // hides email and password.
            if (user != null && ( user.userType == 10 || user.clccid != 0)) {
                PreferenceScreen screen = getPreferenceScreen();

                for (int i = 0; screen != null && i < screen.getPreferenceCount(); i ++)
                {
                    Preference pf = screen.getPreference(i);
                    String pfkey = pf == null ? null : pf.getKey();
                    if (pfkey != null) {
                        if (pfkey.equalsIgnoreCase("AccountUserType")) {
                            screen.removePreference(pf);
                            // Removing shifts later entries down by one, so the index steps back;
                            // with entries [A, AccountUserType, B], removing index 1 moves B to
                            // index 1, which would be skipped without the decrement.
                            i--;
                        }
                        else if (user.clccid != 0 && (pfkey.equalsIgnoreCase("AccountEmail") || pfkey.equalsIgnoreCase("AccountPassword"))) {
                            screen.removePreference(pf);
                            i--;
                        }
                    }
                }
            }
            
            PreferenceScreen screen = getPreferenceScreen();
            
            // Looks for the automatic summary email checkbox and stops after the first match.
            for (int i = 0; screen != null && i < screen.getPreferenceCount(); i ++)
            {
                Preference pf = screen.getPreference(i);
                if (pf != null && pf.getKey() != null && pf.getKey().equalsIgnoreCase("automaticSummaryEmail"))
                {
                    // The checkbox is kept only when the feature is available and the user has a
                    // non-empty getHasEmFromCC value, which replaces the placeholder in both title
                    // and summary.
                    if (BCPreferences.isSendAutomaticEmailSettingAvailable()) {
                        CheckBoxPreference checkboxPf = (CheckBoxPreference) pf;
                        String hasEmFromCC = user != null ? user.getHasEmFromCC() : null;
                        if (hasEmFromCC != null && hasEmFromCC.length() > 0) {
                            checkboxPf.setSummary((BCUtils.getLabel(R.string.settingsAccountAutomaticSummaryEmailSummary)).replace("%DAYCARE_NAME%", hasEmFromCC));
                            checkboxPf.setTitle((BCUtils.getLabel(R.string.settingsAccountAutomaticSummaryEmailTitle)).replace("%DAYCARE_NAME%", hasEmFromCC));
                            // Checked means not disabled, the inverse of isEmDisable;
                            // onSharedPreferenceChanged inverts it again when posting "emO".
                            checkboxPf.setChecked(!BCUser.getActiveUser().isEmDisable());
                        }
                        else {
                            screen.removePreference(checkboxPf);
                        }
                    }
                    else {
                        screen.removePreference(pf);
                    }
                    break;
                }
            }            
        }
        else if (action != null && action.equals("prefs"))
        {
            isPreferences = true;
            addPreferencesFromResource(R.xml.preferences_prefs);

            // The customization entry is hidden when the new customization is already enabled or
            // its synchronization is unavailable.
            Preference custoPrefs = findPreference("prefEnableCustomization");
            if(null != custoPrefs &&
                    (BCPreferences.hasNewCustomizationEnable() ||
                            !BCPreferences.isCustoSynchronizationAvailable())
                    ) {
                getPreferenceScreen().removePreference(custoPrefs);
            }

            // The timer-sync and save-start-sleeping entries live in the sync category and are
            // removed together when the timer feature is unavailable.
            PreferenceGroup catSyncPrefs = (PreferenceGroup) findPreference("prefSynchCategoryKey");
            Preference timerSyncPrefs = null == catSyncPrefs ? null : catSyncPrefs.findPreference("PrefsSyncTimers2");
            Preference preference = null == catSyncPrefs ? null : catSyncPrefs.findPreference("PrefsSaveStartSleeping2");

            if(null != timerSyncPrefs) {
                if(!BCPreferences.isSyncTimerFeatureAvailable()) {
                    catSyncPrefs.removePreference(timerSyncPrefs);
                    catSyncPrefs.removePreference(preference);
                }
            }
        }
        else if (action != null && action.equals("custodiapers"))
        {
            isCusto = true;
            addPreferencesFromResource(R.xml.preferences_custodiapers);
        }
          else if (action != null && action.equals("notifications"))
        {	  isNotifications = true;
            // Below API level 8 no notification screen is loaded; the alert's button closes the
            // activity.
            if (Build.VERSION.SDK_INT >= 8)
            {
                addPreferencesFromResource(R.xml.preferences_notifications);

                // the vibration option is not offered on Amazon devices
                Object vibObj = BCApplication.isAmazonDevice() ? null : getSystemService("vibrator");
                Vibrator vibObject = vibObj instanceof Vibrator ? (Vibrator) vibObj : null;
                // A device counts as having vibration only when the system service is a Vibrator
                // and reports hardware.
                boolean hasVibration = vibObject != null && vibObject.hasVibrator();
                if(hasVibration) {
                    // When the permission is missing it is requested; a refusal later removes the
                    // option through onRequestPermissionsResult.
                    int status = ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE);
                    if (PackageManager.PERMISSION_GRANTED != status) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.VIBRATE}, MY_PERMISSIONS_REQUEST_VIBRATE);
                    }
                }
                // Without vibration hardware the option is removed at once, without asking for the
                // permission.
                if (!hasVibration) {
                    removeVibratorOption();
                }
            } else {
                BCUtils.showAlert(this, BCUtils.getLabel(R.string.prefNoNotification), BCUtils.getLabel(R.string.ErrorTitle), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        finish();
                    }
                    
                });
            }
        }
        else if (action != null && action.equals("customize"))
        {   addPreferencesFromResource(R.xml.preferences_customize);

            // Key of the diaper-label customization entry, kept only for English.
            final String custoDiaper = "custodiaper";
            if (!BCPreferences.lg.equals("en")) {
                //customization of Diaper label is only for English.
                final PreferenceScreen screen = getPreferenceScreen();
                // Stops at the first matching entry, so the index needs no adjustment after
                // removal.
                for (int i=0;i<screen.getPreferenceCount();i++)
                {
                    Preference pf = screen.getPreference(i);
                    if (pf.getKey() != null && pf.getKey().equalsIgnoreCase(custoDiaper)) {
                        screen.removePreference(pf);
                        break;
                    }
                }
            }
        }
        else
        {
            addPreferencesFromResource(R.xml.preferences);

            BCUser user = BCUser.getActiveUser();

            // With no active user the type defaults to 1, which fails the type 2 or 10 tests
            // below.
            int userType = (user == null ? 1
                    : user.userType);
            // Each flag decides whether an entry stays: social links need a configured id,
            // dashboard and summary-email entries need their feature and user type 2 or 10, and
            // the NYU entry needs English and not isDailyConnect.
            boolean hasFollowUsFacebook = BCPreferences.getFacebookPageId() != null ? true : false,
                hasFollowUsTwitter = BCPreferences.getTwitterId() != null ? true : false,
                hasCustoDashboard = BCPreferences.isDashboardCustomizationFeatureAvailable() && (userType == 2
                || userType == 10), hasSummaryEmail = BCPreferences.isSummaryEmailFeatureAvailable() && (userType == 2
                || userType == 10), hasNYU = BCPreferences.lg.equals("en") && !BCPreferences.isDailyConnect();

            // The scan below runs only when at least one entry must go; otherwise the full screen
            // is kept as inflated.
            if (!hasFollowUsFacebook || !hasFollowUsTwitter || !BCPreferences.lg.equals("en") || !hasCustoDashboard || !hasSummaryEmail || !hasNYU) {
                PreferenceScreen screen = getPreferenceScreen();
                for (int i = 0; i < screen.getPreferenceCount(); i++) {
                    Preference pf = screen.getPreference(i);
                    if (pf.getKey() != null) {
                        if (!hasFollowUsFacebook || !hasFollowUsTwitter) {
                            // The ContactUs category is handled here and skipped by continue, so
                            // the later key checks never apply to it.
                            if (pf.getKey().equalsIgnoreCase("ContactUs") && pf instanceof PreferenceCategory) {
                                PreferenceCategory pfc = (PreferenceCategory) pf;
                                for (int j = 0; j < pfc.getPreferenceCount(); j++) {
                                    Preference pf2 = pfc.getPreference(j);
                                    if (pf2.getKey() != null && !hasFollowUsFacebook && pf2.getKey().equalsIgnoreCase("FollowUsFacebook")) {
                                        pfc.removePreference(pf2);
                                        j--;
                                    } else if (pf2.getKey() != null && !hasFollowUsTwitter && pf2.getKey().equalsIgnoreCase("FollowUsTwitter")) {
                                        pfc.removePreference(pf2);
                                        j--;
                                    }
                                }
                                continue;
                            }
                        }

                        // In languages other than English the whole settingsAboutUs category goes;
                        // otherwise, when hasNYU is false, only its settingsNYUSleepStudy child is
                        // removed.
                        if (!BCPreferences.lg.equals("en") && pf.getKey().equalsIgnoreCase("settingsAboutUs")) {
                            screen.removePreference(pf);
                            i--;
                        } else if (!hasNYU && pf.getKey().equalsIgnoreCase("settingsAboutUs") && pf instanceof PreferenceCategory) {
                            PreferenceCategory pfc = (PreferenceCategory) pf;
                            for (int j = 0; j < pfc.getPreferenceCount(); j++) {
                                Preference pf2 = pfc.getPreference(j);
                                if (pf2.getKey() != null && pf2.getKey().equalsIgnoreCase("settingsNYUSleepStudy")) {
                                    pfc.removePreference(pf2);
                                    j--;
                                }
                            }
                        } else if (!hasCustoDashboard && pf.getKey().equalsIgnoreCase("CustomizeDashboard")) {
                            screen.removePreference(pf);
                            i--;
                        } else if (!hasSummaryEmail && pf.getKey().equalsIgnoreCase("SummaryEmail")) {
                            screen.removePreference(pf);
                            i--;
                        }
                    }
                }
            }

            // Admin users get an extra entry appended at the end of the main screen.
            if (user != null && user.isBCAdmin())
            {
                Preference adminPref = new Preference(this);
                adminPref.setTitle("Admin Login As");
                adminPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {   
                    public boolean onPreferenceClick(Preference pref) {
                        // The entered email is posted with "m"=1 as "AdminLoginAs"; cancelling
                        // does nothing.
                        BCUtils.showInputAlert(Preferences.this, "Email Address", "", "Login As", new BCUtils.InputAlertListener() {
                            public void onOkPressed(String text)
                            {
                                ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();
                                
                                postData.add(new BasicNameValuePair("email", text));
                                postData.add(new BasicNameValuePair("m", "1"));
                                
                                BCConnect.asynchCommandRequest(Preferences.this, R.string.pleaseWait, "AdminLoginAs", new BCConnectAsynchResult() {                                    
                                    public void onError(String error) 
                                    {
                                        Preferences.this.onError(error);
                                    }                                    

                                    @Override
                                    public void redirectToLogin() {
                                        Preferences.this.redirectToLogin();
                                    }

                                    // Turns on the debug flag and stores the returned email as the
                                    // user name, with a credential built from a fixed prefix and
                                    // the previous user's email, before the shared onSuccess saves
                                    // the returned user.
                                    public void onSuccess(JSONObject result) throws JSONException
                                    {
                                        BCPreferences.s_xavDebug = true;
                                        String oldUser = BCUser.getActiveUser().email;
                                        String newUser = result.optString("Email", "");
                                        BCPreferences.setUserName(newUser, "Admin!@#$^&*():" + oldUser);
                                        Preferences.this.onSuccess(result);
                                    }                                                                        
                                }, postData);
                            }
                            public void onCancelPressed()
                            {
                            }
                        });
                        return true;
                    }
                });
                
                PreferenceScreen screen = getPreferenceScreen();
                screen.addPreference(adminPref);
            }

            // On the Amazon store build the rate entry inside settingsShare is retitled; the scan
            // stops at the first settingsRate child.
            final boolean isAmazonMarket = BCApplication.isAmazonMarket();
            if (isAmazonMarket)
            {
                PreferenceScreen screen = getPreferenceScreen();
                BCApplication.isAmazonDevice();

                for (int i=0;i<screen.getPreferenceCount();i++)
                {
                    Preference pf = screen.getPreference(i);
                    if (pf.getKey() != null && pf.getKey().equalsIgnoreCase("settingsShare") && pf instanceof PreferenceCategory)
                    {
                        PreferenceCategory pfc = (PreferenceCategory) pf;
                        for (int j=0;j<pfc.getPreferenceCount();j++)
                        {
                            Preference pf2 = pfc.getPreference(j);
                            if (pf2.getKey() != null && pf2.getKey().equalsIgnoreCase("settingsRate"))
                            {
                                pf2.setTitle(R.string.settingsShareRateAmazonTitle);
                                break;
                            }
                        }
                    }
                }
            }
        }
        
        // Registered last, after all pruning; resetAccountInfoValues later detaches and
        // re-attaches the same listener around its own writes.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Looks one level deep: top-level entries that are not categories are skipped, and each
     * category loses at most its first vibrate entry.
     */
    public void removeVibratorOption() {
        Preference pref;
        PreferenceScreen screen = getPreferenceScreen();
        for (int i=0;i<screen.getPreferenceCount();i++) {
            pref = screen.getPreference(i);
            if(!(pref instanceof PreferenceCategory)) continue;
            PreferenceCategory pfc = (PreferenceCategory) pref;
            for (int j=0;j<pfc.getPreferenceCount();j++) {
                pref = pfc.getPreference(j);
                if (pref.getKey() != null && pref.getKey().equalsIgnoreCase(PREFKEY_NOTIFICATIONS_VIBRATE)) {
                    pfc.removePreference(pref);
                    break;
                }
            }
        }
    }

    /**
     * Vibration is kept only when the first result is a grant for the vibrate request; an empty
     * result array, a refusal or any other request code removes the option.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && requestCode == MY_PERMISSIONS_REQUEST_VIBRATE) {
            //ok , keep vibration
        } else {
            removeVibratorOption();
        }
    }
    
    @Override
    protected void onDestroy()
    {
        // Detaches the listener registered in onCreate and in resetAccountInfoValues before the
        // activity goes away.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
    
    /**
     * Collects changed account or notification fields into postData and sends them once at the
     * end, only if anything was added. Prefs and custom-diaper changes return early after
     * refreshing summaries, so they are never posted.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {       
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        
        BCUser user = BCUser.getActiveUser();
        
        if (isAccountInfo)
        {
            // Email and name are posted only when they differ from the user's current value; an
            // empty value shows an error and resetAccountInfoValues restores the stored text, and
            // the early return keeps the added pair from being sent.
            if (key.equals("AccountEmail"))
            {
                String value = prefs.getString(key, "");
                if (!value.equals(user.getEmailForSettings()))
                {
                    postData.add(new BasicNameValuePair("email", value));
                    if (value == null || value.length() == 0)
                    {
                        BCUtils.showError(this, R.string.errorEmail);
                        resetAccountInfoValues();
                        return;
                    }
                }
            }
            else if (key.equals("AccountName"))
            {
                String value = prefs.getString(key, "");
                if (!value.equals(user.getNameForSettings()))
                {
                    postData.add(new BasicNameValuePair("name", value));
                    if (value == null || value.length() == 0)
                    {
                        BCUtils.showError(this, R.string.errorName);
                        resetAccountInfoValues();
                        return;
                    }
                }
            }
            else if (key.equals("AccountPhone"))
            {
                String value = prefs.getString(key, "");
                if (!value.equals(user.getPhoneForSettings()))
                {
                    postData.add(new BasicNameValuePair("phone", value));
                }
            }
            else if (key.equals("AccountPassword"))
            {
                // The stored password is always reset to blank, so any entry counts as a change
                // and is posted; it is remembered so onSuccess can update the saved login.
                String value = prefs.getString(key, "");
                postData.add(new BasicNameValuePair("password", value));
                if (value == null || value.length() == 0)
                {
                    BCUtils.showError(this, R.string.errorPasswordEmpty);
                    resetAccountInfoValues();
                    return;
                }
                postedPassword = value;
            }
            else if (key.equals("AccountUserType"))
            {
                String sValue = prefs.getString(key, "0");
                // The list stores the type as a string, for example "2", compared with the numeric
                // userType before posting "ut".
                if (Integer.valueOf(sValue).intValue() != user.userType)
                {
                    postData.add(new BasicNameValuePair("ut", sValue));
                }
            } else if (key.equals("automaticSummaryEmail")) {
                boolean enable = prefs.getBoolean(key, false);
                // The flag is inverted for the server: a checked box sends "0" and an unchecked
                // box sends "1".
                postData.add(new BasicNameValuePair("emO", enable ? "0": "1"));//change to server key
            }
        }
        else if (isNotifications)
        {
            // Switching notifications on or off also enables or disables the categories and params
            // entries and records the state on the user under index 0.
            if (key.equals("Notifications"))
            {
                boolean value = prefs.getBoolean(key, false);
                Preference tmpPref = findPreference(PREFKEY_NOTIFICATIONS_CATEGORIES);
                tmpPref.setEnabled(value);
                tmpPref = findPreference(PREFKEY_NOTIFICATIONS_PARAMS);
                tmpPref.setEnabled(value);
                user.enableNotification(0, value);
                if (value) {
                    // Reading with default true and writing back stores the defaults explicitly;
                    // when this changes them, the listener fires again for those keys and the last
                    // branch of this block returns without posting.
                    boolean sound = prefs.getBoolean(PREFKEY_NOTIFICATIONS_SOUND, true);
                    boolean vibrate = prefs.getBoolean(PREFKEY_NOTIFICATIONS_VIBRATE, true);

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putBoolean(PREFKEY_NOTIFICATIONS_SOUND, sound);
                    editor.putBoolean(PREFKEY_NOTIFICATIONS_VIBRATE, vibrate);
                    editor.commit();

                    final ProgressDialog progressdialog = ProgressDialog.show(this, "", BCUtils.getLabel(R.string.pleaseWait), true);
                    // On Amazon devices the registration id is requested or compared, and the
                    // progress dialog is dismissed at once in this path, whether or not an id was
                    // sent.
                    if (BCApplication.isAmazonDevice()) {
                        if (BCPreferences.isADMAvailable()) {
                            ADM adm = new ADM(this);
                            final String regId = adm.getRegistrationId();
                            // With no id yet a registration is started and nothing is posted; an
                            // id that differs from the stored androidapid is posted with the
                            // current notification flags.
                            if (regId == null) {
                                BCUtils.log(Level.INFO, "ADM register");
                                adm.startRegister();
                            } else if (!regId.equals(user.androidapid)) {
                                postData.add(new BasicNameValuePair("amzRegid", regId));
                                postData.add(new BasicNameValuePair("notifflags", user.notificationFlags));
                            }
                        }
                        if (progressdialog != null) {
                            progressdialog.dismiss();
                        }
                    } else {
                        // Elsewhere registration runs off the main thread, because gcmRegister may
                        // block and can throw IOException.
                        new AsyncTask<String, Integer, String>() {
                            String errorMsg;

                            @Override
                            protected String doInBackground(String... params) {
                                String res = null;
                                try {
                                    res = BCApplication.gcmRegister(Preferences.this);
                                } catch (IOException ex) {
                                    BCUtils.log(Level.SEVERE, "Error during gcm registration" + ex.getMessage(), ex);
                                    errorMsg = ex.getLocalizedMessage();
                                }
                                return res;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                if (progressdialog != null) {
                                    progressdialog.dismiss();
                                }
                                // A null result shows the caught error message if there is one; a
                                // null result without a message does nothing.
                                if (result == null) {
                                    if (errorMsg != null) {
                                        BCUtils.showError(Preferences.this, errorMsg);
                                    }
                                } else {
                                    // The new id is stored on the user and posted with the flags
                                    // in its own request, separate from this method's postData.
                                    user.androidapid = result;
                                    List<NameValuePair> postData = new ArrayList<NameValuePair>();
                                    postData.add(new BasicNameValuePair("androidapid", (user.androidapid == null ? "" : user.androidapid)));
                                    postData.add(new BasicNameValuePair("notifflags", user.notificationFlags));
                                    BCConnect.asynchCommandRequest(Preferences.this, R.string.pleaseWait, "UserSetInfo", Preferences.this, postData);
                                }
                            }
                        }.execute(null, null, null);
                    }
                } else {
                    // Turning notifications off clears the id; the empty id and flags are posted
                    // unless the debug flag is set.
                    user.androidapid = null;
                    if (!BCPreferences.s_xavDebug) {
                        postData.add(new BasicNameValuePair("androidapid", (user.androidapid == null ? "" : user.androidapid)));
                        postData.add(new BasicNameValuePair("notifflags", user.notificationFlags));
                    }
                }
            } else if (key.equals(PREFKEY_NOTIFICATIONS_SOUND) || key.equals(PREFKEY_NOTIFICATIONS_VIBRATE)) {
                return;
            }
        }
        else if(isPreferences || isCusto) {
            // Any key in the summary list gets its summary refreshed, a ListPreference by entry
            // label and other entries by stored text.
            String[] toCheck = getPrefKeyToShowInSummary();

            for (String t : toCheck) {
                if (key.equals(t)) {
                    Preference pref = findPreference(key);
                    if (pref != null) {
                        if (ListPreference.class.isInstance(pref)) {
                            pref.setSummary(((ListPreference) pref).getEntry());
                        } else {
                            pref.setSummary(prefs.getString(key, ""));//reformat the text
                        }
                    }
                }
            }
            // Notifies BCPreferences of the change, by screen, then returns so nothing is posted.
            if (isPreferences) {
                BCPreferences.onPreferenceChanged();
            }
            else if (isCusto) {
                BCPreferences.onCustoChanged();
            }
            return;
        }
        else
        {
            // A language change is saved and the app's launch activity is started with CLEAR_TOP,
            // so the new language takes effect through a fresh activity.
            if (key.equals("PrefsLanguage")) {
                BCPreferences.changeLanguage(prefs.getString(key, ""));
                Intent i = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        }

        if (postData.size() > 0)
        {
            // This activity is passed as the result handler, so the reply comes back to onSuccess,
            // onError or redirectToLogin.
            BCConnect.asynchCommandRequest(this, R.string.pleaseWait, "UserSetInfo", this, postData);
        }
    }
    
    public void redirectToLogin()
    {
        // Opens the login screen; this activity is left in place.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }
        
    public void onError(String error)
    {
        // The pending password is dropped and the fields are rewritten from the unchanged active
        // user, undoing the rejected edit on screen.
        postedPassword = null;
        resetAccountInfoValues();
        BCUtils.showError(this, error);
    }

    public void onSuccess(JSONObject result) throws JSONException
    {        
        // Replaces the active user with the server's record before its email is read below.
        BCUser.setAndSaveActiveUser(result);
        // A new e-mail or password accepted by the server is the login for the next requests.
        String email = BCUser.getActiveUser().email;
        // The saved login is rewritten only when a password was posted or the email changed; for
        // an accepted email change the new email is stored with the current password.
        if (postedPassword != null || !email.equals(BCPreferences.getUserName()))
        {
            BCPreferences.setUserName(email, postedPassword != null ? postedPassword : BCPreferences.getPassword());
        }
        postedPassword = null;
        resetAccountInfoValues();
    }
    
    public void resetAccountInfoValues()
    {
        // The listener is detached first, so the writes below don't re-enter
        // onSharedPreferenceChanged and post the same values back to the server.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.unregisterOnSharedPreferenceChangeListener(this);
        
        BCUser user = BCUser.getActiveUser();
        
        if (isAccountInfo || isNotifications)
        {
            SharedPreferences.Editor editor = sp.edit();
            // The password is stored blank and the user type as its decimal string, matching what
            // the list preference compares against.
            if (isAccountInfo)
            {
                editor.putString("AccountEmail", user.getEmailForSettings());
                editor.putString("AccountName", user.getNameForSettings());
                editor.putString("AccountPhone", user.getPhoneForSettings());
                editor.putString("AccountPassword", "");
                editor.putString("AccountUserType", Integer.toString(user.userType));
            }
            if (isNotifications)
            {
                // Notifications show as on only when the user has a registration id and
                // notification index 0 is enabled; otherwise the dependent entries are disabled.
                boolean value = user.androidapid != null && user.isNotificationEnabled(0);
                editor.putBoolean("Notifications", value);
                Preference tmpPref = findPreference(PREFKEY_NOTIFICATIONS_CATEGORIES);
                if (tmpPref != null) {
                    tmpPref.setEnabled(value);
                }
                tmpPref = findPreference(PREFKEY_NOTIFICATIONS_PARAMS);
                if (tmpPref != null) {
                    tmpPref.setEnabled(value);
                }
                if (value) {
                    Preference pref = findPreference("NotificationDetails");
                    if (pref != null) {
                        // The details summary is refreshed only when notifications are on.
                        pref.setSummary(NotificationDetails.getEnabledLabels());
                    }
                }
            }
            editor.commit();//Explicit call: Synchronous
        }        
        
        Preference pref;
        // The email entry's presence decides whether the account summaries are set; on screens
        // without it this block is skipped.
        pref = findPreference("AccountEmail");
        if (pref != null)
        {
            pref.setSummary(user.getEmailForSettings());            
            pref = findPreference("AccountName");
            pref.setSummary(user.getNameForSettings()); 
            pref = findPreference("AccountPhone");
            pref.setSummary(user.getPhoneForSettings()); 
            pref = findPreference("AccountUserType");
            if (pref != null)
            {
                pref.setSummary(((ListPreference) pref).getEntry()); 
            }
        }
        // Reads the switch back from storage, so any screen with the categories entry enables it
        // by the saved value, including a value just written above.
        boolean value = sp.getBoolean("Notifications", false);
        Preference tmpPref = findPreference(PREFKEY_NOTIFICATIONS_CATEGORIES);
        if (tmpPref != null) {
            tmpPref.setEnabled(value);
            findPreference(PREFKEY_NOTIFICATIONS_PARAMS).setEnabled(value);
        }

        // Re-attaches the listener only after every write above is committed.
        sp.registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_settings, menu);
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Only the logout item has an action; every item is reported as handled.
        if (item.getItemId() == R.id.menuLogout)
        {
            ChildMenuAbstractActivity.logout(this);
        }
        
        return true;
    }

    @Override
    protected void onResume() {
        // Titles are refreshed on each resume, so label changes made in sub-screens show when
        // returning; only the customize screen is affected.
        super.onResume();
        String action = getIntent().getDataString();
        if(null!=action && action.equals("customize")) {
            // Each title comes from BCStatus.getCategoryLabel for a numeric category code; the
            // diaper title comes from BCPreferences instead.
            findPreference("bibPreference").setTitle(BCStatus.getCategoryLabel(300));
            findPreference("cupPreference").setTitle(BCStatus.getCategoryLabel(2700));
            findPreference("solidPreference").setTitle(BCStatus.getCategoryLabel(200));
            findPreference("moodPreference").setTitle(BCStatus.getCategoryLabel(600));
            findPreference("activityPreference").setTitle(BCStatus.getCategoryLabel(700));
            findPreference("milestonePreference").setTitle(BCStatus.getCategoryLabel(1300));
            findPreference("sleepPreference").setTitle(BCStatus.getCategoryLabel(500));
            findPreference("dropOffPickUpPreference").setTitle(BCStatus.getCategoryLabel(100));
            findPreference("healthPreference").setTitle(BCStatus.getCategoryLabel(1400));
            findPreference("medicinePreference").setTitle(BCStatus.getCategoryLabel(1500));
            findPreference("vaccinePreference").setTitle(BCStatus.getCategoryLabel(1600));
            findPreference("diaperPreference").setTitle(BCPreferences.getDiaperLabel(true, false));
            findPreference("pottyPreference").setTitle(BCStatus.getCategoryLabel(2500));
            findPreference("needPreference").setTitle(BCStatus.getCategoryLabel(3000));
            findPreference("behaviorPreference").setTitle(BCStatus.getCategoryLabel(3100));
            findPreference("assessmentPreference").setTitle(BCStatus.getCategoryLabel(3200));
        }
    }
}
