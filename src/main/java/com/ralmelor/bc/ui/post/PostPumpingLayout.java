/*
 * Records a pumping session: quantity, oz or ml unit, side and bottle label. A new entry starts
 * from the values saved in preferences the last time. An existing entry loads its values from the
 * status instead. recalcStatusText copies the current control values into the fields qty, isoz,
 * side and bottleLabel. getStatusParam and onStatusSaved then read those fields, so the summary
 * refresh must run before the values are saved.
 */
package com.ralmelor.bc.ui.post;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCTimer;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;

public class PostPumpingLayout extends PostGenericWithTimerLayout {
	
	static final String PREFS_QUANTITY = "PumpQuantity";
    static final String PREFS_ISOZ = "PumpIsOz";
    static final String PREFS_SIDE = "PumpSide";
    static final String PREFS_BOTTLELABEL = "PumpBottleLabel";
	
	EditText quantityEdit;
	EditText bottleLabelEdit;
	CheckBox sideLeft;
	CheckBox sideRight;
	RadioGroup unitRadioGroup;
	boolean isoz;
	int side;	// 0 - left, 1 - both, 2 - right
	String qty;
	String bottleLabel;


	public void onCreate(Bundle savedInstanceState) {
	    category = 2200;	    
	    MAX_DURATION = BCTimer.PUMPTIMER_MAXDURATION;
	    TIMER_ID = BCTimer.TIMERID_PUMP;
	    super.onCreate(savedInstanceState);
	}

	public  void initControls() {
		super.initControls();
        quantityEdit = (EditText) findViewById(R.id.PumpQty);
        bottleLabelEdit = (EditText) findViewById(R.id.PumpBottle);
        sideLeft = (CheckBox) findViewById(R.id.left);
        sideRight = (CheckBox) findViewById(R.id.right);
        unitRadioGroup= (RadioGroup) findViewById(R.id.QtyEntryRadioGroup);
	}

	public  int getLayoutId() {
		return R.layout.postpumpinglayout;
	}

	public void initValues() {
		super.initValues();				
		if (statusToEdit==null) {
	   		isoz = BCPreferences.getBooleanSettings(PREFS_ISOZ, true);
	        side = (int) BCPreferences.getLongSettings(PREFS_SIDE, 1);
			// The default quantity depends on the unit: "4.0" for oz, "100" for ml.
			qty = BCPreferences.getStringSettings(PREFS_QUANTITY, isoz ? "4.0" : "100");
			bottleLabel = BCPreferences.getStringSettings(PREFS_BOTTLELABEL, "");
		} else
		{
			qty = statusToEdit.pumpGetQty();
	   		side = statusToEdit.pumpGetSide();
			bottleLabel = statusToEdit.pumpGetLabel();
			isoz = statusToEdit.pumpGetUnit()==0 ;
		}
		if (qty==null) qty = "";
		if (bottleLabel==null) bottleLabel = "";
		quantityEdit.setText(qty);		
		bottleLabelEdit.setText(bottleLabel);
		// Side 0 checks only left, 1 checks both and 2 checks only right.
		sideLeft.setChecked(side==0 || side==1);
		sideRight.setChecked(side==0 ? false : true);
		unitRadioGroup.check(isoz ? R.id.oz : R.id.ml);
 		
		// The watcher is attached after the setText calls above, so loading the values does not
		// fire it. Later edits refresh the summary and the fields.
		TextWatcher textWatcher = new TextWatcher() {
			 public void afterTextChanged(Editable s) {
				 recalcStatusText();
		     }
			 public void beforeTextChanged(CharSequence s, int start, int count, int after){ }
			 public void onTextChanged(CharSequence s, int start, int before, int count) { }
		};		  
		quantityEdit.addTextChangedListener(textWatcher);
		bottleLabelEdit.addTextChangedListener(textWatcher);
	}
	
	public boolean onStatusSaved() {
        boolean abortActivity = super.onStatusSaved();
 		// These values become the starting point for the next new pumping entry.
 		BCPreferences.setBooleanSettings(PREFS_ISOZ, isoz);	        
 		BCPreferences.setStringSettings(PREFS_QUANTITY, qty);	        
 		BCPreferences.setStringSettings(PREFS_BOTTLELABEL, bottleLabel);	        
 		BCPreferences.setLongSettings(PREFS_SIDE, side);	        
        return abortActivity;
	}
	
	// Overrides
	
	public  String getStatusParam() {
		String xx = "";
		// Example: qty "4.0" in oz, both sides, label "A" gives "4.0;oz;1;A".
		xx += (qty + (isoz ? ";oz;" : ";ml;")) + side + ";" + bottleLabel;
		return xx;
    }
    
	public  void recalcStatusText() {
		Editable ed = quantityEdit.getText();
		qty = (ed==null) ? "" : ed.toString();
		ed =  bottleLabelEdit.getText();
		bottleLabel = (ed==null) ? "" : ed.toString();
		// Both boxes checked, or neither, maps to 1, so clearing both boxes reloads later as both
		// checked.
		if (sideLeft.isChecked() && !sideRight.isChecked()) side = 0;
		else if (!sideLeft.isChecked() && sideRight.isChecked())  side = 2;
		else side = 1;
		isoz = unitRadioGroup.getCheckedRadioButtonId()==R.id.oz;
		String sqty = qty;
		if (sqty.length()>0) sqty += " " + BCUtils.getLabel(isoz ? R.string.oz : R.string.ml);
		// When the quantity is empty, %1 is replaced with an empty string; otherwise it becomes,
		// for example, "4.0 oz".
		String status = BCUtils.getLabel(R.string.PumpStatus1).replace("%1", sqty);
		if (side==0) status +=  " " + BCUtils.getLabel(R.string.PumpStatusL);
		else if (side==2) status +=  " " + BCUtils.getLabel(R.string.PumpStatusR);
		if (bottleLabel.length()>0) status +=  " " + BCUtils.getLabel(R.string.PumpStatusLabel).replace("%1", bottleLabel);
		int tmpDuration = getDuration();
		// The duration is appended only when the timer has a positive duration.
		if (tmpDuration>0) status +=  " (" + BCDateUtils.formatDuration(tmpDuration) + ")";
		text.setText(status);
	}
	
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.oz: 
		case R.id.ml: 
		case R.id.left:
		case R.id.right:
		case R.id.both:
			recalcStatusText();
			break;
		default:
			super.onButtonClick(view);
    	}		
   	}	 	

}
