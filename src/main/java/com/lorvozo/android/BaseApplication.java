/*
 * Holds the process-wide Application singleton and exposes its context and package version
 * statically. It also sets up the shared Logger, whose level depends on whether the package is
 * marked debuggable. The constructor stores the instance, so getContext and getVersionName work
 * only once the platform has created the application. onCreate then builds the logger from the
 * subclass tag, picks the level and reads the version name. getDeviceUniqueIdentifier combines
 * telephony, build, settings and Wi-Fi values into one MD5 hex string.
 */
package com.lorvozo.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorvozo.android.util.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class  BaseApplication extends Application {
	
	/**
	 * Set in onCreate and cleared in onTerminate; BaseActivity logs through it from every
	 * callback, so it must be non-null while activities run.
	 */
	public static Logger log;
	protected static BaseApplication instance = null;
	/**
	 * Returned by getVersionName until initializeVersion replaces it with the installed package's
	 * versionName.
	 */
	private String versionName = "1.0.0";
	
    	
    public BaseApplication() {
    	
        instance = this;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }
    
	public static String getVersionName() {
		return instance.versionName;
	}

    @Override
    public void onCreate() {
           
        super.onCreate();
        
      //init Logger
        log = Logger.getLogger(getLoggerTag());
        boolean isDebuggable=false;
        try {
        	    // If the package lookup fails, isDebuggable stays false and the level falls back
        	    // to ERROR. Example: flags with FLAG_DEBUGGABLE set select DEBUG, and any other
        	    // flags select ERROR.
        	    int flags = instance.getPackageManager().getApplicationInfo(instance.getPackageName(), 0).flags;
        	    isDebuggable = (flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
        } catch(PackageManager.NameNotFoundException e) {}
        
      //Logger setup
        if(isDebuggable)
        	Logger.setLogLevel(Log.DEBUG);
        else
        	Logger.setLogLevel(Log.ERROR);
        
        log.d("APPLICATION onCreate()");
        
        // Runs after the logger exists, because its failure path calls log.e.
        initializeVersion();
    }
    
	private final void initializeVersion() {
		try {
			String pkgName = instance.getPackageName();
			instance.versionName = instance.getPackageManager().getPackageInfo(pkgName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			log.e(this, "error getting version ", e);
		}
		
	}

    @Override
    public void onTerminate() {
    	super.onTerminate();
	    log.d("APPLICATION onTerminate()");
	    // log is null after this, so nothing may log through it once the application has
	    // terminated.
	    log = null;
	}

	@Override
    public void onLowMemory() {
        log.d(this, "onLowMemory");
        super.onLowMemory();
    }

	protected abstract String getLoggerTag();

	/**
	 * The method returns a Device UID as a String
	 * @return String DeviceUID
	 */
	public String getDeviceUniqueIdentifier() {

			String szDevIDShort = "";
			String tmDevice = "";
			String androidId = "";
			String wlanMac  = "";

			try{

			// Any failure here, such as a missing service or permission, is swallowed and leaves
			// tmDevice empty.
			TelephonyManager tm = (TelephonyManager) 
			getSystemService(Context.TELEPHONY_SERVICE);
			tmDevice = tm.getDeviceId();

			}catch (Throwable t) {}
						
			// Each of the 13 Build strings adds the last digit of its length, so a 12-character
			// value adds '2'; the result is the fixed prefix followed by 13 digits.
			szDevIDShort = "35" + (Build.BOARD.length()%10)+ (Build.BRAND.length()%10) + (Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) + (Build.DISPLAY.length()%10) + (Build.HOST.length()%10) + (Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) + (Build.MODEL.length()%10) + (Build.PRODUCT.length()%10) + (Build.TAGS.length()%10) + (Build.TYPE.length()%10) + (Build.USER.length()%10);

			androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			
			try {
				WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				wlanMac = wm.getConnectionInfo().getMacAddress();

			}catch (Throwable t){}
				
			// The parts are joined in a fixed order; a value that could not be read adds an empty
			// string, and a null from a getter adds the text 'null'.
			String tmpID = tmDevice + szDevIDShort + androidId + wlanMac;
			
			MessageDigest digest = null;
			
			try {
				digest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			
			digest.update(tmpID.getBytes(), 0, tmpID.length());
			// finally the deviceID
			byte[] md5data = digest.digest();

			String deviceID = new String();

			for (int i = 0; i < md5data.length; i++) {
				// Masks the signed byte to the range 0-255 and pads values up to 0xF with a
				// leading zero. Example: byte -15 becomes 241, written 'f1'; byte 10 is written
				// '0a'. The 16-byte digest therefore gives 32 hex digits, which are upper-cased on
				// return.
				int b = (0xFF & md5data[i]);

				// if it is a single digit, make sure it have 0 in front (proper
				// padding)
				if (b <= 0xF)
					deviceID += "0";

				// add number to string
				deviceID += Integer.toHexString(b);
			}

			// hex string to uppercase
			return deviceID.toUpperCase();

		 } 

}
