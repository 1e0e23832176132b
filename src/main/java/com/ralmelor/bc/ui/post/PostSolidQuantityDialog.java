/*
 * Shows a dialog for entering a solid-food quantity and unit, and returns both to the owning
 * PostSolidLayout through quantityChanged. show must run first, because it creates the dialog,
 * text box and spinner that the other methods use. The unit comes from the caller or the saved
 * "SolidFoodUnit" preference, and it is written back to that preference when the user confirms.
 * The spinner's last entry works as an add-value item that asks for a new unit and rebuilds the
 * list.
 */
package com.ralmelor.bc.ui.post;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.utils.BCUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class PostSolidQuantityDialog
	implements AdapterView.OnItemSelectedListener, View.OnClickListener
{


	PostSolidLayout owner;

	String quantityTxt;
	String unitTxt;

	Dialog dialog;
	Spinner spinnerUnit;
	EditText input;
	LinearLayout dialogView;

	public PostSolidQuantityDialog(PostSolidLayout activity, String qty, String unit)
	{
		owner = activity;

		quantityTxt = qty;
		// A null unit falls back to the last unit that close saved, but an empty string is kept as
		// given.
		unitTxt = (unit == null) ? BCPreferences.getStringSettings("SolidFoodUnit", null) : unit;
	}

	public void show()
	{
		LayoutInflater li = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogView = (LinearLayout) li.inflate(R.layout.dialog_solidquantity, null);
		spinnerUnit = (Spinner) dialogView.findViewById(R.id.quantityUnit);
		input = (EditText) dialogView.findViewById(R.id.edit);

		dialog = new Dialog(owner);
		dialog.setContentView(dialogView);

		// listeners
		dialogView.findViewById(R.id.OkButton).setOnClickListener(this);
		dialogView.findViewById(R.id.CancelButton).setOnClickListener(this);
		dialogView.findViewById(R.id.ButtonSome).setOnClickListener(this);
		dialogView.findViewById(R.id.ButtonLittle).setOnClickListener(this);
		dialogView.findViewById(R.id.ButtonMost).setOnClickListener(this);
		dialogView.findViewById(R.id.ButtonAll).setOnClickListener(this);


		dialog.setTitle(R.string.QuantityHint);
		// The box is prefilled only when a non-empty unit comes with the quantity, so a quantity
		// without a unit (such as the preset buttons produce) leaves it empty.
		if (quantityTxt != null && unitTxt != null && unitTxt.length() > 0)
		{
			input.setText(quantityTxt);
		}
		initSpinnerUnit();

		dialog.show();

	}

	public void close(boolean ok)
	{
		dialog.dismiss();

		if (ok)
		{
			// After a preset button, unitTxt is null here, so both the callback and the preference
			// setter receive null.
			owner.quantityChanged(quantityTxt, unitTxt);

			BCPreferences.setStringSettings("SolidFoodUnit", unitTxt);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.OkButton:
				Editable svalue = input.getText();
				quantityTxt = svalue.toString();

				close(true);
				break;

			case R.id.CancelButton:
				close(false);
				break;

				
			case R.id.ButtonAll:
			case R.id.ButtonLittle:
			case R.id.ButtonMost:
			case R.id.ButtonSome:
				// Preset buttons use their own visible label as the quantity and drop the unit.
				Button qtybtn = (Button) v;
				
				quantityTxt = qtybtn.getText().toString();
				unitTxt = null;
				
				close(true);
				break;
		}
	}

	public void initSpinnerUnit()
	{
		ArrayList<CharSequence> lst = new ArrayList<CharSequence>(Arrays.asList(BCApplication.getContext().getResources().getTextArray(R.array.solidQuantityUnits)));
		// A new adapter is built from the resource array on every call, so the current unitTxt is
		// the only custom entry that survives a rebuild.
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(dialog.getContext(), android.R.layout.simple_spinner_item, lst);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinnerUnit.setAdapter(adapter);
		
		spinnerUnit.setOnItemSelectedListener(null);

		int unitIndex = -1;
		if (unitTxt != null && unitTxt.length() > 0)
		{
			// The search stops before the last entry, which onItemSelected treats as the add-value
			// item. An unknown unit is inserted just before it, so with four entries the unit goes
			// to index 3 and the add item moves to 4.
			for (int i = 0; i < adapter.getCount() - 1; i++)
			{
				if (unitTxt.equals(adapter.getItem(i)))
				{
					unitIndex = i;
					break;
				}
			}
			if (unitIndex == -1)
			{
				unitIndex = adapter.getCount() - 1;
				adapter.insert(unitTxt, unitIndex);
			}
		}
		else
		{
			// With no unit, the first entry is selected and nothing is added.
			unitIndex = 0;
		}
		spinnerUnit.setSelection(unitIndex);
		
		spinnerUnit.setOnItemSelectedListener(this);
	}

	// DropDownList
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Picking the last entry opens a text prompt instead of setting the unit. An empty answer
		// changes nothing and leaves the spinner on that entry.
		if (position == spinnerUnit.getCount() - 1)
		{
			// add value
			BCUtils.showInputAlert(owner, null, null, BCUtils.getLabel(R.string.quantityUnit), new BCUtils.InputAlertListener()
			{

				@Override
				public void onOkPressed(String text)
				{
					if (text != null && text.length() > 0)
					{
						unitTxt = text;
						initSpinnerUnit();
					}
				}

				@Override
				public void onCancelPressed()
				{
					// revert
					unitTxt = PostSolidQuantityDialog.this.spinnerUnit.getAdapter().getItem(0).toString();
					initSpinnerUnit();
				}
			});
		}
		else
		{
			Object tmp = parent.getItemAtPosition(position);
			this.unitTxt = (tmp != null) ? tmp.toString() : null;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
}
