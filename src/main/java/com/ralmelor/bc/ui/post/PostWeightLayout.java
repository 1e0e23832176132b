/*
 * Records a child's weight on up to three wheels: pounds with two decimals, pounds plus ounces, or
 * kilograms with two decimals. Ounces are the common measure. getWeightInOz turns wheel positions
 * into ounces, getWeightFromOz and selectPickersForWeight turn ounces back into text or positions,
 * and the saved parameter is in ounces. targetUnit holds the unit the wheels were laid out for,
 * while getSelectedUnit reads the radio button. A unit switch therefore converts through ounces
 * before the wheels are rebuilt.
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

public class PostWeightLayout extends PostGenericLayout
{
	int targetUnit;
	
	TextView percentileTextView;
	RadioGroup unitRadioGroup;
	
	String labelText;
	
	WheelView wheel0;
	WheelView wheel1;
	WheelView wheel2;

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		category = 1700;
		canSaveInFuture = true;
		super.onCreate(savedInstanceState);
		if (isLandscapeOrientation)
		{
			RadioGroup group = ((RadioGroup) findViewById(R.id.UnitRadioGroup));
			group.setOrientation(RadioGroup.HORIZONTAL);
		}
	}

	@Override
	public List<BCKid> canSelectMultipleKid()
	{
		return null;
	}	
	
	@Override
	public void initControls()
	{
		unitRadioGroup = (RadioGroup) findViewById(R.id.UnitRadioGroup);
		percentileTextView = (TextView) findViewById(R.id.percentile);

		super.initControls();
	}
	
	@Override
	public void initValues()
	{
		super.initValues();

		// The stored setting uses 0 for pounds, 1 for pounds and ounces, and any other value for
		// kilograms, matching getSelectedUnit.
		targetUnit = Integer.valueOf(BCPreferences.getStringSettings("WeightUnit", "0"));
		unitRadioGroup.check(targetUnit == 0 ? R.id.lbs : targetUnit == 1 ? R.id.lbsoz : R.id.kg);
		
		initWheels();

		if (statusToEdit != null)
		{
			double value = BCUtils.extractDouble(statusToEdit.params);
			selectPickersForWeight(value);
		}
		else
		{
			BCKid kid = BCKid.getActiveKid();
			if (kid != null)
			{
				// For a new entry the wheels start at the kid's median weight for today, treated
				// as kilograms and converted at 28.4 grams per ounce.
				double value = GrowthPercentiles.getWeight(new Date(), kid, kid.isBoy, 0.5);
				selectPickersForWeight(value * 1000 / 28.4);
			}
		}	
		
		// Listeners are attached only after the wheels are positioned, so the initial positioning
		// never reaches them.
		wheel0.addChangingListener(this);
		wheel1.addChangingListener(this);
		wheel2.addChangingListener(this);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.postweightlayout;
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.wheelweight0:
			case R.id.wheelweight1:
			case R.id.wheelweight2:
				recalcStatusText();
				break;
				
			case R.id.kg:
			case R.id.lbs:
			case R.id.lbsoz:
				// The weight is read with the old targetUnit before it changes. Reading after the
				// switch would take the old wheel positions as values in the new unit.
				double val = this.getWeightInOz(targetUnit);
				this.targetUnit = getSelectedUnit();
				initWheels();
				this.selectPickersForWeight(val);
				
				break;

			default:
				super.onButtonClick(v);
				break;
		}
	}


	@Override
	void onDateChanged(Button button, Date newDateTime)
	{
		super.onDateChanged(button, newDateTime);
		this.recalcStatusText();
		
	}

	
	public int getSelectedUnit()
	{
		int selected = unitRadioGroup.getCheckedRadioButtonId();
		return selected == R.id.lbs ? 0 : selected == R.id.lbsoz ? 1 : 2;
	}

	@Override
	public void recalcStatusText()
	{
		BCKid kid = getKid();
		if (kid == null)
		{
			return;
		}
				
		double val = getWeightInOz(getSelectedUnit());
		
		// Reading uses the radio button's unit and formatting uses targetUnit, which the unit
		// click handler sets to match.
		String txtvalue = getWeightFromOz(val, targetUnit, true);

		// The label is built from the kid on the first call and reused afterwards.
		if (labelText == null)
		{
			labelText = BCStatus.replaceTextForKid(BCUtils.getLabel(R.string.weightStatus), kid);
		}
		
		String txt = labelText.replace("%1", txtvalue);
		text.setText(txt);


		// The percentile depends on the weight in ounces and on dateActivity, which is why
		// onDateChanged recalculates.
		int percentile = GrowthPercentiles.getPercentileForCategory(1700, dateActivity, kid, kid.isBoy, val);
		String spercentile = BCUtils.getPercentileText(percentile);
		
		if (spercentile != null)
		{
			percentileTextView.setText(BCUtils.getLabel(R.string.percentileText).replace("%1", spercentile));
		}
		else
		{
			percentileTextView.setText("");
		}		
	}

	@Override
	public String getStatusParam()
	{
		double value = getWeightInOz(getSelectedUnit());
		
		// The weight is saved in ounces with two decimals in the default locale, so 120 oz becomes
		// "120.00" whatever unit is shown.
		return new DecimalFormat("0.00").format(value);
	}
	
	double getWeightInOz(int sourceUnit)
	{
		double d = 0;
	
		try
		{
			int t0 = wheel0.getCurrentItem();
			int t1 = wheel1.getCurrentItem();
			int t2 = wheel2.getCurrentItem();

			if (sourceUnit == 1)//lbs oz
			{
				// For 7 lb 8 oz: 16 * 7 + 8 = 120.
				d = 16 * t0 + t1;
			}
			else
			{
				if (sourceUnit == 0)//lbs
				{
					// The three wheels are read as digits of one number, so 7, 5, 0 gives 7.50 lb,
					// or 120 oz.
					double value = Double.valueOf(String.valueOf(t0) + "." + String.valueOf(t1) + String.valueOf(t2));
					d = 16 * value;
				}
				else //kg 
				{
					double value = Double.valueOf(String.valueOf(t0) + "." + String.valueOf(t1) + String.valueOf(t2));
					// At 28.4 g per ounce, 3, 4, 0 gives 3.40 kg, about 119.7 oz.
					d = 1000 * value / 28.4;
				}
			}
		}
		catch (NumberFormatException e)
		{
		}
		
		return d;
	}
	
	public static String getWeightFromOz(double value, int targetUnit, boolean withUnit)
	{
		String svalue;
		
		if (targetUnit == 1)//lbs oz
		{
			// Both parts are truncated, so 120.9 oz gives 7 lb and 8 oz.
			int lbs = (int) value / 16;
			int oz = (int) ((value - lbs * 16) % 16);
			
			String txt = Integer.toString(lbs);
			if (withUnit)
			{
				txt += " " + BCUtils.getLabel(R.string.lbs);
			}
			if (oz > 0)
			{
				if (withUnit)
				{
					txt += " " + Integer.toString(oz) + " " + BCUtils.getLabel(R.string.oz);
				}
				else
				{
					// Without units the ounces follow a dot, so "7.8" means 7 lb 8 oz. A whole
					// number of pounds such as 112 oz gives just "7".
					txt += "." + Integer.toString(oz); 
				}
			}
			
			svalue = txt;
		}
		else 
		if (targetUnit == 0)//lbs
		{
			svalue = BCUtils.formatNumber(value / 16, 2);
			if (withUnit)
			{
				svalue += " " + BCUtils.getLabel(R.string.lbs);
			}
		}
		else //kg
		{
			svalue = BCUtils.formatNumber(28.4 * value / 1000, 2); 
			if (withUnit)
			{
				svalue += " " + BCUtils.getLabel(R.string.kg);
			}
		}

		return svalue;
	}
	
	private void initWheels()
	{
		wheel0 = (WheelView) findViewById(R.id.wheelweight0);
		wheel1 = (WheelView) findViewById(R.id.wheelweight1);
		wheel2 = (WheelView) findViewById(R.id.wheelweight2);

                // In pounds and ounces only wheel0 and wheel1 are read, so wheel2 is hidden and
                // wheel1 holds the ounces.
                switch (getSelectedUnit())
                {
	                case 0:
	                	wheel2.setVisibility(View.VISIBLE);
				wheel0.setViewAdapter(new NumericWheelAdapter(this, 199));
				wheel1.setViewAdapter(new NumericWheelAdapter(this, 9, ".%1$d"));
				wheel2.setViewAdapter(new NumericWheelAdapter(this, 9, "%1$d " + BCUtils.getLabel(R.string.lbs)));
	                	break;
	                case 1:
	                	wheel2.setVisibility(View.GONE);
				wheel0.setViewAdapter(new NumericWheelAdapter(this, 199, "%1$d " + BCUtils.getLabel(R.string.lbs)));
				wheel1.setViewAdapter(new NumericWheelAdapter(this, 15, "%1$d " + BCUtils.getLabel(R.string.oz)));	
	                	break;
	                default:
	                	wheel2.setVisibility(View.VISIBLE);
	    			wheel0.setViewAdapter(new NumericWheelAdapter(this, 99));
	    			wheel1.setViewAdapter(new NumericWheelAdapter(this, 9, ".%1$d"));
	    			wheel2.setViewAdapter(new NumericWheelAdapter(this, 9, "%1$d " + BCUtils.getLabel(R.string.kg)));
		               
	                	break;
                }
	}

	
	private void selectPickersForWeight(double weight)
	{
		switch (getSelectedUnit())
		{
			case 0: //lbs
			{
				// For 120 oz: t0 = 12000/1600 = 7, t1 = 1200/16 % 10 = 5, t2 = 12000/16 % 10 = 0,
				// giving 7.50.
				int t0 = (int) Math.round(100 * weight) / 1600;
				int t1 = (int) Math.round(10 * weight) / 16 % 10;
				int t2 = (int) Math.round(100 * weight) / 16 % 10;
			
				wheel0.setCurrentItem(t0);
				wheel1.setCurrentItem(t1);
				wheel2.setCurrentItem(t2);
				
			}		
				break;
				
			case 1: //lbs + oz
			{
				// The cast comes before the division and the modulo, so fractional ounces are
				// dropped: 120.9 gives 7 and 8.
				int t0 = (int) weight / 16;
				int t1 = (int)weight % 16;

				wheel0.setCurrentItem(t0);
				wheel1.setCurrentItem(t1);			
			}
				break;
				
			default: //kgs
			{
				// The weight is rounded to whole grams and then cut to tens of grams: 120 oz is
				// 3408 g, which gives wheels 3, 4, 0, or 3.40 kg.
				int t0 = (int) Math.round(weight * 28.4) / 1000;
				int t1 = (int) (Math.round(weight * 28.4) / 100) % 10;
				int t2 = (int) (Math.round(weight * 28.4) / 10) % 10;

				wheel0.setCurrentItem(t0);
				wheel1.setCurrentItem(t1);
				wheel2.setCurrentItem(t2);
			}
				break;
		}
	}

}
