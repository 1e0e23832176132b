// Stand-in for Google Analytics (Play services): a tracker that records nothing.
package com.google.android.gms.analytics;

public class Tracker {
	Tracker() {
	}

	public void setAppId(String appId) {
	}

	public void setAppVersion(String appVersion) {
	}

	public void enableExceptionReporting(boolean enable) {
	}

	public void enableAutoActivityTracking(boolean enable) {
	}

	public void setSessionTimeout(long sessionTimeout) {
	}
}
