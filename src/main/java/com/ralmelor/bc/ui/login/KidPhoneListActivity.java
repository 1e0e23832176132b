/*
 * Shows a list of phone contacts and lets the user add, edit or remove them. Contacts belong
 * either to one kid, named by the intent's "kid" parameter, or to the signed-in user when there is
 * no parameter. The list is rebuilt from that source on each resume and after each successful
 * removal. A removal confirms with a dialog, sends a KidSetInfo or UserSetInfo command, and saves
 * the user returned by the server.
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
import android.widget.ListView;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.utils.BCConnect;
import com.ralmelor.bc.utils.BCConnectAsynchResult;
import com.ralmelor.bc.utils.BCUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KidPhoneListActivity extends BCActivity implements DialogInterface.OnClickListener, BCConnectAsynchResult {
	BCKid kid;
	/**
	 * The JSON array shown in the list, taken from the kid or the user by initKid.
	 */
	JSONArray contacts;
	ListView list;
	LayoutInflater inflater;
	/**
	 * The name of the contact waiting for confirmation; the removal request names the contact by
	 * this value.
	 */
	String contactToRemove;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phonelist);
        initKid();
        
        list=(ListView)findViewById(R.id.list);
	    inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	addOnClickListener();		
	}
    
    protected void initKid() {
		Intent i=getIntent();
		Uri uri=i!=null?i.getData():null;
		String skidid=uri==null?null:uri.getQueryParameter("kid");
		// kid stays null when no parameter is given, and the code below reads that as working on
		// the user's own contacts.
		kid=skidid==null?null:BCUser.getActiveUser().getKid(Long.parseLong(skidid)); 
    	contacts=kid==null?BCUser.getActiveUser().contacts:kid.contacts;
    }
    
    @Override
    protected void onResume() {
		super.onResume();
		resetList();
    }
    
    protected void resetList() {
    	initKid();
    	BaseAdapter adapter=new BaseAdapter() {
			
    		@Override
			public int getCount() {
				return contacts==null?0:contacts.length();
			}
			
			@Override
			public Object getItem(int position) {
				// A JSONException is logged and null is returned, so getView would get a null
				// contact.
				try {
					return contacts.get(position);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				final JSONObject contact=(JSONObject)getItem(position);
				View vi=convertView;
			    if(convertView==null) {
			        vi=inflater.inflate(R.layout.listitem_phone, null);
			    }
			    
			    TextView tv=(TextView)vi.findViewById(R.id.name);
		       tv.setText(contact.optString("name"));
		       tv=(TextView)vi.findViewById(R.id.phone);
		       tv.setText(contact.optString("phone"));

		       ImageButton deleteBtn=(ImageButton)vi.findViewById(R.id.delete);
		        deleteBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						remove(position);
					}
				});

		        vi.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i=new Intent(KidPhoneListActivity.this,PhoneContactSetActivity.class);
						i.setData(Uri.parse("content://noskip?"+
								(kid==null?"":"kid="+kid.kidId+"&")+
								"position="+position));
						startActivity(i);
						
					}
				});
			    return vi;
			}
		};
		list.setAdapter(adapter);
	
    }

   public void remove(int position) {
	   try {
		JSONObject contact=(JSONObject)contacts.get(position);
		   String message=BCUtils.getLabel(R.string.kidRemoveConfirm);
		   // The name is read with getString, which throws if the contact has no "name"; the catch
		   // then logs the error and no dialog appears.
		   contactToRemove=contact.getString("name");
		   BCUtils.showYesNoAlert(this,message.replace("%1", contactToRemove), BCUtils.getLabel(R.string.Confirm),this);
	} catch (JSONException e) {
		e.printStackTrace();
	}
   }

	@Override
	public void onClick(DialogInterface dialog, int id) {
       dialog.cancel();
       if(id==DialogInterface.BUTTON_POSITIVE) {
    		// For example, removing "Ann" from kid 7 sends "KidSetInfo&kid=7&removecontact=Ann",
    		// and from the user's own list "UserSetInfo&removecontact=Ann".
    		String exParams=(kid==null?"UserSetInfo":"KidSetInfo&kid="+kid.kidId)+"&removecontact="+URLEncoder.encode(contactToRemove);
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
		// The saved user holds the updated contacts, and resetList reloads them through initKid.
		BCUser.setAndSaveActiveUser(result);
		resetList();
	}

	
	public void addOnClickListener() {
		final View b=findViewById(R.id.ButtonAddNew);
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent i=new Intent(KidPhoneListActivity.this,PhoneContactSetActivity.class);
				// Without a kid no data URI is set, so the editor gets no kid parameter.
				if (kid != null) {
					i.setData(Uri.parse("content://noskip?"+
							"kid="+kid.kidId));
				}
				startActivity(i);
			}
		});
		
	}
}
