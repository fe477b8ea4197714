/*
 * A slide-in panel that holds a WebView, a progress bar and a close button. init() must run after
 * the children are inflated, because it looks them up and wires the WebView client; the animation
 * listeners and show() use those fields. show() stores the URL and starts the slide-in, and the
 * URL is loaded only when that animation ends. The WebView stays invisible until the page
 * finishes. hide() slides the panel out, and at the end it clears cache and history and sets the
 * panel GONE.
 */
package com.evdario.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.evdario.R;
import com.evdario.activities.FramesActivity;

public class ApplicationWebView extends RelativeLayout {

   private WebView webView;
   private ProgressBar progressBar;
   Animation hideAnimation;
   Animation showAnimation;
   String urlToLoad;
   private ImageButton closeButton;

   public ApplicationWebView(Context context) {
      super(context);
      // Every constructor loads the animations, so show() and hide() work whichever constructor
      // inflation uses.
      initAnimations();
   }

   public ApplicationWebView(Context context, AttributeSet attrs) {
      super(context, attrs);
      initAnimations();
   }

   public ApplicationWebView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      initAnimations();
   }

   private void initAnimations() {
      hideAnimation  = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
      hideAnimation.setAnimationListener(new Animation.AnimationListener() {
         @Override
         public void onAnimationStart(Animation animation) {
         }

         @Override
         public void onAnimationRepeat(Animation animation) {
         }

   
         @Override
         public void onAnimationEnd(Animation animation) {
            // Clearing runs only after the slide-out, so the page stays visible while it leaves,
            // and the next show() starts with no back history.
            webView.clearCache(true);
            webView.clearHistory();
            setVisibility(View.GONE);
         }
      });
      showAnimation  = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
      showAnimation.setAnimationListener(new Animation.AnimationListener() {

         @Override
         public void onAnimationStart(Animation animation) {
            // Hidden during the slide-in so the previous page is not seen while the panel moves.
            webView.setVisibility(View.INVISIBLE);
         }

         @Override
         public void onAnimationRepeat(Animation animation) {
         }

         @Override
         public void onAnimationEnd(Animation animation) {
            // Loading waits until the panel has finished sliding in; urlToLoad holds the URL from
            // the most recent show().
            webView.loadUrl(urlToLoad);
         }
      });
   }

   public void init() {
      webView = (WebView) findViewById(R.id.application_webview);
      progressBar = (ProgressBar) findViewById(R.id.application_progress_bar);
      closeButton = (ImageButton) findViewById(R.id.application_close_button);
      // Raises the spinner and close button above the WebView so the page never covers them.
      bringChildToFront(progressBar);
      bringChildToFront(closeButton);
      webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
      webView.getSettings().setLoadWithOverviewMode(true);
      webView.getSettings().setJavaScriptEnabled(true);
      webView.setWebViewClient(new WebViewClient() {
         @Override
         public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);     
            // Every page start, including followed links, hides the view again until that page
            // finishes.
            view.setVisibility(View.INVISIBLE);
         }

         @Override
         public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            view.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
         }

         @Override
         public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only the spinner is hidden here; showing the WebView again is left to
            // onPageFinished.
            progressBar.setVisibility(View.GONE);
         }
      });

       closeButton.setOnClickListener(new OnClickListener() {
           @Override
           public void onClick(View v) {
               FramesActivity.getInstance().closeApplicationWebView();
           }
       });

   }

   public void show(String url) {
      // The spinner appears at once and is hidden only by onPageFinished or onReceivedError.
      progressBar.setVisibility(View.VISIBLE);
      urlToLoad = url;
      startAnimation(showAnimation);
      
   }

   public void hide() {
      startAnimation(hideAnimation);
   }
}
