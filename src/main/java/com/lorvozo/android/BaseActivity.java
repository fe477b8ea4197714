/*
 * Overrides the activity lifecycle, service binding, receiver registration, dialog, key, menu,
 * touch and trackball callbacks. Each override forwards its arguments to the platform
 * implementation and returns its result, so behaviour is unchanged. All of them except
 * unregisterReceiver and onTouchEvent also write a debug line through the static
 * BaseApplication.log. That logger is set in BaseApplication.onCreate, so it must be non-null
 * before any of these callbacks runs. Subclasses have to call super from their own overrides to
 * keep the trace.
 */
package com.lorvozo.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

/**
 * Base class for Android activities with useful debug features.
 */
public abstract class BaseActivity extends Activity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logs before calling super, so the trace records the step even if the platform call
        // throws.
        BaseApplication.log.d(this, "onCreate");
        super.onCreate(savedInstanceState);
    }
	
	@Override
	protected void onStart() {
		BaseApplication.log.d(this, "onStart");
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		BaseApplication.log.d(this, "onRestart");
		super.onRestart();
	}
	
	@Override
    protected void onPause() {
        BaseApplication.log.d(this, "onPause");
        super.onPause();
    }
	
	@Override
    protected void onResume() {
        BaseApplication.log.d(this, "onResume");
        super.onResume();
    }
	
	@Override
	protected void onDestroy() {
	    BaseApplication.log.d(this, "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean bindService(Intent service, ServiceConnection conn,
			int flags) {
		// The Intent and connection are printed with toString, so this line can be matched with
		// the later unbindService line for the same connection object.
		BaseApplication.log.d(this, "bindService service: " + service + " ServiceConnection: "
                + conn + " flags: " + flags);
		return super.bindService(service, conn, flags);
	}

	@Override
	public void unbindService(ServiceConnection conn) {
		BaseApplication.log.d(this, "unbindService ServiceConnection: "
                + conn);
		super.unbindService(conn);
	}

	@Override
	public Intent registerReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		BaseApplication.log.d(this, "registerReceiver receiver: " + receiver + " IntentFilter: "
                + filter);
		return super.registerReceiver(receiver, filter);
	}

	/**
	 * Covers callers that pass a permission or a Handler; both go into the log line and either may
	 * be null.
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver,
			IntentFilter filter, String broadcastPermission, Handler scheduler) {
		BaseApplication.log.d(this, "registerReceiver receiver: " + receiver + " IntentFilter: "
                + filter + " broadcastPermission: " + broadcastPermission
                + " Handler " + scheduler);
		return super.registerReceiver(receiver, filter, broadcastPermission,
				scheduler);
	}
	
	@Override
	public void unregisterReceiver(BroadcastReceiver receiver) {
		super.unregisterReceiver(receiver);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Logs the id before the platform builds the dialog; the base Activity returns null here,
		// so a subclass must supply the dialog itself.
		BaseApplication.log.d(this, "onCreateDialog id: " + id);
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Here super runs first and the log follows, unlike most other hooks in this class.
		super.onPrepareDialog(id, dialog);
		BaseApplication.log.d(this, "onPrepareDialog id: " + id);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The keyCode is labelled 'id' in the message; the KeyEvent is not logged, so repeats of
		// one key print identical lines.
		BaseApplication.log.d(this, "onKeyDown id: " + keyCode);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		BaseApplication.log.d(this, "onKeyUp id: " + keyCode);
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data may be null when the launched activity returned no Intent, in which case it prints
		// as 'null'.
		BaseApplication.log.d(this, "onActivityResult requestCode: " + requestCode + " resultCode: "
                + resultCode + " data: " + data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		BaseApplication.log.d(this, "onMenuOpened featureId: " + featureId + " menu: " + menu);
		return super.onMenuOpened(featureId, menu);
	}
	
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		BaseApplication.log.d(this, "onOptionsMenuClosed menu: " + menu);
		super.onOptionsMenuClosed(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Menu callbacks log the feature id and the MenuItem through toString before forwarding.
		BaseApplication.log.d(this, "onMenuItemSelected featureId: " + featureId + " item: " + item);
	    return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// The whole MotionEvent is printed through toString, which can produce one line per
		// trackball movement.
		BaseApplication.log.d(this, "onTrackballEvent event: " + event);
		return super.onTrackballEvent(event);
	}

}
