/*
 * Home screen of the app. On creation it loads preferences, refreshes the push-notification
 * registration when notifications are on, and builds the "recent entries" list and the summary
 * panel in one tab host or two. When no usable user is active, it sends the user to the
 * first-launch, login or kid-setup screen. Resuming or changing kid rebuilds the grid of
 * quick-entry category buttons and refreshes whichever tab content is showing. Grid taps, popup
 * items and list taps all end in StatusUIHelper.editStatus, except categories 2300 and 1200, which
 * open a medical submenu and a call picker. User info is fetched asynchronously and, on success,
 * saved as the active user before onKidChanged runs.
 */
package com.ralmelor.bc.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.amazon.device.messaging.ADM;
import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.TrialLoginContentProvider;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.core.BCChildCareRoomInfo;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.login.FirstLaunchActivity;
import com.ralmelor.bc.ui.login.KidSettingsActivity;
import com.ralmelor.bc.ui.login.LoginActivity;
import com.ralmelor.bc.ui.post.StatusUIHelper;
import com.ralmelor.bc.ui.settings.CustomizeHome;
import com.ralmelor.bc.utils.AppRater;
import com.ralmelor.bc.utils.BCConnect;
import com.ralmelor.bc.utils.BCConnectAsynchResult;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.widgets.ActionItem;
import com.ralmelor.widgets.QuickAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends ChildMenuAbstractActivity
        implements View.OnClickListener, TabHost.OnTabChangeListener, AdapterView.OnItemClickListener, BCConnectAsynchResult
{
    /**
     * Set both in the constructor and in onCreate, so it holds the most recently created instance;
     * getContextForDialogs, releaseContextForDialogs and exit act on it and do nothing while it is
     * null.
     */
    public static HomeActivity gMainActivity = null;
    TabHost tabHost, tabHost2;
    View selectedTab, tab0, tab1;
    Typeface typeface;
    StatusListDayAdapter statusListAdapter;
    SummaryPanel summaryPanel;
    /**
     * Guards against stacking repeated room-not-deployed alerts; it is set before the alert is
     * shown and cleared in the alert's button handler.
     */
    boolean childCareNotDeployedDialog = false;
    /**
     * Created only in initNewEntriesGridView, so recalcButtonsLabelAndTimerIcon null-checks it:
     * onCreate calls that method before the first onResume builds the grid.
     */
    NewEntriesGridViewAdapter adapter;

    public HomeActivity()
    {
        gMainActivity = this;
    }

    /**
     * Switches the shared instance to the BabyConnectApp theme before handing it out, so dialogs
     * built on it pick up that theme; releaseContextForDialogs switches it back to BabyConnect.
     * Returns null when no instance exists.
     */
    public static Context getContextForDialogs()
    {
        if (gMainActivity != null){
            gMainActivity.setTheme(R.style.BabyConnectApp);
        }
        return gMainActivity;
    }

    public static void releaseContextForDialogs()
    {
        if (gMainActivity != null){
            gMainActivity.setTheme(R.style.BabyConnect);
        }
    }
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        gMainActivity = this;

        // Initialiser les préférences
        BCPreferences.getSharedPreferences(this);
        BCPreferences.initPreferences(this);

        // Push registration is refreshed only when the "Notifications" setting is on; Amazon
        // devices use ADM, all others GCM.
        if (BCPreferences.getBooleanSettings("Notifications", false))
        {
            BCUser user = BCUser.getActiveUser();
            if (BCApplication.isAmazonDevice())
            {
                if (BCPreferences.isADMAvailable()){
                    ADM adm = new ADM(this);
                    final String regId = adm.getRegistrationId();

                    // With no ADM id yet, registration is started and completes asynchronously;
                    // with an id that differs from the user's server-side androidapid, the new id
                    // is posted through UserSetInfo.
                    if (regId == null)
                    {
                        BCUtils.log (Level.INFO, "ADM register");
                        adm.startRegister();
                    }
                    else if (!regId.equals (user.androidapid))
                    {
                        List<NameValuePair> postData = new ArrayList<NameValuePair>();
                        postData.add(new BasicNameValuePair("amzRegid", regId));
                        setUserInfo (user, postData);
                    }
                }
            }
            else
            {
                final String regid = BCPreferences.getStringSettings("GCMRegistrationID", null);
                final String android_apid = (user == null) ? null : user.androidapid;
                // GCM re-registration runs when no id is stored locally, or when the server holds
                // an id that differs from it; a stored local id with a null user or null server id
                // skips it.
                if (regid == null || (android_apid != null && !android_apid.equals (regid)))
                {
                    // Check device for Play Services APK. If check succeeds, proceed with
                    //  GCM registration.
                    if (BCApplication.checkPlayServices(this))
                    {
                        BCApplication.gcmRegisterBackground(this);
                    }
                }
            }
        }

        Log.i(BCPreferences.getAppName(), "HomeActivity.onCreate");
        super.onCreate(savedInstanceState);
        setTitle(BCPreferences.getAppName());
        setContentView(R.layout.mainlayout);

        // Must run before recalcButtonsLabelAndTimerIcon at the end of onCreate, because that
        // method posts its timer onto tabHost.
        createTabHost();

        BCUser user = BCUser.getActiveUser();
        // With no active user but saved credentials after the first launch, user info is fetched
        // from the server and onCreate returns early, skipping the sync, alert and permission
        // steps; onSuccess later stores the user. A user with no kids and an empty or null ccl
        // list is sent to KidSettingsActivity instead.
        if (user == null)
        {
            boolean firstTime = BCPreferences.getBooleanSettings("FirstTime", true);
            if (!firstTime)
            {
                String login = BCPreferences.getUserName();
                String pwd = BCPreferences.getPassword();
                if (login != null && pwd != null)
                {
                    getUserInfo();
                    return;
                }
            }

            // The trial login is queried only on first launch; when one is found, the login screen
            // opens with it pre-filled instead of the first-launch screen.
            String trialLogin = null;
            if (firstTime)
                trialLogin = TrialLoginContentProvider.queryTrialLoginProvider (this);

            if (firstTime && trialLogin == null)
                startActivity(new Intent(this, FirstLaunchActivity.class));
            else {
                Intent intent = new Intent(this, LoginActivity.class);
                if (trialLogin != null)
                    intent.putExtra("login", trialLogin);
                startActivity(intent);
            }
        }
        else if (user.kids.size() == 0 && (user.getCcl() == null || user.getCcl().size() == 0))
            startActivity(new Intent(this, KidSettingsActivity.class));

        Intent intent = getIntent();
        Bundle extras = (intent == null) ? null : intent.getExtras();
        // An activity started from a notification forces an immediate sync rather than waiting for
        // the synchronizer's normal timing.
        boolean fromNotification = (extras != null && extras.getBoolean("fromNotification"));
        if (fromNotification)
            BCSynchronizer.getSynchronizer().synchronizeNow();

        // Show alert when connect without room.
        if (BCPreferences.isInvitationCodeAvailable() && user != null && user.hasChildcareNotDeployed() && !childCareNotDeployedDialog)
        {
            // The %WEB_URL% placeholder in the message is replaced with the non-secured server
            // URL.
            childCareNotDeployedDialog = true;
            BCUtils.showAlert (this, BCUtils.getLabel(R.string.mesage_room_not_deployed)
                                .replace("%WEB_URL%", BCPreferences.getNonSecuredServerUrl()),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        childCareNotDeployedDialog = false;
                                        dialog.cancel();
                                    }
                                });
        }

        // Storage permission is requested with request code 3 only when a writable SD card exists.
        // If a rationale should be shown and the preference allows an explanation, the request
        // waits until the explanation alert's button is pressed; otherwise it is made directly.
        if (BCUtils.hasWritableSDCard())
        {
            int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED)
            {
                if (BCPreferences.isExplainStoragePermissionAvailable() && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    BCUtils.showAlert (this, BCUtils.getLabel(R.string.explainStoragePermission),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                                }
                            });
                else
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            }
        }

        // Starts the periodic label refresh.
        recalcButtonsLabelAndTimerIcon();

    }

    /**
     * Pending refresh runnable; non-null while a refresh is posted, which keeps repeated calls
     * from queuing more than one at a time.
     */
    Runnable recalcLabelTask;
    /**
     * Refreshes the grid labels and reschedules itself every 15000 ms through tabHost.postDelayed.
     * The runnable clears recalcLabelTask before calling back in, so each run posts exactly one
     * successor. Once PrefsShowTimeSinceLastOnHome is false, the method returns before notifying
     * or posting, which ends the loop.
     */
    public void recalcButtonsLabelAndTimerIcon()
    {
        // Update view start
        if (!BCPreferences.getBooleanSettings("PrefsShowTimeSinceLastOnHome", true))
            return;

        if (adapter != null)
            adapter.notifyDataSetChanged();

        if (recalcLabelTask == null){
            final int repeatTime = 15000;

            recalcLabelTask = new Runnable(){
                public void run(){
                    recalcLabelTask = null;
                    recalcButtonsLabelAndTimerIcon();
                }
            };

            tabHost.postDelayed(recalcLabelTask, repeatTime);
        }
    }

    /**
     * Chooses the layout from the screen size in pixels compared against dp limits. Example: a
     * 1280x800 px display at density 1 gives w 1280 > 1000, so two hosts side by side; at density
     * 2 the limits become 2000x1600 px and the same display uses a single host.
     */
    private void createTabHost()
    {
        Display display = getWindowManager().getDefaultDisplay();
        int w = display.getWidth();
        int h = display.getHeight();

        int wlimit = BCUtils.dpToPixel(1000);
        int hlimit = BCUtils.dpToPixel(800);

        // Large screens show the summary in a second tab host
        boolean use2tabs = h > hlimit || w > wlimit;

        tabHost2 = (TabHost)this.findViewById(R.id.tabhost2);
        // Removing the second host from its parent and nulling tabHost2 defines single-host mode;
        // the other methods test tabHost2 != null to tell which mode is active.
        if (!use2tabs && tabHost2 != null) {
            ViewParent p = tabHost2.getParent();
            if (p != null && p instanceof ViewGroup)
                ((ViewGroup)p).removeView(tabHost2);
            tabHost2 = null;
        }

        tabHost = (TabHost)this.findViewById(R.id.tabhost);
        tabHost.setOnTabChangedListener(this);
        // setup() has to run before any addTab on a TabHost that is not inside a TabActivity.
        tabHost.setup();


        // Tab content is built by these factories only when TabHost asks for it, so
        // statusListAdapter and summaryPanel can still be null; onListChangedInternal checks for
        // that.
        TabHost.TabContentFactory fact1 = new TabHost.TabContentFactory() 
        {
            public View createTabContent(String tag) 
            {
                ListView list = new ListView(HomeActivity.this);
                statusListAdapter = new StatusListDayAdapter(HomeActivity.this);
                statusListAdapter.isSmallList = true;
                statusListAdapter.refresh();
                list.setAdapter(statusListAdapter);
                list.setOnItemClickListener(HomeActivity.this);
                list.setClickable(true);
                list.setDivider(new ColorDrawable(getResources().getColor(R.color.grayColor)));
                list.setDividerHeight(2);

                return list;
            }
        };
        TabHost.TabContentFactory fact2 = new TabHost.TabContentFactory() 
        {
            public View createTabContent(String tag) 
            {
                summaryPanel = new SummaryPanel(HomeActivity.this);
                return summaryPanel;
            }
        };

        tabHost.getTabWidget().setDividerDrawable(null);

        View view = new TextView(this);
        setupTab(tabHost, view, BCUtils.getLabel(R.string.RecentEntries), fact1);

        if (use2tabs)
        {
            tabHost2.setVisibility(View.VISIBLE);
            tabHost2.setOnTabChangedListener(this);
            tabHost2.setup();
            setupTab(tabHost2, new TextView(this), BCUtils.getLabel(R.string.Summary), fact2);

            // tab1 is the summary indicator: the only tab of tabHost2 in two-host mode, otherwise
            // the second tab of tabHost. tab0 is always tabHost's first tab, and both route clicks
            // to onClick.
            tab1 = tabHost2.getTabWidget().getChildTabViewAt(0);
            final View filler = findViewById (R.id.tabhostfiller);

            // Only screens wider than the limit get a horizontal layout, with the filler as a 1 dp
            // wide, full-height divider; screens that are only tall keep the parent's layout
            // orientation.
            if (w > wlimit) 
            { 
                LinearLayout parent = (LinearLayout)findViewById(R.id.tabhostparent); // to set the orientation
                parent.setOrientation(LinearLayout.HORIZONTAL);
                filler.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params =	filler.getLayoutParams();
                params.height = ViewGroup.LayoutParams.FILL_PARENT;
                params.width = BCUtils.dpToPixel(1);
            }
        }
        else
        {
            setupTab(tabHost, view, BCUtils.getLabel(R.string.Summary), fact2);
            tab1 = tabHost.getTabWidget().getChildTabViewAt(1);
        }

        tab0 = tabHost.getTabWidget().getChildTabViewAt(0);

        tab0.setOnClickListener(this);
        tab1.setOnClickListener(this);
    }
    
    /**
     * Grid positions index into enabled_buttons, so resetHomeButtons must fill that list before
     * taps arrive. Category 2300 opens the medical submenu anchored at the tapped cell, 1200 the
     * call picker, and any other category opens a new entry of that category.
     */
    public void initNewEntriesGridView(){
        newEntriesGridView = (GridView) findViewById(R.id.newEntriesGridView);
        adapter = new NewEntriesGridViewAdapter(HomeActivity.this);
        newEntriesGridView.setAdapter(adapter);
        newEntriesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick (AdapterView<?> parent, View v, int position, long id){
                int category = enabled_buttons.get(position);
                if (category == 2300){
                    doMedical(v);
                } else if (category == 1200){
                    doCall(v);
                } else {
                    StatusUIHelper.editStatus(category, null, HomeActivity.this, 0);
                }
            }
        });
    }
    
    int total_max_nr_of_button;
    public ArrayList<Integer> enabled_buttons;
    GridView newEntriesGridView;
    /**
     * Keeps the non-null, positive categories for the active kid in their given order, then sizes
     * the grid. Example: 1080 px wide at density 3 gives 270 px cells and 1080/270 = 4 per row
     * (integer division already truncates). Ten buttons need ceil(10/4) = 3 rows. With a row limit
     * of 2, height = 10 + 95*2 + 20 = 220 dp; the extra 20 dp is added only when rows are cut off.
     */
    public void resetHomeButtons()
    {
        if (newEntriesGridView == null){
            initNewEntriesGridView();
        }
        
        BCKid kid = BCKid.getActiveKid();
        Integer[] categories = CustomizeHome.getCategories(kid, true);
        
        enabled_buttons = new ArrayList<Integer>();
        for (int i = 0; i < categories.length; i++) {
            if ((categories[i] != null) && (categories[i] > 0))
            {
                enabled_buttons.add(categories[i]);
            }
        }
        
        int nr_of_rows = CustomizeHome.getNbOfRowsForKid(kid);

        Display display = getWindowManager().getDefaultDisplay();
        int w = display.getWidth();
        
        int cellWidthPx = BCUtils.dpToPixel(90);
        double nbCellsByRow = Math.floor(w / cellWidthPx);
        
        double nbRows = Math.ceil(((double)enabled_buttons.size() / nbCellsByRow));
        adapter.setListButtons(enabled_buttons);

        double height = 10.0 + (95.0 * ((nbRows <  nr_of_rows) ? nbRows : nr_of_rows));
        if (nbRows > nr_of_rows){
            height = height + 20;
        }
        
        ViewGroup.LayoutParams params =	newEntriesGridView.getLayoutParams();
        params.height = BCUtils.dpToPixel((int)height);
        newEntriesGridView.setLayoutParams(params);
    }

    @Override
    public void showMenuButtons()
    {
        findViewById(R.id.actionBarHome).setVisibility(View.GONE);
        BCUser user = BCUser.getActiveUser();
        BCChildCareRoomInfo roomInfo = (user == null) ? null : user.roomInfo;
        boolean hasStaff = (roomInfo != null && roomInfo.staff != null && roomInfo.staff.size() > 0);

        Display display = getWindowManager().getDefaultDisplay();
        int w = display.getWidth();
        int limit = BCUtils.dpToPixel(500);

        boolean showReports = (w >= limit || !hasStaff);
        findViewById(R.id.actionBarGraph).setVisibility((showReports) ? View.VISIBLE : View.GONE);
        findViewById(R.id.actionBarTeacher).setVisibility((!hasStaff) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // resetHomeButtons creates the grid on its first call, so the grid and its adapter exist
        // from the first onResume onward.
        resetHomeButtons();
        onListChangedInternal();
        findViewById(R.id.principalLayout).setBackgroundColor(Color.WHITE);
        AppRater.app_launched(this);
    }

    @Override
    public void onKidChangedInternal()
    {
        // Rebuilds the buttons for the new kid, refreshes the visible content and reapplies the
        // selected-tab styling, whose bar colour comes from the nav bar colour.
        super.onKidChangedInternal();
        resetHomeButtons();
        onListChangedInternal();
        changeColorTabWidget();
    }
    @Override
    public void goBackToHome(){}

    /**
     * The indicator is inflated from tabs_bg with the tag as its label, and the tag doubles as the
     * tab id, which is why onTabChanged compares tabId with the Summary label.
     */
    private TabHost.TabSpec setupTab(TabHost tabhost, View view, final String tag, TabHost.TabContentFactory fact)
    {
        View tabview = createTabView(tabhost.getContext(), tag);

        TabHost.TabSpec setContent = tabhost.newTabSpec(tag).setIndicator(tabview);
        setContent.setContent(fact);
        tabhost.addTab(setContent);

        return setContent;
    }

    private static View createTabView(final Context context, final String text)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    /**
     * Selected tabs get bold text and a 3 dp selector bar in the nav bar colour; unselected tabs
     * get normal text and a 1 dp gray bar. A null view or missing child views are skipped.
     */
    public void changeTabFont(View view, boolean selected)
    {
        TextView tv = (view == null ? null : (TextView)view.findViewById(R.id.tabsText));
        if (tv != null)
            tv.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        View selector = (view == null ? null : view.findViewById(R.id.tabsSelector));
        if (selector != null) {
            if (selected) {
                selector.getLayoutParams().height = BCUtils.dpToPixel(3);
                selector.setBackgroundColor(BCPreferences.getNavBarColor(null));
            } else {
                selector.getLayoutParams().height = BCUtils.dpToPixel(1);
                selector.setBackgroundColor(Color.parseColor("#d6d6d6"));
            }
        }
    }

    /**
     * Only marks the current tab of each host as selected and never unselects any; used after a
     * kid or customisation change so the new nav bar colour is applied.
     */
    public void changeColorTabWidget()
    {
        View view = tabHost.getCurrentTabView();
        changeTabFont(view, true);
        if (tabHost2 != null)
        {
            view = tabHost2.getCurrentTabView();
            changeTabFont(view, true);
        }
    }

    // fires when tab changed 
    public void onTabChanged(String tabId)
    {
        // Both hosts report here. A change to the Summary tab in tabHost2 highlights that host's
        // tab and keeps the previous selection, since both hosts stay on screen; any other change
        // first unbolds the previously selected tab. In single-host mode tabHost2 is null, so the
        // Summary tab also takes the second path.
        View view = tabHost.getCurrentTabView();
        if (tabHost2 != null && tabId != null && tabId.equalsIgnoreCase(BCUtils.getLabel(R.string.Summary)))
            view = tabHost2.getCurrentTabView();
        else if (selectedTab != null)
            changeTabFont(selectedTab, false);

        changeTabFont(view, true); 

        selectedTab = view;
        onListChangedInternal();
    }

    /**
     * The popup lists the categories from index total_max_nr_of_button onward, then a separator
     * and a Customize Home entry with no icon (icon id 0).
     */
    public void doMore (View v)
    {
        final QuickAction quickAction = new QuickAction(v);

        if (enabled_buttons != null)
        {
            for (int i = total_max_nr_of_button; i < enabled_buttons.size(); i++)
            {
                int category = enabled_buttons.get(i);
                addCategoryQuickAction (quickAction, category);
            }
        }
        quickAction.addActionItem(new ActionItem());    // separator

        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                onCustomizeHome();
                quickAction.dismiss();
            }
        };
        this.addQuickAction(quickAction, BCUtils.getLabel(R.string.settingsCustomizeHomeTitle), 0, listener);

        quickAction.setAnimStyle(5);
        quickAction.show();
    }
    /**
     * A fixed submenu of eight categories anchored at v; each entry goes through
     * addCategoryQuickAction, so picking one dismisses the popup and opens that category's editor.
     */
    public void doMedical(View v)
    {
        final QuickAction quickAction = new QuickAction(v);
        addCategoryQuickAction(quickAction, 800);
        addCategoryQuickAction(quickAction, 1400);
        addCategoryQuickAction(quickAction, 2000);
        addCategoryQuickAction(quickAction, 1500);
        addCategoryQuickAction(quickAction, 1600);
        addCategoryQuickAction(quickAction, 1700);
        addCategoryQuickAction(quickAction, 1800);
        addCategoryQuickAction(quickAction, 1900);

        quickAction.setAnimStyle(5);
        quickAction.show();
    }
    /**
     * Builds a name-to-phone map from the user's contacts, the kid's other parents and the kid's
     * contacts, in that order. A later entry with the same name replaces an earlier one, so a kid
     * contact overrides a parent of the same name. Malformed JSON entries are logged and skipped,
     * and missing keys become empty strings through optString.
     */
    public void doCall(View v)
    {
        final HashMap<String, String> phones = new HashMap<String, String>();
        BCUser me = BCUser.getActiveUser();
        JSONObject contact;
        if (me.contacts != null)
        {
            for (int i = 0; i < me.contacts.length(); i++) {
                try {
                    contact = me.contacts.getJSONObject(i);
                    phones.put(contact.optString("name"), contact.optString("phone"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        BCKid kid = BCKid.getActiveKid();
        for (BCUser user : kid.parents)
        {
            if (user.phone != null && user.userId != me.userId)
                phones.put(user.name, user.phone);
        }
        if (kid.contacts != null)
        {
            for (int i = 0; i < kid.contacts.length(); i++) {
                try {
                    contact = kid.contacts.getJSONObject(i);
                    phones.put(contact.optString("name"), contact.optString("phone"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The dialog lists the map's keys in HashMap order, so names are not sorted. The chosen
        // entry fires ACTION_VIEW on a tel: URI, which opens the dialer with the number rather
        // than placing the call.
        if (phones.size() == 0){
            BCUtils.showAlert(this, R.string.phoneListEmpty);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.Call);
            final String[] values = phones.keySet().toArray(new String[phones.size()]);
            builder.setItems(values, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    dialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("tel:" + phones.get(values[item])));
                    startActivity(intent);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * The icon is set only for a positive resource id; 0 means a text-only item.
     */
    public void addQuickAction(QuickAction quickAction, String title, int iconId, View.OnClickListener listener)
    {
        ActionItem item = new ActionItem();
        item.setTitle(title);

        if (iconId > 0)
            item.setIcon(this.getResources().getDrawable(iconId));

        item.setOnClickListener(listener);
        quickAction.addActionItem(item);
    }

    /**
     * A nested submenu reuses the original popup's anchor, so the submenu opens where the first
     * popup was and falls back to the clicked item's view. The popup is dismissed before the next
     * screen or menu opens, and the 2300/1200 routing matches the grid's.
     */
    public void addCategoryQuickAction (final QuickAction quickAction, final int category)
    {
        addQuickAction(quickAction, BCStatus.getCategoryLabel(category), BCStatus.getDrawableId(category), new View.OnClickListener()
        {
            public void onClick(View v)
            {
                View anchor = (quickAction != null) ? quickAction.anchor : null;
                quickAction.dismiss();

                if (category == 2300)
                    doMedical (anchor != null ? anchor : v);
                else if (category == 1200)
                    doCall (anchor != null ? anchor : v);
                else
                    StatusUIHelper.editStatus (category, null, HomeActivity.this, 0);
            }
        });
    }

    /**
     * Every tab indicator shares the tabsLayout id. Tapping the current tab of tabHost opens
     * ListActivity for tab 0 and SummaryActivity otherwise. In two-host mode tab1 is always
     * tabHost2's current tab, so tapping it always opens SummaryActivity. Tapping a tab that is
     * not current switches to it, and other ids go to the superclass.
     */
    public void onClick (View v)
    {
        switch (v.getId()) {
            case R.id.tabsLayout :
                if (tabHost.getCurrentTabView() == v) {
                    if (tabHost.getCurrentTab() == 0)
                        startActivity(new Intent(this, ListActivity.class));
                    else
                        startActivity(new Intent(this, SummaryActivity.class));
                } else if (tabHost2 != null && tabHost2.getCurrentTabView() == v)
                    startActivity(new Intent(this, SummaryActivity.class));
                else if (v == tab0)
                    tabHost.setCurrentTab(0);
                else
                    tabHost.setCurrentTab(1);
                break;
            default:
                super.onClick(v);
        }
    }

    public void onItemClick (AdapterView<?> adapterView, View view, int position, long id)
    {
        // A null item at a position above 0 is taken as the "more" row and loads further days; a
        // null item at position 0 is ignored. Entries whose normalized category is 1000 open the
        // photo slideshow with the status attached; all others open the editor.
        BCStatus status = (BCStatus)statusListAdapter.getItem(position);
        if (status == null && position > 0)
            statusListAdapter.getMore();  // more day events
        else if (status != null)
        {
            if (BCStatus.normalizeCategory(status.category) == 1000)
            {
                Intent photosActivity = new Intent(getBaseContext(), PhotoSlideShowLayout.class);
                photosActivity.putExtra("Status", status);
                startActivity(photosActivity);
            }
            else
                StatusUIHelper.editStatus(status.category, status, this, 0);
        }
    }

    public void onCustomizeHome()
    {
        CustomizeHome.startActivity(this, BCKid.getActiveKid());
    }

    /**
     * The list refreshes only while tab 0 is current. The summary refreshes when tab 1 is current
     * or in two-host mode, where it is always on screen.
     */
    public void onListChangedInternal()
    {
        if (tabHost.getCurrentTab() == 0)
        {
            if (statusListAdapter != null)
                statusListAdapter.refresh();
        }
        if (tabHost.getCurrentTab() == 1 || tabHost2 != null)
        {
            if (summaryPanel != null)
                summaryPanel.refresh();
        }
    }

    /**
     * Reapplies the home customisation: rebuilds the buttons, redraws the nav bar and recolours
     * the selected tabs.
     */
    void onCustoChanged()
    {
        resetHomeButtons();
        redrawNavBar();
        changeColorTabWidget();
    }

    public static void exit()
    {
        if (gMainActivity != null)
            gMainActivity.finish();
    }

    /**
     * The request carries v=2 and today's day timestamp, and its result comes back to this
     * activity's onSuccess or onError.
     */
    public void getUserInfo(){
        final String command = "UserInfo&v=2&pdt=" + BCDateUtils.getDayTimeStampFromDate(new Date());
        BCConnect.asynchCommandRequest(this, R.string.pleaseWait, command, this, null);
    }

    /**
     * Posts the given pairs with UserSetInfo; the reply also reaches onSuccess, so it is saved as
     * the active user as well.
     */
    public void setUserInfo(BCUser user, List<NameValuePair> postData){
        final String command = "UserSetInfo";
        BCConnect.asynchCommandRequest (this, R.string.pleaseWait, command, this, postData);
    }
    
    public void onError(final String message){
    }

    @Override
    public void redirectToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Replaces the active user with the server reply, then runs the kid-changed path so the
     * buttons and lists match the new data.
     */
    public void onSuccess(JSONObject json) throws JSONException
    {
        BCUser.setAndSaveActiveUser (json);
        onKidChanged();
    }

    static String tmp_password = null;
}
