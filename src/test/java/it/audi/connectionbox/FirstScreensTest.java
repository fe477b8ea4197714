/*
 * Robolectric tests that drive the app's first screens through their real activities: the
 * walkthrough, login and privacy, the orientation check, the main menu dial and bottom bar, and a
 * few title-bar screens. Each test builds an activity, clicks views or feeds it fake sensor or
 * touch events, then checks which activity was started next, which dialog id was last shown, and
 * what was stored in the Settings and DataModel singletons. Those singletons are shared across
 * tests, so the @Before method resets them. AppTestSupport supplies the helpers that follow a
 * started intent, poll for a condition and perform a whole login.
 */
package it.audi.connectionbox;

import static it.audi.connectionbox.AppTestSupport.follow;
import static it.audi.connectionbox.AppTestSupport.server;
import static it.audi.connectionbox.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import it.audi.connectionbox.activities.AboutActivity;
import it.audi.connectionbox.activities.CheckOrientationActivity;
import it.audi.connectionbox.activities.IlMioProfiloActivity;
import it.audi.connectionbox.activities.ListaItinerariActivity;
import it.audi.connectionbox.activities.LoginActivity;
import it.audi.connectionbox.activities.MainMenuActivity;
import it.audi.connectionbox.activities.PrivacyActivity;
import it.audi.connectionbox.activities.SeguiItinerarioActivity;
import it.audi.connectionbox.activities.WalkthroughsActivity;
import it.audi.connectionbox.data.Data;
import it.audi.connectionbox.data.DataPublishInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class FirstScreensTest {

	/**
	 * Runs before every test. It calls the support server() helper first, then wipes Settings and
	 * the DataModel orientation flag, so a value one test leaves behind cannot change where
	 * another test's screens lead.
	 */
	@Before
	public void clean() throws Exception {
		server();
		Settings.getInstance().clear();
		DataModel.getInstance().setOrientationChanged(false);
	}

	@Test
	public void walkthroughShowsThreePagesAndOpensLoginOrOrientation() {
		WalkthroughsActivity walkthrough = Robolectric.buildActivity(WalkthroughsActivity.class).setup().get();
		// The pager adapter must report exactly three pages.
		assertEquals(3, ((ViewPager) walkthrough.findViewById(R.id.wthspanelpager)).getAdapter().getCount());
		walkthrough.findViewById(R.id.getStartedBtn).performClick();
		assertTrue(walkthrough.isFinishing());
		follow(walkthrough, LoginActivity.class);

		// With a freshly cleared Settings the button leads to LoginActivity. Once
		// setRestaCollegato(true) is stored, a newly built walkthrough skips login and goes to
		// CheckOrientationActivity.
		Settings.getInstance().setRestaCollegato(true);
		walkthrough = Robolectric.buildActivity(WalkthroughsActivity.class).setup().get();
		walkthrough.findViewById(R.id.getStartedBtn).performClick();
		follow(walkthrough, CheckOrientationActivity.class);
	}

	@Test
	public void loginSavesTheUserAndAsksForPrivacyOnlyTheFirstTime() throws Exception {
		// On the first login for a username, logIn returns the PrivacyActivity that is shown next,
		// so this cast depends on Settings having been cleared in clean().
		PrivacyActivity privacy = (PrivacyActivity) AppTestSupport.logIn("mario", "rossi");
		assertEquals("mario", Settings.getInstance().getUsername());
		assertEquals("rossi", Settings.getInstance().getPassword());
		// kept out of backups
		assertEquals(0, RuntimeEnvironment.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
		assertTrue(Settings.getInstance().getRestaCollegato());
		assertEquals(3, DataModel.getInstance().getAccessLevel());
		assertEquals("Mario Rossi", DataModel.getInstance().getDisplayName());
		assertTrue(DataModel.getInstance().getCookieHeaders().startsWith("session="));

		// Acceptance is stored per username. That is why the second logIn with the same user,
		// below, lands directly on CheckOrientationActivity.
		privacy.findViewById(R.id.accetta_btn).performClick();
		assertTrue(Settings.getInstance().isTANDCAccepted("mario"));
		follow(privacy, CheckOrientationActivity.class);

		assertTrue(AppTestSupport.logIn("mario", "rossi") instanceof CheckOrientationActivity);
	}

	@Test
	public void loginRefusesWrongOrEmptyCredentials() throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With both fields empty the click shows dialog 17 at once. No wait is needed, unlike the
		// wrong-password case.
		login.findViewById(R.id.login_accedi_btn).performClick();
		assertEquals(Integer.valueOf(17), shadowOf(login).getLastShownDialogId());

		((EditText) login.findViewById(R.id.login_username_edittext)).setText("mario");
		((EditText) login.findViewById(R.id.login_password_edittext)).setText("sbagliata");
		login.findViewById(R.id.login_accedi_btn).performClick();
		// The wrong-password reply arrives asynchronously, so waitFor polls until dialog 2 is the
		// last one shown. An immediate assert could run before the reply. Afterwards the screen
		// must stay open and DataModel must not be logged in.
		waitFor(() -> Integer.valueOf(2).equals(shadowOf(login).getLastShownDialogId()));
		assertFalse(login.isFinishing());
		assertFalse(DataModel.getInstance().isLoggedIn());
	}

	@Test
	public void notRegisteredOpensTheRegisterPage() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_registra_btn).performClick();
		// The register button opens the url_register_user string as an ACTION_VIEW intent rather
		// than starting another app activity.
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(login.getString(R.string.url_register_user), browser.getDataString());
	}

	@Test
	public void orientationOpensTheMenuOnlyWhenTheDeviceLiesFlat() throws Exception {
		// Both sensors are registered before the activity is set up, so getDefaultSensor can find
		// them when the activity starts listening.
		SensorManager sensors = sensors();
		ShadowSensorManager shadowSensors = Shadow.extract(sensors);
		CheckOrientationActivity check = Robolectric.buildActivity(CheckOrientationActivity.class).setup().get();

		// A pitch of 60 is not flat, so the splash_routa view stays and the activity keeps
		// running.
		shadowSensors.sendSensorEventToListeners(orientation(sensors, 60));
		assertNotNull(check.findViewById(R.id.splash_routa));
		assertFalse(check.isFinishing());

		// A pitch of 2 counts as flat. The activity finishes, unregisters every sensor listener,
		// and starts MainMenuActivity.
		shadowSensors.sendSensorEventToListeners(orientation(sensors, 2));
		assertTrue(check.isFinishing());
		assertTrue(shadowSensors.getListeners().isEmpty());
		follow(check, MainMenuActivity.class);
	}

	@Test
	public void orientationScreenLetsGoOfItsSensorsWhenTurnedOrLeft() throws Exception {
		SensorManager sensors = sensors();
		ShadowSensorManager shadowSensors = Shadow.extract(sensors);
		CheckOrientationActivity check = Robolectric.buildActivity(CheckOrientationActivity.class).setup().get();
		shadowSensors.sendSensorEventToListeners(orientation(sensors, 60));
		// turned until the orientation listener fires
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 0, -9.8f, 0 }).build());
		// The turn alone makes the activity finish and drop all its listeners, even though the
		// device never lay flat.
		assertTrue(check.isFinishing());
		assertTrue(shadowSensors.getListeners().isEmpty());

		// The second activity only sees a non-flat reading and is then taken through pause, stop
		// and destroy. Its listeners must be gone after destroy.
		ActivityController<CheckOrientationActivity> left = Robolectric.buildActivity(CheckOrientationActivity.class).setup();
		shadowSensors.sendSensorEventToListeners(orientation(sensors, 60));
		left.pause().stop().destroy();
		assertTrue(shadowSensors.getListeners().isEmpty());
	}

	/** The sensor manager with the orientation sensor and the accelerometer that the orientation listener reads. */
	private static SensorManager sensors() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = Shadow.extract(sensors);
		shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return sensors;
	}

	/**
	 * Builds an orientation event whose values are azimuth 0, the given pitch and roll 0. Pitch
	 * sits at index 1, as in TYPE_ORIENTATION readings.
	 */
	private static SensorEvent orientation(SensorManager sensors, float pitch) {
		return SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION), new float[] { 0, pitch, 0 }).build();
	}

	@Test
	public void menuDialTurnsAndOpensTheItemUnderIt() throws Exception {
		Settings.getInstance().setCredentials("mario", "rossi");
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		TextView title = (TextView) menu.findViewById(R.id.title);
		// Before any drag, the item under the dial is the itinerari entry.
		assertEquals(menu.getString(R.string.main_menu_itinerari), title.getText().toString());

		View dial = menu.findViewById(R.id.menu);
		// Touches use view coordinates, so cx and cy are the centre of the laid-out dial. The drag
		// starts at angle 0 and ends at atan2(50, 87), about 29.9° in screen coordinates, where y
		// grows downward. That is a turn of about 30°, which brings registra_itinerari under the
		// dial.
		float cx = dial.getWidth() / 2f, cy = dial.getHeight() / 2f;
		touch(dial, MotionEvent.ACTION_DOWN, cx + 100, cy);
		touch(dial, MotionEvent.ACTION_MOVE, cx + 87, cy + 50);
		touch(dial, MotionEvent.ACTION_UP, cx + 87, cy + 50);
		assertEquals(menu.getString(R.string.main_menu_registra_itinerari), title.getText().toString());
		float[] turn = new float[9];
		((ImageView) dial).getImageMatrix().getValues(turn);
		// released at 330°, the dial stays there
		assertEquals(30, Math.round(Math.toDegrees(Math.atan2(turn[Matrix.MSKEW_Y], turn[Matrix.MSCALE_X]))));

		// The second drag goes from about +30° to atan2(-50, 87), about -30°, a further turn of
		// about -60°. That brings the log-out item under the dial.
		touch(dial, MotionEvent.ACTION_DOWN, cx + 87, cy + 50);
		touch(dial, MotionEvent.ACTION_MOVE, cx + 87, cy - 50);
		touch(dial, MotionEvent.ACTION_UP, cx + 87, cy - 50);
		assertEquals(menu.getString(R.string.main_menu_log_out), title.getText().toString());

		// A down and up at the same point with no move in between is a tap. It opens the log-out
		// item: LoginActivity starts with fromLogout true, RestaCollegato is cleared, the cookie
		// headers are emptied and the menu finishes.
		touch(dial, MotionEvent.ACTION_DOWN, cx, cy + 100);
		touch(dial, MotionEvent.ACTION_UP, cx, cy + 100);
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("fromLogout", false));
		assertFalse(Settings.getInstance().getRestaCollegato());
		assertEquals("", DataModel.getInstance().getCookieHeaders());
		assertTrue(menu.isFinishing());
	}

	/**
	 * Both the down time and the event time are the current uptime, and the last argument is a
	 * metaState of 0. The event is dispatched straight to the view rather than through the
	 * activity.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void menuTitleTapOpensTheItineraryListAndBottomBarShowsASavedItinerary() {
		Settings.getInstance().setCredentials("mario", "rossi");
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		// With no saved itinerary for the user, the bottom bar is GONE.
		assertEquals(View.GONE, menu.findViewById(R.id.bottom_bar_container).getVisibility());

		// Tapping the title opens the itinerary list with routeSearchType 1 and the "ultimi"
		// category.
		menu.findViewById(R.id.title).performClick();
		Intent list = shadowOf(menu).getNextStartedActivity();
		assertEquals(ListaItinerariActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(1, list.getIntExtra("routeSearchType", -1));
		assertEquals("ultimi", list.getStringExtra("categoriaItinerario"));

		// Saving an itinerary for the logged-in username and then building a new menu makes the
		// bottom bar visible, showing the complete-recording status. Its send button shows dialog
		// 16.
		Settings.getInstance().setItinerarioData("mario", new DataPublishInfo(new Data("Giro", "", 0, 60)));
		menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.bottom_bar_container).getVisibility());
		assertEquals(menu.getString(R.string.status_rec_bottom_bar_complete_rec), ((TextView) menu.findViewById(R.id.rec_status_text)).getText().toString());
		menu.findViewById(R.id.send_rec_button).performClick();
		assertEquals(Integer.valueOf(16), shadowOf(menu).getLastShownDialogId());
	}

	@Test
	public void infoScreensShowTheirTitles() {
		// Each screen must show its own title string in screen_title_name. The about screen also
		// shows the literal version text.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals(about.getString(R.string.title_about), ((TextView) about.findViewById(R.id.screen_title_name)).getText().toString());
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version_textbox)).getText().toString());
		IlMioProfiloActivity profile = Robolectric.buildActivity(IlMioProfiloActivity.class).setup().get();
		assertEquals(profile.getString(R.string.title_il_mio_profilo), ((TextView) profile.findViewById(R.id.screen_title_name)).getText().toString());
		SeguiItinerarioActivity follow = Robolectric.buildActivity(SeguiItinerarioActivity.class).setup().get();
		assertEquals(follow.getString(R.string.title_segui_itinerario), ((TextView) follow.findViewById(R.id.screen_title_name)).getText().toString());
		// The title bar's back button finishes the screen.
		follow.findViewById(R.id.back_title_button).performClick();
		assertTrue(follow.isFinishing());
	}
}
