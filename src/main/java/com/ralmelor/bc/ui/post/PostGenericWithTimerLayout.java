/*
 * Drives an entry screen whose duration comes either from a live timer or from hour/minute wheels.
 * initControls picks the view and initValues shows the buttons. The start, pause/resume,
 * stop-and-save and wheel buttons then change the timer, and every change goes through saveTimer
 * (local store plus sync queue) and reschedules the alarm with stopAlarm/startAlarm.
 * showHideTimerButtons is the single refresh point and restarts the one-second tick while the
 * timer runs. A save taken from the timer sets clearTimerOnExit, so finish drops the timer when
 * the screen closes.
 */
package com.ralmelor.bc.ui.post;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.app.BCTimer;
import com.ralmelor.bc.app.ReminderManager;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.wheel.WheelView;

import java.util.Date;

/**
 * Entry screen with a timer. In the timer view the entry takes the timer's start, duration and
 * stop; in the wheel view the duration comes from the hour/minute wheels. The timer is kept in the
 * kid's local info under TIMER_ID and shared through the sync queue under its category.
 * MAX_DURATION (seconds), TIMER_ID and startTimerTextId are set by subclasses before
 * super.onCreate.
 */
public abstract class PostGenericWithTimerLayout extends PostGenericLayout
{
	/**
	 * Cap in seconds on the elapsed time that is shown and saved; it is also copied into every
	 * timer started here.
	 */
	int MAX_DURATION = BCTimer.SLEEPTIMER_MAXDURATION;
	int TIMER_ID;
	int startTimerTextId = R.string.StartTimer;

	/**
	 * True when the timer panel is shown instead of the duration wheels; it decides whether
	 * getDuration and getStatusForSave read the timer or the wheels.
	 */
	boolean isTimerView;
	/**
	 * Only copied into the timer's checkAlarm, and only when an alarm of more than 0 minutes is
	 * set.
	 */
	boolean checkAlarm;
	/**
	 * Set by a save taken from the timer; finish then clears the timer once.
	 */
	boolean clearTimerOnExit;
	boolean endTimeChanged;
	/**
	 * Set once the date is edited in the timer view, so a later startTimer starts at dateActivity
	 * rather than now.
	 */
	boolean timePickerChanged;

	/**
	 * Cached timer, loaded lazily by getTimer; it is set back to null when another device changes
	 * it, so the next read reloads it.
	 */
	BCTimer timer;
	WheelView wheelDurationH;
	WheelView wheelDurationM;
	TextView timerText;
	Handler handler = new Handler();
	/**
	 * Refreshes the clock every second and reposts itself only while the timer runs, so a pause or
	 * a clear ends the loop; onPause removes it.
	 */
	Runnable tick = new Runnable()
	{
		public void run()
		{
			updateTimerText();
			BCTimer t = getTimer();
			if (t != null && t.isStarted())
				handler.postDelayed(this, 1000);
		}
	};

	@Override
	public int getLayoutId()
	{
		return R.layout.postgenerictimerlayout;
	}

	int timerCategory()
	{
		return BCTimer.getCategoryForTimerId(TIMER_ID);
	}

	/**
	 * The kid's timer, or a new idle one; null without a kid.
	 */
	public BCTimer getTimer()
	{
		// A fresh idle timer lives only in this field; it reaches the kid's local info only when
		// saveTimer finds it started or paused.
		if (timer == null)
		{
			BCKid kid = getKid();
			if (kid == null)
				return null;
			timer = kid.getLocalInfo().getTimer(TIMER_ID);
			if (timer == null)
			{
				timer = new BCTimer();
				timer.maxDuration = MAX_DURATION;
			}
		}
		return timer;
	}

