package com.ralmelor.bc.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a URL in a WebView; when a page whose URL contains the callback marker has loaded, it
 * finishes with RESULT_OK, the reached URL in extra "url" and the value of the named cookie (if
 * any) in an extra of that name.
 */
public class WebViewActivity extends Activity {
	static final String EXTRA_URL = "url";
	static final String EXTRA_CALLBACK = "callback";
	static final String EXTRA_COOKIE = "cookie";

	public static void openUrl(Activity owner, String url, String callbackMarker, String cookieName, int requestCode) {
		Intent intent = new Intent(owner, WebViewActivity.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_CALLBACK, callbackMarker);
		intent.putExtra(EXTRA_COOKIE, cookieName);
		owner.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String callbackMarker = getIntent().getStringExtra(EXTRA_CALLBACK);
		final String cookieName = getIntent().getStringExtra(EXTRA_COOKIE);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (callbackMarker != null && url != null && url.contains(callbackMarker) && !isFinishing())
					finishWithUrl(url, cookieName);
			}
		});
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}

	private void finishWithUrl(String url, String cookieName) {
		Intent data = new Intent();
		data.putExtra(EXTRA_URL, url);
		String cookies = CookieManager.getInstance().getCookie(url);
		if (cookieName != null && cookies != null) {
			for (String c : cookies.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(cookieName))
					data.putExtra(cookieName, kv[1]);
			}
		}
		setResult(RESULT_OK, data);
		finish();
	}
}
