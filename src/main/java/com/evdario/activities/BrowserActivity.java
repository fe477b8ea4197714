/*
 * Full-screen in-app browser started by startNewInstance in one of two modes: a frame/button mode
 * that shows the icon, title and timestamp above the page, or a plain mode that carries only a
 * URL. The intent is read in onResume on the first resume only, which sets up the WebView clients
 * and calls executeLoadUrl. Those clients keep the loading flag, which onPrepareOptionsMenu and
 * doAction read to switch refresh between stop and reload and to disable navigation. mailto,
 * market and tel links are sent outside the WebView.
 */
package com.evdario.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.utils.ImageCache;
import com.utils.Utils;
import com.utils.net.HttpEngine;
import com.evdario.App;
import com.evdario.C;
import com.evdario.Logger;
import com.evdario.R;
import com.evdario.model.DataButton;
import com.evdario.model.DataFrame;
import com.evdario.ui.State;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

@SuppressLint("NewApi")
public class BrowserActivity extends State{
	private ProgressBar progressBar;
	private WebView webview;
	/**
	 * Also acts as the "already set up" marker: onResume skips all setup once this is non-null.
	 */
	private String url;
	/**
	 * Set by page start, cleared by page finish or error; read by the menu and the refresh action.
	 */
	private boolean loading;
	private ImageView buttonImage;
	private TextView frameTitle;
	private TextView frameTimestamp;
	/**
	 * Only set for x2.tv links that carry a frame id; sendMail falls back to a default subject
	 * when it is null.
	 */
	private DataFrame frame;
	private boolean disableToast = true;
	private RelativeLayout contentPageInfo;
	private Toast toast;

