/*
 * Edits a head-size measurement with three wheels holding the whole number, tenths and hundredths,
 * in inches or centimetres. Values pass between steps in centimetres: getHeadSizeInCm reads the
 * wheels, selectPickersForLength sets them, and getStatusParam saves centimetres with two
 * decimals. initValues takes the unit from the HeadSizeUnit preference and starts the wheels from
 * the edited status or a GrowthPercentiles estimate for the active kid. Switching units rebuilds
 * the wheels and carries the value over, and recalcStatusText shows the value in targetUnit with a
 * growth percentile.
 */
package com.ralmelor.bc.ui.post;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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

public class PostHeadSizeLayout extends PostGenericLayout {

	WheelView wheel0, wheel1, wheel2;
	RadioGroup unitRadioGroup;
	/**
	 * Unit the wheels currently hold, 0 inches and 1 cm; during a unit switch it lags
	 * getSelectedUnit until onClick updates it.
	 */
	int targetUnit;
	/**
	 * Built once with the kid's name and reused; %1 marks where the value goes.
	 */
	String labelText;
	TextView percentileTextView;

	public void onCreate(Bundle savedInstanceState) {
		// The same category 1900 keys the percentile lookup in recalcStatusText.
		this.category = 1900;
		this.canSaveInFuture = true;
		super.onCreate(savedInstanceState);

		if (isLandscapeOrientation) {
			RadioGroup rg = (RadioGroup) this.findViewById(R.id.UnitRadioGroup);
			rg.setOrientation(LinearLayout.HORIZONTAL);
		}
	}

	@Override
	void onDateChanged(Button button, Date newDateTime) {
		super.onDateChanged(button, newDateTime);
		recalcStatusText();
	}

	@Override
	public List<BCKid> canSelectMultipleKid() {
		return null;
	}

	@Override
	public void initControls() {
		unitRadioGroup = (RadioGroup) findViewById(R.id.UnitRadioGroup);
		percentileTextView = (TextView) this.findViewById(R.id.percentile);
		super.initControls();
	}

	@Override
	public void initValues() {
		super.initValues();
		// "0" checks the inch button and any other number checks cm.
		targetUnit = Integer.valueOf(BCPreferences.getStringSettings("HeadSizeUnit", "0"));
		unitRadioGroup.check(targetUnit == 0 ? R.id.inch : R.id.cm);

		initWheels();

		if (statusToEdit != null) { // set wheels from statusToEdit
			// Edited status params carry the size in cm.
			double len = BCUtils.extractDouble(statusToEdit.params);
			selectPickersForLength(len);
		} else {
			// set wheels from growth percentile
			BCKid kid = BCKid.getActiveKid();
			if (kid != null) {
				// New entries start from GrowthPercentiles.getHeadSize for today, with 0.5 as its
				// last argument.
				double len = GrowthPercentiles.getHeadSize(
						new Date(),
						kid,
						kid.isBoy,
						.5
				);
				selectPickersForLength(len);
			}
		}

		// Listeners are added after the wheels are positioned, so the initial placement is not
		// reported as a change.
		wheel0.addChangingListener(this);
		wheel1.addChangingListener(this);
		wheel2.addChangingListener(this);
	}

	@Override
	public int getLayoutId() {
		return R.layout.postheadsizelayout;
	}

	public void onClick(View aview) {
		int vid = aview.getId();
		switch (vid) {
			case R.id.wheelheadsize0 :
			case R.id.wheelheadsize1 :
			case R.id.wheelheadsize2 :
				recalcStatusText();
				break;

			case R.id.inch :
			case R.id.cm :
				// The value is read with the old unit before targetUnit moves on, because the
				// wheels still hold the old unit until initWheels rebuilds them.
				double val = getHeadSizeInCm(targetUnit);
				targetUnit = getSelectedUnit();
				initWheels();
				selectPickersForLength(val);
				break;

			default :
				super.onButtonClick(aview);
		}
	}

	public int getSelectedUnit() {
		return unitRadioGroup.getCheckedRadioButtonId() == R.id.inch ? 0 : 1;
	}

