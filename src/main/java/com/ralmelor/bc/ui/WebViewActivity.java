/*
 * Loads a URL in a WebView with JavaScript enabled and watches every finished page load. The first
 * load whose URL contains the callback marker ends the activity with RESULT_OK. Leaving any other
 * way returns the default canceled result.
 */
package com.ralmelor.bc.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a URL in a WebView; when a page whose URL contains the callback marker has loaded, it
 * finishes with RESULT_OK.
 */
public class WebViewActivity extends Activity {
	static final String EXTRA_URL = "url";
	static final String EXTRA_CALLBACK = "callback";

	/**
	 * requestCode comes back in the owner's onActivityResult together with the result code.
	 */
	public static void openUrl(Activity owner, String url, String callbackMarker, String cookieName, int requestCode) {
		Intent intent = new Intent(owner, WebViewActivity.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_CALLBACK, callbackMarker);
		owner.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String callbackMarker = getIntent().getStringExtra(EXTRA_CALLBACK);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// isFinishing stops a second matching page from calling finish again. Without a
				// marker, the activity never finishes by itself.
				if (callbackMarker != null && url != null && url.contains(callbackMarker) && !isFinishing()) {
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		setContentView(webView);
		// The client is attached before loading, so the first page's completion is already seen.
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}
}