	@Override
	public void initControls()
	{
		super.initControls();
		timerText = (TextView) findViewById(R.id.timerText);
		wheelDurationH = (WheelView) findViewById(R.id.wheelDurationH);
		wheelDurationM = (WheelView) findViewById(R.id.wheelDurationM);
		if (wheelDurationH != null)
			BCUtils.initDurationWheels(wheelDurationH, wheelDurationM, statusToEdit != null ? statusToEdit.duration : 0, MAX_DURATION, this);

		BCTimer t = getTimer();
		// Editing an existing entry always uses the wheels; a new entry uses the timer view when
		// the preference asks for it or a timer is already running or paused.
		isTimerView = statusToEdit == null && (BCPreferences.isTimerView(TIMER_ID) || (t != null && t.isStartedOrPaused()));

		View alarm = findViewById(R.id.alarmLayout);
		if (alarm != null)
			alarm.setVisibility(BCPreferences.isAlarmFeatureAvailable() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void initValues()
	{
		super.initValues();
		BCTimer t = getTimer();
		if (isTimerView && t != null && t.isStartedOrPaused())
			updateButtonStartTime(t.startDate);
		showHideTimerButtons();
		if (wheelDurationH != null)
		{
			wheelDurationH.addChangingListener(this);
			wheelDurationM.addChangingListener(this);
		}
	}

	public void showHideTimerButtons()
	{
		BCTimer t = getTimer();
		boolean started = t != null && t.isStartedOrPaused();
		// A running timer is always shown as such on a new entry.
		if (started && statusToEdit == null)
			isTimerView = true;

		setVisible(R.id.timerLayout, isTimerView);
		setVisible(R.id.durationLayout, !isTimerView);
		setVisible(R.id.ButtonWheel, isTimerView);
		// Stop-and-save and pause/resume are offered only once the timer is started or paused.
		setVisible(R.id.ButtonStopSave, isTimerView && started);
		setVisible(R.id.ButtonStop, isTimerView && started);
		Button b = (Button) findViewById(R.id.ButtonStartTimer);
		if (b != null)
		{
			b.setText(startTimerTextId);
			// Starting is offered only for a new entry with an idle timer.
			b.setVisibility(statusToEdit == null && !started ? View.VISIBLE : View.GONE);
		}
		b = (Button) findViewById(R.id.ButtonStop);
		if (b != null && started)
			b.setText(t.isPaused() ? R.string.Resume : R.string.Pause);
		updateAlarmButton();
		updateTimerText();
		// Removing before posting keeps a single pending tick however often this runs.
		handler.removeCallbacks(tick);
		if (isTimerView && started && t.isStarted())
			handler.postDelayed(tick, 1000);
	}

	void setVisible(int id, boolean visible)
	{
		View v = findViewById(id);
		if (v != null)
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	void updateTimerText()
	{
		if (timerText == null)
			return;
		BCTimer t = getTimer();
		// The count stops at the cap; for example 3725 seconds show as 1:02:05.
		int sec = t == null ? 0 : Math.min(t.getDuration(), MAX_DURATION);
		timerText.setText(formatSeconds(sec));
	}

	static String formatSeconds(int sec)
	{
		return String.format("%d:%02d:%02d", sec / 3600, (sec / 60) % 60, sec % 60);
	}

	void updateAlarmButton()
	{
		Button b = (Button) findViewById(R.id.ButtonAlarm);
		BCTimer t = getTimer();
		if (b != null && t != null)
		{
			if (t.alarm > 0)
				b.setText(BCDateUtils.formatDuration(t.alarm));
			else
				b.setText(R.string.None);
		}
	}

	/**
	 * Minutes: the timer's time in the timer view, the wheels otherwise.
	 */
	public int getDuration()
	{
		if (isTimerView)
		{
			BCTimer t = getTimer();
			// Whole minutes, truncated: 5430 seconds give 90.
			return t == null ? 0 : Math.min(t.getDuration(), MAX_DURATION) / 60;
		}
		return wheelDurationH == null ? 0 : BCUtils.getDurationWheel(wheelDurationH, wheelDurationM);
	}

	public void updateButtonStartTime(Date date)
	{
		setStartTime(date);
	}

	@Override
	public BCStatus getStatusForSave(BCKid kid)
	{
		BCStatus status = super.getStatusForSave(kid);
		BCTimer t = getTimer();
		status.duration = getDuration();
		// A timer-based entry takes its start from the timer; the end is the pause moment when
		// paused and the current time when running.
		if (isTimerView && t != null && t.isStartedOrPaused())
		{
			status.startDate = BCDateUtils.getDayTimeStampFromDate(t.startDate);
			status.startTime = BCDateUtils.getTimeTimeStampFromDate(t.startDate);
			status.endTime = t.stopDate != null ? t.stopDate : new Date();
		}
		return status;
	}

	/**
	 * An entry taken from the timer drops the timer when the screen closes.
	 */
	@Override
	public boolean doSave()
	{
		BCTimer t = getTimer();
		// Read before super.doSave, from the timer state at the moment Save was pressed.
		boolean fromTimer = isTimerView && t != null && t.isStartedOrPaused();
		boolean saved = super.doSave();
		if (saved && fromTimer)
		{
			// The alarm stops now; the timer itself is cleared later, in finish.
			stopAlarm();
			clearTimerOnExit = true;
		}
		return saved;
	}

	@Override
	public void finish()
	{
		if (clearTimerOnExit)
		{
			clearTimerOnExit = false;
			clearTimer();
		}
		super.finish();
	}

	/**
	 * Stores the timer (an idle one is removed) and queues it for the other devices.
	 */
	public void saveTimer(boolean andSync)
	{
		BCKid kid = getKid();
		// Works on the cached field, so a timer that was never read through getTimer is not saved.
		if (kid == null || timer == null)
			return;
		// An idle timer is stored as null, which removes it locally, and the sync queue receives
		// null as well.
		BCTimer t = timer.isStartedOrPaused() ? timer : null;
		kid.getLocalInfo().setTimer(t, TIMER_ID);
		kid.getLocalInfo().saveTimers();
		int cat = timerCategory();
		if (BCPreferences.isSynchronizeTimers(cat))
			BCSynchronizer.getSynchronizer().addTimerToSend(cat, kid.kidId, t);
		if (andSync)
			BCSynchronizer.getSynchronizer().synchronize();
	}

	void startTimer()
	{
		BCTimer t = getTimer();
		if (t == null)
			return;
		t.startDate = timePickerChanged ? dateActivity : new Date();
		t.stopDate = null;
		t.pausedSeconds = 0;
		t.maxDuration = MAX_DURATION;
		isTimerView = true;
		// Remembered, so the next new entry of this kind opens in the timer view.
		BCPreferences.setIsTimerView(TIMER_ID, true);
		updateButtonStartTime(t.startDate);
		// Saved and synced before startAlarm, which schedules only a started timer.
		saveTimer(true);
		startAlarm();
		showHideTimerButtons();
		recalcStatusText();
	}

	void pauseTimer()
	{
		BCTimer t = getTimer();
		// stopDate marks the pause; resumeTimer measures the pause from it.
		t.stopDate = new Date();
		saveTimer(true);
		stopAlarm();
		showHideTimerButtons();
		recalcStatusText();
	}

	void resumeTimer()
	{
		BCTimer t = getTimer();
		// Needs a paused timer with stopDate set, which the ButtonStop branch ensures. For
		// example, paused at 10:00:00 and resumed at 10:05:00 adds 300 to pausedSeconds.
		t.pausedSeconds += (int) ((new Date().getTime() - t.stopDate.getTime()) / 1000);
		t.stopDate = null;
		saveTimer(true);
		startAlarm();
		showHideTimerButtons();
		recalcStatusText();
	}

	void clearTimer()
	{
		BCTimer t = getTimer();
		if (t == null)
			return;
		stopAlarm();
		// saveTimer then stores null if the cleared timer is neither started nor paused.
		t.clear();
		saveTimer(true);
	}

	// To the wheel view; a running timer hands its time to the wheels and is dropped.
	void switchToWheel()
	{
		BCTimer t = getTimer();
		if (t != null && t.isStartedOrPaused())
		{
			// getDuration is read while isTimerView is still true, so the wheels receive the
			// timer's minutes before clearTimer wipes it.
			if (wheelDurationH != null)
				BCUtils.initDurationWheels(wheelDurationH, wheelDurationM, getDuration(), MAX_DURATION, this);
			clearTimer();
		}
		isTimerView = false;
		BCPreferences.setIsTimerView(TIMER_ID, false);
		showHideTimerButtons();
		recalcStatusText();
	}

	public void startAlarm()
	{
		BCTimer t = getTimer();
		BCKid kid = getKid();
		// Only a running timer with an alarm is scheduled; a paused one keeps its alarm value
		// without a scheduled alarm.
		if (t != null && kid != null && t.alarm > 0 && t.isStarted())
			ReminderManager.setAlarm(this, t, kid, timerCategory());
	}

	public void stopAlarm()
	{
		BCKid kid = getKid();
		if (kid != null)
			ReminderManager.cancelAlarm(this, kid.kidId, timerCategory(), true);
	}

	public void onAlarmTimerChanged(int minutes)
	{
		BCTimer t = getTimer();
		if (t == null)
			return;
		t.alarm = minutes;
		t.checkAlarm = checkAlarm && minutes > 0;
		// Cancelling and then rescheduling lets the new length replace the old one; an idle timer
		// keeps the value only in memory until it starts.
		stopAlarm();
		if (t.isStartedOrPaused())
			saveTimer(false);
		startAlarm();
		updateAlarmButton();
	}

	/**
	 * Another device changed a timer; called from the sync thread.
	 */
	public void onTimerChangedNotification(int timerId)
	{
		if (timerId != TIMER_ID)
			return;
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Dropping the cache makes getTimer reload what the sync stored.
				timer = null;
				BCTimer t = getTimer();
				if (t != null && t.isStartedOrPaused())
					updateButtonStartTime(t.startDate);
				showHideTimerButtons();
				recalcStatusText();
			}
		});
	}

