/*
 * Routes message code 11 (C.command.start_activity_browser) from a frame button tap to the in-app
 * browser, and passes every other message code to super.onMessage. A button whose actionComment is
 * set and whose actionLabel is non-empty is opened with the Facebook access token appended to its
 * link. The token, the facebookConnector and prefs are state inherited from App and shared with
 * MyLoginDialogListener. When no usable token exists, a Facebook login runs first and the listener
 * finishes opening the browser once it completes.
 */
package com.evdario;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.utils.Utils;
import com.evdario.activities.BrowserActivity;
import com.evdario.activities.FramesActivity;
import com.evdario.model.DataButton;
import com.evdario.model.DataFrame;

public class AudiConnectionBoxX2TVApp extends App
{

	@Override
	protected void onMessage(Message msg)
	{
		switch (msg.what)
		{
			case 11:
				FramesActivity.getInstance().stopScrollingGallery();
				FlurryAgent.logEvent("FRAME.ICON.TAP");

				// msg.obj must hold a DataButton for this code; any other object makes the cast
				// throw.
				final DataButton button = (DataButton) msg.obj;
				final DataFrame currentFrame = FramesActivity.getInstance().getCurrentFrame();

				// Buttons without a comment action open with a null link, leaving BrowserActivity
				// to work from the button and frame alone.
				if (Utils.isStringEmpty(button.actionLabel) || !button.actionComment)
				{
					BrowserActivity.startNewInstance(null, button, currentFrame, null);
				}
				else
				{
					// Only "***" or an empty string is printed, never the token itself.
					System.out.println("facebookAccessToken " + (Utils.isStringEmpty(facebookAccessToken) ? "" : "***") + "    " + facebookConnector.isSessionValid());
					if (!Utils.isStringEmpty(facebookAccessToken) && facebookConnector.isSessionValid())
					{
						System.out.println("facebook if");
						Uri uri = Uri.parse(button.link);
						String link = button.link + (TextUtils.isEmpty(uri.getQuery()) ? "?" : "&") + "facebookToken=" + facebookAccessToken;
						BrowserActivity.startNewInstance(link, button, currentFrame, null);

					}
					else
					{
						System.out.println("facebook else 2");

						// Reached with a valid session but an empty stored token, so the session
						// is logged out before a fresh login is started.
						if (facebookConnector.isSessionValid())
						{
							facebookConnector.logout();
							System.out.println("facebookConnector logout");
						}

						facebookConnector.login(FramesActivity.getInstance(), prefs, -1, new MyLoginDialogListener(button, currentFrame));

					}
				}

				break;

			default:
				super.onMessage(msg);
		}
	}

	/**
	 * Keeps the button and frame from the moment of the tap, so the browser opens with them even
	 * if the current frame changes during login. On error or cancel it only prints, and no browser
	 * is opened.
	 */
	private final class MyLoginDialogListener implements Facebook.DialogListener
	{

		private DataButton button;
		private DataFrame currentFrame;

		public MyLoginDialogListener(DataButton button, DataFrame currentFrame)
		{
			this.button = button;
			this.currentFrame = currentFrame;
		}

		public void onComplete(Bundle values)
		{
			System.out.println("onComplete");
			facebookConnector.savePreferences(prefs);
			// The new token is stored in the shared field, so later taps take the direct branch in
			// onMessage while the session stays valid.
			facebookAccessToken = facebookConnector.getFacebookSession().getAccessToken();
			System.out.println("onComplete " + (Utils.isStringEmpty(facebookAccessToken) ? "" : "***"));

			Uri uri = Uri.parse(button.link);
			String link = button.link + (TextUtils.isEmpty(uri.getQuery()) ? "?" : "&") + "facebookToken=" + facebookAccessToken;

			BrowserActivity.startNewInstance(link, button, currentFrame, null);

		}

		public void onFacebookError(FacebookError error)
		{
			System.out.println("facebookError " + error);
		}

		public void onError(DialogError e)
		{
			System.out.println("facebookError2 " + e);
		}

		public void onCancel()
		{
			System.out.println("facebookError3 ");
		}

	}

}
