/*
 * Records a body temperature using a whole-degree wheel and a tenths wheel, in Fahrenheit or
 * Celsius as the preference sets. getTemperatureText builds the string that is both shown in the
 * status line and saved as the parameter. initValues parses that same form back when an existing
 * record is edited. A record saved in the other unit switches the layout to that unit before the
 * wheels are positioned.
 */
package com.ralmelor.bc.ui.post;

import android.os.Bundle;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.wheel.WheelView;
import com.ralmelor.wheel.adapters.NumericWheelAdapter;

public class PostTemperatureLayout extends PostGenericLayout
{
	boolean isF = true;

	WheelView wheel2;
	String labelText;

	String comma;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		category = 800;

		isF = BCPreferences.isFarenheit();
		labelText = BCUtils.getLabel(R.string.tempStatus);
		comma = BCUtils.getLabel(R.string.decimalComma);

		super.onCreate(savedInstanceState);
	}


	@Override
	public void initControls()
	{
		//Wheels
		wheel.setViewAdapter(new NumericWheelAdapter(this, isF ? 95 : 35, isF ? 114 : 46));// CHECKSTYLE IGNORE MagicNumber FOR NEXT 1 LINE 
		wheel.setCurrentItem(4);// CHECKSTYLE IGNORE MagicNumber
		wheel2 = (WheelView) findViewById(R.id.wheel2);
		wheel2.setVisibleItems(5);// CHECKSTYLE IGNORE MagicNumber
		wheel2.setViewAdapter(new NumericWheelAdapter(this, 0, 9));// CHECKSTYLE IGNORE MagicNumber
		wheel2.addChangingListener(this);
		wheel2.setCurrentItem(2);// CHECKSTYLE IGNORE MagicNumber

		super.initControls();
	}

	@Override
	public void initValues()
	{
		super.initValues();

		if (statusToEdit != null && statusToEdit.params != null)
		{
			int length = statusToEdit.params.length();
			String tmpval;
			if (length > 2)// CHECKSTYLE IGNORE MagicNumber
			{
				// Dropping the last two characters removes the " F" or " C" suffix that
				// getTemperatureText writes.
				tmpval = statusToEdit.params.substring(0, length - 2);
			}
			else
			{
				tmpval = "0";
			}
			// An empty parameter counts as Fahrenheit.
			boolean newisF = length <= 0 || statusToEdit.params.charAt(length - 1) == 'F';

			double temp = BCUtils.extractDouble(tmpval);
			int temp0, temp1;

			// offset relative to the first value of the stored unit's range
			if (newisF)
			{
				temp0 = (int) (temp - 95.0);
			}
			else
			{
				temp0 = (int) (temp - 35.0);
			}
			// For a parsed 37.5 in Celsius, temp0 is 2 (the item for 37) and temp1 is 375 - 370 =
			// 5.
			temp1 = (int) (10.0 * temp) - ((int) temp) * 10;

			if (newisF != isF)
			{
				isF = newisF;
				wheel.setViewAdapter(new NumericWheelAdapter(this, isF ? 95 : 35, isF ? 114 : 46));// CHECKSTYLE IGNORE MagicNumber FOR NEXT 1 LINE 
			}

			wheel.setCurrentItem(temp0);
			wheel2.setCurrentItem(temp1);
		}
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.posttemperaturelayout;
	}

	@Override
	public void recalcStatusText()
	{
		String txt = BCStatus.replaceTextForKid(labelText, getKid());
		txt = txt.replace("%1", getTemperatureText());

		text.setText(txt);
	}

	/**
	 * Before both wheels exist this returns an empty string, so the parameter and the status line
	 * are empty too.
	 */
	String getTemperatureText()
	{
		String s = "";
		if (wheel != null && wheel2 != null)
		{
			int currentItem = wheel.getCurrentItem();
			s = new StringBuilder().append(Integer.toString((isF ? 95 : 35) + currentItem))//CHECKSTYLE IGNORE MagicNumber FOR THIS LINE
			.append(comma).append(Integer.toString(wheel2.getCurrentItem())).append(isF ? " F" : " C").toString();
		}
		return s;
	}

	@Override
	public String getStatusParam()
	{
		return getTemperatureText();
	}
}
