/*
 * Connects an Android activity to Twitter through twitter4j: it runs the OAuth login, keeps the
 * resulting access token in memory and in SharedPreferences, and posts statuses, replies and
 * retweets. Login begins by fetching a request token, either for a TwitterLogin activity whose
 * result comes back through the public authorizeCallback, or for a TwitterLoginDialog whose
 * completion reaches the private authorizeCallback via TwitterLoginEventListener. Both paths
 * exchange the request token and verifier for an access token and store it under access_token,
 * access_token_secret and is_connected, the same keys that restoreSession reads and logout clears.
 * Each network action runs in an AsyncTask that installs the held access token on the shared
 * client before calling Twitter, behind a progress spinner kept in one shared field.
 */
package com.lorvozo.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.lorvozo.social.language.CustomizableStringTable;
import com.lorvozo.social.ui.TwitterLogin;
import com.lorvozo.social.ui.TwitterLoginDialog;
import com.lorvozo.social.ui.TwitterPost;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterConnector {
	
	private final static String LOG_TAG = "TwitterConnector";
	
	/**
	 * Request code that the public authorizeCallback matches against; login(int, boolean)
	 * overwrites it, so only the result of the most recent login(...) call is accepted.
	 */
	private int requestCode = R.id.callback_twitter;

	/**
	 * -1 means no known user; only a successful token exchange sets a real id, and logout puts -1
	 * back.
	 */
	private long userId = -1;
	private String screenName;
	
	private Twitter mTwitter;

	private AccessToken mAccessToken;
	/**
	 * Set by each login path and read later by authorizeCallback, so the exchange must follow a
	 * login call on this same instance.
	 */
	private RequestToken mRequestToken;
	private String mCallbackUrl;
	
	private String mConsumerKey;
	private String mConsumerSecret;
	
	/**
	 * Shared by every AsyncTask below; each onPreExecute replaces it and each onPostExecute
	 * dismisses whatever it holds at that moment.
	 */
	private ProgressDialog mSpinner;
	
	private Activity mActivity;
	
	private boolean mIsConnected;
	
    public TwitterConnector(Activity activity, String consumerKey,
			String consumerSecret, String callbackUrl) {
		super();
		mActivity = activity;
		mConsumerKey = consumerKey;
		mConsumerSecret = consumerSecret;
		mCallbackUrl = callbackUrl;

        // The client gets only the consumer key and secret; the user's access token is attached
        // later, just before each API call.
        ConfigurationBuilder confbuilder = new ConfigurationBuilder();

        Configuration conf = confbuilder
                .setOAuthConsumerKey(consumerKey)
                .setOAuthConsumerSecret(consumerSecret)
                .build();
        
        mTwitter = new TwitterFactory(conf).getInstance();
        mTwitter.setOAuthAccessToken(null);
	}
    
    /**
     * The stored flag alone sets mIsConnected, while the return value also needs both token
     * strings to be present. userId and screenName are not restored here, so getUserId stays -1
     * until a new exchange.
     */
    public boolean restoreSession(SharedPreferences prefs) {
    	    	
    	boolean ret = false;
    	
    	mIsConnected = prefs.getBoolean("is_connected", false);
    	
    	if (mIsConnected) {
        	
        	String access_token = prefs.getString("access_token", null);
        	String access_token_secret = prefs.getString("access_token_secret", null);
        	
        	if (access_token != null && access_token_secret != null) {
        		
        		try {
					mAccessToken = new AccessToken(access_token, access_token_secret);
					ret = true;
				} catch (Exception e) {
					e.printStackTrace();
					// A stored token that cannot be rebuilt clears memory and preferences through
					// logout, so the next restore starts clean.
					logout(prefs);
				}
        		        		
        	}    		
    	} 
    	
    	return ret;
    	
    }
    
    /**
     * Meant to be fed from the activity's onActivityResult after login(...). Results with another
     * request code or a non-OK result code are ignored and leave the state untouched.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data, SharedPreferences prefs) {

    	if (requestCode == this.requestCode) {
    		
	    	if (resultCode == Activity.RESULT_OK) {
	    		
	    		// Cleared first so that a failed exchange leaves no earlier access token behind, and
	    		// isSessionValid() then reports no session.
	    		mAccessToken = null;
	    		
	    		try {
	    			
					// The TwitterLogin activity is expected to return the verifier as the
					// oauth_verifier extra; it is paired with the request token fetched by
					// login(...).
					mAccessToken = mTwitter.getOAuthAccessToken(mRequestToken, 
							data.getExtras().getString("oauth_verifier"));
					
					mIsConnected = true;
					
					// The three keys are written in separate commits, in the same order
					// restoreSession reads them back.
					prefs.edit().putString("access_token", mAccessToken.getToken()).commit();
					prefs.edit().putString("access_token_secret", mAccessToken.getTokenSecret()).commit();
					prefs.edit().putBoolean("is_connected", true).commit();
					
					userId = mAccessToken.getUserId();
					screenName = mAccessToken.getScreenName();
					
				} catch (TwitterException e) {
					// A failed exchange leaves the preferences as they were; only the in-memory
					// state reports no session.
					mIsConnected = false;
					e.printStackTrace();
				}
	    		
	    	}
	    	
    	}  
    	
    }
    
    /**
     * Bundle counterpart of the public callback, reached only from
     * TwitterLoginEventListener.loginCompleted once the login dialog finishes; it carries no
     * request-code check.
     */
    private void authorizeCallback(Bundle bunble, SharedPreferences prefs) {	
		
		mAccessToken = null;
		
		try {
			
			mAccessToken = mTwitter.getOAuthAccessToken(mRequestToken, 
					bunble.getString("oauth_verifier"));
			
			mIsConnected = true;
			
			prefs.edit().putString("access_token", mAccessToken.getToken()).commit();
			prefs.edit().putString("access_token_secret", mAccessToken.getTokenSecret()).commit();
			prefs.edit().putBoolean("is_connected", true).commit();
			
			userId = mAccessToken.getUserId();
			screenName = mAccessToken.getScreenName();
			
		} catch (TwitterException e) {
			mIsConnected = false;
			e.printStackTrace();
		}
			
    }
    
    /**
     * Reflects the flag set by restore, exchange or logout; it does not contact Twitter to confirm
     * that the token still works.
     */
    public boolean isSessionValid() {   
    	return mIsConnected;	
    }
    
    /**
     * Fire-and-forget: a Twitter error is only printed, and the spinner is dismissed either way,
     * so callers get no success signal.
     */
    public void post(final String mess) {
    	
    	final String shortMessage = truncate(mess);
    	    	
    	AsyncTask<Void, Void, Void> postAsyncTask = new AsyncTask<Void, Void, Void>() {
            @Override 
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before the network call, so the spinner appears before the
                // request starts.
                mSpinner = new ProgressDialog(mActivity);
                mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mSpinner.setMessage(mActivity.getString(CustomizableStringTable.getLoadingPostString()));
                mSpinner.show();
            }

            @Override
            protected Void doInBackground(Void... v) {
        		try {
        			// Installing the token on every call lets logout or a new login take effect on
        			// the next post without rebuilding the client.
        			mTwitter.setOAuthAccessToken(mAccessToken);
        			mTwitter.updateStatus(shortMessage);					
        		} catch (TwitterException ex) {
        			ex.printStackTrace();
        		}
                return(null);
            }
            
            @Override 
            protected void onPostExecute(Void v) {
                mSpinner.dismiss();
            }
        };
        
        postAsyncTask.execute();
    	
    	
    }
    
    /**
     * Same flow as post, but sends a StatusUpdate carrying the id of the status being answered.
     */
    public void postResponse(final String mess, final long inReplyToStatusId) {
    	
    	final String shortMessage = truncate(mess);
    	    	
    	AsyncTask<Void, Void, Void> postAsyncTask = new AsyncTask<Void, Void, Void>() {
            @Override 
            protected void onPreExecute() {
                super.onPreExecute();
                mSpinner = new ProgressDialog(mActivity);
                mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mSpinner.setMessage(mActivity.getString(CustomizableStringTable.getLoadingPostResponseString()));
                mSpinner.show();
            }

            @Override
            protected Void doInBackground(Void... v) {
        		try {
        			mTwitter.setOAuthAccessToken(mAccessToken);
        			
        			StatusUpdate update = new StatusUpdate(shortMessage); 
        			update.setInReplyToStatusId(inReplyToStatusId); 

        			mTwitter.updateStatus(update);
        						
        		} catch (TwitterException ex) {
        			ex.printStackTrace();
        		}
                return(null);
            }
            
            @Override 
            protected void onPostExecute(Void v) {
                mSpinner.dismiss();
            }
        };
        
        postAsyncTask.execute();
    	
    	
    }
    
    /**
     * Retweets take no text, so nothing is truncated; failures are only printed.
     */
    public void retweet(final long sid) {
    	    	
    	AsyncTask<Void, Void, Void> postAsyncTask = new AsyncTask<Void, Void, Void>() {
            @Override 
            protected void onPreExecute() {
                super.onPreExecute();
                mSpinner = new ProgressDialog(mActivity);
                mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mSpinner.setMessage(mActivity.getString(CustomizableStringTable.getLoadingRetweetString()));
                mSpinner.show();
            }

            @Override
            protected Void doInBackground(Void... v) {
        		try {
        			mTwitter.setOAuthAccessToken(mAccessToken);
        			
        			mTwitter.retweetStatus(sid);
        						
        		} catch (TwitterException ex) {
        			ex.printStackTrace();
        		}
                return(null);
            }
            
            @Override 
            protected void onPostExecute(Void v) {
                mSpinner.dismiss();
            }
        };
        
        postAsyncTask.execute();
    	
    	
    }
    
    /**
     * Shows a confirmation dialog with the already truncated text; only a click posts it, and
     * post's own truncate then leaves it unchanged since it is at most 140 characters.
     */
    public void dialogPost(String message) {
    	    	
    	final String shortMessage = truncate(message);
    	
    	TwitterPost dialog;
		dialog = new TwitterPost(mActivity, shortMessage,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					post(shortMessage);											
				}
		});	
		
		dialog.show();
		    	
    }
    
    public void dialogPostResponse(String title, String caption, String description, final long inReplyToStatusId) {
    	
    	// Example: title "News", caption "a", description "b" gives "NEWS - a - b"; longer results
    	// are cut by truncate.
    	final String shortMessage = truncate(
    			title.toUpperCase() + " - " +
    			caption + " - " +
    			description);
    	
    	TwitterPost dialog;
		dialog = new TwitterPost(mActivity, shortMessage,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					postResponse(shortMessage, inReplyToStatusId);
				}
		});	
		
		dialog.show();
    	
    }
    
    public void dialogRetweet(final long sid) {
    	    	
    	// Example: sid 42 shows "Retweet 42" as the confirmation text.
    	final String shortMessage = truncate("Retweet " + sid);
    	
    	TwitterPost dialog;
		dialog = new TwitterPost(mActivity, shortMessage,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					retweet(sid);
				}
		});	
		
		dialog.show();
    	
    }
    
    /**
     * Keeps text within 140 characters. Example: a 150-character string becomes its first 137
     * characters plus "...", 140 in all, while a string of exactly 140 is returned as is.
     */
    private String truncate(String original) {
    	
    	String ret = original;
		
		if (ret.length() > 140) {
			ret = ret.substring(0, 137).concat("...");
		}
		
		return ret;
    	
    }
    
    /**
     * Activity-based login: the request token and the launch of TwitterLogin both happen in the
     * background task, and the result only completes once the caller passes it to
     * authorizeCallback with the same request code.
     */
    public void login(int customRequestCode, final boolean forceLogin) {
    	
    	this.requestCode = customRequestCode;
    	
    	final boolean fl = forceLogin;
    	
    	AsyncTask<Void, Void, Void> loginAsyncTask = new AsyncTask<Void, Void, Void>() {
            @Override 
            protected void onPreExecute() {
                super.onPreExecute();
                mSpinner = new ProgressDialog(mActivity);
                mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mSpinner.setMessage(mActivity.getString(CustomizableStringTable.getLoadingLoginString()));
                mSpinner.show();
            }

            @Override
            protected Void doInBackground(Void... v) {
        		try {
        			mRequestToken = mTwitter.getOAuthRequestToken(mCallbackUrl);
        			
        			Intent intent = new Intent(mActivity, TwitterLogin.class);
        			// With forceLogin set, "&force_login=true" is appended to the authorization
        			// URL before it goes to the login activity.
        			intent.putExtra("auth_url", mRequestToken.getAuthorizationURL() 
        					+ (fl ? "&force_login=true" : "")
        					);
        			intent.putExtra("callback_url", mCallbackUrl);
        			mActivity.startActivityForResult(intent, requestCode);
        		} catch (TwitterException e) {
        			e.printStackTrace();
        		}
                return(null);
            }
            
            @Override 
            protected void onPostExecute(Void v) {
                mSpinner.dismiss();
            }
        };
        
        loginAsyncTask.execute();
    	
    }
    
    /**
     * Takes the loading wheel as a view id; the twin below takes a string instead and is otherwise
     * identical.
     */
    public void loginDialogAsync(final int layoutId, final int webViewId, int loadingWheelId,
    		SharedPreferences sharedPreferences, final boolean forceLogin, final LoginListener loginListener) {
    	
    	try {
    		
    		// the request token is fetched off the calling thread, which then waits for it
    		Thread t = new Thread(new Runnable() {
    			public void run() {
    		    	try {
    					mRequestToken = mTwitter.getOAuthRequestToken(mCallbackUrl);					
    				} catch (TwitterException e) {
    					e.printStackTrace();
    					// This callback runs on the worker thread, not on the caller's thread.
    					if (loginListener != null) {
    						loginListener.authenticationFailed();
    					}
    				}
    	    	}
    		});
    		
    		t.start();
    		// join blocks the caller until the fetch ends, so mRequestToken is set (or the fetch
    		// has failed) before the dialog is built; an interrupted join lands in the catch and
    		// reports loginFailed.
    		t.join();

    		// Any exception in building or showing the dialog, including one from reading the
    		// request token, is reported as loginFailed.
    		TwitterLoginDialog twitterLoginDialog = new TwitterLoginDialog(
    				mActivity, layoutId, webViewId, loadingWheelId, 
    				mRequestToken.getAuthorizationURL()
    					+ (forceLogin ? "&force_login=true" : ""), 
    				mCallbackUrl, new TwitterLoginEventListener(loginListener, sharedPreferences));
    		
    		twitterLoginDialog.show();
    		
    	} catch (Exception e1) {
    		if (loginListener != null) {
    			loginListener.loginFailed();
    		}
    	}
    	
    	
    }
    
    /**
     * String-wheel variant of the method above, with the same fetch, join and failure reporting.
     */
    public void loginDialogAsync(final int layoutId, final int webViewId, String wheelString,
    		SharedPreferences sharedPreferences, final boolean forceLogin, final LoginListener loginListener) {
    	
    	try {
    		
    		Thread t = new Thread(new Runnable() {
    			public void run() {
    		    	try {
    					mRequestToken = mTwitter.getOAuthRequestToken(mCallbackUrl);					
    				} catch (TwitterException e) {
    					e.printStackTrace();
    					if (loginListener != null) {
    						loginListener.authenticationFailed();
    					}
    				}
    	    	}
    		});
    		
    		t.start();
    		t.join();

    		TwitterLoginDialog twitterLoginDialog = new TwitterLoginDialog(
    				mActivity, layoutId, webViewId, wheelString,
    				mRequestToken.getAuthorizationURL()
    					+ (forceLogin ? "&force_login=true" : ""), 
    				mCallbackUrl, new TwitterLoginEventListener(loginListener, sharedPreferences));
    		
    		twitterLoginDialog.show();
    		
    	} catch (Exception e1) {
    		if (loginListener != null) {
    			loginListener.loginFailed();
    		}
    	}
    	
    	
    }
    
    public void loginDialog(int layoutId, int webViewId, int loadingWheelId, 
    		SharedPreferences sharedPreferences, boolean forceLogin, LoginListener loginListener) {
    	
    	try {
			// The request token is fetched on the calling thread, so this blocks until Twitter
			// answers. Any exception from the fetch or the dialog setup is turned into loginFailed.
			mRequestToken = mTwitter.getOAuthRequestToken(mCallbackUrl);
			
			TwitterLoginDialog twitterLoginDialog = new TwitterLoginDialog(
					mActivity, layoutId, webViewId, loadingWheelId,
					mRequestToken.getAuthorizationURL()
						+ (forceLogin ? "&force_login=true" : ""), 
					mCallbackUrl, new TwitterLoginEventListener(loginListener, sharedPreferences));
			
			twitterLoginDialog.show();
			
		} catch (Exception e) {
			if (loginListener != null) {
				loginListener.loginFailed();
			}	
		}
    	
    }
    
    /**
     * String-wheel variant of the blocking loginDialog; the request token is also fetched on the
     * calling thread here.
     */
    public void loginDialog(int layoutId, int webViewId, String wheelString, 
    		SharedPreferences sharedPreferences, boolean forceLogin, LoginListener loginListener) {
    	
    	try {
			mRequestToken = mTwitter.getOAuthRequestToken(mCallbackUrl);
			
			TwitterLoginDialog twitterLoginDialog = new TwitterLoginDialog(
					mActivity, layoutId, webViewId, wheelString,
					mRequestToken.getAuthorizationURL()
						+ (forceLogin ? "&force_login=true" : ""), 
					mCallbackUrl, new TwitterLoginEventListener(loginListener, sharedPreferences));
			
			twitterLoginDialog.show();
			
		} catch (Exception e) {
			if (loginListener != null) {
				loginListener.loginFailed();
			}		
		}
    	
    }
    
    /**
     * Uses the layout and view ids R.layout.twitter_login, R.id.twitterlogin and
     * R.id.loading_wheel.
     */
    public void loginDialog(SharedPreferences sharedPreferences, 
    		boolean forceLogin, LoginListener loginListener) {
    	loginDialog(R.layout.twitter_login, R.id.twitterlogin, R.id.loading_wheel, 
    			sharedPreferences, forceLogin, loginListener);
    }
    
    /**
     * Uses the default request code R.id.callback_twitter and does not force a fresh login.
     */
    public void login() {
    	login(R.id.callback_twitter);
    }
    
    public void login(int customRequestCode) {
    	login(customRequestCode, false);
    }
    
    /**
     * prefs may be null, in which case only the in-memory session is cleared; otherwise the stored
     * flag is set to false so restoreSession reports no session.
     */
    public void logout(SharedPreferences prefs) {    	
    	mAccessToken = null;
    	mIsConnected = false;
    	if (prefs != null) {
    		prefs.edit().putString("access_token", null).commit();
        	prefs.edit().putString("access_token_secret", null).commit();
        	prefs.edit().putBoolean("is_connected", false).commit();
    	}
    	userId = -1;
    	screenName = null;
    }
    
    public long getUserId() {
    	return userId;
    }
    
    /**
     * Null until a successful token exchange and again after logout.
     */
    public String getScreenName() {
    	return screenName;
    }
    
    /**
     * loginPerformed follows a dialog login whose exchange succeeded; loginFailed covers setup
     * exceptions and failed dialog logins; authenticationFailed comes only from the
     * loginDialogAsync variants when the request-token fetch throws.
     */
    public interface LoginListener {
    	public void loginPerformed();
    	public void loginFailed();
    	public void authenticationFailed();
    }
    
    /**
     * Inner (non-static) class, so it can call the outer private authorizeCallback and read
     * mAccessToken; it carries the preferences that the exchange writes to.
     */
    class TwitterLoginEventListener implements TwitterLoginDialog.LoginEventListener {
    	
    	private LoginListener loginListener;
    	private SharedPreferences sharedPreferences;
    	    	
    	public TwitterLoginEventListener(LoginListener loginListener,
				SharedPreferences sharedPreferences) {
			super();
			this.loginListener = loginListener;
			this.sharedPreferences = sharedPreferences;
		}

		/**
		 * Forwards a failure reported by the dialog; a null listener silently drops it.
		 */
		public void loginFailed() {
    		if (loginListener != null) {
    			loginListener.loginFailed();
    		}
    	}
    	
    	/**
    	 * authorizeCallback catches a TwitterException, so loginPerformed follows only when
    	 * the token exchange produced an access token; otherwise loginFailed is sent.
    	 */
    	public void loginCompleted(Bundle values) {    	    		
    		authorizeCallback(values, sharedPreferences);
    		if (loginListener != null) {
    			if (mAccessToken != null) {
    				loginListener.loginPerformed();
    			} else {
    				loginListener.loginFailed();
    			}
    		}
		}
    	
    }

}