	@Override
	public void recalcStatusText() {
		BCKid kid = getKid();
		if (labelText == null) {
			labelText = BCStatus.replaceTextForKid(BCUtils.getLabel(R.string.headStatus), kid);
		}
		// Wheels are read in the checked unit and shown in targetUnit; the two match outside a
		// unit switch.
		double val = this.getHeadSizeInCm(getSelectedUnit());
		String txtValue = getHeadSizeFromCm(val, targetUnit, true);
		text.setText(labelText.replace("%1", txtValue));

		// display percentile value
		int percentile = GrowthPercentiles.getPercentileForCategory(
				1900,
				dateActivity,
				kid,
				kid.isBoy,
				val
		);
		// Without a percentile text the line is cleared.
		String spercentile = BCUtils.getPercentileText(percentile);
		if (spercentile != null) {
			percentileTextView.setText(BCUtils.getLabel(R.string.percentileText).replace("%1", spercentile));
		} else {
			percentileTextView.setText("");
		}
	}

	@Override
	public String getStatusParam() {
		double value = this.getHeadSizeInCm(getSelectedUnit());
		return new DecimalFormat("0.00").format(value);
	}

	/**
	 * Joins the wheels as the text t0.t1t2: items 17, 5 and 0 give 17.50, which in inches becomes
	 * 44.45 cm.
	 */
	double getHeadSizeInCm(int sourceUnit) {
		double returnVal = 0.; // returns 0 when the wheel values cannot be parsed
		try {
			int t0 = wheel0.getCurrentItem();
			int t1 = wheel1.getCurrentItem();
			int t2 = wheel2.getCurrentItem();
			returnVal = Double.valueOf(String.valueOf(t0) + "." + String.valueOf(t1) + String.valueOf(t2));
			if (sourceUnit == 0) {
				returnVal *= 2.54;
			}
		} catch (NumberFormatException e) {
		}
		return returnVal;
	}
	
	/**
	 * Converts a cm value to the target unit with two decimals, optionally followed by the unit
	 * label.
	 */
	public static String getHeadSizeFromCm(double value, int targetUnit, boolean withUnit) {
		String s;
		if (targetUnit == 0) { // inches
			String svalue = BCUtils.formatNumber(value / 2.54, 2);
			s = withUnit ? svalue + " " + BCUtils.getLabel(R.string.in) : svalue;
		} else {              // cm
			String svalue = BCUtils.formatNumber(value, 2);
			s = withUnit ? svalue + " " + BCUtils.getLabel(R.string.cm) : svalue;
		}
		return s;
	}

	private void initWheels() {
		wheel0 = (WheelView) findViewById(R.id.wheelheadsize0);
		wheel1 = (WheelView) findViewById(R.id.wheelheadsize1);
		wheel2 = (WheelView) findViewById(R.id.wheelheadsize2);

		// The first wheel's range depends on the unit, 79 for inches and 199 for cm; the two digit
		// wheels use 9 with a suffix so the three read as one number.
		switch (this.getSelectedUnit()) {

			case 0 : // inches
				NumericWheelAdapter w0 = new NumericWheelAdapter(this, 79);
				wheel0.setViewAdapter(w0);

				NumericWheelAdapter w1 = new NumericWheelAdapter(this, 9, ".%1$d");
				wheel1.setViewAdapter(w1);

				NumericWheelAdapter w2 = new NumericWheelAdapter(this, 9, "%1$d " + BCUtils.getLabel(R.string.in));
				wheel2.setViewAdapter(w2);
				break;

			default : // cm
				w0 = new NumericWheelAdapter(this, 199);
				wheel0.setViewAdapter(w0);

				w1 = new NumericWheelAdapter(this, 9, ".%1$d");
				wheel1.setViewAdapter(w1);

				w2 = new NumericWheelAdapter(this, 9, "%1$d " + BCUtils.getLabel(R.string.cm));
				wheel2.setViewAdapter(w2);
				break;
		}
	}

	/**
	 * Splits a cm value into the three wheel positions, so 42.5 cm shown in cm gives 42, 5 and 0;
	 * for inches the whole part is truncated while the two digits are rounded.
	 */
	private void selectPickersForLength(double temp) {
		int t0, t1, t2;
		switch (this.getSelectedUnit()) {

			case 0 : // inches
				t0 = (int) (temp / 2.54);
				t1 = (int) Math.round(temp * 10 / 2.54) % 10;
				t2 = (int) Math.round(temp * 100 / 2.54) % 10;
				break;

			default : // cm
				t0 = (int) temp;
				t1 = (int) (temp * 10) % 10;
				t2 = (int) (temp * 100) % 10;
				break;
		}
		wheel0.setCurrentItem(t0);
		wheel1.setCurrentItem(t1);
		wheel2.setCurrentItem(t2);
	}

}
