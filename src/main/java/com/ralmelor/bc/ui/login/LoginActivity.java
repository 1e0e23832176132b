package com.ralmelor.bc.ui.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.utils.BCConnect;
import com.ralmelor.bc.utils.BCConnectAsynchResult;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to manage log in
 */
public class LoginActivity extends BCActivity implements View.OnClickListener, BCConnectAsynchResult, TextView.OnEditorActionListener{
//-------------------------
// Methods
//-------------------------
	
 /**
  * Initialize the activity
  * @param savedInstanceState
  */
 @Override
	public void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	 setContentView(R.layout.login);
	 
	 findViewById(R.id.login).setOnClickListener(this);
	 findViewById(R.id.register).setOnClickListener(this);
	 findViewById(R.id.forgotpassword).setOnClickListener(this);

	 EditText passwordField = (EditText)findViewById(R.id.password);
	 passwordField.setOnEditorActionListener(this);
	 
	 TextView registerdesc = (TextView)findViewById(R.id.registerdesc);
	 String registerDesc = BCUtils.getLabel(R.string.loginRegisterDescription);
	 // The label's "%1" placeholder is replaced with the app name; the login description below
	 // gets the same substitution.
	 registerDesc = registerDesc.replace("%1", BCPreferences.getAppName());
	 registerdesc.setText(registerDesc);

	 TextView loginDesc = (TextView)findViewById(R.id.loginDesc);
	 // This variable is reused to hold the login description text, not the register text.
	 registerDesc = BCUtils.getLabel(R.string.loginDescription);
	 registerDesc = registerDesc.replace("%1", BCPreferences.getAppName());
	 loginDesc.setText(registerDesc);

