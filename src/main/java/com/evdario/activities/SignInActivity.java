/*
 * Shows a sign-in form with username and password fields and a Facebook login button, and reports
 * the outcome to App.instance.handler. onResume reads `type` and `style` from the launching
 * intent's extras. In credentials mode the typed values go straight to the app as message 501. In
 * authenticate mode, and after a Facebook login, an AuthorizationCall runs and its reply comes
 * back through onMessage, which forwards success and closes or re-enables the form and shows an
 * error. quit() and the static quitting flag make message 500 go out at most once per onCreate,
 * whether closing comes from the back key or from finishing.
 */
package com.evdario.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.utils.Utils;
import com.evdario.App;
import com.evdario.C;
import com.evdario.Logger;
import com.evdario.R;
import com.evdario.net.AuthorizationCall;
import com.evdario.ui.State;

import java.util.HashMap;

public class SignInActivity extends State {
	/**
	 * signinButtonPressed matches these values with literal cases 1 to 4, so changing a value
	 * means changing that switch too.
	 */
	public static final int TypeSignInCredentials = 1;
	public static final int TypeSignInAuthenticate = 2;
	public static final int TypeSignInFacebook = 3;
	public static final int TypeSignInFacebookReauth = 4;

	/**
	 * Values for `style`, which onResume copies from the intent extra "style".
	 */
	public static final int StyleSignInStyleAuthenticate = 10;
	public static final int StyleSignInStyleAuthenticateAndRegister = 11;
	
	/**
	 * These defaults stay in effect when the intent has no "type" or "style" extra, because getInt
	 * returns 0 for a missing key and onResume ignores 0.
	 */
	public int type = TypeSignInAuthenticate;
	public int style = StyleSignInStyleAuthenticateAndRegister;

	private EditText usernameInput;
	private EditText passwordInput;
	private TextView loadingTextView;
	private RelativeLayout loadingView;
	
	/**
	 * Static, so all instances share it; onCreate clears it so each new sign-in screen can notify
	 * the app once.
	 */
	public static boolean quitting;
	
	//--------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);		
		quitting = false;
		
		setFullscreen();
		setContentView(R.layout.signin_activity);

		loadingTextView = (TextView)findViewById(R.id.signin_loading_text);
		loadingView = (RelativeLayout)findViewById(R.id.signin_loading);

