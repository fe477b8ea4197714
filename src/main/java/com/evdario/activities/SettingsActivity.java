/*
 * Settings screen: shows the app version and the auto-lock toggle, opens fixed pages in
 * BrowserActivity, and signs the user out. Sign-out disables the controls behind a loading view,
 * logs out of Facebook first when its session is valid, and then starts an AuthorizationCall with
 * empty values. In onMessage, one branch sends empty credentials to the App handler and posts a
 * follow-up message to this screen; that message hides the loading view, re-enables the controls
 * and closes the screen with RESULT_CLOSE_ACTIVITY.
 */
package com.evdario.activities;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvozo.social.FacebookConnector;
import com.facebook.android.FacebookError;
import com.utils.Utils;
import com.evdario.App;
import com.evdario.C;
import com.evdario.R;
import com.evdario.net.AuthorizationCall;
import com.evdario.ui.State;

import java.util.HashMap;

public class SettingsActivity extends State {

    public static final int OPEN_SETTINGS = 1;
    public static final int RESULT_CLOSE_ACTIVITY = 1;

    private TextView tvVersion;
    private CheckedTextView tbAutoSleep;
    private RelativeLayout loadingView;
    private TextView loadingTextView;

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setFullscreen();
        setContentView(R.layout.settings);

        tvVersion = (TextView) findViewById(R.id.settings_version_label);
        tbAutoSleep = (CheckedTextView) findViewById(R.id.settings_auto_lock);
        this.loadingTextView = (TextView) findViewById(R.id.settings_loading_text);
        loadingView = (RelativeLayout) findViewById(R.id.settings_loading);

        tvVersion.setText(String.format(getString(R.string.AppVersionLabel), App.getVersionName()));
        // The checkbox mirrors App.appAutoSleepSetting at creation time.
        tbAutoSleep.setChecked(App.appAutoSleepSetting);

    }

    public void showLoading(boolean show) {
        loadingView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public void onButtonClick(View target) {
        int id = target.getId();
        if (id == R.id.settings_logout_button) {
            loadingTextView.setText(R.string.MessageLoadingSignout);
            showLoading(true);
            // The controls stay disabled until the final handler branch re-enables them, so a
            // second tap can't start another sign-out.
            controlsDisabled(true);
            //With a valid Facebook session, log out of Facebook first.
            //Otherwise immediately call the authorization call without parameters.
            if (App.instance.getFacebookConnector().isSessionValid()) {
                App.instance.getFacebookConnector().aSyncLogout(new SettingsActivity.LogoutRequestListener());
            } else {
                AuthorizationCall authCall = new AuthorizationCall();
                authCall.start(handler, "", "", "");
            }
        } else if (id == R.id.settings_more_options) {
            BrowserActivity.startNewInstance(C.defaultValues.urlMoreOptions, null, null, null);
        } else if (id == R.id.settings_terms) {
            BrowserActivity.startNewInstance(C.defaultValues.urlTerms, null, null, null);
        } else if (id == R.id.settings_privacy) {
            BrowserActivity.startNewInstance(C.defaultValues.urlPrivacy, null, null, null);
        }
    }

    public void onToggleButtonClick(View target) {
        int id = target.getId();
        if (id == R.id.settings_auto_lock) {
            ((CheckedTextView)target).toggle();
            App.appAutoSleepSetting = ((CheckedTextView)target).isChecked();
            // The wake lock follows the setting: turning auto-sleep on releases a held lock, and
            // turning it off acquires one. The isHeld checks avoid releasing an unheld lock or
            // acquiring it twice.
            if (App.appAutoSleepSetting && App.wl.isHeld()) {
                App.wl.release();
            } else if (!App.appAutoSleepSetting && !App.wl.isHeld()) {
                App.wl.acquire();
            }
        }
    }

    @Override
    protected void onMessage(Message msg) {
        switch (msg.what) {
            case 100:
                //Clear all user data
                HashMap<String, String> data = new HashMap<String, String>();
                // Empty username and password go to the App handler; the message to this screen's
                // own handler then ends the sign-out flow.
                data.put("username", "");
                data.put("password", "");
                Utils.sendMessage(App.instance.handler, 503, data);

                Utils.sendMessage(handler, 99999, null, 0, 0);
                break;
            case 99999:
                // The controls are re-enabled before finish, and RESULT_CLOSE_ACTIVITY tells the
                // caller to close as well.
                showLoading(false);
                controlsDisabled(false);
                finish(RESULT_CLOSE_ACTIVITY);
                break;
        }
    }

    public void controlsDisabled(boolean disabled) {
        // true disables the children of the settings scroll view, and false enables them again.
        Utils.setEnabledChildrenOfView((ViewGroup) findViewById(R.id.settings_scrollview), !disabled);
    }

    public void backButtonPressed(View target) {
        finish();
    }

    /**
     * Logout Listener for the Facebook request to logout
     */
    private class LogoutRequestListener implements FacebookConnector.FacebookLogoutListener {
        public void onException(Exception e, final Object state) {
        }

        public void onFacebookError(FacebookError e, final Object state) {
        }

        /**
         * The authorization call runs only after a completed Facebook logout, using the same empty
         * values as the path without a session.
         */
        public void onComplete(String response, final Object state) {
            AuthorizationCall authCall = new AuthorizationCall();
            authCall.start(handler, "", "", "");
        }
    }

}
