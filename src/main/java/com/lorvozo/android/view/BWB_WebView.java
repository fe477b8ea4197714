/*
 * Extends WebView so every page load carries cookies describing the view, and lets page JavaScript
 * call into Java. Before each load, the view's width, height, scale and installation id, plus any
 * extra pairs, are set as cookies on the site root of the target URL. A page script calls
 * BWB_JS_Object.execute with an action name, an ampersand-separated encoded parameter string and a
 * callback name. The decoded map goes to the OnJavaScriptExecuteListener, and the returned strings
 * come back through a javascript: URL posted to the UI thread. BWB_WebViewClient opens links to
 * other hosts in an external activity, reloads same-host links in place, runs the page's BWB_init
 * after each load and forwards page events to OnPageListener. Subclasses supply setWebSetting,
 * which runs during construction, and showConsole.
 */
package com.lorvozo.android.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class extends webView to enhance its normal capabilities and to
 * allow the BWB Javascript library to interact with the Java class.
 */
public abstract class BWB_WebView extends WebView {

	/**
	 * An interface that must be implemented by who want to know if the WebView
	 * is ready.
	 */
	public interface OnReadyListener {
		/**
		 * Is called when the WebView is now ready.
		 * 
		 * @param myWebView
		 *            the WebView that is ready.
		 */
		void onReady(BWB_WebView myWebView);
	}

	/**
	 * A listener that can be implemented to know when an action is needed by
	 * the webpage through JavaScript.
	 */
	public interface OnJavaScriptExecuteListener {
		/**
		 * Called when an action must be executed with given parameters. The
		 * action must be executed and the result must be returned.
		 * 
		 * @param myWebView
		 *            the WebView
		 * @param actionName
		 *            the name of the action to be executed
		 * @param parameters
		 *            the map of parameters (name/value) to be used for
		 *            execution
		 * @return an array of String with all parts of the result (may be null)
		 */
		public String[] onJavaScriptExecute(BWB_WebView myWebView, String actionName, Map<String, String> parameters);
	}

	/**
	 * A listener that can be implemented to know when work has been done on
	 * document load by the webview.
	 * 
	 */
	public interface OnPageListener {
		/**
		 * Called when the page starts loading.
		 * 
		 * @param view
		 *            the WebView
		 * @param url
		 *            the URL of the page
		 */
		public void onPageStarted(BWB_WebView view, String url);

		/**
		 * Called when the loading progress of the page changes.
		 */
		public void onPageProgressChanged(BWB_WebView view, int progress);

		/**
		 * Called when the page is totally loaded.
		 * 
		 */
		public void onPageFinished(BWB_WebView view, String url);

		/**
		 * Called when an error occur.
		 * 
		 */
		public void onPageError(BWB_WebView view, String failingUrl, int errorCode);
	}

	/**
	 * Fired at most once, on the first global layout; a listener set after that layout is never
	 * called.
	 */
	private OnReadyListener onReadyListener = null;
	/**
	 * Read by BWB_WebViewClient on each page start, finish and error; null means no notifications.
	 */
	public OnPageListener onPageListener = null;
	private OnJavaScriptExecuteListener onJavaScriptExecuteListener = null;

	protected String sConsoleMessage = "android.webkit.ConsoleMessage";

	protected String sZoomDensity = "android.webkit.WebSettings.ZoomDensity";

	protected Context mContext;

	/**
	 * True once the first layout pass of the view is done.
	 */
	protected boolean mReady = false;

	protected boolean mCanShowConsole = false;

	/**
	 * Console history for the WebView.
	 */
	protected List<String> mConsoleMessages = new ArrayList<String>();

	protected String msisdn;

	/**
	 * Sent as a cookie with every loaded URL.
	 * */
	protected String installationID;

	protected String url;

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public BWB_WebView(Context context) {
		super(context);
		mContext = context;
		prepare();
	}

