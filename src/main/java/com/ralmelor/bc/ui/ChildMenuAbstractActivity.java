/*
 * Abstract base for the app's kid-centred screens: a shared toolbar, a right-hand kid/classroom
 * picker, a right-hand staff picker, a left-hand menu drawer and an options menu. Every instance
 * adds itself to a static list in onCreate and removes itself in onDestroy. Static broadcasters
 * such as showSyncingMessage, showErrorMessage, onListChanged, onKidChanged and onNewCustoChanged
 * walk that list and post the per-activity work to each activity's UI thread; some also reach
 * DashboardActivity.instance. Picking a kid, classroom or staff member changes state on the active
 * BCUser and may post asynchronous server commands. Subclasses supply onListChangedInternal and
 * onCustoChanged.
 */
package com.ralmelor.bc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.navdrawer.SimpleSideDrawer;
import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCEmailGenerator;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.core.BCChildCare;
import com.ralmelor.bc.core.BCChildCareRoomInfo;
import com.ralmelor.bc.core.BCChildCareStaff;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.enums.SynchTypeError;
import com.ralmelor.bc.ui.login.KidSettingsActivity;
import com.ralmelor.bc.ui.login.LoginActivity;
import com.ralmelor.bc.ui.login.ManageKids;
import com.ralmelor.bc.ui.settings.Preferences;
import com.ralmelor.bc.ui.slide.KidItem;
import com.ralmelor.bc.ui.slide.ListKidAdapter;
import com.ralmelor.bc.ui.slide.ListMenuAdapter;
import com.ralmelor.bc.ui.slide.ListStaffAdapter;
import com.ralmelor.bc.ui.slide.MenuOptionItem;
import com.ralmelor.bc.ui.slide.RoomItem;
import com.ralmelor.bc.ui.slide.StaffItem;
import com.ralmelor.bc.utils.BCConnect;
import com.ralmelor.bc.utils.BCConnectAsynchResult;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.bc.utils.ImageLoaderViewHolder;
import com.ralmelor.wheel.WheelView;
import com.ralmelor.wheel.adapters.RoomsWheelAdapter;
import com.ralmelor.widgets.SegmentedButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChildMenuAbstractActivity  extends BCActivity{

	// contains a list of the childMenu activities for synchronization listeners
	static ArrayList<ChildMenuAbstractActivity> lstChildMenuActivity;
	
	/**
	 * Built once in onStart and chained: the staff drawer gets the kids drawer as its second
	 * constructor argument, and the menu drawer gets the staff drawer.
	 */
	SimpleSideDrawer listKidsSlide;
	SimpleSideDrawer listStaffSlide;
	SimpleSideDrawer listMenuSlide;
	
	ListView listMenuView;
	ListView listStaffView;
	ListView listKidsview;
	/**
	 * Classroom being browsed in the kid drawer. When set, a kid counts as "in" against this
	 * room's user id instead of the active user's. A classroom tap sets it; a kid tap clears it.
	 */
	RoomItem currentRoom;
	BaseAdapter statusListAdapter;
	
	/**
	 * Three segments: index 0 is In, 1 is Out, 2 is All. The list builders read the pushed index
	 * to filter kids.
	 */
	private SegmentedButton buttonInOutAll;
	/**
	 * Staff member last tapped in the staff drawer. The dialogs, getParamForType and the doSend
	 * callback all read it, so it must be set before any of them runs.
	 */
	private BCChildCareStaff selectedStaff;
	
	/**
	 * Room id picked on the wheel. It is sent as uid_in only for category 106.
	 */
	private long changeroomIn;
	private WheelView wheelRoom;
	
	// Activity management
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
                
        if (lstChildMenuActivity == null) {
        	lstChildMenuActivity = new ArrayList<ChildMenuAbstractActivity>();
        }
       	// Registers this screen for the static broadcasters. onDestroy removes it again, so the
       	// list holds only instances that have not been destroyed.
       	lstChildMenuActivity.add(this);    
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // onStart runs on every return to the foreground. The null check makes drawers, listeners
        // and the segmented control get built only once per instance, so the user's segment choice
        // survives.
        if(listKidsSlide == null){	  	
		    listKidsSlide = new SimpleSideDrawer(this, null);
		    listKidsSlide.setRightBehindContentView(R.layout.list_kids); 
		    
		    listStaffSlide = new SimpleSideDrawer(this, listKidsSlide);
		    listStaffSlide.setRightBehindContentView(R.layout.list_staff); 
		    
		    listMenuSlide = new SimpleSideDrawer(this, listStaffSlide);
		    listMenuSlide.setLeftBehindContentView(R.layout.list_menu);
		    
		    // Back control inside the kid list layout. It only closes the right drawer and changes
		    // no selection.
		    TextView buttonBack = (TextView)findViewById(R.id.list_kid_view_button);
		    buttonBack.setOnClickListener(new android.view.View.OnClickListener() {	
					public void onClick(View arg0) {
						listKidsSlide.closeRightSide();
					}
				});
		    
		    initSegmentedControl();
	    }
    }
    
    public void showMenuButtons(){
    	findViewById(R.id.actionBarHome).setVisibility(View.VISIBLE);
    	
    	Display display = getWindowManager().getDefaultDisplay();
    	int w = display.getWidth();
    	// Compares raw display pixels with 400dp converted to pixels. For example, a screen 360dp
    	// wide hides the graph shortcut, and a 600dp tablet shows it. The teacher button is always
    	// hidden here.
    	if(w < BCUtils.dpToPixel(400)){
    		 findViewById(R.id.actionBarGraph).setVisibility(View.GONE);
		} else {
			findViewById(R.id.actionBarGraph).setVisibility(View.VISIBLE);
		}
    	findViewById(R.id.actionBarTeacher).setVisibility(View.GONE);
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards activity results to the shared Facebook callback manager, but only when one has
        // been created.
        if(FacebookActivity.s_callbackManager != null)
        {
        	FacebookActivity.s_callbackManager.onActivityResult(requestCode, resultCode, data);
        }        
    }
    
    public void onDestroy() {
    	// Unregisters before super.onDestroy, so no broadcast reaches this instance after it is
    	// destroyed.
    	if (lstChildMenuActivity != null)
    		lstChildMenuActivity.remove(this);
    	
    	super.onDestroy();
    }
    
    public void onClick(View v){
		switch (v.getId()) {
		// Dispatches every toolbar and header click by view id. Ids not listed here are ignored.
		case R.id.childImage:
			KidSettingsActivity.startActivity(this, BCKid.getActiveKid());
			break;
		case R.id.childNameButton:
			// initListKid returns false when it switched straight to the other of exactly two
			// kids. In that case there is nothing to pick and the drawer stays closed.
			if(initListKid()){
				listKidsSlide.toggleRightDrawer();
			}
			break;
	    case R.id.actionBarTeacher:
			initListStaff();
			listStaffSlide.toggleRightDrawer();
			break;
	    case R.id.actionBarHome:
			goBackToHome();
			break;
	    case R.id.actionBarGraph:
	    	// The graph shortcut goes through the same handler as the menu entry, so both behave
	    	// alike.
	    	onOptionsItemSelected(R.id.menuGraphs);
			break;
	    case R.id.actionBarMenu:
			initListMenu();
			listMenuSlide.toggleLeftDrawer();
			break;
		}
	}
    
    
    public void goBackToHome(){
    	Intent i = new Intent(this, HomeActivity.class);
    	// CLEAR_TOP finishes the activities above an existing HomeActivity in the task instead of
    	// stacking a new copy.
    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
    }
    
    @Override
	protected void onPause() {
    	// stop do sync
    	BCSynchronizer.getSynchronizer().stopTimer();
    	
		super.onPause();
	}
    
    @Override
	protected void onResume() {

		super.onResume();

		// Runs on every resume: refreshes the toolbar buttons and the kid header, then starts or
		// schedules a sync.
		showMenuButtons();
		redrawKid();
		BCSynchronizer.getSynchronizer().synchronizeOrSetTimer();
		BCUser u = BCUser.getActiveUser();
		BCKid k = u == null ? null : u.getActiveKid();
		// With no active user or kid, opens the kid picker so one can be chosen. If initListKid
		// auto-switched between two kids, the drawer is skipped.
		if (k == null) {
			if(initListKid()){
				listKidsSlide.toggleRightDrawer();
			}
		}
	}
    
    // User Change management
    
    public void redrawKid()
    {
    	BCKid k = BCKid.getActiveKid();
    	// Does nothing without an active kid, so the header keeps whatever it showed before.
    	if (k != null) {
        	String age = k.getFormattedAge(new Date(),true, false);
        	TextView txtage = (TextView) findViewById(R.id.childAge);
        	// getFormattedAge may return null, and then the age line is hidden instead of showing
        	// stale text.
        	txtage.setVisibility(age != null ? View.VISIBLE : View.GONE);
        	if (age != null)
        		txtage.setText(age);
        	
			TextView txt = (TextView) findViewById(R.id.childName);
			txt.setText(k.name);
						
			ImageView img = (ImageView) findViewById(R.id.childImage);
			String url = k.getPhotoUrl(true);
			// A kid with no photo URL gets the placeholder drawable. Otherwise the image loader
			// fills the view.
			if (url == null)
			    img.setImageResource(R.drawable.no_image);
			else
				BCApplication.getImageLoader().DisplayImage(url, new ImageLoaderViewHolder(img));
			
			// The switch button appears only when there is more to choose from: more than one kid,
			// or a child-care admin who can browse rooms.
			boolean morethan1 = BCUser.getActiveUser().kids.size() > 1 || BCUser.getActiveUser().isAdminChildCare();
			
			findViewById(R.id.MainToolbar).setBackgroundColor(BCPreferences.getNavBarColor(null));
			
			findViewById(R.id.ButtonRight).setVisibility(morethan1 ? View.VISIBLE : View.GONE);
    	}
    }
    
    public void onKidChangedInternal() { // function called on change of active kid
    	// Order matters: the header is redrawn first, then the subclass refreshes its list for the
    	// new kid, then a sync is requested for that kid.
    	redrawKid();
    	onListChangedInternal();
    	BCSynchronizer.getSynchronizer().synchronizeOrSetTimer();
    }
    
    public void redrawNavBar(){
    	findViewById(R.id.MainToolbar).setBackgroundColor(BCPreferences.getNavBarColor(null));
    }
    
    
    // Option menu management

    abstract void onListChangedInternal() ;
 
    /**
     * Shared by the options menu, the toolbar shortcuts and the drawer menu. It returns false only
     * for ids it does not handle, which lets the MenuItem overload fall back.
     */
    public boolean onOptionsItemSelected(int id) {

	
		switch (id) {
		case R.id.menuDashboard:
			Intent dashbordActivity = new Intent(getBaseContext(),DashboardActivity.class);
			startActivity(dashbordActivity);

		break;
		case R.id.menuList:
			// Row 0 of the filter dialog means "all" and maps to -1. Any other row maps to the
			// category array one position earlier: tapping row 3 sends the category at array index
			// 2.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.ChooseListFilterTitle);
	        
	        AdapterCategoriesList	adpaterText = new AdapterCategoriesList(
	                this, R.string.labelsAllFilter, AdapterCategoriesBase.getCategories());
	        
	        builder.setAdapter(adpaterText, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	            	showFilteredList(item == 0 ? -1 : BCStatus.getAllCategoriesWithNew(BCStatus.ALL_STATUS_CATEGORIES)[item - 1]);
	            }
	        });
	        
	        AlertDialog alert = builder.create();
	        alert.show();
			break;
		case R.id.menuChildren:
			startActivity(new Intent(this, ManageKids.class));
			break;
		case R.id.menuEmail:
			BCEmailGenerator.sendEmail(this);
			break;
		case R.id.menuSettings:
			Intent settingsActivity = new Intent(getBaseContext(),Preferences.class);
			startActivity(settingsActivity);
			break;
		case R.id.menuLogout:
			logout(this);
			break;
		case R.id.menuSynch:
			BCSynchronizer.getSynchronizer().synchronizeNow();
			break;
		case R.id.menuGraphs:
			showGraphs();
			break;
		case R.id.menuGrowthChart:
			showGrowthChart();
			break;
		case R.id.menuTimeline:
			showTimeLine();
			break;
		default:
			return false;
		}
			
		return true;
	}

    public boolean hasGraphs() { return true; }
    public boolean hasGrowthChart() { return true; } 
    
    /**
     * Returns to Home first, clearing the stacked screens, then opens the graphs on top of Home.
     * showTimeLine, showGrowthChart and showFilteredList follow the same pattern.
     */
    public void showGraphs() {
    	goBackToHome();
		startActivity(new Intent(this, GraphActivity.class));
    }
    
    public void showTimeLine() {
    	goBackToHome();
		startActivity(new Intent(this, TimeLineActivity.class));
    }
    
    public void showGrowthChart()
    {
    	goBackToHome();
    	startActivity(new Intent(this, GrowthChartActivity.class));
    }
    
    public void showFilteredList(int filter)
    {
    	goBackToHome();
    	Intent displayList = new Intent(this, ListActivity.class);	
    	// ListActivity receives the category under the "filter" key, with -1 meaning no filter.
    	displayList.putExtra("filter", filter);
		startActivity(displayList);
    }    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		// True when the int overload handled the id. Otherwise the result comes from the
		// superclass.
		return  (onOptionsItemSelected(item.getItemId()) == false) ? super.onContextItemSelected(item) : true; 
	}
	
	
	/**
	 * Static so any activity can trigger it. The active user is cleared first, then Home is
	 * brought to the top with the screens above it finished. LoginActivity is started last, so it
	 * sits over Home.
	 */
	public static void logout(Activity parent) {
		
		BCUser.clearActiveUser();
				
		// Go to homeActivity, clearing the activities above it
		Intent intent = new Intent(parent.getApplicationContext(), HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		parent.startActivity(intent);
		
		parent.startActivity(new Intent(parent, LoginActivity.class));		
	}
	

	private View syncMsgView;
	
	/**
	 * Looked up lazily and cached. It stays null on layouts without the sync frame, and then
	 * showSyncingMessageInternal does nothing.
	 */
	protected View getSyncMsgView() {
		if (syncMsgView == null)
			syncMsgView = findViewById(R.id.synchFrameId);
		
		return syncMsgView;
	}
		
	public void showSyncingMessageInternal(boolean show) {
		
		View v = getSyncMsgView();
		
		if (v != null) {
			// INVISIBLE keeps the frame's space in the layout when hidden. The error frame below
			// uses GONE and gives its space up.
			v.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			BCUtils.log(Level.INFO, this.getLocalClassName()+": "+(show ? "show" : "hide"));		
		}
	}

	
	/**
	 * Safe to call from any thread, because each view change is posted with runOnUiThread. The
	 * Dashboard instance is checked again inside the runnable because it may have been cleared
	 * before the runnable executes.
	 */
	public static void showSyncingMessage(final boolean show) {

		if (lstChildMenuActivity != null )
		{
			for (final ChildMenuAbstractActivity activity : lstChildMenuActivity) {

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.showSyncingMessageInternal(show);
					}
				});

			}
		}
		
		if (DashboardActivity.instance != null)
			DashboardActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (DashboardActivity.instance != null)
						DashboardActivity.instance.showSyncingMessageInternal(show);
				}
			});
	}
	
	private View errorMsgView;
	
	protected View getErrorMsgView() {
		if (errorMsgView == null)
			errorMsgView = findViewById(R.id.errorFrameId);
		
		return errorMsgView;
	}
		
	public void showErrorMessageInternal(boolean show, SynchTypeError error) {
		
		View v = getErrorMsgView();
		
		if (v != null) {
			v.setVisibility(show ? View.VISIBLE : View.GONE);
			// A null error only toggles the frame's visibility and leaves the current message text
			// untouched.
			if (error != null) {
				BCUtils.showMessageWithAnimation(error, (TextView) findViewById(R.id.error_message_text));
			}
		}
	}

	
	public static void showErrorMessage(final boolean show, final SynchTypeError error) {

		// The whole error broadcast is skipped unless the preference enables the sync-error
		// feature. In that case even a hide request does nothing.
		if (BCPreferences.isSyncErrorMessageFeatureAvailable()) {
			if (lstChildMenuActivity != null )
			{
				for (final ChildMenuAbstractActivity activity : lstChildMenuActivity) {

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.showErrorMessageInternal(show, error);
						}
					});

				}
			}
		
		
			if (DashboardActivity.instance != null)
				DashboardActivity.instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (DashboardActivity.instance != null)
							DashboardActivity.instance.showErrorMessageInternal(show, error);
					}
				});
		}
	}
	
	public static void showErrorMessage(final boolean show) {
		showErrorMessage(show, null);
	}
	
	    
    /**
     * Close button on the error banner. It hides the banner on every registered screen and on the
     * Dashboard, not only this one.
     */
    public void onErrorButtonClose(View v) {
    	
    	showErrorMessage(false);
    }
    
    public void onButtonClick(View v) {
    	
    	// Lets layouts bind any button to the shared click dispatcher.
    	onClick(v);
    }
	    
	// Notify listeners
    
	public static void onListChanged() {
		// Asks every registered screen, and the Dashboard if present, to rebuild its list. Each
		// call runs on that activity's own UI thread.
		if (lstChildMenuActivity != null )
		{
		
			for (final ChildMenuAbstractActivity activity : lstChildMenuActivity) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.onListChangedInternal();
					}
				});

			}
		}
		
		if (DashboardActivity.instance != null)
			DashboardActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (DashboardActivity.instance != null)
						DashboardActivity.instance.onListChangedInternal();
				}
			});
	}
	
	abstract void onCustoChanged() ;
	
	public static void onKidChanged() {
		// Unlike the list and sync broadcasts, a kid change is not forwarded to the Dashboard.
		if (lstChildMenuActivity != null )
		{
			for (final ChildMenuAbstractActivity activity : lstChildMenuActivity) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.onKidChangedInternal();
					}
				});

			}
		}
	}
	
    /**
     * Broadcasts onCustoChanged to every registered screen on its UI thread.
     */
    public static void onNewCustoChanged() {
        if (lstChildMenuActivity != null )
        {
            for (final ChildMenuAbstractActivity activity : lstChildMenuActivity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.onCustoChanged();
                    }
                });

            }
        }
    }	
    
    private void initSegmentedControl(){
    	buttonInOutAll = (SegmentedButton) findViewById(R.id.segmented);
		buttonInOutAll.clearButtons();
		// Labels start at zero counts, for example "In (0)". initListKidsView rewrites them with
		// real counts each time the list is built.
		buttonInOutAll.addButtons(String.format(BCUtils.getLabel(R.string.dashboard_in)+" (%1$d)", 0) , String.format(BCUtils.getLabel(R.string.dashboard_out)+" (%1$d)", 0), BCUtils.getLabel(R.string.dashboard_all));
		// All is preselected, so the first list shows every kid.
		buttonInOutAll.setPushedButtonIndex(2);
		buttonInOutAll.setOnClickListener(new SegmentedButton.OnClickListenerSegmentedButton()  {
            @Override
            public void onClick(int index)  {
            	
            	// While a classroom is open, a segment change re-filters that room's kids.
            	// Otherwise the user's own kid list is rebuilt.
            	if(currentRoom != null){
        			updateListKidForRoom();
        		} else {
        			initListKid();
        		}
            }
        });
    }
    
	/**
	 * Returns false only after switching directly between exactly two kids; every other path
	 * renders the drawer list and returns true.
	 */
	public boolean initListKid() {
		boolean haveClassroom = false;
		BCUser user = BCUser.getActiveUser();
		int nbKidsIn = 0;
		int nbKidsOut = 0;
		// Get kids array		
		List<KidItem> listKidItem = new ArrayList<KidItem>();
		
		// Child-care admins get one header item per child care. Room items follow only for child
		// cares they administer that have rooms. haveClassroom then hides the In/Out/All control.
		if(user != null && user.isAdminChildCare()){
			List<BCChildCare> cclist = user.getCcl();
			for (BCChildCare cc : cclist) {
				listKidItem.add(new KidItem(cc.name));
				if(cc != null && cc.rooms != null && !cc.rooms.isEmpty()){
					if(cc.isAdmin()){
						for (BCChildCareRoomInfo roomInfo : cc.rooms) {
							listKidItem.add(new KidItem(new RoomItem(roomInfo)));
						}		
					}
				}
			}
			haveClassroom = true;
		} else {
		
			// A user with zero or one kid falls through both branches and gets an empty list. true
			// is still returned.
			int size = user != null && user.kids != null ? user.kids.size() : 0;
			// With exactly two kids, switch directly to the other one
			if	(size == 2) {
				
				user.setNextActiveKid();
				onKidChanged();
				
				return false;
			} else if (size > 1) {
				// Reference room for "in": the user's own id, or the open classroom's id.
				long id = currentRoom == null ? user.userId : currentRoom.getUserId();
				 
				for (BCKid kid : user.kids) {
					BCStatus status = kid.getLocalInfo().lastInOutStatusToday(); 
					// Today's last status decides. With id 42, a roomIn of 42 or 0 counts as in,
					// and a roomIn of 7 or no status counts as out. Counts cover every kid,
					// whatever segment is selected.
					boolean isKidIn = (status != null && (status.roomIn == id || status.roomIn == 0));
					
					if(isKidIn){
						nbKidsIn++;
					} else {
						nbKidsOut++;
					}
					
					KidItem kidItem = new KidItem(kid);	
					kidItem.setSelected(BCUser.getActiveUser().getActiveKid() != null && (BCUser.getActiveUser().getActiveKid().kidId == kid.kidId) );
					
					// The Out test is the exact negation of the In test, so the In and Out tabs
					// together list every kid once, matching the counts.
					if(buttonInOutAll.getSelectedButtonIndex() == 0 && status != null && (status.roomIn == id || status.roomIn == 0)){							
						listKidItem.add(kidItem);
					} else if(buttonInOutAll.getSelectedButtonIndex() == 1 && (status == null || (status != null && status.roomIn != 0 && status.roomIn != id))){
						listKidItem.add(kidItem);
					} else if(buttonInOutAll.getSelectedButtonIndex() == 2){
						listKidItem.add(kidItem);
					}
					
				}
			}
		}
		
		// Renders the list built on any path that did not auto-switch.
		initListKidsView(user, nbKidsIn,nbKidsOut,listKidItem, haveClassroom);
		return true;
	}
	
	public void updateListKidForRoom(){
		// Requires currentRoom to be set. A room flagged for refresh is fetched from the server
		// for today's day timestamp; otherwise its cached kids are shown at once.
		if(currentRoom.getRoomInfo().isNeedToRefreshKidList()){
			String cmdLine = "UserInfo&withDisable=true&forid=" + currentRoom.getRoomInfo().userId 
					+ "&pdt=" + BCDateUtils.getDayTimeStampFromDate(new Date());
			
			BCConnect.asynchCommandRequest(this, R.string.pleaseWait, cmdLine, new BCConnectAsynchResult() {

				@Override
				public void onError(String message) {
					BCUtils.showError(ChildMenuAbstractActivity.this, message);
				}

				@Override
				public void redirectToLogin() {
					startActivity(new Intent(ChildMenuAbstractActivity.this, LoginActivity.class));
				}				

				@Override
				public void onSuccess(JSONObject json) throws JSONException {
					
					// A reply carrying an "Error" key is shown to the user, and the list is left
					// unchanged.
					if (json.has("Error")) {
						BCUtils.showError(ChildMenuAbstractActivity.this, json.getString("Error"));
					} else {
						BCUser cl = new BCUser();				
						cl.setFromJSON(json);
						// The reply is merged into the active user, and currentRoom is rebuilt
						// from the fresh data before its kids are listed.
						BCUser.getActiveUser().updateRoom(cl);
						currentRoom = new RoomItem(cl);				
						refreshKidList(cl.kids);
					}
				}
			},null);
		} else {
			refreshKidList(currentRoom.getListKids());
		}
		
	}
	
	
	private void refreshKidList(List<BCKid> listKids){
		int nbKidsIn = 0;
		int nbKidsOut = 0;
		BCUser user = BCUser.getActiveUser();
		List<KidItem> listKidItem = new ArrayList<KidItem>();
		// A null or empty list yields zero counts and an empty adapter. false is passed so the
		// In/Out/All control may still show for a classroom.
		if(listKids != null && !listKids.isEmpty()){
			long id = currentRoom == null ? user.userId : currentRoom.getUserId() ;
			 
			for (BCKid kid : listKids) {
				BCStatus status = kid.getLocalInfo().lastInOutStatusToday(); 
				boolean isKidIn = (status != null && (status.roomIn == id || status.roomIn == 0));
				
				if(isKidIn){
					nbKidsIn++;
				} else {
					nbKidsOut++;
				}
				
				KidItem kidItem = new KidItem(kid);
				kidItem.setSelected(BCUser.getActiveUser().getActiveKid() != null && (BCUser.getActiveUser().getActiveKid().kidId == kid.kidId));
				
				if(buttonInOutAll.getSelectedButtonIndex() == 0 && status != null && (status.roomIn == id || status.roomIn == 0)){							
					listKidItem.add(kidItem);
				} else if(buttonInOutAll.getSelectedButtonIndex() == 1 && (status == null || (status != null && status.roomIn != 0 && status.roomIn != id)) ){
					listKidItem.add(kidItem);
				} else if(buttonInOutAll.getSelectedButtonIndex() == 2){
					listKidItem.add(kidItem);
				}
			}
		}
		
		initListKidsView(user, nbKidsIn,nbKidsOut,listKidItem, false);
	}
	
	private void initListKidsView(BCUser user, int nbKidsIn, int nbKidsOut, List<KidItem> listKidItem, boolean isChildCareAdmin){
		// The In/Out/All control shows only when the user is null or of type 2 or 10, the feature
		// preference allows it, and the list is not the admin child-care listing.
		boolean isVisible = user==null || (user.userType == 2
                || user.userType == 10) ? true : false;

		if(!BCPreferences.isInOutSelectKidFeatureAvailable()){
			isVisible = false;
		}

		if (isVisible && !isChildCareAdmin)
			buttonInOutAll.setVisibility(View.VISIBLE);
		else
			buttonInOutAll.setVisibility(View.GONE);
		
		// Writes the counts into the labels, for example "In (3)" and "Out (2)".
		buttonInOutAll.setButtonTextAtIndex(0, String.format(BCUtils.getLabel(R.string.dashboard_in)+" (%1$d)", nbKidsIn));
		buttonInOutAll.setButtonTextAtIndex(1, String.format(BCUtils.getLabel(R.string.dashboard_out)+" (%1$d)", nbKidsOut));
		buttonInOutAll.setButtonTextAtIndex(2, BCUtils.getLabel(R.string.dashboard_all));

		ListKidAdapter adpater = new ListKidAdapter(getApplicationContext(), listKidItem);	
		
		listKidsview = (ListView)findViewById(R.id.list_kids_view);
		listKidsview.setAdapter(adpater);
		// A new adapter and listener replace the old ones on every call. Kid rows make the kid
		// active, leave classroom mode and broadcast the change. Classroom rows drill into that
		// room. Child-care header rows do nothing.
		listKidsview.setOnItemClickListener(new AdapterView.OnItemClickListener() {				 
			public void onItemClick(AdapterView<?> listView, View arg1, int position, long arg3) {
				ListKidAdapter listKidAdapter = (ListKidAdapter) listView.getAdapter();
				KidItem kidItem = listKidAdapter.getListKidItem().get(position);			
				
				if(!kidItem.isChildCare() && !kidItem.isClassroom()){
					currentRoom = null;
					user.setActiveKid(kidItem.getKid());
					ChildMenuAbstractActivity.onKidChanged();
					listKidsSlide.closeRightSide();
				} else if (kidItem.isClassroom()){
					currentRoom = kidItem.getRoom();
					updateListKidForRoom();
				}			
			}
		 });
		
		// The measurements below are only logged; nothing here changes the list's size.
		int mParentMeasuredHeight = ((LinearLayout)listKidsview.getParent()).getMeasuredHeight();
		int mParentHeight = ((LinearLayout)listKidsview.getParent()).getHeight();
		
	    ViewGroup.LayoutParams params = listKidsview.getLayoutParams();
	    
		BCUtils.log(Level.INFO, "Slider height: "+ params.height);
		BCUtils.log(Level.INFO, "Slider Parent height: " + mParentHeight +" - " + mParentMeasuredHeight);

		 
		Display display = getWindowManager().getDefaultDisplay(); 
		
		BCUtils.log(Level.INFO, "Display height: " + display.getHeight());
	}
	
	/**
	 * Lists the staff of the active user's room, marking the active staff member. Without room
	 * info or staff the list is empty.
	 */
	public void initListStaff() {
		listStaffView = (ListView)findViewById(R.id.list_staff_view);
		BCChildCareRoomInfo r = BCUser.getActiveUser().roomInfo;
		
		List<StaffItem> listStaffItem = new ArrayList<StaffItem>();
		if(r != null && r.staff != null){
			for(int i = 0; i < r.staff.size(); i++){			
				BCChildCareStaff staff = r.staff.get(i);
				long id = staff.id;			
				StaffItem staffItem = new StaffItem(staff);				
				staffItem.setSelected(r.activeStaffId == id);
				listStaffItem.add(staffItem);
			}
		}
		
		ListStaffAdapter adpater = new ListStaffAdapter(getApplicationContext(), listStaffItem);		
		listStaffView.setAdapter(adpater);
		listStaffView.setOnItemClickListener(new AdapterView.OnItemClickListener() {				 
			public void onItemClick(AdapterView<?> listView, View arg1, int position, long arg3) {
				ListStaffAdapter listStaffAdapter = (ListStaffAdapter) listView.getAdapter();
				StaffItem staffItem = listStaffAdapter.getListStaffItem().get(position);			
				BCChildCareRoomInfo ri = BCUser.getActiveUser().roomInfo;
				
				boolean isAlreadySelected = false;
				if(ri.activeStaffId == staffItem.getStaff().id){					
					isAlreadySelected = true;
				}
				selectedStaff = staffItem.getStaff();
				if(staffItem.getStaff().getLastStatus() != null){
					// A staff member who is signed in or moved in, and is already the active staff
					// or last placed in another room, gets the sign-out/change-room dialog. One
					// signed into this room who is not yet active is simply made active. Any other
					// last status, or none, prompts for sign-in.
					long cat = staffItem.getStaff().getLastStatus().category;				
					// 101: signed in, 106: moved into a room
					if(cat == 101 || cat == 106){
						if(isAlreadySelected == true){							
							showSignOuChangeRoomPopup();
						} else if(staffItem.getStaff().getLastStatus().roomIn != BCUser.getActiveUser().userId){
							showSignOuChangeRoomPopup();
						} else {
							selectStaff();
						}
					} else {
						showSignInPopup();
					}
				}else {
					showSignInPopup();
				}						
			}
		 });
	}
	
	/**
	 * Makes selectedStaff the room's active staff and closes the staff drawer.
	 */
	private void selectStaff(){
		BCChildCareRoomInfo ri = BCUser.getActiveUser().roomInfo;
		
		ri.setActiveStaff(selectedStaff.id);
		
		listStaffSlide.closeRightSide();
	}
	
	
	private void showSignInPopup(){
		// Puts the active user's name into the %CLASSROOM_NAME% placeholder. Only the positive
		// button posts category 101.
		BCUtils.showYesNoAlert(this, BCUtils.getLabel(R.string.staff_sign_in_message).replace("%CLASSROOM_NAME%", BCUser.getActiveUser().name), BCUtils.getLabel(R.string.Confirm),  new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        // If "Yes" button clicked
		    	if (which == DialogInterface.BUTTON_POSITIVE) {
		        	doSend(101);
		        }
		    }
		});
		
	}
	
	/**
	 * Offers three choices: change classroom opens the room wheel, sign out posts category 102,
	 * and cancel only dismisses. Every button dismisses the dialog first.
	 */
	private void showSignOuChangeRoomPopup(){
		final Dialog dialog;
		
		
		LinearLayout lv = (LinearLayout) BCApplication.inflateDialog(R.layout.dialog_staff);
		
		dialog = new Dialog(this);
		dialog.setContentView(lv);	
		
		View buttonChangeRoom = lv.findViewById(R.id.ButtonChangeClassroom);  
		buttonChangeRoom.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        dialog.dismiss();
		        showClassroomPicker();
		    }
		});
	    View buttonSignOut= lv.findViewById(R.id.ButtonSignOut);  
	    buttonSignOut.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        dialog.dismiss();
	        	doSend(102);		        
		    }
		});
	    
	    View buttonCancel= lv.findViewById(R.id.CancelButton);  
	    buttonCancel.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        dialog.dismiss();
		    }
		});

        dialog.setTitle("");
        dialog.show();
	}
	
	private void showClassroomPicker(){
		final Dialog dialog;
		
		LinearLayout l = (LinearLayout) BCApplication.inflateDialog(R.layout.dialog_room_picker);
        dialog = new Dialog(this);
	    dialog.setContentView(l);

	    View b= l.findViewById(R.id.OkButton);
	    b.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        dialog.dismiss();
		        try {
		        	// Reads the wheel's current row back as the {name, id} object built in
		        	// showWheel. If "id" cannot be read, the error is printed and nothing is sent.
		        	JSONObject roomSelected = (JSONObject) ((RoomsWheelAdapter<JSONObject>)wheelRoom.getViewAdapter()).getItem(wheelRoom.getCurrentItem());
		        	changeroomIn=  roomSelected.getLong("id");
					doSend(106);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
		    }
		});
	    
	    b= l.findViewById(R.id.CancelButton);
	    b.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        dialog.dismiss();
		    }
		});
	    
	    // Must run before the OK button can be used, because it assigns wheelRoom, which the OK
	    // handler reads.
	    showWheel(l);

	    dialog.setTitle(BCUtils.getLabel(R.string.SelectClassroom));
	    dialog.show();
	}

	
	private void showWheel(LinearLayout l){
		try{
			wheelRoom = (WheelView) l.findViewById(R.id.wheelRoom);
	        if (wheelRoom != null) {
	        	wheelRoom.setVisibility(View.VISIBLE);
	        	wheelRoom.setVisibleItems(5);
	        	int i = 0;
	        	int index = 0;
	        	// getLastStatus is non-null here: this picker is reached only from the
	        	// sign-out/change dialog, and that dialog opens only for staff with a last status.
	        	List<BCChildCareRoomInfo> listRoomForStaff = selectedStaff.getRooms();
				List<JSONObject> listRoomForAdapter = new ArrayList<JSONObject>();
				if(listRoomForStaff != null){
					for(BCChildCareRoomInfo r : listRoomForStaff){
						listRoomForAdapter.add(new JSONObject().put("name", r.name).put("id", r.userId));
						if(r.userId == selectedStaff.getLastStatus().roomIn){
							// Preselects the room the staff member is currently in. If none
							// matches, index stays 0, the first room.
							index = i;
						}
						i++;
					}
				}
	        	
	        	
	        	wheelRoom.setViewAdapter(new RoomsWheelAdapter<JSONObject>(this, listRoomForAdapter));	        	
	        	
	        	wheelRoom.requestFocus();
	        	wheelRoom.setCurrentItem(index);
	        }        
	    } catch(Exception e){
	    	BCUtils.log(Level.WARNING, "Error parsing json");
	    }
	}
	
	
	private String getParamForType(int cat){
		Calendar now = Calendar.getInstance();
		long userTimePosted = BCDateUtils.getTimeTimeStampFromCalendar(now);
		long realDatePosted = BCDateUtils.getDayTimeStampFromCalendar(now);
		long roomId = BCUser.getActiveUser().userId;
		long ccid = BCUser.getActiveUser().roomInfo.ccId;
		
		// Parameters shared by every category: staff id, today's day and time stamps, the category
		// itself and the child-care id.
		String exParams = "&forStaff=true&staffId="+selectedStaff.id+"&pdt="+realDatePosted+"&ptm="+userTimePosted+"&cat="+cat+"&ccid="+ccid;
		    
		// 101 signs in to the active room. 106 moves from the last-status room to the wheel's
		// room. 102 signs out of the last-status room. Any other category gets only the shared
		// parameters. For example, category 102 with last room 42 appends "&uid_out=42".
		switch (cat) {
			case 101:
				exParams += "&uid_in="+roomId;
				break;
			case 106:
				long roomOut = selectedStaff.getLastStatus().roomIn;
				exParams += "&uid_in="+changeroomIn+"&uid_out="+roomOut;  
				break;
			case 102:
				roomOut = selectedStaff.getLastStatus().roomIn;
				exParams += "&uid_out="+roomOut;
				break;
		}
		
		return exParams; 
	}
	
	
	private void doSend(int cat){
		// The command is the "StatusPostInOut" verb followed by the parameter string from
		// getParamForType.
		String cmd = "StatusPostInOut"+getParamForType(cat);
		BCConnect.asynchCommandRequest(this, R.string.pleaseWait, cmd, new BCConnectAsynchResult() {
            @Override
            public void onError(String message) {
                BCUtils.showError(ChildMenuAbstractActivity.this, message);
            }

            @Override
            public void redirectToLogin() {
                startActivity(new Intent(ChildMenuAbstractActivity.this, LoginActivity.class));
            }

            @Override
            public void onSuccess(JSONObject json) throws JSONException {
            	// On success, every staff entry with the selected id gets its last status replaced
            	// by the one parsed from the reply.
            	for(BCChildCareStaff staff : BCUser.getActiveUser().roomInfo.staff){
            		if(staff.id == selectedStaff.id){
            			staff.setLastStatus(new BCStatus(json));
            		}
            	}
            }
        }, null);
		
		// Runs as soon as the request is queued, before any reply. The staff member therefore
		// becomes active and the drawer closes whatever the outcome.
		selectStaff();
	} 
	

    public void initListMenu() {
    	
    	List<MenuOptionItem> listMenuItem = new ArrayList<MenuOptionItem>();
    	
    	// Dashboard is offered only when the feature is available and the user type is 2 or 10. A
    	// missing user counts as type 1 and gets no dashboard entry.
    	if(BCPreferences.isDashboardFeatureAvailable()){
			BCUser user = BCUser.getActiveUser();
			int utype = user == null ? 1 : user.userType;
			
			boolean enabled = false;
			enabled =  utype == 2 || utype == 10; 
			if(enabled) {
				listMenuItem.add(new MenuOptionItem(R.id.menuDashboard, R.drawable.dashboard, BCUtils.getLabel(R.string.menuDashboard)));
			}
				
    	}
    	// The remaining entries are fixed and appear in this order. Their ids match the cases in
    	// onOptionsItemSelected(int).
    	listMenuItem.add(new MenuOptionItem(R.id.menuList, R.drawable.ic_menu_list, BCUtils.getLabel(R.string.menuList)));
		listMenuItem.add(new MenuOptionItem(R.id.menuGraphs, R.drawable.graph, BCUtils.getLabel(R.string.menuGraphs)));
		listMenuItem.add(new MenuOptionItem(R.id.menuEmail, R.drawable.ic_menu_email, BCUtils.getLabel(R.string.menuEmail)));
		listMenuItem.add(new MenuOptionItem(R.id.menuGrowthChart, R.drawable.growthchart, BCUtils.getLabel(R.string.menuGrowthChart)));
		listMenuItem.add(new MenuOptionItem(R.id.menuTimeline, R.drawable.timeline, BCUtils.getLabel(R.string.menuTimeline)));
		listMenuItem.add(new MenuOptionItem(R.id.menuSynch, R.drawable.ic_menu_refresh, BCUtils.getLabel(R.string.menuSynch)));
		listMenuItem.add(new MenuOptionItem(R.id.menuChildren, R.drawable.ic_menu_view, BCUtils.getLabel(R.string.menuChildren)));
		listMenuItem.add(new MenuOptionItem(R.id.menuSettings, R.drawable.ic_menu_preferences, BCUtils.getLabel(R.string.menuSettings)));
		
		ListMenuAdapter adpater = new ListMenuAdapter(getApplicationContext(), listMenuItem);			
		listMenuView = (ListView)findViewById(R.id.list_menu_view);
		listMenuView.setAdapter(adpater);		
		listMenuView.setOnItemClickListener(new AdapterView.OnItemClickListener() {				 
			public void onItemClick(AdapterView<?> listView, View arg1, int position, long arg3) {
				ListMenuAdapter listMenuAdapter = (ListMenuAdapter) listView.getAdapter();
				MenuOptionItem menuItem = listMenuAdapter.getListMenuItem().get(position);
	
				// Drawer taps go through the same dispatcher as the options menu, and then the
				// left drawer closes.
				onOptionsItemSelected(menuItem.getId());
				
				listMenuSlide.closeLeftSide();

			}
		 });
	}
	
}
