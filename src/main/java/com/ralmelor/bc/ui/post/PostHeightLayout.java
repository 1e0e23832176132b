/*
 * Records a child's height by letting the user dial it on three digit wheels in feet plus inches,
 * inches, or centimetres, and keeps every value in centimetres internally. initValues picks the
 * unit from the stored setting, builds the wheels with initWheels and then positions them from the
 * edited entry or from a median growth estimate. Switching the unit reads the current height in
 * the old unit, rebuilds the wheels and re-selects the same length in the new unit. Wheel changes
 * and date changes refresh the status sentence and the percentile line through recalcStatusText,
 * and the saved parameter is always centimetres.
 */
package com.ralmelor.bc.ui.post;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.bc.utils.GrowthPercentiles;
import com.ralmelor.wheel.WheelView;
import com.ralmelor.wheel.adapters.NumericWheelAdapter;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class PostHeightLayout extends PostGenericLayout
{
	RadioGroup unitRadioGroup;
	WheelView wheel0;
	WheelView wheel1;
	WheelView wheel2;
	/**
	 * Unit the wheels are currently built for: 0 feet plus inches, 1 inches, anything else
	 * centimetres; it can lag behind the radio group until onClick updates it.
	 */
	int targetUnit;
	TextView percentileTextView;
	String labelText;
	
	
	//Activity methods
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		// Both flags are set before super.onCreate, so they already hold these values while the
		// base class sets itself up.
		category = 1800;
		canSaveInFuture = true;
		
		super.onCreate(savedInstanceState);
		
		//Horizontal unit selector in landscape
		if (isLandscapeOrientation)
		{
			RadioGroup rg = (RadioGroup)findViewById(R.id.UnitRadioGroup);
			rg.setOrientation(RadioGroup.HORIZONTAL);
		}

    }

	//Controls
	public void initControls()
	{
		unitRadioGroup = (RadioGroup)findViewById(R.id.UnitRadioGroup);
		percentileTextView = (TextView)findViewById(R.id.percentile);
		super.initControls();
	}
	public List<BCKid> canSelectMultipleKid()
	{
		return null;
	}

	@Override
	public void initValues()
	{
		super.initValues();
		
		//init the right unit (from settings)
		targetUnit = Integer.valueOf(BCPreferences.getStringSettings("HeightUnit", "0"));
		// The radio button must be checked before initWheels, because initWheels and
		// selectPickersForLength read the unit from the radio group rather than from targetUnit.
		unitRadioGroup.check(targetUnit==0?R.id.footinch:targetUnit==1?R.id.inch:R.id.cm);
		
    	initWheels();
    	 
		//Initialize the wheels
    	if (statusToEdit != null)
    	{
    		double value = BCUtils.extractDouble(statusToEdit.params);
    		selectPickersForLength(value);
    	}
    	else
    	{
    		BCKid kid = BCKid.getActiveKid();
    		if (kid != null)
    		{
    			// A new entry starts at the 0.5 growth percentile length for today, so the wheels
    			// open near a plausible height; with no active kid they stay where they are.
    			double value = GrowthPercentiles.getLength(new Date(), kid, kid.isBoy, 0.5);
    			selectPickersForLength(value);
    		}
    	}

		// The listeners are attached only after the initial positions have been set.
		wheel0.addChangingListener(this);
    	wheel1.addChangingListener(this);
    	wheel2.addChangingListener(this);
    	
	}
	public int getLayoutId()
	{
		return R.layout.postheightlayout;
	}

	//Events
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.footinch:
			case R.id.inch:
			case R.id.cm:
				{
					// The height must be read in the old unit before targetUnit changes and the
					// wheels are rebuilt, otherwise the old wheel positions would be read as the
					// new unit.
					double val = getHeightInCm(targetUnit);
					targetUnit = getSelectedUnit();
					initWheels();
					selectPickersForLength(val);
				}
				break;
			
			case R.id.wheelheight0:
			case R.id.wheelheight1:
			case R.id.wheelheight2:
				recalcStatusText();
			break;
			
			default:
				super.onButtonClick(v);
				break;
		}
		
	}
	
	void onDateChanged(Button button, Date newDateTime)
	{
		//Changing the date has to change the percentile
		super.onDateChanged(button, newDateTime);
		recalcStatusText();
	}
	
	public int getSelectedUnit()
	{
		int selected = unitRadioGroup.getCheckedRadioButtonId();
		return selected == R.id.footinch?0:
				selected == R.id.inch?1:2;
	}
	
	public void recalcStatusText()
	{
		BCKid kid = getKid();
		
		//Status text
		if (labelText == null)
			labelText = BCStatus.replaceTextForKid(BCUtils.getLabel(R.string.heightStatus), kid);
		
		// The wheels are read in the checked unit, while the text is written in targetUnit.
		double val = getHeightInCm(getSelectedUnit());
		String txtValue = getHeightFromCm(val, targetUnit, true);
		text.setText(labelText.replace("%1", txtValue));
		
		//Percentile
		int percentile = GrowthPercentiles.getPercentileForCategory(1800, dateActivity, kid, kid.isBoy, val);
		String spercentile = BCUtils.getPercentileText(percentile);
		if (spercentile != null)
			percentileTextView.setText(BCUtils.getLabel(R.string.percentileText).replace("%1", spercentile));
		else
			percentileTextView.setText("");
	}
	@Override
	public String getStatusParam()
	{
		double value = getHeightInCm(getSelectedUnit());
		// Stored with two decimals in centimetres whatever the display unit, e.g. 100.076 becomes
		// "100.08".
		return new DecimalFormat("0.00").format(value);
	}

	//Process
	double getHeightInCm(int sourceUnit)
	{
		double cmheight = 0.0;
		try
		{
			int t0 = wheel0.getCurrentItem();
			int t1 = wheel1.getCurrentItem();
			int t2 = wheel2.getCurrentItem();
			// The three wheel positions are joined as "t0.t1t2", so positions 175, 3, 0 give
			// 175.30; this is already the answer in centimetres.
			cmheight = Double.valueOf(String.valueOf(t0) + "." + String.valueOf(t1) + String.valueOf(t2));
			if (sourceUnit == 0)  //inch+foot
			{
				double ft = t0;
				double inch = Double.valueOf(String.valueOf(t1) + "." + String.valueOf(t2));
				// Feet mode reads the middle wheel as whole inches and the last as tenths: 3, 3, 4
				// gives (36 + 3.4) × 2.54 = 100.076 cm.
				cmheight = ((ft * 12) + inch) * 2.54;
			}
			else if (sourceUnit == 1) //inch
			{
				cmheight *= 2.54;
			}
		}
		catch (java.lang.NumberFormatException e)
		{
			cmheight = 0.0;
		}
				
		return cmheight;
	}
	
	public static String getHeightFromCm(double value, int targetUnit, boolean withUnit)
	{
		String svalue = "";
		
		if (targetUnit == 0)  //inch+foot
		{
			double inch = value / 2.54;
			// The cast applies to inch before the division, so 39.4 inches gives 39 / 12 = 3 feet
			// and 3.4 inches remain.
			int ft = (int)inch / 12;
			double remainingInch = (inch - (ft * 12)) % 12;
			svalue = Integer.toString(ft);
			if (withUnit)
				svalue += " " + BCUtils.getLabel(R.string.ft);
			// Whole feet show no inch part at all; with units 100.076 cm reads "3 ft 3.4 in",
			// without units "3.3.4".
			if (remainingInch > 0)
			{
				if (withUnit)
					svalue += " " + BCUtils.formatNumber(remainingInch, 1) + " " + BCUtils.getLabel(R.string.in);
				else
					svalue += "." + BCUtils.formatNumber(remainingInch, 1);
			}
		}
		else if (targetUnit == 1)  //inch
		{
			svalue = BCUtils.formatNumber(value / 2.54, 2);
			if (withUnit)
				svalue += " " + BCUtils.getLabel(R.string.in);
		}
		else
		{
			svalue = BCUtils.formatNumber(value, 2);
			if (withUnit)
				svalue += " " + BCUtils.getLabel(R.string.cm);
		}
		
		return svalue;
	}
	
	private void initWheels()
	{
		wheel0 = (WheelView) findViewById(R.id.wheelheight0);
		wheel1 = (WheelView) findViewById(R.id.wheelheight1);
		wheel2 = (WheelView) findViewById(R.id.wheelheight2);
		
    	//initialize the wheels depending on the unit
		switch (getSelectedUnit())
		{
			case 0:  //inch+foot
				wheel0.setViewAdapter(new NumericWheelAdapter(this, 6, "%1$d " + BCUtils.getLabel(R.string.ft)));
		    	wheel1.setViewAdapter(new NumericWheelAdapter(this, 11));
		    	wheel2.setViewAdapter(new NumericWheelAdapter(this, 9, ".%1$d " + BCUtils.getLabel(R.string.in)));
				break;
			
			case 1:  //inch
				wheel0.setViewAdapter(new NumericWheelAdapter(this, 79));
		    	wheel1.setViewAdapter(new NumericWheelAdapter(this, 9, ".%1$d"));
		    	wheel2.setViewAdapter(new NumericWheelAdapter(this, 9, "%1$d " + BCUtils.getLabel(R.string.in)));
				break;
				
			default:  //cm
				wheel0.setViewAdapter(new NumericWheelAdapter(this, 199));
		    	wheel1.setViewAdapter(new NumericWheelAdapter(this, 9, ".%1$d"));
		    	wheel2.setViewAdapter(new NumericWheelAdapter(this, 9, "%1$d " + BCUtils.getLabel(R.string.cm)));
				break;
		}
	}

	/**
	 * Splits a centimetre length into the three wheel positions for the checked unit, the reverse
	 * of getHeightInCm.
	 */
	private void selectPickersForLength(double temp)
	{
		int t0 = 0, t1 = 0, t2 = 0;
		switch (getSelectedUnit())
		{
			case 0:  //inch+foot
				// Feet mode works in tenths of an inch: 100 cm gives round(393.7) = 394, so 394 /
				// 120 = 3 ft, 39 % 12 = 3 in and 394 % 10 = 4 tenths.
				t0 = (int)Math.round((temp * 10.0) / 2.54) / 120;
				t1 = (int)Math.round((temp * 10.0) / 2.54) / 10 % 12;
		    	t2 = (int)Math.round((temp * 10.0) / 2.54) % 10;
				break;
			
			case 1:  //inch
				// Inch mode splits hundredths of an inch into the whole number, the tenth digit
				// and the hundredth digit.
				t0 = (int)Math.round((temp * 100.0) / 2.54) / 100;
				t1 = (int)Math.round((temp * 10.0) / 2.54) % 10;
		    	t2 = (int)Math.round((temp * 100.0) / 2.54) % 10;
			break;
				
			default:  //cm
				// Centimetre mode truncates instead of rounding, so 175.3 gives wheels 175, 3 and
				// the hundredth digit.
				t0 = (int)temp;
				t1 = (int)(temp * 10.0) % 10;
		    	t2 = (int)(temp * 100.0) % 10;
			break;
		}

		wheel0.setCurrentItem(t0);
		wheel1.setCurrentItem(t1);
		wheel2.setCurrentItem(t2);

	}
}
