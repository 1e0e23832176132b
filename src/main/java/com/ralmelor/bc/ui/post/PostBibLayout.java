/*
 * Bottle entry screen built on the timed-entry base. It adds a quantity field and an oz/ml choice,
 * and stores them with the wheel's drink type in the entry params. The entry text is rebuilt on
 * every change of quantity, unit, wheel or timer. Category and timer are set in onCreate only when
 * no subclass has set them first.
 */
package com.ralmelor.bc.ui.post;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCTimer;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;

/**
 * Bottle entry (300; 2400 "feed" entries open here too), with the drink timer. Params are
 * "qty;unit;drink type" as read by BCStatus.drinkGetQty/drinkGetUnit/drinkGetDrinkType, for
 * example "4;oz;Formula". PostCupLayout sets its own category and timer before this onCreate.
 */
public class PostBibLayout extends PostGenericWithTimerLayout
{
	EditText quantityEdit;
	RadioGroup unitRadioGroup;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Still 0 here means no subclass chose a category. An edited entry's category is copied
		// later, inside super.onCreate.
		if (category == 0)
		{
			category = 300;
			MAX_DURATION = BCTimer.DRINKTIMER_MAXDURATION;
			TIMER_ID = BCTimer.TIMERID_DRINK;
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.postbiblayout;
	}

	// Old entries code the quantity in the category (301...); they are saved back as 300.
	@Override
	public int getStatusCategory()
	{
		return BCStatus.normalizeCategory(category);
	}

	@Override
	public void initControls()
	{
		quantityEdit = (EditText) findViewById(R.id.BibQty);
		unitRadioGroup = (RadioGroup) findViewById(R.id.QtyEntryRadioGroup);
		super.initControls();
	}

	@Override
	public void initValues()
	{
		// The preferred unit applies to new entries; an edited entry shows its own stored unit.
		int unit = BCPreferences.getBibUnit();
		if (statusToEdit != null)
		{
			double qty = statusToEdit.drinkGetQty();
			// A zero or negative stored quantity leaves the field empty instead of showing 0.
			quantityEdit.setText(qty > 0 ? BCUtils.formatNumber(qty, 2) : "");
			unit = statusToEdit.drinkGetUnit();
		}
		unitRadioGroup.check(unit == BCUtils.UNIT_OZ ? R.id.oz : R.id.ml);
		super.initValues();
		// The watcher is added after the stored quantity is set, so that setText does not trigger
		// it.
		quantityEdit.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
				recalcStatusText();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
	}

	@Override
	public void initWheelIndex()
	{
		// initValues calls this only for an edited entry, so statusToEdit is not null here. The
		// drink type must equal a title exactly, unlike the prefix search in the base class.
		String type = statusToEdit.drinkGetDrinkType();
		if (wheel != null && type != null)
			for (int i = 0; i < titles.length; i++)
				if (type.equals(titles[i]))
				{
					wheel.setCurrentItem(i);
					break;
				}
	}

	String getDrinkType()
	{
		int i = wheel.getCurrentItem();
		// An out-of-range wheel index gives an empty drink type.
		return i >= 0 && i < titles.length ? titles[i] : "";
	}

	boolean isOz()
	{
		// Anything but ml counts as oz, including no selection.
		return unitRadioGroup.getCheckedRadioButtonId() != R.id.ml;
	}

	@Override
	public String getStatusParam()
	{
		// For example, "120", ml and "Milk" on the wheel give "120;ml;Milk". An empty field gives
		// ";ml;Milk".
		return quantityEdit.getText().toString().trim() + ";" + (isOz() ? "oz" : "ml") + ";" + getDrinkType();
	}

	// For example "Bottle: 4 oz Formula (10mn)".
	@Override
	public void recalcStatusText()
	{
		String qty = quantityEdit.getText().toString().trim();
		// The label comes from the stored category, so a cup screen (2700) shows its own label.
		String txt = BCStatus.getCategoryLabel(category) + ":";
		if (qty.length() > 0)
			txt += " " + qty + " " + BCUtils.getLabel(isOz() ? R.string.oz : R.string.ml);
		txt += " " + getDrinkType();
		// getDuration comes from the timer base, and a zero duration adds no brackets.
		int duration = getDuration();
		if (duration > 0)
			txt += " (" + BCDateUtils.formatDuration(duration) + ")";
		text.setText(txt);
	}

	@Override
	public void onButtonClick(View view)
	{
		switch (view.getId())
		{
			// The unit buttons only refresh the text; the unit itself is read from the radio group
			// when the entry is saved.
			case R.id.oz:
			case R.id.ml:
				recalcStatusText();
				break;
			default:
				super.onButtonClick(view);
				break;
		}
	}
}
