/*
 * Shows a dialog with hour and minute wheels where the user sets an alarm-timer duration for a
 * PostGenericWithTimerLayout. show() builds the view, routes every button to this object's
 * onClick, fills the wheels from the starting duration and then opens the Dialog. The ±5, ±15 and
 * ±30 buttons shift the wheels through BCUtils. OK and Cancel both dismiss the dialog, but only OK
 * sends the wheel duration back to the owner through onAlarmTimerChanged. show() must run before
 * any other method, because it is what sets the wheel, view and dialog fields.
 */
package com.ralmelor.bc.ui.post;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ralmelor.bc.R;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.wheel.WheelView;

public class AlarmTimerDialog implements View.OnClickListener {

	PostGenericWithTimerLayout owner;
	WheelView wheelHours;
	WheelView wheelMinutes;
	LinearLayout dialogView;
	int duration;
	Dialog dialog;
	
	/**
	 * Only stores the owner and the starting duration; no view is built until show().
	 */
	public AlarmTimerDialog(PostGenericWithTimerLayout pOwner, int pDuration) {
		owner = pOwner;
		duration = pDuration;
	}

	public void show()
	{
		// The owner serves as the Context for the inflater, the wheel setup and the Dialog.
		LayoutInflater factory = (LayoutInflater)owner.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
		dialogView = (LinearLayout) factory.inflate(R.layout.dialog_alarmtimer, null);
		
		wheelHours = (WheelView)dialogView.findViewById(R.id.wheelh);
		wheelMinutes = (WheelView)dialogView.findViewById(R.id.wheelmn);

		dialogView.findViewById(R.id.buttonLess30).setOnClickListener(this);
		dialogView.findViewById(R.id.buttonLess15).setOnClickListener(this);
		dialogView.findViewById(R.id.buttonLess5).setOnClickListener(this);
		dialogView.findViewById(R.id.buttonMore30).setOnClickListener(this);
		dialogView.findViewById(R.id.buttonMore15).setOnClickListener(this);
		dialogView.findViewById(R.id.buttonMore5).setOnClickListener(this);

		dialogView.findViewById(R.id.OkButton).setOnClickListener(this);
		dialogView.findViewById(R.id.CancelButton).setOnClickListener(this);

		initWheels();

		dialog = new Dialog(owner);
		dialog.setContentView(dialogView);
		dialog.setTitle(R.string.AlarmTimer);
		dialog.show();
	}

	public void close(boolean ok)
	{
		// The dialog is dismissed on both paths, so Cancel throws away any wheel changes.
		dialog.dismiss();
		if (ok) {
			owner.onAlarmTimerChanged(BCUtils.getDurationWheel(wheelHours, wheelMinutes));
		}
	}

	public void initWheels()
	{
		// The wheels start at the duration given to the constructor, and 24*60*60 (86400) is
		// passed along with it.
		BCUtils.initDurationWheels(wheelHours, wheelMinutes, duration, 24*60*60, owner);
	}
	
	public void onButtonMoreLess(View v)
	{
		// Each button id maps to a signed number of minutes; for example buttonLess15 gives -15
		// and buttonMore30 gives +30. An id with no case leaves 0.
		int minutesToAdd = 0;
		switch (v.getId()) {
		case R.id.buttonLess15:
			minutesToAdd = -15;
			break;
		case R.id.buttonLess30:
			minutesToAdd = -30;
			break;
		case R.id.buttonLess5:
			minutesToAdd = -5;
			break;
		case R.id.buttonMore15:
			minutesToAdd = +15;
			break;
		case R.id.buttonMore30:
			minutesToAdd = +30;
			break;
		case R.id.buttonMore5:
			minutesToAdd = +5;
			break;
		}
		
		BCUtils.changeDurationWheels(wheelHours, wheelMinutes, minutesToAdd);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.CancelButton:
			close(false);
			break;
		case R.id.OkButton:
			close(true);
			break;
		
		case R.id.buttonLess15:
		case R.id.buttonLess30:
		case R.id.buttonLess5:
		case R.id.buttonMore15:
		case R.id.buttonMore30:
		case R.id.buttonMore5:
			onButtonMoreLess(v);
			break;
		}
	}
}
