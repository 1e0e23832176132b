/*
 * Sets up the activity post screen as a timed post: category 700, the activity timer's id and
 * maximum duration, and permission to save in the future, all assigned before the base onCreate
 * runs.
 */
package com.ralmelor.bc.ui.post;

import android.os.Bundle;

import com.ralmelor.bc.app.BCTimer;

public class PostActivityLayout extends PostGenericWithTimerLayout {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		category = 700;
		MAX_DURATION = BCTimer.ACTIVITYTIMER_MAXDURATION;
		TIMER_ID = BCTimer.TIMERID_ACTIVITY;
		canSaveInFuture = true;
		super.onCreate(savedInstanceState);
	}
	
}
