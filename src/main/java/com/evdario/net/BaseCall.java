/*
 * Each subclass sets destination in its start method, sends one request through the default
 * HttpEngine with itself as listener, and answers that Handler from the engine callbacks.
 * storeCookies copies the reply's Set-Cookie values into the static HttpEngine.cookieStore,
 * creating it when needed.
 */
package com.evdario.net;

import android.os.Handler;

import com.utils.net.HttpEngine;
import com.utils.net.HttpEngineListener;
import com.utils.net.HttpRequest;

import java.net.URL;

import org.apache.http.Header;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Base of the *Call classes: the Handler that gets the reply messages, a request counter for the
 * logs, and the HttpEngineListener callbacks, of which a call overrides the ones it needs.
 */
public abstract class BaseCall implements HttpEngineListener {

	protected Handler destination;
	/**
	 * Static, so it counts the requests of all calls together; subclasses only increment it.
	 */
	protected static int requestId;

	/**
	 * Chunks are not watched unless a call overrides this.
	 */
	@Override
	public boolean onHttpDataReceived(int dataReceived, byte[] data) {
		return false;
	}

	/**
	 * Keeps the cookies that the reply sets in the cookie store that every engine sends.
	 */
	protected void storeCookies(HttpRequest httpRequest) {
		// Without a response object there are no headers to read.
		if (httpRequest.httpResponse == null) {
			return;
		}
		if (HttpEngine.cookieStore == null) {
			HttpEngine.cookieStore = new BasicCookieStore();
		}
		try {
			String host = new URL(httpRequest.getURL()).getHost();
			for (Header header : httpRequest.httpResponse.getHeaders("Set-Cookie")) {
				// Only the name=value part before the first ';' is kept, and the limit of 2 keeps
				// any '=' inside the value: "sid=a=b; Path=/x" gives name sid and value a=b. The
				// header's own attributes give way to the request host and path "/".
				String[] pair = header.getValue().split(";")[0].split("=", 2);
				// A value with no '=' gives a one-element array and is skipped.
				if (pair.length == 2) {
					BasicClientCookie cookie = new BasicClientCookie(pair[0].trim(), pair[1].trim());
					cookie.setDomain(host);
					cookie.setPath("/");
					HttpEngine.cookieStore.addCookie(cookie);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Drops the reference to the destination once the call has answered.
	 */
	public void free() {
		destination = null;
	}
}
