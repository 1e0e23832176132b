/*
 * Central static store for the app's settings. Every getter and setter goes through one lazily
 * created default SharedPreferences instance, and many values are also memoised in static fields
 * that hold -1 or null until first read. onPreferenceChanged and onCustoChanged reset those caches
 * so the next read goes back to storage. initPreferences must run before anything reads lg,
 * because several label getters and feature checks dereference it directly. Newer home-screen and
 * label customizations live in a per-user JSON document kept in a file, and the init helpers build
 * any missing branches before each setter writes and saves it.
 */
package com.ralmelor.bc.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.settings.CustomCategoryLabel;
import com.ralmelor.bc.ui.settings.CustomizeHome;
import com.ralmelor.bc.ui.settings.TypeBackgroundColor;
import com.ralmelor.bc.ui.settings.TypeButtonColor;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.bc.utils.SimpleCrypto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so every cached value lives for the whole process and is shared by
 * all callers and threads.
 */
public class BCPreferences {

	/**
	 * API level compared with Build.VERSION.SDK_INT in setUserName to choose the password
	 * encryption mode.
	 */
	private static final int JELLY_BEAN_4_2 = 17;

	public static final String PREFS_NAME = "BabyConnectPrefs";
	/**
	 * Codes accepted by checkLanguageIsSupported, compared case-insensitively; any other non-Asian
	 * code becomes "en".
	 */
	private static String[] _languages = new String[] {"en", "de", "fr", "it", "de", "es", "pt", "ru", "nl", "pl", "sv", "nb"} ;
	/**
	 * Written under PREFS_LASTLAUNCH_VERSION on each initPreferences run and used as the prefix of
	 * getAppVersion.
	 */
	private static String VERSION = "6.0.7"; 
	/**
	 * Passed as the key argument to SimpleCrypto in both setUserName and getPassword, so both
	 * sides must keep using the same value.
	 */
	public static final String PREFS_PASSWORD_MASTERKEY = "MASTER_KEY_PLACEHOLDER";

	/**
	 * reportOnStartTime reads these three keys and treats a stored "0" as true for the matching
	 * category group.
	 */
	public static final String PREFS_REPORTTIME_ACTIVITY = "PrefsReportTimeActivity";
	public static final String PREFS_REPORTTIME_FEED = "PrefsReportTimeFeed";
	public static final String PREFS_REPORTTIME_SLEEP = "PrefsReportTimeSleep";

	/**
	 * Sleep and activity default to "1" and so report false until the user picks "0"; feed
	 * defaults to "0" and so reports true.
	 */
	public static final String PREFS_REPORTTIME_DEFAULT = "1";
	public static final String PREFS_REPORTTIME_FEED_DEFAULT = "0";

	public static final String PREFS_HOME_CUSTOMIZATION = "HomeCustomization";
	public static final String PREFS_HOME_CUSTO_DIFF_FOR_EACH_KID = "HomeCustoDiffForEachKid";
	public static final String PREFS_HOME_CUSTO_NR_OF_ROWS = "HomeCustoNrOfRows";
	/**
	 * Legacy per-kid background colour index, read through CustomizeHome.getLongSettingsForKid
	 * when the JSON customization is off; -1 there means unset.
	 */
	public static final String PREFS_HOME_CUSTOMIZATION_BACKGROUND_COLOR = "HomeCustoBackground";
	public static final String PREFS_HOME_CUSTOMIZATION_BUTTON_COLOR = "HomeCustoButton";
	/**
	 * isIntervalCalcFromStart is true while this key holds "0", which is also the default.
	 */
	public static final String PREFS_INTERVAL_CALC = "PrefsIntervalCalc";
	public static final String PREFS_INTERVAL_CALC_DEFAULT = "0";
	public static final String PREFS_DISABLE_AUTO_LOCK = "PrefsDisableAutoLock";
	public static final boolean PREFS_DISABLE_AUTO_LOCK_DEFAULT = false;

	/**
	 * Unit codes stored as strings under the PREFS_UNIT_* keys; initPreferences writes the CM and
	 * KG codes for locales outside the USA.
	 */
	public static final int HEADSIZE_UNIT_IN = 0;
	public static final int HEADSIZE_UNIT_CM = 1;
	public static final int HEIGHT_UNIT_FTIN = 0;
	public static final int HEIGHT_UNIT_IN = 1;
	public static final int HEIGHT_UNIT_CM = 2;
	public static final int WEIGHT_UNIT_LBS = 0;
	public static final int WEIGHT_UNIT_LBSOZ = 1;
	public static final int WEIGHT_UNIT_KG = 2;

	/**
	 * isPercentilesDueDate is true only when this key holds "1".
	 */
	public static final String PREFS_PERCENTILE_DATE = "DateForPercentile";
	public static final String PREFS_PERCENTILE_DATE_DEFAULT = "0";
	
	/**
	 * isPercentilesCDC is true only for "0". The default "1" is also what initPreferences writes
	 * outside the USA, while US upgrades that lack the key get "0".
	 */
	public static final String PREFS_PERCENTILE_UNIT = "GrowthPercentile";
	public static final String PREFS_PERCENTILE_UNIT_DEFAULT = "1";
	public static final String PREFS_UNIT_HEIGHT = "HeightUnit";
	public static final String PREFS_UNIT_HEIGHT_DEFAULT = "0";
	public static final String PREFS_UNIT_WEIGHT = "WeightUnit";
	public static final String PREFS_UNIT_WEIGHT_DEFAULT = "0";
	public static final String PREFS_UNIT_HEADSIZE = "HeadSizeUnit";
	public static final String PREFS_UNIT_HEADSIZE_DEFAULT = "0";
	/**
	 * initPreferences writes "1" outside the USA; isFarenheit is true only while the stored value
	 * is "0" or the key is absent.
	 */
	public static final String PREFS_TEMPERATURE = "Temperature";
	/**
	 * Holds "oz" or "ml"; getBibUnit maps "oz", which is also the default, to 0 and anything else
	 * to 1.
	 */
	public static final String PREFS_BOTTLEUNIT = "BottleUnit";
	public static final String PREFS_SOLIDFOOD_UNIT = "SolidFoodUnit";
	public static final String PREFS_NOTIFICATIONS = "Notifications";
	public static final boolean PREFS_NOTIFICATIONS_DEFAULT = false;
	/**
	 * The password is stored encrypted. PasswordEncryptMode is a long set to 1 when the newer mode
	 * was used, and getPassword passes that flag back to decrypt.
	 */
	public static final String PREFS_PASSWORD = "Password";
	public static final String PREFS_PASSWORD_ENCRYPTMODE = "PasswordEncryptMode";
	public static final String PREFS_USERNAME = "UserName";
	public static final String PREFS_CUSTO_LABEL = "CustomLabel";
	public static final String PREFS_CUSTO_DIAPER_LABEL = "CustoDiaperLabel";
	public static final String PREFS_CUSTO_POOPY_DIAPER_LABEL = "CustoPoopyLabel";
	public static final String PREFS_CUSTO_POOPY_POTTY_LABEL = "CustoPoopyPottyLabel";
	public static final String PREFS_CUSTO_DROPOFF = "CustomDropOff";

	/**
	 * initPreferences treats a missing LastLaunchVersion together with FirstTime being false as an
	 * upgrade of an existing install.
	 */
	public static final String PREFS_LASTLAUNCH_VERSION = "LastLaunchVersion";
	/**
	 * Holds the APP_COMPATIBILITY_CODE recorded at first launch; installs that never recorded it
	 * read as 0 in getCodeCompatVersion.
	 */
	public static final String PREFS_FIRSTLAUNCH_COMPAT_VERSION = "FirstLaunchCompatVersion";
	public static final String PREFS_FIRSTTIME = "FirstTime";

	public static final String PREFS_LAST_DATE_LIST_ACTIVITY = "LastDateListActivity";

	/**
	 * Holds Date.toString() of the first trial check; hasTrialExpired parses it back and adds two
	 * days.
	 */
	public static final String PREFS_TRIAL_DATE = "PrefsTrialExpire";

	/**
	 * A connection type of "1" (the default) selects the https URL, and a stored PrefsServerUrl
	 * overrides both built-in URLs.
	 */
	public static final String PREFS_CONNECTION_TYPE = "PrefsConnectionType";
	public static final String PREFS_SERVER_URL = "PrefsServerUrl";
	public static final String PREFS_LAST_CLASSROOM_SELECTED = "PrefsLastClassroomSelectedId";
	public static final String PREFS_LAST_INOUT_SELECTED = "PrefsLastInOutSelected";
	public static final String PREFS_LAST_MULTIPLEKIDS_INOUT_SELECTED = "PrefsLastInOutSelected";
	public static final String PREFS_LAST_TIMEPICKER_USED = "LastTimePickerUsed";
	/**
	 * Semicolon-separated signed integers; getSelectedDashBoardCustomizationItems keeps only the
	 * positive ones as selected.
	 */
	public static final String PREFS_DASHBOARD_CUSTOMIZATION_ITEMS = "DashboardCustomizationItems";
	public static final String PREFS_DASHBOARD_CUSTOMIZATION_ENABLE = "DashboardCustomizationEnable";

