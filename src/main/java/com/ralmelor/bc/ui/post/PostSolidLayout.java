/*
 * Adds a free-form quantity to the timed food entry. An edited entry's params are parsed into
 * quantity and unit, the quantity dialog sets them through quantityChanged, and getStatusParam
 * writes them back. The button label and the status text show the same quantity text.
 */
package com.ralmelor.bc.ui.post;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCTimer;

/**
 * Solid food entry, category 200, with the food timer. The quantity comes from
 * PostSolidQuantityDialog; params are "qty;unit" ("qty;" for a preset word such as "Some"), as
 * summed per unit by BCKidSummary.
 */
public class PostSolidLayout extends PostGenericWithTimerLayout
{
	String quantity;
	String unit;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		category = 200;
		MAX_DURATION = BCTimer.FOODTIMER_MAXDURATION;
		TIMER_ID = BCTimer.TIMERID_FOOD;
		super.onCreate(savedInstanceState);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.postsolidlayout;
	}

	@Override
	public void initValues()
	{
		if (statusToEdit != null && statusToEdit.params != null)
		{
			String[] p = statusToEdit.params.split(";");
			// String.split drops trailing empty parts, so 2;spoons gives quantity 2 and unit
			// spoons, while Some; gives Some and no unit.
			quantity = p.length > 0 && p[0].length() > 0 ? p[0] : null;
			unit = p.length > 1 && p[1].length() > 0 ? p[1] : null;
		}
		super.initValues();
		updateQuantityButton();
	}

	String getQuantityText()
	{
		return quantity == null ? null : quantity + (unit != null ? " " + unit : "");
	}

	void updateQuantityButton()
	{
		String q = getQuantityText();
		Button b = (Button) findViewById(R.id.ButtonQuantity);
		if (q != null)
			b.setText(q);
		else
			b.setText(R.string.Quantity);
	}

	/**
	 * From the quantity dialog: the typed quantity with its unit, or a preset word with no unit.
	 */
	public void quantityChanged(String qty, String unitOrNull)
	{
		// The quantity is trimmed and a blank one counts as none; the unit is not trimmed, and
		// only an empty one counts as none.
		quantity = qty == null || qty.trim().length() == 0 ? null : qty.trim();
		unit = unitOrNull == null || unitOrNull.length() == 0 ? null : unitOrNull;
		updateQuantityButton();
		recalcStatusText();
	}

	@Override
	public String getStatusParam()
	{
		// No quantity saves no param; otherwise this writes the same qty;unit form that initValues
		// parses.
		return quantity == null ? null : quantity + ";" + (unit == null ? "" : unit);
	}

	// The label text followed by the quantity, for example "Emma ate cereal (2 spoons)".
	@Override
	public void recalcStatusText()
	{
		super.recalcStatusText();
		// The quantity in brackets is appended to whatever text super built.
		String q = getQuantityText();
		if (q != null)
			text.setText(text.getText() + " (" + q + ")");
	}

	@Override
	public void onButtonClick(View view)
	{
		if (view.getId() == R.id.ButtonQuantity)
			new PostSolidQuantityDialog(this, quantity, unit).show();
		else
			super.onButtonClick(view);
	}
}
