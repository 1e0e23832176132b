package com.ralmelor.bc.ui.post;

import android.os.Bundle;

public class PostActivityLayout extends PostGenericWithTimerLayout {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		category = 700;
		MAX_DURATION = 24*60*60; //Max 24H
		TIMER_ID = 3;
		canSaveInFuture = true;
		super.onCreate(savedInstanceState);
	}
	
}
