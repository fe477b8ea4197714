/*
 * Lets callers request dialog changes, which are carried out on the thread that created the
 * activity. Each public show or hide request posts a message to the activity's Handler, and the
 * Handler calls showDialog, dismissDialog, Dialog.show or Dialog.dismiss. The id DIALOG_LOADING
 * builds a progress dialog with an optional string resource. Other ids are built and prepared by
 * subclass hooks that receive parameters stored per id. A back press followed by its release
 * finishes the activity. onCreate creates a wake lock object, and lifecycle steps are logged at
 * verbose level.
 */
package com.lorvozo.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.lorvozo.android.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for Android activities with useful debug features and utility methods.
 */
public abstract class BwbActivity extends Activity {
	
	public static final Logger log = Logger.getLogger("MAT3");

	/**
	 * A dialog id, not a message code; subclass dialog ids must differ from it, or onCreateDialog
	 * builds the progress dialog instead.
	 */
	public static final int DIALOG_LOADING = 4;
	
	/**
	 * Message codes read from msg.what by handler; the values 0 to 3 keep them distinct from one
	 * another.
	 */
	private static final int HIDE_ALERT = 0;	
	private static final int SHOW_ALERT = 1;
	
	private static final int HIDE_LOADING = 2;
	private static final int SHOW_LOADING = 3;
	
	
	/**
	 * String resource id for the progress text; -1 means no text, and only positive values are
	 * looked up in onCreateDialog.
	 */
	private int loadingMex = -1;
	
	protected PowerManager.WakeLock wakeLock = null;
	
	
	/**
	 * Created when the activity object is constructed, so it handles messages on that thread's
	 * Looper; posting through it lets other threads request dialog changes.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// obj is null for id-based and loading requests, which carry their id in arg1; that
			// null selects the showDialog or dismissDialog branch.
			Dialog dialog = (Dialog) msg.obj;
			
			switch (msg.what) {
			case HIDE_LOADING:
				dismissDialog(DIALOG_LOADING);
				break;
			case SHOW_LOADING:
				showDialog(DIALOG_LOADING);
				break;
			case SHOW_ALERT:
				if(dialog != null)
					dialog.show();
				else
					showDialog(msg.arg1);
				break;
			case HIDE_ALERT:
				if(dialog != null)
					dialog.dismiss();
				else
					dismissDialog(msg.arg1);
				break;
			default:				
				super.handleMessage(msg);				
				break;
			}
		}
	};
	
	/**
	 * Shows a 'loading' dialog
	 */
	public void showProgress() {
		// Resets the text so that an earlier showProgress(int) does not carry its message into
		// this call.
		loadingMex = -1;
		Message msg = handler.obtainMessage(SHOW_LOADING);
		handler.sendMessage(msg);
	}	
	
	/**
	 * Shows a 'loading' dialog with a specified message
	 */
	public void showProgress(int _loadingMex) {
		log.d("showProgress(" + _loadingMex + ")");
		loadingMex = _loadingMex;
		Message msg = handler.obtainMessage(SHOW_LOADING);
		handler.sendMessage(msg);
	}	
	
	/**
	 * Hides the 'loading' dialog
	 */
	public void hideProgress() {
		Message msg = handler.obtainMessage(HIDE_LOADING);
		handler.sendMessage(msg);
	}
	
	/**
	 * Hides the 'loading' dialog after a delay
	 */
	public void hideProgress(long delay) {
		// delay is in milliseconds; nothing here cancels it, so a showProgress issued before it
		// fires is still followed by the dismissal.
		Message msg = handler.obtainMessage(HIDE_LOADING);
		handler.sendMessageDelayed(msg, delay);
	}
	
	/**
	 * Shows the specified dialog
	 */
	public void requestDialog(Dialog dialog) {
	    Message msg = handler.obtainMessage(SHOW_ALERT, dialog);
		handler.sendMessage(msg);
	}
	
	/**
	 * Shows dialog by id
	 */
	public void requestDialog(int dialogId) {
		// dialogId travels in arg1 and obj stays null, so the handler takes the showDialog branch.
		Message msg = handler.obtainMessage(SHOW_ALERT, dialogId, 0);
		handler.sendMessage(msg);
	}
	
