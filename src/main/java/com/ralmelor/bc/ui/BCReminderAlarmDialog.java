/*
 * Shows a dialog to schedule a reminder alarm for a kid and a category, either after a delay
 * picked on hour and minute wheels ("in" mode, switcher child 0) or at a clock time on a time
 * picker ("at" mode, child 1). The static entry point opens it only when ReminderManager reports
 * reminders in use for that kid and normalized category, and showDialog loads the per-kid stored
 * defaults into the widgets. Every wheel, picker or radio change recomputes the delay and target
 * time to refresh the summary text. OK sets the alarm and saves the choices as defaults, and
 * Cancel cancels the alarm. Both notify the optional listener, close the dialog and may finish the
 * parent.
 */
package com.ralmelor.bc.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.app.ReminderManager;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.bc.utils.ImageLoaderViewHolder;
import com.ralmelor.wheel.OnWheelChangedListener;
import com.ralmelor.wheel.WheelView;

import java.util.Calendar;
import java.util.Date;

public class BCReminderAlarmDialog implements View.OnClickListener,OnWheelChangedListener,TimePicker.OnTimeChangedListener
{
	BCKid kid;
	int category;
	/**
	 * Null when no start date was given. In that case the from-start radio group stays hidden and
	 * fromStartRadio stays null.
	 */
	Calendar dateStart;
	
	public static boolean showReminderAlarmDialogIfNeeded(Activity parentActivity,BCKid kid,int category,Date dateStart, DialogInterface.OnClickListener dialogListener, boolean finishParentOnClose)
	{
		boolean bVisible=false;
		if(kid!=null && ReminderManager.useReminderAlarm(kid.kidId,BCStatus.normalizeCategory(category)))
		{
			BCReminderAlarmDialog dlg=new BCReminderAlarmDialog(kid,category,dateStart);
			dlg.listener=dialogListener;
			// The parent falls back to the main activity, then to whichever BCActivity is
			// currently resumed.
			if(parentActivity==null)
				parentActivity=HomeActivity.gMainActivity;
			if(parentActivity==null)
				parentActivity=BCActivity.topMostActivity;
			dlg.showDialog(parentActivity,finishParentOnClose);
			bVisible=true;
		}
		
		return bVisible;
	}
	
	
	BCReminderAlarmDialog(BCKid akid,int acategory,Date adateStart)
	{
		// Normalized once here, so every ReminderManager call below uses the same key.
		category=BCStatus.normalizeCategory(acategory);

		if(adateStart!=null)
		{
			dateStart=Calendar.getInstance();
			dateStart.setTime(adateStart);
		}
		
		kid=akid;
	}
	
	Dialog dialog;
	DialogInterface.OnClickListener listener;
	Activity parentActivity;
	ViewSwitcher viewSwitcher;
	WheelView wheelh;
	WheelView wheelm;
	TimePicker timePicker;
	TextView  textTime;
	RadioButton fromStartRadio;
	CheckBox checkNonStopSound;
	boolean finishParentOnClose;
	
