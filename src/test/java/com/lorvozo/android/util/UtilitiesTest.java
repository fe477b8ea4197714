/*
 * Covers the util helpers: MessageDispatcher's fan-out to handlers, the DOM and pull XML parsers
 * on one sample document, the WiFi and Cellular wrappers over Robolectric's shadowed managers,
 * copying HTTP cookies into CookieManager, and PreprocessorUtils fallbacks. Every check records
 * what it sees in the shared got list. Recorder handlers append their name plus each message's
 * what, so the order of got is the order of delivery.
 */
package com.lorvozo.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;

import com.lorvozo.android.net.util.Cellular;
import com.lorvozo.android.net.util.WiFi;
import com.lorvozo.android.util.xml.BaseXMLPullParser;
import com.lorvozo.android.util.xml.XMLDOMParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.w3c.dom.NamedNodeMap;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new instance for each test, so each test starts with an empty list.
	 */
	private final List<String> got = new ArrayList<String>();

	private static final String XML = "<itinerari><itinerario id=\"7\" km=\"12.5\" pubblico=\"true\">"
			+ "<nome>Lago di Como</nome></itinerario></itinerari>";

	/**
	 * Handlers run on the main looper, so a posted message is only recorded once the test idles
	 * that looper.
	 */
	private Handler recorder(final String name) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(name + msg.what);
			}
		};
	}

	@Test
	public void messagesReachEveryRegisteredHandlerOnce() {
		MessageDispatcher dispatcher = new MessageDispatcher();
		Handler a = recorder("a");
		// This throwing listener is registered first, yet a5 and b5 still arrive, so its failure
		// stops neither delivery to later handlers nor the test.
		dispatcher.addBaseMessageListener(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				throw new IllegalStateException("a failing listener");
			}
		});
		dispatcher.addBaseMessageListener(a);
		// Adding a twice still yields a single a5, so a duplicate registration does not cause a
		// second delivery.
		dispatcher.addBaseMessageListener(a);
		dispatcher.addBaseMessageListener(recorder("b"));
		dispatcher.dispatchRouteMessage(dispatcher.obtainMessage(5));
		// dispatchRouteMessage only queues the deliveries; nothing is recorded until the looper
		// idles on the next line.
		assertTrue(got.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		dispatcher.removeBaseMessageListener(a);
		// No idle follows, so dispatchRouteMessageNow delivers at once; with a removed, only b6 is
		// added.
		dispatcher.dispatchRouteMessageNow(Message.obtain(null, 6));
		assertEquals("[a5, b5, b6]", got.toString());
	}

	@Test
	public void bothParsersReadXml() throws Exception {
		// Reads the attributes of the first itinerario element; "12.5" is exact in both float and
		// double, so a delta of 0 is enough.
		NamedNodeMap attributes = XMLDOMParser.createNewDocumentBuilder().parse(new ByteArrayInputStream(XML.getBytes("UTF-8")))
				.getElementsByTagName("itinerario").item(0).getAttributes();
		assertEquals("7", XMLDOMParser.parseAttribute(attributes, "id"));
		assertEquals(7, XMLDOMParser.parseIntAttribute(attributes, "id"));
		assertEquals(12.5f, XMLDOMParser.parseFloatAttribute(attributes, "km"), 0);
		assertEquals(12.5, XMLDOMParser.parseDoubleAttribute(attributes, "km"), 0);
		assertTrue(XMLDOMParser.parseBooleanAttribute(attributes, "pubblico"));

		new BaseXMLPullParser() {
			@Override
			protected void parseXML(String currentTagName) {
				// getNextTag returns null at the end of the input; tags are handled as they come,
				// so "7 true" is recorded before the nome text.
				for (String tag; (tag = parser.getNextTag()) != null;) {
					if (tag.equals("itinerario"))
						got.add(parser.getAttributeIntValue("id") + " " + parser.getAttributeBooleanValue("pubblico"));
					else if (tag.equals("nome"))
						got.add(parser.getText());
				}
			}
		}.load(XML.getBytes("UTF-8"));
		assertEquals("[7 true, Lago di Como]", got.toString());
	}

	@Test
	public void wifiAndCellularStateFromTheManagers() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// WiFi starts off. disable reports "off" to the listener at once, while after enable only
		// isEnabled changes; "on" waits for the state broadcast sent below.
		wifi.setWifiEnabled(false);
		WiFi.init(app);
		WiFi.WiFiListener listener = new WiFi.WiFiListener() {
			public void wifiEnabled() {
				got.add("on");
			}

			public void wifiDisabled() {
				got.add("off");
			}
		};
		WiFi.disable(listener);
		WiFi.enable(listener);
		assertTrue(WiFi.isEnabled());
		assertEquals("[off]", got.toString());
		// The receiver runs only when the main looper idles, which is why "on" shows up only after
		// the idle.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
				WifiManager.WIFI_STATE_ENABLED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[off, on]", got.toString());
		WiFi.destroy();

		ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		// Network and SIM operators are equal and the SIM is ready, so the phone is registered and
		// not roaming.
		telephony.setNetworkOperator("22201");
		telephony.setSimOperator("22201");
		telephony.setSimState(TelephonyManager.SIM_STATE_READY);
		Cellular.init(app);
		assertFalse(Cellular.isInRoaming());
		assertTrue(Cellular.isRegistered());
		// Only the network operator changes and init is not repeated, so isInRoaming reads the
		// manager again on each call and now sees the two operators differ.
		telephony.setNetworkOperator("26202");
		assertTrue(Cellular.isInRoaming());
	}

	@Test
	public void webViewGetsTheHttpCookies() {
		BasicCookieStore store = new BasicCookieStore();
		store.addCookie(new BasicClientCookie("sessione", "abc123"));
		// The store's cookie is written for this URL, and the assertion reads it back by the same
		// URL.
		WebViewUtil.setWebViewCookie(app, store, "http://pagine.example/");
		assertTrue(CookieManager.getInstance().getCookie("http://pagine.example/").contains("sessione=abc123"));
	}

	@Test
	public void preprocessedValuesFallBackOnlyWhenLeftUnreplaced() {
		// "${port}" is still the unreplaced placeholder, so the default 8080 comes back; a
		// replaced value such as "9000" is parsed and wins over the default.
		assertEquals(8080, PreprocessorUtils.getPreprocessedInt("${port}", "port", 8080));
		assertEquals(9000, PreprocessorUtils.getPreprocessedInt("9000", "port", 8080));
		assertEquals("pagine.example", PreprocessorUtils.getPreprocessedString("pagine.example", "host", "localhost"));
		// The same rule holds for booleans: the unreplaced "${debug}" yields the default true.
		assertTrue(PreprocessorUtils.getPreprocessedBoolean("${debug}", "debug", true));
	}
}