	/**
	 * Shows dialog by id with custom parameters
	 */
	public void requestDialog(int id, Object params) {
		// The parameters stay in alertParams for that id until replaced. They are passed to both
		// onCreateDialog(int, Object) and onPrepareDialog(int, Dialog, Object).
		alertParams .put(id, params);
		requestDialog(id);
	}
	
	/**
	 * Hides the specified dialog
	 */
	public void requestHideDialog(Dialog dialog) {
		Message msg = handler.obtainMessage(HIDE_ALERT, dialog);
		handler.sendMessage(msg);
	}
	
	/**
	 * Dismisses dialog by id
	 */
	public void requestHideDialog(int dialogId) {
		Message msg = handler.obtainMessage(HIDE_ALERT, dialogId, 0);
		handler.sendMessage(msg);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog toRet = null;
		
		switch (id) {
		
			case DIALOG_LOADING: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setTitle(null);
				CharSequence loadingString = null;
				// Reads the resource only for positive ids, so the default -1 leaves the dialog
				// without a message.
				if(loadingMex > 0)
					loadingString = getResources().getText(loadingMex); 
				progressDialog.setMessage(loadingString);
				// Not cancelable, so the back key does not close it; hideProgress removes it.
				progressDialog.setCancelable(false);
				toRet = progressDialog;
			}
			break;
			default:
				// Any other id goes to the subclass hook with its stored parameters, or with null
				// if requestDialog(int, Object) was never used for that id.
				toRet = onCreateDialog(id, alertParams.get(id));
				break;
		}
		return toRet;
	}
	
	private final Map<Integer, Object> alertParams = new HashMap<Integer, Object>();
	
	/**
	 * By default builds nothing; subclasses return the dialog for their own ids.
	 */
	protected Dialog onCreateDialog(int id, Object params) {
		return null;
	}
	
	@Override
	public void onBackPressed() {
		// Finishes directly; the key handlers below reach this only when a back release follows a
		// non-repeated back press.
		this.finish();
	}

	private boolean backPressed = false;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean consumed = false;
		
		// Only a non-repeated back press arms backPressed and is consumed, and any other key,
		// including a back repeat, disarms it. Example: holding back sends repeat counts 0 then 1,
		// so the release finds the flag false and does not finish.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			consumed = true;
			backPressed = consumed;
		} else {
			backPressed = false;
		}
		
		if (!consumed) {
			consumed = super.onKeyDown(keyCode, event); 
		}
			
		return consumed;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		boolean consumed = false;
		
		// Finishes only for a back release whose press armed the flag. The flag is cleared
		// afterwards in every case, so one press triggers at most one finish.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && backPressed) {
			onBackPressed();
			consumed = true;
		}   
		
		backPressed = false;
		
		if (!consumed) {
			consumed = super.onKeyUp(keyCode, event); 
		}
			
		return consumed;		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		log.v(this, "onCreate");
		super.onCreate(savedInstanceState);
		// Creates the wake lock but does not acquire it; acquiring and releasing it is left to
		// subclasses.
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).
			newWakeLock(PowerManager.FULL_WAKE_LOCK, "BwbWakeLock");
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		log.v(this, "onPrepareDialog");
		super.onPrepareDialog(id, dialog);
		// Called after the platform step, with the parameters stored by requestDialog(int,
		// Object), or null if none were stored.
		onPrepareDialog(id, dialog, alertParams.get(id));
	}
	
	protected void onPrepareDialog(int id, Dialog dialog, Object parms) {
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		log.v(this, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		log.v(this, "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		log.v(this, "onRestart");
		super.onRestart();
	}

	@Override
	protected void onStart() {
		log.v(this, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		log.v(this, "onResume");
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		log.v(this, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		log.v(this, "onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		log.v(this, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		log.v(this, "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only logs the request code, the result code and the Intent.
		log.v(this, String.format("onActivityResult (%s %s) - %s", requestCode, resultCode, data));
	}
	
}
