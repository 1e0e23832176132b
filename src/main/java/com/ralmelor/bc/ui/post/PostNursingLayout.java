/*
 * Extends the timer entry so that one timer also times the left and right sides. Side buttons go
 * through onSide, which either starts the timer or banks the running side's seconds with
 * addSideTime before switching sides. pauseTimer and resumeTimer close and reopen the running side
 * around the base pause. getStatusParam builds the saved split from the timer or the wheels, and
 * recalcStatusText reads it back to build the summary.
 */
package com.ralmelor.bc.ui.post;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCTimer;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;

import java.util.Date;

/**
 * Nursing entry, category 350. Params are "last side;left minutes;right minutes" with side 1 for
 * left and 0 for right, as read by BCStatus.nursingIsLastLeft/nursingGetLeftDurationInMn. In the
 * timer view the Left/Right buttons start the timer or switch side: the timer's customParam is the
 * running side (true = left), customLDuration/customRDuration the seconds of the sides already
 * done and customStart the start of the running side.
 */
public class PostNursingLayout extends PostGenericWithTimerLayout
{
	/**
	 * Side shown on screen and used for a new split; it also seeds the timer's side when the timer
	 * starts.
	 */
	boolean isLeft = true;
	RadioGroup sideRadioGroup;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		category = 350;
		MAX_DURATION = BCTimer.NURSINGTIMER_MAXDURATION;
		TIMER_ID = BCTimer.TIMERID_NURSING;
		super.onCreate(savedInstanceState);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.postnursinglayout;
	}

	// 351-354 (one side only) are saved back as 350 with params.
	@Override
	public int getStatusCategory()
	{
		return 350;
	}

	@Override
	public void initControls()
	{
		// Taken before super.initControls, because showHideTimerButtons uses it without a null
		// check.
		sideRadioGroup = (RadioGroup) findViewById(R.id.sideRadioGroup);
		super.initControls();
		BCTimer t = getTimer();
		// An edited entry keeps its last side; a new one follows a running or paused timer.
		if (statusToEdit != null)
			isLeft = statusToEdit.nursingIsLastLeft();
		else if (t != null && t.isStartedOrPaused())
			isLeft = t.customParam;
	}

	@Override
	public void showHideTimerButtons()
	{
		super.showHideTimerButtons();
		// In the timer view the timer starts with a side button.
		if (isTimerView)
			setVisible(R.id.ButtonStartTimer, false);
		sideRadioGroup.check(isLeft ? R.id.left : R.id.right);
	}

	@Override
	void updateTimerText()
	{
		super.updateTimerText();
		BCTimer t = getTimer();
		// In the timer view each side's label also shows that side's time, for example Left
		// 0:05:30.
		boolean timed = isTimerView && t != null && t.isStartedOrPaused();
		((RadioButton) findViewById(R.id.left)).setText(BCUtils.getLabel(R.string.Left) + (timed ? " " + formatSeconds(t.getCustomLDuration()) : ""));
		((RadioButton) findViewById(R.id.right)).setText(BCUtils.getLabel(R.string.Right) + (timed ? " " + formatSeconds(t.getCustomRDuration()) : ""));
	}

	void onSide(boolean left)
	{
		isLeft = left;
		BCTimer t = getTimer();
		if (isTimerView && t != null)
		{
			Date now = new Date();
			if (!t.isStartedOrPaused())
			{
				// The first side press in the timer view starts the timer on that side.
				startTimer();
				return;
			}
			if (t.isStarted() && t.customParam != left)
			{
				// Switching sides while running banks the old side's seconds and restarts the
				// count now; pressing the side already running leaves the counts alone.
				addSideTime(t, now);
				t.customStart = now;
			}
			t.customParam = left;
			// A paused timer resumes on the chosen side, and resumeTimer reopens customStart.
			if (t.isPaused())
				resumeTimer();
			else
				saveTimer(true);
		}
		showHideTimerButtons();
		recalcStatusText();
	}

	static void addSideTime(BCTimer t, Date now)
	{
		if (t.customStart == null)
			return;
		// For example, customStart 10:00:00 and now 10:07:30 add 450 seconds to the running side;
		// a null customStart, as while paused, adds nothing.
		int sec = (int) ((now.getTime() - t.customStart.getTime()) / 1000);
		if (t.customParam)
			t.customLDuration += sec;
		else
			t.customRDuration += sec;
	}

	@Override
	void startTimer()
	{
		BCTimer t = getTimer();
		if (t == null)
			return;
		t.customLDuration = t.customRDuration = 0;
		t.customParam = isLeft;
		super.startTimer();
		// super.startTimer has already saved the timer without customStart, so customStart is set
		// from the start date and the timer is saved again.
		t.customStart = t.startDate;
		saveTimer(true);
	}

	@Override
	void pauseTimer()
	{
		BCTimer t = getTimer();
		addSideTime(t, new Date());
		// Nulled so that the paused span is never counted for either side.
		t.customStart = null;
		super.pauseTimer();
	}

	@Override
	void resumeTimer()
	{
		getTimer().customStart = new Date();
		super.resumeTimer();
	}

	@Override
	public String getStatusParam()
	{
		BCTimer t = getTimer();
		long left, right;
		if (isTimerView && t != null && t.isStartedOrPaused())
		{
			// Seconds truncate to whole minutes: 630 seconds give 10.
			left = t.getCustomLDuration() / 60;
			right = t.getCustomRDuration() / 60;
		}
		else
		{
			int duration = getDuration();
			// An unchanged duration keeps the split of the edited entry.
			if (statusToEdit != null && duration == statusToEdit.duration)
			{
				left = statusToEdit.nursingGetLeftDurationInMn();
				right = statusToEdit.nursingGetRightDurationInMn();
			}
			else
			{
				// A new or changed duration goes entirely to the chosen side: 15 minutes on the
				// right give 0;0;15.
				left = isLeft ? duration : 0;
				right = isLeft ? 0 : duration;
			}
		}
		return (isLeft ? "1" : "0") + ";" + left + ";" + right;
	}

	// For example "Nursing: Left 10mn, Right 5mn".
	@Override
	public void recalcStatusText()
	{
		String[] p = getStatusParam().split(";");
		long left = Long.parseLong(p[1]);
		long right = Long.parseLong(p[2]);
		String txt = BCStatus.getCategoryLabel(350) + ":";
		if (left > 0)
			txt += " " + BCUtils.getLabel(R.string.Left) + " " + BCDateUtils.formatDuration(left);
		if (right > 0)
			txt += (left > 0 ? "," : "") + " " + BCUtils.getLabel(R.string.Right) + " " + BCDateUtils.formatDuration(right);
		// With no minutes yet, only the side name follows the label.
		if (left == 0 && right == 0)
			txt += " " + BCUtils.getLabel(isLeft ? R.string.Left : R.string.Right);
		text.setText(txt);
	}

	@Override
	public void onButtonClick(View view)
	{
		switch (view.getId())
		{
			case R.id.left:
			case R.id.right:
				onSide(view.getId() == R.id.left);
				break;
			default:
				super.onButtonClick(view);
				break;
		}
	}
}
