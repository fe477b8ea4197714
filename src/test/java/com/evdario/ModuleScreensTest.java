/*
 * Robolectric tests that drive the module's screens end to end against a ModuleServer started
 * before each test. Each test starts the app activity with a settings bundle and follows it to the
 * FramesActivity. It then taps a menu button and builds the screen that tap started from the
 * recorded intent. Finally it waits on background loads and checks list adapters, views, App's
 * static session fields and the server's users and channels. Screens built along the way go into
 * `screens` so the teardown can finish them before backing out of the frames screen and destroying
 * the app activity. Searches reach a screen by pausing it, handing it an ACTION_SEARCH intent and
 * resuming it.
 */
package com.evdario;

import static it.audi.connectionbox.AppTestSupport.follow;
import static it.audi.connectionbox.AppTestSupport.server;
import static it.audi.connectionbox.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdario.activities.BrowserActivity;
import com.evdario.activities.ChannelListActivity;
import com.evdario.activities.FramesActivity;
import com.evdario.activities.FriendsActivity;
import com.evdario.activities.SettingsActivity;
import com.evdario.activities.SignInActivity;
import com.evdario.activities.TimelineActivity;
import com.evdario.activities.UserActivitiesActivity;
import com.evdario.model.ChannelInfo;
import com.evdario.model.TimelineObject;
import com.evdario.model.UserActivity;
import com.facebook.android.Facebook;
import com.utils.AppStorage;

import it.audi.connectionbox.DataModel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.module.ModuleServer;
import standin.module.ModuleServer.Channel;
import standin.module.ModuleServer.Frame;
import standin.module.ModuleServer.User;

@RunWith(RobolectricTestRunner.class)
public class ModuleScreensTest {

	/**
	 * Server instance for this test. Tests add channels and users to it under its lock, and read
	 * its users' follows and channels to check what the app sent.
	 */
	private ModuleServer module;
	/**
	 * Null until start() runs, which is why the teardown checks it before running the lifecycle.
	 */
	private ActivityController<AudiConnectionBoxX2TVApp> app;
	/**
	 * Kept in the order the screens were opened, so screens.get(0) is the first screen reached
	 * from the menu. Tests use that index to pause a screen, hand it an intent and resume it.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	/**
	 * Set by start() to the frames screen the app leads to. Most helpers and assertions read the
	 * current frame and frame list from here.
	 */
	private FramesActivity frames;

	@Before
	public void start() throws Exception {
		server();
		module = ModuleServer.start();
	}

	@After
	public void back() {
		// Every screen still open is finished before the frames screen and the app go down, so
		// none is left running after the test.
		for (ActivityController<?> screen : screens) {
			if (!screen.get().isFinishing()) {
				screen.get().finish();
			}
		}
		if (frames != null && !frames.isFinishing()) {
			// The frames screen is left through its back button, as a user would leave it, rather
			// than by a direct finish().
			frames.findViewById(R.id.back_title_button).performClick();
		}
		if (app != null) {
			// Lifecycle calls run in the platform's order, pause before stop before destroy.
			app.pause().stop().destroy();
		}
	}

	/**
	 * Starts the module as the itinerary list does, with the menu on, for a user whose credentials
	 * are stored (anonymous for null), and waits for the start channel's frame.
	 */
	private FramesActivity open(String username, String password, String channel) throws Exception {
		start(username, password, channel);
		// Both conditions must hold: frames loaded for the start channel and the session marked
		// authenticated. A test with failing credentials therefore cannot use open() and calls
		// start() directly instead.
		waitFor(() -> frames.list.size() > 0 && App.sessionUserAuthenticated);
		// the frame shows its web layer a second after it loads
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return frames;
	}

