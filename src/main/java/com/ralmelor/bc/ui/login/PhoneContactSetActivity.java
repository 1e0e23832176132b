/*
 * Edits a single name and phone contact that belongs either to a kid or to the active user. The
 * intent's data URI chooses which: its "kid" parameter picks the kid, and its "position" parameter
 * picks an existing entry to prefill. Save sends UserSetInfo or KidSetInfo with the fields, and
 * onSuccess stores the returned user and closes the screen. SelectContact either opens the
 * contacts application on the current entry or starts a phone picker, whose result
 * onActivityResult copies into the two fields.
 */
package com.ralmelor.bc.ui.login;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Intents;
import android.view.View;
import android.widget.EditText;

import com.ralmelor.bc.R;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.utils.BCConnect;
import com.ralmelor.bc.utils.BCConnectAsynchResult;
import com.ralmelor.bc.utils.BCUtils;

import java.net.URLEncoder;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unique contact detail (name and phone) editor
 */
public class PhoneContactSetActivity extends  BCActivity implements View.OnClickListener, BCConnectAsynchResult {

	/**
	 * Request code for the phone picker; onActivityResult only handles results carrying this code.
	 */
	public static final int PICK_CONTACT = 1;

	static final int SELECT_IMAGE = 10;

	BCKid kid;
	EditText nameField;
	EditText phoneField;
	/**
	 * Name of the entry loaded from the position parameter. It stays null for a new contact, and
	 * doSend compares against it to detect a rename.
	 */
	String originalName;
	int selection;

	/**
	 * Load the screen
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phonecontact_set);


		findViewById(R.id.ButtonSave).setOnClickListener(this);
		nameField = (EditText)findViewById(R.id.Name);
		phoneField = (EditText)findViewById(R.id.Phone);

		initKid();
	}

	/**
	 * Check if we have a kid to manage
	 */
	protected void initKid() {
		String skidid = null ;
		String position = null;
		JSONObject entry = null;
		JSONArray contacts = null;


		Intent i = getIntent();
		final Uri ui = (i!=null)?i.getData():null;

		skidid = (ui==null?null:ui.getQueryParameter("kid") );
		// The kid id is parsed as a long. With no kid parameter, the user's own contacts are
		// edited.
		kid = (skidid == null)?null:BCUser.getActiveUser().getKid(Long.parseLong(skidid));

		position = (ui==null?null:ui.getQueryParameter("position"));

		// Got a Kid?  Get its Contacts. Else get user's contacts
		contacts = (kid==null) ? BCUser.getActiveUser().contacts : kid.contacts;

		// A position beyond the contact array leaves the fields empty and originalName null. A
		// non-numeric position is caught by the NumberFormatException handler.
		if (position!=null && position.length()>0 && contacts != null) {
			try {
				int ipos = Integer.parseInt(position);
				if (ipos<contacts.length()) {
					entry = (JSONObject) contacts.get(ipos);
				}
				if (entry != null) {
					originalName = entry.optString("name");
					nameField.setText(originalName);
					phoneField.setText(entry.optString("phone"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sending the entry
	 * @param name
	 * @param phone
	 */
	public void doSend(String name, String phone) {
		String exParams = (kid==null)?"UserSetInfo":("KidSetInfo&kid=" + kid.kidId);
		exParams += "&cname=" + URLEncoder.encode(name)
				+"&cphone=" + URLEncoder.encode(phone);
		// On a rename, for example from "Anna" to "Ann", the request also carries removecontact
		// with the old name "Anna". Saving with the same name sends only cname and cphone.
		if ((originalName != null) && (!originalName.equals(name)) ) {
			exParams += "&removecontact="+URLEncoder.encode(originalName);
		}
		BCConnect.asynchCommandRequest(this, R.string.savingPleaseWait, exParams, this, null);
	}

	@Override
	public void onClick(View view) {
		doAction(view.getId());
	}


	/**
	 * Save to server, or show / pick a contact in the contacts application
	 */
	public boolean doAction(int actionId) {
		switch (actionId) {
		case R.id.ButtonSave:
			String name = nameField.getText().toString();
			String phone = phoneField.getText().toString();
			doSend(name, phone);
			return true;

		case R.id.SelectContact:
			// When both fields are filled, the contacts application is asked to show or create
			// this number, and success breaks out of the switch. If the fields are empty or that
			// start fails, the code falls through to the phone picker.
			if (nameField.getText().length()!=0 && phoneField.getText().toString().trim().length()!=0) {
				try {
					Intent i = new Intent(Intents.SHOW_OR_CREATE_CONTACT, Uri.parse(String.format("tel: %s", phoneField.getText())));
					i.putExtra(Intents.Insert.NAME, nameField.getText());
					i.putExtra(Intents.Insert.PHONE, phoneField.getText());
					startActivity(i);
					break;
				} catch (Exception ex) {
					BCUtils.log(Level.SEVERE, "can't start activity", ex);
				}
			}
			try {

				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				startActivityForResult(intent, PICK_CONTACT);
				break;

			} catch (Exception et) {
				BCUtils.log(Level.SEVERE, "can't start activity", et);
			}

		}
		// SelectContact also ends here and returns false; only Save returns true.
		return false;
	}


	/**
	 * End of external application 
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		if ((resultCode == RESULT_OK) && (reqCode == PICK_CONTACT)) {
			Uri contactData = (data != null) ? data.getData() : null;

			if (contactData != null) {
				Cursor c = null;
				try {
					c = getContentResolver().query(
							contactData,
							new String[] {
									android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
									android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER
							}, null, null, null);
					// Only the first row is read. Column 0 is the display name and column 1 the
					// number, in the order of the projection above, and null values become empty
					// strings.
					if ((c != null) && (c.moveToFirst())) {
						String phone = c.getString(1);
						String name = c.getString(0);
						nameField.setText((name == null) ? "" : name);
						phoneField.setText((phone == null) ? "" : phone);
					}
				} catch (Exception et) {
					BCUtils.log(Level.SEVERE, "Error", et);
				} finally {
					// The cursor is closed in finally, so it is released even when the query or
					// reading fails.
					if (c != null) {
						c.close();
					}
				}
			}
		}
	}

	/**
	 * Error management
	 */
	@Override
	public void redirectToLogin() {
		startActivity(new Intent(this, LoginActivity.class));
	}

	@Override
	public void onError(String messageTitle) {
		BCUtils.showError(this, messageTitle);
	}

	/**
	 * Here we have a complete information about user (or kids) 
	 * The save has been done here. We refresh user (kids) information and to finish 
	 * Come back to the previous screen
	 */
	@Override
	public void onSuccess(JSONObject webresult) throws JSONException {
		// The reply holds the updated user. It is saved before finish so the previous screen can
		// read the new contact list.
		BCUser.setAndSaveActiveUser(webresult);
		finish();
	}


}
