package com.mi.umi.controlpoint;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a web page (MiSoundActivity opens it for the upgrade tutorial); the page is the intent's
 * data URI, and the upgrade tutorial on the update site when the intent carries none.
 */
public class WebViewActivity extends Activity {
	static final String UPGRADE_TUTORIAL = "https://updates.example/upgrade/tutorial.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent() != null && getIntent().getDataString() != null ? getIntent().getDataString() : UPGRADE_TUTORIAL);
	}
}
