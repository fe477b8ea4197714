/*
 * Wraps a Facebook SDK session tied to one Activity: it builds the session, restores or saves the
 * token and expiry through SharedPreferences, logs in and out, and posts either directly or
 * through the stream.publish dialog. Login starts an authorize flow under requestCode, so the
 * hosting Activity must forward its activity results to authorizeCallback. That step lets the SDK
 * finish; the default listener then saves the session. Posting, logging out and the dialogs all
 * run against mActivity, which the overloads that take an Activity replace before acting.
 */
package com.lorvozo.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.lorvozo.social.language.CustomizableStringTable;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookConnector {

	private final static String LOG_TAG = "FacebookConnector";
	
	private ProgressDialog mSpinner;
	private String mAppId;
	private Facebook mFacebook;
	private Activity mActivity;
	private String mAccessToken;
    private Long mExpires;
	/**
	 * Every login overload overwrites this with its callbackId, and authorizeCallback forwards
	 * only results carrying the latest value.
	 */
	private int requestCode = R.id.callback_facebook;
	private String [] mPermissions;
	
    /**
     * 
     * @param activity
     * @param appId
     * @param permissions - Facebook session permissions
     */
	public FacebookConnector(Activity activity, String appId, String [] permissions) {
		// appId must be non-null; otherwise mFacebook stays null, and every later call that uses
		// the session throws NullPointerException.
		this.mActivity = activity;
		if(appId != null) {
			mAppId = appId;
			mFacebook = new Facebook(appId);
			Log.i(LOG_TAG, "New FacebookConnector, AppID: " + appId);
		} else {
			Log.e(LOG_TAG, "Facebook AppID must not be NULL");
		}
		mPermissions = permissions;
	}
	
	public void setCurrentActivity(Activity activity) {
		mActivity = activity;
	}
	
	public Activity getCurrentActivity() {
		return mActivity;
	}
	
	public boolean restoreSession(SharedPreferences savedSession) {
		boolean result = false;
		//get the saved session values, if any
		mAccessToken = savedSession.getString(Constants.Facebook.PREF_ACCESS_TOKEN , null);
        // Restoring needs both a stored token and a stored expiry other than -1. The result is
        // true even if that expiry has already passed, so call isSessionValid to learn whether the
        // session can actually be used.
        mExpires = savedSession.getLong(Constants.Facebook.PREF_ACCESS_EXPIRES, -1);
        if(mAccessToken != null 
        		&& mExpires != -1) {
        	//session restored
        	mFacebook.setAccessToken(mAccessToken);
            mFacebook.setAccessExpires(mExpires);
        	result = true;
        	Log.i(LOG_TAG, "Facebook session restored, expires: " + mExpires);
        } else {
        	Log.w(LOG_TAG, "No Facebook session restored");
        	//no previously saved session to restore
        	result = false;
        }
		return result;
	}
	
	public boolean isSessionValid() {
		return mFacebook.isSessionValid();
	}
	
	/**
	 * Reports false only for IOException; runtime exceptions from the SDK are not caught and reach
	 * the caller.
	 */
	public boolean logout() {
		boolean result = true;;
		try {
			mFacebook.logout(mActivity);
		} catch (IOException e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Starts the asynchronous logout, which answers the listener.
	 * Any exception thrown here reaches the listener with state -1 instead of a request state.
	 */
	public void aSyncLogout(FacebookLogoutListener listener) {
		try {
			AsyncFacebookRunner asyncRunner =  new AsyncFacebookRunner(mFacebook);
			asyncRunner.logout(mActivity, new RequestLogoutListener(listener));
		} catch (Exception e) {
			listener.onException(e, -1);
		}
	}
	
	public void login(Activity activity, SharedPreferences prefs, int callbackId, DialogListener listener) {
		requestCode = callbackId;
		setCurrentActivity(activity);
		mFacebook.authorize(mActivity, mPermissions, requestCode, listener);
	}
	
	public void login(SharedPreferences prefs, int callbackId, DialogListener listener) {
		requestCode = callbackId;
		mFacebook.authorize(mActivity, mPermissions, requestCode, listener);
	}
	
	/**
	 * The default listener saves the session into prefs once login completes. login() passes null,
	 * so nothing is saved, because savePreferences skips a null prefs.
	 */
	public void login(SharedPreferences prefs, int callbackId) {
		login(prefs, callbackId, new LoginDialogListener(prefs));
	}
	
	public void login(SharedPreferences prefs) {
		login(prefs, R.id.callback_facebook);
	}
	
	public void login() {
		login(null, R.id.callback_facebook);
	}
	
	/**
	 * Call this from the hosting Activity's onActivityResult. Results with any other request code
	 * are dropped, so a callbackId that clashes with another request of that Activity would be
	 * forwarded to the SDK.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode == this.requestCode) {
			mFacebook.authorizeCallback(requestCode, resultCode, data);
		}
	}
	
	public void savePreferences(SharedPreferences prefs) {
		// Only a valid session is stored. Expiry and token go out as two separate commits, with
		// the expiry first.
		if(prefs != null && mFacebook.isSessionValid()) {
			prefs.edit().putLong(Constants.Facebook.PREF_ACCESS_EXPIRES, mFacebook.getAccessExpires()).commit();
			prefs.edit().putString(Constants.Facebook.PREF_ACCESS_TOKEN, mFacebook.getAccessToken()).commit();
		}
	}
	
	public Facebook getFacebookSession() {
		return mFacebook;
	}
	
	public void asyncPost(Activity currentActivity, String mess) {
		setCurrentActivity(currentActivity);
		asyncPost(mess);
	}
	
	/**
	 * The spinner is built in onPreExecute on the UI thread from mActivity, the Graph request runs
	 * on the background thread, and onPostExecute dismisses the spinner whether or not the request
	 * failed. Failures are only printed, so the caller never learns the outcome.
	 */
	public void asyncPost(String mess) {
		Bundle parameters = new Bundle();
		parameters.putString("message", mess);
		AsyncTask<Bundle, Void, Void> postAsyncTask = new AsyncTask<Bundle, Void, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mSpinner = new ProgressDialog(mActivity);
		        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        mSpinner.setMessage(mActivity.getString(CustomizableStringTable.getLoadingString()));
		        mSpinner.show();
			}
			@Override
			protected Void doInBackground(Bundle... params) {
				try {
					mFacebook.request("me/feed", params[0], "POST");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				mSpinner.dismiss();
			}
		};
		postAsyncTask.execute(parameters);
	}
	
	public void dialogPost(Activity currentActivity, 
			String title, String caption, String description, 
			String iconUrl, String iconHref, 
			String actionLinkText, String actionLinkHref,
			DialogListener listener) {
		setCurrentActivity(currentActivity);
		dialogPost(title, caption, description, iconUrl, iconHref, actionLinkText, actionLinkHref, listener);
	}
	
	public void dialogPost(
			String title, String caption, String description, 
			String iconUrl, String iconHref, 
			String actionLinkText, String actionLinkHref,
			DialogListener listener) {
		
        // org.json drops a key whose value is null, so a null title, caption or description is
        // left out of the attachment. Media needs both iconUrl and iconHref, and action links need
        // both text and href; for example, with only iconUrl set, the attachment has no media
        // entry.
        Bundle bundle = new Bundle();
        
        JSONObject properties = null;
        JSONArray mediaList = null;
        JSONObject media = null;
        JSONArray actionLinks = null;
        
        try {
        	if(iconUrl != null && iconHref != null) {
	        	media = new JSONObject();
	        	mediaList = new JSONArray();
				media.put("href", iconHref)
					.put("src",  iconUrl)
					.put("type", "image");
				mediaList.put(media);
        	}
        	properties = new JSONObject();
        	if(mediaList != null) {
        		properties.put("media", mediaList);
        	}
        	properties.put("description", description)
        		.put("caption", caption)
	        	.put("name", title);

        } catch (JSONException e) {
        	e.printStackTrace();
        }
        
        bundle.putString("attachment", properties.toString());

        if((actionLinkText != null) && (actionLinkHref != null)) {
        	try {
	        	actionLinks = new JSONArray();
	        	JSONObject al = new JSONObject();
	        	al.put("href", actionLinkHref)
	        		.put("text", actionLinkText);
	        	actionLinks.put(al);
	            bundle.putString("action_links", actionLinks.toString());
        	} catch (JSONException e) {
        		e.printStackTrace();
            }
        }
        
        mFacebook.dialog(mActivity, "stream.publish", bundle , listener);
	}
	
	/**
	 * Here description comes last, whereas the eight-argument overload takes it third; the
	 * listener passed ignores every outcome.
	 */
	public void dialogPost(
			String title, String caption, String iconUrl, String iconHref, 
			String actionLinkText, String actionLinkHref,
			String description) {
		dialogPost(title, caption, description, iconUrl, iconHref, actionLinkText, actionLinkHref, new DefaultDialogListener());
	}
	/**
	 * Turns the SDK's five request callbacks into the three of FacebookLogoutListener: I/O,
	 * missing-file and malformed-URL failures all go to onException with the same state.
	 */
	private class RequestLogoutListener implements com.facebook.android.AsyncFacebookRunner.RequestListener {
		private FacebookLogoutListener logoutListener;
		
		public RequestLogoutListener(FacebookLogoutListener logoutListener) {
			this.logoutListener = logoutListener;
		}

		@Override
		public void onComplete(String response, Object state) {
			logoutListener.onComplete(response, state);
		}

		@Override
		public void onIOException(IOException e, Object state) {
			logoutListener.onException(e, state);
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			logoutListener.onException(e, state);
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			logoutListener.onException(e, state);
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			logoutListener.onFacebookError(e, state);
		}
		
	}
	
	/**
	 * Saves the session only on onComplete. An error or a cancel leaves prefs untouched.
	 */
	private class LoginDialogListener implements DialogListener {

		private SharedPreferences mSharedPreferences;
		
		public LoginDialogListener(SharedPreferences prefs) {
			this.mSharedPreferences = prefs;
		}
		
		@Override
        public void onComplete(Bundle values) {
        	FacebookConnector.this.savePreferences(mSharedPreferences);
        }

		@Override
		public void onFacebookError(FacebookError e) {
		}
	
		@Override
		public void onError(DialogError e) {
		}

		@Override
		public void onCancel() {
			System.out.println();
		}

	}

 	private class DefaultDialogListener implements DialogListener {

		@Override
		public void onComplete(Bundle values) {
		}

		@Override
		public void onFacebookError(FacebookError e) {
		}
	
		@Override
		public void onError(DialogError e) {
		}

		@Override
		public void onCancel() {
		}

 	}

	public interface FacebookLogoutListener {
        public void onComplete(String response, final Object state);
        public void onFacebookError(FacebookError e, final Object state);
        public void onException(Exception e, final Object state);
    }
}
