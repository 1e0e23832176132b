/*
 * Screen for posting or editing a diaper entry. The poopy, wet and dry check boxes are kept
 * consistent in onButtonClick, and their state decides the category: 401, 402, 403 or 404. The
 * other controls are packed into a fixed-position param string by getStatusParam. Char 0 is leak,
 * 1 is quantity, 2 is open air, 3 is cream, 4 is the color digit and 5 is a comma, with the
 * consistency text after that. initValues reads the same positions back when editing.
 * recalcStatusText rebuilds the preview text after each change.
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
import com.ralmelor.bc.app.CategoryLabels;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.utils.BCUtils;

public class PostDiaperLayout extends PostGenericLayout {
	CheckBox bmCheck, wetCheck, dryCheck, leakCheck, openAirCheck, diaperCreamCheck;
	Button consistencyButton, colorButton;
	RadioGroup qtyRadioGroup;
	/**
	 * Null until a consistency is picked in the dialog or read back from an edited entry's params;
	 * while null, nothing is added to the text or the param tail.
	 */
	String consistencyText;
	/**
	 * -1 means no color chosen; recalcStatusText and getStatusParam only use the color when it is
	 * >= 0.
	 */
	int colorIndex=-1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the category is already set while the base class's
		// setup runs.
		category = 400; // diaper
		super.onCreate(savedInstanceState);
		setTitle(BCPreferences.getDiaperLabel(true, false));
		addOnClickListener();
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.postdiaperslayout;
	}
	

	@Override
	public void initControls() {
		super.initControls();
		bmCheck = (CheckBox) findViewById(R.id.DiaperBM);
		wetCheck = (CheckBox) findViewById(R.id.DiaperWet);
		dryCheck = (CheckBox) findViewById(R.id.DiaperDry);
		leakCheck = (CheckBox) findViewById(R.id.DiaperLeak);
		
		// The leak label is a template whose "%1" is replaced by the singular diaper label.
		leakCheck.setText(BCUtils.getLabel(R.string.DiaperLeak).replace("%1", BCPreferences.getDiaperLabel(true, false)));
		bmCheck.setText(BCPreferences.getPoopyDiaperLabel(true));
		openAirCheck = (CheckBox) findViewById(R.id.DiaperOpenAir);
		consistencyButton = (Button) findViewById(R.id.DiaperButtonConsistency);
		colorButton = (Button) findViewById(R.id.DiaperButtonColor);
		qtyRadioGroup = (RadioGroup) findViewById(R.id.DiaperQtyRadioGroup);
		diaperCreamCheck = (CheckBox) findViewById(R.id.DiaperCream);
		// When the feature is off, the cream box is hidden and getStatusParam writes ',' in its
		// slot, so an old entry never reads as having cream.
		if (!BCPreferences.isNewParamsDiaperPottyFeatureAvailable())
			diaperCreamCheck.setVisibility(View.GONE);
		
		// Landscape lays both groups out horizontally and shrinks the labels and radio group to
		// their content width so they fit side by side.
		if (isLandscapeOrientation) {
    		((LinearLayout) findViewById(R.id.DiaperOrientationGroup)).setOrientation(LinearLayout.HORIZONTAL);
    		((LinearLayout) findViewById(R.id.DiaperOrientationGroup1)).setOrientation(LinearLayout.HORIZONTAL);
    		((TextView) findViewById(R.id.DiaperTextColor)).getLayoutParams().width = LayoutParams.WRAP_CONTENT;
    		((TextView) findViewById(R.id.DiaperTextConsistency)).getLayoutParams().width = LayoutParams.WRAP_CONTENT;
    		qtyRadioGroup.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
		}
		
	}

	@Override
	public void initValues() {
		super.initValues();
		if (statusToEdit != null) {
			// 401 poopy, 402 wet and poopy, 403 wet
			bmCheck.setChecked(statusToEdit.category == 401 || statusToEdit.category == 402);
			wetCheck.setChecked(statusToEdit.category == 402 || statusToEdit.category == 403);
			// Dry is not stored in the category; it is derived as "neither poopy nor wet".
			dryCheck.setChecked(bmCheck.isChecked() == false && wetCheck.isChecked() == false);

			// getStatusParam always yields at least 6 chars, so shorter strings are treated as
			// having no params; an unknown quantity char such as ',' leaves the radio group
			// untouched.
			if (statusToEdit.params != null && statusToEdit.params.length() >= 6) {
				//Leakage:
				leakCheck.setChecked(statusToEdit.params.charAt(0) == '1');
				
				//Quantity:
				char sqty = statusToEdit.params.charAt(1);
				if (sqty == '0')
					qtyRadioGroup.check(R.id.small);
				else if (sqty == '1')
					qtyRadioGroup.check(R.id.medium);
				else if (sqty == '2')
					qtyRadioGroup.check(R.id.large);

				//Accident:
				openAirCheck.setChecked(statusToEdit.params.charAt(2) == '1');
				
				//Diaper Cream:
				diaperCreamCheck.setChecked(statusToEdit.params.charAt(3) == '1');
								
				//Color:
				int num = statusToEdit.params.charAt(4) - '0';//single digit
				// Same label list (category 403) that the color dialog offers, so the stored index
				// maps to the same title.
				String[] colors = CategoryLabels.getLabelsTitle(403, getApplicationContext(), false);
				if (num >= 0 && num < colors.length) {
					colorIndex = num;
					colorButton.setText(colors[num]);
				}
				
				//Consistency:
				String term = "";
				// Index 5 holds the comma separator, so the consistency text is everything from
				// index 6 on.
				if (statusToEdit.params.length() > 6) {
					term = statusToEdit.params.substring(6);
					consistencyText = term;
					consistencyButton.setText(term);
						
				}

			}
		}
		// Runs for new entries too, so the visibility of the extra controls matches the initial
		// check state.
		setBMControlVisible();
	}
	
	public void setBMControlVisible() {
		// INVISIBLE rather than GONE keeps the space for the color and consistency rows, so the
		// layout does not jump when poopy is toggled.
		int visibility = bmCheck.isChecked() ? View.VISIBLE : View.INVISIBLE;
		colorButton.setVisibility(visibility);
		consistencyButton.setVisibility(visibility);
		findViewById(R.id.DiaperTextColor).setVisibility(visibility);
		findViewById(R.id.DiaperTextConsistency).setVisibility(visibility);
		
		int visibility2 = dryCheck.isChecked() ? View.INVISIBLE : View.VISIBLE;
		qtyRadioGroup.setVisibility(visibility2);
		
		leakCheck.setVisibility(dryCheck.isChecked() ? View.GONE : View.VISIBLE);
	}

    @Override
	public void recalcStatusText() {
    	// Null means nothing has been added yet. The first item in parentheses opens with " (",
    	// later ones are joined with ", ", and a closing ")" is added only if something was added.
    	// For example, accident plus medium becomes " (accident, medium)" after lowercasing.
    	String strParam = null;
    	if (leakCheck.isChecked()) {
    		strParam = " " + BCUtils.getLabel(R.string.DiaperLeakStatus1);
    	}
    	
    	if (openAirCheck.isChecked()) {
    		if (strParam == null) strParam = " (";
    		else strParam+= ", ";
    		strParam+= BCUtils.getLabel(R.string.DiaperAccident);
    	}
    	
    	if (diaperCreamCheck.isChecked()) {
    		if (strParam == null) strParam = " (";
    		else strParam+= ", ";
    		strParam+= BCUtils.getLabel(R.string.DiaperCream);
    	}
    	
    	// Quantity only counts for poopy or wet; -1 matches none of the size ids, so a dry diaper
    	// never shows a size.
    	int qtyId = bmCheck.isChecked() || wetCheck.isChecked() ? qtyRadioGroup.getCheckedRadioButtonId() : -1;
    	if (qtyId == R.id.small || qtyId == R.id.medium || qtyId == R.id.large) {
    		if (strParam == null) strParam = " (";
    		else strParam+= ", ";
    		strParam+= BCUtils.getLabel(qtyId == R.id.small ? R.string.Small : qtyId == R.id.medium ? R.string.Medium : R.string.Large);
    	}
    	
		if (bmCheck.isChecked() && consistencyText != null) {
    		if (strParam == null) strParam = " (";
    		else strParam+= ", ";
    		strParam+= consistencyText;
    	}
		if (bmCheck.isChecked() && colorIndex >= 0) {
    		if (strParam == null) strParam = " (";
    		else strParam+= ", ";
    		// The button text was set to the chosen title in the color dialog, so it is read back
    		// here instead of looking the index up again.
    		strParam+= ((Button) findViewById(R.id.DiaperButtonColor)).getText();
    	}
		if (strParam == null) strParam = "";
		else strParam+= ")";
		
		// Lowercases the whole suffix, including the user-chosen consistency and color titles.
		strParam = strParam.toLowerCase();
		String txt;
		if (bmCheck.isChecked() && wetCheck.isChecked()) {
			txt = BCUtils.getLabel(R.string.StatusDiaperBMWet);
		} else if (bmCheck.isChecked())
			txt = BCUtils.getLabel(R.string.StatusDiaperBM);
		else if (wetCheck.isChecked())
			txt = BCUtils.getLabel(R.string.StatusDiaperWet);
		else //dry
			txt = BCUtils.getLabel(R.string.StatusDiaperDry);
		
		// The kid placeholder is replaced first, then the <Diaper> and <BM> placeholders with the
		// configured plural-free labels.
		txt = BCStatus.replaceTextForKid(txt, getKid());
    	txt = txt.replaceAll("<Diaper>", BCPreferences.getDiaperLabel(false, false)).
    		replaceAll("<BM>", BCPreferences.getPoopyDiaperLabel(false));
    	
		text.setText(txt + strParam);
		
	}

	@Override
	public String getStatusParam() {
		// ',' marks "no quantity", used for dry or when no size is checked.
		char sqty = ',';
    	int qtyId = bmCheck.isChecked() || wetCheck.isChecked() ? qtyRadioGroup.getCheckedRadioButtonId() : -1;    	
    	if (qtyId == R.id.small)
    		sqty = '0';
    	else if (qtyId == R.id.medium)
    		sqty = '1';
    	else if (qtyId == R.id.large)
    		sqty = '2';
    	
    	char diaperCream;
    	if (diaperCreamCheck.isChecked()) diaperCream = '1';
    	else diaperCream= '0';
    	
    	
    	if (!BCPreferences.isNewParamsDiaperPottyFeatureAvailable())
    		diaperCream = ',';
    	
		// Example: no leak, medium, open air, cream, color 2, consistency "soft" gives "0" + '1' +
		// "1" + '1' + "2," + "soft" = "01112,soft". Without a color, char 4 is a space.
		String param = (leakCheck.isChecked() ? "1" : "0") + //leakage
				sqty + 
				(openAirCheck.isChecked() ? "1" : "0")  //accident
				+ diaperCream //diaper cream
				+ ( colorIndex >= 0 ? colorIndex + "," : " ,") + (consistencyText != null ? consistencyText : "");
		
		return param;
	}

	@Override
	public int getStatusCategory() {
		// 402 wet and poopy, 401 poopy, 403 wet, 404 dry
		return (bmCheck.isChecked() && wetCheck.isChecked() ? 402 :
				bmCheck.isChecked() ? 401 : wetCheck.isChecked() ? 403 : 404);
	}

	@Override
	public void addOnClickListener() {
		// Both picker buttons route into onButtonClick, where one dialog handles either one; the
		// base class's listener setup runs afterwards.
		findViewById(R.id.DiaperButtonConsistency).setOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View view) {
				onButtonClick(view);
				
			}
		});
		findViewById(R.id.DiaperButtonColor).setOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View view) {
				onButtonClick(view);
				
			}
		});
		super.addOnClickListener();
		

	}

	@Override
	public void onButtonClick(View v) {
		switch (v.getId()) {
		case R.id.DiaperBM:
		case R.id.DiaperWet:
			// Dry is checked exactly when neither poopy nor wet is checked.
			dryCheck.setChecked(bmCheck.isChecked() || wetCheck.isChecked() ? false : true);
			setBMControlVisible();
			recalcStatusText();
			break;
		case R.id.DiaperDry:
			// Checking dry clears the other two. Unchecking it turns on poopy, so one of the three
			// always stays checked.
			if (dryCheck.isChecked()) {
				bmCheck.setChecked(false);
				wetCheck.setChecked(false);
			} else
				bmCheck.setChecked(true);
			setBMControlVisible();
			recalcStatusText();
			break;
		// These only change the preview text, not which controls are visible.
		case R.id.DiaperLeak:
		case R.id.DiaperOpenAir:
		case R.id.small:
		case R.id.medium:
		case R.id.large:
		case R.id.DiaperCream:
			recalcStatusText();			
			break;
		case R.id.DiaperButtonConsistency:
		case R.id.DiaperButtonColor:
		{
	        final Button btn = (Button)v;
	     	final boolean color = v.getId() == R.id.DiaperButtonColor;
	     	
	     	// Colors come from the labels of category 403 and consistencies from 401.
	     	final String [] titles = CategoryLabels.getLabelsTitle(color? 403 : 401, getApplicationContext(), false);
	          
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(color ? R.string.DiaperColor : R.string.DiaperConsistency);
	        // Preselects the entry whose title matches the button's current text.
	        int selection = BCUtils.findSelection(btn.getText().toString(), titles);
	        builder.setSingleChoiceItems(titles, selection, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	            	// The color index is stored as given. The button text and consistency only
	            	// change for an index inside the title list; recalcStatusText then reads the
	            	// button text.
	            	if (color) {
	            		colorIndex = item;
	            	} else if (item >= 0 && item < titles.length)
	            		consistencyText = titles[item];
	            	if (item >= 0 && item < titles.length) {
	            		btn.setText(titles[item]);
	            	}
	            	recalcStatusText();
	                dialog.dismiss();
	                
	            }
	        });
	        AlertDialog alert = builder.create();
	        alert.show();
			
		}
			
			break;
		default:
			// Any other view id is handled by the base class.
			super.onButtonClick(v);
		}
	}
}
