/*
 * Shows the first-launch screen, which offers to register or to log in. The prompt texts, title
 * and icon are filled in from BCPreferences at creation. Each button starts its activity and
 * closes this one, so Back from there does not come back here.
 */
package com.ralmelor.bc.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.utils.BCUtils;

public class FirstLaunchActivity extends BCActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_launch);


        TextView label=(TextView)findViewById(R.id.registerLabel);
		// Swaps the "%1" placeholder in the localized text for the configured app name.
		label.setText(BCUtils.getLabel(R.string.loginRegisterDescription).replace("%1", BCPreferences.getAppName()));

		label=(TextView)findViewById(R.id.loginLabel);
		label.setText(BCUtils.getLabel(R.string.alreadyHasAccount).replace("%1", BCPreferences.getAppName()));

		TextView titleLabel=(TextView)findViewById(R.id.titleLabel);
		titleLabel.setText(BCPreferences.getAppName());

		ImageView appIcon=(ImageView)findViewById(R.id.appIcon);
		// Picks the icon by the isDailyConnect() preference.
		appIcon.setImageResource(BCPreferences.isDailyConnect() ? R.drawable.icon_dc : R.drawable.icon);

		((Button)findViewById(R.id.registerButton)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FirstLaunchActivity.this.doRegister();
			}
		});

		((Button)findViewById(R.id.loginButton)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FirstLaunchActivity.this.doLogin();
			}
		});
    }
    
    public void doRegister() {
    	Intent i=new Intent(this,RegisterActivity.class);
    	startActivity(i);
    	// Finishing here takes this screen off the back stack once the user has chosen.
    	finish();
    }

    public void doLogin() {
    	Intent i=new Intent(this,LoginActivity.class);
    	startActivity(i);
    	finish();
    }

	@Override
    public void onBackPressed() {
		// Back quits the app through HomeActivity.exit() rather than going back to a previous
		// screen.
		HomeActivity.exit();
		finish();
	}
}
