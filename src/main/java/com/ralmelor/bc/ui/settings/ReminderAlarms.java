/*
 * Shows one child's checklist of status categories that can have reminder alarms, with the next
 * alarm time for each enabled one. The child id arrives in the intent's data URI: startActivity
 * builds it and onCreate reads it back. resetList builds a fresh adapter whose rows read alarm
 * state from ReminderManager. Ticking a box or tapping a row writes through ReminderManager and
 * rebuilds the list so the descriptions refresh.
 */
package com.ralmelor.bc.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.ReminderAlarmData;
import com.ralmelor.bc.app.ReminderManager;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.ui.BCReminderAlarmDialog;
import com.ralmelor.bc.utils.BCDateUtils;

import java.util.Calendar;
import java.util.List;

public class ReminderAlarms extends BCActivity {

	/**
	 * Category codes in display order; the array is also the adapter's data, so a row position
	 * indexes it directly.
	 */
	static final Integer[] categories = new Integer[] { 300, 350, 400, 500, 700,
			600, 2200, 200, 100, 2500, 2700, 800,
			1400, 1500 };

	long		kidId;
	ListView	list;
	LayoutInflater mInflater;

	public static void startActivity(Activity owner, long kidId, boolean forResult) {
		Intent i = new Intent(owner, ReminderAlarms.class);
		i.setData(Uri.parse("content://editkid?kid=" + kidId));
		if (forResult) {
			owner.startActivityForResult(i, 0);
		} else {
			owner.startActivity(i);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminderalarms);
		mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		list = (ListView) findViewById(R.id.list);

		Intent i = getIntent();
		Uri uri = (i != null)? i.getData():null;
		String skidid = (uri != null)?uri.getQueryParameter("kid"):null;

		// With no intent data or no "kid" parameter, the active child is used.
		kidId = (skidid == null)? BCKid.getActiveKid().kidId:Long.parseLong(skidid);


		resetList();
	}

	protected boolean isRowChecked(int row) {
		return ((row >= 0) && (row < (categories.length)))?(categories[row] > 0):false;
	}

	protected void resetList() {
		// getView is overridden, so each row is inflated here and a given convertView is reused.
		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, R.layout.listitem_category_check, R.id.content, categories){
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {

				View vi = convertView;
				if (convertView == null) {
					vi = mInflater.inflate(R.layout.listitem_category_check, parent, false);
				}

				int category = categories[position];

				// The category is tagged on the row and on the checkbox, so the click handlers
				// read it from the view they receive rather than from a recycled position.
				vi.setTag(category);
				((ImageView)vi.findViewById(R.id.icon)).setImageBitmap(BCStatus.getIcon(category));
				((TextView)vi.findViewById(R.id.name)).setText(BCStatus.getCategoryLabel(category));
				CheckBox check = (CheckBox)vi.findViewById(R.id.check);

				boolean isChecked = ReminderManager.useReminderAlarm(kidId, categories[position]);
				check.setChecked(isChecked);

				TextView desc = (TextView)vi.findViewById(R.id.desc2);
				
				if (isChecked) {
					ReminderAlarmData nextAlarm = null;
					// The first entry of the returned list is taken as the next alarm; a null list
					// leaves nextAlarm null, which shows the no-alarm text.
					List<ReminderAlarmData> listAlarm = ReminderManager.getAlarmData(kidId, category, false);
					
					if (listAlarm != null) {

						nextAlarm = listAlarm.get(0);
					}


					vi.findViewById(R.id.desc).setVisibility(View.VISIBLE);
					if (nextAlarm != null) {
						Calendar	cal = Calendar.getInstance();
						cal.setTimeInMillis(nextAlarm.timeInMs);

						desc.setText(BCDateUtils.formatTime(cal.getTime()));
					} else {
						desc.setText(R.string.ReminderNoAlarm);
					}
				} else {
					// INVISIBLE rather than GONE keeps the description's space, so a row's height
					// does not change between checked and unchecked.
					vi.findViewById(R.id.desc).setVisibility(View.INVISIBLE);
					desc.setText("");
				}

				CheckBox checkb = (CheckBox)vi.findViewById(R.id.check);
				checkb.setTag(category);
				checkb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						Integer cat = (Integer) v.getTag();
						// By the time this listener runs the checkbox has already toggled, so its
						// current state is the new setting.
						ReminderManager.setUseReminderAlarm(((CheckBox) v).isChecked(), kidId, cat);
						resetList();
					}
				});

				vi.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View vi) {
						CheckBox acheck = (CheckBox)vi.findViewById(R.id.check);
						Integer cat = (Integer) vi.getTag();

						// Tapping a row first enables an unchecked category, so the alarm stays in
						// use even if the dialog is cancelled. The list is rebuilt only on the
						// dialog's positive button.
						if (!acheck.isChecked()) {

							ReminderManager.setUseReminderAlarm(true, kidId, cat);
							acheck.setChecked(true);

						}

						BCReminderAlarmDialog.showReminderAlarmDialogIfNeeded(ReminderAlarms.this, BCUser.getActiveUser().getKid(kidId), cat, null, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {

								if (which == DialogInterface.BUTTON_POSITIVE) {
									resetList();
								}
							}
						}, false);
					}
				});

				return vi;
			}
		};

		list.setAdapter(adapter);

	}
}
