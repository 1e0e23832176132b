/*
 * Posts an incident entry with a running timer, and can share its text and notes by tweet or
 * email. It fills in the category, the timer id and the maximum duration before the shared timer
 * base class sets up. Saving is refused while the status text is empty.
 */
package com.ralmelor.bc.ui.post;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCTimer;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.TwitterActivity;
import com.ralmelor.bc.utils.BCUtils;

public class PostIncidentLayout extends PostGenericWithTimerLayout
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		category = 2900;
		canSaveInFuture = true;
		// Timer limit and id are set before super.onCreate so the base class already sees them
		// during setup.
		MAX_DURATION = BCTimer.INCIDENTTIMER_MAXDURATION;
		TIMER_ID = BCTimer.TIMERID_INCIDENT;
		
		super.onCreate(savedInstanceState);

		//Notes always visible in landscape
		if (isLandscapeOrientation)
		{
			notes.setVisibility(View.VISIBLE);
		}

	}
    public int getLayoutId()
    {
    	return R.layout.postincidentlayout;
    }

    //Process methods
    public void doTweet()
    {
    	TwitterActivity.Tweet(this, notes.getText().toString(), null);
    }
    
	public void doEmail()
	{
    	Intent emailIntent = new Intent();
        emailIntent.setType("text/plain");
        BCKid kid = this.getKid();
        if (kid != null)
            emailIntent.putExtra(Intent.EXTRA_EMAIL, kid.getEmailListOfCaregiversExceptMe(BCUser.getActiveUser()));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, text.getText().toString());
        emailIntent.putExtra(Intent.EXTRA_TEXT, notes.getText().toString());
        emailIntent.setAction(Intent.ACTION_SEND);
        startActivity(Intent.createChooser(emailIntent, BCUtils.getLabel(R.string.pleaseWait)));
	}

    public boolean doSave()
    {
    	boolean saved = false;
    	// An empty status text shows an error alert and returns false without calling the base
    	// save.
    	if (text.getText().length() == 0)
    		BCUtils.showAlert(this, BCUtils.getLabel(R.string.error_title));
    	else
    		saved = super.doSave();
    	return saved;
    }

}
