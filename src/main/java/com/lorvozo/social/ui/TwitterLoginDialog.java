/*
 * Shows an authorization page in a WebView inside a borderless dialog and watches each page load
 * for a redirect to the callback URL. While pages load, it shows either a loading view from the
 * layout or, when built with text instead of a view id, a ProgressDialog. When a load starts on
 * the callback URL, it reads oauth_token and oauth_verifier from the query string and reports them
 * through LoginEventListener, or reports failure. It then closes itself.
 */
package com.lorvozo.social.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TwitterLoginDialog extends Dialog
{
	private String url;
	private String callbackUrl;
	private LoginEventListener loginEventListener;
	private ProgressDialog dialog;
	
	/**
	 * A loadingWheelId of -1 marks text mode, in which a ProgressDialog showing loadingWheelText
	 * replaces the layout's loading view.
	 */
	private int webViewId;
	private int loadingWheelId;
	private View loadingWheel;
	private String loadingWheelText;

	public interface LoginEventListener
	{
		void loginCompleted (Bundle data);
		void loginFailed ();
	}

	public TwitterLoginDialog (Context context, int layoutId, int webViewId, int loadingWheelId, String url, String callbackUrl, LoginEventListener eventListener)
	{
		super(context);
		this.url = url;
		loginEventListener = eventListener;
		this.callbackUrl = callbackUrl;
		this.webViewId = webViewId;
		this.loadingWheelId = loadingWheelId;
		loadingWheelText = "";
		
		setUpWindowFeatures();
		setContentView(layoutId);
	}

	/**
	 * Text-mode constructor: sets loadingWheelId to -1, so the page callbacks use a ProgressDialog
	 * instead of a view.
	 */
	public TwitterLoginDialog (Context context, int layoutId, int webViewId, String loadingWheelText, String url, String callbackUrl, LoginEventListener eventListener)
	{
		super(context);
		this.url = url;
		loginEventListener = eventListener;
		this.callbackUrl = callbackUrl;
		this.webViewId = webViewId;
		loadingWheelId = -1;
		this.loadingWheelText = loadingWheelText;
		
		setUpWindowFeatures();
		setContentView(layoutId);
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (loadingWheelId != -1)
			loadingWheel = findViewById(loadingWheelId);
		
		WebView webView = (WebView) findViewById(webViewId);
		webView.getSettings().setJavaScriptEnabled(true);
		// The client runs on every page load, including each redirect, so the callback check below
		// applies to every URL the page passes through.
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished (WebView view, String url)
			{
				super.onPageFinished(view, url);
				// In text mode, the ProgressDialog being closed here is the one that onPageStarted
				// created for this load.
				if (loadingWheelId != -1)
					loadingWheel.setVisibility(View.GONE);
				else
					dialog.dismiss();
			}

			@Override
			public void onPageStarted (WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				if (loadingWheelId != -1)
					loadingWheel.setVisibility(View.VISIBLE);
				else
				{
					// Closes any earlier progress dialog so that a chain of redirects never leaves
					// several stacked on screen.
					if (dialog != null)
						dialog.dismiss();
					dialog = ProgressDialog.show(getContext(), "", loadingWheelText, true);
				}
				
				if (url != null && url.startsWith(callbackUrl))
				{
					// Any callback URL containing "denied" counts as a refusal, wherever that word
					// appears in the URL.
					if (url.contains("denied"))
					{
						loginEventListener.loginFailed();
					}
					else
					{
						try
						{
							// Example: "cb?oauth_token=abc&oauth_verifier=xyz" splits into
							// "oauth_token=abc" and "oauth_verifier=xyz", giving token abc and
							// verifier xyz. Only the first two parameters are checked, in either
							// order. A key not found there is stored as null, and a URL with no
							// query part throws.
							String parameters = url.split("\\?")[1];
							String[] requestParameters = parameters.split("&");

							String oauthToken = null;
							String oauthVerifier = null;

							if (requestParameters[0].startsWith("oauth_token")) oauthToken = requestParameters[0].split("=")[1];
							else if (requestParameters[1].startsWith("oauth_token")) oauthToken = requestParameters[1].split("=")[1];

							if (requestParameters[0].startsWith("oauth_verifier")) oauthVerifier = requestParameters[0].split("=")[1];
							else if (requestParameters[1].startsWith("oauth_verifier")) oauthVerifier = requestParameters[1].split("=")[1];

							Bundle parameterBundle = new Bundle();
							parameterBundle.putString("oauth_token", oauthToken);
							parameterBundle.putString("oauth_verifier", oauthVerifier);

							loginEventListener.loginCompleted(parameterBundle);
						}
						catch (Throwable e)
						{
							loginEventListener.loginFailed();
						}
					}

					// Runs after either outcome, so the dialog closes once the callback URL is
					// reached.
					TwitterLoginDialog.this.dismiss();
				}
			}
		});

		webView.loadUrl(url);
	}
	
	/**
	 * Runs in both constructors before setContentView, because Android requires window features to
	 * be requested before content is added.
	 */
	protected void setUpWindowFeatures ()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
}
