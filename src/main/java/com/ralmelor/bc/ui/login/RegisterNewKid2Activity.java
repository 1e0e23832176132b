/*
 * Second step of registering a kid: the user may enter a caregiver email, which is saved to the
 * server through a KidSetInfo request for the kid that initKid resolves. When an invitation code
 * is available, typing in the email field is debounced. Two seconds after the last qualifying
 * change, an Autocomplete request reports whether that email already belongs to a user. A
 * successful save stores the returned user, may open a mail chooser with an invitation, and closes
 * the screen. The email typed at save time is kept in the email field so that onSuccess can read
 * it.
 */
package com.ralmelor.bc.ui.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.utils.BCConnect;
import com.ralmelor.bc.utils.BCConnectAsynchResult;
import com.ralmelor.bc.utils.BCUtils;

import java.net.URLEncoder;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterNewKid2Activity extends BCActivity implements View.OnClickListener, BCConnectAsynchResult {
	static final int SELECT_IMAGE = 10;
	/**
	 * Single-thread scheduler, created on the first autocomplete and shut down in onDestroy.
	 */
	ScheduledExecutorService scheduler;
	/**
	 * Pending or running autocomplete; each new qualifying change cancels it before scheduling
	 * another.
	 */
	ScheduledFuture autocompleteTask;
	/**
	 * The kid being edited, set by initKid before any view text uses its name.
	 */
	BCKid kid;
	int selection;
	/**
	 * Email captured on save; onSuccess reads it to address the invitation mail.
	 */
	String email;
	EditText emailField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registernewkid2);
		findViewById(R.id.ButtonSkipStepId).setOnClickListener(this);
		findViewById(R.id.ButtonSave).setOnClickListener(this);
		initKid();
		//Set name
		TextView tv = (TextView)findViewById(R.id.DescId);
		tv.setText(BCUtils.getLabel(R.string.RegisterKid2Desc).replace("%1", kid.name));
		TextView tv2 = (TextView)findViewById(R.id.Desc2Id);
		tv2.setText(BCUtils.getLabel(R.string.RegisterKid2Info).replace("%1", kid.name));
		Intent newIntent = getIntent();
		String uriString = null;
		if (newIntent!=null) uriString = newIntent.getDataString();
		//Is it Landscape
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		boolean bLandscape = (display.getWidth()>display.getHeight());
		// The skip button is hidden in landscape, judged by a display wider than it is tall, or
		// when the intent data string starts with the noskip content prefix.
		if (bLandscape || (uriString!=null && uriString.startsWith("content://noskip"))) {
			findViewById(R.id.ButtonSkipStepId).setVisibility(View.GONE);
		}
		//Case of carggiver invitation
		((TextView)findViewById(R.id.idTextInvite)).setText(BCUtils.getLabel(R.string.RegisterKid2Invite).replace("%1", BCPreferences.getAppName()));
		emailField = ((EditText)findViewById(R.id.EmailId));
		// With an invitation code, the email layout is swapped for the message layout and lookups
		// are attached to text changes. Without one, no watcher is added, so autocomplete never
		// runs.
		if (BCPreferences.isInvitationCodeAvailable()) {
			findViewById(R.id.inviteEmailLayout).setVisibility(View.GONE);
			findViewById(R.id.invitationMessageLayout).setVisibility(View.VISIBLE);
			//Add text change
			TextWatcher verifyEmailWatcher = new TextWatcher(){
				@Override
				public void afterTextChanged(Editable s) {
					emailChange();
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {
				}
		
				@Override
				public void onTextChanged(CharSequence s, int start,int before, int count) {
				}  
			};
			emailField.addTextChangedListener(verifyEmailWatcher);
			}
	}
	
	@Override
	public void onDestroy() {
		if (autocompleteTask!=null) autocompleteTask.cancel(true);
		if (scheduler!=null) scheduler.shutdown();
		super.onDestroy();
	}
	
	private void emailChange() {
		((TextView)findViewById(R.id.invitationMessage)).setText("");
		String s = emailField.getText().toString();
		int atIndex = s.indexOf("@");
		int dotIndex = s.lastIndexOf(".");
		if (atIndex>0 && dotIndex>0 && atIndex<dotIndex) {
			//Can perform check
			if (!s.endsWith(".")&&!s.endsWith(".c")&&!s.endsWith(".co")) {
				doDelayAutocomplete(s);
			}
		}
	}
	private void doDelayAutocomplete(final String email) {
		if (scheduler==null) scheduler = Executors.newScheduledThreadPool(1);
		//Cancel if running
		if (autocompleteTask!=null) autocompleteTask.cancel(false);
		//Launch auto complete in 2 s
	    autocompleteTask = scheduler.schedule(new Runnable() {
	       public void run() {
	    	   doAutocomplete(email);
	       }
	     }, 2, TimeUnit.SECONDS);			
	}
	
	private void doAutocomplete(String email) {
		BCUser user = BCUser.getActiveUser();
		// Runs on the scheduler thread and sends the request only when hasChildcareNotDeployed is
		// false.
		if (!user.hasChildcareNotDeployed()) { 
			//Lauch request
			String exParams = "Autocomplete&email="+URLEncoder.encode(email);
			BCConnect.asynchCommandRequest(this, 0, exParams, new BCConnectAsynchResult(){
	
				@Override
				public void redirectToLogin() {
					startActivity(new Intent(RegisterNewKid2Activity.this, LoginActivity.class));
				}
	
				// Lookup failures are ignored and leave the message empty.
				@Override
				public void onError(String error) {
				}
	
				@Override
				public void onSuccess(JSONObject object) throws JSONException {
					String info;
					// A found user's name, the app name and the kid's name fill the message;
					// otherwise only the app name is inserted.
					if (object.getBoolean("found")) {
						info = BCUtils.getLabel(R.string.cargivers_enter_email_found).replace("%NAME%", object.getJSONObject("user").getString("Name"))
								.replace("%APP_NAME%", BCPreferences.getAppName()).replace("%CHILD_NAME%", kid.name);
					} else {
						info = BCUtils.getLabel(R.string.cargivers_enter_email_not_found).replace("%APP_NAME%", BCPreferences.getAppName());
					}
					((TextView)findViewById(R.id.invitationMessage)).setText(info);							
				}
			}, null);
		}
	}

	protected void initKid() {
		String sKid = null;
		Uri uri = null;
		Intent myIntent = getIntent();
		if (myIntent!=null) uri = myIntent.getData();
		// The kid id comes from the kid query parameter of the intent data, and without it the
		// active kid is used. A non-numeric value makes Long.parseLong throw.
		if (uri !=null) {
			sKid = uri.getQueryParameter("kid");
		}
		if (sKid!=null) { 
			BCUser user = BCUser.getActiveUser();
			this.kid = user.getKid(Long.parseLong(sKid));
		} else {
			this.kid = BCKid.getActiveKid();
		}
	}
	/**
	 * Posts the kid id and the URL-encoded email as a KidSetInfo command; the result returns to
	 * this activity's onSuccess.
	 */
	public void doSend(String sEmail) {
		//Save and complete
		String exParams = "KidSetInfo&kid="+kid.kidId+
						"&email="+URLEncoder.encode(sEmail);
		BCConnect.asynchCommandRequest(this, R.string.savingPleaseWait, exParams, this, null);			
	}

	@Override
	public void onClick(View v) {
		doAction(v.getId());
	}
	
	public boolean doAction(int id) {
		boolean ret = true;
		switch (id) {
		case R.id.ButtonSave :
			email =((EditText) findViewById(R.id.EmailId)).getText().toString();
			// An empty email saves nothing and just closes the screen, the same as skipping.
			if (email==null || email.length()==0) {
				this.finish();
			} else {
				doSend(email);
			}
			ret = true;
			break;
		case R.id.ButtonSkipStepId :
			this.finish();
			ret = true;
			break;
		default :
			ret = false;
		}
		return ret;
		
	}


	@Override
	public void redirectToLogin() {
		startActivity(new Intent(this, LoginActivity.class));
		
	}

	@Override
	public void onError(String error) {
		BCUtils.showError(this, error);
	}

	@Override
	public void onSuccess(JSONObject result) throws JSONException {
		// The invitation mail is offered only when no invitation code is available and the
		// SendEmailId toggle is checked.
		boolean bSend = !BCPreferences.isInvitationCodeAvailable() && ((ToggleButton)findViewById(R.id.SendEmailId)).isChecked();
		if (bSend) {
			//Send it
			String mailTitle = BCUtils.getLabel(R.string.RegisterMailTitle);
			// Subject placeholders are %1 kid name and %2 app name; body placeholders are %1 kid
			// name, %2 server URL, %3 active user's name and %4 app name.
			mailTitle = mailTitle.replace("%1", kid.name).replace("%2", BCPreferences.getAppName());
			
			String mailBody = BCUtils.getLabel(R.string.RegisterMailContent);
			mailBody = mailBody.replace("%1", kid.name).replace("%2", BCPreferences.getNonSecuredServerUrl())
								.replace("%3", BCUser.getActiveUser().name).replace("%4", BCPreferences.getAppName());
			
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email.toString()});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailTitle);
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mailBody));
			startActivity(Intent.createChooser(emailIntent, BCUtils.getLabel(R.string.pleaseWait)));
		}
		// The user is saved from the response after any mail intent is started, and the screen
		// closes either way.
		BCUser.setAndSaveActiveUser(result);
		finish();
	}	
}
