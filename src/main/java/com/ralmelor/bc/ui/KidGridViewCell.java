/*
 * Builds one dashboard grid cell for a kid. The header colour, the in/out icon and an optional
 * room label come from the kid's last in/out status today. The photo opens a quick-action menu,
 * and up to three action buttons each open the post editor for a category. The buttons come from
 * the user's dashboard customization, or else from defaults chosen by recent activity and age.
 * Every action goes through launchPostActivity, which first makes this kid the active kid, and
 * each shown button registers a time-since label that recalcLastLabels refreshes.
 */
package com.ralmelor.bc.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCEmailGenerator;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCTimer;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.post.StatusUIHelper;
import com.ralmelor.bc.ui.settings.CustomizeHome;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCKidUtils;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.bc.utils.ImageLoaderViewHolder;
import com.ralmelor.widgets.ActionItem;
import com.ralmelor.widgets.QuickAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class KidGridViewCell extends LinearLayout{
	private BCKid kid = null;
	
	/**
	 * Maps each shown button's category to its time-since label; it is keyed by category, so a
	 * category placed in two slots keeps only the later slot's label.
	 */
	private Map<Integer, TextView> mapLabelAgo;
	
	/**
	 * Categories enabled for this kid; calcFeedCategorie and calcDiaperCategorie read it, so it is
	 * filled in init before initButtons runs.
	 */
	private List<Integer> statusActive;
	
	DashboardActivity contextActivity = null;
	/**
	 * Classroom ccid captured at construction, used to fetch the room list when labelling a kid
	 * who is in another room.
	 */
	private long ccid;

	public KidGridViewCell(DashboardActivity context, BCKid kid) {
		super(context);
		contextActivity = context;
		this.ccid = context.classroomSelectedCCid;
		this.kid = kid;
		init();
	}

	public void init() {
		inflate(getContext(), R.layout.kid_item_cell_layout, this);
		
		this.setBackgroundResource(R.drawable.gridview_layout_bg);
		
		// Must be set before the default categories are computed, because both calc methods
		// consult it.
		statusActive = Arrays.asList(CustomizeHome.getCategories(kid,true));
		
		//init mapLabelAgo
		this.mapLabelAgo = new HashMap<Integer, TextView>();
		
		ImageButton buttonInOu = (ImageButton)findViewById(R.id.kid_cell_inout_button);
		
		LinearLayout headerLayout = (LinearLayout)findViewById(R.id.kid_cell_header);
		
		BCStatus lastInOutStatus = kid.getLocalInfo().lastInOutStatusToday();
		
		// Any in/out status today counts as "in" for the header colour and the icon.
		boolean isIn = lastInOutStatus != null;
		
		boolean isInSameRoom = false;
		if(isIn){
			long roomId = contextActivity.classroomSelectedId;
			// With no classroom selected, the active user's id is compared against the room
			// instead; a roomIn of 0 also counts as the same room.
			if(roomId == 0){
				roomId = BCUser.getActiveUser().userId;
			}
			
			isInSameRoom = (lastInOutStatus.roomIn == roomId || lastInOutStatus.roomIn == 0);
		}
		
		headerLayout.setBackgroundDrawable(getHeaderBackround(isIn,isInSameRoom));
		buttonInOu.setImageResource(isIn ? R.drawable.home : R.drawable.home_out);

		buttonInOu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonInOutSelected();
			}
		});

		TextView childName = (TextView)findViewById(R.id.kid_cell_kid_name);
		childName.setText(kid.name);

		// show the name of the room the kid is in, when it is another room
		if(isIn && !isInSameRoom){			
			for(JSONObject jsobj : BCUser.getActiveUser().getRoomList(ccid)){
				if(jsobj.optLong("id") == lastInOutStatus.roomIn){
					// Sets the name height to 18dp below the large screen size and to 24dp on
					// large screens and above, while the room label is made visible.
					int layoutSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
					if(layoutSize < Configuration.SCREENLAYOUT_SIZE_LARGE){
						childName.setHeight(BCUtils.dpToPixel(18));
					}else{
						childName.setHeight(BCUtils.dpToPixel(24));
					}
					TextView roomName = (TextView)findViewById(R.id.kid_cell_room_name);
					roomName.setVisibility(View.VISIBLE);
					roomName.setText(BCUtils.getLabel(R.string.in)+" "+jsobj.optString("name"));
					break;
				}
			}
		}

		ImageButton kidPhotoButton = (ImageButton)findViewById(R.id.kid_cell_kid_photo);

		String url = kid.getPhotoUrl(true);
		// Without a URL no image is loaded, and the button keeps whatever the layout gives it.
		if(url != null){
			BCApplication.getImageLoader().DisplayImage(url, new ImageLoaderViewHolder(kidPhotoButton));
		}

		kidPhotoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonKidPhotoSelected();
			}
		});

		final List<Integer> listCategories = BCPreferences.getSelectedDashBoardCustomizationItems();
		// The saved customization is used only when it is enabled and the list exists; otherwise
		// the defaults are used.
		if(BCPreferences.isDashBoardCustomizationEnable() && listCategories != null){
			initButtons(listCategories);
		}else{
			initButtons(getDefaultsCategories());
		}
		
	}
	
	/**
	 * Returns three slots: 500 first, then the feed and diaper choices, either of which may be -1
	 * and then hides its slot.
	 */
	private List<Integer> getDefaultsCategories() {
		List<Integer> defaultsCategories = new ArrayList<Integer>();
		defaultsCategories.add(500);
		defaultsCategories.add(calcFeedCategorie());
		defaultsCategories.add(calcDiaperCategorie());
		return defaultsCategories;
	}
	
	/**
	 * Slot i is shown only when the list has more than i entries and entry i is not -1, otherwise
	 * it is set to GONE. For example, [500, -1] shows button 1, hides 2 and hides 3. The labels
	 * are refreshed once the map is filled.
	 */
	private void initButtons(final List<Integer> listCategories){
		if(listCategories.size() >0 && listCategories.get(0) != -1){
			final ImageButton button1 = (ImageButton)findViewById(R.id.kid_cell_kid_action_1);
			int drawableId = BCStatus.getDrawableId(listCategories.get(0));
			button1.setImageResource(drawableId);

			button1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					launchPostActivity(listCategories.get(0));
				}
			});
			
			button1.setBackgroundResource(setBackgroundForCategorie(listCategories.get(0)));

			mapLabelAgo.put(listCategories.get(0), (TextView)findViewById(R.id.kid_cell_kid_text_1_ago));
		}else{
			findViewById(R.id.kid_cell_kid_action_1).setVisibility(View.GONE);
		}
		if(listCategories.size() >1 && listCategories.get(1) != -1){
			final ImageButton button2 = (ImageButton)findViewById(R.id.kid_cell_kid_action_2);
			int drawableId = BCStatus.getDrawableId(listCategories.get(1));
			button2.setImageResource(drawableId);

			button2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					launchPostActivity(listCategories.get(1));
				}
			});

			button2.setBackgroundResource(setBackgroundForCategorie(listCategories.get(1)));

			mapLabelAgo.put(listCategories.get(1), (TextView)findViewById(R.id.kid_cell_kid_text_2_ago));
		}else{
			findViewById(R.id.kid_cell_kid_action_2).setVisibility(View.GONE);
		}

		if(listCategories.size() >2 && listCategories.get(2) != -1){
			final ImageButton button3 = (ImageButton)findViewById(R.id.kid_cell_kid_action_3);
			int drawableId = BCStatus.getDrawableId(listCategories.get(2));
			button3.setImageResource(drawableId);

			button3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					launchPostActivity(listCategories.get(2));
				}
			});

			button3.setBackgroundResource(setBackgroundForCategorie(listCategories.get(2)));

			mapLabelAgo.put(listCategories.get(2), (TextView)findViewById(R.id.kid_cell_kid_text_3_ago));
		}else{
			findViewById(R.id.kid_cell_kid_action_3).setVisibility(View.GONE);
		}

		// refresh LastLabels
		  recalcLastLabels();
	}
	
	/**
	  * Returns the background for a category button; the sleep
	  * button gets a special one while its timer is running.
	  * @param categorie
	  * @return background drawable id
	  */
	 private int setBackgroundForCategorie(int categorie){
		 // Only category 500 is checked; its timer is looked up through the category's timer id,
		 // and a missing or stopped timer falls back to the normal background.
		 if(categorie == 500){
			 // Determine if there is started sleeping timer
			 BCTimer timer = kid.getLocalInfo().getTimer(BCTimer.getTimerIdForCategory(categorie));
			 
			 // a started timer shows the sleeping background
			 if(timer != null && timer.isStarted()){
				 return  R.drawable.actionbar_sleeping_button;
			 }
		 }
		 return R.drawable.actionbar_button;
	 }
	 
	/**
	 * Uses one colour when the kid is in the same room, another when the kid is in a different
	 * room, and a third when the kid is not in; corners are rounded by 8.
	 */
	private GradientDrawable getHeaderBackround(boolean isIn, boolean isInSameRoom){
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadius(8);
		shape.setColor(Color.parseColor(isIn ? (isInSameRoom ? "#edfbed" : "#d8e6ef") : "#fafafa"));
		return shape;

	}
	public void onButtonInOutSelected(){
		
		launchPostActivity(100);

	}

	public void onButtonKidPhotoSelected(){
		// The kid is made active before the menu opens, so every menu action works on this kid.
		BCUser.getActiveUser().setActiveKid(kid);

		final QuickAction menu = new QuickAction(findViewById(R.id.kid_cell_anchor));
		menu.setCustomAnchor(true);
		
		ActionItem detail = new ActionItem();		
		detail.setTitle(BCUtils.getLabel(R.string.dashboard_kid_cell_action_view_detail));
		detail.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				menu.dismiss();
				// The "view detail" item only dismisses the menu and closes the dashboard
				// activity.
				contextActivity.finish();
			}
		});
		
		ActionItem email = new ActionItem();		
		email.setTitle(BCUtils.getLabel(R.string.menuEmail));
		email.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				menu.dismiss();
				doEmail();
			}
		});

		ActionItem message = new ActionItem();		
		message.setTitle(BCUtils.getLabel(R.string.Message));
		message.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				menu.dismiss();
				doMessage();
			}
		});
		ActionItem uploadPhoto = new ActionItem();		
		uploadPhoto.setTitle(BCUtils.getLabel(R.string.photoUploadTitle));
		uploadPhoto.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				menu.dismiss();
				doUploadPhoto();
			}
		});


		menu.addActionItem(detail);
		menu.addActionItem(email);
		menu.addActionItem(message);
		menu.addActionItem(uploadPhoto);
		menu.setAnimStyle(5);
		menu.show();

	}

	public void doEmail() { 
		BCEmailGenerator.sendEmail(contextActivity);		
	}

	public void doMessage() {

		launchPostActivity(1100);		

	}
	public void doUploadPhoto() {
		launchPostActivity(1000);
	}



	/**
	 * Sets this kid as the active user's active kid before opening the status editor for the
	 * category; the in/out button, the messages, the photo upload and the action buttons all pass
	 * through here.
	 */
	public void launchPostActivity(int category){

		BCUser.getActiveUser().setActiveKid(kid);
		StatusUIHelper.editStatus(category, null, contextActivity, 0);

	}
	/**
	 * Prefers 300 and then 200 when that category is enabled and the kid has a recent status in
	 * it. Otherwise it falls back on age without checking enabled categories: 18 months or less
	 * gives 300, more gives 200, and a missing birthday gives -1. For example, a 12-month-old with
	 * no recent statuses gets 300.
	 */
	public  int calcFeedCategorie(){
		int cat=300;
		if(this.statusActive.contains(300)){
			if(kid.getLocalInfo().lastStatusOfCategory(300, 7) != null){
				return cat;
			}
		}
		cat = 200;
		if(this.statusActive.contains(200)){
			if(kid.getLocalInfo().lastStatusOfCategory(200, 7) != null){
				return cat;
			}
		}

		if(kid.birthday != null && BCDateUtils.getNbMonthBetween2Date(kid.birthday, new Date()) <= 18){
			return 300;
		}else if(kid.birthday != null && BCDateUtils.getNbMonthBetween2Date(kid.birthday, new Date()) > 18){
			return 200;
		}
		return -1;
	}
	/**
	 * Prefers 400 and then 2500 when enabled with a recent status. Otherwise, 36 months or less
	 * gives 400 and 37 to 48 months gives 2500, each only if enabled. A missing birthday leaves
	 * nbMonth at 255, which matches neither range, so the result is -1. For example, a
	 * 40-month-old with 2500 enabled gets 2500, and a 50-month-old gets -1.
	 */
	public  int calcDiaperCategorie(){
		int cat=400;
		if(this.statusActive.contains(400)){
			if( kid.getLocalInfo().lastStatusOfCategory(400, 7) !=null){
				return cat;
			}
		}
		cat = 2500;
		if(this.statusActive.contains(2500)){
			if(kid.getLocalInfo().lastStatusOfCategory(2500, 7) != null){
				return cat;
			}
		}
		int nbMonth=255;
		if(kid.birthday!=null){
			nbMonth=BCDateUtils.getNbMonthBetween2Date(kid.birthday, new Date());
		}
			if(this.statusActive.contains(400) && nbMonth<=36){
				return 400;
			}else if(this.statusActive.contains(2500) && nbMonth>36 && nbMonth<=48){
				return 2500;
			}
		return -1;
	}

	/**
	 * Does nothing when the kid has no local info or the "show time since last" setting is off,
	 * which defaults to on; otherwise each mapped label is recomputed for its category.
	 */
	public void recalcLastLabels(){

		if(mapLabelAgo != null && kid.getLocalInfo() != null  &&
				BCPreferences.getBooleanSettings("PrefsShowTimeSinceLastOnHome", true)){
			for (int cat : mapLabelAgo.keySet()) {
				TextView labelAgo = mapLabelAgo.get(cat);
				BCKidUtils.recalcLabelAgoForCategory(cat, kid.getLocalInfo(), labelAgo);

			}
		}
	}
}
