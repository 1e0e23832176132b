/*
 * Records sleep on top of the shared timer screen. When the save-start preference is on, starting
 * the timer also posts a start-sleeping entry (category 501) with no end time and then closes the
 * screen. isTimerAlreadyStartedOnLaunch tells a timer started on this screen from one that was
 * already running when it opened. In the second case, stop and save fall back to the normal save.
 * Editing a 501 entry hides the save, customize and wheel controls.
 */
package com.ralmelor.bc.ui.post;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.app.BCTimer;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.ui.BCReminderAlarmDialog;
import com.ralmelor.bc.utils.BCUtils;

import java.util.Date;
import java.util.logging.Level;

public class PostSleepLayout extends PostGenericWithTimerLayout {
	
	boolean isTimerAlreadyStartedOnLaunch;
	
	public void onCreate(Bundle savedInstanceState) {
	    startTimerTextId = R.string.StartSleepingButtonTitle;
	    MAX_DURATION = BCTimer.SLEEPTIMER_MAXDURATION;
	    TIMER_ID = BCTimer.TIMERID_SLEEP;
	    category = 500;
	    super.onCreate(savedInstanceState);
	}
	
	public  void initControls() {
		super.initControls();
		BCTimer tmpTimer = getTimer();
		isTimerAlreadyStartedOnLaunch = tmpTimer!=null && tmpTimer.isStartedOrPaused();
		// Opening with a running timer and nothing to edit goes straight to the timer view.
		if (statusToEdit==null && isTimerAlreadyStartedOnLaunch) isTimerView = true;
		
		if (statusToEdit!=null && statusToEdit.category == 501)
		{
			//Do not show the customize/save button
			findViewById(R.id.buttonCustomize).setVisibility(View.GONE);
			findViewById(R.id.ButtonSave).setVisibility(View.INVISIBLE);
			
			//hide the wheel
			wheel.setVisibility(View.GONE);
			wheel = null;
		}
		
		// if the alarm feature is available, show the alarm text
		if(BCPreferences.isAlarmFeatureAvailable())
		{
			checkAlarm = true;
			TextView alarm = (TextView)findViewById(R.id.alarmText);
			alarm.setText(BCUtils.getLabel(R.string.SleepCheck));
		}
		
	}
	
	@Override	
	public  void recalcStatusText() {
		// Shows the start-sleeping text when the entry is a 501 start entry, or when saving would
		// post one: timer view, timer started here, end time untouched, and the save-start
		// preference on.
		if (category==501 || (isTimerView && !isTimerAlreadyStartedOnLaunch && !endTimeChanged && BCPreferences.isSaveStartSleeping())) {
			text.setText(BCStatus.replaceTextForKid(BCUtils.getLabel(R.string.StatusStartSleeping), getKid()));
		}
		else
			super.recalcStatusText();
	}
	
	public void showHideTimerButtons() {
		super.showHideTimerButtons();
	    if (isTimerView) {
	    	BCTimer tmpTimer=getTimer();
	    	boolean timerIsOn = tmpTimer.isStartedOrPaused();
	    	((Button)findViewById(R.id.ButtonStopSave)).setText(timerIsOn && !isTimerAlreadyStartedOnLaunch && !endTimeChanged && BCPreferences.isSaveStartSleeping() ? R.string.SaveStart : R.string.StopSave);
	    }	    
	}
	
	 // Overrides	    
	public void onBackPressed() {
		BCTimer tmpTimer = getTimer();
		// Closes without asking unless a save-start entry could still be posted for a timer that
		// was started on this screen and is still running.
		if (!BCPreferences.isSaveStartSleeping() || !isTimerView || isTimerAlreadyStartedOnLaunch || tmpTimer==null || !tmpTimer.isStartedOrPaused()) {
			  finish();
	     } else {
	          BCUtils.showYesNoAlert(this, BCUtils.getLabel(R.string.ConfirmSaveStartSleep), BCUtils.getLabel(R.string.Confirm), new DialogInterface.OnClickListener() {
	        	    public void onClick(DialogInterface dialog, int which) {
	        	        // Yes posts the start entry. No closes without saving it.
	        	        if (which == DialogInterface.BUTTON_POSITIVE) saveStartSleeping(dateActivity);
	        	        else finish();
	        	    }
	        	}, R.string.YesSaveStartSleep, R.string.No);
	     }
	}

	public boolean saveStartSleeping(Date date) {
		BCTimer tmpTimer = getTimer();

		// A null date means the sleep starts now.
		tmpTimer.startDate = date!=null ? date : new Date();
		updateButtonStartTime(tmpTimer.startDate);
		saveTimer(false);
		startAlarm();// as long as the timer starts, start the alarm
     	if (BCPreferences.isSaveStartSleeping()) { // Save Start
    	    category = 501;
    		recalcStatusText();
         	BCKid kid = getKid();
    		BCStatus newStatus = getStatusForSave(kid);
     		newStatus.endTime = null;
     		newStatus.duration = 0;     		
      	    if (newStatus!=null && kid!=null) {
      	    	// The start entry has no end time and zero duration, as set just above.
      	    	kid.getLocalInfo().addEntryToSend(newStatus, oldStatusEndDate, oldStatusStartDate, true);	
      			if (BCReminderAlarmDialog.showReminderAlarmDialogIfNeeded(this, kid, category, null, null, true)) 
            		return false;
      			finish();
      			return true;
      	    }
   	   	} else { // Start Only	    
    	    category = 500;
    		recalcStatusText();
      		showHideTimerButtons();
   	   	}
	    // Reached in start-only mode, or when no kid is available. Sync runs and false signals
	    // that the screen stays open.
	    BCSynchronizer.getSynchronizer().synchronize();
  	    return false;
	}
	
	public void onButtonClick(android.view.View view) {
		BCUtils.log(Level.INFO, "PostSleepLayout:onClick " + view.getId());
		switch (view.getId()) {
		case R.id.ButtonStartTimer:
			// The button is disabled so a second tap cannot start a second save. It is enabled
			// again only when the screen stays open.
			view.setEnabled(false);
			if (!saveStartSleeping(timePickerChanged ? dateActivity : null)) {
				view.setEnabled(true);
			}
			break;
		case R.id.ButtonStopSave:
			stopAlarm();
			if (!isTimerAlreadyStartedOnLaunch && !endTimeChanged && BCPreferences.isSaveStartSleeping())
			{ 
				saveStartSleeping(dateActivity); // Save Start
				// The timer keeps running after a start entry is saved, so it is not cleared when
				// the screen exits.
				clearTimerOnExit = false;
			}
			else 
				super.onButtonClick(view); // Save Only
			break;
		case R.id.ButtonWheel:
		case R.id.ButtonStop:
			// Stop button and wheel: stop the alarm, then save
			stopAlarm();
			super.onButtonClick(view);
			// Refreshed after the superclass handles the stop, so the summary reflects the stopped
			// state.
			recalcStatusText();
			break;
			default: 
				super.onButtonClick(view);
				break;
		}
	}	 	
}