	public BWB_WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		prepare();
	}

	public BWB_WebView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		mContext = context;
		prepare();
	}

	/**
	 * Shared by all constructors. It runs before any subclass field initializers, so setWebSetting
	 * cannot rely on subclass fields being set.
	 */
	private void prepare() {
		// The listener stays registered for every later layout too; mReady makes sure onReady is
		// delivered only on the first pass.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						if (!mReady && onReadyListener != null)
							onReadyListener.onReady(BWB_WebView.this);
						mReady = true;
					}

				});				
		// Exposes execute to page scripts as the global BWB_JS_Object; only the
		// @JavascriptInterface method is reachable from the page.
		addJavascriptInterface(new BWB_JS_Object(), "BWB_JS_Object");
		setWebSetting();
	}

	public void setInstallatioID(String installationID) {
		this.installationID = installationID;
	}

	/**
	 * Set the OnReadyListener for this webview. Leave null if you don't want
	 * notification of this event.
	 * 
	 * @param listener
	 */
	public void setOnReadyListener(OnReadyListener listener) {
		onReadyListener = listener;
	}

	/**
	 * Set the OnJavaScriptExecuteListener for this webview. Leave null if you
	 * don't want notification of this event.
	 * 
	 * @param listener
	 */
	public void setOnJavaScriptExecuteListener(OnJavaScriptExecuteListener listener) {
		onJavaScriptExecuteListener = listener;
	}

	/**
	 * Set if the console is visible in the view or not. When this flag is true
	 * a long press on the view allows the user to toggle the console.
	 * 
	 * @param flag
	 */
	public void setCanShowConsoleOnLongClick(boolean flag) {
		mCanShowConsole = flag;
	}

	/**
	 * Sets the size cookies on the site root, then the installation id and each extra pair, and
	 * only then loads the original URL, so the first request already carries them.
	 */
	public void loadUrlWithAdditionalCookies(String urlOrg,
			Map<String, String> cookiesMap) {
		String url = urlOrg;
		try {
			URL nurl = new URL(new URL(url), "/");
			url = nurl.toExternalForm();
		} catch (Exception e) {
		}

		CookieManager cookieManager = setDefaultCookies(url);
		// String concatenation writes the literal text null when no installation id was set.
		cookieManager.setCookie(url, "BWB-WV-InstallionID=" + installationID);
		if (cookiesMap != null) {
			for (String key : cookiesMap.keySet()) {
				// Each pair is written as key=value exactly as given, with no encoding.
				cookieManager.setCookie(url, key + "=" + cookiesMap.get(key));
			}
		}
		super.loadUrl(urlOrg);
	}

	/**
	 * Every ordinary load, including same-host link reloads from BWB_WebViewClient, goes through
	 * the cookie setup.
	 */
	@Override
	public void loadUrl(String url) {
		loadUrlWithAdditionalCookies(url, null);
	}

	/**
	 * Stores the given string as a cookie for url through CookieManager; nothing is loaded and no
	 * sync is started here.
	 */
	public void addHeader(String url, String header) {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setCookie(url, header);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		String url = getUrl();
		if (url != null) {
			setDefaultCookies(url);
		}
	}

	/**
	 * Update cookies info on the webview.
	 * 
	 * @param url
	 */
	private CookieManager setDefaultCookies(String url) {
		// createInstance must run before CookieSyncManager.getInstance, which fails otherwise.
		CookieSyncManager.createInstance(mContext);
		CookieSyncManager.getInstance().startSync();
		CookieManager cookieManager = CookieManager.getInstance();

		// Values come from the current layout, so a load issued before the first layout reports 0
		// for width and height.
		cookieManager.setCookie(url, "BWB-WV-Width=" + String.valueOf(getWidth()));
		cookieManager.setCookie(url, "BWB-WV-Height="+String.valueOf(getHeight()));
		cookieManager.setCookie(url, "BWB-WV-PixelRatio=" + String.valueOf(getScale()));
		return cookieManager;
	}

	/**
	 * Calls WebView.loadUrl directly, skipping the cookie setup; used for javascript: URLs, which
	 * need no cookies.
	 */
	private void loadUrlNoBWBCookies(String url) {
		super.loadUrl(url);
	}

	/**
	 * Inner rather than static so execute can reach the listener and post to this view.
	 */
	public class BWB_JS_Object {

		/**
		 * Executes the named action through the OnJavaScriptExecuteListener and,
		 * if a callback name is given, calls it back with the result.
		 */
		@JavascriptInterface
		public void execute(String actionName, String parametersString, String callbackFunctionName) {
			// Without a listener the action is dropped and the callback is never called.
			if (onJavaScriptExecuteListener == null) {
				return;
			}
			// For example "a=1&b=x%20y" becomes {a=1, b=x y}.
			Map<String, String> parameters = decodeParametersMap(parametersString);
			// Called synchronously on the calling thread, so the listener runs off the UI thread
			// and its result is awaited before the callback is built.
			String[] result = onJavaScriptExecuteListener.onJavaScriptExecute(BWB_WebView.this, actionName, parameters);
			if (callbackFunctionName != null) {
				StringBuffer url = new StringBuffer();
				url.append("javascript:");
				url.append(callbackFunctionName);
				url.append('(');
				// A result {"ok", null, "it's"} for callback cb yields
				// javascript:cb('ok',null,'it\'s'); a null array yields cb().
				if (result != null) {
					for (int i = 0; i < result.length; i++) {
						if (i > 0) {
							url.append(',');
						}
						if (result[i] != null) {
							url.append('\'');
							url.append(javascriptEncode(result[i]));
							url.append('\'');
						} else {
							url.append("null");
						}
					}
				}
				url.append(')');
				// the page calls in on its JavaBridge thread; the web view takes loads only on its own thread
				final String callbackUrl = url.toString();
				// Exceptions thrown by the callback load are swallowed.
				post(new Runnable() {
					public void run() {
						try {
							loadUrlNoBWBCookies(callbackUrl);
						} catch (Throwable t) {
						}
					}
				});
			}
		}
	}

	/**
	 * Splits on & and = before decoding, so %26 and %3D inside names or values survive.
	 * StringTokenizer skips empty tokens, so a=1&&b=2 gives two pairs. A pair without exactly two
	 * parts, such as a= or a=b=c, is dropped. A repeated key keeps its last value, and null yields
	 * an empty map.
	 */
	private Map<String, String> decodeParametersMap(String queryString) {
		Map<String, String> result = new HashMap<String, String>();
		if (queryString != null) {
			StringTokenizer st1 = new StringTokenizer(queryString, "&");
			while (st1.hasMoreTokens()) {
				StringTokenizer st2 = new StringTokenizer(st1.nextToken(), "=");
				if (st2.countTokens() == 2) {
					String key = decodeParameterPart(st2.nextToken());
					String value = decodeParameterPart(st2.nextToken());
					result.put(key, value);
				}
			}
		}
		return result;
	}

	/**
	 * URLDecoder also turns + into a space; a malformed escape such as %zz leaves the raw text
	 * unchanged because the exception is swallowed.
	 */
	private String decodeParameterPart(String value) {
		try {
			value = URLDecoder.decode(value, "UTF-8");
		} catch (Throwable t) {
		}
		return value;
	}

	private boolean isSameHost(String currentUrl, String newUrl) {
		if (currentUrl == null || newUrl == null) {
			return false;
		}
		String currentHost = Uri.parse(currentUrl).getHost();
		String newHost = Uri.parse(newUrl).getHost();
		return currentHost != null && currentHost.equalsIgnoreCase(newHost);
	}

	/**
	 * Backslashes are doubled first so the backslashes added before single quotes are not doubled
	 * again; it's becomes it\'s, and other characters pass through unchanged.
	 */
	private String javascriptEncode(String value) {
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	public void setOnPageListener(OnPageListener listener) {
		onPageListener = listener;
	}

	/**
	 * Called once from the constructor through prepare, before subclass fields are initialised.
	 */
	public abstract void setWebSetting();

	/**
	 * Allow the Webview console to be showed if the user needs to see it.
	 */
	public abstract void showConsole();
	
	/**
	 * @see WebViewClient
	 *
	 */
	protected class BWB_WebViewClient extends WebViewClient{

		public BWB_WebViewClient() {
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    // An unknown current URL also counts as a different host, so such navigations go
		    // external too.
		    if (!isSameHost(view.getUrl(), url)) {
		        try {
		            // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context. If no
		            // app handles the URL, the failure is swallowed, and true is returned either
		            // way so the WebView never loads it.
		            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            mContext.startActivity(intent);
		        } catch (Throwable t) {
		        }
		        return true;
		    }
		    // view.loadUrl goes through the overridden loadUrl, so the cookies are refreshed
		    // before the same-host page loads.
		    view.clearView();
		    view.loadUrl(url);
		    return true;
		}
		
		@Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        super.onPageStarted(view, url, favicon);
	        if (onPageListener != null) {
	        	onPageListener.onPageStarted(BWB_WebView.this, url);
	        }	        
	    }
		
		@Override
	    public void onPageFinished(WebView view, String url) {
	 		super.onPageFinished(view, url);
	        try {
				// Runs after each finished page on the cookie-free path and calls the page's
				// BWB_init only if the page defines it.
				loadUrlNoBWBCookies("javascript:if (typeof(BWB_init) == 'function') BWB_init();");
	        } catch (Throwable t) {
			}
			if (onPageListener != null) {
				onPageListener.onPageFinished(BWB_WebView.this, url);
			}
	    }
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (onPageListener != null) {
				onPageListener.onPageError(BWB_WebView.this, failingUrl, errorCode);
			}	
		}
	}

}