	public static final String PREFS_EMAIL_SORTORDER = "PrefsEmailSortOrder";
	public static final String PREFS_EMAIL_SORTORDER_DEFAULT = "0";
	
	public static final String PREFS_SHOWTIMESINCELASTONHOME = "PrefsShowTimeSinceLastOnHome"; 
	public static final boolean PREFS_SHOWTIMESINCELASTONHOME_DEFAULT = true;

	/**
	 * PrefsSyncTimers is the older single setting. initPreferences converts it once into
	 * PrefsSyncTimers2 (a string) and PrefsSaveStartSleeping2 (a boolean), and only when the new
	 * key is absent.
	 */
	public static final String PREFS_SYNC_TIMERS = "PrefsSyncTimers";
	public static final String PREFS_SYNC_TIMERS2 = "PrefsSyncTimers2";
	public static final String PREFS_SAVESTARTSLEEPING_TIMERS2 = "PrefsSaveStartSleeping2";

	public static final String PREFS_LAST_MESSAGES = "LastMessages"; 
	public static final String PREFS_LAST_GRAPH_CATEGORY_SELECTED = "PrefsLastGraphCategorySelected";

	/**
	 * The customization JSON file is named with this prefix, "-" and the user id; its last date is
	 * a long preference keyed the same way.
	 */
	public static final String PREFS_CUSTOMIZATION_FILENAME = "Customization";
	public static final String PREFS_CUSTOMIZATION_LAST_DATE = "LastDateOfCustomization";
	
	/**
	 * isSynchAutomatic is true while this key holds "0", the default.
	 */
	public static final String PREFS_SYNCH_SCHEDULE = "PrefsSynchSchedule";
	public static final String PREFS_SYNCH_SCHEDULE_DEFAULT = "0";
	

	public static boolean XavIsDebugging = false;

	/**
	 * Lazily built flags for the sleep, feed and activity groups; onPreferenceChanged sets the
	 * array back to null so it is rebuilt.
	 */
	static boolean[] s_reportOnStart = null;
	/**
	 * Cached int settings: -1 means not loaded yet, so each getter reads storage on first use, and
	 * onPreferenceChanged resets them to -1.
	 */
	private static int synchSchedule = -1;
	private static int s_intervalCalc = -1;
	private static int s_isConnectionSecured = -1;
	/**
	 * s_isDailyConnect and s_isTrialApp get 1 or 0 from the package name and are not reset by
	 * onPreferenceChanged.
	 */
	public static int s_isDailyConnect = -1;
	public static int s_isTrialApp = -1;
	public static int s_timerSync = -1;
	public static int s_saveStartSleeping = -1;

	/**
	 * Held only in memory: only setLastSynch assigns it, so it is null after a restart until that
	 * is called.
	 */
	private static Date lastSynch;

	/**
	 * Memoised login, decrypted password, app name and version string; null means the next access
	 * reloads them.
	 */
	static String s_username = null;
	static String s_password = null;
	static String s_appName = null;
	static String s_appVersion = null;
	private static String DOMAIN_URL_BABYCONNECT = "service-a.example";
	private static String DOMAIN_URL_DAILYCONNECT = "service-b.example";
	private static String ALTERNATE_URL_SECURED = "https://alternate.example/";
	/**
	 * When true and no server URL is stored, getSecuredServerUrl returns ALTERNATE_URL_SECURED
	 * instead of the built-in https host.
	 */
	public static boolean useAlternateSecuredUrl = false;

	private static String SERVER_URL_DEBUG = "http://192.168.1.10:8888/";

	/**
	 * Eleven drawables, the same count as the rows in BACKGROUND_BUTTON_COLOR.
	 */
	public static final int BACKGROUND_BUTTON_ID[] = {
		R.drawable.button_bgnd_bordeau, 
		R.drawable.button_bgnd_blue, 
		R.drawable.button_bgnd_brown,
		R.drawable.button_bgnd_dark, 
		R.drawable.button_bgnd_green, 
		R.drawable.button_bgnd_orange, 
		R.drawable.button_bgnd_pink, 
		R.drawable.button_bgnd_purple, 
		R.drawable.button_bgnd_red, 
		R.drawable.button_bgnd_yellow,
		R.drawable.button_bgnd_white};

	/**
	 * RGB triples read by getColorButton, which wraps the index modulo the row count; for example,
	 * index 13 selects row 2.
	 */
	public static final int BACKGROUND_BUTTON_COLOR[][] = {
		{237,149,133},
		{176,219,255}, //r=176 g=219 b=255
		{175,172,103},
		{95,137,177},
		{201,242,138},
		{255,191,119},
		{247,202,200},
		{224,173,223},
		{232,112,112},
		{254,228,125},
		{240,240,240},
	};
	/**
	 * Eleven RGB rows. getColorIndexForKid falls back to row 0 for boys or no kid and row 1 for
	 * girls, and getColorNavBar wraps larger indices.
	 */
	public static final int COLOR_NAV_BAR[][] = {
		{176,219,255}, //r=176 g=219 b=255 Blue
		{247,202,200}, //r=247 g=202 b=200 Pink
		{237,149,133}, //r=237 g=149 b=133 Bordeau
		{224,173,223}, //r=224 g=173 b=223 Purple
		{232,112,112}, //r=232 g=112 b=112 Red
		{254,228,125}, //r=254 g=228 b=125 Yellow
		{240,240,240}, //White

		{201,242,138}, //Green
		{255,191,119}, //Orange
		{232,112,112}, //Red
		{176,219,255}, //Blue
	};
	/**
	 * Paler rows matched by index with COLOR_NAV_BAR; getColorBgnd wraps the index the same way,
	 * so 11 maps back to row 0.
	 */
	public static final int COLOR_BACKGROUND[][] = {
		{227,235,255}, //r=227 g=235 b=255 Blue
		{247,230,230}, //r=247 g=230 b=230	Pink
		{227,209,209}, //r=227 g=209 b=209	Bordeau
		{224,215,224}, //r=224 g=215 b=224  Purple
		{242,230,230}, //r=242 g=230 b=230 Red
		{250,249,237}, //r=250 g=249 b=237	Yellow
		{255,255,255}, //Blank

		{236,252,232}, //Green
		{245,238,218}, //Orange
		{250,237,235}, //Red
		{237,246,252}, //Blue
	};
	/**
	 * Cached custom labels, cleared by onCustoChanged, which changeLanguage also calls.
	 */
	static String s_diaperLabel = null;
	static String s_poopyDiaperLabel = null;
	static String s_poopyPottyLabel = null;

	/**
	 * Current language code, set by initPreferences or changeLanguage. Several methods call equals
	 * or indexOf on it without a null check, so it must be set before they run.
	 */
	public static String lg = null;
	/**
	 * Cache for the per-install id that getDeviceUUID generates once and persists.
	 */
	private static String s_deviceUUID = null;

	//for Amazon
	public static boolean s_isAmazon = false;

	/**
	 * Shared instance created on the first getSharedPreferences call. reportOnStartTime reads it
	 * directly, so some getter must have run before it.
	 */
	static SharedPreferences _sharedPreferences = null;

	public static boolean s_xavDebug = false;

	/**
	 * Cached trial expiry: the stored start date plus two days, computed on the first
	 * hasTrialExpired call.
	 */
	static Date s_trialExpiredDate = null;
	
	/**
	 * lastDateOfCustomization caches the date for one user at a time, with -1 meaning not loaded.
	 * customization is the in-memory JSON document shared by every custo getter and setter.
	 */
	static long lastDateOfCustomization = -1;	
	static long userIdOfCustomization;	
	static JSONObject customization;

	/**
	 * Cached compatibility level recorded at first launch; -1 until getCodeCompatVersion reads it.
	 */
	static int s_codeCompat = -1;
	
	/**
	 * An install records APP_COMPATIBILITY_CODE at first launch, and features compare that
	 * recorded level with these thresholds. For example, a recorded 2 keeps Asian languages
	 * allowed (2 < 3) and makes "1" the default timer sync.
	 */
	static final int APP_COMPATIBILITY_CODE = 3;
	static final int APP_COMPATIBILITY_CODE_HOMEPAGE_CUSTO = 1;
	static final int APP_COMPATIBILITY_CODE_TIMER_SYNCHRO = 2;
	static final int APP_COMPATIBILITY_CODE_NOMORE_ASIAN = 3;

	/**
	 * Parses the stored schedule once and caches it; Integer.valueOf throws NumberFormatException
	 * if the stored text is not numeric.
	 */
	public static boolean isSynchAutomatic() {
		if (synchSchedule == -1) {
			synchSchedule = Integer.valueOf(getStringSettings(PREFS_SYNCH_SCHEDULE, PREFS_SYNCH_SCHEDULE_DEFAULT));
		}
		return synchSchedule == 0;
	}
	
	public static Date getLastSynch() {
		return lastSynch;
	}
	
	public static void setLastSynch(Date dt) {
		lastSynch = dt;
	}
	
