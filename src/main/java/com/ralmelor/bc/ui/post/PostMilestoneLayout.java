/*
 * Generic timer post screen set up for category 1300 with the milestone timer's id and maximum
 * duration, allowing future saves.
 */
package com.ralmelor.bc.ui.post;

import android.os.Bundle;

import com.ralmelor.bc.app.BCTimer;

public class PostMilestoneLayout extends PostGenericWithTimerLayout
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		category = 1300;
		canSaveInFuture = true;
		MAX_DURATION = BCTimer.MILESTONETIMER_MAXDURATION;
		TIMER_ID = BCTimer.TIMERID_MILESTONE;
		super.onCreate(savedInstanceState);
	}
}
