/*
 * Edits a doctor-visit post: phone, weight, height, head size, links to the matching measurement
 * entries, and a vaccine list. initValues unpacks the semicolon-separated params string of an
 * existing post, and getStatusParam writes the same eight fields back in the same order. The
 * weight, height, head size and vaccine buttons open status editors with their category as the
 * request code. onActivityResult uses that code to store the returned entry and its value, then
 * refreshes the buttons. The contact button shows or creates a contact, or picks a phone number,
 * and the calendar button opens an event editor.
 */
package com.ralmelor.bc.ui.post;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.utils.BCUtils;

import java.util.ArrayList;
import java.util.logging.Level;

public class PostDoctorVisitLayout extends PostGenericLayout {
	
	/**
	 * Request code for the phone picker; status editors use their category numbers 1600 to 1900
	 * instead, so onActivityResult can tell the results apart.
	 */
	public static final int PICK_CONTACT = 1;

	TextView textPhoneDoctor;
	/**
	 * Value texts shown on the buttons; null or empty falls back to the default label in
	 * updateButton.
	 */
	String height;
	String weight;
	String headSize;
	String vaccines;
	/**
	 * Entries linked to this visit; getStatusParam stores each as an id so initValues can find it
	 * again.
	 */
	BCStatus weightStatus;
	BCStatus heightStatus;
	BCStatus headStatus;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so any use during the superclass's setup sees these
		// values.
		category = 2000;
		canSaveInFuture = true;
		super.onCreate(savedInstanceState);
		
		if(isLandscapeOrientation) {
			notes.setVisibility(View.VISIBLE);
		}
		
		// Built only to test whether some activity can edit a calendar event.
		Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");

        // Hide the calendar button when no calendar app can handle the event
        if (intent.resolveActivity(getPackageManager()) == null) {
        	Button AddBtn = ((Button)findViewById(R.id.ButtonAddToCalendar));
        	AddBtn.setVisibility(View.GONE);
        }	