	@Override
	void onDateChanged(Button button, Date newDateTime)
	{
		super.onDateChanged(button, newDateTime);
		if (!isTimerView)
			return;
		// In the timer view the date is the timer's start.
		timePickerChanged = true;
		BCTimer t = getTimer();
		// customStart is shifted by the same delta as startDate and is computed before startDate
		// changes: moving the start 10 minutes earlier moves customStart 10 minutes earlier too.
		if (t != null && t.isStartedOrPaused())
		{
			// The running part (the nursing side in use) starts with the timer.
			if (t.customStart != null)
				t.customStart = new Date(t.customStart.getTime() + dateActivity.getTime() - t.startDate.getTime());
			t.startDate = dateActivity;
			saveTimer(true);
			// Stopping and then starting reschedules the alarm from the new start.
			stopAlarm();
			startAlarm();
			updateTimerText();
			recalcStatusText();
		}
	}

	@Override
	public void onChanged(WheelView awheel, int oldValue, int newValue)
	{
		// Records that the duration was set by hand on the wheels.
		if (awheel == wheelDurationH || awheel == wheelDurationM)
			endTimeChanged = true;
		super.onChanged(awheel, oldValue, newValue);
	}

	@Override
	public void onButtonClick(View view)
	{
		BCTimer t = getTimer();
		switch (view.getId())
		{
			case R.id.ButtonStartTimer:
				startTimer();
				break;

			case R.id.ButtonStop:
				// One button toggles: a paused timer resumes, a running one pauses, and an idle
				// one is ignored.
				if (t != null && t.isPaused())
					resumeTimer();
				else if (t != null && t.isStarted())
					pauseTimer();
				break;

			case R.id.ButtonStopSave:
				save();
				break;

			case R.id.ButtonWheel:
				switchToWheel();
				break;

			case R.id.ButtonAlarm:
				if (t != null)
					new AlarmTimerDialog(this, t.alarm).show();
				break;

			default:
				super.onButtonClick(view);
				break;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Refreshes the screen and restarts the tick that onPause removed; it is skipped when no
		// timerText view was found.
		if (timerText != null)
			showHideTimerButtons();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		handler.removeCallbacks(tick);
	}
}
