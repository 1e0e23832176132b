/*
 * Shows which home-screen customization to edit: one shared entry when the "same for all kids"
 * checkbox is on, otherwise one row per kid of the active user with photo and name. Tapping a row
 * opens CustomizeHome with that kid, or with null for the shared entry. When onClick receives the
 * kidSelect checkbox, the new choice is stored through CustomizeHome.setSameCustoForAllKids and
 * the list is rebuilt. If the new customization feature is enabled, the choice is also queued for
 * the server first.
 */
package com.ralmelor.bc.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.bc.utils.CustomizationHelper;
import com.ralmelor.bc.utils.LazyAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

public class CustomizeHomeKidSelect extends BCActivity implements View.OnClickListener
{
	ListView list;
	CheckBox isOn;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.customizehomekidselect);
		list = (ListView)findViewById(R.id.list);
		isOn = (CheckBox)findViewById(R.id.kidSelect);
		// Starts from the stored choice, so the list built in onResume matches what was saved last
		// time.
		isOn.setChecked(CustomizeHome.isSameCustoForAllKids());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt on every resume, so kids added or renamed elsewhere show up on
		// return.
		resetList();
	}

	protected void resetList() {
		BCUser activeUser = BCUser.getActiveUser();

		// a single shared entry when the same customization applies to all kids, otherwise one per kid
		int nb = isOn.isChecked() ?  1 : activeUser.kids.size();

		String[] urls = new String[nb];
		String[] titles = new String[nb];
		if (isOn.isChecked()) {
			// The shared entry has no photo URL, and getView hides the image view for it.
			urls = new String[]{null};
			titles = new String[]{BCUtils.getLabel(R.string.settingsCustomizeHomeTitle)};
		} else {
			for (int k=0;k<nb;k++) {
				BCKid kid = activeUser.kids.get(k);
				urls[k] = kid.getPhotoUrl(true);
				titles[k] = kid.name;
			}
		}
		LazyAdapter adapter = new LazyAdapter(this, titles, urls, R.layout.listitem_kids_more) {
			@Override
			   public View getView(int position, View convertView, ViewGroup parent) {
		         View vi = super.getView(position, convertView, parent);
		         vi.findViewById(R.id.image).setVisibility(isOn.isChecked() ? View.GONE : View.VISIBLE);
		         // A final copy of position, captured by the click listener below.
		         final int kidIndex = position;

		         vi.findViewById(R.id.kid).setOnClickListener(new View.OnClickListener() {
		     		@Override
		     		public void onClick(View v) {
		     			ArrayList<BCKid> kids = BCUser.getActiveUser().kids;
		     			// The kid list is read again at click time. If it is null, or has shrunk
		     			// below this row's index, the tap opens the shared customization (null
		     			// kid) instead of failing.
		     			BCKid kid = ((isOn.isChecked() || kids == null || kidIndex >= kids.size()) ? null : kids.get(kidIndex));
		     			CustomizeHome.startActivity(CustomizeHomeKidSelect.this, kid);
		     		}
		         });
		        return vi;
			}
		};

		list.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.kidSelect) {
			if (BCPreferences.hasNewCustomizationEnable()) {
				sendCustomizationToServer();
			}

			// The new checkbox state is saved before resetList so the rebuilt rows and later taps
			// both follow it.
			CustomizeHome.setSameCustoForAllKids(isOn.isChecked());
			resetList();
		}
	}

	private void sendCustomizationToServer() {
		CustomizationHelper custoHelper = new CustomizationHelper();
		JSONObject obj = custoHelper.buildHomeSame(isOn.isChecked());
		BCSynchronizer.getSynchronizer().addCustoEntryToSend(obj);
	}
}
