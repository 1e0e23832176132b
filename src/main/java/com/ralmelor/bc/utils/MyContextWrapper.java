/*
 * Returns a context whose configuration carries the language saved in the preferences, for use as
 * a base context. With no saved language, the given context comes back unchanged.
 */
package com.ralmelor.bc.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.ui.BCActivity;

/**
 * Gives a base context that uses the app language chosen in the preferences.
 */
public class MyContextWrapper {
	public static Context wrap(Context context) {
		String lg = BCPreferences.getLanguageFromPrefs();
		if (lg == null)
			return context;
		// BCActivity.setLanguage parses "xx_YY" and sets the locale on the app resources
		BCActivity.setLanguage(lg);
		// The locale is read back from the application context after setLanguage has changed it,
		// so these calls must stay in this order.
		Configuration conf = new Configuration(context.getResources().getConfiguration());
		conf.setLocale(BCApplication.getContext().getResources().getConfiguration().locale);
		return context.createConfigurationContext(conf);
	}
}
