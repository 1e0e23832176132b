/*
 * Sets category 1400 before super.onCreate, so the generic entry screen runs as a health entry
 * without a timer.
 */
package com.ralmelor.bc.ui.post;

import android.os.Bundle;

/**
 * Health (sickness) entry, category 1400: a label from the wheel, no timer.
 */
public class PostHealthLayout extends PostGenericLayout
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		category = 1400;
		super.onCreate(savedInstanceState);
	}
}
