/*
 * Records a vaccine chosen on a single wheel, with dates in the future allowed. The wheel's
 * current item indexes both the description shown under it (texts) and the status line (titles).
 * The description is refreshed on every wheel change.
 */
package com.ralmelor.bc.ui.post;

import android.os.Bundle;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.wheel.WheelView;

public class PostVaccineLayout extends PostGenericLayout
{

	TextView tv;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		category = 1600;
		canSaveInFuture = true;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public int getLayoutId()
	{
		return R.layout.postvaccinelayout;
	}
	
	@Override
	public void initControls()
	{
		tv = (TextView) findViewById(R.id.VaccineDesc);
		// CHECKSTYLE IGNORE MagicNumber FOR NEXT 1 LINE
		tv.setMinLines(isLandscapeOrientation ? 2 : 3);
		super.initControls();
	}

	@Override
	public void initValues()
	{
		super.initValues();
		
		tv.setText(texts[wheel.getCurrentItem()]);
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue)
	{
		super.onChanged(wheel, oldValue, newValue);

		tv.setText(texts[wheel.getCurrentItem()]);
	}
	
	@Override
	public void recalcStatusText()
	{
		int index = wheel.getCurrentItem();
		// An out-of-range item falls back to the first title.
		index = index < 0 || index >= titles.length ? 0 : index;
		text.setText(titles[index]);
	}

}
