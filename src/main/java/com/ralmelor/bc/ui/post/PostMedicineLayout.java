/*
 * Medicine post screen where a wheel picks the medicine and the user sets a dose and a unit from a
 * spinner. Each wheel entry's default string in texts has the form dose;unit;description, which
 * onChanged spreads into the dose field, unitTxt and the description view. unitTxt is the shared
 * state: the spinner, the custom-unit prompt and the saved parameter all read or write it, and
 * selectSpinnerUnit rebuilds the spinner to match it. The saved parameter dose;unit;title is
 * parsed back by initValues when editing.
 */
package com.ralmelor.bc.ui.post;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.wheel.WheelView;

import java.util.ArrayList;
import java.util.Arrays;

public class PostMedicineLayout extends PostGenericLayout implements AdapterView.OnItemSelectedListener 
{
	EditText editDose;
	String	unitTxt;
	Spinner spinnerUnit;
	TextView medicineDesc;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        category = 1500;
		super.onCreate(savedInstanceState);
	
	}
	public int getLayoutId()
	{
		return R.layout.postmedicinelayout;
	}
		

	public void initControls()	
	{
		super.initControls();
		editDose = (EditText) findViewById(R.id.defaultDose);
		// Every edit of the dose rebuilds the status text, so the text field keeps showing title,
		// dose and unit together.
		editDose.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
		
				recalcStatusText();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		
		});
		spinnerUnit= (Spinner) findViewById(R.id.defaultDoseUnit);
		spinnerUnit.setOnItemSelectedListener(this);
		medicineDesc = (TextView) findViewById(R.id.medicineDesc);
	}
	
	public void initValues()	
	{
		if (statusToEdit != null)
		{
			// Reads back the dose;unit;title string written by getStatusParam; missing dose or
			// unit parts become empty, and a missing title leaves the wheel alone.
			String[] params = statusToEdit.params.split(";");
			editDose.setText((params.length > 0) ? params[0] : "");
			unitTxt = (params.length > 1) ? params[1] : "";
			String strMed= (params.length > 2) ? params[2] : null;
			selectSpinnerUnit();
			// The wheel moves to the entry whose title equals the saved one exactly; an unknown
			// title leaves the wheel where it is.
			if (wheel != null && strMed != null)
				for (int i = 0; i < titles.length; i++)
					if (strMed.compareTo(titles[i]) == 0)
					{
						wheel.setCurrentItem(i);
						break;
					}
		}
		else
		{
			//if the user doesn't touch the wheel, this method won't be called, so, we simulate it
			this.onChanged(wheel, 0, 0);
		}
		
		super.initValues();
	}
	public void selectSpinnerUnit()
	{
		Spinner s = (Spinner) findViewById(R.id.defaultDoseUnit);
		ArrayList<CharSequence> lst = new ArrayList<CharSequence>(Arrays.asList(BCApplication.getContext().getResources().getTextArray(R.array.defaultDoseUnits)));
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>( this, android.R.layout.simple_spinner_item, lst);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(adapter);
		int i;
		// The listener is detached while the adapter and selection are replaced, and re-attached
		// at the end.
		s.setOnItemSelectedListener(null);

		// An empty unit falls back to "0", the first entry.
		if(unitTxt.length()==0){
			unitTxt = "0";
		}

		// A single digit 0 to 4 is used directly as a spinner index; any other text is looked up
		// by value, skipping the last entry, which opens the custom-unit prompt. Text not found,
		// e.g. "drops", is inserted at position 5 and selected there.
		if (unitTxt.length() == 1 && unitTxt.charAt(0) >= '0' && unitTxt.charAt(0) < '5')
			i = Integer.valueOf(unitTxt);
		else
		{
			i=-1;
			for (int j=0; j<adapter.getCount()-1; j++)
				if (unitTxt.equals(adapter.getItem(j)))
				{
					i= j; 
					break;
				}
		
			if (i==-1){
				i=5;
				adapter.insert(unitTxt,5);
			}
		}

		s.setSelection(i);
		s.setOnItemSelectedListener(this);
	}

	
	public void recalcStatusText()
	{
		text.setText(recalcStatusTextForWheelIndex(wheel.getCurrentItem()));
	}
	
	public String recalcStatusTextForWheelIndex(int i)
	{
		// E.g. title "Syrup", dose "5" and unit "ml" give "Syrup: 5 ml"; an empty dose gives just
		// "Syrup".
		String txt =  titles[i];
		String dose = editDose.getText().toString();
		
		if (dose.length() > 0)
			txt += ": " + dose + " " + unitTxt;
		return txt;
		
	}
	

	public String getStatusParam()
	{
		return editDose.getText().toString() + ";" + unitTxt + ";" + titles[wheel.getCurrentItem()];
	}
	
	public void onChanged(WheelView wheel2, int oldValue, int newValue) 
	{
		int i = wheel2.getCurrentItem();
		String []params;
		// A wheel index outside texts yields no defaults, which clears the dose, unit and
		// description.
		if (i >= 0 && i < texts.length)
			params= texts[i].split(";");
		else
			params= new String[] { };
		
		editDose.setText((params.length > 0) ? params[0] : "");
		unitTxt = (params.length > 1) ? params[1] : "";
		selectSpinnerUnit();
		medicineDesc.setText((params.length > 2) ? params[2] : "");
	}
	
	public void onResume()
	{
		if (bRefreshWheelOnResume)
		{
			super.onResume();
			// Reloads the current wheel entry's defaults, overwriting any dose and unit typed
			// before.
			onChanged(wheel, 0, 0);
		}
		else
			super.onResume();
	}
	
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) 
	{
		// The last spinner entry opens a text prompt for a custom unit: OK with non-empty text
		// stores it and rebuilds the spinner, Cancel resets to the first unit. The status text
		// below is recalculated at once, before the prompt is answered.
		if (pos == spinnerUnit.getCount() - 1)
		{
		BCUtils.showInputAlert(this, null, null, BCUtils.getLabel(R.string.doseUnit), 
				new BCUtils.InputAlertListener()
				{
					public void onOkPressed(String txt) {
						if (txt != null && txt.length() > 0)
						{
							unitTxt = txt;
							selectSpinnerUnit();
						}

					}
					
					public void onCancelPressed() {
						unitTxt = "0";
						selectSpinnerUnit();		
					}
				});
		}
		else
		{
			unitTxt = parent.getItemAtPosition(pos).toString();
		}
			
		recalcStatusText();

	}
	public void onNothingSelected(AdapterView<?> parent) 
	{
	}
}
