// Stand-in for the Facebook SDK (share.widget): hands the photo on with a plain ACTION_SEND share intent.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
	public enum Mode { AUTOMATIC }

	private final Activity activity;
	private FacebookCallback<Sharer.Result> callback;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	public void setShouldFailOnDataError(boolean shouldFail) {
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		// The callback manager is ignored; the callback is kept here directly.
		this.callback = callback;
	}

	public boolean canShow(SharePhotoContent content, Mode mode) {
		for (SharePhoto p : content.getPhotos())
			if (p.getBitmap() != null)
				return true;
		return false;
	}

	public void show(SharePhotoContent content, Mode mode) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("image/*");
		try {
			for (SharePhoto p : content.getPhotos()) {
				Bitmap b = p.getBitmap();
				String path = b == null ? null : MediaStore.Images.Media.insertImage(activity.getContentResolver(), b, "", null);
				if (path == null)
					throw new FacebookException("The photo could not be saved for sharing");
				send.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
			}
			activity.startActivity(Intent.createChooser(send, null));
		} catch (RuntimeException e) {
			if (callback != null)
				callback.onError(e instanceof FacebookException ? (FacebookException) e : new FacebookException(e.getMessage()));
			return;
		}
		// Success is reported as soon as the chooser starts, unlike the SDK, which reports when
		// the share completes.
		if (callback != null)
			callback.onSuccess(new Sharer.Result());
	}
}
