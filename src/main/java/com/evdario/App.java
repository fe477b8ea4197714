/*
 * Launcher activity that reads host settings from its starting intent, restores the saved session
 * from storage, shows an optional splash and then opens FramesActivity. After that it serves as
 * the app's central message dispatcher, driven through the handler by posted message codes.
 * Sign-in codes 100/115 fetch channel info, code 302 requests the channel's first frame, and code
 * 300 filters arriving frames and forwards them to FramesActivity. Most state is static so other
 * screens can read the session, screen size and channel info, and destroyApplication saves part of
 * that state and tears the services down once.
 */
package com.evdario;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorvozo.android.manager.GPSManager;
import com.lorvozo.android.util.L;
import com.lorvozo.social.FacebookConnector;
import com.flurry.android.FlurryAgent;
import com.utils.AppStorage;
import com.utils.Utils;
import com.utils.net.HttpEngine;
import com.evdario.activities.BrowserActivity;
import com.evdario.activities.FramesActivity;
import com.evdario.activities.FramesStackActivity;
import com.evdario.activities.SignInActivity;
import com.evdario.model.ChannelInfo;
import com.evdario.model.ChannelsInfo;
import com.evdario.model.DataButton;
import com.evdario.model.DataFrame;
import com.evdario.model.TimelineInfoData;
import com.evdario.net.AuthorizationCall;
import com.evdario.net.GetChannelCall;
import com.evdario.net.GetFrameCall;
import com.evdario.net.GetTimelineInfoCall;
import com.evdario.ui.FrameView;
import com.evdario.ui.State;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class App extends State
{

	/**
	 * Restored from storage in onCreate with default 0, which equals the TOP/LEFT anchors, and
	 * written back in destroyApplication.
	 */
	public static int loadingBackgroundHAlign;
	public static int loadingBackgroundVAlign;

	// VERTICAL
	public final static int VERTICAL_ANCHOR_TOP = 0;
	public final static int VERTICAL_ANCHOR_MIDDLE = 1;
	public final static int VERTICAL_ANCHOR_BOTTOM = 2;
	// HORIZONTAL
	public final static int HORIZONTAL_ANCHOR_LEFT = 0;
	public final static int HORIZONTAL_ANCHOR_CENTER = 1;
	public final static int HORIZONTAL_ANCHOR_RIGHT = 2;

	public static boolean enableLikes;
	public static boolean enableRateComment;
	public static boolean enableDiscoverMore;

	/**
	 * onCreate overwrites this from storage with a null default, so it can be null despite the
	 * empty initializer.
	 */
	public static String startupFrameJSON = "";

	public static String currentLanguage;

	public static String sessionStartChannel;

	public static boolean appSoundNotificationSetting;
	public static boolean appVibrationNotificationSetting;
	/**
	 * Filled once from the launching intent; every getter below falls back to its own default
	 * while this is null or the key is absent.
	 */
	private static Bundle appSettingsBundle = null;

	public static boolean destroyed = false;
	public static boolean showFirstFrameInApp = false;

	public static boolean appAutoSleepSetting;

	public static ChannelInfo currentChannelInfo;

	public static String facebookAppId;
	public static String facebookAccessToken;

	/**
	 * Returns null when the bundle or the key is missing.
	 */
	public static Serializable getAppSettingsSerializable(String key)
	{
		return appSettingsBundle != null ? appSettingsBundle.getSerializable(key) : null;
	}

	public static String getAppSettingsString(String key)
	{
		return appSettingsBundle != null ? appSettingsBundle.getString(key) : null;
	}

	/**
	 * Defaults to true both without a bundle and without the key, so a flag is false only when the
	 * host sets it explicitly; for example GPS starts only if "disableGPSInfo" is passed as false.
	 */
	public static boolean getAppSettingsBoolean(String key)
	{
		return appSettingsBundle != null ? appSettingsBundle.getBoolean(key, true) : true;
	}

	/**
	 * Falls back to the built-in resource id when no bundle or no override is present.
	 */
	public static int getDefaultFrameBackgrounId()
	{
		return appSettingsBundle != null ? appSettingsBundle.getInt("defaultFrameBkgId", R.drawable.default_frame_background)
				: R.drawable.default_frame_background;
	}

	public static int getSplashId()
	{
		return appSettingsBundle != null ? appSettingsBundle.getInt("defaultFrameBkgId", R.drawable.splash_bkg) : R.drawable.splash_bkg;
	}

	/**
	 * -1 means no image is configured; callers have to check for it before using it as a resource
	 * id.
	 */
	public static int getLeftMenuImageId()
	{
		return appSettingsBundle != null ? appSettingsBundle.getInt("leftLogoImgId", -1) : -1;
	}

	public static int getFrameViewBackButtonId()
	{
		return appSettingsBundle != null ? appSettingsBundle.getInt("frameViewBackButton", -1) : -1;
	}

	/**
	 * Must run first in onCreate, because the cache folder, splash flag and theme choice that
	 * follow all read this bundle.
	 */
	private void setApplicationSettings()
	{
		Intent i = getIntent();
		Logger.debug("App", "setApplicationSettings intent: " + i);

		appSettingsBundle = i.getBundleExtra("appSettingsBundle");

	}

	/**
	 * Loads the string resource lazily on first use; it needs instance to be set, which the
	 * constructor does and destroyApplication undoes.
	 */
	public static String getVersionName()
	{
		if (TextUtils.isEmpty(versionName))
		{
			versionName = instance.getString(R.string.version_name);
		}

		return versionName;
	}

	/**
	 * Of these endpoints only urlTornado, when the streaming client is created, and urlGetFrame,
	 * in the story timer, are read in this class.
	 */
	public static String urlPostUserMessage;
	public static String urlGetChannel;
	public static String urlGetIcon;
	public static String urlGetFrame;
	public static String urlGetChannels;
	public static String urlGetChannelsInfo;
	public static String urlRegister;
	public static String urlRecoveryPassword;
	public static String urlMyProfile;
	public static String urlGetProfile;
	public static String urlGetFriends;
	public static String urlSendInvitationCode;
	public static String urlSearchFriend;
	public static String urlSearchChannel;
	public static String urlTimelineFrames;

	public static String urlTornado;

	/**
	 * Created in onCreate under the "preferences" name; it holds credentials, token, last frame,
	 * alignment, menu hint count and the auto-sleep flag.
	 */
	public static AppStorage storage;

	/**
	 * Created on the first successful sign-in (codes 100/115) and reused afterwards; cases 201,
	 * 202, 300, 301 and 903 assume it already exists.
	 */
	public static SoldaNorClient lsClient;

	public static int screenWidth;
	public static int screenHeight;
	public static int screenLayout;
	public static float density;

	/**
	 * Snapshot of the Wi-Fi network info, taken once in onCreate.
	 */
	public static NetworkInfo mWifi;

	/**
	 * onCreate replaces these from storage with null defaults, so they may be null rather than
	 * empty; the credential setters below write "" when signing out.
	 */
	public static String sessionUsername = "";
	public static String sessionPassword = "";
	public static String authFailedUsername = "";
	public static String authFailedPassword = "";
	/**
	 * Set to true by both credential setters, even on the anonymous path; cases 500 and 501 act
	 * only while it is still false.
	 */
	public static boolean sessionUserAuthenticated;
	public static boolean sessionUserAnonymous;
	public static String facebookUsername = "";
	public static String sessionDisplayName = "";

	/**
	 * Channel currently being switched to; set by case 302 and streamerWillSwitchOnChannel, used
	 * by case 300 to accept the first frame, then cleared.
	 */
	private String newChannelId;
	public static String sessionToken = "";

	public static boolean locationEnabled;

	protected SharedPreferences prefs;

	protected FacebookConnector facebookConnector;

	public static State stateToCloseOnSigninDismiss;

	/**
	 * Screen-dim wake lock created in onCreate.
	 */
	public static PowerManager.WakeLock wl;

	public FacebookConnector getFacebookConnector()
	{
		return facebookConnector;
	}

	public void setFacebookConnector(FacebookConnector facebookConnector)
	{
		this.facebookConnector = facebookConnector;
	}

	public SharedPreferences getPrefs()
	{
		return prefs;
	}

	/**
	 * The -1 is passed to State; storing the static instance lets static helpers and other screens
	 * reach this activity and its handler.
	 */
	public App()
	{
		super(-1);
		instance = this;

	}

	/**
	 * Becomes true once FramesActivity has been started or a first frame is accepted; onResume
	 * uses it to close the app when the user returns here.
	 */
	private boolean initialized = false;
	/**
	 * Stays false until case 300 accepts a frame of the expected channel; sign-in and channel
	 * switches reset it so the next frame counts as first.
	 */
	private boolean firstFrameGot = false;

	public static App instance;

	public static String userLastFrame;
	public static String userLastChannel;
	public static String startupFramePushJSON;

	/**
	 * Replaced with a new empty map on every onCreate.
	 */
	public static HashMap<String, String> pushInfoJSON;
	public static String startupChannelTitle;
	public static String startupChannelSubtitle;

	public static int menuHintTimesOpened;
	public static long sessionServerTime;

	public static boolean firstLaunch;
	/**
	 * Replaced in onCreate by the "allowFrameCache" setting, which itself defaults to true.
	 */
	public static boolean allowCache = true;

	private static String versionName = "";

	AuthorizationCall authorizationCall;

	public static boolean menuWillOpenOnResume = true;

	/**
	 * Splash image view; onStop clears its bitmap so the image is released once the frames screen
	 * covers this activity.
	 */
	ImageView backgroundView;

	public static String activityTargetFrame;

	public static String userAgent;

	/**
	 * Only one timer runs at a time: callTimelineInfo stops the old one before starting a new one,
	 * and channel switches and destroyApplication stop it.
	 */
	public static StoryTimerThread storyTimerThread;

	/**
	 * Timeline entries delivered by case 330; cases 6000/6001 flip their discard flag, and
	 * updateLocation reads the entry at the current cursor.
	 */
	public Vector<TimelineInfoData> storyTimelineInfo;

	public Vector<TimelineInfoData> stackTimelineInfo;

	/**
	 * Last position from case 6003, replayed by case 6000 so the distance is recomputed after the
	 * timeline changes.
	 */
	private Location lastLocation;

	/**
	 * The order inside matters: settings, window flags and the translucent theme have to be
	 * applied before super.onCreate and setContentView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		setApplicationSettings();

		String folderName = getAppSettingsString("cache_folder");
		if(TextUtils.isEmpty(folderName)){
		  folderName = "x2tvcache";
		}
		// The cache folder defaults to "x2tvcache" when the host gives no name.
		C.CACHE_FOLDER = folderName;
		
		allowCache = getAppSettingsBoolean("allowFrameCache");
		boolean enableSplash = getAppSettingsBoolean("enableSplash");
		
		// Window feature flags must be set before any content view exists.
		setFullscreen();
		setNoTitle();

		// without splash the launcher activity stays transparent
		if (!enableSplash)
		{
			setTheme(android.R.style.Theme_Translucent);
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash_x2tv);

		// With the splash disabled, the splash layout is still inflated but hidden, and the
		// translucent theme keeps the launcher invisible.
		findViewById(R.id.splash_view).setVisibility(enableSplash ? View.VISIBLE : View.GONE);

		if (!enableSplash)
		{
			// Without a splash, message 0 is posted at once, so FramesActivity opens without
			// animation; with the splash the same message is posted 3000 ms later below.
			Utils.sendMessage(handler, 0, null, 0, 0);
		}

		if (getAppSettingsBoolean("disableGPSInfo") == false)
		{
			// The handler is registered before the GPS starts so no early location notification is
			// lost.
			GPSManager.getInstance().addNotificationHandler(App.class, handler);
			GPSManager.getInstance().startGPS();
		}

		currentLanguage = Locale.getDefault().toString();
		Logger.debug("LOCALE", "Locale: " + currentLanguage);

		storage = new AppStorage(this, "preferences");

		// All saved session values are read with null defaults; authorization later decides
		// whether they are valid.
		App.sessionUsername = storage.getString("username", null);
		App.sessionPassword = storage.getString("password", null);
		App.sessionDisplayName = storage.getString("displayName", null);
		App.sessionToken = storage.getString("token", null);
		userLastFrame = storage.getString("userLastFrame", null);

		loadingBackgroundHAlign = storage.getInt("loadingBackgroundHAlign", 0);
		loadingBackgroundVAlign = storage.getInt("loadingBackgroundVAlign", 0);
		menuHintTimesOpened = storage.getInt("menuHint", 0);

		startupFrameJSON = storage.getString("startupFrameJSON", null);

		pushInfoJSON = new HashMap<String, String>();

		startupChannelTitle = storage.getString("startupChannelTitle", "");
		startupChannelSubtitle = storage.getString("startupChannelSubtitle", "");
		startupFramePushJSON = storage.getString("startupFramePushJSON", null);

		appAutoSleepSetting = storage.getBoolean("appAutoSleepSetting", true);

		// Permission names handed to the connector together with the app id.
		String[] permissions = new String[]
		{
		    "user_photos", "user_likes", "publish_stream", "publish_checkins", "rsvp_event", "create_note"
		};

		// init the facebook connector with the string application id and the string permission
		facebookConnector = new FacebookConnector(this, !Utils.isStringEmpty(facebookAppId) ? facebookAppId : "YOUR_FACEBOOK_APP_ID", permissions);

		// A token from the host is written into the same preferences that restoreSession receives
		// on the next step.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		System.out.println("facebookAccessToken set " + !Utils.isStringEmpty(facebookAccessToken));
		if (!Utils.isStringEmpty(facebookAccessToken))
		{
			prefs.edit().putString("access_token", facebookAccessToken).commit();
		}

		facebookConnector.restoreSession(prefs);

		System.out.println("Facebook Session Valid " + facebookConnector.isSessionValid());

		// Every launch starts as anonymous and unauthenticated until a sign-in message arrives.
		initialized = false;
		sessionUserAnonymous = true;
		sessionUserAuthenticated = false;

		// An empty holder that later cases fill through copyFrom, so references other screens hold
		// to it stay valid.
		currentChannelInfo = new ChannelInfo(null);

		HttpEngine.activateInstance();

		if (enableSplash)
		{
			// Delays message 0 by three seconds so the splash remains visible.
			Utils.sendMessage(handler, 0, null, 0, 0, 3000);
		}

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "X2TV");

		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		WindowManager w = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = w.getDefaultDisplay();
		// Dimensions are captured once here and only swapped later by onConfigurationChanged.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		screenLayout = getResources().getConfiguration().screenLayout;
		density = getResources().getDisplayMetrics().densityDpi;

		firstLaunch = true;

		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		int heapSize = am.getMemoryClass();		
		debug("Heap-size: " + heapSize);
		int osV = android.os.Build.VERSION.SDK_INT;

		// The user agent always reports the longer side first: a 720x1280 portrait screen gives
		// "size:1280x720".
		int relativeScreenWidth = Math.max(screenWidth, screenHeight);
		int relativeScreenHeight = Math.min(screenWidth, screenHeight); 
		
		userAgent = "Android os:" + osV + " app:" + getVersionName() + " size:" + relativeScreenWidth + 
				"x" + relativeScreenHeight + " mem:" + heapSize;
		
		debug("User-Agent: " + userAgent);

		backgroundView = (ImageView)findViewById(R.id.splash);

		backgroundView.setImageResource(getSplashId());

		// The device id becomes the analytics user id for the session started just below.
		TelephonyManager mTelephonyMgr = (TelephonyManager)this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		String imei = mTelephonyMgr.getDeviceId();

		FlurryAgent.setReportLocation(true);
		// init Flurry
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		FlurryAgent.setUserId(imei);

		// Tells other components that the app has started.
		sendBroadcastIntent("com.evdario.intent.X2TV_STARTED");

	}

	/**
	 * The first resume comes before message 0 is handled, so initialized is false; a later resume
	 * means the user came back to the launcher, and the whole app is ended.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		if (initialized)
		{
			FlurryAgent.onEndSession(this);
			destroyApplication();
		}

	}

	@Override
	protected void onPause()
	{

		super.onPause();
	}

	@Override
	protected void onStop()
	{

		super.onStop();
		cleanSplash();

	}

	/**
	 * Only sets the bitmap to null, which is enough to release the splash image.
	 */
	public void cleanSplash()
	{
		backgroundView.setImageBitmap(null);
	}

	/**
	 * Keeps the in-memory channel and the stored "lastChannelId" in step.
	 */
	private void setUserLastChannel(String id)
	{
		userLastChannel = id;
		storage.setString("lastChannelId", userLastChannel);
	}

	/**
	 * "show:" splits into just ["show"] because Java drops trailing empty strings, so the request
	 * goes out with command "show" and an empty id.
	 */
	private void startReceivingFrames(String forceLastChannelId)
	{
		getFrameByCommand("show:", forceLastChannelId);
		Logger.debug("TORNADO", "first frame");
	}

	/**
	 * The whole dispatch is inside one catch of Throwable, so a failing case is logged and never
	 * stops later messages from being handled.
	 */
	@Override
	protected void onMessage(Message msg)
	{

		try
		{

			debug("+++++++++++++++++++++++++++++++++++ onAppMessage what:" + msg.what);

			switch (msg.what)
			{
			// Starts the frames screen only once; a second message 0 does nothing.
			case 0:
				if (!initialized)
				{
					if (getAppSettingsBoolean("enableSplash"))
					{
						startState(FramesActivity.class);
					}
					else
					{
						Intent i = new Intent(this, FramesActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startState(i);

					}

					initialized = true;
				}
				break;

			// A saved token with an invalid social session means the session expired: credentials
			// are cleared and social sign-in is offered; otherwise AuthorizationCall runs and
			// reports back to this handler.
			case 1:

				if (!Utils.isStringEmpty(App.sessionToken) && !facebookConnector.isSessionValid())
				{
					setFacebookAuthenticationCredentials(null, null);

					// show dialog for login via facebook
					FramesActivity.getInstance().signinWithFacebook();
				}
				else
				{
					authorizationCall = new AuthorizationCall();
					authorizationCall.start(handler);
				}
				break;

			// With an action label and actionComment set, the user is asked for text first;
			// otherwise the browser opens straight away with a null comment.
			case 11: // dataButton tap

				FramesActivity.getInstance().stopScrollingGallery();
				FlurryAgent.logEvent("FRAME.ICON.TAP");

				final DataButton button = (DataButton)msg.obj;
				final DataFrame currentFrame = FramesActivity.getInstance().getCurrentFrame();
				if (!Utils.isStringEmpty(button.actionLabel) && button.actionComment)
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(FramesActivity.getInstance());
					alert.setTitle(R.string.MessageDialogTitle);

					final EditText input = new EditText(FramesActivity.getInstance());
					alert.setView(input);

					DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{

							String actionComment = "";
							if (whichButton == DialogInterface.BUTTON_POSITIVE)
							{
								actionComment = URLEncoder.encode(input.getText().toString());
							}
							BrowserActivity.startNewInstance(null, button, currentFrame, actionComment);
						}
					};

					alert.setPositiveButton(R.string.MessageDialogPositiveButton, clickListener);
					alert.setNegativeButton(R.string.MessageDialogNegativeButton, clickListener);

					// Back dismisses the dialog without calling the click listener, so no browser
					// is opened in that case.
					alert.setOnKeyListener(new DialogInterface.OnKeyListener()
					{
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
						{

							if (keyCode == KeyEvent.KEYCODE_BACK)
							{
								dialog.dismiss();
								return true;
							}
							return false;
						}
					});

					alert.show();
				}
				else
				{
					BrowserActivity.startNewInstance(null, button, currentFrame, null);
				}

			break;

			// arg1 and arg2 become the "type" and "style" extras; case 23 sends 2/11 and case 900
			// sends 1/0.
			case 13: // open sign-in activity

				Intent myIntent = new Intent(this, SignInActivity.class);
				myIntent.putExtra("type", msg.arg1);
				myIntent.putExtra("style", msg.arg2);

				startActivity(myIntent);

				break;

			case 18: // open directly a frame (by url)
				FramesActivity.getInstance().getFrameByURL((String)msg.obj);
				break;

			// Any in-app stream is stopped before the external player takes over.
			case 19: // open video in external player

				if (FramesActivity.getInstance().isStreaming())
				{
					FramesActivity.getInstance().stopStreaming();
				}

				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse((String)msg.obj), "video/3gpp");
				instance.startActivity(intent);
				break;


			case 20: // open application webview

				String url = (String)msg.obj;
				FramesActivity.getInstance().openApplicationWebView(url);

				break;

			case 21: // open application native sms
			{
				String smsLink = (String)msg.obj;
				smsLink = smsLink.replace("sms://", "");
				String[] smsData = smsLink.split("\\?");

				String smsBody = smsData.length > 1 ? smsData[1].split("\\=")[1] : "";

				Uri smsUri = Uri.parse("smsto:" + smsData[0]);
				intent = new Intent(android.content.Intent.ACTION_SENDTO, smsUri);
				intent.putExtra("sms_body", smsBody);

				startActivity(intent);

			}
				break;

			case 22: // open external browser from dataframe

				intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse((String)msg.obj));
				startActivity(intent);
				break;

			// Only "login" is handled: a signed-in user (display name when the social session is
			// valid, else username) triggers message 15, otherwise sign-in opens with type 2 and
			// style 11; both branches finish this activity.
			case 23: // start app function from webview


				String function = (String)msg.obj;

				if ("login".equalsIgnoreCase(function))
				{
					String signedInUsername = this.facebookConnector.isSessionValid() ? App.sessionDisplayName : App.sessionUsername;
					if (Utils.isStringEmpty(signedInUsername) == false)
					{
						Utils.sendMessage(instance.handler, 15, null);
						finish();
					}
					else
					// DISPLAY SIGNIN VIEW
					{
						Utils.sendMessage(instance.handler, 13, null, 2, 11);
						finish();
					}
				}


				break;

			// ACTION_CALL dials directly rather than opening the dialer.
			case 24: // call a phone number (on frame dataTel)

				Uri number = Uri.parse((String)msg.obj);
				intent = new Intent(android.content.Intent.ACTION_CALL, number);
				startActivity(intent);
				break;

			// open a stacked frame
			case 25:
				// The stacked frame is opened on top of the frame that is currently shown.
				DataButton dataButton = (DataButton)msg.obj;
				DataFrame mainFrame = FramesActivity.getInstance().getCurrentFrame();
				FramesStackActivity.startNewInstance(dataButton, mainFrame);
				break;

			case 54:
				instance.sendBroadcastIntent("com.c2tv.intent.X2TV_parent_app");
				break;

			// Both codes mean a successful sign-in; the credentials are saved from the valid
			// social session or from the stored username and password before the channel is
			// chosen.
			case 100:
				// SIGNIN SUCCESFUL [100] AFTER SIGNING IN
			case 115:

				// SIGNIN SUCCESFUL [100] AFTER SIGNING IN, RESTART SOLDANOR
				if (this.facebookConnector.isSessionValid())
				{
					setFacebookAuthenticationCredentials(App.sessionDisplayName, this.facebookConnector.getFacebookSession().getAccessToken());
				}
				else
				{
					setAuthenticationCredentials(App.sessionUsername, App.sessionPassword);
				}

				System.out.println("########################### firstFrameGot " + firstFrameGot);
				// The channel is sessionStartChannel, or userLastChannel when none is set (which
				// is also remembered as sessionStartChannel), and a "defaultChannel" setting
				// overrides both.
				if (!firstFrameGot)
				{

					String channelId = sessionStartChannel != null ? sessionStartChannel : (sessionStartChannel = userLastChannel);

					String defaultChannelId = getAppSettingsString("defaultChannel");
					if (!TextUtils.isEmpty(defaultChannelId))
					{
						channelId = defaultChannelId;
					}

					setUserLastChannel(channelId);

					if (channelId == null || userLastChannel == null)
					{
						showRetryDialog(handler, 905, R.string.AlertCaptionError, R.string.AlertCannotConnect);

					}
					else
					{
						// The streaming client is built only once; on a later sign-in the running
						// client is stopped and the channel info is fetched again.
						if (lsClient == null)
						{
							SoldaNorClient.lastId = "132268890423d4af90-3647-4324-933e-4ac1590e6a0b";
							lsClient = new SoldaNorClient(urlTornado, 60000);
						}
						else
						{
							lsClient.stop();
						}

						System.out.println("########################### sessionStartChannel " + sessionStartChannel);
						System.out.println("########################### userLastChannel " + userLastChannel);

						GetChannelCall getChannelCall = new GetChannelCall();
						getChannelCall.start(handler, userLastChannel);
					}
				}

				Logger.debug("PARSER", "SIGNED IN (IN APP) username=" + App.sessionUsername);
				Utils.sendMessage(FramesActivity.getInstance().handler, 502, null);

				// Reset in every case, so the next frame that arrives is treated as the first of
				// the channel.
				firstFrameGot = false;
				break;

			// Authorization failed: 401/403 offers sign-in or continue (dialog 900), 500 and other
			// codes show retry dialogs 901/902, which re-authorize after 3 s.
			case 101:


				switch (msg.arg1)
				{
				case 401:
				case 403: // BAD_CREDENTIALS
					showDialog(handler, 900, R.string.AlertCaptionError, R.string.AlertCannotAuthenticate, R.string.AlertButtonSignin, R.string.AlertButtonContinue);
					break;

				case 500:
					showRetryDialog(handler, 901, R.string.AlertCaptionError, R.string.AlertServiceDown);
					break;

				default:
					showRetryDialog(handler, 902, R.string.AlertCaptionError, R.string.AlertCannotConnect);
					break;
				}
				break;

			// Only 401/403 are handled: social credentials are dropped and authorization retried
			// in 3 s; other codes are ignored.
			case 116: // Facebook Sign-in Failed
				switch (msg.arg1)
				{
				case 401:
				case 403: // Facebook Token Expired or Error

					// LOGOUT FACEBOOK USER
					setFacebookAuthenticationCredentials(null, null);

					Utils.sendMessage(handler, 1, null, 0, 0, 3000);

					break;

				}
				break;

			// After a failed switch, the client goes back to the channel held in
			// currentChannelInfo.
			case 903:
				lsClient.switchToChannel(currentChannelInfo.getId());
				break;

			case 904:
				// RECONNECT LAST CHANNEL
				startReceivingFrames(null);
				break;

			case 905:
				Utils.sendMessage(handler, 1, null, 0, 0, 3000);
				break;

			// Stream failure or close both restart streaming on the existing client.
			case 201: // ADAPTER_NOTIFY_FAILURE
			case 202: // ADAPTER_NOTIFY_CLOSE
				lsClient.restartStreaming();
				break;



			// When the reply carries no channel info, the "defaultChannel" setting supplies just
			// an id; with neither, a retry dialog is shown.
			case 302:
				ChannelInfo chInfo = (ChannelInfo)msg.obj;

				String defaultChannelId = getAppSettingsString("defaultChannel");
				if (chInfo == null && !TextUtils.isEmpty(defaultChannelId))
				{
					chInfo = new ChannelInfo(defaultChannelId);
				}

				if (chInfo == null)
				{
					showRetryDialog(handler, 905, R.string.AlertCaptionError, R.string.AlertCannotConnect);
					break;
				}

				String chId = chInfo.getId();

				currentChannelInfo.copyFrom(chInfo);
				FramesActivity.getInstance().updateMenuWithLiveInfo(!Utils.isStringEmpty(currentChannelInfo.getStreamingUrl()));
				FramesActivity.getInstance().updateChannelInfo(chId);
				callTimelineInfo();

				this.newChannelId = chId;

				startReceivingFrames(chId);

				// A fresh Message is needed because the one being handled cannot be queued again
				// while it is still being dispatched.
				Message message = new Message();
				message.copyFrom(msg);
				FramesActivity.getInstance().handler.sendMessage(message);
				break;

			// Fetches the channel info again for the current channel; the reply comes back as 302.
			case 303:
				// Call API for channel info
				GetChannelCall getChannelCall = new GetChannelCall();
				getChannelCall.start(handler, userLastChannel);
				break;

			// The unchecked cast assumes the reply object is a Vector of TimelineInfoData.
			case 330:
				storyTimelineInfo = (Vector)msg.obj;

				System.out.println("storyTimelineInfo " + storyTimelineInfo);

				break;

			// Same authorization choice as case 1, plus the startup frame being built right away.
			case 400:
				// Open Application
				if (!Utils.isStringEmpty(App.sessionToken) && !facebookConnector.isSessionValid())
				{
					setFacebookAuthenticationCredentials(null, null);

					// show dialog for login via facebook
					FramesActivity.getInstance().signinWithFacebook();
				}
				else
				{
					authorizationCall = new AuthorizationCall();
					authorizationCall.start(handler);
				}

				FramesActivity.getInstance().createStartupFrame();
				break;

			// Starts authorization only while no credentials have been set yet.
			case 500:
				if (!sessionUserAuthenticated)
				{

					Utils.sendMessage(handler, 1, null);
				}
				break;
			// Takes the "username" and "password" keys from the map, then authorizes with them.
			case 501:
				// We must sign-in first to continue
				if (!sessionUserAuthenticated)
				{
					HashMap<String, String> hash = (HashMap<String, String>)msg.obj;

					sessionUsername = hash.get("username");
					sessionPassword = hash.get("password");

					Utils.sendMessage(handler, 1, null);

				}
				break;
			// Credentials are saved before the message is passed on, so FramesActivity sees the
			// updated session.
			case 502:
				// Set the user's authentication_credentials
				HashMap<String, String> hash = (HashMap<String, String>)msg.obj;
				setAuthenticationCredentials(hash.get("username"), hash.get("password"));

				// forward message
				Message message3 = new Message();
				message3.copyFrom(msg);
				FramesActivity.getInstance().handler.sendMessage(message3);

				break;

			// Clears both credential sets, which leaves the session anonymous but marked
			// authenticated.
			case 503: // START AS ANONYMOUS

				// unset the user's authentication_credentials
				setAuthenticationCredentials(null, null);

				// unset the user's facebook_authentication_credentials
				setFacebookAuthenticationCredentials(null, null);

				// forward message
				Message message2 = new Message();
				message2.copyFrom(msg);
				FramesActivity.getInstance().handler.sendMessage(message2);

				break;
			// Uses the "displayName" and "token" keys from the map.
			case 504: // START WITH FACEBOOK USERNAME

				HashMap<String, String> facebookHash = (HashMap<String, String>)msg.obj;
				setFacebookAuthenticationCredentials(facebookHash.get("displayName"), facebookHash.get("token"));

				// forward message
				Message message4 = new Message();
				message4.copyFrom(msg);
				FramesActivity.getInstance().handler.sendMessage(message4);

				break;

			// arg1 100 opens sign-in; any other button continues as anonymous and authorizes again
			// after 3 s.
			case 900:
				// 401

				if (msg.arg1 == 100)
				// Go to signin activity
				{
					Utils.sendMessage(instance.handler, 13, null, 1, 0);
				}
				else
				// Switch to anonymous
				{
					setAuthenticationCredentials(null, null);
					setFacebookAuthenticationCredentials(null, null);
					Utils.sendMessage(handler, 1, null, 0, 0, 3000);
				}

				break;

			// Both retry dialogs lead to authorization again after a 3 s delay.
			case 901:
				// 500
			case 902:

				Utils.sendMessage(handler, 1, null, 0, 0, 3000);
				break;

			// EVENTS FOR TIMELINE STORY HIDE/SHOW FRAMES

			case 6000:

				// We have to change style in frames view

				if (storyTimelineInfo != null)
				{
					// Only the first entry with a matching id is marked to be discarded.
					String idToSkip = (String)msg.obj;

					for (TimelineInfoData data : storyTimelineInfo)
					{
						if (data.getId().equals(idToSkip))
						{
							data.setFrameToDiscard(true);
							break;
						}
					}

					// Update location...
					if (lastLocation != null)
					{
						// Recomputes the distance now that a different timeline entry may be
						// current.
						updateLocation(lastLocation);
					}
				}

				break;

			// We have to show iframe

			case 6001:

				// We have to change style in frames view

				if (storyTimelineInfo != null)
				{
					// The reverse of case 6000: the first matching entry is shown again.
					String idToShow = (String)msg.obj;

					for (TimelineInfoData data : storyTimelineInfo)
					{
						if (data.getId().equals(idToShow))
						{
							data.setFrameToDiscard(false);
							break;
						}
					}
				}

				break;


			case 6003:

				// We have to update location in GeoLoc link

				Location location = (Location)msg.obj;
				// A null location is stored too; updateLocation then skips the distance.
				updateLocation(location);

				break;


			case 300:

				// A frame arrived; this case decides whether it belongs to the channel being shown
				// before forwarding it.
				DataFrame dataFrame = ((FrameView)msg.obj).frame;

				String channelId = dataFrame.channel;
				String currentChannel = userLastChannel;

				// While waiting for a first frame or during a switch, the expected channel is
				// newChannelId; cached channel info is applied if known, and FramesActivity gets
				// message 204.
				if (!firstFrameGot || lsClient.isSwitchingChannel()) // SWITCH TO NEW CHANNEL
				{
					// Copy channel info from channels list
					currentChannel = newChannelId;
					ChannelInfo currentCh = ChannelsInfo.getInstance().getChannelInfo(currentChannel);
					if (currentCh != null)
					{
						currentChannelInfo.copyFrom(currentCh);
						FramesActivity.getInstance().updateMenuWithLiveInfo(!Utils.isStringEmpty(currentChannelInfo.getStreamingUrl()));
						FramesActivity.getInstance().updateChannelInfo(currentChannel);
						callTimelineInfo();
					}

					Utils.sendMessage(FramesActivity.getInstance().handler, 204, null);
				}

				// With no expected channel, the frame's own channel is used, so that frame is
				// accepted.
				if (currentChannel == null)
				{
					currentChannel = channelId;
				}

				Logger.debug(getClass().getName(), "getFrame arrived.id=" + dataFrame.id + " channelId=" + channelId + " switching=" + lsClient.isSwitchingChannel() + " newCH="
						+ newChannelId + "\ncurrentChannel=" + currentChannel);

				// Frames from other channels are dropped: if "a" is expected, a frame for "b" only
				// gets logged.
				if (channelId != null && currentChannel.equals(channelId)) // skip frames of other channels
				{

					// Setting command if it is null or void
					if (dataFrame.command == null || dataFrame.command.equals(""))
					{
						dataFrame.command = "show";
					}

					Message newMsg = new Message();
					newMsg.copyFrom(msg);
					FramesActivity.getInstance().handler.sendMessage(newMsg);

					// The live client starts on the channel only after its first frame is
					// accepted, and only when an endpoint is configured.
					if (!firstFrameGot)
					{
						if (urlTornado != null)
						{
							lsClient.startOnChannel(currentChannel);
						}

						firstFrameGot = true;

					}


					if (!initialized)
					{
						initialized = true;
					}

					// Ends the switch, saves the channel and clears newChannelId so later frames
					// are compared against userLastChannel.
					lsClient.switchingChannelDidComplete(true);

					setUserLastChannel(currentChannel);

					newChannelId = null;
					break;
				}
				else
				{
					Logger.debug(getClass().getName(), "frame of another channel skipped...");
					break;
				}


			// A frame request failed; dialogs appear only before the first frame: during a switch
			// both cancel and continue return to the current channel (903), otherwise they retry
			// the last channel (904).
			case 301:

				if (!firstFrameGot)
				{
					if (lsClient.isSwitchingChannel()) // RECONNECT OLD CHANNEL
					{
						new AlertDialog.Builder(FramesActivity.getInstance()).setTitle(R.string.AlertCaptionError).setMessage(R.string.AlertChannelDown)
								.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									public void onCancel(DialogInterface dialog)
									{
										Utils.sendMessage(handler, 903, null, 100, 0);
									}
								}).setPositiveButton(R.string.AlertButtonContinue, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										Utils.sendMessage(handler, 903, null, 100, 0);
									}
								}).show();
					}
					else
					{
						new AlertDialog.Builder(FramesActivity.getInstance()).setTitle(R.string.AlertCaptionError).setMessage(R.string.AlertChannelDown)
								.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									public void onCancel(DialogInterface dialog)
									{
										Utils.sendMessage(handler, 904, null, 100, 0);
									}
								}).setPositiveButton(R.string.AlertButtonRetry, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										Utils.sendMessage(handler, 904, null, 100, 0);
									}
								}).show();
					}
				}
			
				// The target frame is dropped after any failure, whether or not a dialog was
				// shown.
				if(!Utils.isStringEmpty(activityTargetFrame)){
					activityTargetFrame = null;
				}
				
				break;

			}

		}
		catch (Throwable t)
		{
			// Also catches casts from unexpected msg.obj types and missing FramesActivity
			// instances.
			Logger.debug("App", "Error in onMessage()", t);
		}
	}

	// Method to compute distance in location

	private void updateLocation(Location location)
	{
		// Uses the timeline entry at the frames screen's cursor, which must lie inside the list;
		// Location.distanceBetween gives metres, and entries with latitude or longitude exactly 0
		// are skipped.
		lastLocation = location;

		if (storyTimelineInfo != null)
		{
			// Find current slide and compute location

			if (storyTimelineInfo.size() > 0)
			{

				TimelineInfoData data = storyTimelineInfo.get(FramesActivity.getInstance().getTimelineCursor());

				L.I(">>>>>>>>>>>  DATA: " + data + " LOCATION " + location);

				if (data != null && location != null)
				{
					double lat = data.getLat();
					double lng = data.getLon();

					L.I(">>>>>>>>>>>  LAT  " + lat + " LNG " + lng);

					// Zero coordinates mean the entry has no position, so no distance is sent.
					if (lat != 0 && lng != 0)
					{
						float[] results = new float[1];
						Location.distanceBetween(lat, lng, location.getLatitude(), location.getLongitude(), results);

						float distance = results[0];

						FrameView fv = FramesActivity.getInstance().getCurrentFrameView();

						L.I(">>>>>>>>>>>  DISTANCE  " + distance + " " + FramesActivity.getInstance().getTimelineCursor());

						// For a distance of 152.3 m the page runs
						// "javascript:updateDistance(152.3)".
						fv.frameWebView.loadUrl("javascript:updateDistance(" + distance + ")");
					}

				}

			}
		}


	}


	/**
	 * Acts only for channels in "story" mode: the timer restarts only when a streaming URL exists,
	 * and the timeline info is always requested, with the reply arriving on this handler.
	 */
	private void callTimelineInfo()
	{
		// If channel story check info
		if ("story".equals(currentChannelInfo.getMode()))
		{

			// Starting timer

			if (!Utils.isStringEmpty(currentChannelInfo.getStreamingUrl()))
			{
				if (storyTimerThread != null)
				{
					storyTimerThread.stopThread();
				}
				storyTimerThread = new StoryTimerThread();
				storyTimerThread.start();
			}

			// Calling getTimelineInfo API
			String url = "http://" + C.API_HOST + "/itv/public/mobile/timeline/getTimelineInfo" + "?timelineId=" + currentChannelInfo.getTimelineId();
			GetTimelineInfoCall getTimelineInfoCall = new GetTimelineInfoCall();
			getTimelineInfoCall.start(handler, url);

		}
	}

	/**
	 * Always marks the session as authenticated; a username is accepted only while no failed
	 * username is recorded, otherwise everything is cleared to anonymous, and the result is saved
	 * either way, so (null, null) stores empty strings.
	 */
	public void setAuthenticationCredentials(String username, String password)
	{
		sessionUserAuthenticated = true;
		if (!Utils.isStringEmpty(username) && Utils.isStringEmpty(App.authFailedUsername))
		{
			sessionUserAnonymous = false;
			sessionUsername = username;

			sessionPassword = password;

			authFailedUsername = "";
			authFailedPassword = "";
		}
		else
		// SIGNIN FAILED - RESET USERNAME
		{
			sessionUserAnonymous = true;
			sessionUsername = "";
			sessionPassword = "";
			sessionDisplayName = "";
		}

		storage.setString("username", sessionUsername);
		storage.setString("password", sessionPassword);
	}

	/**
	 * A non-empty display name signs in with the token and the social username; an empty one
	 * clears all social fields, and display name and token are saved in both cases.
	 */
	public void setFacebookAuthenticationCredentials(String username, String facebookToken)
	{
		sessionUserAuthenticated = true;
		if (!Utils.isStringEmpty(username))
		{
			sessionUserAnonymous = false;
			sessionDisplayName = username;
			sessionToken = facebookToken;
			sessionUsername = App.facebookUsername;

		}
		else
		{
			sessionUserAnonymous = true;
			sessionDisplayName = "";
			sessionToken = "";
			sessionUsername = "";
			App.facebookUsername = "";
		}

		storage.setString("displayName", sessionDisplayName);
		storage.setString("token", sessionToken);

	}

	/**
	 * Clears shown frames and stops the story timer; an unknown channel is fetched first and
	 * continues through case 302, a known one starts receiving frames right away.
	 */
	public void streamerWillSwitchOnChannel(String newChannelId)
	{
		FramesActivity.getInstance().clearAll();
		firstFrameGot = false;
		userLastChannel = newChannelId;

		if (storyTimerThread != null)
		{
			storyTimerThread.stopThread();
		}

		if (ChannelsInfo.getInstance().getChannelInfo(newChannelId) == null)
		{
			GetChannelCall getChannelCall = new GetChannelCall();
			getChannelCall.start(handler, newChannelId);

		}
		else
		{
			this.newChannelId = newChannelId;
			startReceivingFrames(newChannelId);

		}
	}


	/**
	 * Holding the lock on this activity keeps concurrent callers from building requests at the
	 * same time; a forced channel id takes priority over the last channel.
	 */
	public void getFrameByCommand(String idCommand, String forceWithChannelId)
	{
		synchronized (this)
		{


			// "show:42" gives command "show" and id "42"; "show" or "show:" gives an empty id;
			// "a:b:c" has three parts, so only "a" is used and the id stays empty.
			List<String> commandArray = Arrays.asList(idCommand.split(":"));
			String command = "";
			String id = "";
			if (commandArray.size() == 2)
			{
				command = commandArray.get(0).trim();
				id = commandArray.get(1).trim();
			}
			else
			{
				command = commandArray.get(0).trim();
			}

			String channelId = forceWithChannelId != null ? forceWithChannelId : userLastChannel;

			GetFrameCall getFrameCall = new GetFrameCall();
			getFrameCall.start(id, channelId, command, false);

		}

	}

	/**
	 * Launches from the current foreground State when it is not finishing, since this launcher may
	 * already be in the background; with no instance nothing starts.
	 */
	public void startState(Intent i)
	{
		if (State.currentState != null && !State.currentState.isFinishing())
		{
			State.currentState.startActivity(i);
		}
		else
		{
			if (instance != null)
				instance.startActivity(i);
		}


	}

	/**
	 * Same launch rule as the Intent version, for a plain class target.
	 */
	public void startState(Class<?> state)
	{
		Intent i = new Intent(this, state);
		if (State.currentState != null && !State.currentState.isFinishing())
		{
			State.currentState.startActivity(i);
		}
		else
		{
			if (instance != null)
				instance.startActivity(i);
		}

	}

	/**
	 * The destroyed flag makes teardown run only once; it saves settings, stops GPS, the streaming
	 * client, the timer and the HTTP engine, and clears static references, with errors swallowed
	 * so the finally block still runs.
	 */
	public final static void destroyApplication()
	{

		System.out.println("------OnDestroyApplication------- " + destroyed);
		if (!destroyed)
		{


			destroyed = true;
			try
			{
				// Only these values are saved here; credentials were already saved when they were
				// set.
				App.storage.setString("userLastFrame", userLastFrame);
				App.storage.setInt("loadingBackgroundHAlign", loadingBackgroundHAlign);
				App.storage.setInt("loadingBackgroundVAlign", loadingBackgroundVAlign);
				App.storage.setInt("menuHint", menuHintTimesOpened);
				App.storage.setBoolean("appAutoSleepSetting", appAutoSleepSetting);

				GPSManager.getInstance().destroy();

				if (lsClient != null)
				{
					lsClient.stop();
				}
				if (storyTimerThread != null)
				{
					storyTimerThread.stopThread();
				}

				HttpEngine.destroy();




				if (instance != null)
				{
					instance.finish();
					instance = null;
				}

				State.currentState = null;

			}
			catch (Throwable t)
			{

			}
			finally
			{
				// The settings bundle is static, so this still works after instance is cleared;
				// since the default is true, the process ends unless the host sets false.
				if (App.getAppSettingsBoolean("destroyApp"))
				{
					 System.exit(0);
				}

			}

		}
	}


	/**
	 * Clears the flag so a later launch in the same process can run teardown again.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (destroyed)
		{


			destroyed = false;

		}


	}

	/**
	 * Back on the launcher ends the whole app and consumes the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			destroyApplication();
			result = true;
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * Ticks once per second, turns elapsed seconds into the timeline frame due at that moment, and
	 * asks for that frame on the UI thread.
	 */
	public class StoryTimerThread extends Thread
	{

		boolean active;
		long startTime;
		long elapsedTime;

		/**
		 * active is set here, so a stopThread call made before the thread starts is overridden.
		 */
		@Override
		public void run()
		{
			active = true;
			startTime = System.currentTimeMillis();
			while (active)
			{

				try
				{
					// Getting the elapsed time from playing video

					if (FramesActivity.getInstance().streamingView != null && !Utils.isStringEmpty(currentChannelInfo.getStreamingUrl()))
					{

						// When a stream view and URL exist, time comes from the video position
						// (12500 ms gives 12), or -1 while not playing; otherwise it counts
						// wall-clock seconds since start.
						if (FramesActivity.getInstance().isStreaming())
						{
							// elapsedTime in seconds
							elapsedTime = FramesActivity.getInstance().streamingView.getCurrentPosition() / 1000;

						} else{
						  elapsedTime = -1;  
						}

						Logger.debug("TIMELINE_STORY", "video elapsedTime=" + elapsedTime);

					}
					else
					{
						// Getting the elapsed time from start

						elapsedTime = (System.currentTimeMillis() - startTime) / 1000;
						Logger.debug("TIMELINE_STORY", "story elapsedTime=" + elapsedTime);

					}

					// A null id means no frame is due at this second.
					final String frameId = FramesActivity.getInstance().getFrameFromTimelineInfoAt(elapsedTime);

					Logger.debug("TIMELINE_STORY", "getting frameId=" + frameId);
					if (frameId != null)
					{
						// We have to call getFrame

						App.this.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// The request is built on the UI thread, using the last channel as
								// it is when the runnable runs.
								GetFrameCall getFrameCall = new GetFrameCall();
								getFrameCall.start(urlGetFrame, frameId, userLastChannel);
							}
						});

					}

				}
				catch (Throwable t)
				{

				}

				// The one-second sleep sets the tick rate and the delay before a stop takes
				// effect; an interrupt just ends the sleep early.
				try
				{
					sleep(1000);
				}
				catch (InterruptedException e)
				{

				}
			}


		}

		/**
		 * Only lowers the flag; the loop ends after its current sleep.
		 */
		public void stopThread()
		{
			active = false;
		}

	}

	/**
	 * Swaps the stored width and height, so 720x1280 becomes 1280x720 after a configuration
	 * change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		int width = screenWidth;
		screenWidth = screenHeight;
		screenHeight = width;
	}

	/**
	 * Broadcasts an Intent with no extras, for the given action string.
	 */
	public void sendBroadcastIntent(String intentString)
	{
		Intent i = new Intent(intentString);
		sendBroadcast(i);
	}



}
