/*
 * Runs the full-screen frame browser. Frame views arrive as message 300 and go through addFrame,
 * which puts them into the shared list that mirrors the FramesGallery pages, trims the list to the
 * channel's maximum and decides whether to follow the newest page. A timer posts message 1 every
 * second, so removeOldestFrames can destroy marked frames once the user has scrolled past them;
 * frames replaced by update are destroyed on the same pass. The overlay menu opens and closes
 * through fade and slide animations whose listeners set visibility, while other methods read the
 * menuVisible flag on MenuLayout. Story channels page through the story timeline with
 * timelineCursor, fetching one frame at a time on either side; voice commands, streaming playback,
 * orientation-specific menu layouts and a login dialog all hang off the same menu.
 */
package com.evdario.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.utils.ImageCache;
import com.utils.Utils;
import com.utils.ui.ImageButtonEx;
import com.utils.ui.VerticalTextView;
import com.evdario.App;
import com.evdario.Logger;
import com.evdario.R;
import com.evdario.model.ChannelInfo;
import com.evdario.model.DataButton;
import com.evdario.model.DataFrame;
import com.evdario.model.TimelineInfoData;
import com.evdario.net.AuthorizationCall;
import com.evdario.net.GetFrameCall;
import com.evdario.net.GetUserProfileCall;
import com.evdario.ui.ApplicationWebView;
import com.evdario.ui.FrameView;
import com.evdario.ui.FramesGallery;
import com.evdario.ui.MenuLayout;
import com.evdario.ui.State;
import com.evdario.ui.StreamingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The constructor stores each new activity in the static instance field, so getInstance() returns
 * the most recently constructed one.
 */
public class FramesActivity extends State {
	/**
	 * Assigned in onCreate from R.id.root_view, so it points at the root of the most recently
	 * created activity.
	 */
	public static ViewGroup rootView;
	private static FramesActivity instance;
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 9999;
	/**
	 * Static one-shot flag. Each request for a specific frame by id or URL sets it; the next
	 * message 300 clears it and snaps the gallery to the frame that arrived.
	 */
	private static boolean frameToFrameRequest = false;
	/**
	 * The menu hint stays eligible while App.menuHintTimesOpened is below this limit. Each time a
	 * visible hint is dismissed, or re-shown on resume, the counter grows by one.
	 */
	private static final int TIMES_HINT_MUST_OPEN = 5;

	/**
	 * Index into App.instance.storyTimelineInfo of the rightmost story frame that has been loaded.
	 * loadFrameIfStory treats entries cursor - maxNumFrames + 1 through cursor as the loaded
	 * window. clearAll resets it to 0, and getCurrentFrameView also uses it as a list index.
	 */
	private int timelineCursor = 0;

	public ImageButtonEx buttonStreaming;
	public ImageView backgroundImage;

	private RelativeLayout loadingProgressBar;
	private VerticalTextView moreContentsToLeftLabel;
	private VerticalTextView moreContentsToRightLabel;
	private TextView menuHint;
	public FramesGallery gallery;

	public MenuLayout menuView;
	ImageButton buttonTimeline;
	ImageButton buttonAccount;
	ImageButton buttonFeatured;
	ImageButton buttonLiveNow;
	ImageButton buttonFriends;
	ImageButton buttonDiscoverMore;
	ImageButton buttonFollowing;
	ImageView webAppFrame;
	ImageButton buttonCloseWebApp;
	private ImageView backButton;

	/**
	 * Frame views that update replaced in the list. The vector is created lazily, then its views
	 * are destroyed and the field is set back to null by the next removeOldestFrames pass.
	 */
	public Vector<FrameView> framesToRemove;

	/**
	 * Flipped by every galleryTouched call on a frame that is not an advertising frame, so
	 * successive taps alternately hide and show the page's buttons.
	 */
	boolean hide = false;

	/**
	 * The last FrameView passed to addFrame. It is not necessarily the page on screen; it is used
	 * for default-frame and advertising-frame checks.
	 */
	private FrameView currentFrame = null;

	LinearLayout menuItemsFromLeft;
	LinearLayout menuItemsFromRight;
	public LinearLayout menuProgressBar;
	public Animation slidingInFromLeft;
	public Animation slidingInFromRight;
	public Animation slidingOutToLeft;
	public Animation slidingOutToRight;
	Animation hideAnimation;
	Animation showAnimation;

	public StreamingView streamingView;

	/**
	 * Index of the newest frame that was appended while the user was not on the last page. It
	 * becomes -1 when the user reaches the last page or after clearAll.
	 */
	int latestUnseenFrameIndex;

	/**
	 * Page cap taken from the maxFrames of the most recent frame, or from lsClient in clearAll. A
	 * value of zero or below turns off all trimming.
	 */
	int maxNumFrames;
	int numFramesRemoved;
	/**
	 * Its task posts message 1 to trigger removeOldestFrames. onDestroy cancels it.
	 */
	Timer timer;

	private ImageButtonEx appLeftMainLogoTransparentButton;
	private View appDoubleMainLogoLayout;
	ImageView imgPusherImage;

	ImageView mainLogo;
	private ImageView mainLeftLogo;

	private ApplicationWebView webViewApplication;
	/**
	 * Gallery page at the moment voice input started. onActivityResult ignores the recognition
	 * result if the user has moved to another page since then.
	 */
	private int galleryPositionOnVoiceCommand;
	/**
	 * Remembers whether the menu spinner was showing when the orientation changed, so
	 * updateMenuOnOrientationChange can restore the loading state on the new menu.
	 */
	private boolean hideIcons;
	/**
	 * Kept in the same order as the gallery pages: entry i is screen i. Every insert or removal is
	 * followed by refreshGallery so FramesGallery relinks its views.
	 */
	public Vector<FrameView> list;
	/**
	 * True between onResume and onPause. addFrame animates with snapToScreen only while active;
	 * otherwise it jumps with setCurrentScreen.
	 */
	boolean active;
	/**
	 * Set by getFrameByIdTowards when direction is 1, consumed by the next addFrame and reset at
	 * its end.
	 */
	private boolean newFrameOnLeft;
	/**
	 * Words of the best speech match, filled by tokenizeVoiceResult before matchResultWordsAgainst
	 * reads them.
	 */
	private String[] voiceResultWords;