	/**
	 * Call after any settings change. It drops every memoised int and the report flags so the next
	 * getter re-reads storage, and clears enabled_buttons on the main HomeActivity when one
	 * exists.
	 */
	public static void onPreferenceChanged() {
		s_reportOnStart = null;
		synchSchedule = -1;
		s_isConnectionSecured = -1;
		s_intervalCalc = -1;
		s_timerSync = -1;
		s_saveStartSleeping = -1;
		if (HomeActivity.gMainActivity != null) {
			HomeActivity.gMainActivity.enabled_buttons = null;
		}
	}

	/**
	 * Makes the label getters recompute. getPoopyDiaperLabel and getPoopyPottyLabel overwrite
	 * their caches on every call anyway, so this mainly matters for getDiaperLabel.
	 */
	public static void onCustoChanged() {
		s_diaperLabel = null;
		s_poopyDiaperLabel = null;
		s_poopyPottyLabel = null;
	}
	
	/**
	 * Matches only ja, ko and zh_CN, case-insensitively; other Chinese forms such as zh_TW are
	 * handled like any other code.
	 */
	public static boolean isAsianLanguage(String alg) {
		return (alg != null && ("ja".equalsIgnoreCase(alg) || "ko".equalsIgnoreCase(alg) || "zh_CN".equalsIgnoreCase(alg)));
	}
	
	/**
	 * True only for installs whose recorded level is below 3, which includes older installs that
	 * read as 0.
	 */
	public static boolean isAsianLanguageOk() {
		return getCodeCompatVersion() < APP_COMPATIBILITY_CODE_NOMORE_ASIAN;
	}
	
	/**
	 * Returns null for null input. Asian codes pass unchanged while isAsianLanguageOk holds; any
	 * other code must appear in _languages or it becomes "en". For example, "ko" on a level-3
	 * install is not in the list and gives "en", while "FR" matches "fr" and is returned as "FR".
	 */
	public static String checkLanguageIsSupported(String alg) {
		if (alg == null) {
			alg = null;
		}
		else {
			if (!isAsianLanguage(alg) || !isAsianLanguageOk()) {
				boolean found = false;
				for (String l : _languages) {
					if (l.equalsIgnoreCase(alg)) {
						found = true;
						break;
					}
				}
				alg = found ? alg : "en";
			}
		}
		return alg;
	}

	/**
	 * Re-entrancy guard: while an update is running, a nested changeLanguage call does nothing.
	 */
	static boolean s_changing = false;
	public static void changeLanguage(String newlg)
	{
		if (!s_changing) {
			s_changing = true;
			// Asian codes are kept as given; other codes go through checkLanguageIsSupported and
			// may fall back to "en".
			lg = !isAsianLanguage(newlg) ? checkLanguageIsSupported(newlg) : newlg;

			setStringSettings("PrefsLanguage", lg);
			// The app name and custom labels depend on the language, so their caches are cleared
			// before date formatting is refreshed.
			s_appName = null;
			onCustoChanged();
			BCDateUtils.changeLanguage();
			s_changing = false;
		}
	}
	
	/**
	 * Turns a missing or zero-length stored value into null, so initPreferences falls back to the
	 * device locale.
	 */
	public static String getLanguageFromPrefs() {
		String s = getStringSettings("PrefsLanguage", null);
		s = (s == null || s.length() == 0) ? null : s;
		return s;
	}

	/**
	 * Runs its body only while lg is null, so later calls do nothing; the context is used only if
	 * the SharedPreferences instance is not yet created.
	 */
	public static void initPreferences(Context context)
	{
		if (lg == null) {
			lg = getLanguageFromPrefs();
			Locale locale = Locale.getDefault();

			if (lg == null || lg.length() == 0)
			{
				lg = locale == null ? "en" : locale.getLanguage();
				// For Chinese the country is appended, so zh with CN becomes zh_CN, the form
				// isAsianLanguage recognises.
				if (lg.equals("zh")) {
					if (locale != null) {
						lg = lg + "_" + locale.getCountry();
					}
				}
			}
			lg = checkLanguageIsSupported(lg);
			// Only a locale whose getISO3Country is "USA" counts as the USA; a null locale also
			// counts as the USA here.
			boolean isNotUSA = locale != null && !locale.getISO3Country().equals("USA");

			// Initializing preferences
			final String sLastLaunchVersion = getStringSettings(PREFS_LASTLAUNCH_VERSION, null);
			final boolean isFirstTime = getBooleanSettings(PREFS_FIRSTTIME, true);

			// Upgrade from an older version in the USA with percentile unset
			if (sLastLaunchVersion == null && !isFirstTime && !isNotUSA && !hasSettings(PREFS_PERCENTILE_UNIT)) {
				setStringSettings(PREFS_PERCENTILE_UNIT, "0"); //CDC percentile
			}
			
			// Use metric units outside the USA
			if (isNotUSA && !getSharedPreferences(context).contains(PREFS_PERCENTILE_UNIT)) {
				SharedPreferences.Editor edit = getSharedPreferences().edit();
				edit.putString(PREFS_UNIT_WEIGHT, String.valueOf(WEIGHT_UNIT_KG));
				edit.putString(PREFS_UNIT_HEIGHT, String.valueOf(HEIGHT_UNIT_CM));
				edit.putString(PREFS_UNIT_HEADSIZE, String.valueOf(HEADSIZE_UNIT_CM));
				edit.putString(PREFS_TEMPERATURE, "1");
				edit.putString(PREFS_BOTTLEUNIT, "ml");
				edit.putString(PREFS_PERCENTILE_UNIT, PREFS_PERCENTILE_UNIT_DEFAULT);
				// commit writes synchronously, so the unit defaults are stored before the
				// migration below reads any settings.
				edit.commit();
			}

			// Old to new mapping: 0 gives sync off and save-start-sleeping on, 1 gives both off,
			// and anything else gives sync on and save off. For example, an old value of 2 stores
			// "1" and false. Both caches are filled directly, so no re-read is needed.
			if (!hasSettings(PREFS_SYNC_TIMERS2) && hasSettings(PREFS_SYNC_TIMERS)) {
				int tmp = Integer.valueOf(getStringSettings(PREFS_SYNC_TIMERS, getDefaultTimerSynchro()));
				if (tmp == 0) {
					s_timerSync = 0;
					s_saveStartSleeping = 1;
				}
				else if (tmp == 1){
					s_timerSync = 0;
					s_saveStartSleeping = 0;
				}
				else {
					s_timerSync = 1;
					s_saveStartSleeping = 0;
				}
				setStringSettings(PREFS_SYNC_TIMERS2, Integer.toString(s_timerSync));
				setBooleanSettings(PREFS_SAVESTARTSLEEPING_TIMERS2, s_saveStartSleeping == 0 ? false : true);
			}
			// Written on every run, so the next launch no longer sees a missing LastLaunchVersion.
			setStringSettings(PREFS_LASTLAUNCH_VERSION, VERSION);
			// The level is recorded only on first launch, so older installs keep reading 0 from
			// getCodeCompatVersion.
			if (isFirstTime) {
				setLongSettings(PREFS_FIRSTLAUNCH_COMPAT_VERSION, APP_COMPATIBILITY_CODE);
			}
		}
	}

	/**
	 * Uses the application context so callers need none; the instance is created once and then
	 * reused.
	 */
	public static SharedPreferences getSharedPreferences() {
		return getSharedPreferences(BCApplication.getContext());

	}

	/**
	 * The first caller's context decides the instance, and contexts passed later are ignored.
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		if (_sharedPreferences == null) {
			_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return _sharedPreferences;
	}

	/**
	 * Caches both values in memory before persisting, so the getters return them right away. If
	 * encryption throws, the exception is swallowed and no encrypted password is written, while
	 * the in-memory copy remains.
	 */
	public static void setUserName(String email,String password)
	{
		try {    		
			s_password = password;
			s_username = email;

			setStringSettings(BCPreferences.PREFS_USERNAME, email);
			// On API 17 and above, the password is encrypted with the mode flag true and 1 is
			// stored so getPassword decrypts the same way; below that, the stored flag is left
			// unchanged.
			boolean encryptMode = android.os.Build.VERSION.SDK_INT >= JELLY_BEAN_4_2;
			if (encryptMode) {
				setLongSettings(PREFS_PASSWORD_ENCRYPTMODE, 1);
			}
			String encrypted = SimpleCrypto.encrypt(PREFS_PASSWORD_MASTERKEY, password, encryptMode);
			setStringSettings(PREFS_PASSWORD, encrypted);

		} catch (Exception e) {
		}
	}
	/**
	 * Reads the stored login once and caches it; it stays null when no login was ever saved.
	 */
	public static String getUserName()
	{
		if (s_username == null)
		{
			s_username = BCPreferences.getStringSettings(BCPreferences.PREFS_USERNAME,null);
		}
		return s_username;
	}

	/**
	 * Decrypts once and caches the result. A missing stored value returns null, and so does a
	 * decryption failure, which is logged and offered as an error report, so the next call tries
	 * again. The mode flag defaults to 0 for values saved before it existed.
	 */
	public static String getPassword()
	{
		if (s_password == null)
		{
			try {
				String tmp_password = getStringSettings(PREFS_PASSWORD,null);
				if (tmp_password != null) {
					boolean encryptMode = BCPreferences.getLongSettings(PREFS_PASSWORD_ENCRYPTMODE, 0) == 1;
					s_password = SimpleCrypto.decrypt(BCPreferences.PREFS_PASSWORD_MASTERKEY, tmp_password, encryptMode);
				}
			} catch (Exception e) {
				BCUtils.log(Level.SEVERE, "cannot decrypt password",e);
				BCUtils.showErrorAndAskToSendReport("Error when loading login information.", HomeActivity.gMainActivity, e);
			}
		}
		return s_password;
	}

