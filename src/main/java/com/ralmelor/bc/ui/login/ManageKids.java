/*
 * Lists the active user's kids and lets the user open a kid's settings, remove a kid after
 * confirmation, add a new kid or enter an invitation code. When the disable-kid feature is on,
 * disabled kids follow the active ones after a separator row. resetList rebuilds the adapter from
 * BCUser.getActiveUser() on every resume and after every server success. removeChild stores the
 * kid in kidToRemove and shows a yes/no dialog; this activity is that dialog's listener, and its
 * positive button sends a KidSetInfo request. Replies to both the removal and the invitation-code
 * requests arrive in onSuccess, which saves the returned user and redraws the list.
 */
package com.ralmelor.bc.ui.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCChildCare;
import com.ralmelor.bc.core.BCChildCareRoomInfo;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.utils.BCConnect;
import com.ralmelor.bc.utils.BCConnectAsynchResult;
import com.ralmelor.bc.utils.BCUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity representing a list of Kids.
 */
public class ManageKids extends BCActivity implements DialogInterface.OnClickListener, BCConnectAsynchResult {

	ListView list;
	ListView listDisabled;
	/**
	 * Set by removeChild and read by the confirmation onClick, carrying the chosen kid from the
	 * delete button to the dialog answer.
	 */
	BCKid kidToRemove;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.managekids);
		list = (ListView) findViewById(R.id.list);
		
		if (!BCPreferences.isInvitationCodeAvailable()) {
			findViewById(R.id.ButtonSendInvitation).setVisibility(View.GONE);
		}
		addOnClickListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding here makes the list match the active user whenever this screen comes back to
		// the front.
		resetList();
	}
	
	protected void resetList() {
		BCUser user = BCUser.getActiveUser();
			
		if (user != null) {
			final List<ManageKidItem> listKids = new ArrayList<ManageKidItem>();
			if (user.kids != null) 
				for (BCKid kid : user.kids) {
					ManageKidItem item = new ManageKidItem(kid);
					listKids.add(item);
				}
			// The separator and disabled kids are added only when the feature is available and at
			// least one disabled kid exists. For example, 2 active kids and 1 disabled kid give 4
			// rows, with the separator at index 2.
			if (BCPreferences.isDisableKidFeatureAvailable() && user.disableKids != null && user.disableKids.size() > 0) {
				
				listKids.add(new ManageKidItem(true));
			for (BCKid kid : user.disableKids) {
				ManageKidItem item = new ManageKidItem(kid);
				listKids.add(item);
			}
			}
			ListManageKidAdapter adapter = new ListManageKidAdapter(getApplicationContext(), listKids) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View vi = super.getView(position,convertView,parent);

					// The position is captured so each listener reads its own row. The separator
					// row gets no listeners and keeps the delete button's default visibility.
					final int kidIndex = position;
					if (!listKids.get(kidIndex).isSeparator()) {
						vi.findViewById(R.id.kid).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								BCKid kid = listKids.get(kidIndex).getKid();
								KidSettingsActivity.startActivity(ManageKids.this, kid);
							}
						});
						View deleteBtn = vi.findViewById(R.id.delete);
						deleteBtn.setVisibility(View.VISIBLE);
						deleteBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								BCKid kid = listKids.get(kidIndex).getKid();
								// Removal goes ahead for a disabled kid, when the user has more
								// than one active kid, or when the user administers a child care.
								// For example, a parent who is not an admin and has one active kid
								// gets the error alert instead.
								if (kid.isDisable() || BCUser.getActiveUser().kids.size()>1 || BCUser.getActiveUser().isAdminChildCare()) {
									ManageKids.this.removeChild(kid);
								} else {
									// Error message - last not disable kid 
									BCUtils.showAlert(ManageKids.this, 
											BCUtils.getLabel(R.string.kidRemoveError), 
											BCUtils.getLabel(R.string.cannotRemove), 
											null);
								}
							}
						});
					}
					

					return vi;
				}
			};
			list.setAdapter(adapter);

			
		}
	}
	
	public void removeChild(BCKid kid) {
		String message = BCUtils.getLabel(R.string.kidRemoveConfirm);

		kidToRemove = kid;
		
		BCUtils.showYesNoAlert(this, message.replace("%1",kid.name), BCUtils.getLabel(R.string.Confirm), this);
	}

	/**
	 * Confirmation : disable or delete the child
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// remove or disable child
			BCUser me = BCUser.getActiveUser();
			// A kid found among the user's own active or disabled kids is detached from this
			// parent with removeparentid. Otherwise the kid is looked up in the user's child care
			// rooms.
			if (me.getIndexOfKid(kidToRemove.kidId) >= 0  || me.getIndexOfDisabledKid(kidToRemove.kidId)>=0){
				String exParams = "KidSetInfo&kid=" + kidToRemove.kidId + "&removeparentid=" + me.userId;
				BCConnect.asynchCommandRequest(this,R.string.savingPleaseWait, exParams, this, null);
			
			} else {
			// kidToRemove might be in one of our child care rooms
				for(BCChildCare accare:me.getCcl()) {
					for(BCChildCareRoomInfo room: accare.rooms) {
						// The first room containing the kid sends a removeccid request for that
						// child care, and the return stops the search so only one request is sent.
						// If no room holds the kid, nothing is sent.
						if (room.getKidIds().contains(kidToRemove.kidId)) {
							String exParams = "KidSetInfo&kid=" + kidToRemove.kidId + "&removeccid=" + accare.ccId;
							BCConnect.asynchCommandRequest(this,R.string.savingPleaseWait, exParams, this, null);
							return;
						}
					}
				}
			
			}
		}
	}

	@Override
	public void redirectToLogin() {
		startActivity(new Intent(this, LoginActivity.class));
	}

	@Override
	public void onError(String messageTitle) {
		BCUtils.showError(this, messageTitle);
	}

	@Override
	public void onSuccess(JSONObject webresult) throws JSONException {
		// The reply is the updated user. It is saved first so that resetList reads the new kid
		// lists.
		BCUser.setAndSaveActiveUser(webresult);
		resetList();
	}

	public void addOnClickListener() {
		findViewById(R.id.ButtonAddNew).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				KidSettingsActivity.startActivity(ManageKids.this,null);
				
			}
		});
		findViewById(R.id.ButtonSendInvitation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ManageKids.this.showInvitationDialog();
			}
		});
		
	}
	
	private void showInvitationDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		final EditText edittext = new EditText(this);
		alert.setMessage(BCUtils.getLabel(R.string.invitation_code_enter));
		alert.setView(edittext);

		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
		  String invitation = edittext.getText().toString();
		    // An empty code sends nothing. A non-empty code is URL-encoded before it goes into the
		    // command string.
		    if (invitation != null && invitation.length()>0) {
		    	BCConnect.asynchCommandRequest(ManageKids.this,R.string.pleaseWait, "InvitationCode&code="+URLEncoder.encode(invitation)+"&command=registerInvitationCode", ManageKids.this, null);
		    }
		  }
		});

		alert.show();		
	}
}