	public FramesActivity() {
		super(-1);
		instance = this;
		list = new Vector<FrameView>();
		Logger.debug("FramesActivity", "---> constructor() = " + instance);

		// periodically asks the handler to remove the old frames
		timer = new Timer();
		// After a 2000 ms delay and then every 1000 ms, message what=1 is posted; onMessage turns
		// it into a cleanup pass unless the gallery saw an interaction since the previous tick.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Ticks are skipped while handler is still null.
				if (handler != null)
					handler.sendEmptyMessage(1);
			}
		}, 2000L, 1000L);
	}

	public static FramesActivity getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without App.instance the process is ended outright instead of building a UI that reads
		// App state.
		if (App.instance == null) {
			System.exit(0);
		} else {
			// Full-screen and no-title setup runs before super.onCreate and before setContentView.
			setFullscreen();
			setNoTitle();

			super.onCreate(savedInstanceState);
			Log.i(">>>>>>>>>>>>>>  x2tv ", "   on create framesactivity x2tv");

			// The inflated root is kept in currentView; later it changes the background colour,
			// searches focus for D-pad keys and receives the re-inflated menu on rotation.
			currentView = View.inflate(this, R.layout.frames_activity, null);
			setContentView(currentView);

			// The back button appears only when App supplies a drawable id, -1 meaning none. A
			// click destroys the application and then finishes this activity.
			if (App.getFrameViewBackButtonId() != -1) {
				backButton = (ImageView) findViewById(R.id.back_title_button);
				backButton.setImageResource(App.getFrameViewBackButtonId());
				backButton.setVisibility(View.VISIBLE);
				backButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						App.destroyApplication();
						finish();
					}
				});
			}

			// startStreaming later switches this background to black while video plays.
			currentView.setBackgroundColor(-1);

			rootView = (ViewGroup) findViewById(R.id.root_view);
			loadingProgressBar = (RelativeLayout) findViewById(R.id.loading_progress);
			webAppFrame = (ImageView) findViewById(R.id.webapp_frame);
			webViewApplication = (ApplicationWebView) findViewById(R.id.application_layout);
			webViewApplication.init();

			appDoubleMainLogoLayout = findViewById(R.id.app_double_main_logo);
			appDoubleMainLogoLayout.setVisibility(View.GONE);

			findViewById(R.id.app_main_logo).setVisibility(View.GONE);

			// With a left menu image the double-logo layout is used: the left logo becomes a
			// pressable button and the right logo becomes mainLogo. Without one, the single
			// centred logo is used.
			int leftMenuImageId = App.getLeftMenuImageId();
			if (leftMenuImageId != -1) {
				appDoubleMainLogoLayout.setVisibility(View.VISIBLE);
				mainLeftLogo = (ImageView) findViewById(R.id.app_left_main_logo);
				// Applied while the transparent button is pressed and removed on release, cancel
				// or outside touch, to give the left logo pressed feedback.
				final LightingColorFilter filter = new LightingColorFilter(8947848, 0);
				mainLeftLogo.setImageDrawable(getResources().getDrawable(leftMenuImageId));
				appLeftMainLogoTransparentButton = (ImageButtonEx) findViewById(R.id.app_left_main_logo_transparent_button);
				appLeftMainLogoTransparentButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The broadcast is always sent. The app is destroyed only when the
						// destroyOnLeftMenuButtonPressed setting is true.
						App.instance.sendBroadcastIntent("com.evdario.intent.X2TV_LEFT_MENU_BUTTON_PRESSED");
						if (App.getAppSettingsBoolean("destroyOnLeftMenuButtonPressed")) {
							finish();
							App.destroyApplication();
						}
					}
				});

				appLeftMainLogoTransparentButton.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							mainLeftLogo.setColorFilter(filter);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_OUTSIDE:
							mainLeftLogo.setColorFilter(null);
						}

						// Returning false leaves the event unconsumed, so the click listener above
						// still fires after the press feedback.
						return false;
					}

				});

			} else {
				findViewById(R.id.app_main_logo).setVisibility(View.VISIBLE);
			}

			// Whichever logo view is visible becomes mainLogo for the rest of the activity.
			mainLogo = (ImageView) findViewById(leftMenuImageId != -1 ? R.id.app_right_main_logo : R.id.app_main_logo);

			Typeface font = Typeface.createFromAsset(getAssets(), "AudiTypeV03-Normal.ttf");
			moreContentsToRightLabel = (VerticalTextView) findViewById(R.id.load_more_contents_right);
			moreContentsToRightLabel.setTypeface(font);
			moreContentsToLeftLabel = (VerticalTextView) findViewById(R.id.load_more_contents_left);
			moreContentsToLeftLabel.setTypeface(font);

			backgroundImage = (ImageView) findViewById(R.id.background);
			gallery = (FramesGallery) findViewById(R.id.gallery);

			// showMainLogo controls only visibility. enableMainLogo controls the enabled state and
			// also gates voice recognition below.
			boolean mainLogoVisible = App.getAppSettingsBoolean("showMainLogo");
			boolean mainLogoEnabled = App.getAppSettingsBoolean("enableMainLogo");
			// MAIN LOGO
			mainLogo.setVisibility(mainLogoVisible ? View.VISIBLE : View.GONE);
			setMainLogoEnable(mainLogoEnabled);

			// This is the menu hint shown when accessing for the first times
			menuHint = (TextView) findViewById(R.id.menu_hint);
			// The hint is hidden when the menu is disabled or the counter has reached the limit.
			setMenuHintVisibility(disableMenu() ? View.GONE
					: (App.menuHintTimesOpened < TIMES_HINT_MUST_OPEN ? View.VISIBLE : View.GONE));

			// VOICE RECOGNITION
			PackageManager pm = getPackageManager();
			// Voice input is offered only if some activity handles ACTION_RECOGNIZE_SPEECH and the
			// logo is enabled. With the menu disabled a tap starts it; otherwise a long press
			// does, and only while the menu is hidden.
			List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			if (activities.size() != 0 && mainLogoEnabled) {
				if (disableMenu()) {
					mainLogo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The page is recorded so a result that arrives after the user has
							// scrolled away can be discarded.
							galleryPositionOnVoiceCommand = gallery.getCurrentScreen();
							startVoiceRecognitionActivity();
						}
					});
				} else
					mainLogo.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							if (!menuView.isShown()) {
								galleryPositionOnVoiceCommand = gallery.getCurrentScreen();
								startVoiceRecognitionActivity();
							}
							return true;
						}
					});
			}
			// Must run before initAnimations and initMenu: it looks up menuView, menuProgressBar,
			// menuItemsFromLeft/Right and imgPusherImage, which they use. It also needs mainLogo,
			// menuHint, backgroundImage and webViewApplication from above, because
			// setDrawablesByScreenWidth touches them.
			updateMenuWithLiveInfo(false);

			initAnimations();
			initMenu();

			try {
				// Posts message 400 to the App handler. Any failure is swallowed so startup
				// continues.
				Utils.sendMessage(App.instance.handler, 400, null);
			} catch (Throwable e) {
			}

			// initMenu has just hidden the loading bar through resetLoadingBar. It is shown again
			// here with its image child hidden, so only the spinner shows until the first frame
			// arrives.
			loadingProgressBar.setVisibility(View.VISIBLE);
			((ImageView) loadingProgressBar.getChildAt(0)).setVisibility(View.GONE);
		}
	}

	public ImageView getBackButton() {
		return backButton;
	}

	public void setBackButtonPadding(int padding) {
		View container = findViewById(R.id.back_button_container);
		// The same padding is applied above and below the container; left and right are zero.
		container.setPadding(0, padding, 0, padding);
	}

	public void setMainLogoEnable(boolean enable) {
		mainLogo.setEnabled(enable);
	}

	public void setMenuHintVisibility(int visibility) {

		// A disabled menu forces GONE whatever visibility the caller asks for.
		menuHint.setVisibility(disableMenu() ? View.GONE : visibility);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops further ticks, so no cleanup message is posted after the activity is gone.
		timer.cancel();
	}

	public void onResume() {
		super.onResume();
		if (App.instance == null) {
			System.exit(0);
		} else {
			menuView.clearAnimation();

			// The wake lock follows the auto-sleep setting: it is released when auto-sleep is on
			// and acquired when it is off, and is left alone when it already matches.
			if (App.appAutoSleepSetting && App.wl.isHeld()) {
				App.wl.release();
			} else if (!App.appAutoSleepSetting && !App.wl.isHeld()) {
				App.wl.acquire();
			}
			// When the app has launched before and onActivityResult has cleared
			// menuWillOpenOnResume, the menu is closed without animation and a visible hint counts
			// as seen.
			if (!App.firstLaunch && !App.menuWillOpenOnResume) {
				if (App.menuHintTimesOpened < TIMES_HINT_MUST_OPEN && menuHint.getVisibility() == View.VISIBLE) {
					App.menuHintTimesOpened++;
					setMenuHintVisibility(View.GONE);
				}
				showMenuWithoutAnimation(false);
			}
			// Otherwise the menu opens at once. For a real (non-default) frame the hint is
			// re-shown and counted while it is still under the limit.
			if (App.menuWillOpenOnResume) {
				showMenuWithoutAnimation(true);

				if (currentFrame != null && !currentFrame.isDefaultFrame() && App.menuHintTimesOpened < TIMES_HINT_MUST_OPEN && menuHint.getVisibility() == View.GONE) {
					App.menuHintTimesOpened++;
					setMenuHintVisibility(View.VISIBLE);
				}
			}
			// Reset so the next resume opens the menu again unless onActivityResult clears it
			// first.
			App.menuWillOpenOnResume = true;
			active = true;

		}
	}

	public void onPause() {
		super.onPause();
		// The lock is released whatever the auto-sleep setting; onResume decides again.
		if (App.wl.isHeld())
			App.wl.release();
		// Playback stops on pause only when a streaming view was picked up by
		// updateMenuWithLiveInfo.
		if (streamingView != null) {
			stopStreaming();
			resetLoadingBar();
		}
		active = false;
	}

	private void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// Only one result is requested, and onActivityResult reads just that one. The language is
		// Italian when the current channel's country is "it" (any case) and US English otherwise.
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

		String s;

		if ("it".equalsIgnoreCase(App.currentChannelInfo.getCountry())) {
			s = "it-IT";
		} else {
			s = "en-US";
		}
		Logger.debug("VOICERECOGNITION", "Country: " + App.currentChannelInfo.getCountry() + " locale:" + s);

		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, s);

		// Specify a custom prompt to the user.
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak Now.");
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared for every request code, so coming back from any started activity leaves the menu
		// closed on the next onResume.
		App.menuWillOpenOnResume = false;
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) {
			// A result is acted on only when recognition succeeded and the gallery is still on the
			// page where it started.
			if (resultCode == RESULT_OK && galleryPositionOnVoiceCommand == gallery.getCurrentScreen()) {
				Logger.debug("VOICERECOGNITION", "Matching results");
				// The frame's buttons are direct children of the FrameView's first child. Their
				// DataButton tags are matched below.
				ViewGroup currentFrameView = (ViewGroup) list.get(gallery.getCurrentScreen()).getChildAt(0);
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

				tokenizeVoiceResult(matches.get(0));

				// Buttons are checked in child order. The first ImageButtonEx whose tag matches is
				// clicked and the search stops, so at most one action runs per phrase.
				for (int i = 0; i < currentFrameView.getChildCount(); i++) {
					View button = currentFrameView.getChildAt(i);
					if (button instanceof ImageButtonEx) {
						Logger.debug("VOICERECOGNITION", "Matching result on button");
						DataButton icon = (DataButton) button.getTag();

						if (matchResultWordsAgainst(icon)) {
							Logger.debug("VOICERECOGNITION", "Word found!");
							button.performClick();
							break;
						}
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Case-insensitive substring test of each spoken word against the icon name, then the tags.
	 * For example, "open news" gives the words open and news, and a button whose tags hold
	 * "news,sport" matches on news.
	 */
	private boolean matchResultWordsAgainst(DataButton icon) {
		boolean matched = false;
		for (String voiceResultWord : voiceResultWords) {
			Logger.debug("VOICERECOGNITION", "voiceResultWord=" + voiceResultWord + " iconName=" + icon.icon + " iconTags=" + icon.tags);
			if (icon.icon.toLowerCase().contains(voiceResultWord.toLowerCase()) || icon.tags.toLowerCase().contains(voiceResultWord.toLowerCase())) {
				matched = true;
				break;
			}
		}
		return matched;
	}

	private void tokenizeVoiceResult(String result) {
		// Splits on single spaces. Two adjacent spaces produce an empty word, and an empty string
		// is contained in every icon name.
		voiceResultWords = result.split(" ");
	}

	/**
	 * Uses the gallery's current screen as the list index. Any exception, such as screen -1 or an
	 * empty list, yields null.
	 */
	public DataFrame getCurrentFrame() {
		DataFrame frame = null;

		try {
			int currentFrameIndex = gallery.getCurrentScreen();
			FrameView fv = list.get(currentFrameIndex);
			frame = fv.frame;

		} catch (Throwable ex) {
		}

		return frame;
	}

	/**
	 * Indexes the list with timelineCursor rather than the gallery screen. An out-of-range cursor
	 * yields null.
	 */
	public FrameView getCurrentFrameView() {
		FrameView fv = null;

		try {
			int currentFrameIndex = timelineCursor;
			fv = list.get(currentFrameIndex);

		} catch (Throwable ex) {
		}

		return fv;
	}

	/**
	 * The newest page is the last list entry. An empty list yields null.
	 */
	public FrameView getActiveMediaFrameView() {
		FrameView fv = null;

		try {
			int currentFrameIndex = list.size() - 1;
			fv = list.get(currentFrameIndex);

		} catch (Throwable ex) {
		}

		return fv;
	}

	public void onButtonClick(View target) {
		Logger.debug(this.getClass().getName(), "clicked " + target);
		DataFrame frame = getCurrentFrame();
		String urlPostFix = "";

		if (frame != null) {
			urlPostFix += "?frameId=" + frame.id;
			urlPostFix += "&channelId=" + frame.channel;
		}

		// start activity based on pressed button
		if (target.getId() == R.id.menu_timeline_button) {
			setMenuHidden(true);
			openTimeline();
		} else if (target.getId() == R.id.menu_btn_following) {
			FlurryAgent.logEvent("MENU.OPEN.CHANNELS_FOLLOWED");
			// Anonymous users get the login dialog instead of the followed-channels list; the
			// friends and profile buttons below follow the same rule.
			if (App.sessionUserAnonymous) {
				new LoginDialog(this).show();
			} else {
				Intent it = new Intent(this, ChannelListActivity.class);
				// The channel list receives channelType 2 here, 1 for live now and 0 for featured.
				it.putExtra("channelType", 2);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
			}
		} else if (target.getId() == R.id.menu_btn_livenow) {
			FlurryAgent.logEvent("MENU.OPEN.CHANNELS");
			Intent it = new Intent(this, ChannelListActivity.class);
			it.putExtra("channelType", 1);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
		} else if (target.getId() == R.id.menu_btn_featured) {
			FlurryAgent.logEvent("MENU.OPEN.CHANNELS_FEATURED");
			Intent it = new Intent(this, ChannelListActivity.class);
			it.putExtra("channelType", 0);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
		} else if (target.getId() == R.id.menu_btn_friends) {
			FlurryAgent.logEvent("MENU.OPEN.FRIENDS");
			if (App.sessionUserAnonymous) {
				new LoginDialog(this).show();
			} else {
				Intent it = new Intent(this, FriendsActivity.class);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
			}
		} else if (target.getId() == R.id.menu_btn_userdata) {
			if (App.sessionUserAnonymous) {
				FlurryAgent.logEvent("MENU.OPEN.SIGNIN");
				new LoginDialog(this).show();
			} else {
				FlurryAgent.logEvent("MENU.OPEN.PROFILE");
				Intent it = new Intent(this, UserActivitiesActivity.class);
				startActivity(it);
			}
		} else if (target.getId() == R.id.menu_btn_play_video) {
			FlurryAgent.logEvent("MENU.OPEN.MEDIA_PLAY");

			// play live video
			if (isStreaming()) {
				stopStreaming();
			} else {
				startStreaming();
			}
		} else if (target.getId() == R.id.app_main_logo) {
			// The logo toggles the menu, but not while the menu spinner is showing.
			if (menuProgressBar.getVisibility() != View.VISIBLE)
				setMenuHidden(isMenuShowing());
		} else if (target.getId() == R.id.menu_frame_pusher_pic) {
			// The pusher's username is preferred, with the author's as fallback. With neither,
			// nothing happens. The profile call reports back through this activity's handler while
			// the loading bar sits above the menu.
			String username = getCurrentFrame().pushUserUsername;

			// se username nn esiste uso quello dell authors
			if (Utils.isStringEmpty(username))
				username = getCurrentFrame().authorUsername;

			// vado al profilo
			if (!Utils.isStringEmpty(username)) {

				setLoadingBarOverMenu();
				GetUserProfileCall getProfile = new GetUserProfileCall();
				getProfile.start(handler, username);
			}
		}

	}

	public void onLowMemory() {
		super.onLowMemory();
		Logger.debug("XXX", "LOW MEMORY ALERT");
	}

	public void openTimeline() {
		// Ignored while the menu spinner is visible.
		if (!menuProgressBar.isShown()) {
			FlurryAgent.logEvent("MENU.OPEN.HISTORY");
			Intent it = new Intent(this, TimelineActivity.class);
			startActivity(it);
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
		}
	}

	public void frameToFrame(int direction) {
		// The argument is passed straight to the gallery as the target screen index.
		gallery.snapToScreen(direction);
	}


	public void getFrameByURL(String result) {

		String frameId = "";

		// The group takes everything after the last /getFrame/ in the URL; for a URL ending in
		// /getFrame/abc it is abc. With no match frameId stays empty.
		Pattern patrn = Pattern.compile("http://.*/getFrame/(.*)");
		Matcher match = patrn.matcher(result);

		if (match.find()) {
			MatchResult mr = match.toMatchResult();
			frameId = mr.group(1);
		}

		Logger.debug("", "getFrameWithURL - frameId: " + frameId);
		FrameView frameView = getFrameViewWithId(frameId);

		// A frame already in the list is shown by snapping to its page. Otherwise the whole URL is
		// fetched for the last channel, and message 300 snaps to the frame on arrival.
		if (frameView != null) {

			int framePosition = list.indexOf(frameView);

			gallery.snapToScreen(framePosition);
		} else {
			setLoadingBar();
			frameToFrameRequest = true;
			GetFrameCall getFrameCall = new GetFrameCall();
			getFrameCall.start(result, App.userLastChannel);
		}
	}

	public void getFrameOnChannelById(String channel, String id) {
		// The loading bar covers the gallery until the frame arrives. The flag makes message 300
		// snap to it.
		setLoadingBar();
		frameToFrameRequest = true;
		GetFrameCall getFrameCall = new GetFrameCall();
		getFrameCall.start(App.urlGetFrame, id, channel);
	}

	public void getFrameByIdTowards(int direction, String channel, String id) {
		// Direction 1 means the frame belongs to the left of the loaded pages. addFrame then
		// inserts it at index 0 instead of appending.
		newFrameOnLeft = (direction == 1);
		setLoadingBar();
		frameToFrameRequest = true;

		GetFrameCall getFrameCall = new GetFrameCall();
		getFrameCall.start(App.urlGetFrame, id, channel);
	}

	public void setLoadingBackground() {
		ImageView loadingImage = (ImageView) loadingProgressBar.getChildAt(0);
		loadingImage.setVisibility(View.GONE);
		// we show the background in case there are no
		// frames added
		if (list.size() > 0) {
			ImageCache.getInstance(0).release(App.userLastFrame, App.userLastFrame, "FRAMEBG");
			loadingImage.setVisibility(View.GONE);

		} else {
			loadingImage.setVisibility(View.VISIBLE);
			loadingImage.setImageResource(App.getDefaultFrameBackgrounId());
		}
	}

	/**
	 * bringToFront calls stack in order: the loading bar first, then the menu and logo on top of
	 * it.
	 */
	public void setLoadingBar() {
		showMoreContentsLabels(false);
		loadingProgressBar.setVisibility(View.VISIBLE);
		loadingProgressBar.bringToFront();
		menuView.bringToFront();
		mainLogo.bringToFront();
	}

	/**
	 * Here the loading bar is raised last, so it covers the menu and logo.
	 */
	public void setLoadingBarOverMenu() {
		showMoreContentsLabels(false);
		loadingProgressBar.setVisibility(View.VISIBLE);
		menuView.bringToFront();
		mainLogo.bringToFront();

		loadingProgressBar.bringToFront();
	}

	public void resetLoadingBar() {
		loadingProgressBar.setVisibility(View.GONE);
	}

	/**
	 * Order matters: the hint, then the menu shown at once, startup channel titles (a null id
	 * selects them), background and hidden loading bar, and finally the menu spinner, which stays
	 * until message 502, 503 or 504 arrives.
	 */
	public void initMenu() {
		if (App.menuHintTimesOpened < TIMES_HINT_MUST_OPEN) {
			setMenuHintVisibility(View.VISIBLE);
		}
		showMenuWithoutAnimation(true);
		updateChannelInfo(null);
		setLoadingBackground();
		resetLoadingBar();
		showMenuLoading(true);

	}

	private boolean disableMenu() {
		return !App.getAppSettingsBoolean("enableMenu");
	}

	/**
	 * The view is not kept in a field here. loadDataFromDisk receives the startup JSON with the
	 * last channel, or two nulls when there is no JSON.
	 */
	public void createStartupFrame() {
		String json = App.startupFrameJSON;
		FrameView fv;
		if (!Utils.isStringEmpty(json)) {
			fv = new FrameView(App.instance.getApplicationContext(), false);
			fv.frame.command = "show";
			fv.loadDataFromDisk(json, App.userLastChannel);
		} else {
			fv = new FrameView(App.instance.getApplicationContext(), false);
			fv.frame.command = "show";
			fv.loadDataFromDisk(null, null);
		}
	}

	public void setMenuHidden(boolean hide) {
		
		// Ignored while the menu spinner is visible.
		if (menuProgressBar.isShown())
			return;
		
		// A visible hint counts as seen on any toggle.
		if (App.menuHintTimesOpened < TIMES_HINT_MUST_OPEN && menuHint.getVisibility() == View.VISIBLE) {
			App.menuHintTimesOpened++;
			setMenuHintVisibility(View.GONE);
		}

		FrameView fv = getCurrentFrameView();

		// Opening the menu hides every page's buttons and web views; closing it shows them again.
		if (list.size() > 0) {
			hideAllButtons(!hide);
		}
		
		Logger.debug("TEMP", "hide="+hide+" visible? "+(menuView.getVisibility() == View.VISIBLE)+" isMenuShowing()="+isMenuShowing());
		
		// Web content JavaScript is paused while the menu covers the frame and resumed when it
		// closes. Each branch acts only if the menu is actually in the other state.
		if (hide) {
			if (isMenuShowing()) {
				hideMenu();
				if (fv != null && !fv.isPlaying()) {
					fv.playWebViewJS();
				}
			}
		} else {
			if (!isMenuShowing()) {
				if (fv != null && fv.isPlaying()) {
					fv.stopWebViewJS();
				}
				showMenu();
			}
		}
	}

	public void hideButtons(boolean hide, int frameIndex, boolean animated) {
		Logger.debug("", "hideButtons hide: " + hide + " showWebView: " + !hide + " frameIndex: " + frameIndex + " animated: " + animated + " disableMenu(): " + disableMenu());
		// Out-of-range indexes are ignored. The web view is always set to the opposite of the
		// buttons' hidden state.
		if (frameIndex >= 0 && frameIndex < list.size()) {
			FrameView frameView = list.get(frameIndex);
			frameView.hideButtons(hide, animated);
			frameView.showWebView(!hide);
			frameView.setInterfaceHiddenStatus(hide);
		}

	}

	public void hideAllButtons(boolean hide) {
		for (int i = 0; i < list.size(); i++) {
			hideButtons(hide, i, false);
		}
	}

	public void galleryWillBeginScrolling() {
		Logger.debug("", "galleryWillBeginScrolling()");
		int currentFrameIndex = gallery.getCurrentScreen();
		// The script of an HTML page is paused as a drag starts. galleryDidEndScrolling restarts
		// it on the page where the gallery settles.
		if (currentFrameIndex != -1 && !isLoadingVisible() && list.size() > 0) {
			FrameView frameView = list.get(currentFrameIndex);
			DataFrame frame = frameView.frame;
			if (!Utils.isStringEmpty(frame.htmlContent)) {
				frameView.stopWebViewJS();
			}
		}
	}

	public void updateVideoLayout() {
		if (isStreaming()) {
			int newLeft;
			int newTop;
			int adjustedLeft;
			int adjustedTop;
			int adjustedWidth;
			int adjustedHeight;
			int[] loc = new int[2];

			// The video is positioned relative to the newest page. For a page at screen x 0 on an
			// 800x480 display with a 640x360 video, left is 0 + (800 - 640) / 2 = 80 and top is
			// 60; once that page has scrolled to x -800, left becomes -720.
			FrameView currentFrame = list.get(list.size() - 1);
			currentFrame.getLocationOnScreen(loc);

			newLeft = loc[0];
			newTop = loc[1];
			final int targetWidth = streamingView.getWidth();
			final int targetHeight = streamingView.getHeight();

			// centers the video on the screen, relative to the frame position
			int targetLeft = newLeft + (getWindowManager().getDefaultDisplay().getWidth() - targetWidth) / 2;
			int targetTop = newTop + (getWindowManager().getDefaultDisplay().getHeight() - targetHeight) / 2;

			adjustedWidth = targetWidth;
			adjustedHeight = targetHeight;
			adjustedLeft = targetLeft;
			adjustedTop = targetTop;

			// layout is called only when position or size differ, so repeated calls during a
			// scroll do nothing once the video is in place.
			if (streamingView.getLeft() != adjustedLeft || streamingView.getTop() != adjustedTop || streamingView.getWidth() != adjustedWidth || streamingView.getHeight() != adjustedHeight) {
				Logger.debug("VIDEO_TEST", "--------------------------------------");
				Logger.debug("VIDEO_TEST", "video layout (streamingView) before edit: " + loc[0] + " " + loc[1] + " " + streamingView.getLeft() + " " + streamingView.getTop() + " "
						+ streamingView.getWidth() + " " + streamingView.getHeight());
				streamingView.layout(adjustedLeft, adjustedTop, adjustedLeft + adjustedWidth, adjustedTop + adjustedHeight);
				Logger.debug("VIDEO_TEST", "video layout (streamingView) after edit: " + loc[0] + " " + loc[1] + " " + streamingView.getLeft() + " " + streamingView.getTop() + " "
						+ streamingView.getWidth() + " " + streamingView.getHeight());
			}
		}
	}

	public void galleryTouched(int currentFrame) {
		// Marks an interaction so the next timer tick skips cleanup instead of removing frames
		// under the user's finger.
		gallery.hadInteraction = true;

		menuView.clearAnimation();

		// The parameter is a page index and is distinct from the currentFrame field. The check
		// reads the field, meaning the last frame delivered to addFrame.
		if (this.currentFrame != null && this.currentFrame.frame != null && !this.currentFrame.frame.isAdvFrame) {
			hide = !hide;
			hideButtons(hide, currentFrame, true);
		}
	}

	public void galleryDidEndScrolling() {
		int currentFrameIndex = gallery.getCurrentScreen();
		if (currentFrameIndex != -1 && !isLoadingVisible()) {
			Logger.debug("", "galleryDidEndScrolling(): currentFrame=" + currentFrameIndex);

			FrameView frameView = list.get(currentFrameIndex);
			DataFrame frame = frameView.frame;
			// Shares the activity's monitor with clearAll, rightArrowPressed and
			// getFrameFromTimelineInfoAt.
			synchronized (this) {
				// si resetta l'indice se raggiungo quello finale
				if (currentFrameIndex == (list.size() - 1)) {
					latestUnseenFrameIndex = -1;
				}
				if (!Utils.isStringEmpty(frame.htmlContent)) {
					frameView.playWebViewJS();
				}

				updateFrameInfo(null);

				// MOVIMENTO DI FIX PER FRAMEBACKGROUND
				if (currentFrameIndex > 0) {
					FrameView previousFrameView = list.get(currentFrameIndex - 1);
					previousFrameView.frameBackground.setVisibility(View.VISIBLE);
					hideButtons(false, currentFrameIndex - 1, false);
				}
			}
			// Playback is restarted after every settled scroll, with the starting flag cleared
			// first.
			if (streamingView != null) {
				streamingView.starting = false;
				startStreaming();
			}
		}
	}

	public void switchToChannel(String channelId) {
		setLoadingBar();

		// disable streaming btn
		ImageButton videoBtn = (ImageButton) menuView.findViewById(R.id.menu_btn_play_video);
		// The video button stays hidden until updateVideoButton runs on message 204 or 302.
		videoBtn.setVisibility(View.GONE);
		if (menuHint.getVisibility() == View.VISIBLE) {
			App.menuHintTimesOpened++;
			setMenuHintVisibility(View.GONE);
		}
		// The menu is closed whatever lsClient returns.
		boolean switchingChannel = App.lsClient.switchToChannel(channelId);
		if (switchingChannel) {
			showMenuWithoutAnimation(false);
		} else {
			showMenuWithoutAnimation(false);
		}
	}

	public void showFrameAtIndex(int index) {
		gallery.setCurrentScreen(index);
	}

	public boolean show(FrameView newFrameView, boolean asFirst) {

		boolean added = false;

		// Frames are deduplicated by id: a view whose id is already listed is not added and false
		// is returned. asFirst inserts at index 0 with operation 51; otherwise the view is
		// appended with operation 50.
		if (getFrameViewWithId(newFrameView.frame.id) == null) {
			if (asFirst) {
				list.add(0, newFrameView);
				refreshGallery(51, -1);
			} else {
				list.add(newFrameView);
				refreshGallery(50, -1);
			}
			added = true;
		}

		return added;

	}

	public boolean update(FrameView newFrameView) {
		FrameView oldFrameView = getFrameViewWithId(newFrameView.frame.id);
		// Created lazily, because removeOldestFrames sets it back to null after each pass.
		if (framesToRemove == null) {
			framesToRemove = new Vector<FrameView>();
		}
		if (oldFrameView != null) {
			for (int i = 0; i < list.size(); i++) {
				FrameView tmpFrame = list.get(i);
				// The new view takes the old one's slot, so page positions do not shift. Gallery
				// operation 52 receives that index, and the old view waits in framesToRemove until
				// the next cleanup.
				if (tmpFrame.frame.id.equals(oldFrameView.frame.id)) {
					list.setElementAt(newFrameView, i);
					refreshGallery(52, i);
					Logger.debug("", "in update: updating frame id: " + newFrameView.frame.id + " at index: " + i);
					framesToRemove.add(oldFrameView);
					return true;
				}
			}
		}
		return false;
	}

	private void addFrame(FrameView frameView) {

		// The bar is hidden on every arrival, even though message 300 has already decided whether
		// to reset it.
		loadingProgressBar.setVisibility(View.GONE);
		currentFrame = frameView;
		// The frame id is posted to the App handler as message 6000.
		Message msg = Message.obtain();
		msg.what = 6000;
		msg.obj = currentFrame.frame.id;
		App.instance.handler.sendMessage(msg);
		DataFrame frame = frameView.frame;
		if (menuView != null)
			menuView.setFrameInfoLayoutContainerVisibility(View.VISIBLE);

		Logger.debug(getClass().getName(),
				"Frame arrived... " + frame.command + ":" + frame.id + " totalFrames=" + (list.size() + 1) + " maxFrames=" + frame.maxFrames);


		App.userLastFrame = frame.backgroundCacheKey;

		boolean newFrame = false;
		boolean updateFrame = false;

		// Left insertion compares against maxNumFrames before the assignment below, so it uses the
		// previous frame's cap. On overflow the rightmost page is dropped and the gallery snaps to
		// the new first page.
		if (newFrameOnLeft) {
			newFrame = show(frameView, true);
			if (newFrame && maxNumFrames > 0 && (list.size() - maxNumFrames) > 0) {
				removeLastFrameFromGallery();
				gallery.snapToScreen(0);
			}
		} else {

			// An update replaces a listed frame in place. Insert and every other command append.
			if (frame.command.equals("update")) {
				updateFrame = update(frameView);
			} else if (frame.command.equals("insert")) {
				newFrame = show(frameView, false);
			} else {
				newFrame = show(frameView, false);
			}
		}
		maxNumFrames = frame.maxFrames;

		if (newFrame) {

			// Example: with a cap of 3 and a fourth frame appended, the overflow is 1 and
			// markOldFrames flags index 0. If the user is on page 0, they move to page 1, so the
			// next cleanup can remove the flagged frame behind them.
			if (maxNumFrames > 0 && !newFrameOnLeft) {
				int framesToRemove = list.size() - maxNumFrames;
				if (framesToRemove > 0) {
					markOldFrames();
					if (gallery.getCurrentScreen() == 0) {
						if (active)
							gallery.snapToScreen(framesToRemove);
						else
							gallery.setCurrentScreen(framesToRemove);
					}
				}
			}


			// case STREAMING -> Fix per streaming
			if (streamingView != null && streamingView.isPlaying() && "video".equals(App.currentChannelInfo.getStreamingType())) {
				if (gallery.hadTouchEvent) {
					FrameView previousFrameView = list.get(list.size() - 2);
					previousFrameView.frameBackground.setVisibility(View.VISIBLE);
				}

				// STREAMING - MOVIMENTO DI FIX PER FRAMEBACKGROUND
				FrameView streamingFrameView = list.get(list.size() - 1);
				streamingFrameView.frameBackground.setVisibility(View.GONE);

				hideButtons(gallery.isFullScreenVideo(), list.size() - 1, false);
				
				Logger.debug("TEMP", "Fullscreen? "+gallery.isFullScreenVideo());
			}

			Logger.debug("", "POSITION: " + gallery.getCurrentScreen() + "LIST SIZE: " + (list.size() - 2));

			// The decision rests on whether the user was on the page that was last before the
			// append. With 5 frames after the append, a user on page 3 is moved to page 4; a user
			// on page 1 stays and latestUnseenFrameIndex becomes 4.
			if (updateFrame || gallery.getCurrentScreen() != (list.size() - 2)) {

				latestUnseenFrameIndex = list.size() - 1;
			} else {
				if (active)
					gallery.snapToScreen(list.size() - 1);
				else
					gallery.setCurrentScreen(list.size() - 1);

				// The logo and frame info follow whether the frame is the default one. The hint
				// appears only for the first real frame, while under the limit and only once per
				// showFirstFrameInApp.
				if (App.getAppSettingsBoolean("enableMainLogo")) {
					setMainLogoEnable(!frameView.isDefaultFrame());
					if (menuView != null)
						menuView.setFrameInfoLayoutContainerVisibility(!frameView.isDefaultFrame() ? View.VISIBLE : View.INVISIBLE);

					setMenuHintVisibility(!frameView.isDefaultFrame() ? (App.menuHintTimesOpened < TIMES_HINT_MUST_OPEN && list.size() == 1 && !App.showFirstFrameInApp ? View.VISIBLE
							: View.GONE)
							: View.GONE);

					if (!frameView.isDefaultFrame() && list.size() == 1 && !App.showFirstFrameInApp)
						App.showFirstFrameInApp = true;
				}
			}
		}
		// Cleared for every frame, so a left insertion applies only to the frame requested right
		// before it.
		newFrameOnLeft = false;
	}

	public void clearAll() {
		Logger.debug("", "clearall called");
		synchronized (this) {
			// Screen -1 marks an empty gallery. Message 300 sets it back to 0 when the next frame
			// arrives.
			gallery.setCurrentScreen(-1);
			App.instance.stackTimelineInfo = null;
			App.instance.storyTimelineInfo = null;
			timelineCursor = 0;
			// The streaming view is stopped if needed, its listeners dropped and the field
			// cleared. updateMenuWithLiveInfo must pick it up again.
			if (streamingView != null) {
				if (isStreaming()) {
					stopStreaming();
				}
				streamingView.clearListeners();
				streamingView = null;
			}

			for (int i = 0; i < list.size(); i++) {
				Logger.debug("", "clearAll: destroying frame at index " + i);
				list.get(i).destroy();
			}

			list.removeAllElements();
			refreshGallery(0, -1);

			// The cap comes back from lsClient, because no frame is left to supply one.
			maxNumFrames = App.lsClient.getMaxNumFrames();
			latestUnseenFrameIndex = -1;
		}

	}

	public boolean isStoryChannel() {
		return "story".equals(App.currentChannelInfo.getMode());

	}

	private void markOldFrames() {
		if (maxNumFrames > 0) {

			// Marks the oldest overflow entries. With 5 frames and a cap of 3, indexes 0 and 1 are
			// marked.
			for (int i = 0; i < list.size() - maxNumFrames; i++) {
				list.get(i).markedForDeletion = true;
			}
		}
	}

	public void removeLastFrameFromGallery() {
		// The view at the last position is removed from the gallery before the list entry, so both
		// stay aligned. The redraw flag brackets the change.
		gallery.isRedrawingInterface = true;
		FrameView fv = list.get(list.size() - 1);
		gallery.removeViewAt(list.size() - 1);
		list.removeElementAt(list.size() - 1);
		fv.destroy();
		gallery.isRedrawingInterface = false;
	}

	public void removeOldestFrames() {
		int currentIndex = gallery.getCurrentScreen();

		numFramesRemoved = 0;

		gallery.isRedrawingInterface = true;
		// The loop runs currentIndex times and always looks at list position 0. It removes a
		// leading run of marked frames and stops removing at the first unmarked one. With the
		// current page at 2 and the first two frames marked, both go.
		for (int index = 0; index < currentIndex; index++) {

			FrameView fv = list.get(0);

			if (fv.markedForDeletion) {

				list.removeElementAt(0);
				Logger.debug("", "removeOldestFrames: destroying frame at index " + index);
				fv.destroy();
				numFramesRemoved++;
			}
		}

		if (numFramesRemoved > 0) {

			Logger.debug("", "numFramesRemoved: " + numFramesRemoved + " getCurrentScreen: " + currentIndex);

			// Operation 53 receives the removal count. The screen is shifted down by that count so
			// the same page stays shown, for example from 2 to 0.
			refreshGallery(53, numFramesRemoved);
			// reset index
			gallery.setCurrentScreen(gallery.getCurrentScreen() - numFramesRemoved);

		} else
			gallery.isRedrawingInterface = false;

		// Views that update replaced are destroyed on the same pass, and the vector is then
		// dropped.
		if (framesToRemove != null && framesToRemove.size() > 0) {
			for (FrameView frame : framesToRemove) {
				frame.destroy();
			}
			framesToRemove.removeAllElements();
			framesToRemove = null;
			Logger.debug("XXX", "Removed all frames in delete list");
		}

	}

	public void rightArrowPressed() {
		synchronized (this) {
			setMenuHidden(true);
			// Closes the menu and jumps to the newest page.
			gallery.snapToScreen(list.size() - 1);
		}
	}

	public void menuDidShow(boolean show) {
		synchronized (this) {
			Logger.debug("==========", "menuDidShow(" + show + ")");
		}
	}

	public void showMoreContentsLabels(boolean show) {
		// On the first page with the cursor at 0 nothing lies to the left, so only the right label
		// can show.
		if (timelineCursor == 0 && gallery.getCurrentScreen() == 0) {
			moreContentsToLeftLabel.setVisibility(View.INVISIBLE);
			moreContentsToRightLabel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

		} else {
			try {
				// On story channels both labels are hidden at either end of the timeline. Example:
				// cursor 2 with cap 3 gives 2 - 3 + 1 = 0 on page 0, the left end. Any exception,
				// such as a missing timeline, leaves the labels unchanged.
				if (isStoryChannel()
						&& ((((timelineCursor - maxNumFrames + 1) <= 0) && (gallery.getCurrentScreen() == 0)) || (timelineCursor == (App.instance.storyTimelineInfo
								.size() - 1))
								&& (gallery.getCurrentScreen() == (list.size() - 1)))) {
					show = false;
				}
				moreContentsToRightLabel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
				moreContentsToLeftLabel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			} catch (Exception ex) {
			}
		}
	}

	public boolean isLoadingVisible() {
		return (loadingProgressBar.getVisibility() == View.VISIBLE);
	}

	/**
	 * Linear search that returns the first listed frame with that id, or null. Each listed frame
	 * needs a non-null id.
	 */
	public DataFrame getFrameWithId(String id) {
		DataFrame frame = null;
		for (int i = 0; i < list.size(); i++) {
			FrameView tmpFrame = list.get(i);
			if (tmpFrame.frame.id.equals(id)) {
				frame = tmpFrame.frame;
				break;
			}
		}
		return frame;
	}

	public FrameView getFrameViewWithId(String id) {
		FrameView frameView = null;
		for (int i = 0; i < list.size(); i++) {
			FrameView tmpFrame = list.get(i);
			if (tmpFrame.frame.id.equals(id)) {
				frameView = tmpFrame;
				break;
			}
		}
		return frameView;
	}

	public void onMessage(Message msg) {
		switch (msg.what) {
		case 300:

			// The loading bar stays up only while an existing streaming view is still preparing.
			if (streamingView != null && !streamingView.isPreparing)
				resetLoadingBar();
			else if (streamingView == null)
				resetLoadingBar();

			FrameView fv = (FrameView) msg.obj;
			addFrame(fv);
			setLoadingBackground();
			updateFrameInfo(fv.frame);

			// A requested frame is shown as soon as it arrives. The current screen is set again
			// first, before snapping to the arrived frame's index.
			if (frameToFrameRequest) {
				resetLoadingBar();
				frameToFrameRequest = false;

				gallery.setCurrentScreen(gallery.getCurrentScreen());

				FrameView target = getFrameViewWithId(fv.frame.id);
				Logger.debug("XXX", "target=" + target);

				if (target != null) {
					gallery.snapToScreen(list.indexOf(target));
				}
			}

			// The first frame after clearAll moves the gallery off -1.
			if (gallery.getCurrentScreen() == -1) {
				gallery.setCurrentScreen(0);
			}

			// A frame arriving under an open menu starts with its buttons hidden; otherwise its
			// script starts at once.
			if (isMenuShowing()) {
				hideButtons(true, list.indexOf(fv), false);
			} else {
				fv.playWebViewJS();
			}

			// A pending target frame is loaded once, and the field is cleared so it is not fetched
			// again.
			if (!Utils.isStringEmpty(App.activityTargetFrame)) {
				Logger.debug("XXX", "Loading frame at " + App.urlGetFrame + App.activityTargetFrame);
				getFrameOnChannelById(App.currentChannelInfo.getId(), App.activityTargetFrame);
				resetLoadingBar();
				App.activityTargetFrame = null;
			}

			break;
		case 502:
		case 503:
		case 504:
			// Sign-in state refreshes the account icon and removes the menu spinner that initMenu
			// put up.
			updateUserButton(App.sessionUserAnonymous);
			if (menuProgressBar.getVisibility() == View.VISIBLE) {
				showMenuLoading(false);
			}
			break;
		case 505:
			// Facebook credentials are cleared, and message 1 is posted to the App handler.
			App.instance.setFacebookAuthenticationCredentials(null, null);
			Utils.sendMessage(App.instance.handler, 1, null, 0, 0);
			break;
		case 204:
		case 302:
			// Message 204 or 302 refreshes the labels for the current orientation and the video
			// button for the current channel.
			changeMoreContentsLabels(getResources().getConfiguration().orientation);
			updateVideoButton(menuView);
			break;
		case 318:
			resetLoadingBar();
			// The profile screen opens for the username carried in msg.obj.
			Intent it = new Intent(this, UserActivitiesActivity.class);
			it.putExtra("username", (String) msg.obj);
			startActivity(it);
			break;
		case 319:
			resetLoadingBar();
			break;
		case 115:
			resetLoadingBar();
			HashMap<String, String> loginData = new HashMap<String, String>();
			// The Facebook access token and display name are forwarded to the App handler as
			// message 504.
			loginData.put("token", App.instance.getFacebookConnector().getFacebookSession().getAccessToken());
			loginData.put("displayName", App.sessionDisplayName);
			Utils.sendMessage(App.instance.handler, 504, loginData);
			break;
		case 116:
			resetLoadingBar();
			int statusCode = msg.arg1;
			App.instance.setFacebookAuthenticationCredentials(null, null);

			// Status 500 gets the service-down text. Any other status gets the cannot-connect
			// text. The retry dialogs answer with 901 or 902.
			switch (statusCode) {
			case 500:
				showRetryDialog(handler, 901, R.string.AlertCaptionError, R.string.AlertServiceDown);
				break;
			default:
				showRetryDialog(handler, 902, R.string.AlertCaptionError, R.string.AlertCannotConnect);
				break;
			}
			break;
		case 309:
			String currentFrameId = (String) msg.obj;

			DataFrame currentFrame = getFrameWithId(currentFrameId);
			// Frames no longer in the list are ignored.
			if (currentFrame == null)
				break;
			Bitmap bmp = ImageCache.getInstance(1).get(currentFrame.id, currentFrame.userImageUrl, "", false);

			// The pusher image changes only when arg1 is 1, meaning the menu info was being
			// refreshed. A cache miss disables the view and shows the placeholder.
			if (msg.arg1 == 1)
				if (bmp != null)
					imgPusherImage.setImageBitmap(bmp);
				else {
					imgPusherImage.setEnabled(false);
					imgPusherImage.setImageDrawable(getResources().getDrawable(R.drawable.user_placeholder));
				}
			break;
		case 1:
			// A tick after an interaction only clears the flag, so cleanup waits at least one more
			// second.
			if (!gallery.hadInteraction)
				removeOldestFrames();
			else {
				gallery.hadInteraction = false;
			}
			break;
		case 901:
		case 902:
			// A retry posts message 1 to this handler, which leads into the same cleanup path the
			// timer uses.
			Utils.sendMessage(handler, 1, null, 0, 0, 3000);
			break;
		}
	}

	private void changeMoreContentsLabels(int oriented) {
		// Story channels show direction labels unless streaming, when both are blank. Other
		// channels show only a loading text on the right.
		if (isStoryChannel() && !isStreaming()) {
			moreContentsToLeftLabel.setText(Utils.isOrientationLandscape(oriented) ? R.string.LabelLoadContentsLeftLandscape : R.string.LabelLoadContentsLeftPortrait);
			moreContentsToRightLabel.setText(Utils.isOrientationLandscape(oriented) ? R.string.LabelLoadContentsRightLandscape : R.string.LabelLoadContentsRightPortrait);
		} else if (isStoryChannel() && isStreaming()) {
			moreContentsToLeftLabel.setText("");
			moreContentsToRightLabel.setText("");
		} else {
			moreContentsToLeftLabel.setText("");
			moreContentsToRightLabel.setText(R.string.LabelLoadingContents);
		}
	}

	public void resetMoreContentsLabels() {
		// Only story channels are cleared.
		if (isStoryChannel()) {
			moreContentsToLeftLabel.setText("");
			moreContentsToRightLabel.setText("");
		}
	}

	public synchronized String getFrameFromTimelineInfoAt(long elapsedTime) {

		if (App.instance.storyTimelineInfo != null) {

			Vector<TimelineInfoData> v = App.instance.storyTimelineInfo;
			for (int i = 0; i < v.size(); i++) {
				// Exact time match only. With no timeline or no entry at that time, null is
				// returned.
				if (v.get(i).getTime() == elapsedTime) {
					return v.get(i).getId();
				}
			}
		}
		return null;
	}

	private void showMenuLoading(boolean show) {
		if (show) {
			// While loading, the item rows are hidden and the spinner shown. Afterwards the rows
			// slide in, and the animation listeners make them visible as the slides start.
			menuItemsFromLeft.setVisibility(View.INVISIBLE);
			menuItemsFromRight.setVisibility(View.INVISIBLE);
			menuProgressBar.setVisibility(View.VISIBLE);
		} else {
			menuItemsFromLeft.startAnimation(slidingInFromLeft);
			menuItemsFromRight.startAnimation(slidingInFromRight);
			menuProgressBar.setVisibility(View.GONE);
		}
	}

	public void openApplicationWebView(String url) {
		// The web view is raised above the gallery and menu before it is shown.
		webViewApplication.bringToFront();
		webViewApplication.setVisibility(View.VISIBLE);
		webViewApplication.show(url);
	}

	public void closeApplicationWebView() {
		webViewApplication.hide();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
		Logger.debug(this.getClass().getName(), "onKeyDown() code=" + keyCode);

		int focusSearchDirection = -1;

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			focusSearchDirection = View.FOCUS_UP;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			focusSearchDirection = View.FOCUS_DOWN;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			focusSearchDirection = View.FOCUS_LEFT;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			focusSearchDirection = View.FOCUS_RIGHT;
			break;
		}

		if (focusSearchDirection != -1) {
			// focus non e sul frameView - ma sui pulsanti
			if (getCurrentFocus() != getCurrentFrameView()) {
				View nextFocus = currentView.focusSearch(focusSearchDirection);
				if (nextFocus != null && nextFocus.getParent().getParent() != getCurrentFrameView()) {
					return consumed;
				}
			}
		}

		// The menu key toggles the menu unless something is loading, and defers the next cleanup
		// tick.
		if (keyCode == KeyEvent.KEYCODE_MENU && !menuProgressBar.isShown() && !isLoadingVisible()) {
			setMenuHidden(isMenuShowing());
			gallery.hadInteraction = true;
		}

		// With the menu open, back on the default frame destroys the app; on any other frame it
		// just closes the menu. In both cases the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && menuView.isShown() && !menuProgressBar.isShown()) {
			if (currentFrame != null && currentFrame.isDefaultFrame()) {
				App.destroyApplication();
			} else {
				setMenuHidden(true);
			}

		} else {
			consumed = super.onKeyDown(keyCode, event);
		}

		return consumed;
	}

	public void refreshGallery(int operation, int firstRemoveCount) {
		// Operations 52 and 53 pass their index or count through. Operations 0, 50 and 51 pass 0.
		switch (operation) {
		case 53:
		case 52:
			gallery.linkViews(list, operation, firstRemoveCount);
			break;
		default:
			gallery.linkViews(list, operation, 0);
			break;
		}
	}

	public void stopScrollingGallery() {
		if (gallery.isMoving()) {
			gallery.finishScrolling();
		}
	}

	public void loadFrameIfStory(int direction) {
		// story channel only
		if (isStoryChannel() && !isStreaming()) {
			// load new frame
			final int STORY_LABEL_RIGHT_OFFSET = 1;

			int tCursor;
			boolean shouldLoadNewStoryFrame = false;
			String id;

			// Direction 1 loads the entry just left of the window. With cursor 5 and cap 3 the
			// window is 3 to 5, so entry 2 is loaded and the cursor becomes 4. Nothing happens
			// once the window starts at 0.
			if (direction == 1) {

				tCursor = timelineCursor - maxNumFrames + STORY_LABEL_RIGHT_OFFSET;
				if (tCursor > 0) {
					tCursor--;
					shouldLoadNewStoryFrame = true;
					timelineCursor--;
				}

				Logger.debug("STORY", "DIRECTION LEFT timelineCursor=" + tCursor);
			} else {

				// Any other direction loads the entry after the cursor, as long as the timeline
				// has one. With 10 entries and cursor 5, entry 6 is loaded.
				tCursor = timelineCursor;
				if (tCursor < (App.instance.storyTimelineInfo.size() - 1)) {

					tCursor++;
					shouldLoadNewStoryFrame = true;
					timelineCursor++;
				}

				Logger.debug("STORY", "DIRECTION RIGHT timelineCursor=" + tCursor);
			}

			if (shouldLoadNewStoryFrame) {
				id = App.instance.storyTimelineInfo.get(tCursor).getId();
				Logger.debug("STORY", "Loading id=" + id);

				getFrameByIdTowards(direction, App.currentChannelInfo.getId(), id);
			}
		}
	}

	public void updateChannelInfo(String channelId) {
		TextView chName = (TextView) findViewById(R.id.menu_channel_name);
		TextView chSub = (TextView) findViewById(R.id.menu_channel_subtitle);
		// An empty id selects the startup titles. Otherwise the current channel's name and
		// subtitle are used, if there is a channel.
		if (Utils.isStringEmpty(channelId)) {
			chName.setText(App.startupChannelTitle);
			chSub.setText(App.startupChannelSubtitle);
		} else {
			ChannelInfo channel = App.currentChannelInfo;
			if (channel != null) {
				chName.setText(channel.getName());
				chSub.setText(channel.getSubtitle());
			}
		}

	}

	/**
	 * Updates the frame info on the menu. With a null frame, the current frame is used and the menu texts are
	 * refreshed too.
	 */
	public void updateFrameInfo(DataFrame frame) {

		boolean shouldUpdateFrameInfoOnMenu = false;

		TextView frameTitle = (TextView) findViewById(R.id.menu_frame_title);
		TextView frameTime = (TextView) findViewById(R.id.menu_frame_push_time);
		TextView framePushUser = (TextView) findViewById(R.id.menu_frame_pusher_name);

		// A frame passed in updates only the pusher image. The texts are refreshed only when the
		// current frame is looked up here.
		if (frame == null) {
			frame = getCurrentFrame();
			shouldUpdateFrameInfoOnMenu = true;
		}

		final DataFrame currentFrame = frame;

		if (currentFrame != null) {

			boolean shouldDownloadImage = false;

			if (shouldUpdateFrameInfoOnMenu) {
				frameTitle.setText(currentFrame.frameTitle);
				if (!Utils.isStringEmpty(currentFrame.pushUserDisplayName)) {
					framePushUser.setText(currentFrame.pushUserDisplayName);
				} else {
					framePushUser.setText(currentFrame.authorDisplayName);
				}
				if (currentFrame.pushTimestamp != 0L) {

					final long maxTimestamp = 9999999999L;

					// genera la data corretta
					String dateFormat = getResources().getString(R.string.DateFormatTimelinePattern);
					// The stored timestamp is subtracted from the constant, and the difference
					// times 1000 is handed to DateFormat.format as milliseconds. For a stored
					// value of 9999999000 that is 999000.
					frameTime.setText(Utils.capitalize(DateFormat.format(dateFormat, ((maxTimestamp - currentFrame.pushTimestamp) * 1000)).toString(), null, true));

				} else
					frameTime.setText("");

			}
			Bitmap logo = null;
			if (currentFrame.userImageUrl != null) {
				logo = ImageCache.getInstance(1).get(currentFrame.id, currentFrame.userImageUrl, "", false);
			}
			// A cached image is applied through message 309. Otherwise the image URL is built from
			// the base URL plus the pusher's username, or the author's, and fetched.
			if (logo != null) {
				Utils.sendMessage(handler, 309, currentFrame.id, shouldUpdateFrameInfoOnMenu ? 1 : 0, 0);
			} else if (!Utils.isStringEmpty(currentFrame.pushUserUsername)) {
				imgPusherImage.setEnabled(true);
				currentFrame.userImageUrl = currentFrame.userImageBaseUrl + currentFrame.pushUserUsername;
				shouldDownloadImage = true;
			} else if (!Utils.isStringEmpty(currentFrame.authorUsername)) {
				imgPusherImage.setEnabled(true);
				currentFrame.userImageUrl = currentFrame.userImageBaseUrl + currentFrame.authorUsername;
				shouldDownloadImage = true;
			} else if (shouldUpdateFrameInfoOnMenu) {

				// With no user at all, the default frame hides the image and other frames show the
				// placeholder, disabled.
				if ("default".equals(currentFrame.id)) {
					imgPusherImage.setVisibility(View.GONE);

				} else {
					if (!imgPusherImage.isShown())
						imgPusherImage.setVisibility(View.VISIBLE);
				}

				imgPusherImage.setEnabled(false);
				imgPusherImage.setImageDrawable(getResources().getDrawable(R.drawable.user_placeholder));

			}

			// The download runs off the UI thread. Message 309 is posted whether or not it
			// succeeded, so a failure ends with the placeholder.
			if (shouldDownloadImage) {
				final String frameId = currentFrame.id;
				final String userImageUrl = currentFrame.userImageUrl;
				final boolean shouldUpdate = shouldUpdateFrameInfoOnMenu;
				new Thread(new Runnable() {

					@Override
					public void run() {
						Bitmap logo = Utils.downloadImage(userImageUrl);
						if (logo != null) {
							ImageCache.getInstance(1).put(frameId, userImageUrl, "", logo, false);
						}
						Utils.sendMessage(handler, 309, frameId, shouldUpdate ? 1 : 0, 0);
					}
				}).start();
			}
		}
	}

	public void updateMenuWithLiveInfo(boolean hasLive) {

		// Views are looked up again on every call, because onConfigurationChanged replaces
		// menuView with a newly inflated layout.
		menuView = (MenuLayout) findViewById(R.id.contentLayout);
		menuProgressBar = (LinearLayout) findViewById(R.id.menu_progress_bar);

		menuView.initViews();
		menuView.init(getResources().getConfiguration().orientation);

		ImageButton videoBtn = (ImageButton) menuView.findViewById(R.id.menu_btn_play_video);

		// A streaming view that is not playing is dropped. It is picked up again only when hasLive
		// is true.
		if (streamingView != null && !streamingView.isPlaying()) {
			streamingView.clearListeners();
			streamingView = null;
		}

		if (streamingView == null) {
			if (hasLive) {
				streamingView = (StreamingView) findViewById(R.id.streaming_view);
				videoBtn.setVisibility(View.VISIBLE);
			} else {
				videoBtn.setVisibility(View.INVISIBLE);
			}

		}

		buttonAccount = (ImageButton) findViewById(R.id.menu_btn_userdata);
		buttonLiveNow = (ImageButton) findViewById(R.id.menu_btn_livenow);
		buttonFriends = (ImageButton) findViewById(R.id.menu_btn_friends);
		buttonFeatured = (ImageButton) findViewById(R.id.menu_btn_featured);
		buttonFollowing = (ImageButton) findViewById(R.id.menu_btn_following);
		buttonStreaming = (ImageButtonEx) findViewById(R.id.menu_btn_play_video);
		buttonTimeline = (ImageButtonEx) findViewById(R.id.menu_timeline_button);
		buttonCloseWebApp = (ImageButtonEx) findViewById(R.id.application_close_button);
		imgPusherImage = (ImageView) findViewById(R.id.menu_frame_pusher_pic);
		imgPusherImage.setVisibility(View.VISIBLE);
		menuItemsFromLeft = (LinearLayout) findViewById(R.id.menu_items_from_left);
		menuItemsFromRight = (LinearLayout) findViewById(R.id.menu_items_from_right);
		setDrawablesByScreenWidth();

		if (currentFrame != null && menuView != null)
			menuView.setFrameInfoLayoutContainerVisibility(!currentFrame.isDefaultFrame() ? View.VISIBLE : View.INVISIBLE);

		// A disabled menu is hidden, and its visible flag is kept false.
		if (disableMenu()) {
			menuView.setVisibility(View.GONE);
			setMenuShowing(false);
		}
	}

	public void setDrawablesByScreenWidth() {
		int ms;
		int buttonFriendsRes = R.drawable.x2tv_menu_icon_friends_69;
		int buttonLiveNowRes = R.drawable.x2tv_menu_icon_livenow_69;
		int buttonFeaturedRes = R.drawable.x2tv_menu_icon_featured_69;
		int buttonFollowingRes = R.drawable.x2tv_menu_icon_following_69;
		int buttonCloseWebApplication = R.drawable.close_32;
		int buttonTimelineTemp = R.drawable.timeline_button_normal;
		int backgroundRes = R.drawable.background_normal;
		int mainLogoRes = R.drawable.x2tvlogo_normal;

		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		// True for screen densities above DENSITY_HIGH. Those screens keep the smaller close,
		// timeline and logo images at grid size 164.
		final boolean isSmallDevice = (metrics.densityDpi > DisplayMetrics.DENSITY_HIGH);
		// The menu grid cell size picks each icon set. Sizes other than 112, 164 and 256 keep the
		// 69 defaults.
		switch (menuView.getGridCellSize()) {
		case 112:
			buttonFriendsRes = R.drawable.x2tv_menu_icon_friends_112;
			buttonLiveNowRes = R.drawable.x2tv_menu_icon_livenow_112;
			buttonFeaturedRes = R.drawable.x2tv_menu_icon_featured_112;
			buttonFollowingRes = R.drawable.x2tv_menu_icon_following_112;
			buttonCloseWebApplication = R.drawable.close_32;

			backgroundRes = R.drawable.background_normal;
			break;
		case 164:
			buttonFriendsRes = R.drawable.x2tv_menu_icon_friends_164;
			buttonLiveNowRes = R.drawable.x2tv_menu_icon_livenow_164;
			buttonFeaturedRes = R.drawable.x2tv_menu_icon_featured_164;
			buttonFollowingRes = R.drawable.x2tv_menu_icon_following_164;
			if (!isSmallDevice) {
				buttonCloseWebApplication = R.drawable.close_64;
				buttonTimelineTemp = R.drawable.timeline_button_large;
				mainLogoRes = R.drawable.x2tvlogo_large;
			}
			backgroundRes = R.drawable.background_normal;
			break;
		case 256:
			buttonFriendsRes = R.drawable.x2tv_menu_icon_friends_256;
			buttonLiveNowRes = R.drawable.x2tv_menu_icon_livenow_256;
			buttonFeaturedRes = R.drawable.x2tv_menu_icon_featured_256;
			buttonFollowingRes = R.drawable.x2tv_menu_icon_following_256;

			buttonCloseWebApplication = R.drawable.close_128;
			buttonTimelineTemp = R.drawable.timeline_button_large;
			mainLogoRes = R.drawable.x2tvlogo_large;
			backgroundRes = R.drawable.background_normal;
			break;
		}

		// The same margin is the logo's left margin and the hint's right margin. The hint is also
		// aligned to the logo's top.
		ms = MenuLayout.MASK_HMARGIN_NORMAL;
		switch (menuView.getGridCellSize()) {
		case 164:
			if (!isSmallDevice) {
				ms = MenuLayout.MASK_HMARGIN_LARGE;
			}
			break;
		case 256:
			ms = MenuLayout.MASK_HMARGIN_LARGE;
			break;
		default:
			break;
		}

		buttonFriends.setImageResource(buttonFriendsRes);
		buttonLiveNow.setImageResource(buttonLiveNowRes);
		buttonFeatured.setImageResource(buttonFeaturedRes);
		buttonFollowing.setImageResource(buttonFollowingRes);
		buttonTimeline.setImageResource(buttonTimelineTemp);
		buttonCloseWebApp.setImageResource(buttonCloseWebApplication);
		mainLogo.setImageResource(mainLogoRes);
		webViewApplication.setBackgroundResource(backgroundRes);
		backgroundImage.setImageDrawable(getResources().getDrawable(backgroundRes));

		RelativeLayout.LayoutParams mainLogoLayoutParams = (RelativeLayout.LayoutParams) mainLogo.getLayoutParams();
		mainLogoLayoutParams.leftMargin = ms;
		mainLogo.setLayoutParams(mainLogoLayoutParams);

		RelativeLayout.LayoutParams txtHintLayoutParams = (RelativeLayout.LayoutParams) menuHint.getLayoutParams();
		txtHintLayoutParams.rightMargin = ms;
		txtHintLayoutParams.topMargin = -10;
		txtHintLayoutParams.addRule(RelativeLayout.ALIGN_TOP, mainLogo.getId());
		menuHint.setLayoutParams(txtHintLayoutParams);
	}

	public void updateVideoButton(View view) {
		ImageButton videoBtn = (ImageButton) view.findViewById(R.id.menu_btn_play_video);

		// The video button is shown only when the channel has a streaming URL; its icon follows
		// the play state.
		if (!Utils.isStringEmpty(App.currentChannelInfo.getStreamingUrl())) {
			videoBtn.setVisibility(View.VISIBLE);
		} else {
			videoBtn.setVisibility(View.GONE);
		}
		setStreamingBtnPlayStatus(isStreaming());
	}

	private void updateUserButton(boolean sessionUserAnonymous) {
		int buttonSignIn = R.drawable.x2tv_menu_icon_signin_69;

		int buttonAccountTemp = R.drawable.x2tv_menu_icon_account_69;

		// The account button shows the sign-in icon for anonymous users and the account icon
		// otherwise, at the menu's grid size.
		switch (menuView.getGridCellSize()) {
		case 112:
			buttonSignIn = R.drawable.x2tv_menu_icon_signin_112;
			buttonAccountTemp = R.drawable.x2tv_menu_icon_account_112;
			break;
		case 164:
			buttonSignIn = R.drawable.x2tv_menu_icon_signin_164;
			buttonAccountTemp = R.drawable.x2tv_menu_icon_account_164;
			break;
		case 256:
			buttonSignIn = R.drawable.x2tv_menu_icon_signin_256;
			buttonAccountTemp = R.drawable.x2tv_menu_icon_account_256;
			break;
		default:
			break;
		}

		buttonAccount.setImageResource(sessionUserAnonymous ? buttonSignIn : buttonAccountTemp);

	}

	public void setStreamingBtnPlayStatus(boolean playing) {

		// Audio channels use audio icons and all others video icons. The stop icon shows while
		// playing.
		boolean isAudioStreaming = "audio".equals(App.currentChannelInfo.getStreamingType());
		int buttonPlayAudioStreaming = R.drawable.x2tv_menu_icon_playaudio_69;
		int buttonStopAudioStreaming = R.drawable.x2tv_menu_icon_stopaudio_69;
		int buttonPlayVideoStreaming = R.drawable.x2tv_menu_icon_playvideo_69;
		int buttonStopVideoStreaming = R.drawable.x2tv_menu_icon_stopvideo_69;
		switch (menuView.getGridCellSize()) {
		case 112:
			buttonPlayAudioStreaming = R.drawable.x2tv_menu_icon_playaudio_112;
			buttonStopAudioStreaming = R.drawable.x2tv_menu_icon_stopaudio_112;
			buttonPlayVideoStreaming = R.drawable.x2tv_menu_icon_playvideo_112;
			buttonStopVideoStreaming = R.drawable.x2tv_menu_icon_stopvideo_112;

			break;
		case 164:
			buttonPlayAudioStreaming = R.drawable.x2tv_menu_icon_playaudio_164;
			buttonStopAudioStreaming = R.drawable.x2tv_menu_icon_stopaudio_164;
			buttonPlayVideoStreaming = R.drawable.x2tv_menu_icon_playvideo_164;
			buttonStopVideoStreaming = R.drawable.x2tv_menu_icon_stopvideo_164;
			break;
		case 256:

			buttonPlayAudioStreaming = R.drawable.x2tv_menu_icon_playaudio_256;
			buttonStopAudioStreaming = R.drawable.x2tv_menu_icon_stopaudio_256;
			buttonPlayVideoStreaming = R.drawable.x2tv_menu_icon_playvideo_256;
			buttonStopVideoStreaming = R.drawable.x2tv_menu_icon_stopvideo_256;
			break;
		default:
			break;
		}

		if (isAudioStreaming) {
			buttonStreaming.setImageResource(playing ? buttonStopAudioStreaming : buttonPlayAudioStreaming);
		} else {
			buttonStreaming.setImageResource(playing ? buttonStopVideoStreaming : buttonPlayVideoStreaming);
		}
	}

	public void startStreaming() {

		// Requires a streaming view. The root turns black behind the video.
		streamingView.setVisibility(View.VISIBLE);
		currentView.setBackgroundColor(Color.BLACK);

		ChannelInfo currentChannel = App.currentChannelInfo;
		String streamingUrl = currentChannel.getStreamingUrl();

		// The high-quality URL is used only when one exists and Wi-Fi is connected.
		if (!Utils.isStringEmpty(currentChannel.getStreamingUrlHigh()) && App.mWifi.isConnected()) {
			Logger.debug("", "startStreaming(): HQ Streaming");
			streamingUrl = currentChannel.getStreamingUrlHigh();
		}

		String streamingType = currentChannel.getStreamingType();
		streamingView.play(streamingUrl, streamingType);

	}

	public boolean isStreaming() {
		return (streamingView != null && streamingView.isPlaying());
	}

	public void stopStreaming() {
		// Requires a streaming view. The labels are recomputed, because streaming blanks them on
		// story channels.
		streamingView.stop();
		streamingView.setVisibility(View.GONE);
		changeMoreContentsLabels(getResources().getConfiguration().orientation);
	}

	/**
	 * The menu is re-inflated from the orientation-specific layout. Its visibility and menuVisible
	 * flag are copied from the old menu, because the new MenuLayout starts with its own flag.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		Logger.debug("LAYOUTCHANGE", "in onConfigurationChanged() - " + getWindow().getDecorView().getWidth() + "x" + getWindow().getDecorView().getHeight());

		super.onConfigurationChanged(newConfig);

		changeMoreContentsLabels(newConfig.orientation);

		menuView.clearAnimation();

		gallery.hadInteraction = true;
		if (isLoadingVisible()) {
			FramesActivity.getInstance().setLoadingBackground();
		}

		// Both values are read before the old menu is removed.
		boolean show = menuView.isShown();
		hideIcons = menuProgressBar.isShown();

		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			((ViewGroup) currentView).removeView(menuView);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			menuView = (MenuLayout) inflater.inflate(R.layout.menu_view_layout_port, (ViewGroup) currentView, false);
			((ViewGroup) currentView).addView(menuView);
			menuView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			((ViewGroup) currentView).removeView(menuView);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			menuView = (MenuLayout) inflater.inflate(R.layout.menu_view_layout, (ViewGroup) currentView, false);
			((ViewGroup) currentView).addView(menuView);
			menuView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			break;
		}

		setMenuShowing(show);
		menuView.oldWidth = currentView.getWidth();
		// The new menu gets the previous width and a rotating mark, and the logo and any open web
		// view are raised back above it.
		menuView.isRotating = true;

		mainLogo.bringToFront();
		if (webViewApplication.isShown()) {
			webViewApplication.bringToFront();
		}
		// A rotation in the middle of a scroll completes to the next page. Page 2 while moving
		// becomes 3.
		int currentScreen = gallery.getCurrentScreen();
		if (gallery.isMoving())
			currentScreen++;

		gallery.setCurrentScreen(currentScreen);
		gallery.resetTouchStatus();
	}

	public void updateMenuOnOrientationChange(int orientation) {
		ChannelInfo ch = App.currentChannelInfo;
		if (ch != null) {
			updateMenuWithLiveInfo(!Utils.isStringEmpty(ch.getStreamingUrl()));
			updateVideoButton(menuView);
		} else {
			updateMenuWithLiveInfo(false);
		}
		updateUserButton(App.sessionUserAnonymous);
		// The spinner comes back if it was showing before rotation.
		if (hideIcons)
			showMenuLoading(hideIcons);

		// Channel and frame info are filled in only when frames exist.
		if (list.size() != 0) {
			updateChannelInfo(App.currentChannelInfo.getId());
			updateFrameInfo(null);
		}

		webAppFrame.setImageResource(orientation == Configuration.ORIENTATION_LANDSCAPE ? R.drawable.app_frame_land : R.drawable.app_frame_port);
	}

	private void initAnimations() {
		// The menu rows fade in and out through a chain of animations whose listeners set
		// visibility when each one starts or ends.
		slidingInFromRight = AnimationUtils.loadAnimation(getInstance(), R.anim.menu_item_slide_in_right);
		slidingInFromLeft = AnimationUtils.loadAnimation(getInstance(), R.anim.menu_item_slide_in_left);
		slidingOutToRight = AnimationUtils.loadAnimation(getInstance(), R.anim.menu_item_slide_out_right);
		slidingOutToLeft = AnimationUtils.loadAnimation(getInstance(), R.anim.menu_item_slide_out_left);

		hideAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		showAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);

		// The rows become visible as their slide-in starts, so showMenuLoading and showAnimation
		// can keep them hidden until then.
		slidingInFromRight.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				menuItemsFromRight.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});

		slidingInFromLeft.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				menuItemsFromLeft.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		slidingOutToRight.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				menuItemsFromRight.setVisibility(View.INVISIBLE);
			}
		});

		// Hiding starts with the left row sliding out, which in turn starts the fade of the whole
		// menu. hideAnimation then makes the menu invisible at its end.
		slidingOutToLeft.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				menuView.startAnimation(hideAnimation);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				menuItemsFromLeft.setVisibility(View.INVISIBLE);
			}
		});

		hideAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				menuView.setVisibility(View.INVISIBLE);
			}
		});

		// The menu flag is set as the fade-in starts. The rows slide in after the fade only if no
		// spinner is showing.
		showAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				Logger.debug("MENUANIM", "menuAnimation start");
				setMenuShowing(true);
				menuView.setVisibility(View.VISIBLE);
				menuItemsFromLeft.setVisibility(View.INVISIBLE);
				menuItemsFromRight.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Logger.debug("MENUANIM", "menuAnimation end");
				if (!menuProgressBar.isShown()) {
					menuItemsFromLeft.startAnimation(slidingInFromLeft);
					menuItemsFromRight.startAnimation(slidingInFromRight);
				}
			}
		});
	}

	/**
	 * Reads the menu's flag, not its view visibility, so it changes as soon as a hide or show is
	 * triggered.
	 */
	public boolean isMenuShowing() {
		return menuView.menuVisible;
	}

	public void setMenuShowing(boolean showing) {
		menuView.menuVisible = showing;
	}

	public void showMenuWithoutAnimation(boolean show) {
		if (disableMenu()) {
			setMenuShowing(false);
		} else {
			// The buttons are hidden when the menu opens and shown when it closes, all without
			// animation.
			if (list.size() > 0) {
				hideAllButtons(show);
			}
			menuView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			menuItemsFromLeft.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			menuItemsFromRight.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			setMenuShowing(show);
		}
	}

	public void hideMenu() {
		if (disableMenu()) {
			setMenuShowing(false);
		} else {
			Logger.debug("", "MENU HIDE");
			// The flag drops before the animation, so isMenuShowing is false at once. While the
			// spinner shows, the whole menu fades instead of the rows sliding.
			setMenuShowing(false);
			if (!menuProgressBar.isShown()) {
				menuItemsFromLeft.startAnimation(slidingOutToLeft);
				menuItemsFromRight.startAnimation(slidingOutToRight);
			} else
				menuView.startAnimation(hideAnimation);
		}
	}

	public void showMenu() {
		if (disableMenu()) {
			setMenuShowing(false);
		} else {
			Logger.debug("", "MENU SHOW");
			// The flag is set only when showAnimation starts.
			menuView.startAnimation(showAnimation);
		}

	}

	public void signinWithFacebook() {
		App.instance.getFacebookConnector().login(this, App.instance.getPrefs(), -1, new LoginDialogListener());
	}

	public int getTimelineCursor() {
		return timelineCursor;
	}

	/**
	 * Login choice dialog. Opening it closes the menu, and dismissing it by button or cancel
	 * reopens the menu.
	 */
	class LoginDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {
		Button btnFacebookLogin;
		Button btnXTVLogin;
		Button btnDismiss;

		public LoginDialog(Context context) {
			super(context);
			setMenuHidden(true);
			setCancelable(true);
			setTitle(getString(R.string.LabelSigninDialogTitle));
			setContentView(R.layout.login_popup);

			btnFacebookLogin = (Button) this.findViewById(R.id.facebook_login);
			btnXTVLogin = (Button) this.findViewById(R.id.xtv_login);
			btnDismiss = (Button) this.findViewById(R.id.dismiss_popup);

			btnFacebookLogin.setOnClickListener(this);
			btnXTVLogin.setOnClickListener(this);
			btnDismiss.setOnClickListener(this);

			this.setOnCancelListener(this);
		}

		@Override
		public void onClick(View btn) {
			if (btn.getId() == R.id.facebook_login) {
				signinWithFacebook();
				dismiss();
			} else if (btn.getId() == R.id.xtv_login) {
				// The other login button posts message 13 with arguments 2 and 11 to the App
				// handler.
				Utils.sendMessage(App.instance.handler, 13, null, 2, 11);
				dismiss();
			} else if (btn.getId() == R.id.dismiss_popup) {
				setMenuHidden(false);
				dismiss();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			setMenuHidden(false);
		}
	}

	// CALLBACK FACEBOOK

	private final class LoginDialogListener implements Facebook.DialogListener {

		/**
		 * On success the token is saved, used as the session token if none exists, and sent to
		 * AuthorizationCall with this activity's handler, while the loading bar covers the menu.
		 */
		@Override
		public void onComplete(Bundle values) {
			setLoadingBarOverMenu();

			App.instance.getFacebookConnector().savePreferences(App.instance.getPrefs());

			if (Utils.isStringEmpty(App.sessionToken))
				App.sessionToken = App.instance.getFacebookConnector().getFacebookSession().getAccessToken();

			AuthorizationCall authorizationCall = new AuthorizationCall();
			authorizationCall.start(handler, "", "", App.instance.getFacebookConnector().getFacebookSession().getAccessToken());

			setMenuHidden(false);
		}

		@Override
		public void onFacebookError(FacebookError error) {
			// Errors reach message 505, which clears the stored Facebook credentials.
			String msg = error.getMessage();
			Utils.sendMessage(handler, 505, msg);
		}

		@Override
		public void onError(DialogError e) {
			String msg = e.getMessage();
			Utils.sendMessage(handler, 505, msg);
		}

		@Override
		public void onCancel() {
			String error = "Action Canceled";
			// Cancelling sends 505 only while the menu spinner shows, then reopens the menu.
			if (menuProgressBar.isShown())
				Utils.sendMessage(handler, 505, error);

			setMenuHidden(false);
		}

	}

}
