/*
 * Collects email, name, password and confirmation for a new account, checks them locally and posts
 * a UserCreate request through BCConnect, with this activity as the asynchronous callback. Button
 * clicks, the confirm field's editor action, menu items and the back key all go through doAction,
 * which either switches to LoginActivity or runs registration. On success the server's JSON
 * becomes the saved active user. The screen is then replaced by the next setup step, chosen by
 * whether the user already has kids or an invitation code is available.
 */
package com.ralmelor.bc.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.utils.BCConnect;
import com.ralmelor.bc.utils.BCConnectAsynchResult;
import com.ralmelor.bc.utils.BCUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BCActivity implements View.OnClickListener, BCConnectAsynchResult,TextView.OnEditorActionListener {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Set layout
		setContentView(R.layout.register);
		//Register event
		findViewById(R.id.register).setOnClickListener(this);
		findViewById(R.id.login).setOnClickListener(this);
		EditText confirm = (EditText)findViewById(R.id.confirm);
		confirm.setOnEditorActionListener(this);
		TextView tv = (TextView)findViewById(R.id.agreement);
		// The agreement links are shown only when BCPreferences.lg equals en, ignoring case, with
		// the domain from BCPreferences put in place of each %1; otherwise the view is emptied.
		if (BCPreferences.lg.equalsIgnoreCase("en")) {
			//Only available in english
			String txt = "By signing in, you agree to our <a href=\"http://www.%1/terms\">Terms</a> and <a href=\"http://www.%1/privacy\">Privacy</a> Policies";
			tv.setText(Html.fromHtml(txt.replace("%1", BCPreferences.getUrlDomain())));
		} else {
			tv.setText("");
		}
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		TextView tv2 = (TextView)findViewById(R.id.logindesc);
		tv2.setText(BCUtils.getLabel(R.string.alreadyHasAccount).replace("%1", BCPreferences.getAppName()));
	}
	
	@Override
	public void redirectToLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	@Override
	public void onError(String error) {
		BCUtils.showError(this, error);		
	}

	@Override
	public void onSuccess(JSONObject result) throws JSONException {
		//We are connected
		BCUser.setAndSaveActiveUser(result);
		//Did we know a kid
		BCUser bcuser = BCUser.getActiveUser();
		// When this activity runs inside a parent activity, the next screen is started from that
		// parent; otherwise it is started from this activity.
		Activity a = this.getParent();
		// Existing kids lead to RegisterKidDefinedActivity. With no kids, an available invitation
		// code leads to InvitationCodeActivity and anything else to KidSettingsActivity. finish
		// then removes the registration screen from the back stack in every branch.
		if (bcuser.kids.size()>0) {
			if (a==null) a = this;
			startActivity(new Intent(a, RegisterKidDefinedActivity.class));
		} else {
			//Do we have a code
			if (BCPreferences.isInvitationCodeAvailable()) {
				if (a==null) a = this;
				startActivity(new Intent(a, InvitationCodeActivity.class));
			} else {
				if (a==null) a = this;
				startActivity(new Intent(a, KidSettingsActivity.class));
			}
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		doAction(R.id.login);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean ret = false;
		// Only action id 6 submits the form; returning false for any other action leaves it to the
		// default editor handling.
		if (actionId==6) {
			//Go ahead
			doAction(R.id.register);
			ret = true;
		} 
		return ret;
	}
		
	@Override
	public void onClick(View v) {
		doAction(v.getId());
	}
		
	public boolean doAction(int id) {
		boolean ret = true;
		switch (id) {
		case R.id.login :
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			ret = true;
			break;
		case R.id.register :
			String email = ((TextView)findViewById(R.id.email)).getText().toString();
			String password = ((TextView)findViewById(R.id.password)).getText().toString();
			String name = ((TextView)findViewById(R.id.name)).getText().toString();
			String confirm = ((TextView)findViewById(R.id.confirm)).getText().toString();
			RadioGroup rg = (RadioGroup) findViewById(R.id.UtRadioGroup);
			int userType = rg.getCheckedRadioButtonId();
			// The checks run in order and stop at the first failure, so only one alert appears;
			// for example an email of a@b with an empty name shows only errorName. The email check
			// only requires a non-empty value that contains @.
			if (email.length()==0 || email.indexOf("@")<0) {
				BCUtils.showAlert(this, R.string.errorEmail);
			} else {
				if (name.length()==0) {
					BCUtils.showAlert(this, R.string.errorName);
				} else {
					if (password.length()==0) {
						BCUtils.showAlert(this, R.string.errorPasswordEmpty);
					} else 
						if (password.compareTo(confirm)!=0) {
							BCUtils.showAlert(this, R.string.errorPasswordMatch);
						} else {
							//Can validate
							BCPreferences.setUserName(email, password);
							List<NameValuePair> postData =  new ArrayList<NameValuePair>();
							postData.add(new BasicNameValuePair("email", email));
							postData.add(new BasicNameValuePair("name", name));
							postData.add(new BasicNameValuePair("password", password));							
							postData.add(new BasicNameValuePair("v", BCPreferences.getAppVersion()));
							// Sends 1 when the parent button is checked and 2 otherwise, including
							// when no button is checked, since getCheckedRadioButtonId then
							// returns -1.
							postData.add(new BasicNameValuePair("ut", userType==R.id.parent ? "1" : "2"));	
							BCConnect.asynchCommandRequest(this, R.string.pleaseWait, "UserCreate", this, postData);							
							// The FirstTime flag is cleared as soon as the request is queued, not
							// when it succeeds.
							BCPreferences.setBooleanSettings("FirstTime", false);
						}
				}
			}
			ret = true;
			break;
		default :
			ret = false;
		}
		return ret;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_register, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (!doAction(item.getItemId())) {			
			return super.onContextItemSelected(item);
		} else {
			return true;
		}
	}

}
