/*
 * Copies cookies from an Apache HttpClient CookieStore into the WebView CookieManager so pages
 * loaded from url send them.
 */
package com.lorvozo.android.util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class WebViewUtil {
	
	public static void setWebViewCookie(Context ctx, CookieStore bcs, String url) {

		CookieSyncManager.createInstance(ctx);
    	CookieSyncManager.getInstance().startSync();
    	CookieManager cookieManager = CookieManager.getInstance();
    	cookieManager.setAcceptCookie(true);
    	
    	List<Cookie> cookies = bcs.getCookies();
    	for (Cookie cookie : cookies) {
    		// Only name=value is passed, so each cookie is scoped by url rather than its stored
    		// domain and path.
    		cookieManager.setCookie(url, cookie.getName() + "=" + cookie.getValue());
    	}
	}

}
