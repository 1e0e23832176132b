// Stand-in for the SimpleSideDrawer library: a panel over the activity's content, shown and hidden on demand.
package com.navdrawer;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SimpleSideDrawer {
	private static final int SCRIM_COLOR = 0x80000000;
	private static final int OPEN_MARGIN_DP = 48;

	private final Activity activity;
	private final FrameLayout overlay;

	/** Each drawer adds its own overlay to the window, so the earlier drawer needs no link here. */
	public SimpleSideDrawer(Activity activity, SimpleSideDrawer previous) {
		this.activity = activity;
		overlay = new FrameLayout(activity);
		overlay.setBackgroundColor(SCRIM_COLOR);
		overlay.setVisibility(View.GONE);
		overlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(overlay,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public View setLeftBehindContentView(int layoutId) {
		return setBehindContentView(layoutId, Gravity.LEFT);
	}

	public View setRightBehindContentView(int layoutId) {
		return setBehindContentView(layoutId, Gravity.RIGHT);
	}

	private View setBehindContentView(int layoutId, int gravity) {
		overlay.removeAllViews();
		View panel = LayoutInflater.from(activity).inflate(layoutId, overlay, false);
		panel.setClickable(true);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, gravity);
		int margin = (int) (OPEN_MARGIN_DP * activity.getResources().getDisplayMetrics().density);
		if (gravity == Gravity.LEFT)
			lp.rightMargin = margin;
		else
			lp.leftMargin = margin;
		overlay.addView(panel, lp);
		return panel;
	}

	/**
	 * Both sides toggle and close one shared overlay, which holds only the last panel set; the
	 * library keeps a drawer per side.
	 */
	public void toggleLeftDrawer() {
		toggle();
	}

	public void toggleRightDrawer() {
		toggle();
	}

	public void closeLeftSide() {
		close();
	}

	public void closeRightSide() {
		close();
	}

	private void toggle() {
		if (overlay.getVisibility() == View.VISIBLE) {
			close();
		} else {
			// The panel appears at once, without the library's sliding animation.
			overlay.setVisibility(View.VISIBLE);
			overlay.bringToFront();
		}
	}

	private void close() {
		overlay.setVisibility(View.GONE);
	}
}
