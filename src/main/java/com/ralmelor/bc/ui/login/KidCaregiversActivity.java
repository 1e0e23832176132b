/*
 * Lists the caregivers (parents) of one kid and lets the user remove them or resend invitations.
 * The kid comes from the intent's "kid" query parameter, or the active kid if there is none.
 * initKid runs again before each list rebuild. Remove and send each confirm with a dialog first,
 * then send an asynchronous server command. A successful remove saves the returned user and
 * rebuilds the list from it.
 */
package com.ralmelor.bc.ui.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.utils.BCConnect;
import com.ralmelor.bc.utils.BCConnectAsynchResult;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.bc.utils.LazyAdapter;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class KidCaregiversActivity extends BCActivity implements DialogInterface.OnClickListener, BCConnectAsynchResult {
	/**
	 * Reloaded by initKid, so after a save it points to the kid object from the refreshed user.
	 */
	BCKid kid;
	ListView list;
	LayoutInflater inflater;
	/**
	 * Holds the caregiver chosen in remove() until the confirmation dialog answers in onClick.
	 */
	BCUser userToRemove;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kidcaregivers);
        
		initKid();		
        TextView tv=(TextView)findViewById(R.id.title);
        tv.setText(tv.getText().toString().replace("%1", kid.name));        
        
        list=(ListView)findViewById(R.id.list);
	    inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	}
    
    protected void initKid() {
		Intent i=getIntent();
		Uri uri=i!=null?i.getData():null;
		String skidid=uri==null?null:uri.getQueryParameter("kid");
		// Long.parseLong throws NumberFormatException if the parameter is not numeric.
		kid=skidid==null?BCKid.getActiveKid():BCUser.getActiveUser().getKid(Long.parseLong(skidid)); 
    }
    
    @Override
    protected void onResume() {
		super.onResume();
		resetList();
    }
    
    protected void resetList() {
    	initKid();
    	// A new adapter is built on every reset, so its rows always come from the kid loaded just
    	// above.
    	BaseAdapter adapter=new BaseAdapter() {
			
			@Override
			public int getCount() {
				// A missing kid or parents list shows an empty list instead of failing.
				return kid==null || kid.parents==null?0:kid.parents.size();
			}
			
			@Override
			public Object getItem(int position) {
				return kid.parents.get(position);
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				final BCUser caregiver=(BCUser)getItem(position);
				View vi=convertView;
			    if(convertView==null) {
			        vi=inflater.inflate(R.layout.listitem_caregivers, null);
			        LazyAdapter.ViewHolder holder=new LazyAdapter.ViewHolder();
			    	holder.text=(TextView)vi.findViewById(R.id.text);
			    	holder.image=(ImageView)vi.findViewById(R.id.image);
					  vi.setTag(holder);
			    } else {
			    	LazyAdapter.ViewHolder holder=(LazyAdapter.ViewHolder)vi.getTag();
			    }
			    
			    TextView tv=(TextView)vi.findViewById(R.id.name);
		       	tv.setText(caregiver.name==null?"":caregiver.name);
		       	tv=(TextView)vi.findViewById(R.id.email);
			       // Hidden when there is no email, though its text is still set.
			       tv.setVisibility(caregiver.email==null? View.GONE:View.VISIBLE);
		       	tv.setText("<"+caregiver.email+">");
			    // The delete button is hidden on the row for the signed-in user.
			    boolean visible=caregiver.userId!=BCUser.getActiveUser().userId;
			    ImageButton deleteBtn=(ImageButton)vi.findViewById(R.id.delete);
	        	deleteBtn.setVisibility(visible?View.VISIBLE:View.GONE);
		        deleteBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						remove(position);
					}
				});
			    ImageButton sendButton =(ImageButton)vi.findViewById(R.id.sendButton);
		        // The send button appears only when invitation codes are on and the caregiver has
		        // userId 0. The code treats that as not yet registered; a row with an id hides the
		        // button.
		        if (!BCPreferences.isInvitationCodeAvailable()) {
		        	sendButton.setVisibility(View.GONE);
		        }
		        else if (caregiver.userId == 0) {
			        sendButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
		        	    	openSendInvitation(caregiver.email);
						}
					});
		        }
				else {
					sendButton.setVisibility(View.GONE);
				}

			    return vi;
			}
		};
		list.setAdapter(adapter);
    }

   public void remove(int position) {
	   BCUser caregiver=kid.parents.get(position);
	   String message=BCUtils.getLabel(R.string.kidRemoveCargiverConfirm);
	   // The prompt names the caregiver by name, or by email if the name is null.
	   String s=caregiver.name==null?caregiver.email:caregiver.name;
	   userToRemove=caregiver;
	   BCUtils.showYesNoAlert(this,message.replace("%1", s), BCUtils.getLabel(R.string.Confirm),this);
   }

	@Override
	public void onClick(DialogInterface dialog, int id) {
       dialog.cancel();
       if(id==DialogInterface.BUTTON_POSITIVE) {
    		String exParams="KidSetInfo&kid="+kid.kidId;
    		// The removal key is chosen by what is known. An id with an email sends
    		// removeparentid; an email alone sends it URL-encoded as removeparentemail; otherwise
    		// removeccid carries the userId. For example, userId 42 with an email gives
    		// "&removeparentid=42".
    		if(userToRemove.userId>0 && userToRemove.email!=null)
    			exParams+="&removeparentid="+userToRemove.userId;
    		else if(userToRemove.email!=null)
    			exParams+="&removeparentemail="+URLEncoder.encode(userToRemove.email);
    		else
    			exParams+="&removeccid="+userToRemove.userId;
    		BCConnect.asynchCommandRequest(this, R.string.savingPleaseWait, exParams, this,null);
       }
	}

	@Override
	public void redirectToLogin() {
		Intent i=new Intent(this,LoginActivity.class);
		startActivity(i);
	}
	@Override
	public void onError(String error) {
		BCUtils.showError(this, error);
	}

	@Override
	public void onSuccess(JSONObject result) throws JSONException {
		BCUser.setAndSaveActiveUser(result);
		// resetList calls initKid again, so this call and that one both reload the kid from the
		// user just saved.
		initKid();
		resetList();
	}

	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.ButtonAddNew:
			Intent i=new Intent(this,RegisterNewKid2Activity.class);
			// Uses the same "kid" query form that initKid reads, so the next screen works on this
			// kid.
			i.setData(Uri.parse("content://noskip?kid="+kid.kidId));
			startActivity(i);
			break;
		}
	}
	
	/**
	 * Shows a confirmation with the email in place of %USER_EMAIL%. If accepted, it sends a
	 * sendInvitationForKid request, and on success shows the server's "Msg" text. The list is not
	 * rebuilt, since the user data is not replaced.
	 */
	private void openSendInvitation(final String email) {
		BCUtils.showYesNoAlert(
				this, 
				BCUtils.getLabel(R.string.cargivers_mail_send_invitation).replace("%USER_EMAIL%", email), 
				BCUtils.getLabel(R.string.Confirm), 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
				       dialog.cancel();
				       if(which==DialogInterface.BUTTON_POSITIVE) {
				    		String exParams="InvitationCode&command=sendInvitationForKid&kidId="+kid.kidId+"&email="+URLEncoder.encode(email);
				    		BCConnect.asynchCommandRequest(
				    				KidCaregiversActivity.this, 
				    				R.string.savingPleaseWait, 
				    				exParams, 
				    				new BCConnectAsynchResult() {
										
										@Override
										public void redirectToLogin() {
											Intent i=new Intent(KidCaregiversActivity.this,LoginActivity.class);
											startActivity(i);
										}
										@Override
										public void onError(String error) {
											BCUtils.showError(KidCaregiversActivity.this, error);
										}
										
										@Override
										public void onSuccess(JSONObject result) throws JSONException {
											BCUtils.showAlert(KidCaregiversActivity.this, result.getString("Msg"));
										}
									},
									null);
				       }
					}
				});
}
}
