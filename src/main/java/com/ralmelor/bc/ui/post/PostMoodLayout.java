/*
 * Sets the category, the timer cap and the timer id before super.onCreate, because the timer
 * layout needs them ready when it builds its controls.
 */
package com.ralmelor.bc.ui.post;

import android.os.Bundle;

import com.ralmelor.bc.app.BCTimer;

/**
 * Mood entry, category 600: a label from the wheel, with the mood timer.
 */
public class PostMoodLayout extends PostGenericWithTimerLayout
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		category = 600;
		MAX_DURATION = BCTimer.MOODTIMER_MAXDURATION;
		TIMER_ID = BCTimer.TIMERID_MOOD;
		super.onCreate(savedInstanceState);
	}
}