	public static boolean getBooleanSettings(String name, boolean defaultValue)
	{
		return getSharedPreferences().getBoolean(name, defaultValue);
	} 
	/**
	 * Every setter here uses commit, which writes synchronously before returning, so a following
	 * getter sees the new value.
	 */
	public static void setBooleanSettings(String name, boolean value)
	{
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(name, value);
		editor.commit();
	} 
	public static String getStringSettings(String name, String defaultValue)
	{
		return getSharedPreferences().getString(name, defaultValue);
	}
	public static void setStringSettings(String name, String value)
	{
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString(name, value);
		editor.commit();
	}
	public static long getLongSettings(String name, long defaultValue)
	{
		return getSharedPreferences().getLong(name, defaultValue);
	}
	public static void setLongSettings(String name, long value)
	{
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putLong(name, value);
		editor.commit();
	}
	/**
	 * Removes the key from storage; memoised values other than the login and password are not
	 * touched, so callers may also need onPreferenceChanged.
	 */
	public static void removeSettings(String name)
	{
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.remove(name);
		editor.commit();
		// The login and password are also cached in memory; removing either drops the cached copies.
		if (PREFS_USERNAME.equals(name) || PREFS_PASSWORD.equals(name))
			s_username = s_password = null;
	}

	/**
	 * Stores the index only when the label has no value yet, so the first colour assigned to a
	 * label stays and later calls change nothing.
	 */
	public static void setColorForLabel(String label,int index)
	{
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		if (!hasSettings(label)) {
			editor.putInt(label, index);				
			editor.commit();
		}
	}
	/**
	 * Returns 0xFFFFFFFF, which is -1 as an int, when nothing was stored for the label.
	 */
	public static int getColorForLabel(String label)
	{
		return getSharedPreferences().getInt(label, 0xFFFFFFFF);
	}
	public static boolean hasSettings(String name)
	{
		return getSharedPreferences().contains(name);
	}

	/**
	 * Loads the three flags on first use from _sharedPreferences, which must already exist. The
	 * category is normalized, then 500 maps to sleep, 350/2200/300/200/2700 to feed and
	 * 700/600/1300 to activity; any other category returns false. With default settings, category
	 * 300 returns true because feed defaults to "0".
	 */
	public static boolean reportOnStartTime(int category)
	{
		if (s_reportOnStart == null)
		{
			s_reportOnStart = new boolean[3];
			s_reportOnStart[0] = _sharedPreferences.getString(PREFS_REPORTTIME_SLEEP, PREFS_REPORTTIME_DEFAULT).compareTo("0") == 0;
			s_reportOnStart[1] = _sharedPreferences.getString(PREFS_REPORTTIME_FEED, PREFS_REPORTTIME_FEED_DEFAULT).compareTo("0") == 0;
			s_reportOnStart[2] =  _sharedPreferences.getString(PREFS_REPORTTIME_ACTIVITY, PREFS_REPORTTIME_DEFAULT).compareTo("0") == 0;
		}
		boolean reportOnStart = false;
		category = BCStatus.normalizeCategory(category);
		switch (category) {
		case 500:
			reportOnStart = s_reportOnStart[0];
			break;
		case 350:
		case 2200:
		case 300:
		case 200:
		case 2700:
			reportOnStart = s_reportOnStart[1];
			break;
		case 700:
		case 600:
		case 1300:
			reportOnStart = s_reportOnStart[2];
		}

		return reportOnStart;
	}


	/**
	 * Parsed once and cached until onPreferenceChanged; any number other than 0 means false.
	 */
	public static boolean isIntervalCalcFromStart() {
		if (s_intervalCalc == -1) {
			s_intervalCalc = Integer.valueOf(getStringSettings(PREFS_INTERVAL_CALC, PREFS_INTERVAL_CALC_DEFAULT));
		}
		return s_intervalCalc == 0;
	}

	/**
	 * An absent key reads as "0", so Fahrenheit is the default.
	 */
	public static boolean isFarenheit() {
		return getStringSettings(PREFS_TEMPERATURE, "0").equals("0");

	}
	public static boolean isPercentilesCDC() {
		return getStringSettings(PREFS_PERCENTILE_UNIT, PREFS_PERCENTILE_UNIT_DEFAULT).equals("0");
	}
	
	public static boolean isPercentilesDueDate() {
		return getStringSettings(PREFS_PERCENTILE_DATE, PREFS_PERCENTILE_DATE_DEFAULT).equals("1");
	}


	/**
	 * The key is "IsTimerView-" plus the id. Timers 1 and 2 default to true and all others to
	 * false, so timer 3 with nothing stored returns false.
	 */
	public static boolean isTimerView(long timerId) 
	{
		boolean defaultValue = timerId==2 || timerId==1;
		return getBooleanSettings("IsTimerView-"+timerId,defaultValue);
	}

	public static void setIsTimerView(long timerId, boolean isIt) 
	{
		setBooleanSettings("IsTimerView-"+timerId,isIt);
	}

	public static int getBibUnit() {
		return getStringSettings(BCPreferences.PREFS_BOTTLEUNIT, "oz").equals("oz") ? 0 : 1;
	}

	/**
	 * 0 stores "oz"; any other value stores "ml".
	 */
	public static void setBibUnit(int unit) {
		setStringSettings(BCPreferences.PREFS_BOTTLEUNIT, unit == 0 ? "oz" : "ml");
	}

	/**
	 * A custom label for category 400 from CustomCategoryLabel always wins and is cached.
	 * Otherwise the cached value is reused, and only when it is null is it built from
	 * R.array.prefCustoDiaper: entry 0 for setting "0", entry 1 for any other value.
	 */
	public static String getDiaperLabel(boolean firstLetterUper, boolean plural)
	{
		String categoryLabel = CustomCategoryLabel.getInstance().getCustomLabel(400);
		if (categoryLabel != null ) {
			s_diaperLabel = categoryLabel;
		}
		if (s_diaperLabel == null) { 
			int i = getStringSettings(PREFS_CUSTO_DIAPER_LABEL, "0").equals("0") ? 0 : 1;
			s_diaperLabel = BCApplication.getContext().getResources().getTextArray(R.array.prefCustoDiaper)[i].toString();
		}

		return s_diaperLabel;
	}

	public static String getPoopyDiaperLabel(boolean firstLetterUper)
	{
		// With synced customization, the first custom label for category 400 is used, or array
		// entry 0 when none exists; otherwise the stored setting is the array index and must stay
		// within that array.
		if (hasNewCustomizationEnable()) {
			String[] labels= getCustoLabelsForCategory(400);
			if (labels != null) {
				s_poopyDiaperLabel = labels[0];
			}
			else {
				s_poopyDiaperLabel = BCApplication.getContext().getResources().getTextArray(R.array.prefCustoPoopyDiaper)[0].toString();
			}
		}
		else {
			int poopy = Integer.valueOf(getStringSettings(PREFS_CUSTO_POOPY_DIAPER_LABEL, "0"));
			s_poopyDiaperLabel = BCApplication.getContext().getResources().getTextArray(R.array.prefCustoPoopyDiaper)[poopy].toString();
		}

		// Lowercased unless firstLetterUper is set or the label reads "BM" in any case; for
		// example, "Poopy" becomes "poopy", but "BM" stays as it is.
		return ((firstLetterUper || s_poopyDiaperLabel.equalsIgnoreCase("BM") ? s_poopyDiaperLabel : s_poopyDiaperLabel.toLowerCase()));
	}

	/**
	 * Only English uses the configurable label, taken from synced customization for category 2500
	 * or from the stored index. Other languages return the R.string.Poo label and leave the cache
	 * untouched.
	 */
	public static String getPoopyPottyLabel()
	{
		boolean lgEn = lg.equals("en");
		String s = null;
		if (lgEn) {
			if (hasNewCustomizationEnable()) {
				String[] labels= getCustoLabelsForCategory(2500);
				if (labels != null) {
					s_poopyPottyLabel = labels[0];
				}
				else {
					s_poopyPottyLabel = BCApplication.getContext().getResources().getTextArray(R.array.prefCustoPoopyPotty)[0].toString();
				}
			}
			else {
				int poopy = Integer.valueOf(getStringSettings(PREFS_CUSTO_POOPY_POTTY_LABEL, "0"));
				s_poopyPottyLabel = BCApplication.getContext().getResources().getTextArray(R.array.prefCustoPoopyPotty)[poopy].toString();
			}
			s = s_poopyPottyLabel;
		}
		else {
			s = BCUtils.getLabel(R.string.Poo);
		}
		return s;
	}

