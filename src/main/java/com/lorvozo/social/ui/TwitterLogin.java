/*
 * Shows the login page in a WebView and watches every page start. The first URL that begins with
 * the callback url ends the activity, with a result built from that URL's query parameters. A
 * spinner is shown when each page starts and hidden when it finishes.
 */
package com.lorvozo.social.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvozo.social.Constants;
import com.lorvozo.social.R;

/**
 * The login page as an Activity, as TwitterConnector starts it with "auth_url" and
 * "callback_url". When the page goes to the callback url it answers RESULT_OK with its
 * oauth_token and oauth_verifier, or RESULT_CANCELED when the user denied access.
 */
public class TwitterLogin extends Activity {

	private String callbackUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_login);

		callbackUrl = getIntent().getStringExtra(Constants.Twitter.IEXTRA_CALLBACK_URL);
		final View loadingWheel = findViewById(R.id.loading_wheel);

		WebView webView = (WebView) findViewById(R.id.twitterlogin);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				loadingWheel.setVisibility(View.VISIBLE);
				// This is a prefix match, so the callback URL is caught whatever query string
				// follows it, and the check runs when the page starts, before it loads.
				if (url != null && url.startsWith(callbackUrl)) {
					Uri uri = Uri.parse(url);
					String verifier = uri.getQueryParameter(Constants.Twitter.IEXTRA_OAUTH_VERIFIER);
					// The word denied anywhere in the URL, or a missing verifier, counts as
					// cancelled; the token is read only when a verifier is present and can itself
					// be null in the result.
					if (url.contains("denied") || verifier == null) {
						setResult(RESULT_CANCELED);
					} else {
						Intent data = new Intent();
						data.putExtra(Constants.Twitter.IEXTRA_OAUTH_TOKEN, uri.getQueryParameter(Constants.Twitter.IEXTRA_OAUTH_TOKEN));
						data.putExtra(Constants.Twitter.IEXTRA_OAUTH_VERIFIER, verifier);
						setResult(RESULT_OK, data);
					}
					// finish() runs in both branches, so the activity closes as soon as the
					// callback is seen.
					finish();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loadingWheel.setVisibility(View.GONE);
			}
		});
		webView.loadUrl(getIntent().getStringExtra(Constants.Twitter.IEXTRA_AUTH_URL));
	}
}
