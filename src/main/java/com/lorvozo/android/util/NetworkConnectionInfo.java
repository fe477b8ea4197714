/*
 * Answers connectivity questions by querying Android system services through the context returned
 * by BaseApplication.getContext(), fresh on each call with nothing cached; isConnected combines
 * the other three checks.
 */
package com.lorvozo.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.lorvozo.android.BaseApplication;

public class NetworkConnectionInfo
{
    public static boolean isAirplaneModeOn() 
    {
        // A missing setting reads as the default 0, meaning off; any nonzero value counts as
        // airplane mode on.
        return Settings.System.getInt(BaseApplication.getContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;            
    }

    public static boolean isWIFIConnected()
    {
    	ConnectivityManager connManager = (ConnectivityManager) BaseApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo returns null when the device has no network of that type, which is
        // reported as not connected.
        return (wifiInfo == null) ? false : wifiInfo.isConnected();
    }
    
    public static boolean isMobileDataConnected() 
    {   	
    	ConnectivityManager connManager = (ConnectivityManager) BaseApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (mobileInfo == null) ? false : mobileInfo.isConnected();
    }
    
    
    public static boolean isConnected()
    {
		// Wi-Fi counts regardless of airplane mode, while mobile data counts only when airplane
		// mode is off.
		return ((isMobileDataConnected() && !isAirplaneModeOn()) 
				|| isWIFIConnected());
    }

}