	void showDialog(Activity parentActivity,boolean bFinishParentOnClose)
	{
		this.parentActivity=parentActivity;
		finishParentOnClose=bFinishParentOnClose;

		dialog=new Dialog(parentActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    	// The theme is switched only around inflation, so the dialog layout picks up the app style
    	// and the parent activity returns to its own theme.
    	parentActivity.setTheme(R.style.BabyConnectApp);
		
		LayoutInflater inflater = (LayoutInflater)parentActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    View view = inflater.inflate(R.layout.dialog_reminder,null);
		dialog.setContentView(view);

    	parentActivity.setTheme(R.style.BabyConnect);

		String text=BCUtils.getLabel(R.string.ReminderAlarmText);
		text=text.replace("%CATEGORY%", BCStatus.getReminderTextForKey(category, true));	
		((TextView)view.findViewById(R.id.textTitle)).setText(text);

		viewSwitcher=(ViewSwitcher)view.findViewById(R.id.ReminderVS);
		int useDefaultInAt=ReminderManager.useDefaultInAt(kid.kidId,category);
		// 0 shows the wheels and checks reminderIn, 1 shows the picker and checks reminderAt.
		viewSwitcher.setDisplayedChild(useDefaultInAt);
		((RadioButton)view.findViewById(useDefaultInAt==0?R.id.reminderIn:R.id.reminderAt)).setChecked(true);
		
		if(dateStart!=null)
		{
			view.findViewById(R.id.reminderFromRadioGroup).setVisibility(View.VISIBLE);
			view.findViewById(R.id.reminderFromNow).setOnClickListener(this);
			fromStartRadio=(RadioButton)view.findViewById(R.id.reminderFromStart);
			fromStartRadio.setOnClickListener(this);
			// 0 checks "from start", any other value "from now".
			int useFromNow=ReminderManager.useFromNow(kid.kidId, category);
			((RadioButton)view.findViewById(useFromNow==0?R.id.reminderFromStart:R.id.reminderFromNow)).setChecked(true);
		}
		
		view.findViewById(R.id.reminderIn).setOnClickListener(this);
		view.findViewById(R.id.reminderAt).setOnClickListener(this);
		view.findViewById(R.id.OkButton).setOnClickListener(this);
		view.findViewById(R.id.CancelButton).setOnClickListener(this);
		
		wheelh=(WheelView)view.findViewById(R.id.wheelh);
		wheelm=(WheelView)view.findViewById(R.id.wheelmn);
		timePicker=(TimePicker)view.findViewById(R.id.TimePicker);
		textTime=(TextView)view.findViewById(R.id.textTime);

		wheelh.addChangingListener(this);
		wheelm.addChangingListener(this);
		timePicker.setOnTimeChangedListener(this);
		
		int defaultValue=ReminderManager.defaultValue(kid.kidId,category);
		
		int maxDuration=86400;
		BCUtils.initDurationWheels(wheelh,wheelm, defaultValue, maxDuration,parentActivity);
		
		// in "at" mode, preset the time picker to now+default delay
		if(useDefaultInAt!=0)
		{
			Calendar defaultAt=Calendar.getInstance();
			// The default is in minutes. For example, 90 at 14:00 presets the picker to 15:30.
			defaultAt.add(Calendar.MINUTE, defaultValue);
			timePicker.setCurrentHour(defaultAt.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(defaultAt.get(Calendar.MINUTE));
		}
		
		ImageView child_image = (ImageView)dialog.findViewById(R.id.childImage);
		String urlPhoto=kid.getPhotoUrl(true);
		if(urlPhoto==null)
			child_image.setVisibility(View.GONE);
		else
		{
			child_image.setVisibility(View.VISIBLE);
			BCApplication.getImageLoader().DisplayImage(urlPhoto, new ImageLoaderViewHolder(child_image));
		}
		
		// Must run after the wheels, picker and textTime are found, because it reads and writes
		// them.
		onTimeChanged();
		
		String nonStopText=BCUtils.getLabel(R.string.ReminderNonStopSound);
		// The checkbox appears only for a non-empty label not starting with "***". Otherwise
		// checkNonStopSound stays null, which the OK path and saveDefaultsBeforeClose test for.
		if(nonStopText!=null && nonStopText.length()>0 && !nonStopText.startsWith("***"))
		{
			checkNonStopSound=(CheckBox)view.findViewById(R.id.reminderNonStop);
			checkNonStopSound.setVisibility(View.VISIBLE);
			checkNonStopSound.setChecked(ReminderManager.nonStopSound(kid.kidId, category));
		}
		
		dialog.show();
	}
	
	int getNextReminderSelectedIn()
	{
		// get the duration
		int duration;
		// In mode, the wheels give hours*60+minutes. With "from start", the minutes already
		// elapsed since dateStart are subtracted, with 1 as the minimum. For example, 2h30 is 150;
		// started 40 minutes ago gives 110, and started 200 minutes ago gives -50, which becomes
		// 1.
		if(viewSwitcher.getDisplayedChild()==0)
		{
			duration=wheelh.getCurrentItem()*60+wheelm.getCurrentItem();
			if(fromStartRadio!=null && fromStartRadio.isChecked() && dateStart!=null)
			{
				Calendar now=Calendar.getInstance();
				long timeNow=now.getTime().getTime();
				int alreadyOccuredInMn=(int)((timeNow-dateStart.getTime().getTime())/(60*1000));
				duration=duration-alreadyOccuredInMn;
				if(duration<1)
					duration=1;
			}
		}
		else
		{
			// At mode, the minutes until the picked time are used. Anything outside 1..1440
			// becomes 1440. For example, picking the current minute gives under one minute, which
			// is 0, so the reminder falls a day later.
			Calendar scheduledAt=getNextReminderSelectedAt();
			Calendar now=Calendar.getInstance();
			long durationMn=(scheduledAt.getTime().getTime()-now.getTime().getTime())/(60*1000);
			if(durationMn>0 && durationMn<=24*60)
				duration=(int)durationMn;
			else
				duration=24*60;
		}
		
		return duration;
	}
	
	/**
	 * This method and getNextReminderSelectedIn call each other only in opposite branches. In mode
	 * reads the wheels here, and at mode reads the picker there, so the calls never loop.
	 */
	Calendar getNextReminderSelectedAt()
	{
		Calendar at=Calendar.getInstance();
		if(viewSwitcher.getDisplayedChild()==0)
		{
			int duration=getNextReminderSelectedIn();
			at.add(Calendar.MINUTE,duration);
		}
		else
		{
			int h=timePicker.getCurrentHour();
			int mn=timePicker.getCurrentMinute();
			Calendar chosenAt=Calendar.getInstance();
			chosenAt.set(Calendar.HOUR_OF_DAY,h);
			chosenAt.set(Calendar.MINUTE,mn);
			// if date is before now, assume that it is tomorrow
			if(chosenAt.before(at))
				chosenAt.add(Calendar.DAY_OF_MONTH,1);
			at=chosenAt;
		}
		return at;
	}
	
	void onTimeChanged()
	{
		long duration=getNextReminderSelectedIn();
		// get the date
		Calendar at=getNextReminderSelectedAt();

		String text=BCUtils.getLabel(R.string.ReminderAlarmsInAt);
		text=text.replace("%DURATION%",BCDateUtils.formatDuration(duration, false))
        .replace("%TIME%", BCDateUtils.formatTime(at.getTime()));
		textTime.setText(Html.fromHtml(text));
	}
	
	public void saveDefaultsBeforeClose()
    {
		// save the options
		ReminderManager.setUseDefaultInAt(kid.kidId, viewSwitcher.getDisplayedChild(), category);
		// The delay in minutes is stored even in at mode. For example, a time 45 minutes ahead
		// saves 45 as the next default.
		ReminderManager.setDefaultValue(kid.kidId, getNextReminderSelectedIn(), category);
		if(fromStartRadio!=null)
			ReminderManager.setUseFromNow(kid.kidId, fromStartRadio.isChecked()?1:0, category);
		if(checkNonStopSound!=null)
			ReminderManager.setNonStopSound(kid.kidId, checkNonStopSound.isChecked(), category);
    }	
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.CancelButton:
			// Cancel also removes any alarm already set for this kid and category.
			ReminderManager.cancelAlarm(parentActivity,kid.kidId, category,false);			
			if(listener!=null)
	            listener.onClick(dialog,DialogInterface.BUTTON_NEGATIVE);
			dialog.cancel();
            if(finishParentOnClose && parentActivity!=null)
                parentActivity.finish();

			break;
		case R.id.OkButton:
			{
				Calendar alarmTime=getNextReminderSelectedAt();	
				ReminderManager.setAlarm(parentActivity, alarmTime, kid, category, checkNonStopSound!=null && checkNonStopSound.isChecked(), false,0);
			}
			
			// Defaults are saved only on OK, so Cancel leaves the stored choices unchanged.
			saveDefaultsBeforeClose();
			
			if(listener!=null)
	            listener.onClick(dialog,DialogInterface.BUTTON_POSITIVE);
			dialog.cancel();
			
            if(finishParentOnClose && parentActivity!=null)
            	parentActivity.finish();
            
			break;		
		case R.id.reminderIn:
			onCheckedChanged(0);
			break;
		case R.id.reminderFromNow:
		case R.id.reminderFromStart:
			onTimeChanged();
			break;
		case R.id.reminderAt:
			onCheckedChanged(1);
			break;
		}
		
	}
	
