/*
 * Need post screen whose status text is the category 3000 label followed by the chosen wheel
 * title, and whose parameter is "1" when the no-need box is checked, otherwise "0". When editing,
 * the box starts from the saved parameter and the date button shows only while it is checked; for
 * a new post the box's layout and the date button are hidden.
 */
package com.ralmelor.bc.ui.post;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.core.BCStatus;

import java.util.Date;

public class PostNeedLayout extends PostGenericLayout
{
	private CheckBox noNeedCheckBox;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		category = 3000;
		canSaveInFuture = true;
		super.onCreate(savedInstanceState);
		noNeedCheckBox = (CheckBox) findViewById(R.id.noNeedCheckbox);
		TextView title = (TextView) findViewById(R.id.postTitle);
		title.setText(BCStatus.getCategoryLabel(3000));
		title.setVisibility(View.VISIBLE);
		initCheckBox();
		if (statusToEdit != null)
		{
			// An entry saved with "0" gets its start time reset to now.
			if ("0".equals(statusToEdit.params))
				setStartTime(new Date());
			displayDate("1".equals(statusToEdit.params));
		}
		else
			displayDate(false);
	}

	public int getLayoutId()
	{
		return R.layout.postneedlayout;
	}

	public void recalcStatusText()
	{
		text.setText(getWheelText(wheel.getCurrentItem()));
	}
	
	public String getWheelText(int i)
	{
		// Out-of-range indexes fall back to the first title.
		if (i < 0 || i >= titles.length)
			i = 0;			
		String txt = titles[i];
		return BCStatus.getCategoryLabel(3000) + ": " + txt;
		
	}
	
	@Override
	public void initWheelIndex()
	{
		// Finds the wheel entry by rebuilding each full status text and comparing it with the
		// saved text.
		if (wheel != null && this.statusToEdit.text != null)
			for (int i = 0; i < texts.length; i++)
				if (this.statusToEdit.text.compareTo(getWheelText(i)) == 0)
				{
					wheel.setCurrentItem(i);
					break;
				}
	}
	
	public void initCheckBox()
	{
		if (statusToEdit != null)
		{
			noNeedCheckBox.setChecked("1".equals(statusToEdit.params));
		}
		else
		{
			View v = findViewById(R.id.noNeedLayout);
			v.setVisibility(View.INVISIBLE);
		}
	}
	
	public void onNoNeedClic(View v)
	{
		displayDate(noNeedCheckBox.isChecked());
	}
	
	public void displayDate(boolean b)
	{
		View v = findViewById(R.id.ButtonDate);
		v.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
	}
	
	@Override
	public String getStatusParam()
	{
		return noNeedCheckBox.isChecked() ? "1" : "0";
	}
}