	 // verify if we have a login to fill
	 String login = getIntent().getStringExtra("login");
	 // A login passed in the intent prefills the email field and puts focus on the password field.
	 if (login != null) {
		((TextView)findViewById(R.id.email)).setText(login);
		// easy to write the password, and join...
		((EditText)findViewById(R.id.password)).requestFocus();
	 }
 }
	
 @Override
	public void onError(String messageTitle) {
		BCUtils.showError(this, messageTitle);
	}

 @Override
	public void redirectToLogin() {
		BCUtils.showError(this, BCUtils.getLabel(R.string.errorInvalidLogin));
	}

 /**
  * We get the user information.
  * A teacher with several rooms available is asked to choose one
  */
 @Override
	public void onSuccess(JSONObject webresult) throws JSONException {
		BCPreferences.s_xavDebug = false;

		// Launch settings...
		BCUser.setAndSaveActiveUser(webresult);
		final BCUser user = BCUser.getActiveUser();
		
		// Only a user whose teacher field is null is offered a room; every other user goes
		// straight to the kid check below.
		if (user.teacher == null) {
			final JSONArray rooms = user.roomsAvailableToTeach;
			if ((rooms != null) && (rooms.length()>0) ) {
				// There is just one (and not perso) : we choose the only one !!!!!
				if ((rooms.length() == 1) && (user.kids.size() == 0)) {
					JSONObject jsobj = rooms.getJSONObject(0);
					BCConnect.asynchCommandRequest(this, R.string.loginPleaseWait,
							"UserInfo&v=2&withDisable=true&asroom=" + jsobj.getLong("id") + "&pdt="
									+  BCDateUtils.getDayTimeStampFromDate(new Date()),
							this, null);
					return;
				// let the user choose the room
				} else {
					final int NB_ROOM = rooms.length();
					// One extra slot is added for the user's personal entry when they have kids.
					// For example, 3 rooms plus kids gives 4 names, and index 3 is the personal
					// entry.
					String[] names = new String[((user.kids.size()>0)?NB_ROOM+1:NB_ROOM)];
					for (int i = 0; i < rooms.length(); i++) {
						names[i] = rooms.getJSONObject(i).getString("name");
					}
					if (user.kids.size() > 0) {
						names[NB_ROOM]= BCUtils.getLabel(R.string.login_as_teacher_perso).replace(
								"%NAME%", user.name);
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(BCUtils.getLabel(R.string.login_as_teacher_title));
					builder.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int item) {
							// Picking the personal entry (index equal to the room count) sends no
							// room request and completes the login with the personal account.
							if (item< user.roomsAvailableToTeach.length()) {
								// A JSONException on the chosen room is swallowed, and the dialog
								// still closes.
								try{
									final JSONObject jsobj = user.roomsAvailableToTeach.getJSONObject(item);
									BCConnect.asynchCommandRequest(LoginActivity.this, R.string.loginPleaseWait,
											"UserInfo&v=2&withDisable=true&asroom=" + jsobj.getLong("id") + "&pdt="
													+  BCDateUtils.getDayTimeStampFromDate(new Date()),
											LoginActivity.this, null);
								} catch (JSONException e) {
								}
							} else {
								if (HomeActivity.gMainActivity != null) {
									HomeActivity.gMainActivity.onKidChangedInternal();
								}
								BCSynchronizer.getSynchronizer().synchronize();
								finish();
							}
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
					// The activity stays open here; it finishes when the personal entry is picked
					// or when the room request's onSuccess reaches the end.
					return;
				}
			}	
		}

		
		// A user with no kids and no child cares is treated as new and sent to kid settings.
		if (user.kids.size() == 0 && (user.getCcl() == null || user.getCcl().size() == 0) ) {
			// New user - no kid !!!!
			Intent intent = new Intent(this, KidSettingsActivity.class);
			startActivity(intent);
		} else {
			// gMainActivity may be null, so the refresh is skipped in that case.
			if (HomeActivity.gMainActivity != null) {
				HomeActivity.gMainActivity.onKidChangedInternal();
			}
		}
		BCSynchronizer.getSynchronizer().synchronize();

		finish();
	}

	/**
	 * if we go back from this screen
	 * We go to home activity (Exit)
	 */
	@Override
	public void onBackPressed() {
		// Back also exits the home activity, leaving the app instead of returning to home.
		HomeActivity.exit();
		finish();	
	}

	public boolean doAction(int actionId) {
		switch (actionId) {
		case R.id.login:
			// The previous user is cleared, and the new credentials are saved before the UserInfo
			// request is issued.
			BCUser.clearActiveUser();
			String login = ((TextView)findViewById(R.id.email)).getText().toString();
			String password = ((TextView)findViewById(R.id.password)).getText().toString();
			BCPreferences.setUserName(login, password);

			// Unlike the room requests, this one carries no asroom parameter. pdt is today's day
			// timestamp.
			BCConnect.asynchCommandRequest(this, R.string.loginPleaseWait, "UserInfo&withDisable=true&v=2&pdt=" + BCDateUtils.getDayTimeStampFromDate(new Date()), this, null);
			// clear the first-time flag
			BCPreferences.setBooleanSettings("FirstTime", false);
			return true;
			
		case R.id.register:
			Intent intent = new Intent(this, RegisterActivity.class);
			startActivity(intent);
			// The login screen closes when the user moves on to registration.
			finish();
			return true;

		case R.id.forgotpassword:
			// The stored language value is passed to the forgot-password page.
			String lg = "?lg=" + BCPreferences.lg;
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(BCPreferences.getNonSecuredServerUrl() + "forgotpassword" + lg));
			startActivity(myIntent);
			return true;

		}
		
		// Returning false lets onOptionsItemSelected hand unknown ids to the superclass.
		return false;
		
	}
	//--------------------------------------------------------------------------------
	// User management
	//--------------------------------------------------------------------------------
	
	/**
	 * Password enter has been pressed : launch the validation
	 */
	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
		// Only the Done action on the password field starts the login.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			doAction(R.id.login);
			return true;
		}
		return false;
	}

	/**
	 * Link management
	 */
	@Override
	public void onClick(View view) {
		doAction(view.getId());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items reuse the same ids as the buttons, so doAction handles both.
		if (!doAction(item.getItemId())) {
			return super.onContextItemSelected(item);
		} else {
			return true;
		}

	}

}
