package com.lorvozo.android.net.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lorvozo.android.util.Logger;

/**
 * Utility class to handle Cellular network.
 */
public class Cellular {
	
	private static final Logger logger = Logger.getLogger("MAT3");
	
	private static Context mAppContext;
	
	private static TelephonyManager telephonyManager;

	private Cellular() {
		//currently intended as an utility class only. It shall not be constructed.
	}
	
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
		// telephonyManager stays null until init runs, so isInRoaming and isRegistered throw
		// NullPointerException if called before it.
		telephonyManager = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	/**
	 * Returns if the current network is a roaming network, i.e. its operator
	 * differs from the SIM operator.
	 * 
	 * @return true if the current network is a roaming network.
	 * 
	 * @see Cellular#isRegistered()
	 */
	public static boolean isInRoaming() {
		logger.d("Current network: "+telephonyManager.getNetworkOperator());
		// Roaming is decided by a plain string comparison of the two operator codes, so any
		// mismatch between them reports true.
		return !telephonyManager.getNetworkOperator().equals(telephonyManager.getSimOperator());
	}
	
	/**
	 * Returns a value indicating if the SIM card is ready.
	 * 
	 * @return true if the SIM card state is ready.
	 * 
	 * @see Cellular#isInRoaming()
	 */
	public static boolean isRegistered() {
		// Only SIM_STATE_READY counts; every other SIM state, such as absent, locked or unknown,
		// returns false.
		return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

}
