// Stand-in for the Facebook SDK: the share stand-in reports at once, so no activity result is pending.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					// Always false, unlike the SDK, which handles results for registered
					// callbacks.
					return false;
				}
			};
		}
	}
}
