/*
 * Lets the user tag children in a photo: it loads a bitmap from an app-private file named in the
 * "image" extra, shows a grid of kid items from the active user or the remembered classroom, and
 * returns the selected kid ids with RESULT_OK. onCreate must set up the segmented control before
 * getKids, which reads its pushed index, and call getKids before building the grid, which is
 * handed listKids. Segment clicks rebuild that shared list, and grid clicks toggle items in it.
 */
package com.ralmelor.bc.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCChildCare;
import com.ralmelor.bc.core.BCChildCareRoomInfo;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.post.PostGenericLayout;
import com.ralmelor.bc.ui.slide.KidItem;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.widgets.SegmentedButton;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PhotoTagChildrenLayout extends PostGenericLayout{
	public final static int REQUEST_CODE = 101;
	private KidTagGridViewAdapter adapter;
	private List<KidItem> listKids;
	private SegmentedButton buttons;
	Bitmap image = null;
	/**
	 * Filled from the selected items only when Done is pressed; this set is what goes into the
	 * result intent.
	 */
	HashSet<Long> selectedKidIds = new HashSet<Long>();
	/**
	 * Read once when the activity is built; 0 means no classroom, so getClassroomSelected returns
	 * null.
	 */
	private long classroomSelectedId = BCPreferences.getLongSettings("PrefsLastClassroomSelectedId", 0L);
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
        setContentView(R.layout.phototagchildrenlayout);
        
        // get image from filename
        Intent intent = getIntent();
        String filename = intent.getStringExtra("image");
        try {
			// On any failure the stack trace is printed and image stays null, so the ImageView
			// below gets a null bitmap.
			FileInputStream is = this.openFileInput(filename);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 

        ImageView imageView = (ImageView) findViewById(R.id.image);
		imageView.setImageBitmap(image);

		initButtons();
		initSegmentedControl();
        getKids(true);
        // init grid view
		initGridView();
    }
    
    private void initButtons(){
    	Button selectAllButton = (Button)findViewById(R.id.selectAllButton);
    	selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks only the items in the list now shown, so with the first segment pushed
				// only the filtered kids become selected.
				for (KidItem item: listKids){
					item.setSelected(true);
				}
				getAdapter().notifyDataSetChanged();
			}
		});

    	Button doneButton = (Button)findViewById(R.id.doneButton);
    	doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (KidItem item: listKids){
					if(item.isSelected()){
						selectedKidIds.add(item.getKid().kidId);
					}
				}
				doDone();
			}
		});        
    }
    
    private void doDone() {
		// return to previous activity
		Intent returnIntent = new Intent();
		// The HashSet goes in as a Serializable extra; the returned image name is always
		// "tmpimage.png", whatever filename came in.
		returnIntent.putExtra("listKids",selectedKidIds);
		returnIntent.putExtra("image","tmpimage.png");
		setResult(RESULT_OK,returnIntent);
		finish();		
	}
    
    
    private void initSegmentedControl(){
		buttons = (SegmentedButton) findViewById(R.id.segmented);
		buttons.clearButtons();
		// The first segment starts with a count of 0, which getKids replaces; index 1 is pushed so
		// the first load lists all kids.
		buttons.addButtons(String.format(BCUtils.getLabel(R.string.dashboard_in)+ " (%1$d)", 0), BCUtils.getLabel(R.string.dashboard_all)); 
		buttons.setPushedButtonIndex(1);
		buttons.setOnClickListener(new SegmentedButton.OnClickListenerSegmentedButton() {
	    	public void onClick(int index) {
	    		// getKids builds a new list object, so the adapter must be given it again before
	    		// refreshing.
	    		getKids(false);
	    		adapter.setListKids(listKids);
	    		getAdapter().notifyDataSetChanged();
	    	}
		});
	}    

    private void initGridView(){
    	GridView kidGridview = (GridView) findViewById(R.id.kidGridview);
	    adapter = new KidTagGridViewAdapter(this);
    	adapter.setListKids(listKids);
    	kidGridview.setAdapter(adapter);
    		    
    	kidGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
    	    	// position indexes listKids, the same list the adapter was last given.
    	    	KidItem item = listKids.get(position);
    	    	item.setSelected(!item.isSelected());
    	    	getAdapter().notifyDataSetChanged();

    	      }
    	});
    }
    
    private void getKids(boolean init){
    	listKids = new ArrayList<KidItem>();

    	// get children listKids
    	List<BCKid> kids;    	
    	BCUser user = BCUser.getActiveUser();
    	// individual user, return kids
    	if(user.userType == 10 ||user.getCcl() == null || user.getCcl().size() == 0) {
    		kids = BCUser.getActiveUser().kids;
    	}else{
    		// get kids from a particular room
    		BCChildCareRoomInfo room = getClassroomSelected(); 
    		if (room != null) kids = room.getKids(); else kids = user.kids;
    	}
    	    	
        boolean activeKidExist = false;
	    int nbKidsIn = 0;
        for(BCKid kid: kids){
        	KidItem kidItem = new KidItem(kid);
        	if(BCKid.getActiveKid() != null && BCKid.getActiveKid().kidId == kid.kidId){
        		kidItem.setSelected(true);
        		activeKidExist = true;
        	}
            
            BCStatus lastStatus = kid.getLocalInfo().lastInOutStatusToday();
    		int buttonSelected = buttons.getSelectedButtonIndex();
	    	// Segment 0 keeps only kids with a non-null last in/out status today and segment 1
	    	// keeps all, but the count covers every kid: with 3 of 10 statuses set the label reads
	    	// "(3)" while the list holds 3 or 10 items.
	    	if(buttonSelected == 0 && lastStatus != null){
	    		listKids.add(kidItem);
	    	}else if(buttonSelected == 1){
	    		listKids.add(kidItem);
	    	}
	    	if(lastStatus != null)
	    		nbKidsIn++;
	    }
        buttons.setButtonTextAtIndex(0, String.format(BCUtils.getLabel(R.string.dashboard_in)+" (%1$d)", nbKidsIn));
        buttons.setButtonTextAtIndex(1, BCUtils.getLabel(R.string.dashboard_all));
        
        // On the first load, if the active kid is missing from the source kids, the activity
        // finishes at once with an empty id set, before the grid exists.
        if(!activeKidExist && init){
        	doDone();
        }
    }
    
    
	public KidTagGridViewAdapter getAdapter() {
		return adapter;
	}

	public BCChildCareRoomInfo getClassroomSelected() {
		// if selected = 0, return null, which means all classrooms
		if(classroomSelectedId != 0){
			BCUser user = BCUser.getActiveUser();
			for(BCChildCare ccl : user.getCcl()){
				if (ccl != null && ccl.isAdmin()){
					for(BCChildCareRoomInfo room: ccl.rooms){
						if(room.userId == classroomSelectedId){
							return room;		
						}
					}
				}
			}			
		}
		// if classroom = 0 return null and show the list of all kids
		return null;
	}


	public void setAdapter(KidTagGridViewAdapter adapter) {
		this.adapter = adapter;
	}



	@Override
    public void onResume() {
        super.onResume();
    }

 }
