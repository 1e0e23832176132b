/*
 * Opens the share chooser with a text and, when given, an image that BCUtils attaches as a JPEG
 * file. The MIME type is set by whether an image is present.
 */
package com.ralmelor.bc.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.ralmelor.bc.R;
import com.ralmelor.bc.utils.BCUtils;

/**
 * Static helper that shares a text and an optional image (for Twitter or any app taking
 * ACTION_SEND).
 */
public class TwitterActivity {

	static public void Tweet(Activity owner, String text, Bitmap image) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(image == null ? "text/plain" : "image/jpg");
		// A null text is sent as an empty string.
		intent.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
		if (image != null)
			BCUtils.addImageToEmail(owner, "photo.jpg", image, intent, 100);
		owner.startActivity(Intent.createChooser(intent, BCUtils.getLabel(R.string.Tweet)));
	}
}
