/*
 * Records a potty event: checkboxes for poop, pee, empty and accident, a quantity radio group, and
 * color and consistency values picked from dialogs. initValues decodes a saved params string into
 * the controls. getStatusParam encodes the controls back into the same string layout.
 * recalcStatusText builds the one-line summary shown on screen. Clicks go through onButtonClick,
 * which keeps "empty" exclusive of poop and pee and uses setBMControlVisible to show or hide the
 * controls that only apply to a bowel movement. colorIndex and consistencyText hold the dialog
 * choices between calls, and selection holds the highlighted row while a dialog is open.
 */
package com.ralmelor.bc.ui.post;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCTimer;
import com.ralmelor.bc.app.CategoryLabels;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.utils.BCUtils;

public class PostPottyLayout extends PostGenericWithTimerLayout {
	
	CheckBox bmCheck;
	CheckBox wetCheck;
	CheckBox dryCheck;
	Button   consistencyButton; 
	Button colorButton; 
	RadioGroup qtyRadioGroup;
	CheckBox accidentCheck;
	/**
	 * A value of -1 means no color has been chosen; it is left out of the summary and written as a
	 * blank in the params.
	 */
	int colorIndex = -1;
	String consistencyText;
	int selection;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // These fields are assigned before super.onCreate so they already hold this screen's
	    // values while it runs.
	    category = 2500;	    
	    MAX_DURATION = BCTimer.POTTYTIMER_MAXDURATION;
	    TIMER_ID = BCTimer.TIMERID_POTTY;
        
        super.onCreate(savedInstanceState);
                