	/**
	 * Decides the flavour from the package name and caches 1 or 0. With no context or package name
	 * yet, it returns false without caching, so a later call can still decide.
	 */
	public static boolean isDailyConnect() {
		if (s_isDailyConnect == -1) {
			Context ctx = BCApplication.getContext();
			ApplicationInfo info = ctx == null ? null :ctx.getApplicationInfo();
			String packageName = (info == null) ? null : ctx.getApplicationInfo().packageName;
			if (packageName == null) {
				return false;
			}
			s_isDailyConnect = packageName.equalsIgnoreCase("com.ralmelor.dc") ? 1 : 0;
		}
		return s_isDailyConnect == 0 ? false : true;
	}

	/**
	 * Same pattern as isDailyConnect, matched against the trial package name.
	 */
	public static boolean isTrial() {
		if (s_isTrialApp == -1) {
			Context ctx = BCApplication.getContext();
			ApplicationInfo info = ctx == null ? null : ctx.getApplicationInfo();
			String packageName = (info == null) ? null : ctx.getApplicationInfo().packageName;
			if (packageName == null) {
				return false;
			}
			s_isTrialApp = packageName.equalsIgnoreCase("com.ralmelor.bct") ? 1 : 0;
		}
		return s_isTrialApp == 0 ? false : true;
	}
	
	public static String getUrlDomain()
	{
		return isDailyConnect() ? DOMAIN_URL_DAILYCONNECT : DOMAIN_URL_BABYCONNECT;
	}

	/**
	 * Cached until changeLanguage clears it, because the label depends on the language.
	 */
	public static String getAppName() {
		if (s_appName == null) {
			s_appName = BCUtils.getLabel(isDailyConnect() ? R.string.app_name_dc : R.string.app_name);
		}
		return s_appName;
	}

	/**
	 * VERSION plus suffixes: "t" for trial, "d" for the isDailyConnect flavour, then "z" when
	 * s_isAmazon is set or "a" otherwise. A plain install yields VERSION followed by "a". The
	 * result is cached after the first call, so later flag changes do not show.
	 */
	public static String getAppVersion() {
		if (s_appVersion == null) {
			s_appVersion = VERSION + (isTrial() ? "t" : "") + (isDailyConnect() ? "d" : "") + (s_isAmazon ? "z" : "a");
		}
		return s_appVersion;
	}

	/**
	 * A stored PrefsServerUrl overrides the built-in http URL.
	 */
	public static String getNonSecuredServerUrl() {
		return getStringSettings(PREFS_SERVER_URL, "http://www." + getUrlDomain() + "/");
	}

	public static String getSecuredServerUrl() {
		return getStringSettings(PREFS_SERVER_URL, useAlternateSecuredUrl? ALTERNATE_URL_SECURED : "https://www." + getUrlDomain() + "/");
	}

	/**
	 * Returns the id implied by the flavour checks; when neither can be decided, the base id is
	 * returned.
	 */
	public static String getAppID() {
		return isDailyConnect() ? "com.ralmelor.dc" : (isTrial() ? "com.ralmelor.bct" : "com.ralmelor.bc");
	}

	public static String getUserAgent() {
		return (isDailyConnect() ? "Daily Connect" : "Baby Connect") + (isTrial() ? " Trial" : "") + " for Android";
	}

	/**
	 * The connection type is cached. "1" (the default) selects the https URL and any other number
	 * the http one; non-numeric text makes Integer.valueOf throw.
	 */
	public static String getServerUrl()
	{
		if (s_isConnectionSecured == -1) {
			s_isConnectionSecured = Integer.valueOf(getStringSettings(PREFS_CONNECTION_TYPE, "1"));// 1 is the default: secured server
		}
		return (s_isConnectionSecured == 1 ? getSecuredServerUrl() : getNonSecuredServerUrl());
	}

	/**
	 * The first read is cached for the life of the process; a missing key reads as 0, which is
	 * below every compatibility threshold.
	 */
	public static int getCodeCompatVersion() 
	{
		if (s_codeCompat == -1) {
			s_codeCompat = (int)getLongSettings(BCPreferences.PREFS_FIRSTLAUNCH_COMPAT_VERSION, 0);
		}
		return s_codeCompat;
	}
	/**
	 * True for any install that recorded level 1 or higher at first launch.
	 */
	public static boolean isNewHomePageCusto() 
	{
		return getCodeCompatVersion() >= APP_COMPATIBILITY_CODE_HOMEPAGE_CUSTO;
	}
	/**
	 * Installs at level 2 or higher default to "1"; older ones default to "0". initPreferences
	 * uses this as the default when reading the old sync key.
	 */
	public static String getDefaultTimerSynchro() 
	{
		return getCodeCompatVersion() >= APP_COMPATIBILITY_CODE_TIMER_SYNCHRO ? "1" : "0";
	}
	/**
	 * Returns an id only for English, or for French in the base flavour; in every other case it
	 * returns null.
	 */
	public static String getFacebookPageId() {
		String s = null;
		if (isDailyConnect()) {
			if (lg.equals("en")) {
				s = "FACEBOOK_PAGE_ID_1"; //Daily-Connect
			}
		}
		else {
			if (lg.equals("en")) {
				s = "FACEBOOK_PAGE_ID_2"; //Baby Connect
			}
			else if (lg.equals("fr")) {
				s = "FACEBOOK_PAGE_ID_3"; //Baby Connect
			}
		}
		return s;
	}
	/**
	 * Non-null only in the base flavour with lg "en".
	 */
	public static String getTwitterId() {
		String s = null;
		if (!isDailyConnect()) {
			if (lg.equals("en")) {
				s = "TWITTER_ID_PLACEHOLDER";
			}
		}
		return s;
	}

	/**
	 * Applies only to trial installs. The first call stores the current time as the start and
	 * returns false; later runs parse the stored text and add two days with Date.setDate, which
	 * rolls over months. If parsing fails, the window counts from now. The expiry is cached, so
	 * later calls only compare it with the current time.
	 */
	public static boolean hasTrialExpired() {
		boolean expired = false;
		if (isTrial()) {
			if (s_trialExpiredDate == null) {
				String sDate = getStringSettings(BCPreferences.PREFS_TRIAL_DATE, null);
				if (sDate == null) {    				
					s_trialExpiredDate = new Date();
					// The start is stored before the two days are added, so the saved text is the
					// start, not the expiry.
					setStringSettings(BCPreferences.PREFS_TRIAL_DATE, s_trialExpiredDate.toString());
					s_trialExpiredDate.setDate(s_trialExpiredDate.getDate() + 2);
					return false;
				} else {
					try {
						// The deprecated Date(String) parser accepts Date.toString() output and
						// throws IllegalArgumentException on text it cannot parse, which the catch
						// handles.
						s_trialExpiredDate = new Date(sDate);
					} 
					catch (Exception e) {
						s_trialExpiredDate = new Date();
					}
					s_trialExpiredDate.setDate(s_trialExpiredDate.getDate() + 2);
				}
			}
			expired = s_trialExpiredDate.before(new Date());
		}
		return expired;
	}

	/**
	 * The deprecated constructor counts years from 1900, so this is a fixed date long past. It is
	 * stored as the start, and on later launches hasTrialExpired adds two days to it, which is
	 * still in the past.
	 */
	public static void setTrialExpired() {
		s_trialExpiredDate = new Date(100, 1, 1);
		setStringSettings(BCPreferences.PREFS_TRIAL_DATE, s_trialExpiredDate.toString());
	}

	/**
	 * A null kid means the active kid; the result is an RGB colour, not an index.
	 */
	public static int getNavBarColor(BCKid kid) {
		return BCPreferences.getColorIndexForKid(kid == null ? BCKid.getActiveKid() : kid);
	}

	/**
	 * When all kids share one customization, the lookup uses id 0 instead of the kid's own id. The
	 * index comes from the JSON customization when synced, or from the legacy per-kid setting
	 * otherwise. A -1 from either means unset, which gives 0 for boys or no kid and 1 for girls,
	 * and the result is the colour from getColorNavBar.
	 */
	public static int getColorIndexForKid(BCKid kid) {

		BCKid kidForCustoSearch = CustomizeHome.isSameCustoForAllKids() ? null : kid;
		int navBar;
		if (hasNewCustomizationEnable()) {
			navBar = BCPreferences.getCustoBackgroundColorForKid(kidForCustoSearch != null ? kidForCustoSearch.kidId : 0);
		}
		else {
			navBar = (int) CustomizeHome.getLongSettingsForKid(PREFS_HOME_CUSTOMIZATION_BACKGROUND_COLOR,kidForCustoSearch != null ? kidForCustoSearch.kidId : 0 ,-1);
		}
		if (navBar == -1) {
			navBar = kid == null || kid.isBoy ? 0 : 1; // default are blue & pink for boys & girls
		}
		return BCPreferences.getColorNavBar(navBar);
	}

	/**
	 * Wraps the index modulo 11, so 12 gives row 1. It expects a non-negative index, because
	 * Java's % keeps the sign.
	 */
	public static int getColorNavBar(int idx) {
		idx = idx%COLOR_NAV_BAR.length;
		return Color.rgb(COLOR_NAV_BAR[idx][0], COLOR_NAV_BAR[idx][1], COLOR_NAV_BAR[idx][2]);
	}

	public static int getColorNavBarCount() {
		return COLOR_NAV_BAR.length;
	}

