/*
 * Builds one home-grid button for a category: a background colour with the category icon drawn
 * over it, the label, a timer marker, the time since the last entry, and for category 350 which
 * side was last. All of this is done once, from the constructor through init, using the active
 * kid's local info.
 */
package com.ralmelor.bc.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCTimer;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCKidLocalInfo;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.ui.settings.CustomizeHome;
import com.ralmelor.bc.ui.settings.TypeButtonColor;
import com.ralmelor.bc.utils.BCKidUtils;
import com.ralmelor.bc.utils.BCUtils;

public class NewEntriesGridViewCell extends LinearLayout {

	private Integer category;
	private int index;

	HomeActivity contextActivity;

	public NewEntriesGridViewCell(HomeActivity context, Integer category,
			int index) {
		super(context);
		this.contextActivity = context;
		this.category = category;
		this.index = index;
		init();

	}

	public void init() {  
		inflate(getContext(), R.layout.new_entries_item_cell_layout, this);
		BCKid kid = BCKid.getActiveKid();
		ImageView bg = (ImageView) findViewById(R.id.newEntrieImageBackground);
		bg.setBackgroundResource(R.drawable.button_bgnd_red);

		int bgColor;
		//id image bg
		int colorSettings = CustomizeHome.getButtonsColorForKid(kid);
		// A setting of -1 or the multicolour index picks the colour from the cell position; any
		// other value is used directly as an index into the table.
		if (colorSettings == -1 || colorSettings == TypeButtonColor.MULTICOLOR.colorIndex) {
			// Cycles through all table entries except the last one; for example, with a length of
			// 5, index 6 gives 6 % 4 = 2.
			bgColor = BCPreferences.BACKGROUND_BUTTON_ID[index % (BCPreferences.BACKGROUND_BUTTON_ID.length - 1)];
		} else {
			bgColor = BCPreferences.BACKGROUND_BUTTON_ID[colorSettings];
		}

		// Category 2400 is replaced by 300 before the icon, label, timer and last-time lookups, so
		// the cell acts exactly like 300.
		if (category == 2400) {
			category = 300;
		}

		// category 900 uses the map icon
		if (category == 900) {
			bg.setImageResource(R.drawable.map);
		} else {
			Bitmap bitmapToMerge;

			// create bitmapImage
			if (category == 0) {
				// Category 0 shows the "more" button image instead of a status icon.
				bitmapToMerge = BitmapFactory.decodeResource(BCApplication
						.getContext().getResources(), R.drawable.button_more);
			} else {
				bitmapToMerge = BCStatus.getIcon(category);
			}

			// The background is decoded from the chosen colour resource, and the category icon is
			// composited on top by mergeBitmap2.
			Bitmap bm = BCUtils.mergeBitmap2(BitmapFactory.decodeResource(
					getResources(), bgColor), 124 + 62, bitmapToMerge, 150);
			bg.setImageBitmap(bm);
		}

		TextView textView = (TextView) findViewById(R.id.newEntrieLabel);
		textView.setText(BCStatus.getCategoryLabel(category));

		BCKidLocalInfo kinfo = null;
		// Without an active kid or its local info, the timer marker, last-time text and side
		// labels keep their layout defaults.
		kinfo = (kid == null) ? null : kid.getLocalInfo();
		if (kinfo != null) {

			BCTimer timer = kinfo.getTimer(BCTimer.getTimerIdForCategory(category));

			// The timer marker shows while the category's timer is running or paused.
			if (timer != null && timer.isStartedOrPaused()) {
				findViewById(R.id.Timer).setVisibility(View.VISIBLE);
			} else {

				findViewById(R.id.Timer).setVisibility(View.GONE);
			}

			// The time-since-last text is shown unless the preference has been turned off; it
			// defaults to true.
			if (BCPreferences.getBooleanSettings(
					"PrefsShowTimeSinceLastOnHome", true)) {

				TextView lastText = (TextView) findViewById(R.id.lastText);
				BCKidUtils.recalcLabelAgoForCategory(category, kinfo, lastText);

			}

			if (category == 350) {
				// While a timer is visible, both side labels are hidden. Otherwise the last 350
				// entry decides whether lText or rText shows; if there is no such entry, or
				// neither check matches, both keep their layout defaults.
				if (findViewById(R.id.Timer).getVisibility() == View.VISIBLE) {
					findViewById(R.id.lText).setVisibility(View.GONE);
					findViewById(R.id.rText).setVisibility(View.GONE);
				} else {
					BCStatus lastStatus = kinfo.lastStatusOfCategory(
							350, 1);

					if (lastStatus != null) {

						if (lastStatus.nursingIsLastLeft()) {

							findViewById(R.id.lText).setVisibility(View.VISIBLE);
							findViewById(R.id.rText).setVisibility(View.GONE);

						} else if (lastStatus.nursingIsLastRight()) {
							findViewById(R.id.rText).setVisibility(View.VISIBLE);
							findViewById(R.id.lText).setVisibility(View.GONE);

						}

					}
				}
			}
		}
	}
}