	/**
	 * The mode depends on whether both button and frame are non-null. With both, detailed extras
	 * are stored and onResume finds no browserViewUrl; otherwise only browserViewUrl is stored. A
	 * non-null url argument takes precedence over button.link. App.currentChannelInfo must be set
	 * in the detailed mode.
	 */
	public static void startNewInstance(String url, DataButton button, DataFrame frame, String comment) {
		Intent myIntent = new Intent(App.instance, BrowserActivity.class);
		if(button!=null && frame != null) {

			if (!Utils.isStringEmpty(button.actionLabel)) {
				myIntent.putExtra("x2tvAction", button.actionLabel);
				myIntent.putExtra("message", button.actionComment);
				myIntent.putExtra("actionComment", comment);
			}
			else {
				myIntent.putExtra("x2tvAction", "");
				myIntent.putExtra("message", false);
				myIntent.putExtra("actionComment", "");
			}

			myIntent.putExtra("url", url != null ? url : button.link);
			myIntent.putExtra("buttonBitmapUrl", button.iconLink);
			myIntent.putExtra("title", frame.frameTitle);
			myIntent.putExtra("timestamp", frame.pushTimestamp);
			myIntent.putExtra("iconId", button.id);
			myIntent.putExtra("frameId", frame.id);
			myIntent.putExtra("channelId", App.currentChannelInfo.getId());
		} else {
			myIntent.putExtra("browserViewUrl", url);
		}
		App.instance.startActivity(myIntent);
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setFullscreen();

		setContentView(R.layout.browser_activity);

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		webview = (WebView) findViewById(R.id.browser_web_view);
		// Kept hidden until the first onPageFinished, so a half-drawn page is never shown.
		webview.setVisibility(View.INVISIBLE);

		buttonImage = (ImageView) findViewById(R.id.browser_content_image);
		frameTitle = (TextView) findViewById(R.id.browser_content_title);
		frameTimestamp = (TextView) findViewById(R.id.browser_content_time);
		contentPageInfo = (RelativeLayout) findViewById(R.id.browser_content_info);
		
		// Inherited from State; assigned the browser menu resource.
		menuId = R.menu.browser;
		
		// The timestamp text set in onResume stays hidden, since nothing in this class makes it
		// visible again.
		frameTimestamp.setVisibility(View.GONE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// loadUrl is only cancelled if a task was assigned.
		if (loadUrl != null) {
			loadUrl.cancel(true);
		}
		// The WebView callbacks check webview for null, so nulling it here turns late progress or
		// finish callbacks into no-ops.
		if (webview != null) {
			webview.stopLoading();
			webview = null;
		}
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		url = null;
		frame = null;
	}

	@Override
	protected void onMessage(Message msg) {
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		 overridePendingTransition(R.anim.fade_in,R.anim.fade_out);

		// Setup and loading happen once per activity instance; later resumes, for example after
		// returning from the mail chooser, keep the current page.
		if (url != null) {
			return;
		}

		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setUserAgentString(App.userAgent);
        webview.clearCache(true);
        webview.clearHistory();
		webview.getSettings().setLoadWithOverviewMode(true);

		if (getIntent() != null && getIntent().getExtras() != null) {
			// A missing browserViewUrl selects the detailed mode, which reads the url extra and
			// the frame and button extras.
			url = getIntent().getExtras().getString("browserViewUrl");
			if(url==null) {
				url = getIntent().getExtras().getString("url");
				// Spaces are percent-encoded so the WebView receives a valid URL.
				url = url.replace(" ", "%20");
				String frameId = getIntent().getExtras().getString("frameId");
				String channelId = getIntent().getExtras().getString("channelId");
				String iconId = getIntent().getExtras().getString("iconId");
				String x2tvAction = getIntent().getExtras().getString("x2tvAction");
				String comment = getIntent().getExtras().getString("actionComment");
				// The icon is looked up by frame id and icon URL; when null, the image view keeps
				// its layout default.
				Bitmap buttonBitmap = ImageCache.getInstance(1).get(frameId, getIntent().getExtras().getString("buttonBitmapUrl"), "", false);
	
				if (buttonBitmap != null) {
					buttonImage.setImageBitmap(buttonBitmap);
				}
				
				frameTitle.setText(getIntent().getExtras().getString("title"));
				// The stored timestamp is subtracted from 9999999999 and the difference is treated
				// as seconds; DateFormat expects milliseconds, hence the factor of 1000. For
				// example, a stored 8300000000 gives 1699999999 s, or 1699999999000 ms.
				long maxTimestamp = 9999999999L;
				String dateFormat = getResources().getString(R.string.DateFormatTimelinePattern);
				frameTimestamp.setText(
					Utils.capitalize(
						DateFormat.format(dateFormat,
							    (maxTimestamp - getIntent().getExtras().getLong("timestamp")) * 1000).toString(), null, true)
				);

				// links to x2.tv get the channel, icon and frame ids appended
				if(url.contains("x2.tv")) {
					url += "?channelId=" + channelId + "&iconId=" + iconId;
					if (frameId != null) {
						url += "&frameId=" + frameId;
						// Looks up the frame so sendMail can use its title for the subject.
						frame = FramesActivity.getInstance().getFrameWithId(frameId);
					}
				}
			} else {
				url = url.replace(" ", "%20");
				// Plain mode has no frame data, so the header with icon and title is hidden.
				contentPageInfo.setVisibility(View.GONE);
			}
			final BrowserActivity activity = this;
			// Forwards every progress change to setLoading; the null check skips callbacks that
			// arrive after onDestroy.
			webview.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					if(webview!=null) {
						activity.setLoading(newProgress);
					}
				}
			});
			webview.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
						// Shows the bar again for each new page, including the first load, whose
						// bar executeLoadUrl has hidden.
						loading = true;
						progressBar.setVisibility(View.VISIBLE);
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					if(webview!=null) {
						super.onPageFinished(view, url);
						// The first finished page reveals the WebView that onCreate hid.
						webview.setVisibility(View.VISIBLE);
						loading = false;
						progressBar.setVisibility(View.GONE);
					}
				}
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// Clears the flag so the menu turns stop back into refresh; the WebView stays
					// invisible if the first load failed.
					loading = false;
					progressBar.setVisibility(View.GONE);
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					if (url.startsWith("mailto:")) {
			            String[] recipients = new String[] { url.substring(url.indexOf(":") + 1) };
			            Intent mEmail = new Intent(Intent.ACTION_SEND);
			            mEmail.setType("text/html");
			            mEmail.putExtra(Intent.EXTRA_EMAIL, recipients);
			            startActivity (mEmail);
					} 
					else if (url.startsWith("market:")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					}
					else if (url.startsWith("tel:")) {
						Utils.sendMessage(App.instance.handler, 24, url);
					}
					else {
						return super.shouldOverrideUrlLoading(view, url);
					}
					return true;
				}
			});

			executeLoadUrl(url);
		}
	}
	
	private ProcessBrowserCall loadUrl;

	/**
	 * On API 10 and below, caching is turned off and the cache, form data and history are cleared
	 * before each load.
	 */
	private void executeLoadUrl(String url) {

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
			webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webview.clearCache(true);
			webview.clearFormData();
			webview.clearHistory();
		}else{
			System.out.println("noclean");
		}
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept-Encoding", "gzip,deflate,bzip2,sdch");
		headers.put("Accept-Charset", "utf-8, iso-8859-1, utf-16, *;q=0.7");
		headers.put("X-X2TV-LOCALE", App.currentLanguage);
		headers.put("X-X2TV-ClientVersion", App.getVersionName());
		headers.put("User-Agent", App.userAgent);

		// The stored cookie is only attached for the host of C.HOST, for x2.tv, or for its
		// subdomains. For example "news.x2.tv" matches, but "otherx2.tv" does not, because the
		// suffix must include the dot.
		String cookie = App.getAppSettingsString("cookie");
		String host = Uri.parse(url).getHost();
		if (!TextUtils.isEmpty(cookie) && host != null && (host.equals(Uri.parse("http://" + C.HOST).getHost())
				|| host.equals("x2.tv") || host.endsWith(".x2.tv"))) {
			headers.put("cookie", cookie);
		}
		
		if (!Utils.isStringEmpty("")) {
			headers.put("X_X2TV_FORCE_STAGING", ""); //in questo caso non ci servono i valori quindi li lasciamo blank
		}
		// loadUrl returns before the page loads, so the bar is hidden here and shown again by
		// onPageStarted.
		webview.loadUrl(url, headers);
		progressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Fetches a URL off the UI thread and hands the text to showHTTPContent on the UI thread;
	 * isPage selects the extra page headers and the shared cookie store.
	 */
	private class ProcessBrowserCall extends AsyncTask<String, Integer, String> { 
		
		boolean isPage;
		
		public ProcessBrowserCall(boolean isPage) {
			this.isPage = isPage;
		}
		
		@Override
		protected String doInBackground(String... params) {

			return getHttpContent(params[0], isPage);
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			super.onPostExecute(result);
			
			showHTTPContent(result);
		}
    }
     
	/**
	 * A null result is skipped. Using the field url as the base lets relative links in the content
	 * resolve against the page address.
	 */
	private void showHTTPContent(String content) {

    	if (content != null) {
    		Logger.debug(getClass().getName(), "http content= " + content);
    		webview.loadDataWithBaseURL(url, content, "text/html", "utf-8", "");
    	}
    }
	
	/**
	 * Uses a new client for each call and returns an empty string, never null, when the status is
	 * not 200 or any exception occurs.
	 */
	private String getHttpContent(String url, boolean isPage) {
		
		HttpClient httpClient = new DefaultHttpClient();
 		InputStream is = null;
 		String httpContent = "";
 		
 		try {
 			HttpContext httpContext = new BasicHttpContext();
 			HttpGet httpget;
 			HttpResponse httpResponse = null;
 			

				if (!url.startsWith("http://")) {
					url = "http://" + url;
				}

				URI uri = new URI(url);

				httpget = new HttpGet(uri);
				
	
			
			if (isPage) {
				httpget.setHeader("Accept-Encoding", "gzip,deflate,bzip2,sdch");
			}
			httpget.setHeader("Accept-Charset", "utf-8, iso-8859-1, utf-16, *;q=0.7");

			if (isPage) {
				httpget.setHeader("X-X2TV-LOCALE", App.currentLanguage);
				httpget.setHeader("X-X2TV-ClientVersion", App.getVersionName());
				// Page requests share HttpEngine's cookie store through the request context.
				httpContext.setAttribute(ClientContext.COOKIE_STORE, HttpEngine.cookieStore);
			}
			httpget.setHeader("User-Agent", App.userAgent);
			String cookie = App.getAppSettingsString("cookie");
			if (!TextUtils.isEmpty(cookie)) {
				httpget.setHeader("Cookie", cookie);
			}
			String accessLevel = App.getAppSettingsString("access_level");
			if (!TextUtils.isEmpty(accessLevel)) {
				httpget.setHeader("accesslevel", accessLevel);
			}
			if (!Utils.isStringEmpty("")) {
				httpget.setHeader("X_X2TV_FORCE_STAGING", ""); //in questo caso non ci servono i valori quindi li lasciamo blank
			}			

			// Execute the HTTP request
 			httpResponse = httpClient.execute(httpget, httpContext);
			
 			if (httpResponse.getStatusLine().getStatusCode() == 200) {
 				
 				HttpEntity httpEntity = httpResponse.getEntity();
 				
 				Logger.debug(getClass().getName(), "Executed! " + httpEntity.getContentLength() + " chunked? " + httpEntity.isChunked() + " httpResponse: " + httpResponse.getStatusLine().getStatusCode());

 				// Buffering reads the whole body into memory before decoding.
 				BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(httpEntity);
 				
 				// Only a gzip Content-Encoding is unwrapped; any other body is read as it is.
 				if (httpEntity.getContentEncoding() != null && "gzip".equalsIgnoreCase(httpEntity.getContentEncoding().getValue())) {

 					is = new GZIPInputStream(bufferedEntity.getContent());
 	            }
 	            else {
 	            	is = bufferedEntity.getContent();
 	            }
 				
 				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
 				StringBuilder sb = new StringBuilder();
            
 				String line = null;

            // readLine strips line terminators, so the lines are joined with no separator.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            
            httpContent = sb.toString();

            Logger.debug(getClass().getName(), "getHttpContent() http content= " + httpContent);
 			}
 		} 
 		catch (Throwable e) { 
 			Logger.debug(getClass().getName(), "Error in getHttpContent(): url=" + url + " isPage=" + isPage, e);
 		}  
 		finally {
			
			// Close errors are swallowed so they cannot hide the result.
			if (is != null) {
				try {
					is.close();
				}
				catch (Exception ex) {
				}
				is = null;
			}
			
			// Shutting down the connection manager releases the connections of this one-off
			// client.
			if (httpClient != null) {
				
				httpClient.getConnectionManager().shutdown();
				httpClient = null;
			}
		}

		return httpContent;
 	}

	 /**
	  * The template is filled with the page URL and converted with Html.fromHtml, so the body is
	  * sent as styled text; the subject uses the frame title when a frame with a non-empty title
	  * was found.
	  */
	 private void sendMail(String url) {
		 String template = getString(R.string.TextEmail);
		 String formattedText = String.format(template, url);
		 String subject;
		 if (frame != null && !Utils.isStringEmpty(frame.frameTitle)){
			 
			 subject = String.format(getString(R.string.MailSubject), frame.frameTitle);
		 }
		 else {
			 subject = getString(R.string.MailSubjectDefault);
		 }
		 final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		 emailIntent.setType("text/html");

		 emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

		 emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(formattedText));
		 startActivity(Intent.createChooser(emailIntent, getString(R.string.ButtonActionShareLinkEmail)));
	 }
	 
	public void doAction(int resourceId) {
		if (resourceId == R.id.browser_menu_back) {
			webview.goBack();

		} else if (resourceId == R.id.browser_menu_forward) {
			webview.goForward();

		} else if (resourceId == R.id.browser_menu_refresh) {
			// Same rule that onPrepareOptionsMenu uses to label the item, so it acts as stop while
			// loading and as reload otherwise.
			if (loading) {
				webview.stopLoading();
			} else {
				webview.reload();
			}

		} else if (resourceId == R.id.browser_menu_send) {
			sendMail(url);
		}  
	}
	
	// shows the loading progress as a toast
	public void setLoading(int progress) {
		
		// Does nothing while disableToast is true. Otherwise one toast is built on first use, with
		// its text views shrunk to size 11, and it is reused for every update until progress
		// reaches 100, when it is cancelled.
		if (!disableToast) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				ViewGroup group = (ViewGroup)toast.getView();

		        for (int k = 0; k< group.getChildCount(); k++) {
		            final View child = group.getChildAt(k);
		            
		            if (child instanceof TextView) {
		                ((TextView)child).setTextSize(11.0f);
		            }
		        }
			}

			if (progress >= 100){
				toast.cancel();
			} else {
				toast.setText("loading...\n" + url);
				toast.setDuration(100000);
				toast.show();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean result = true;
		
		// Back always closes the activity and returns true, rather than stepping back through
		// WebView history; other keys go to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backPressed(null);
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	public void backPressed(View v) {
		finish();
		// Called after finish so the fade animations apply to the closing transition.
		overridePendingTransition(R.anim.fade_in,R.anim.fade_out);

	}
	
	@Override 
	public boolean onPrepareOptionsMenu (Menu menu) {
		if (loading) {
			menu.findItem(R.id.browser_menu_refresh).setIcon(R.drawable.ic_menu_stop);
			menu.findItem(R.id.browser_menu_refresh).setTitle(R.string.BrowserStop);
		}
		else {
			menu.findItem(R.id.browser_menu_refresh).setIcon(R.drawable.ic_menu_refresh);
			menu.findItem(R.id.browser_menu_refresh).setTitle(R.string.BrowserRefresh);
		}
		
		// Navigation and sending are disabled while a page loads, and back and forward also need
		// history in that direction.
		menu.findItem(R.id.browser_menu_back).setEnabled(!loading && webview.canGoBack());
		menu.findItem(R.id.browser_menu_forward).setEnabled(!loading && webview.canGoForward());
		menu.findItem(R.id.browser_menu_send).setEnabled(!loading);

		return super.onPrepareOptionsMenu(menu);
	}
	
	// This method is called once the menu is selected      
	@Override      
	public boolean onOptionsItemSelected(MenuItem item) {              
		
		// Every item is handled by doAction and reported as consumed, including ids that doAction
		// does not recognise.
		doAction(item.getItemId());
		
		return true;   
	}
	
}