		addOnClickListener();		
	};
	
	@Override
	public void initControls() {
		super.initControls();
		this.textPhoneDoctor = (TextView)findViewById(R.id.Phone);
		
    	BCUtils.setButtonLeftImage(this, R.id.Weight,R.drawable.scale, 30);
    	BCUtils.setButtonLeftImage(this, R.id.Height,R.drawable.height, 30);
    	BCUtils.setButtonLeftImage(this, R.id.HeadSize,R.drawable.headsize, 30);
    	BCUtils.setButtonLeftImage(this, R.id.Vaccine,R.drawable.vaccine, 30);
    	Button AddBtn = BCUtils.setButtonLeftImage(this, R.id.ButtonAddToCalendar,R.drawable.add, 30);
    	AddBtn.setText(AddBtn.getText().toString());
	}
	
	public void updateButton(int idButton, String value, int idDefText)
	{
		Button btn = (Button)findViewById(idButton);
		// Null or empty shows the resource label, e.g. "Weight", instead of a blank button.
		if (value==null || value.length()==0)
			btn.setText(idDefText);
		else
			btn.setText(value);
	}
	
	public void updateButtons()
	{
		updateButton(R.id.Weight,weight, R.string.Weight);	
		updateButton(R.id.Height,height, R.string.Height);
		updateButton(R.id.HeadSize,headSize, R.string.HeadSize);
		TextView vc = (TextView)findViewById(R.id.VaccineList);
		vc.setText(vaccines);
	}
	
	@Override
	public int getLayoutId()
	{
		return R.layout.postdoctorvisitlayout;
	}
	
	@Override
	public void initValues()
	{
		super.initValues();
		if (statusToEdit != null)
		{
			String params = statusToEdit.params;
			if (params==null)
				return;
			// Format: phone;weight;weightId;height;heightId;headSize;headId;vaccines
			String a[] = params.split(";");
			int idx = 0;
			if (a.length > idx)
				this.textPhoneDoctor.setText(a[idx]);
			idx++;
			this.weight = a.length > idx ? a[idx] : null;
			idx++;
			String wid = null;
			// An empty middle field gives "", which findEntryForId rejects when parsing, so the
			// link stays null.
			if (a.length > idx)
				wid = a[idx];
			weightStatus = findEntryForId(wid, 1700);
			idx++;
			this.height = a.length > idx ? a[idx] : null;
			idx++;
			String hid = null;
			if (a.length > idx)
				hid = a[idx];
			idx++;
			// Uses hid read before the increment above, so the index order still matches the
			// params format.
			heightStatus = findEntryForId(hid, 1800);
			this.headSize = a.length > idx ? a[idx] : null;
			idx++;
			wid = null;
			if (a.length > idx)
				wid = a[idx];
			headStatus = findEntryForId(wid, 1900);
			idx++;
			this.vaccines = a.length > idx ? a[idx] : null;
			updateButtons();
		}
	}
	
	// Positive ids are server status ids, negative ids are local ids
	BCStatus findEntryForId(String id, int cat)
	{
		long lid;
		// A missing id becomes 0, which is treated the same as "no link".
		if (id == null)
			lid =0;
		else {
			try {
				// Non-numeric text such as "" returns null instead of throwing.
				lid = Long.valueOf(id);
			} catch (Exception e) {
				return null;
			}
		}
		if (lid == 0)
			return null;
		
		try{
			BCKid kid = getKid();
			// Only entries of the given category for the current kid are searched; a missing kid
			// or any exception leaves the result null.
			ArrayList<BCStatus> arr = kid == null ? null : kid.getLocalInfo().getListForCategory(cat, false);
			if (arr != null)
				for (BCStatus s : arr) {
					if ((lid > 0 && s.statusId == lid))
						return s;
					// "-5" matches the entry whose localId is 5.
					if (lid < 0 && s.localId == -lid)
						return s;
				}
		}
		catch(Exception e)
		{}

		return null;
	}

	
	
	public BCStatus getStatusForSave()
	{
		BCStatus status = super.getStatusForSave(getKid());
		// An empty title is replaced by the default visit title before saving.
		if (status.text.length()==0)
			status.text = BCUtils.getLabel(R.string.visitTitleHint);
		return status;
	}
	
	@Override
	public String getStatusParam()
	{
		String ph = textPhoneDoctor.getText().toString();
		// Example: phone "555", weight "12 kg" linked to statusId 42, and only vaccines "BCG"
		// otherwise gives "555;12 kg;42;;;;;BCG", eight fields in the order initValues reads.
		String ret = ph +";";
		ret += weight==null ? ";" :  weight+";";
		if (this.weightStatus != null)
			ret += Long.toString(this.weightStatus.statusId > 0 ? this.weightStatus.statusId : -this.weightStatus.localId);
		// A null height still writes both separators so the later fields keep their positions.
		ret += height==null ? ";;" :  ";"+height+";";
		if (this.heightStatus != null)
			ret += Long.toString(this.heightStatus.statusId > 0 ? this.heightStatus.statusId : -this.heightStatus.localId);
		ret += headSize==null ? ";;" :  ";"+headSize+";";
		if (this.headStatus != null)
			ret += Long.toString(this.headStatus.statusId > 0 ? this.headStatus.statusId : -this.headStatus.localId);
		ret += vaccines==null ? ";" : ";" + vaccines;
		return ret;
	}
	
	@Override
	public void addOnClickListener()
	{
		// Every button goes through onButtonClick so doAction handles it first.
		findViewById(R.id.Weight).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onButtonClick(v);				
			}});
		findViewById(R.id.Height).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onButtonClick(v);				
			}});
		findViewById(R.id.HeadSize).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onButtonClick(v);				
			}});
		findViewById(R.id.Vaccine).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onButtonClick(v);				
			}});
		findViewById(R.id.ButtonAddToCalendar).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onButtonClick(v);				
			}});
		findViewById(R.id.SelectContact).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onButtonClick(v);				
			}});
		super.addOnClickListener();
	}
	
	@Override
	public void onButtonClick(View targetView)
	{
		// The superclass handler runs whenever doAction returns false.
		if (doAction(targetView.getId()))
			return;
		super.onButtonClick(targetView);
	}
	
	public boolean doAction(int butId)
	{
		switch (butId) {
		case R.id.ButtonAddToCalendar:
			Intent intent = new Intent(Intent.ACTION_EDIT);
	        intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("beginTime", dateActivity.getTime());
			// The event ends one hour after dateActivity: 60*60*1000 = 3,600,000 ms.
			intent.putExtra("endTime", dateActivity.getTime()+60*60*1000);
			String txt = text.getText().toString();
			if (txt.length() == 0)
				txt = BCUtils.getLabel(R.string.visitTitleHint);
			intent.putExtra("title", txt);
			startActivity(intent);
			break;
		
		case R.id.Weight:
			// The category doubles as the request code; the current entry is passed so an existing
			// value can be edited.
			StatusUIHelper.editStatus(1700, weightStatus, this, 1700);
			break;
		case R.id.Height:
			StatusUIHelper.editStatus(1800, heightStatus,this, 1800);
			break;
		case R.id.HeadSize:
			StatusUIHelper.editStatus(1900, headStatus,this, 1900);
			break;				
		case R.id.Vaccine:
			// No entry is passed, so each result is a new vaccine that onActivityResult adds to
			// the list.
			StatusUIHelper.editStatus(1600, null,this, 1600);
			break;
			
		case R.id.SelectContact:
			// Showing or creating a contact needs an existing post with a name and a non-blank
			// phone.
			if(statusToEdit != null && text.getText().length() != 0 && !(textPhoneDoctor.getText().toString().trim().length() == 0))
			{
				try {
					Intent intentCreate = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse(String.format("tel: %s", textPhoneDoctor.getText())));
					intentCreate.putExtra(ContactsContract.Intents.Insert.NAME, text.getText());				
					intentCreate.putExtra(ContactsContract.Intents.Insert.PHONE, textPhoneDoctor.getText());
					startActivity(intentCreate);
					// On success this break skips the picker below; if startActivity throws, the
					// error is logged and the code falls through to picking.
					break;
				} catch (Exception e) {
					BCUtils.log(Level.SEVERE, "can't start activity", e);
				}
			}
			// Fall back to picking a phone contact
	    	try{
	    		Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT);
	    		intent2.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
	    		// The picked phone item comes back to onActivityResult with PICK_CONTACT.
	    		startActivityForResult(intent2, PICK_CONTACT);
	    	}catch(Exception e)
	    	{
	    		BCUtils.log(Level.SEVERE, "can't start activity", e);
	    	}
	    	break;
		}
		return false;
	}

	@Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
		 // Cancelled or failed results are ignored.
		 switch (resultCode) {
		 case Activity.RESULT_OK:
			 if (reqCode ==PICK_CONTACT)
			 {
			        Uri contactData = data == null ? null : data.getData();
			        Cursor c =  null;
			        if (contactData != null)
			        {
				        try {
					        	c =  getContentResolver().query(contactData, new String[] {android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					        			ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
					        if (c != null && c.moveToFirst()) {
					        	// Column 1 is NUMBER and column 0 is DISPLAY_NAME, matching the
					        	// projection order; null values become empty text.
					        	String num = c.getString(1);
					            String  name = c.getString(0);
					            text.setText(name==null ? "" : name);
					    		textPhoneDoctor.setText(num==null ? "" : num);
					        }
						} catch (Exception e) {
						    BCUtils.log(Level.SEVERE, "Error", e);
						}finally {
					        // The cursor is closed whether the query succeeded or threw.
					        if (c != null) {
					            c.close();
					            c = null;
					        }
						}
			        }
			 }
			 else
			 {
				 Bundle extra = data.getExtras();
				 BCStatus status = extra!=null ? (BCStatus)extra.get("Status") : null;
				 if (status!=null && status.text != null) {
					 // Editor results carry "label: value" text, e.g. "Weight: 12 kg" gives pos 6
					 // and substring(8) = "12 kg"; with no colon the value is null and the button
					 // shows its default label.
					 int pos = status.text.indexOf(':');
					 switch (reqCode) {
					case 1600:
						// Vaccines build up as a comma-separated list, e.g. "BCG" then "Polio"
						// gives "BCG, Polio".
						if (this.vaccines == null || this.vaccines.length() == 0)
							this.vaccines = status.text;
						else
							this.vaccines += ", "+status.text;
						break;
					case 1900:
						this.headStatus = status;
						this.headSize = pos > 0 ? status.text.substring(pos+2) : null;
						break;
					case 1800:
						this.heightStatus = status;
						this.height = pos > 0 ? status.text.substring(pos+2) : null;
						break;
					case 1700:
						this.weightStatus = status;
						this.weight = pos > 0 ? status.text.substring(pos+2) : null;
						break;
					default:
						break;
					}
					updateButtons();
				 }
			 }
		 }
    }
}