		usernameInput = (EditText)findViewById(R.id.signin_username);
		// Brings up the soft keyboard whenever the username field gains focus, including the focus
		// that showErrorPopup requests.
		usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus){
				if (hasFocus){
					((InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
				}
			}
		});

		passwordInput = (EditText)findViewById(R.id.signin_password);
		// GO on the keyboard runs the same path as the sign-in button; returning false leaves the
		// event unconsumed.
		passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
				if (actionId == EditorInfo.IME_ACTION_GO){
					signinButtonPressed(null);
				}
				return false;
			}
		});
	}

	//--------------------------------------------------------------------------------------
	protected void onStart(){
		super.onStart();
	}

	//--------------------------------------------------------------------------------------
	protected void onResume(){
		super.onResume();
		
		// The extras are read again on every resume, and a value of 0 keeps the field's current
		// value.
		int styleTmpValue = getIntent().getExtras().getInt("style");
		int typeTmpValue = getIntent().getExtras().getInt("type");
		
		if (styleTmpValue != 0){
			style = styleTmpValue;
		}
		
		if (typeTmpValue != 0){
			type = typeTmpValue;
		}

		// Facebook modes start the Facebook login at once on each resume, without waiting for a
		// button press.
		if (type == TypeSignInFacebook || type == TypeSignInFacebookReauth) {
			signinWithFacebookButtonPressed(null);
		}
		
		// Refills the form with the values stored when message 101 last arrived, so the user can
		// correct them.
		if (!Utils.isStringEmpty(App.authFailedUsername)){
			usernameInput.setText(App.authFailedUsername);
			passwordInput.setText(App.authFailedPassword);
		}
	}

	//--------------------------------------------------------------------------------------
	protected void onPause(){
		super.onPause();
		// Every path that closes the screen ends in quit(); the flag keeps the app from getting
		// message 500 twice. Screens opened over this one (password recovery, Facebook login)
		// pause it without closing it.
		if (isFinishing()) {
			quit();
		}
	}

	//--------------------------------------------------------------------------------------
	protected void onDestroy(){
		super.onDestroy();
		
		loadingTextView = null;
		loadingView = null;
		usernameInput = null;
		passwordInput = null;
	}
	
	//--------------------------------------------------------------------------------------
	// Notifies the app once that the sign-in screen is closing
	//--------------------------------------------------------------------------------------
	private void quit(){
		// The check-then-set turns later calls into no-ops until onCreate clears the flag again.
		if (!quitting){
			quitting = true;
			Utils.sendMessage(App.instance.handler, 500, null);
			// For anonymous sessions the state registered in App.stateToCloseOnSigninDismiss
			// closes together with this screen. Clearing the reference means it is finished only
			// once.
			if (App.sessionUserAnonymous){
				if (App.stateToCloseOnSigninDismiss != null){
					App.stateToCloseOnSigninDismiss.finish();
					App.stateToCloseOnSigninDismiss = null;
				}
			}
		}
	}
	
	//--------------------------------------------------------------------------------------
    // Handle the back button
	//--------------------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	Logger.debug(getClass().getName(), "onKeyDown() code=" + keyCode);
    	// quit() runs here, and the key still goes to the default handling, which finishes the
    	// activity. The onPause call to quit() that follows is then a no-op because of the flag.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		quit();
    	}
    	return super.onKeyDown(keyCode, event);
    }
	
	//--------------------------------------------------------------------------------------
	// Shows or hides the loading wheel
	//--------------------------------------------------------------------------------------
	public void showLoading(boolean loading){
		loadingView.setVisibility((loading) ? View.VISIBLE : View.INVISIBLE);
	}
	
	//--------------------------------------------------------------------------------------
	// Block events from controls if they are disabled, otherwise enable events
	//--------------------------------------------------------------------------------------
	public void controlsDisabled(boolean disabled){
		// Enables or disables every child of the scroll view, so the inputs and buttons ignore
		// presses while a call is running.
		Utils.setEnabledChildrenOfView((ViewGroup)findViewById(R.id.signin_scrollview), !disabled);
	}

	//--------------------------------------------------------------------------------------
	// Centralized error popup controller used to display all the error messages 
	//--------------------------------------------------------------------------------------
	private void showErrorPopup(int errStringId, EditText inputToFocus){
		ScrollView signInscrollView = (ScrollView)findViewById(R.id.signin_scrollview);
		LinearLayout container = (LinearLayout)findViewById(R.id.signin_container);
		
		// Scrolls the container so the given input is on screen, then focuses it and selects its
		// text so typing replaces it. Only then does the dialog open.
		signInscrollView.requestChildFocus(container, inputToFocus);
		inputToFocus.requestFocus();
		inputToFocus.selectAll();
		showOkDialog(handler, 0, R.string.AlertCaptionError, errStringId);
	}
	
	//--------------------------------------------------------------------------------------
	// Close the state
	//--------------------------------------------------------------------------------------
	public void backButtonPressed(View view){
      finish();
	}
	
	//--------------------------------------------------------------------------------------
	// SIGNIN button pressed
	//--------------------------------------------------------------------------------------
	public void signinButtonPressed(View view){
		String signinUsername = usernameInput.getText().toString();
		String signinPassword = passwordInput.getText().toString();
		
		// Both fields must be non-empty. The password is not trimmed, so a single space passes;
		// otherwise an error popup focuses the username field.
		if (signinUsername.length() > 0 && signinPassword.length() > 0){
			switch(type) {
			case 1 : // TypeSignInCredentials
				// Credentials mode makes no network call. The trimmed username and the raw
				// password go to the app handler as message 501, and the screen closes.
				HashMap<String, String> authDataMap = new HashMap<String, String>();
				authDataMap.put("username", signinUsername.trim());
				authDataMap.put("password", signinPassword);

				Utils.sendMessage(App.instance.handler, 501, authDataMap);
				finish();
				break;
			case 2 : // TypeSignInAuthenticate
				// Authenticate mode shows the loading view and blocks the controls until onMessage
				// gets the reply. A stored session token takes precedence, and the typed
				// credentials are then sent as empty strings.
				loadingTextView.setText(getString(R.string.MessageLoadingSignin));
				showLoading(true);
				controlsDisabled(true);
				AuthorizationCall call = new AuthorizationCall();
				if (Utils.isStringEmpty(App.sessionToken)){
					call.start(handler, signinUsername.trim(), signinPassword, "");
				}else{
					call.start(handler, "", "", App.sessionToken);
				}
				break;
			// The Facebook modes do nothing here; their login starts from onResume or the Facebook
			// button.
			case 3 : // TypeSignInFacebook
				break;
			case 4 : // TypeSignInFacebookReauth
				break;
			}
		}else{
			showErrorPopup(R.string.ErrorLoginEmptyFields, usernameInput);
		}
	}

	//--------------------------------------------------------------------------------------
	// PASSWORD RECOVERY button pressed
	//--------------------------------------------------------------------------------------
	public void passwordRecoveryPressed(View view){
		BrowserActivity.startNewInstance(C.defaultValues.urlPasswordRecovery, null, null, null);
	}

	//--------------------------------------------------------------------------------------
	// SIGNIN WITH FACEBOOK button pressed
	//--------------------------------------------------------------------------------------
	public void signinWithFacebookButtonPressed(View view){
		App.instance.getFacebookConnector().login(this, App.instance.getPrefs(), -1, new LoginDialogListener());
    }

	//--------------------------------------------------------------------------------------
	//
	//-- Facebook Login Dialog Listener
	//
	//--------------------------------------------------------------------------------------
    private final class LoginDialogListener implements Facebook.DialogListener {
        /**
         * After a Facebook login it saves the connector preferences and authenticates with the
         * access token. The token becomes App.sessionToken only when no session token is set, so
         * an existing token is not overwritten.
         */
        public void onComplete(Bundle values) {
			loadingTextView.setText(getString(R.string.MessageLoadingSignin));

            App.instance.getFacebookConnector().savePreferences(App.instance.getPrefs());
			
			showLoading(true);
			controlsDisabled(true);

			if (Utils.isStringEmpty(App.sessionToken)){
				App.sessionToken = App.instance.getFacebookConnector().getFacebookSession().getAccessToken();
			}
			
			AuthorizationCall call = new AuthorizationCall();
			call.start(handler, "", "", App.instance.getFacebookConnector().getFacebookSession().getAccessToken());
        }
        
        /**
         * All three failure callbacks become message 505 on this activity's handler, so errors and
         * cancellation take the same path in onMessage.
         */
        public void onFacebookError(FacebookError error) {
        	Utils.sendMessage(handler, 505, error.getMessage());
        }
        
        public void onError(DialogError e) {
        	Utils.sendMessage(handler, 505, e.getMessage());
        }

        public void onCancel() {
        	String errorMsg = "Action Canceled";
        	Utils.sendMessage(handler, 505, errorMsg);
        }
    }

	//--------------------------------------------------------------------------------------
	//
	//-- onMessage()
	//
	//--------------------------------------------------------------------------------------
	protected void onMessage(Message msg) {
		switch (msg.what) {
			// Message 100 clears the stored failed credentials and saves the fields' current
			// values in the app. It forwards them to the app handler as message 100 and then
			// closes.
			case 100 :
				App.authFailedUsername = "";
				App.authFailedPassword = "";
				HashMap<String, String> msgData = new HashMap<String, String>();
				msgData.put("username", usernameInput.getText().toString().trim());
				msgData.put("password", passwordInput.getText().toString());
				App.instance.setAuthenticationCredentials(msgData.get("username"), msgData.get("password"));
				showLoading(false);
				controlsDisabled(false);

				Logger.debug("PARSER", "SIGNED IN (IN SIGNIN) username=" + msgData.get("username"));
				Utils.sendMessage(App.instance.handler, 100, msgData);
				finish();
				break;
			// Message 101 re-enables the form and stores the typed values in App, so the next
			// onResume refills them.
			case 101 :
				showLoading(false);
				controlsDisabled(false);
				App.authFailedUsername = usernameInput.getText().toString().trim();
				App.authFailedPassword = passwordInput.getText().toString();
				showErrorPopup(R.string.ErrorLoginEmptyFields, usernameInput);
				break;
			
			// Message 115 sends the session display name and the current Facebook access token to
			// the app handler as message 504, then closes.
			case 115 :
				showLoading(false);
				controlsDisabled(false);
				HashMap<String, String> msgData2 = new HashMap<String, String>();
				msgData2.put("displayName", App.sessionDisplayName);
				msgData2.put("token", App.instance.getFacebookConnector().getFacebookSession().getAccessToken());
				Utils.sendMessage(App.instance.handler, 504, msgData2);
				
				finish();
				break;

			// Message 505 acts only in reauth mode, where it clears the Facebook credentials,
			// notifies the app with message 1 and closes. In other modes the screen stays open.
			case 505 :
				if (type == TypeSignInFacebookReauth){
					App.instance.setFacebookAuthenticationCredentials(null, null);
					Utils.sendMessage(App.instance.handler, 1, null, 0, 0, 3000);
					finish();
				}
				break;
			
			// Messages 901 and 902 with arg1 equal to 100 retry the sign-in from the current field
			// values.
			case 901 :
			case 902 :
				if (msg.arg1 == 100){
					signinButtonPressed(null);
				}
				break;
		}
	}
	
}