        // This runs after super.onCreate, so the buttons it looks up must already exist by then.
        addOnClickListener();
	}
	  	 
	public  int getLayoutId() {
		return R.layout.postpottylayout;
	}
	
	public  void initControls() {
		super.initControls();
        bmCheck = (CheckBox) findViewById(R.id.PottyPoo);
        wetCheck = (CheckBox) findViewById(R.id.PottyPee);
        dryCheck = (CheckBox) findViewById(R.id.PottyEmpty);
        consistencyButton= (Button) findViewById(R.id.DiaperButtonConsistency);
        colorButton= (Button) findViewById(R.id.DiaperButtonColor);
        qtyRadioGroup= (RadioGroup) findViewById(R.id.DiaperQtyRadioGroup);
        
        bmCheck.setText(BCPreferences.getPoopyPottyLabel());
        
        accidentCheck =(CheckBox) findViewById(R.id.PottyAccident);
        // hide this feature unless the attribute is available
        if (!BCPreferences.isNewParamsDiaperPottyFeatureAvailable())
        {
			// GONE removes the checkbox from the layout entirely, rather than leaving an empty
			// gap.
			accidentCheck.setVisibility(View.GONE);
		}
        
		//layout changed in case of landscape mode
		if (isLandscapeOrientation) {
			LinearLayout orientationGroup = (LinearLayout) findViewById(R.id.DiaperOrientationGroup);
			// In landscape the color, consistency and quantity controls sit in one row, so their
			// widths change below from fixed to WRAP_CONTENT to let them fit side by side.
			orientationGroup.setOrientation(LinearLayout.HORIZONTAL);
				
			//changing to autosize for text controls is needed
			TextView text = (TextView) findViewById(R.id.DiaperTextColor);
			LayoutParams params = (LayoutParams)text.getLayoutParams();
			params.width = LayoutParams.WRAP_CONTENT;;
			text = (TextView) findViewById(R.id.DiaperTextConsistency);
			params = (LayoutParams)text.getLayoutParams();
			params.width = LayoutParams.WRAP_CONTENT;;
			RadioGroup radioGroup= (RadioGroup) findViewById(R.id.DiaperQtyRadioGroup);
			params = (LayoutParams)radioGroup.getLayoutParams();
			params.width = LayoutParams.WRAP_CONTENT;;				
		}        

	}

	public void initValues() {
		super.initValues();
		// Params layout: char 0 is a digit bitmask (1 poop, 2 pee, 4 empty), char 1 is the
		// accident flag, char 2 is the quantity, char 4 starts the color index, and the
		// consistency text begins at index 6. Example: "301,2,Soft" is poop plus pee, no accident,
		// medium, color 2, "Soft".
		if (statusToEdit!=null && statusToEdit.params!=null && statusToEdit.params.length()>1) {
		    // A '3' gives 3, which sets both the poop bit and the pee bit.
		    int dataType = statusToEdit.params.charAt(0)-'0';
		    boolean isPoop = (dataType & 1)!=0;
		    boolean isPee = (dataType & 2)!=0;
		    boolean isEmpty = (dataType & 4)!=0;
			bmCheck.setChecked(isPoop);
			wetCheck.setChecked(isPee);
			dryCheck.setChecked(isEmpty);
						
			if (BCPreferences.isNewParamsDiaperPottyFeatureAvailable())
			{				
				accidentCheck.setChecked(statusToEdit.params.charAt(1)=='1');	
			}
			
			char qty = statusToEdit.params.charAt(2);
			if (qty=='0') qtyRadioGroup.check(R.id.small);
			else if (qty=='1') qtyRadioGroup.check(R.id.medium);
			else if (qty=='2') qtyRadioGroup.check(R.id.large);

			// When no color was saved, char 4 is a space, so ' ' - '0' is negative; the range
			// check below then rejects it and colorIndex stays -1.
			dataType = statusToEdit.params.charAt(4)-'0'; // color index
			String[] colors = CategoryLabels.getLabelsTitle(403, getApplicationContext(), false);
			if (dataType>=0 && dataType<colors.length) {
				colorButton.setText(colors[dataType]);
				colorIndex = dataType;
			}

			if (statusToEdit.params.length()>6) {
				consistencyText =  statusToEdit.params.substring(6);
				consistencyButton.setText(consistencyText); 
			}			
		}
		setBMControlVisible();
	}

	public void setBMControlVisible() {
		// INVISIBLE hides these controls but keeps their space, so the layout does not shift when
		// poop is toggled.
		int visibility = bmCheck.isChecked() ? View.VISIBLE : View.INVISIBLE;
		colorButton.setVisibility(visibility);
		consistencyButton.setVisibility(visibility);
		findViewById(R.id.DiaperTextColor).setVisibility(visibility);
		findViewById(R.id.DiaperTextConsistency).setVisibility(visibility);
		// Quantity applies to poop or pee, so it stays visible while either one is checked.
		qtyRadioGroup.setVisibility(bmCheck.isChecked() || wetCheck.isChecked() ?  View.VISIBLE : View.INVISIBLE);
	}	
	
	public  void recalcStatusText() {
		String xx = null;
		// Each part is prefixed with " (" if it is the first and ", " otherwise. Example: poop,
		// pee and medium give " (poop, pee, medium)" once the closing parenthesis is added.
		if (bmCheck.isChecked()) xx = (xx==null?" (":xx+", ") + BCPreferences.getPoopyPottyLabel();
		if (wetCheck.isChecked()) xx = (xx==null?" (":xx+", ") + BCUtils.getLabel(R.string.Pee);
		if (dryCheck.isChecked()) xx = (xx==null?" (":xx+", ") + BCUtils.getLabel(R.string.Empty);
		if (accidentCheck.isChecked()) xx = (xx==null?" (":xx+", ") + BCUtils.getLabel(R.string.Accident);
		// Quantity counts only when poop or pee is checked. Otherwise id is -1, which matches none
		// of the three buttons.
		int id = (bmCheck.isChecked()||wetCheck.isChecked()) ? qtyRadioGroup.getCheckedRadioButtonId() : -1;
		if (id == R.id.small || id == R.id.medium || id == R.id.large) 
			xx = (xx==null?" (":xx+", ") + BCUtils.getLabel(id == R.id.small ? R.string.Small : id == R.id.medium ? R.string.Medium : R.string.Large);
		if (bmCheck.isChecked() && consistencyText!=null) {
			xx = (xx==null?" (":xx+", ")  + consistencyText;
		}
		if (bmCheck.isChecked() && colorIndex>=0) {
			xx = (xx==null?" (":xx+", ")  + ((Button)findViewById(R.id.DiaperButtonColor)).getText();
		}
		if (xx == null) xx = "";
		else xx+=")";
		// Only the bracketed details are lowercased; the kid's name and the "Potty" label added
		// below keep their case.
		xx = xx.toLowerCase();
		BCKid kid = getKid();
		String txt = (kid==null ? ("<"+BCUtils.getLabel(R.string.nameTag)+">") : kid.name) + ": ";
		txt += BCUtils.getLabel(R.string.Potty);
		text.setText( txt + xx);
	}
	
	// Overrides
	
	public  String getStatusParam() {
		int dataType=0;
		if (bmCheck.isChecked()) dataType |= 1;
		if (wetCheck.isChecked()) dataType |= 2;
		if (dryCheck.isChecked()) dataType |= 4;
		// As in the summary, quantity is stored only with poop or pee. Otherwise it is written as
		// a space.
		int id = (bmCheck.isChecked()||wetCheck.isChecked()) ? qtyRadioGroup.getCheckedRadioButtonId() : -1;
		char qty = ' ';
		if (id == R.id.small) qty ='0';
		else if (id == R.id.medium) qty ='1';
		else if (id == R.id.large) qty ='2';
		
		char accident = accidentCheck.isChecked() ? '1' : '0';
		// With the feature off, the accident slot holds ',' so the string keeps its fixed
		// character positions.
		if (!BCPreferences.isNewParamsDiaperPottyFeatureAvailable())
			accident = ',';
		
		String xx = "";
		xx += (char) ('0'+dataType);
		xx += accident;
		xx += qty;
		xx += ",";
		// The color is written as index plus comma, or " ," when unset. Either way the consistency
		// text then starts at index 6.
		xx += (colorIndex>=0) ? (colorIndex+","): " ,";
		xx += (consistencyText!=null) ? consistencyText : "";
		return xx;
    }
    
	public void addOnClickListener() {

        findViewById(R.id.DiaperButtonColor).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onButtonClick(view);
			}
       	} );
       	
        findViewById(R.id.DiaperButtonConsistency).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onButtonClick(view);
			}
       	} );
        
       	super.addOnClickListener();
	}
	
	public void onButtonClick (View view) {
	        AlertDialog alert;
	        AlertDialog.Builder builder;

            // The poop and pee checkboxes clear "empty". Checking "empty" clears poop and pee, so
            // the two groups never stay checked together.
            switch(view.getId()) {
            case R.id.PottyPoo: 
            case R.id.PottyPee: 
        	    dryCheck.setChecked(false);
        	    setBMControlVisible();
        	    recalcStatusText();
            	break;
            case R.id.PottyEmpty:
            	if (dryCheck.isChecked()) {
            		bmCheck.setChecked(false);
            		wetCheck.setChecked(false);
            	}
        	    setBMControlVisible();
        	    recalcStatusText();
            	break;
            case R.id.PottyAccident:
            case R.id.small:
            case R.id.medium:
            case R.id.large:
            	recalcStatusText();
            	break;
			case R.id.DiaperButtonColor:
            case R.id.DiaperButtonConsistency: 
        		boolean isColor = view.getId()==R.id.DiaperButtonColor;
        		final Button btn = (Button)view;
    	        final String[] titles = CategoryLabels.getLabelsTitle(isColor?403:401, getApplicationContext(), false);
    	        builder = new AlertDialog.Builder(this);
    	        builder.setTitle(isColor ? R.string.DiaperColor :R.string.DiaperConsistency);
    	        
                // A final copy is needed so the anonymous OK listener can read it.
                final boolean isColor2 = isColor;
    	        
    	        // Preselects the row whose title matches the button's current text, so reopening
    	        // the dialog shows the current choice.
    	        selection = BCUtils.findSelection(btn.getText().toString(), titles);
    	        builder.setSingleChoiceItems(titles, selection,
    	                new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int item) {
    					// Tapping a row only records it; nothing changes until OK is pressed, and
    					// Cancel leaves every value as it was.
    					selection = item;
    				}
    	        });
    	        
    	        builder.setNegativeButton( android.R.string.cancel,
    		      	new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    			}
    		    });

    		    builder.setPositiveButton( android.R.string.ok,
    		      	new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				if (isColor2) colorIndex = selection;
    				else if (selection>=0 && selection<titles.length) consistencyText =  titles[selection];
    				if (selection>=0 && selection<titles.length) { btn.setText(titles[selection]); }
    				recalcStatusText();
    			}
    		    });
    	        alert = builder.create();
    	        alert.show();
    	        break;
            default:
            	super.onButtonClick(view);
      	}		
    } 
}
