package com.rallerex.imspersonal.newsan.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rallerex.imspersonal.newsan.R;

/**
 * Shows Twitter's authorisation page (extra "URL"). When the page redirects to
 * TwitterActivity.CALLBACK_URL, the callback's oauth_verifier is returned with RESULT_OK; a
 * refused sign-in returns a null verifier. Back returns RESULT_CANCELED.
 */
public class TwitterWebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_webview);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(TwitterActivity.CALLBACK_URL)) {
					return false;
				}
				Intent result = new Intent();
				result.putExtra("oauth_verifier", Uri.parse(url).getQueryParameter("oauth_verifier"));
				setResult(RESULT_OK, result);
				finish();
				return true;
			}
		});
		webView.loadUrl(getIntent().getStringExtra("URL"));
	}
}
