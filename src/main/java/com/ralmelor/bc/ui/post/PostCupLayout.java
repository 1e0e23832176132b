/*
 * Reuses the bottle screen and only sets its category and cup timer fields before
 * PostBibLayout.onCreate. That method's category == 0 test then leaves these values as they are.
 */
package com.ralmelor.bc.ui.post;

import android.os.Bundle;

import com.ralmelor.bc.app.BCTimer;

/**
 * Cup entry, category 2700: same screen and params as the bottle, with the cup timer and the cup
 * drink list.
 */
public class PostCupLayout extends PostBibLayout
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		category = 2700;
		MAX_DURATION = BCTimer.CUPTIMER_MAXDURATION;
		TIMER_ID = BCTimer.TIMERID_CUP;
		super.onCreate(savedInstanceState);
	}
}
