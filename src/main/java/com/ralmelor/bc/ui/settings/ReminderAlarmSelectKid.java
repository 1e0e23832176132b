/*
 * Lets the user pick which child to configure reminder alarms for, then opens ReminderAlarms for
 * that child. The list is rebuilt on every resume. With exactly one child the picker is skipped
 * and the alarm screen is opened for a result. When that result arrives this screen finishes, so
 * back navigation passes over it.
 */
package com.ralmelor.bc.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.utils.LazyAdapter;

public class ReminderAlarmSelectKid extends BCActivity {

	ListView	list;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminderalarmselectkid);
		list = (ListView) findViewById(R.id.list);

	}

	@Override
	protected void onResume() {
		super.onResume();

		resetList();
	}

	/**
	 * With zero children the else branch runs with empty arrays and shows an empty list.
	 */
	protected void resetList() {
		BCUser		user = BCUser.getActiveUser();

		int nbKids = user.kids.size();

		// forResult true here pairs with onActivityResult, which closes this screen.
		if (nbKids == 1) {
			ReminderAlarms.startActivity(this, user.kids.get(0).kidId, true);
		} else {
			String[] arrayt = new String[nbKids];
			String[] arrayi = new String[nbKids];

			for (int i = 0; i < nbKids; i++) {
				BCKid kid = user.kids.get(i);

				arrayi[i] = kid.getPhotoUrl(true);
				arrayt[i] = kid.name;
			}

			LazyAdapter adapter = new LazyAdapter(this, arrayt, arrayi, R.layout.listitem_kids) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View vi = super.getView(position, convertView, parent);
					// The position is captured so the click reads the child from the active user
					// at click time, by the same index used to build the arrays above.
					final int kidIndex = position;
					vi.findViewById(R.id.kid).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							BCKid kid = BCUser.getActiveUser().kids.get(kidIndex);
							// forResult false keeps this picker open, so another child can be
							// chosen after returning.
							ReminderAlarms.startActivity(ReminderAlarmSelectKid.this, kid.kidId, false);
						}
					});

					// The shared kids row layout has a delete control, which this picker hides.
					vi.findViewById(R.id.delete).setVisibility(View.GONE);

					return vi;
				}

			};

			list.setAdapter(adapter);
		}

	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		finish();

	}

}
