package com.lorvozo.android.net.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

/**
 * Helper class that turn on/off WIFI from within the application.
 * 
 * <ul>
 * <li><b>To enable</b> you must use {@link WiFi#enable(WiFiListener)}. An
 * optional listener must be passed as param. If the {@link WiFiListener} is
 * passed and the wifi is turned on the
 * {@link WiFiListener#wifiEnabled()} method will be called. The method will be called
 * immediately if the WIFI is already enabled.</li>
 * <li> <b>To disable</b> you must use {@link WiFi#disable(WiFiListener)}. An
 * optional listener must be passed as param. If the {@link WiFiListener} is
 * passed and the wifi is turned off the
 * {@link WiFiListener#wifiDisabled()} method will be called. The method will
 * be called immediately if the WIFI is already disabled.
 * </li>
 * </ul>
 * <br/>
 * <b>WARNING</b>: remember to call {@link #destroy()} method when you've done
 * with this feature to avoid memory leak.
 * <br/><br/>
 * You'll need 
 * <code>&lt;uses-permission android:name="android.permission.ACCESS_WIFI_STATE" /&gt;</code> 
 * and
 * <code>&lt;uses-permission android:name="android.permission.CHANGE_WIFI_STATE" /&gt;</code>
 * in your manifest.
 */
public class WiFi {

	private static WifiBroadcastReceiver broadcastReceiver;
	private static WifiManager wifiManager;

	private static Context mAppContext;

	/**
	 * Must be called before using public methods.
	 * 
	 * @param ctx
	 *            The application context. You can simple pass Context
	 *            referencing your activity (e.g.
	 *            YourActivity.this/getApplicationContext()).
	 */
	public static void init(Context ctx) {
		mAppContext = ctx;
		wifiManager = (WifiManager) mAppContext
				.getSystemService(Context.WIFI_SERVICE);
		// init registers the receiver for WIFI_STATE_CHANGED_ACTION on the context given here, and
		// destroy unregisters it through that same context.
		broadcastReceiver = new WifiBroadcastReceiver();
		IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mAppContext.registerReceiver(broadcastReceiver,filter);
	}

	/**
	 * Returns if the WIFI is enabled or not.
	 * 
	 * @return true if the wifi is already turned on.
	 */
	public static boolean isEnabled() {
		return wifiManager.isWifiEnabled();
	}

	/**
	 * Disables WIFI. If the wifi is already disabled the disabled method of the
	 * listener is immediately called.
	 * 
	 * @param listener
	 *            the listener to be invoked when wifi result is done.
	 */
	public static void disable(WiFiListener listener) {
		// When Wi-Fi is already in the wanted state, the listener is called synchronously on the
		// caller's thread and no state change is requested.
		if (!isEnabled()) {
			if (listener != null)
				listener.wifiDisabled();
		} else {
			// Only one pending listener is kept. A second enable or disable call before the
			// broadcast arrives replaces it, so only the latest listener is notified.
			broadcastReceiver.currentListener = listener;
			wifiManager.setWifiEnabled(false);
		}
	}

	/**
	 * Enables WIFI. If the wifi is already enabled the enabled method of the
	 * listener is immediately called.
	 * 
	 * @param listener
	 *            the listener to be invoked when wifi result is done.
	 */
	public static void enable(WiFiListener listener) {
		if (isEnabled()) {
			if (listener != null)
				listener.wifiEnabled();
		} else {
			broadcastReceiver.currentListener = listener;
			wifiManager.setWifiEnabled(true);
		}
	}
	
	/**
	 * Destroy this WiFi helper and unregister the wifi broadcast receiver.
	 */
	public static void destroy() {
		mAppContext.unregisterReceiver(broadcastReceiver);
	}
	
	/**
	 * Delivers the final Wi-Fi state to the single pending listener, then forgets that listener.
	 */
	private static class WifiBroadcastReceiver extends BroadcastReceiver {
		private WiFiListener currentListener;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				// WIFI_STATE_UNKNOWN is used when the intent carries no state extra.
				int status = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN);
				if (currentListener != null) {
					// Intermediate states such as ENABLING and DISABLING are ignored, so the
					// listener waits for the final state. UNKNOWN is reported as disabled.
					if (status == WifiManager.WIFI_STATE_ENABLED) {
						currentListener.wifiEnabled();
						// The listener is cleared after one callback, so later state changes, such
						// as a toggle from system settings, do not fire it again.
						currentListener = null;
					} else if (status == WifiManager.WIFI_STATE_DISABLED
							|| status == WifiManager.WIFI_STATE_UNKNOWN) {
						currentListener.wifiDisabled();
						currentListener = null;
					}
				}
			}
		}
		
	};

	/**
	 * Listener to be notified when WIFI is disabled or enabled.
	 */
	public static class WiFiListener {

		/**
		 * Feature invoked when WIFI is disabled.
		 */
		public void wifiDisabled() {}

		/**
		 * Feature invoked when WIFI is enabled.
		 */
		public void wifiEnabled() {}
	}
}
