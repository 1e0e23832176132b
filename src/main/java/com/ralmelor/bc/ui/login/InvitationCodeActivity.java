/*
 * Asks for an optional invitation code during signup. An empty code goes straight to
 * KidSettingsActivity. Otherwise the code is sent as an asynchronous registerInvitationCode
 * request, and this activity gets the result through its BCConnectAsynchResult callbacks. On
 * success the returned user is saved, and the screen opened next depends on whether that user
 * already has kids.
 */
package com.ralmelor.bc.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ralmelor.bc.R;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.utils.BCConnect;
import com.ralmelor.bc.utils.BCConnectAsynchResult;
import com.ralmelor.bc.utils.BCUtils;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitationCodeActivity extends BCActivity implements BCConnectAsynchResult {
	private EditText invitationCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitation_code);
		invitationCode = (EditText)findViewById(R.id.invitationCode);

		View button=findViewById(R.id.continueButton);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				doContinue(view);
			}
		});
	}
	

	public void doContinue(View v) {
		String invitation = invitationCode.getText().toString();

		// No code entered: the invitation step is skipped and kid setup opens directly.
		if (invitation == null || invitation.length() <= 0) {
			Intent intent = new Intent(this, KidSettingsActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		// The code is URL-encoded so characters such as '&' or spaces cannot break the query
		// string.
		String exParams = "InvitationCode&code=" + URLEncoder.encode(invitation) + "&command=registerInvitationCode";

		BCConnect.asynchCommandRequest(this, R.string.pleaseWait, exParams, this, null);
	}

	@Override
	public void onError(String error) {
		BCUtils.showError(this, error);
	}

	@Override
	public void redirectToLogin() {
		Intent i=new Intent(this,LoginActivity.class);
		startActivity(i);
	}

	@Override
	public void onSuccess(JSONObject result) throws JSONException {
		// The response becomes the active user before the kids list is read, so currentUser
		// reflects the server's data.
		BCUser.setAndSaveActiveUser(result);
		BCUser currentUser = BCUser.getActiveUser();
		// With no kids the user goes on to create one. Otherwise RegisterKidDefinedActivity opens,
		// so the kids received with the invitation are used.
		if (currentUser.kids.size() == 0) {
			Intent intent = new Intent(this, KidSettingsActivity.class);
			startActivity(intent);
		}
		else {
			Intent intent = new Intent(this, RegisterKidDefinedActivity.class);
			startActivity(intent);
		}
		finish();
	}
}