	/** Starts the module as the itinerary list does, with the menu on, for a user whose credentials are stored. */
	private void start(String username, String password, String channel) {
		// With a null username nothing is written, so the app starts with only what the test
		// stored beforehand, such as a token.
		if (username != null) {
			AppStorage stored = new AppStorage(RuntimeEnvironment.getApplication(), "preferences");
			stored.setString("username", username);
			stored.setString("password", password);
		}
		Bundle settings = new Bundle();
		settings.putBoolean("destroyApp", false);
		settings.putBoolean("enableSplash", false);
		settings.putBoolean("allowFrameCache", false);
		settings.putBoolean("enableDefaultFrame", false);
		// The access level comes from the DataModel singleton, so the app is started with the
		// level the data model already holds.
		settings.putString("access_level", String.valueOf(DataModel.getInstance().getAccessLevel()));
		// The channel whose frames the frames screen loads first; open() waits for at least one of
		// them.
		settings.putString("defaultChannel", channel);
		settings.putString("cache_folder", "Audi Connection Boxcache");
		settings.putInt("frameViewBackButton", it.audi.connectionbox.R.drawable.btn_back_selector);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudiConnectionBoxX2TVApp.class).putExtra("appSettingsBundle", settings);
		// setup() runs create, start, postCreate and resume and makes the activity visible, so the
		// app can go on to start its frames screen.
		app = Robolectric.buildActivity(AudiConnectionBoxX2TVApp.class, intent).setup();
		// Idling the main looper runs work the app posted while starting, which has to happen
		// before the frames screen can be followed.
		shadowOf(Looper.getMainLooper()).idle();
		frames = follow(app.get(), FramesActivity.class);
	}

	/** A channel of the stand-in with 60 frames by paolo.x2tv, a minute apart (made once). */
	private void cronaca() {
		// Channel and user edits in these tests are made while holding the server object's lock.
		synchronized (module) {
			// The containsKey guard keeps a second call in the same test from adding another 60
			// frames.
			if (!module.channels.containsKey("cronaca")) {
				Channel channel = new Channel("cronaca", "Cronaca cittadina", "Minuto per minuto", "Le notizie della città", "live");
				// Seconds, the unit the frames' created times use below.
				long now = System.currentTimeMillis() / 1000;
				for (int i = 1; i <= 60; i++) {
					Frame frame = new Frame("cronaca-" + i, channel.id, "Notizia " + i, "paolo.x2tv#Paolo Neri", 0x804020 + i);
					frame.texts.add(new ModuleServer.Text("T1", "Notizia " + i, 6));
					// Frame i is (60 - i) minutes old. For example, cronaca-60 is created now and
					// cronaca-1 59 minutes earlier, so a newest-first list puts cronaca-60 at
					// index 0 and cronaca-1 at index 59.
					frame.created = now - (60 - i) * 60;
					channel.frames.add(frame);
				}
				module.channels.put(channel.id, channel);
			}
		}
	}

	/** Taps a button of the frames screen's menu and starts the screen that it opens. */
	private <T extends Activity> T menu(int button, Class<T> type) {
		// The click only records the intent on the activity's shadow; next() builds the screen
		// from it.
		frames.findViewById(button).performClick();
		return next(frames, type).get();
	}

	/** Starts the screen that the activity started last, checked to be of that type. */
	private <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so successive calls walk through
		// the starts in order. A tap that started nothing gives null and fails on the next line.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Comparing class names makes the test fail at once if the tap opened a different screen
		// than expected.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The screen is built from the app's own intent, so every extra the app put in reaches it.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		// Registered for teardown. Its index in screens is its position in the opening order.
		screens.add(screen);
		return screen;
	}

	private static String text(Object parent, int id) {
		// parent must be an Activity or a View, and the view found must be a TextView; anything
		// else ends in a ClassCastException.
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/** The items of a list's adapter (section titles and the sections' items). */
	private static List<Object> items(ListView list) {
		// Section titles come out as their String items in adapter order. For example, the friends
		// list gives a title followed by the ids of that section's users.
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add(list.getAdapter().getItem(i));
		}
		return items;
	}

	private static Intent search(String query) {
		return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
	}

	/** The row of the list shown now whose tag passes the test, or null. */
	private static View row(ListView list, Predicate<Object> test) {
		// The list is laid out first because a ListView only has child views for rows that fit its
		// height.
		scrollToEnd(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Untagged rows, such as section titles, are skipped before the predicate sees a tag.
			if (list.getChildAt(i).getTag() != null && test.test(list.getChildAt(i).getTag())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static Predicate<Object> channel(String id) {
		// Only ChannelInfo tags with that id pass; tags of any other type fail without being cast.
		return tag -> tag instanceof ChannelInfo && ((ChannelInfo) tag).getId().equals(id);
	}

	/** Whether the frames screen shows that frame now, drawing it as the display would (for its animations). */
	private boolean shown(String frameId) {
		View screen = frames.getWindow().getDecorView();
		// The decor view must already be laid out with a non-zero size, because
		// Bitmap.createBitmap rejects a zero width or height. Drawing it advances work that
		// happens only while the screen draws.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		// False while no frame is current, so waiting on this simply keeps polling.
		return frames.getCurrentFrame() != null && frameId.equals(frames.getCurrentFrame().id);
	}

	/** Lays the list out on a screen tall enough for all its rows, as a scroll to its end does. */
	private static void scrollToEnd(ListView list) {
		// At 20000 pixels tall and 480 wide, every row of these lists fits, so each gets a child
		// view. Reaching the list's end is also what makes the timeline and activity screens ask
		// for their next page.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 20000);
	}

	@Test
	public void theLiveListShowsLiveAndStorySectionsSearchesFollowsAndSwitchesChannel() throws Exception {
		open("mario.x2tv", "rossi", "live");
		ChannelListActivity list = menu(R.id.menu_btn_livenow, ChannelListActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.channels_listview);
		// The list fills in the background, so the test waits until a row tagged with that channel
		// is laid out.
		waitFor(() -> row(rows, channel("story")) != null);
		assertEquals("In onda ora", text(list, R.id.channels_list_title));
		// Item 0 is a section title String, not a ChannelInfo.
		assertEquals("In diretta", rows.getAdapter().getItem(0));
		assertTrue(row(rows, channel("101")) != null);

		// The search is delivered the way the platform relaunches a running search screen: pause,
		// new intent, resume.
		screens.get(0).pause().newIntent(search("viaggio")).resume();
		// Two items: one section title and the one channel that matches the query.
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
		assertEquals("Racconti", rows.getAdapter().getItem(0));

		row(rows, channel("story")).findViewById(R.id.channellist_addfavorite).performClick();
		// The row's tag changes only after the favorite request completes, and only then is the
		// server checked.
		waitFor(() -> ((ChannelInfo) row(rows, channel("story")).getTag()).isFavorite());
		assertTrue(module.users.get("mario.x2tv").channels.containsKey("story"));

		row(rows, channel("story")).performClick();
		// A tap on a channel row closes the list at once. The channel switch and the new frame
		// then arrive asynchronously.
		assertTrue(list.isFinishing());
		waitFor(() -> "story".equals(App.currentChannelInfo.getId()) && frames.getCurrentFrame() != null && "story".equals(frames.getCurrentFrame().channel));
	}

	@Test
	public void theTimelineShowsTheChannelsHistoryInPagesOf50AndATapOpensThatFrame() throws Exception {
		cronaca();
		open("mario.x2tv", "rossi", "cronaca");
		TimelineActivity timeline = menu(R.id.menu_timeline_button, TimelineActivity.class);
		ListView rows = (ListView) timeline.findViewById(R.id.timeline_view);
		waitFor(() -> rows.getAdapter() != null && rows.isEnabled());
		// The first page holds 50 of the 60 frames, newest first, as the created times set up in
		// cronaca() order them.
		assertEquals(50, rows.getAdapter().getCount());
		assertEquals("cronaca-60", ((TimelineObject) rows.getAdapter().getItem(0)).getFrameId());
		scrollToEnd(rows);
		// Waiting on isEnabled as well as the count makes sure the second page's load has finished
		// before the last item is read.
		waitFor(() -> rows.getAdapter().getCount() == 60 && rows.isEnabled());
		assertEquals("cronaca-1", ((TimelineObject) rows.getAdapter().getItem(59)).getFrameId());

		// Position 55 counted from cronaca-60 at 0 is cronaca-(60 - 55), that is, cronaca-5.
		rows.performItemClick(rows.getChildAt(55), 55, 55);
		assertTrue(timeline.isFinishing());
		waitFor(() -> shown("cronaca-5"));
	}

	@Test
	public void friendsListsTheRelationsSearchesUsersAndARowOpensThatUsersActivities() throws Exception {
		open("mario.x2tv", "rossi", "live");
		FriendsActivity friends = menu(R.id.menu_btn_friends, FriendsActivity.class);
		ListView rows = (ListView) friends.findViewById(R.id.friends_listview);
		waitFor(() -> rows.getAdapter() != null);
		// Three sections, each a title String followed by one user id.
		assertEquals(Arrays.asList("Amici", "luigi.x2tv", "Segui", "anna.x2tv", "Ti seguono", "paolo.x2tv"), items(rows));
		View anna = row(rows, "anna.x2tv"::equals);
		assertEquals("Anna Bianchi", text(anna, R.id.friend_username));
		assertEquals("Ha guardato Racconto di viaggio", text(anna, R.id.friend_watching));

		// A user search replaces the relations with a single section of matches.
		screens.get(0).pause().newIntent(search("bianchi")).resume();
		waitFor(() -> rows.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Utenti trovati", "anna.x2tv"), items(rows));
		row(rows, "anna.x2tv"::equals).performClick();
		// Only the started intent is checked here; the activities screen itself is not built.
		Intent activities = shadowOf(friends).getNextStartedActivity();
		assertEquals(UserActivitiesActivity.class.getName(), activities.getComponent().getClassName());
		assertEquals("anna.x2tv", activities.getStringExtra("username"));
	}

	@Test
	public void ownActivitiesComeInPagesOf50WithTheSettingsButtonAndAThumbnailOpensItsFrameOnItsChannel() throws Exception {
		cronaca();
		open("paolo.x2tv", "neri", "live");
		UserActivitiesActivity feed = menu(R.id.menu_btn_userdata, UserActivitiesActivity.class);
		assertEquals("Paolo Neri", text(feed, R.id.userdetails_username));
		assertEquals(View.VISIBLE, feed.findViewById(R.id.userdetails_btn_settings).getVisibility());
		// On one's own activities the settings button shows and the follow button is hidden; the
		// next test checks the reverse for another user.
		assertEquals(View.INVISIBLE, feed.findViewById(R.id.userdetails_btn_follow).getVisibility());
		ListView rows = (ListView) feed.findViewById(R.id.userdetails_list);
		waitFor(() -> rows.getAdapter() != null);
		// 51 items after the first page of 50 activities. After the second page the count reaches
		// 61, with the same one item beyond the 60 activities.
		assertEquals(51, rows.getAdapter().getCount());
		scrollToEnd(rows);
		waitFor(() -> rows.getAdapter().getCount() == 61);

		// The predicate casts every tagged row to UserActivity, so a tagged row of another type
		// would throw here.
		row(rows, tag -> "cronaca-5".equals(((UserActivity) tag).getFrameId())).findViewById(R.id.userdetail_framechannelthumb).performClick();
		assertTrue(feed.isFinishing());
		waitFor(() -> shown("cronaca-5"));
		// The app was opened on another channel, so this shows that the thumbnail also switched
		// the current channel.
		assertEquals("cronaca", App.currentChannelInfo.getId());
	}

	@Test
	public void theUserPictureInTheMenuOpensThatUsersActivitiesWhereOneFollowsThem() throws Exception {
		cronaca();
		open("anna.x2tv", "bianchi", "cronaca");
		// The picture belongs to the author of the frame shown on the start channel.
		frames.findViewById(R.id.menu_frame_pusher_pic).performClick();
		// peekNextStartedActivity leaves the intent in place, so next() can still take it.
		waitFor(() -> shadowOf(frames).peekNextStartedActivity() != null);
		UserActivitiesActivity feed = next(frames, UserActivitiesActivity.class).get();
		assertEquals("Paolo Neri", text(feed, R.id.userdetails_username));
		assertEquals(View.VISIBLE, feed.findViewById(R.id.userdetails_btn_follow).getVisibility());
		assertEquals(View.INVISIBLE, feed.findViewById(R.id.userdetails_btn_settings).getVisibility());

		feed.findViewById(R.id.userdetails_btn_follow).performClick();
		// The button is enabled again once the follow request has completed, and only then is the
		// server checked.
		waitFor(() -> feed.findViewById(R.id.userdetails_btn_follow).isEnabled());
		assertTrue(module.users.get("anna.x2tv").follows.contains("paolo.x2tv"));
	}

	@Test
	public void settingsShowTheVersionToggleAutoSleepOpenTheInfoPagesAndLogOutOfFacebook() throws Exception {
		// Clearing the static token lets the app build its session from the stored preferences
		// below.
		App.facebookAccessToken = null;
		Facebook.sessions.put("fb-giulia", "Giulia Esposito");
		// The token expires an hour after now (3600000 ms), so the app treats it as valid.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("access_token", "fb-giulia")
				.putLong("access_expires", System.currentTimeMillis() + 3600000).commit();
		new AppStorage(RuntimeEnvironment.getApplication(), "preferences").setString("token", "fb-giulia");
		// No username is stored, so any sign-in at start comes from the token set above.
		open(null, null, "live");
		assertEquals("fb:giulia.esposito", App.sessionUsername);
		UserActivitiesActivity feed = menu(R.id.menu_btn_userdata, UserActivitiesActivity.class);
		// This user has no activities on the server, so the screen shows its error field.
		waitFor(() -> feed.findViewById(R.id.userdetails_error_field).getVisibility() == View.VISIBLE);
		assertEquals("Nessuna attività da mostrare.", text(feed, R.id.userdetails_field_error_text));
		feed.findViewById(R.id.userdetails_btn_settings).performClick();
		// The intent is peeked before next() consumes it, because it is needed later to deliver
		// the settings screen's result.
		Intent opened = shadowOf(feed).peekNextStartedActivity();
		SettingsActivity settings = next(feed, SettingsActivity.class).get();
		assertEquals("Versione 1.0", text(settings, R.id.settings_version_label));

		settings.findViewById(R.id.settings_auto_lock).performClick();
		// The toggle starts checked, so one click unchecks it; with auto sleep off the app's wake
		// lock is held.
		assertFalse(((CheckedTextView) settings.findViewById(R.id.settings_auto_lock)).isChecked());
		assertTrue(App.wl.isHeld());
		String host = "http://" + C.HOST + "/m/";
		// Each pair is a button id and an index into the page names below. For example, the terms
		// button pairs with index 1, so it must open host + "terms".
		for (int[] page : new int[][] { { R.id.settings_more_options, 0 }, { R.id.settings_terms, 1 }, { R.id.settings_privacy, 2 } }) {
			settings.findViewById(page[0]).performClick();
			Intent browser = shadowOf(app.get()).getNextStartedActivity();
			assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
			assertEquals(host + new String[] { "more-options", "terms", "privacy" }[page[1]], browser.getStringExtra("browserViewUrl"));
		}

		settings.findViewById(R.id.settings_logout_button).performClick();
		// Logout finishes the settings screen asynchronously, after which the session is gone and
		// the user is anonymous again.
		waitFor(() -> settings.isFinishing());
		assertFalse(Facebook.sessions.containsKey("fb-giulia"));
		assertTrue(App.sessionUserAnonymous);
		assertEquals(SettingsActivity.RESULT_CLOSE_ACTIVITY, shadowOf(settings).getResultCode());
		// Handing the result to the activities screen, as the platform would on return, makes it
		// close as well.
		shadowOf(feed).receiveResult(opened, SettingsActivity.RESULT_CLOSE_ACTIVITY, null);
		assertTrue(feed.isFinishing());
	}

	@Test
	public void anAnonymousUserOpeningFriendsSignsInFirstWithTheModulesAccount() throws Exception {
		open(null, null, "live");
		assertTrue(App.sessionUserAnonymous);
		// The friends screen is built directly, without a menu tap, with FLAG_ACTIVITY_NEW_TASK
		// because the intent is started from the frames screen.
		ActivityController<FriendsActivity> friends = Robolectric.buildActivity(FriendsActivity.class,
				new Intent(frames, FriendsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
		screens.add(friends);
		shadowOf(Looper.getMainLooper()).idle();
		// The sign-in screen it opens would cover it, so it is paused as the platform would pause
		// it.
		friends.pause();
		SignInActivity signIn = next(app.get(), SignInActivity.class).get();
		assertEquals(SignInActivity.TypeSignInAuthenticate, signIn.getIntent().getIntExtra("type", 0));
		// With both fields empty, the error alert appears without a server round trip.
		signIn.signinButtonPressed(null);
		AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Nome utente o password mancanti o errati.", shadowOf(empty).getMessage().toString());
		empty.dismiss();
		((EditText) signIn.findViewById(R.id.signin_username)).setText("mario.x2tv");
		((EditText) signIn.findViewById(R.id.signin_password)).setText("sbagliata");
		signIn.signinButtonPressed(null);
		// The new dialog is told apart from the first by identity. A wrong password gives the same
		// message as empty fields.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != empty && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).equals(shadowOf(empty).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		signIn.passwordRecoveryPressed(null);
		assertEquals("http://" + C.HOST + "/m/get-password", shadowOf(app.get()).getNextStartedActivity().getStringExtra("browserViewUrl"));
		// the page opened over the sign-in screen pauses it without closing it
		screens.get(1).pause();
		assertFalse(friends.get().isFinishing());
		screens.get(1).resume();

		((EditText) signIn.findViewById(R.id.signin_username)).setText("mario.x2tv ");
		((EditText) signIn.findViewById(R.id.signin_password)).setText("rossi");
		signIn.signinButtonPressed(null);
		waitFor(() -> signIn.isFinishing());
		screens.get(1).pause();
		assertEquals("mario.x2tv", App.sessionUsername);
		assertFalse(App.sessionUserAnonymous);
		// Resuming the friends screen after sign-in makes it load the relations, the same six
		// items as in the friends test.
		friends.resume();
		ListView rows = (ListView) friends.get().findViewById(R.id.friends_listview);
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 6);
	}

	@Test
	public void afterStoredCredentialsFailTheSignInScreenHandsNewOnesToTheApp() throws Exception {
		// start() rather than open(), because open() would wait for an authentication that fails
		// with these credentials.
		start("luigi.x2tv", "sbagliata", "live");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SignInActivity signIn = next(app.get(), SignInActivity.class).get();
		assertEquals(SignInActivity.TypeSignInCredentials, signIn.getIntent().getIntExtra("type", 0));
		((EditText) signIn.findViewById(R.id.signin_username)).setText("luigi.x2tv");
		((EditText) signIn.findViewById(R.id.signin_password)).setText("verdi");
		signIn.signinButtonPressed(null);
		// The sign-in screen closes at once and hands the new credentials to the app. Frames then
		// load under that user.
		assertTrue(signIn.isFinishing());
		waitFor(() -> frames.list.size() > 0 && App.sessionUserAuthenticated);
		assertEquals("luigi.x2tv", App.sessionUsername);
		assertFalse(App.sessionUserAnonymous);
	}

	@Test
	public void theSignInScreenSignsInWithFacebookThroughTheMenusLoginDialog() throws Exception {
		App.facebookAccessToken = null;
		Facebook.loginName = "Carla Neri";
		open(null, null, "live");
		// For an anonymous user this button opens a login dialog instead of the activities screen.
		frames.findViewById(R.id.menu_btn_userdata).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.xtv_login).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SignInActivity signIn = next(app.get(), SignInActivity.class).get();
		signIn.signinWithFacebookButtonPressed(null);
		// Both must hold: the sign-in screen closed and the session no longer anonymous.
		waitFor(() -> signIn.isFinishing() && !App.sessionUserAnonymous);
		// The session name is built from the Facebook login name set above, with an "fb:" prefix.
		assertEquals("fb:carla.neri", App.sessionUsername);
		assertEquals("Carla Neri", App.sessionDisplayName);
	}

	@Test
	public void anAnonymousUserSeesNoFollowButtonsAndASearchWithoutMatchesSaysSo() throws Exception {
		open(null, null, "live");
		ChannelListActivity list = menu(R.id.menu_btn_featured, ChannelListActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.channels_listview);
		waitFor(() -> row(rows, channel("live")) != null);
		assertEquals("In evidenza", text(list, R.id.channels_list_title));
		// Anonymous users get no favorite button at all, not just a disabled one.
		assertEquals(View.GONE, row(rows, channel("live")).findViewById(R.id.channellist_addfavorite).getVisibility());

		screens.get(0).pause().newIntent(search("nessuno")).resume();
		waitFor(() -> list.findViewById(R.id.channels_error_field).getVisibility() == View.VISIBLE);
		// A search with no matching channel empties the list and shows the error field instead.
		assertEquals("Nessun canale da mostrare.", text(list, R.id.channels_field_error_text));
	}

	@Test
	public void aFacebookUsersActivitiesHaveNoFollowButtonAndASearchWithoutMatchesSaysSo() throws Exception {
		synchronized (module) {
			// putIfAbsent leaves any existing entry for that id untouched; the lock is the
			// server's, as in cronaca().
			module.users.putIfAbsent("fb:carla.neri", new User("fb:carla.neri", null, "Carla Neri", "live"));
		}
		open("mario.x2tv", "rossi", "live");
		menu(R.id.menu_btn_friends, FriendsActivity.class);
		// The friends screen opened by the menu is screens.get(0), so the search goes to it.
		FriendsActivity friends = (FriendsActivity) screens.get(0).pause().newIntent(search("carla")).resume().get();
		ListView rows = (ListView) friends.findViewById(R.id.friends_listview);
		waitFor(() -> row(rows, "fb:carla.neri"::equals) != null);
		row(rows, "fb:carla.neri"::equals).performClick();
		UserActivitiesActivity feed = next(friends, UserActivitiesActivity.class).get();
		assertEquals("Carla Neri", text(feed, R.id.userdetails_username));
		// The viewer is signed in, yet the follow button stays hidden for a Facebook user.
		assertEquals(View.INVISIBLE, feed.findViewById(R.id.userdetails_btn_follow).getVisibility());

		screens.get(0).pause().newIntent(search("nessuno")).resume();
		waitFor(() -> friends.findViewById(R.id.friends_error_field).getVisibility() == View.VISIBLE);
		assertEquals("Nessun utente trovato.", text(friends, R.id.friends_field_error_text));
	}
}
