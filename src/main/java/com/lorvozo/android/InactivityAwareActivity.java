/*
 * Reports user inactivity. While the activity is resumed, its window callback is replaced by a
 * shared proxy that restarts a timer on every input. When the timer expires, mHandler calls
 * onInactivityTimeout and broadcasts ACTION_USER_INACTIVE. onPause restores the original callback
 * and cancels the timer.
 */
package com.lorvozo.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import java.lang.reflect.Proxy;

public abstract class InactivityAwareActivity extends BwbActivity {

	public static String ACTION_USER_INACTIVE = "com.lorvozo.user.inactive";

	/**
	 * Static, so one interceptor and one proxy serve all instances; setInactivityEnabled therefore
	 * affects every subclass.
	 */
	private static final InactivityInterceptor interceptor = 
		new InactivityInterceptor();
	private static final Window.Callback callback = 
		(Window.Callback) Proxy.newProxyInstance(
				interceptor.getClass().getClassLoader(), 
				new Class[]{Window.Callback.class}, 
				interceptor); 

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onInactivityTimeout();
			
			Intent intent = new Intent(ACTION_USER_INACTIVE);
			sendBroadcast(intent);
		}
	};
	
	protected abstract void onInactivityTimeout();

	public void setInactivityEnabled(boolean enabled) {
		interceptor.setInactivityEnabled(enabled);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The current callback is read before the proxy replaces it, which is what lets onPause
		// restore it.
		interceptor.setDelegate(getWindow().getCallback(), this);
		interceptor.schedule();
		
		getWindow().setCallback(callback);
	}

	@Override
	protected void onPause() {
		super.onPause();

		getWindow().setCallback(interceptor.getDelegate());
		interceptor.cancel();
	}
}
