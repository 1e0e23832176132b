/*
 * Activity with no view of its own. An action string such as widget_action1-42 is split at the
 * hyphen into action widget_action1 and widget id 42, and both are handed to
 * WidgetUtils.processAction. With no action it opens HomeActivity instead. Either way it finishes
 * at once.
 */
package com.ralmelor.bc.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralmelor.bc.ui.HomeActivity;

public class WidgetActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getAction() != null){
			String[] param=getIntent().getAction().split("-");
			String action = param[0];
			int widgetId =  Integer.valueOf(param[1]);
			WidgetUtils.processAction(this,action,widgetId);
		}else {
			startActivity(new Intent(this,HomeActivity.class));
		}
		finish();
	}
}
