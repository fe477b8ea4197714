/*
 * Checks BWB_WebView under Robolectric: the ready listener after layout, the cookies written by
 * loadUrl, page callbacks through its web view client, and the JavaScript bridge object. Page
 * fills in setWebSetting by enabling JavaScript and installing a BWB_WebViewClient, which the
 * shadow then lets the test drive. Its showConsole is empty. The bridge part checks that a call
 * made from another thread reaches the execute listener and that its answer is loaded on the main
 * looper as a javascript: URL.
 */
package com.lorvozo.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.CookieManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BWB_WebViewTest {

	static class Page extends BWB_WebView {
		Page(Context context) {
			super(context);
		}

		@Override
		public void setWebSetting() {
			getSettings().setJavaScriptEnabled(true);
			setWebViewClient(new BWB_WebViewClient());
		}

		@Override
		public void showConsole() {
		}
	}

	@Test
	public void pageGetsItsCookiesListenersAndTheJavaScriptBridge() throws Exception {
		final List<String> events = new ArrayList<String>();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final Page page = new Page(activity);
		// "ready" is expected first in events, once the 100 ms idle after setContentView has let
		// the view lay out.
		page.setOnReadyListener(view -> events.add("ready"));
		activity.setContentView(page);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		String url = "http://pagine.example/itinerari/lista.html";
		// The id is set before loadUrl, which writes it, together with the view's width, as
		// cookies for the page's host.
		page.setInstallatioID("installazione-1");
		page.loadUrl(url);
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		String cookies = CookieManager.getInstance().getCookie("http://pagine.example/");
		assertTrue(cookies, cookies.contains("BWB-WV-InstallionID=installazione-1"));
		assertTrue(cookies, cookies.contains("BWB-WV-Width=" + page.getWidth()));

		page.setOnPageListener(new BWB_WebView.OnPageListener() {
			public void onPageStarted(BWB_WebView view, String started) {
				events.add("started " + started);
			}

			public void onPageProgressChanged(BWB_WebView view, int progress) {
			}

			public void onPageFinished(BWB_WebView view, String finished) {
				events.add("finished " + finished);
			}

			public void onPageError(BWB_WebView view, String failingUrl, int errorCode) {
				events.add("error " + errorCode);
			}
		});
		// The client is driven by hand; onPageFinished also loads a javascript: URL calling
		// BWB_init(), as the next assertion shows.
		shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		assertEquals("[ready, started " + url + ", finished " + url + "]", events.toString());
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("BWB_init()"));

		// The query string is decoded into parameters, so citta becomes "Lago d'Iseo" and the bare
		// "x" does not upset parsing; the two returned strings become the callback's arguments.
		page.setOnJavaScriptExecuteListener((view, action, parameters) -> new String[] { action + ": " + parameters.get("citta"), null });
		final BWB_WebView.BWB_JS_Object bridge = (BWB_WebView.BWB_JS_Object) shadowOf(page).getJavascriptInterface("BWB_JS_Object");
		// a page calls in on the web view's JavaBridge thread; the callback is loaded on the view's own thread
		Thread javaBridge = new Thread(() -> bridge.execute("cerca", "citta=Lago%20d'Iseo&x", "mostra"));
		javaBridge.start();
		javaBridge.join();
		// Right after the bridge thread ends, the last URL is still the BWB_init one, so the
		// callback was not loaded on that thread.
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("BWB_init()"));
		shadowOf(Looper.getMainLooper()).idle();
		// The quote in the answer is escaped as \' inside the single-quoted JavaScript string, and
		// the null element is written as a bare null.
		assertEquals("javascript:mostra('cerca: Lago d\\'Iseo',null)", shadowOf(page).getLastLoadedUrl());
	}
}