	/**
	 * Same wrapping as getColorNavBar, over BACKGROUND_BUTTON_COLOR.
	 */
	public static int getColorButton(int idx) {
		idx = idx%BACKGROUND_BUTTON_COLOR.length;
		return Color.rgb(BACKGROUND_BUTTON_COLOR[idx][0], BACKGROUND_BUTTON_COLOR[idx][1], BACKGROUND_BUTTON_COLOR[idx][2]);
	}


	public static int getColorBgndForKid(BCKid kid) {
		return BCPreferences.getColorBgnd(BCPreferences.getColorBgndIndexForKid(kid == null ? BCKid.getActiveKid() : kid));
	}

	/**
	 * Looks up by the kid's own id, or 0 for no kid. A -1 falls back to 0 for boys or no kid and 1
	 * for girls.
	 */
	public static int getColorBgndIndexForKid(BCKid kid) {
		int bgnd;
		if (hasNewCustomizationEnable()) {
			bgnd = BCPreferences.getCustoBackgroundColorForKid(kid != null ? kid.kidId : 0);
		}
		else {
			bgnd = (int) CustomizeHome.getLongSettingsForKid(PREFS_HOME_CUSTOMIZATION_BACKGROUND_COLOR,kid != null ? kid.kidId : 0 ,-1);
		}

		if (bgnd == -1) {
			bgnd = (kid == null || kid.isBoy ? 0:1); // blue & pinks color are default for boys & girls
		}
		return bgnd;
	}

	/**
	 * Wraps like getColorNavBar; index 1 gives the pale row paired with nav bar row 1.
	 */
	public static int getColorBgnd(int idx) {
		idx = idx%COLOR_BACKGROUND.length;
		return Color.rgb(COLOR_BACKGROUND[idx][0], COLOR_BACKGROUND[idx][1], COLOR_BACKGROUND[idx][2]);
	}


	/**
	 * With no stored list, returns the built-in order, in which every entry is negative, so none
	 * counts as selected. A stored list replaces it completely, and a non-numeric entry makes
	 * Integer.valueOf throw.
	 */
	public static Integer[] getDashBoardCustomizationItems() {
		Integer[] defaultCusto = new Integer[] 
				{
						-200,
						-400,
						-500,
						-600,
						-700,
						-1100,
						-1300,
						-2600,
						-900,
						-200,
						-300,
						-350,
						-2200,
						-2500,
						-2700,
						-800,
						-1400,
						-1500,
						-1600,
						-1700,
						-1800,
						-1900,
						-2000,
						-3000,
						-3100,
						-3200,
						-2900
				};
		String custo = getStringSettings(PREFS_DASHBOARD_CUSTOMIZATION_ITEMS, null);
		if (custo != null) {
			String custoArray[] = custo.split(";");
			Integer[] result = new Integer[custoArray.length];
			for (int i = 0; i < custoArray.length; i++) {
				result[i] = Integer.valueOf(custoArray[i]);
			}
			defaultCusto = result;
		}
		return defaultCusto;
	}

	/**
	 * Joins the values in order with ";", so {-200, 400} becomes "-200;400". An empty array leaves
	 * custo null, and null is what gets stored.
	 */
	public static void setDashBoardCustomizationItems(Integer[] listItems) {
		String custo = null;
		for (Integer i:listItems) {
			if (custo == null) {
				custo = i.toString();
			}
			else {
				custo += ";" + i.toString();
			}
		}
		setStringSettings(PREFS_DASHBOARD_CUSTOMIZATION_ITEMS, custo);
	}
	/**
	 * Keeps only positive entries in stored order, so "-200;400;-500;600" yields [400, 600]. It
	 * returns null both when nothing is stored and when no entry is positive.
	 */
	public static List<Integer> getSelectedDashBoardCustomizationItems() {
		List<Integer> result = new ArrayList<Integer>();
		String custo = getStringSettings(PREFS_DASHBOARD_CUSTOMIZATION_ITEMS, null);
		if (custo == null) {
			result = null;
		}
		else {
			String custoArray[] = custo.split(";");
			for (int i = 0; i < custoArray.length; i++) {
				if (Integer.valueOf(custoArray[i]) > 0 ) {
					result.add(Integer.valueOf(custoArray[i]));
				}
			}
			if (result.isEmpty()) {
				result = null;
			}
		}
		return result;
	}
	public static void setDashBoardCustomizationEnable(boolean enable) {
		setBooleanSettings(PREFS_DASHBOARD_CUSTOMIZATION_ENABLE, enable);
	}
	public static boolean isDashBoardCustomizationEnable() {
		// Defaults to false when the key was never written.
		return getBooleanSettings(PREFS_DASHBOARD_CUSTOMIZATION_ENABLE,false);
	}

	/**
	 * Generated from a random UUID the first time, persisted, then cached, so later calls return
	 * the same id.
	 */
	public static String getDeviceUUID() {
		if (s_deviceUUID == null) {
			s_deviceUUID = getStringSettings("DeviceUUID", null);
			if (s_deviceUUID == null) {
				s_deviceUUID = UUID.randomUUID().toString();
				setStringSettings("DeviceUUID", s_deviceUUID);
			}
		}
		return s_deviceUUID;
	}

	/**
	 * The key may hold a String written by older code, and getBoolean then throws
	 * ClassCastException. In that case the string is read instead, "1" counts as true, and the
	 * value is rewritten as a boolean for next time.
	 */
	public static boolean isSaveStartSleeping() {
		if (s_saveStartSleeping == -1) {
			try {
				s_saveStartSleeping = getBooleanSettings(PREFS_SAVESTARTSLEEPING_TIMERS2, false) ? 1 : 0;
			}
			catch(ClassCastException e) {
				String s = getStringSettings(PREFS_SAVESTARTSLEEPING_TIMERS2, "0");
				s_saveStartSleeping = (s != null && s.equals("1")) ? 1 : 0;
				setBooleanSettings(PREFS_SAVESTARTSLEEPING_TIMERS2, s_saveStartSleeping == 0 ? false : true);
			}
		}
		return s_saveStartSleeping == 0 ? false : true;
	}

	/**
	 * Returns false only when sync is off (stored "0", the default) and the category is a real one
	 * other than sleep (500). For example, with sync off, category 300 gives false and category
	 * 500 gives true; -1 always gives true.
	 */
	public static boolean isSynchronizeTimers(int category) {
		if (s_timerSync == -1) {
			s_timerSync = Integer.valueOf(getStringSettings(PREFS_SYNC_TIMERS2, "0"));
		}
		return s_timerSync == 0 && category != -1 && BCStatus.normalizeCategory(category) != 500 ? false : true;
	}
	
	/**
	 * A substring test on the literal, so only lg "en" passes among the codes this class produces.
	 */
	public static boolean isExplainStoragePermissionAvailable() {
		return "en".indexOf(lg) >= 0;		
	}
	
	/**
	 * This result and the other fixed ones below do not depend on the language.
	 */
	public static boolean isDashboardFeatureAvailable() {
		return true;
	}

	/**
	 * A substring test on the dash-joined list: "de" is found, so German passes, but "pl" is
	 * absent, so Polish returns false.
	 */
	public static boolean isDashboardCustomizationFeatureAvailable() {
		return "en-fr-nl-sv-pt-nb-es-ru-de-it".indexOf(lg) >= 0;		
	}
	
	public static boolean isTwitterFeatureAvailable() {
		return false;		
	}

	public static boolean isSyncErrorMessageFeatureAvailable() {
		return true;		
	}

	public static boolean isInOutSelectKidFeatureAvailable() {
		return true;
	}

	public static boolean isDisableKidFeatureAvailable() {
		return "en-fr-nl-sv-pt-nb-es-ru-de-it".indexOf(lg) >= 0;		
	}

	/**
	 * This list includes "pl", unlike isDisableKidFeatureAvailable, so Polish gets the warning but
	 * not the feature.
	 */
	public static boolean isDisableKidWarningAvailable() {

		return "en-fr-de-pt-ru-es-nl-sv-pl-nb-it".indexOf(lg) >= 0;		
	}

	/**
	 * An exact match that ignores case, unlike the substring tests of the neighbouring checks.
	 */
	public static boolean isSummaryEmailFeatureAvailable() {
		return lg.equalsIgnoreCase("en");
	}


	public static boolean isSendAutomaticEmailSettingAvailable() {
		return lg.equalsIgnoreCase("en");
	}

	public static boolean isInvitationCodeAvailable() {
		return "en-fr-nl-sv-pt-nb-es-ru-de-it".indexOf(lg) >= 0;		
	}

	/**
	 * Only "en" and "fr", and any substring of "en-fr", pass.
	 */
	public static boolean isEmailEmbedOptionAvailable() {
		return "en-fr".indexOf(lg) >= 0;		
	}

	public static boolean isCustoSynchronizationAvailable() {
		return "en-fr-de-pt-ru-es-nl-sv-pl-nb-it".indexOf(lg) >= 0;		
	}

	public static boolean isSyncTimerFeatureAvailable() {
		return "en-fr-de-pt-ru-es-nl-sv-pl-nb-it".indexOf(lg) >= 0;		
	}

