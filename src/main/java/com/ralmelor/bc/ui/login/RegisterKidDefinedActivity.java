/*
 * Lists the active user's kids, each with a photo and a name, and opens KidSettingsActivity for
 * the kid tapped. The continue button and the back key both close the screen and start a
 * synchronization through BCSynchronizer. With no active user or no kids, the activity finishes
 * straight away.
 */
package com.ralmelor.bc.ui.login;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.utils.LazyAdapter;

public class RegisterKidDefinedActivity extends BCActivity implements View.OnClickListener {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registerkidexist);
		findViewById(R.id.continueButton).setOnClickListener(this);
		ListView lv = (ListView)findViewById(R.id.list);
		//List of kids
		BCUser u = BCUser.getActiveUser();
		final int count = (u!=null) ? u.kids.size() : 0;
		if (count==0) {
			finish();
		} else {
			//Build list of items
			String[] arrayt = new String[count];
			String[] arrayi = new String[count];
			for (int i=0;i<count;i++) {
				BCKid kid = u.kids.get(i); 
				arrayi[i] = kid.getPhotoUrl(true);
				arrayt[i] = kid.name;
			}
			//Set adapter
			LazyAdapter adapter = new LazyAdapter(this, arrayt, arrayi, R.layout.listitem_kids) {
				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					View vi=super.getView(position, convertView, parent);
					final int kidIndex = position;
					vi.findViewById(R.id.kid).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//Open kid settings
							BCKid kid = BCUser.getActiveUser().kids.get(kidIndex);
							KidSettingsActivity.startActivity(RegisterKidDefinedActivity.this, kid);
						}
					});
					return vi;
				}
			};
			lv.setAdapter(adapter);
		}
	}
	
	@Override
	public void onBackPressed() {
		doAction(R.id.continueButton);
	}
	
	@Override
	public void onClick(View v) {
		doAction(v.getId());
	}
	
	public boolean doAction(int id) {
		boolean ret = true;
		switch (id) {
		case R.id.continueButton :
			this.finish();
			BCSynchronizer.getSynchronizer().synchronize();
			ret = true;
			break;
		// Unknown ids return false so callers can tell that the action was not handled.
		default :
			ret = false;
		}
		return ret;
		
	}
}
