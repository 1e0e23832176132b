/*
 * Shares a bitmap as a single photo through the Facebook SDK share dialog and shows a modal
 * progress dialog while the share runs. The static wait dialog is shared by both methods.
 * postToFacebook opens it on the UI thread, and every outcome path calls DismissWaitDialog to
 * close it: success, cancel, error, or a dialog that cannot be shown.
 */
package com.ralmelor.bc.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.ralmelor.bc.R;
import com.ralmelor.bc.utils.BCUtils;

public class FacebookActivity {

	static ProgressDialog waitDialog = null;
	/**
	 * Created lazily on the first share that can be shown, then reused; being static, the same
	 * manager outlives individual share calls.
	 */
	static public CallbackManager s_callbackManager = null;

	static public void DismissWaitDialog(final Activity owner) {
		owner.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (waitDialog != null)
						waitDialog.dismiss();
					// Cleared even if it was already null, so a repeated dismiss does nothing.
					waitDialog = null;
				} catch (Exception e) {

				}
			}
		});
	}

	static public void postToFacebook(final Activity owner, Bitmap bitmap) {
		waitDialog = null;
		owner.runOnUiThread(new Runnable() {
			public void run() {
				waitDialog = ProgressDialog.show(owner, BCUtils
						.getLabel(R.string.postToFacebook), BCUtils
						.getLabel(R.string.pleaseWait), true);
			}
		});

		// Initialises the SDK lazily, on first use, before any share objects are built.
		if(!FacebookSdk.isInitialized()) {
			FacebookSdk.sdkInitialize(owner);
		}

		SharePhoto photo = new SharePhoto.Builder()
				.setBitmap(bitmap)
				.build();

		SharePhotoContent content = new SharePhotoContent.Builder()
				.addPhoto(photo)
				.build();

		ShareDialog dlg = new ShareDialog(owner);
		dlg.setShouldFailOnDataError(true);
		// AUTOMATIC lets the SDK choose the share mode; if no mode can show this content, the else
		// branch closes the wait dialog and reports an error instead.
		if (dlg.canShow(content, ShareDialog.Mode.AUTOMATIC)) {
			if (s_callbackManager == null)
				s_callbackManager = CallbackManager.Factory.create();
			dlg.registerCallback(s_callbackManager,
					new FacebookCallback<Sharer.Result>() {

						@Override
						public void onSuccess(Sharer.Result result) {
							DismissWaitDialog(owner);
						}

						@Override
						public void onCancel() {
							DismissWaitDialog(owner);
						}

						@Override
						public void onError(FacebookException error) {
							DismissWaitDialog(owner);
							BCUtils.showError(owner, "2131558855 ("
									+ error.getLocalizedMessage() + ")");
						}
					});
			dlg.show(content, ShareDialog.Mode.AUTOMATIC);
		} else {
			DismissWaitDialog(owner);
			BCUtils.showError(owner, R.string.facebookError);
		}
	}

}