	public static boolean isListActivityShowMoreAvailable() {
		return "en-fr-nl-sv-pt-nb-es-ru-de-it".indexOf(lg) >= 0;		
	}

	public static boolean isChangeRoomFeatureAvailable() {
		return true;
	}

	public static boolean isAlarmFeatureAvailable() {
		return true;
	}

	/**
	 * Same language list as the other newer features; Polish and the Asian codes return false.
	 */
	public static boolean isNewCategoriesFeatureAvailable() {
		return "en-fr-nl-sv-pt-nb-es-ru-de-it".indexOf(lg) >= 0;		
	}

	public static boolean isAssessmentFeatureAvailable() {
		return "en".indexOf(lg) >= 0;		
	}

	public static boolean isPhotoTagFeatureAvailable() {
		return "en-fr-nl-sv-pt-nb-es-ru-de-it".indexOf(lg) >= 0;
	}

	public static boolean isNewShareFeatureAvailable() {
		return true;
	}
	
	public static boolean isNewParamsDiaperPottyFeatureAvailable() {
		return true;
	}
	
	
	public static boolean isNewDesignActivated() {
		return true;
	}


	/**
	 * A single-entry cache keyed by user. A different userId, or a cached -1, reads
	 * "LastDateOfCustomization-<userId>", which returns -1 when missing, so the read repeats until
	 * a date is set.
	 */
	public static long getLastDateOfCustomization(long userId) {
		if (lastDateOfCustomization == -1 || userId != userIdOfCustomization) {
			lastDateOfCustomization = getLongSettings(PREFS_CUSTOMIZATION_LAST_DATE + "-" + userId, -1);
			userIdOfCustomization = userId;
		}
		return lastDateOfCustomization;
	}

	/**
	 * Writes through to storage and updates the cache, so the next get for the same user skips
	 * storage.
	 */
	public static void setLastDateOfCustomization(long userId, long lastDate) {
		setLongSettings(PREFS_CUSTOMIZATION_LAST_DATE + "-" + userId, lastDate);
		userIdOfCustomization = userId;
		lastDateOfCustomization = lastDate;
	}

	/**
	 * True only with an active user whose isCustoSynch is set; this decides between the JSON
	 * customization and the legacy settings.
	 */
	public static boolean hasNewCustomizationEnable() {		
		BCUser user = BCUser.getActiveUser();
		return user != null && user.isCustoSynch();
	}

	/**
	 * Returns null without touching the cache when no user is active or custo sync is off.
	 * Otherwise it re-reads the user's file every time and replaces the shared document, which is
	 * null if the file is missing or not valid JSON. Unsaved in-memory edits are therefore
	 * dropped.
	 */
	public static JSONObject getCustomization() {		
		JSONObject result = null;
		BCUser user = BCUser.getActiveUser();
		if (user == null || user.isCustoSynch() == false) {
			return result;
		}
		if (user != null) {
			String customizationString = (String) BCUtils.readFromFile(PREFS_CUSTOMIZATION_FILENAME + "-" + user.userId);
			customization = null;
			if (customizationString != null)  {
				try {
					customization = new JSONObject(customizationString);
				} catch (JSONException e) {
					BCUtils.log(Level.SEVERE,"Error when loading customization file : "+e.getMessage());
				}
			}
			result =  customization;
		}
		return result;
	}

	/**
	 * Updates the shared document even with no active user, but writes the file only for an active
	 * user, keyed by its id; a null argument is ignored.
	 */
	public static void saveCustomization(JSONObject pCustomization) {
		if (pCustomization != null) {
			customization = pCustomization;
			BCUser user = BCUser.getActiveUser();
			if (user != null) {
				BCUtils.writeToFile(PREFS_CUSTOMIZATION_FILENAME + "-" + user.userId, customization.toString());
			}
		}			
	}

	/**
	 * For each numeric key under "labels", stores that category's labels, then overwrites them
	 * with its texts when both exist, so texts win. A JSONException stops the walk but keeps the
	 * entries already added, and an empty map becomes null.
	 */
	public static HashMap<Integer,String[]> getCustoLabelsTexts()  {
		HashMap<Integer,String[]> labelsAndTexts = null;
		try {
			labelsAndTexts = new HashMap<Integer, String[]>();
			if (customization == null) {
				getCustomization();
			}
			if (customization != null && customization.has("labels")) {
				Iterator<String> keys = customization.getJSONObject("labels").keys();
				while (keys.hasNext()) {
					String key = keys.next();
					int keyInt = Integer.valueOf(key);
					JSONObject jsobj = customization.getJSONObject("labels").getJSONObject(key); 
					if (jsobj.has("labels")) {
						labelsAndTexts.put(keyInt, getCustoLabelsForCategory(keyInt));
					}
					if (jsobj.has("texts")) {
						labelsAndTexts.put(keyInt, getCustoTextsForCategory(keyInt));
					}
				}
			}
		}
		catch (JSONException e) {
			BCUtils.log(Level.SEVERE,"Error getCustoLabelsTexts : "+e.getMessage());
		}
		
		if (labelsAndTexts.isEmpty()) {
			labelsAndTexts = null;
		}
		return labelsAndTexts;
	}
	
	/**
	 * Follows labels, then "<category>", then labels, and returns null when any level is missing.
	 * The file is loaded only when the cache is null, so the result may reflect the last state
	 * loaded or saved.
	 */
	public static String[] getCustoLabelsForCategory(int categorie)  {
		String result[] = null;
		try {
			if (customization == null) {
				getCustomization();
			}
			if (customization != null && customization.has("labels"))  {
				if (customization.getJSONObject("labels").has(String.valueOf(categorie))
						&& customization.getJSONObject("labels").getJSONObject(String.valueOf(categorie)).has("labels")) {
					JSONArray array = (JSONArray) customization.getJSONObject("labels").getJSONObject(String.valueOf(categorie)).get("labels");
					if (array != null) {
						result = BCUtils.getStringArray(array);
					}
				}
			}
		}
		catch (JSONException e) {
			BCUtils.log(Level.SEVERE,"Error getCustoLabelsForCategory : "+e.getMessage());
		}
		return result;
	}


	/**
	 * Makes sure the path exists, replaces the whole array, then saves the full document; null
	 * labels do nothing.
	 */
	public static void setCustoLabelsForCategory(int category, String[] labels)  {
		if (labels != null) {
			try {
				initCategoryCustomization(category);
				customization.getJSONObject("labels").getJSONObject(String.valueOf(category)).put("labels", new JSONArray(Arrays.asList(labels)));
				saveCustomization(customization);
			}
			catch (JSONException e) {
				BCUtils.log(Level.SEVERE,"Error setCustoLabelsForCategory : "+e.getMessage());
			}
		}
	}
	
	/**
	 * Same lookup as getCustoLabelsForCategory but under "texts". JSONException propagates to the
	 * caller, and getCustoLabelsTexts catches it.
	 */
	public static String[] getCustoTextsForCategory(int categorie) throws JSONException  {
		String result[] = null;
		if (customization == null) {
			getCustomization();
		}
		if (customization != null && customization.has("labels"))  {
			if (customization.getJSONObject("labels").has(String.valueOf(categorie))
					&& customization.getJSONObject("labels").getJSONObject(String.valueOf(categorie)).has("texts")) {
				JSONArray array = (JSONArray) customization.getJSONObject("labels").getJSONObject(String.valueOf(categorie)).get("texts");
				if (array != null) {
					result = BCUtils.getStringArray(array);
				}
			}
		}
		return result;
	}

	
	/**
	 * Mirrors setCustoLabelsForCategory but writes the "texts" array of the category.
	 */
	public static void setCustoTextsForCategory(int category, String[] texts)  {
		if (texts != null) {
			try {
				initCategoryCustomization(category);
				customization.getJSONObject("labels").getJSONObject(String.valueOf(category)).put("texts", new JSONArray(Arrays.asList(texts)));
				saveCustomization(customization);
			}
			catch (JSONException e) {
				BCUtils.log(Level.SEVERE,"Error setCustoTextsForCategory : "+e.getMessage());
			}
		}
	}

	
	/**
	 * Returns the string under "title" for the category, or null when the category or the title is
	 * missing.
	 */
	public static String getCustoTitleForCategory(int categorie)  {
		String title = null;
		try {
			if (customization == null) {
				getCustomization();
			}
			if (customization != null && customization.has("labels"))  {
				if (customization.getJSONObject("labels").has(String.valueOf(categorie))
						&& customization.getJSONObject("labels").getJSONObject(String.valueOf(categorie)).has("title")) {
					title = customization.getJSONObject("labels").getJSONObject(String.valueOf(categorie)).getString("title");
				}
			}
		}
		catch (JSONException e) {
			BCUtils.log(Level.SEVERE,"Error getCustoTitleForCategory : "+e.getMessage());
		}
		return title;
	}

	/**
	 * A null title does nothing; otherwise the path is created if needed and the document is
	 * saved.
	 */
	public static void setCustoTitleForCategory(int category, String title)  {
		if (title != null) {
			try {
				initCategoryCustomization(category);
				customization.getJSONObject("labels").getJSONObject(String.valueOf(category)).put("title", title);
				saveCustomization(customization);
			}
			catch (JSONException e) {
				BCUtils.log(Level.SEVERE,"Error setCustoTitleForCategory : "+e.getMessage());
			}
		}
	}

