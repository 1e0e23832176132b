package com.ralmelor.bc.ui.post;

import android.os.Bundle;

public class PostMilestoneLayout extends PostGenericWithTimerLayout
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// All four fields are set before super.onCreate runs. 24 * 3600 = 86400.
		category = 1300;
		canSaveInFuture = true;
		MAX_DURATION = 24 * 3600;
		TIMER_ID = 5;
		super.onCreate(savedInstanceState);
	}
}