	public void onCheckedChanged(int checkedId)
	{
		// The duration is read before the switcher changes, so it comes from the mode being left.
		// Switching to at sets the picker to now plus that delay. Switching to in, with "from
		// start", adds back the elapsed minutes so the wheels show the total from start. For
		// example, 30 minutes ahead after 20 elapsed sets the wheels to 50.
		int duration=getNextReminderSelectedIn();
 		if(checkedId!=0)
		{
			// set the picker time to now+delay
			Calendar defaultAt=Calendar.getInstance();
			defaultAt.add(Calendar.MINUTE, duration);
			timePicker.setCurrentHour(defaultAt.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(defaultAt.get(Calendar.MINUTE));
		}
		else
		{
			if(fromStartRadio!=null && fromStartRadio.isChecked() && dateStart!=null)
			{
				Calendar now=Calendar.getInstance();
				long timeNow=now.getTime().getTime();
				int alreadyOccuredInMn=(int)((timeNow-dateStart.getTime().getTime())/(60*1000));
				if(duration+alreadyOccuredInMn<1)
					duration=1;
				else
					duration=duration+alreadyOccuredInMn;
			}
			// Splits minutes into the two wheels. For example, 125 gives 2 hours and 5 minutes.
			wheelh.setCurrentItem(duration/60);
			wheelm.setCurrentItem(duration%60);
		}
      
		viewSwitcher.setDisplayedChild(checkedId);
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// Any wheel movement refreshes the summary text.
		onTimeChanged();
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// A picker change refreshes the summary text the same way.
		onTimeChanged();
	}
}
