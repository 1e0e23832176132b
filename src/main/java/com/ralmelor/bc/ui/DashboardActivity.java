/*
 * The dashboard screen lists the active user's kids for one selected classroom in a grid, filtered
 * by a segmented In/Out/All control. onCreate sets things up in a fixed order: side drawers,
 * filter buttons, classroom choice, header buttons, then the kid lists, the counts and finally the
 * grid. All kids for the classroom live in listTotalKids; refreshListKid copies the ones matching
 * the saved filter into listKids, which the grid adapter shows. The selected classroom and filter
 * are kept in preferences, so they survive restarts. The static instance lets onNewStatusEvent
 * reload whichever dashboard is currently open.
 */
package com.ralmelor.bc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.navdrawer.SimpleSideDrawer;
import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.core.BCChildCare;
import com.ralmelor.bc.core.BCChildCareRoomInfo;
import com.ralmelor.bc.core.BCChildCareStaff;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.enums.SynchTypeError;
import com.ralmelor.bc.ui.login.LoginActivity;
import com.ralmelor.bc.ui.slide.ClassroomItem;
import com.ralmelor.bc.ui.slide.ListClassroomAdapter;
import com.ralmelor.bc.ui.slide.ListStaffAdapter;
import com.ralmelor.bc.ui.slide.StaffItem;
import com.ralmelor.bc.utils.BCConnect;
import com.ralmelor.bc.utils.BCConnectAsynchResult;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.widgets.SegmentedButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends BCActivity 
{
	/**
	 * The values of OUT, IN and ALL are also the button positions: initSegmentedControl adds In,
	 * Out and All in that order, so a clicked position can be stored and compared as a filter
	 * directly.
	 */
	public static final int OUT = 1;
	public static final int IN = 0;
	public static final int ALL = 2;
	
	
	//////////////////////////////////////////////////////////
	// Member properies and methods
	/////////////////////////////////////////////////////////
	
	/** Slider to display the classrom's list */
	private SimpleSideDrawer listClassroomSlide;
	
	/** Slider to display the staff list */
	private SimpleSideDrawer listStaffSlide;
	
	/** Segmented button use to change kind of kid to display **/
	private SegmentedButton buttons;
	/**
	 * Set up in initGridView around listKids, so every refreshListKid followed by
	 * notifyDataSetChanged changes what the grid shows.
	 */
	private KidGridViewAdapter adapter;
	private ListView listClassroomsView;
	private ListView listStaffView;

	/** Id of the current classroom **/
	public long classroomSelectedId;
	
	/** Id of the current childcare **/
	public long classroomSelectedCCid;
	
	/** Name of the current selected classroom **/
	public String classroomSelectedName;
	
	/** All the classrooms to display (for this user and this childcare) **/
	private List<BCChildCareRoomInfo> listClassroom;
	
	/** All the kids displayed in the dashboard (can be just a part of the `listTotalKids`) **/
	private List<BCKid> listKids;
	
	/** All the kids availables for this user and this classroom **/
	private List<BCKid> listTotalKids; 
	
	/**
	 * Set by the constructor and onCreate, and cleared by onDestroy and close, so onNewStatusEvent
	 * does nothing once the screen is leaving.
	 */
	public static DashboardActivity instance = null;

	/** Active kid when the dashboard was opened, restored when we leave the dashboard **/
	private BCKid baseKid;
	
	/** Handler for refresh the labls 'In/Out' for the display on the GridView **/	
	Runnable recalcLabelTask;
	
	
	public DashboardActivity()
	{
		instance = this;
	}
	
	/**
	 * Affichage de l'écran de démarrage
	 * @param savedInstanceState
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		instance = this;
		super.onCreate(savedInstanceState);		
		// Saved before anything on this screen can change the active kid, so close can put it
		// back.
		baseKid = BCUser.getActiveUser().getActiveKid();
		setContentView(R.layout.dashboardlayout);

		findViewById(R.id.dashboard_header).setBackgroundColor(BCPreferences.getColorNavBar(0));
		if (findViewById(R.id.dashboard_footer) != null)
			findViewById(R.id.dashboard_footer).setBackgroundColor(BCPreferences.getColorNavBar(0));

		// Setup sliding menu
		listClassroomSlide = new SimpleSideDrawer(this,null);
		listClassroomSlide.setRightBehindContentView(R.layout.list_classroom);	
		// The classroom drawer is passed to the staff drawer's constructor, so it must be built
		// first.
		listStaffSlide = new SimpleSideDrawer(this, listClassroomSlide);
		listStaffSlide.setRightBehindContentView(R.layout.list_staff);
		
		// Both lists must exist before updateListKids runs, because refreshListKid iterates
		// listTotalKids and clears listKids.
		listKids = new ArrayList<BCKid>();
		listTotalKids = new ArrayList<BCKid>();
		
		// initSegmentedControl must come before updateInOutLabel, which writes into buttons.
		// initClassroom must come before updateListKids, because getClassroomSelected depends on
		// classroomSelectedId.
		initSegmentedControl();
		initClassroom();		
		initButtons();
		updateListKids();
		updateInOutLabel();
		initGridView();
		
		// When a sync is already running, only needToSync is set; showSyncingMessageInternal
		// starts the postponed sync once the running one hides its message.
		if(BCSynchronizer.getSynchronizer().isSynchronizing())
			needToSync = true;
		else
			BCSynchronizer.getSynchronizer().synchronizeNow();
    }
	
	/**
	 * Une synchro est demandée alors qu'une synchro est déjà en cours : elle sera lancée à la fin de celle-ci
	 */
	boolean needToSync = false;
	
	@Override
	protected void onPause()
	{
		// The sync timer is stopped while the screen is hidden; onResume starts it again through
		// synchronizeOrSetTimer.
		BCSynchronizer.getSynchronizer().stopTimer();
		super.onPause();
	}
	
	/**
	 * Lancer un timer de synchro, suite au onPause (sortie de l'application)
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Schedules one refresh of the cells' last-status labels, 30 seconds after each resume.
		recalcLastLabels();
		BCSynchronizer.getSynchronizer().synchronizeOrSetTimer();
	}
	
	@Override
	protected void onDestroy()
	{
		instance = null;
		super.onDestroy();
	}

	/**
	 * Setup the kid grid view and its adapter
	 */
	private void initGridView()
	{
		GridView kidGridview = (GridView) findViewById(R.id.kidGridview);
		
		// Création de l'adaptateur
        adapter = new KidGridViewAdapter(this);
        // The adapter gets the listKids object itself. refreshListKid clears and refills that same
        // list in place and never replaces it.
        adapter.setListKids(listKids);
        kidGridview.setAdapter(adapter);
    }
	
	/**
     * Setup the listeners of the header buttons and of the `no child` button
     */
    private void initButtons()
    {
    	Button buttonSelectClassroom = (Button) findViewById(R.id.buttonSelectClassroom);    	
    	buttonSelectClassroom.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) {
            	// The classroom list is rebuilt every time the drawer opens, so the selected mark
            	// follows the current classroomSelectedId.
            	initListClassroom();
            	getListClassroomSlide().toggleRightDrawer();
            }
        });
    	
    	ImageButton buttonSelectTeacher = (ImageButton) findViewById(R.id.buttonSelectTeacher);    	
    	buttonSelectTeacher.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) {
            	initListStaff();
            	getListStaffSlide().toggleRightDrawer();
            }
        });
        
    	// Staff availability is checked only once, here at creation; the teacher button and its
    	// separator are shown or hidden together.
    	if (hasStaff())
    	{
    		buttonSelectTeacher.setVisibility(View.VISIBLE);
    		findViewById(R.id.separatorTeacher).setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		buttonSelectTeacher.setVisibility(View.GONE);
    		findViewById(R.id.separatorTeacher).setVisibility(View.GONE);
    	}
    	
    	ImageButton buttonHome = (ImageButton) findViewById(R.id.buttonHome);
    	buttonHome.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) {
            	close();
            }
        });
    	
    	// Special handling for `no child` button
    	Button noChildButton = (Button) findViewById(R.id.buttonNoChild);
    	
    	noChildButton.setOnClickListener(new View.OnClickListener() 
        { 
            @Override
            public void onClick(View v) {
            	// Switches to All and saves that choice, then highlights the matching button
            	// before filtering again. This is the only way out of the empty state besides the
            	// segmented control.
            	setSegmentButtonSelected(ALL);
        		getButtons().setPushedButtonIndex(getSegmentButtonSelected());
        		refreshListKid();
        		getAdapter().notifyDataSetChanged();
            }
        });
    }
    
    /**
	 * Setup the In/Out/All segmented button
	 */
	private void initSegmentedControl()
	{
		buttons = (SegmentedButton) findViewById(R.id.segmented);
		buttons.clearButtons();
		// Both counts start at 0; updateInOutLabel puts in the real numbers.
		buttons.addButtons(String.format(BCUtils.getLabel(R.string.dashboard_in) + " (%1$d)", 0),
						   String.format(BCUtils.getLabel(R.string.dashboard_out) + " (%1$d)", 0),
						   BCUtils.getLabel(R.string.dashboard_all));
		buttons.setOnClickListener(new SegmentedButton.OnClickListenerSegmentedButton() 
        { 
    		@Override
            public void onClick(int position) {
    			// The position is saved to preferences straight away, and refreshListKid reads the
    			// filter back from there.
    			setSegmentButtonSelected(position);
    			refreshListKid();
    			getAdapter().notifyDataSetChanged();
            }
        });
	}
	
	/**
     * Initialise la liste des classrooms et la classroom sélectionnée
     */
    public void initClassroom()
    {
    	// A saved value of 0 means no classroom has been chosen yet.
    	classroomSelectedId = BCPreferences.getLongSettings("PrefsLastClassroomSelectedId",0);
    	BCKid activeKid = BCKid.getActiveKid();
    	
    	// Add classroom for admin
    	listClassroom = new ArrayList<BCChildCareRoomInfo>();

    	BCUser user = BCUser.getActiveUser();
    	// Only a child care admin gets a classroom list. For anyone else the list stays empty, the
    	// id is reset to 0 below, and the header shows the user's name.
    	if (user.isAdminChildCare()) {
    		for (BCChildCare childCare : user.getCcl())
    		{
    			// On ne prend en compte que les ChildCare qui ont des classrooms, et sur lesquelles on est admin
    			if(childCare == null || childCare.rooms == null || childCare.rooms.isEmpty() || !childCare.isAdmin())
    				continue;
    			
    			for (BCChildCareRoomInfo room : childCare.rooms)
    			{
    				listClassroom.add(room);
    				// A room is chosen when its userId matches the saved id. With no saved id, the
    				// first room that contains the active kid is chosen, because
    				// setClassroomSelected then makes classroomSelectedId non-zero and only the
    				// first branch applies to later rooms.
    				if (classroomSelectedId!=0 && room.userId == classroomSelectedId) {
    					setClassroomSelected(childCare, room);
    				} else if ( activeKid != null && classroomSelectedId == 0 && room.getKidIds().contains(activeKid.kidId) ) {
    					setClassroomSelected(childCare, room);
    				}
    			}
    		}
    		
    		// Falls back to the first room when nothing was chosen, or when the saved id no longer
    		// resolves to a room (getClassroomSelected returns null). The child care id then comes
    		// from the room itself.
    		if ((classroomSelectedId == 0 || getClassroomSelected() == null) && !listClassroom.isEmpty()) {
    			setClassroomSelected(null, listClassroom.get(0));
    		}
    	}
    	
    	if (listClassroom.isEmpty()) {
    		classroomSelectedId = 0;
    	}
    	
    	updateClassrommName();
    }
    
	/**
	 * Update the `textClassroom` label with the current classroom name
	 */
	private void updateClassrommName()
	{
		Button buttonSelectClassroom = (Button) findViewById(R.id.buttonSelectClassroom);
    	TextView textClassroom = (TextView) findViewById(R.id.textClassroom);
    	// An id of 0 means there is no classroom, so the user's name is shown in place of the
    	// classroom picker button.
    	if (classroomSelectedId == 0) 
    	{
    		textClassroom.setVisibility(View.VISIBLE);
			textClassroom.setText(BCUser.getActiveUser().name);
			buttonSelectClassroom.setVisibility(View.GONE);
    	} 
    	else
    	{
    		textClassroom.setVisibility(View.GONE);
    		buttonSelectClassroom.setVisibility(View.VISIBLE);
    		buttonSelectClassroom.setText(classroomSelectedName);
    	}
	}
	
	/**
     * Initialise la liste des classrooms dans le menu slide (right)
     */
    public void initListClassroom()
    {
    	// A header row is added for every non-null child care, including those that are then
    	// skipped for having no rooms or no admin rights. Under each header, room rows follow.
    	listClassroomsView = (ListView) findViewById(R.id.list_classroom_view);
    	BCUser user = BCUser.getActiveUser();
    	List<ClassroomItem> listClassroomItem = new ArrayList<ClassroomItem>();
    	if(user.isAdminChildCare())
    	{
    		for(BCChildCare childCareInfo : user.getCcl())
    		{
    			if(childCareInfo != null)
    				listClassroomItem.add(new ClassroomItem(true, childCareInfo.name, null));
    			
    			if(childCareInfo == null || childCareInfo.rooms == null || childCareInfo.rooms.isEmpty() || !childCareInfo.isAdmin())
    				continue;
    			
    			for(BCChildCareRoomInfo room : childCareInfo.rooms)
    			{
    				ClassroomItem classroomItem = new ClassroomItem(false, null, room);
    				// Matches on the room's userId, the same key that classroomSelectedId stores.
    				if(room.userId == classroomSelectedId)
    					 classroomItem.setSelected(true);
    				listClassroomItem.add(classroomItem);
    			}
    		}
    	}
    	
    	ListClassroomAdapter adpater = new ListClassroomAdapter(getApplicationContext(), listClassroomItem);
    	listClassroomsView.setAdapter(adpater);
    	listClassroomsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> listView, View arg1, int position,
    				long arg3) {
    			ListClassroomAdapter listClassroomAdapter = (ListClassroomAdapter) listView.getAdapter();
    			ClassroomItem classroomItem = listClassroomAdapter.getListClassroomItem().get(position);
    			// Clicks on child care header rows are ignored.
    			if(!classroomItem.isChildCare())
    			{
    				BCChildCareRoomInfo rinfo = classroomItem.getClassroom();
    				// Uses the room's own child care id when it is non-zero; otherwise the current
    				// classroomSelectedCCid is kept.
    				setClassroomSelected((rinfo != null && rinfo.getCcId() != 0)
    										? rinfo.getCcId() : classroomSelectedCCid, rinfo);
    				onClassroomChanged();
    				getListClassroomSlide().closeRightSide();
    			}
    		}
    	});
    }

    /**
     * Initialise the staff list inside the slide menu
     */
    public void initListStaff()
    {
    	listStaffView = (ListView) findViewById(R.id.list_staff_view);
    	
    	// The staff list comes from the user's roomInfo, not from the classroom picked on this
    	// screen.
    	BCChildCareRoomInfo roomInfo = BCUser.getActiveUser().roomInfo;
    	
    	// Set to the adpater the selected staff
    	List<StaffItem> listStaffItem = new ArrayList<StaffItem>();
    	if(roomInfo != null && roomInfo.staff != null)
    	{
    		for(int i = 0; i < roomInfo.staff.size(); i++)
    		{
    			BCChildCareStaff staff = roomInfo.staff.get(i);
    			
    			long staffId = staff.id;
    			StaffItem staffItem = new StaffItem(staff);
    			// Because && binds tighter than ||, an item is selected when its id equals
    			// activeStaffId, or when activeStaffId is 0 and it is the first item. For example,
    			// with activeStaffId 0 and staff ids 4 and 9, only id 4 is marked.
    			staffItem.setSelected(roomInfo.activeStaffId == staffId || roomInfo.activeStaffId == 0 && i == 0);
    				
    			listStaffItem.add(staffItem);
    		}
    	}
    	
    	ListStaffAdapter adpater = new ListStaffAdapter(getApplicationContext(), listStaffItem);
    	listStaffView.setAdapter(adpater);
    	listStaffView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> listView, View arg1, int position,
    				long arg3) {
    			ListStaffAdapter listStaffAdapter = (ListStaffAdapter) listView.getAdapter();
    			StaffItem staffItem = listStaffAdapter.getListStaffItem().get(position);
    			
    			
    			BCChildCareRoomInfo ri = BCUser.getActiveUser().roomInfo;
    			// Only the active staff id changes. The selection marks are redrawn the next time
    			// initListStaff runs.
    			ri.setActiveStaff(staffItem.getStaff().id);
    			
    			getListStaffSlide().closeRightSide();
    		}
    	});
    }
    
    /**
     * Saves the choice so initClassroom picks it up on the next launch, reloads the kids for the
     * new room, and asks the synchronizer for a sync or a timer.
     */
    public void onClassroomChanged()
    {
    	BCPreferences.setLongSettings("PrefsLastClassroomSelectedId", classroomSelectedId);
    	updateClassrommName();
    	reloadAll();
    	
		BCSynchronizer.getSynchronizer().synchronizeOrSetTimer();
    }
    
    /**
     * Reload all the list of the dashboard : GridView and In/Out labels
     */
    public void reloadAll()
    {
    	// Does the same as onListChangedInternal: refill the lists, recount, then redraw the grid.
    	updateListKids();
		updateInOutLabel();
		adapter.notifyDataSetChanged();
    }
    
    /**
     * Update the label of the segmented button to fit the right number of kids in/out
     */
    public void updateInOutLabel()
    {
    	// With no classroom selected, the user's own id is used as the room to compare against.
    	long id = (classroomSelectedId != 0) ? classroomSelectedId : 
    											BCUser.getActiveUser().userId;
		
		int nbKidsIn = 0;
		int nbKidsOut = 0;
		for (BCKid kid : listTotalKids) 
		{
			BCStatus lastStatus = kid.getLocalInfo().lastInOutStatusToday(); 
			// A kid counts as In when it has a last status today whose roomIn is this id or 0;
			// every other kid, including one with no status today, counts as Out. With id 12 and
			// roomIn values 12, 0 and 7, plus one kid with no status, the labels read In (2) and
			// Out (2).
			if (lastStatus != null && (lastStatus.roomIn == id || lastStatus.roomIn == 0))
				nbKidsIn++;
			else
				nbKidsOut++;
		}
		
		buttons.setButtonTextAtIndex(0, String.format(BCUtils.getLabel(R.string.dashboard_in) + " (%1$d)", nbKidsIn));
		buttons.setButtonTextAtIndex(1, String.format(BCUtils.getLabel(R.string.dashboard_out) + " (%1$d)", nbKidsOut));
		buttons.setButtonTextAtIndex(2, BCUtils.getLabel(R.string.dashboard_all));
		// Sets the highlighted button again from the saved filter after the texts are rewritten.
		buttons.setPushedButtonIndex(getSegmentButtonSelected());
    }
    
    /**
	 * Reference au champ qui sert d'affichage pour afficher l'état de la synchro en cours
	 */
	private View syncMsgView;
	protected View getSyncMsgView()
	{
		// The view is looked up once and cached. It stays null if the layout has no such view,
		// which is why callers check for null.
		if (syncMsgView==null)
			syncMsgView = findViewById(R.id.synchFrameId);
				
		return syncMsgView;
	}
	
	/**
	 * Affiche le msg de synchronisation en cours
	 */
	public void showSyncingMessageInternal(boolean show)
	{
		View v = getSyncMsgView();
		if (v!=null)
			v.setVisibility(show ? View.VISIBLE : View.GONE);
		
		// On sort du synchronizing, et il y avait une sollicitation pour synchro durant cet appel, on peut synchroniser
		if (!show && needToSync && !BCSynchronizer.getSynchronizer().isSynchronizing())
		{
			BCSynchronizer.getSynchronizer().synchronizeNow();
			needToSync = false;
		}
	}
	
	/**
	 * Reference au champ qui sert d'affichage pour la geston des erreurs
	 */
	private View errorMsgView;
	protected View getErrorMsgView()
	{
		if (errorMsgView==null)
			errorMsgView = findViewById(R.id.errorFrameId);
				
		return errorMsgView;
	}
	
	/**
	 * Affiche un message d'erreur
	 */
	public void showErrorMessageInternal(boolean show,SynchTypeError error)
	{
		View v = getErrorMsgView();
		if (v!=null)
		{
			v.setVisibility(show ? View.VISIBLE : View.GONE);
			// The message text is set only when an error is given. onErrorButtonClose passes null,
			// which hides the view and leaves the text as it was.
			if (error!=null)
				BCUtils.showMessageWithAnimation(error, (TextView)findViewById(R.id.error_message_text));
		}
	}

	 /**
     * Cancel error displaying on click
     * @param view Activity view
     */
    public void onErrorButtonClose(View view)
    {
    	showErrorMessageInternal(false,null);
    }
    
    /**
     * Il y a eu Changement de la liste des enfants
     */
    public void onListChangedInternal()
    {
    	updateListKids();
    	updateInOutLabel();
		adapter.notifyDataSetChanged();
    }
    
    /**
     * Update the list kid displayed (`listTotalKids`) for the current selected classroom  
     */
    public void updateListKids()
    {

		BCChildCareRoomInfo room = getClassroomSelected();
		if (room != null) {
			// A room whose kid list is out of date is fetched in the background, for that room's
			// userId and today's day timestamp. Until the reply arrives, refreshListKid below
			// filters the previous listTotalKids.
			if (room.isNeedToRefreshKidList()) {
				BCConnect.asynchCommandRequest(this, R.string.pleaseWait,
						"UserInfo&withDisable=true"
								+ "&forid="
								+ room.userId
								+ "&pdt="
								+ BCDateUtils.getDayTimeStampFromDate(new Date()),
						new BCConnectAsynchResult() {

							@Override
							public void onError(String error) {
								BCUtils.showError(DashboardActivity.this, error);
							}

							@Override
							public void redirectToLogin() {
								// Opens the login screen when the request reports that the session
								// needs a new login.
								startActivity(new Intent(DashboardActivity.this, LoginActivity.class));
							}

							@Override
							public void onSuccess(JSONObject result) throws JSONException {
								// A reply with an "Error" key is shown to the user and changes
								// nothing. Otherwise the reply is parsed into a new BCUser, its
								// room data is merged into the active user, and its kids become
								// the full list.
								if (result.has("Error")) {
									BCUtils.showError(DashboardActivity.this, result.getString("Error"));
								} else {
									BCUser newUser = new BCUser();
									newUser.setFromJSON(result);
									BCUser.getActiveUser().updateRoom(newUser);
									listTotalKids = newUser.kids;
									refreshListKid();
									updateInOutLabel();
									getAdapter().notifyDataSetChanged();
								}

							}
						}, null);
			} else {
				listTotalKids = room.getKids();
			}
		} else {
			// With no classroom selected, the user's own kids are listed.
			listTotalKids = BCUser.getActiveUser().kids;
		}
			
		refreshListKid();
	}
    
    /**
     * Refresh the kid list displayed for the classroom selected regarding the segmented button selected
     */
    private void refreshListKid()
    {
    	long id = (classroomSelectedId != 0) ? classroomSelectedId : BCUser.getActiveUser().userId;

    	// Cleared in place, not replaced, because the grid adapter holds this same list.
    	listKids.clear();
    	int buttonSelected = getSegmentButtonSelected();
		for (BCKid kid : listTotalKids) 
		{
			BCStatus lastStatus = kid.getLocalInfo().lastInOutStatusToday();
			// The Out test is the exact opposite of the In test, so for any kid only one of the
			// two can be true. The filtered sizes therefore match the counts from
			// updateInOutLabel.
			if (buttonSelected == IN && lastStatus != null && (lastStatus.roomIn == id || lastStatus.roomIn == 0))
			{
				listKids.add(kid);
			}
			else if (buttonSelected == OUT && (lastStatus == null || 
											  (lastStatus != null && lastStatus.roomIn != 0 && lastStatus.roomIn != id)))
			{
				listKids.add(kid);
			}
			else if(buttonSelected == ALL)
			{
				listKids.add(kid);
			}
		}
				
		// When nothing matches, the grid is hidden and the button is shown instead. The "%@"
		// placeholder is filled with the In label when In is selected, and with the Out label
		// otherwise.
		if (listKids.size()==0)
		{
			findViewById(R.id.kidGridview).setVisibility(View.GONE);
			Button noChildButton = (Button) findViewById(R.id.buttonNoChild);
			noChildButton.setText(BCUtils.getLabel(R.string.dashboard_no_kid).replace("%@",
					BCUtils.getLabel((getSegmentButtonSelected() == IN)
									  ? R.string.dashboard_in : R.string.dashboard_out)));

			noChildButton.setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.kidGridview).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonNoChild).setVisibility(View.GONE);
		}
    }
    
    /**
     * Un nouveau status vient d'arriver, il va falloir rafraichir l'affichage
     */
	public static void onNewStatusEvent()
	{
		// Called from outside without an activity reference; does nothing when no dashboard is
		// open.
		if (instance!=null)
			instance.reloadAll();
		
	}
	
	/**
     * Permet de fermer l'écran de DashBoard en revenant sur l'écran précédent
     */
    public void close()
    {
    	// On remet l'enfant actif qui l'était à l'ouverture du dashboard
    	BCUser.getActiveUser().setActiveKid(baseKid);

    	// instance is cleared before finish() so no status event reloads a screen that is closing.
    	instance = null;
    	finish();
    }
    
	private boolean hasStaff()
	{
		BCUser user = BCUser.getActiveUser();
		BCChildCareRoomInfo roomInfo = user == null ? null : user.roomInfo;
		
		// Returns false when there is no active user, no roomInfo, or an empty or null staff list.
		return roomInfo != null && roomInfo.staff != null && roomInfo.staff.size() > 0;
	}
    
    @Override
	public void onBackPressed()
	{
		close();
	}
	


	public SimpleSideDrawer getListClassroomSlide() {
		return listClassroomSlide;
	}

	public void setListClassroomSlide(SimpleSideDrawer listClassroomSlide) {
		this.listClassroomSlide = listClassroomSlide;
	}

	public SimpleSideDrawer getListStaffSlide() {
		return listStaffSlide;
	}

	public void setListStaffSlide(SimpleSideDrawer listStaffSlide) {
		this.listStaffSlide = listStaffSlide;
	}

	public SegmentedButton getButtons() {
		return buttons;
	}

	public void setButtons(SegmentedButton buttons) {
		this.buttons = buttons;
	}

	public int getSegmentButtonSelected() {
		// Saved as a long and cast back to int. It defaults to ALL, so the first launch shows
		// every kid.
		return (int) BCPreferences.getLongSettings("PrefsLastInOutSelected", ALL);
	}

	public void setSegmentButtonSelected(int segmentButtonSelected) {
		BCPreferences.setLongSettings("PrefsLastInOutSelected", segmentButtonSelected);
	}

	public KidGridViewAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(KidGridViewAdapter adapter) {
		this.adapter = adapter;
	}

	public ListView getListClassroomsView() {
		return listClassroomsView;
	}

	public void setListClassroomsView(ListView listClassroomsView) {
		this.listClassroomsView = listClassroomsView;
	}

	public ListView getListStaffView() {
		return listStaffView;
	}

	public void setListStaffView(ListView listStaffView) {
		this.listStaffView = listStaffView;
	}

	public BCChildCareRoomInfo getClassroomSelected() {
		
		// Only child cares where the user is admin are searched. A classroomSelectedCCid of 0
		// matches any child care, and the first room whose userId matches is returned; an id of 0
		// always gives null.
		if (classroomSelectedId != 0) {
			BCUser user = BCUser.getActiveUser();
        	for (BCChildCare childCare : user.getCcl())
        	{
        		if (childCare != null && childCare.isAdmin() && (classroomSelectedCCid == 0 || childCare.ccId == classroomSelectedCCid)
        				&& childCare.rooms != null) {
        			for (BCChildCareRoomInfo room : childCare.rooms)
    				{
        				if (room.userId == classroomSelectedId) {
        					return room;
        				}
    				}
        		}
        	}
		} 
		
		return null;
	}
	
	public void setClassroomSelected(BCChildCare cc, BCChildCareRoomInfo classroomSelected) {
		// A null child care passes 0, which tells the other overload to take the id from the room.
		setClassroomSelected(cc == null ? 0 : cc.ccId, classroomSelected);
	}
	
	public void setClassroomSelected(long ccId, BCChildCareRoomInfo classroomSelected) {
		this.classroomSelectedId = (classroomSelected == null) ? 0 : classroomSelected.userId;
		this.classroomSelectedName = (classroomSelected == null) ? null : classroomSelected.name;
		// With ccId 0 and a room whose getCcId() is 5, the result is 5; with ccId 3 it is 3
		// whatever the room says. A null room resets all three fields.
		this.classroomSelectedCCid = (ccId == 0) ? ((classroomSelected == null) ? 0 : classroomSelected.getCcId()) : ccId;		
	}

	public List<BCChildCareRoomInfo> getListClassroom() {
		return listClassroom;
	}

	public void setListClassroom(List<BCChildCareRoomInfo> listClassroom) {
		this.listClassroom = listClassroom;
	}

	public List<BCKid> getListKids() {
		return listKids;
	}

	public void setListKids(List<BCKid> listKids) {
		this.listKids = listKids;
	}

	public List<BCKid> getListTotalKids() {
		return listTotalKids;
	}

	public void setListTotalKids(List<BCKid> listTotalKids) {
		this.listTotalKids = listTotalKids;
	}

	
	/**
	 * Permet d'initialisé une tache pour "recalcuer" les labels des cellules des enfants
	 * Si déjà initialisée, on ne fait rien.
	 */
	public void recalcLastLabels()
	{
		// Only one task is pending at a time. The task sets the field back to null as soon as it
		// runs, so a later call can schedule another one.
		if (recalcLabelTask==null)
		{
			recalcLabelTask = new Runnable() {
				@Override
				public void run() {
					recalcLabelTask = null;
					for (int i=0;i<adapter.getCount();i++)
					{
						Object objInList = adapter.getItem(i);
						// Only items that are KidGridViewCell instances get their labels
						// recalculated; other items are skipped.
						if (objInList instanceof KidGridViewCell)
						{
							KidGridViewCell cell = (KidGridViewCell) objInList; 
							cell.recalcLastLabels();
						}
					}
					
				}
			};
			if (buttons!=null)
				buttons.postDelayed(recalcLabelTask,30000); // 30 secondes
		}
	}
	
	
	
}