	/**
	 * Reads home, then "kid-<id>", then categories; kid 42 uses the key "kid-42". A kid entry
	 * without "categories" makes getString throw, which is logged and leads to null.
	 */
	public static String getCustoCategoriesForKid(long kidId)  {
		String categories = null;
		try {
			if (customization == null) {
				getCustomization();
			}
			if (customization != null && customization.has("home"))  {
				if (customization.getJSONObject("home").has(String.format("kid-%d", kidId))) {
					categories = customization.getJSONObject("home").getJSONObject(String.format("kid-%d", kidId)).getString("categories");
				}
			}
		}
		catch (JSONException e) {
			BCUtils.log(Level.SEVERE,"Error getCustoCategoriesForKid : "+e.getMessage());
		}
		return categories;
	}

	/**
	 * Creates the kid's branch if needed, sets the categories string and saves; null does nothing.
	 */
	public static void setCustoCategoriesForKid(String categories, long kidId)  {
		if (categories != null) {
			try {
				initKidCustomization(kidId);
				customization.getJSONObject("home").getJSONObject(String.format("kid-%d", kidId)).put("categories", categories);
				saveCustomization(customization);
			}
			catch (JSONException e) {
				BCUtils.log(Level.SEVERE,"Error setCustoCategoriesForKid : "+e.getMessage());
			}
		}
	}

	/**
	 * Returns 2 when the document, the kid entry or the field is missing, or when the stored value
	 * is not an int.
	 */
	public static Integer getCustoNbOfRowsForKid(long kidId)  {
		Integer nbOfRows = 2;//default
		try {
			if (customization == null) {
				getCustomization();
			}
			if (customization != null && customization.has("home"))  {
				if (customization.getJSONObject("home").has(String.format("kid-%d", kidId)) &&
						customization.getJSONObject("home").getJSONObject(String.format("kid-%d", kidId)).has("nb_of_rows")) {
					nbOfRows = customization.getJSONObject("home").getJSONObject(String.format("kid-%d", kidId)).getInt("nb_of_rows");
				}
			}
		}
		catch (JSONException e) {
			BCUtils.log(Level.SEVERE,"Error getCustoNbOfRowsForKid : "+e.getMessage());
		}
		return nbOfRows;
	}

	/**
	 * Always saves the full document, even when the value did not change.
	 */
	public static void setCustoNbOfRowsForKid(int nbOfRows, long kidId)  {
		try {
			initKidCustomization(kidId);
			customization.getJSONObject("home").getJSONObject(String.format("kid-%d", kidId)).put("nb_of_rows", nbOfRows);
			saveCustomization(customization);
		}
		catch (JSONException e) {
			BCUtils.log(Level.SEVERE,"Error setCustoNbOfRowsForKid : "+e.getMessage());
		}
	}
	
	/**
	 * -1 means unset. The stored colour is mapped back to an index by TypeBackgroundColor, and
	 * getColorIndexForKid turns -1 into the gender default.
	 */
	public static Integer getCustoBackgroundColorForKid(long kidId)  {
		Integer backgroundColor = -1;//default null
		try {
			if (customization == null) {
				getCustomization();
			}
			if (customization != null && customization.has("home"))  {
				if (customization.getJSONObject("home").has(String.format("kid-%d", kidId)) &&
						customization.getJSONObject("home").getJSONObject(String.format("kid-%d", kidId)).has("background_color")) {
					String color = customization.getJSONObject("home").getJSONObject(String.format("kid-%d", kidId)).getString("background_color");
					backgroundColor = TypeBackgroundColor.getIndexForColor(color);
				}
			}
		}
		catch (JSONException e) {
			BCUtils.log(Level.SEVERE,"Error getCustoBackgroundColorForKid : "+e.getMessage());
		}
		return backgroundColor;
	}

	/**
	 * The index is converted by TypeBackgroundColor.getColorForIndex before it is stored under
	 * background_color.
	 */
	public static void setCustoBackgroundColorForKid(int backgroundColor, long kidId)  {
		try {
			initKidCustomization(kidId);
			customization.getJSONObject("home").getJSONObject(String.format("kid-%d", kidId)).put("background_color", TypeBackgroundColor.getColorForIndex(backgroundColor));
			saveCustomization(customization);
		}
		catch (JSONException e) {
			BCUtils.log(Level.SEVERE,"Error setCustoBackgroundColorForKid : "+e.getMessage());
		}
	}

	/**
	 * Same pattern as the background getter, using TypeButtonColor and the buttons_color field; -1
	 * means unset.
	 */
	public static Integer getCustoButtonsColorForKid(long kidId)  {
		Integer buttonsColor = -1;//default null
		try {
			if (customization == null) {
				getCustomization();
			}
			if (customization != null && customization.has("home"))  {
				if (customization.getJSONObject("home").has(String.format("kid-%d", kidId)) &&
						customization.getJSONObject("home").getJSONObject(String.format("kid-%d", kidId)).has("buttons_color")) {
					String color = customization.getJSONObject("home").getJSONObject(String.format("kid-%d", kidId)).getString("buttons_color");
					buttonsColor = TypeButtonColor.getIndexForColor(color);
				}
			}
		}
		catch (JSONException e) {
			BCUtils.log(Level.SEVERE,"Error getCustoButtonsColorForKid : "+e.getMessage());
		}
		return buttonsColor;
	}

	/**
	 * Stores the name() of the TypeButtonColor enum constant that getColorForIndex returns for the
	 * index.
	 */
	public static void setCustoButtonsColorForKid(int buttonsColor, long kidId)  {
		try {
			initKidCustomization(kidId);
			customization.getJSONObject("home").getJSONObject(String.format("kid-%d", kidId)).put("buttons_color", TypeButtonColor.getColorForIndex(buttonsColor).name());
			saveCustomization(customization);
		}
		catch (JSONException e) {
			BCUtils.log(Level.SEVERE,"Error setCustoButtonsColorForKid : "+e.getMessage());
		}
	}
	
	/**
	 * Defaults to true, so all kids share one customization unless the document stores false.
	 */
	public static boolean getCustoSameCusto()  {
		boolean same = true;//default true
		try {
			if (customization == null) {
				getCustomization();
			}
			if (customization != null && customization.has("home"))  {
				if (customization.getJSONObject("home").has("same")) {
					same = customization.getJSONObject("home").getBoolean("same");
				}
			}
		}
		catch (JSONException e) {
			BCUtils.log(Level.SEVERE,"Error getCustoSameCusto : "+e.getMessage());
		}
		return same;
	}

	/**
	 * Creates the document and the home object when missing, sets the flag and saves; without an
	 * active user, the change stays in memory only.
	 */
	public static void setCustoSameCusto(boolean same)  {
		try {
			if (customization == null) {
				getCustomization();
			}
			if (customization == null) {
				customization = new JSONObject();
			}
			if (customization.has("home") == false)  {
				customization.put("home", new JSONObject());
			}
			customization.getJSONObject("home").put("same", same);
			saveCustomization(customization);
		}
		catch (JSONException e) {
			BCUtils.log(Level.SEVERE,"Error getCustoSameCusto : "+e.getMessage());
		}
	}

	/**
	 * Makes customization, then home, then "kid-<id>" exist, so setters can call getJSONObject
	 * without a JSONException. It first tries to load the saved file so existing settings are
	 * kept.
	 */
	private static void initKidCustomization(long kidId) throws JSONException {
		if (customization == null) {
			getCustomization();
		}
		if (customization == null) {
			customization = new JSONObject();
		}
		if (customization.has("home") == false)  {
			customization.put("home", new JSONObject());
		}
		if (customization.getJSONObject("home").has(String.format("kid-%d", kidId)) == false)  {
			customization.getJSONObject("home").put(String.format("kid-%d", kidId), new JSONObject());
		}
	}

	/**
	 * Same as initKidCustomization for labels and then "<category>", used before writing labels,
	 * texts or a title.
	 */
	private static void initCategoryCustomization(int category) throws JSONException {
		if (customization == null) {
			getCustomization();
		}
		if (customization == null) {
			customization = new JSONObject();
		}
		if (customization.has("labels") == false)  {
			customization.put("labels", new JSONObject());
		}
		if (customization.getJSONObject("labels").has(String.valueOf(category)) == false) {
			customization.getJSONObject("labels").put(String.valueOf(category), new JSONObject());
		}
	}

	
	
	/**
	 * -1 until checked; 1 or 0 after the first class lookup.
	 */
	static int s_ADMAvailable = -1;
	/**
	 * Probes once by loading the messaging class by name; a ClassNotFoundException means it is
	 * absent, and the answer is cached.
	 */
	public static boolean isADMAvailable() {

		if (s_ADMAvailable == -1) {
			try { 
				Class.forName("com.amazon.device.messaging.ADM");
				s_ADMAvailable = 1;
			} 
			catch (ClassNotFoundException e) { 
				s_ADMAvailable = 0;
			}
		}
		return s_ADMAvailable == 0 ? false : true;
	}
}
