package com.mi.umi.controlpoint;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a web page (MiSoundActivity opens it for the upgrade tutorial); the page is the intent's
 * data URI, and a plain empty page when the intent carries none.
 */
public class WebViewActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		if (getIntent() != null && getIntent().getDataString() != null) {
			webView.loadUrl(getIntent().getDataString());
		}
	}
}
