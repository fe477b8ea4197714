package com.evdario;

import static it.audi.connectionbox.AppTestSupport.follow;
import static it.audi.connectionbox.AppTestSupport.server;
import static it.audi.connectionbox.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdario.activities.BrowserActivity;
import com.evdario.activities.FramesActivity;
import com.evdario.activities.FramesStackActivity;
import com.evdario.activities.SignInActivity;
import com.evdario.model.DataButton;
import com.evdario.ui.FrameView;
import com.evdario.ui.FramesStackGallery;
import com.facebook.android.Facebook;
import com.utils.AppStorage;

import it.audi.connectionbox.DataModel;
import it.audi.connectionbox.Settings;
import it.audi.connectionbox.activities.ListaItinerariActivity;
import it.audi.connectionbox.activities.MainMenuActivity;
import it.audi.connectionbox.data.Route;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.module.ModuleServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteChannelTest {

	/**
	 * Package-visible so RouteChannelExample can push frames and reach the channels.
	 */
	ModuleServer module;
	private ActivityController<AudiConnectionBoxX2TVApp> app;
	/**
	 * Set only by start; tap, settle and back read it, so it stays null in a test that never opens
	 * a route.
	 */
	private FramesActivity frames;
	private ListaItinerariActivity list;

	@Before
	public void logIn() throws Exception {
		server();
		module = ModuleServer.start();
		Settings.getInstance().clear();
		Settings.getInstance().setCredentials("mario", "rossi");
		// Leaves the model logged out, so each route opening starts from the stored credentials.
		DataModel.getInstance().setLoggedIn(false);
	}

	@After
	public void back() {
		module.pollMillis = 20000;
		// The back test already clicks back itself, so the click is made only while the frames
		// screen is not finishing.
		if (frames != null && !frames.isFinishing()) {
			frames.findViewById(R.id.back_title_button).performClick();
		}
		if (app != null) {
			// Walks the app activity through the rest of its lifecycle so nothing of it is left
			// running into the next test.
			app.pause().stop().destroy();
		}
	}

	/**
	 * Taps a route in the itinerary list (its most voted routes: the stand-in's own come first),
	 * starts the module with the Intent of the tap (with the frame cache allowed, if asked) and the
	 * frames screen that the module opens.
	 */
	private FramesActivity start(String routeId, boolean frameCache) throws Exception {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(it.audi.connectionbox.R.id.title).performClick();
		list = follow(menu, ListaItinerariActivity.class);
		list.findViewById(it.audi.connectionbox.R.id.screen_title_name).performClick();
		// One second of main-looper time for the work that this click posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.findViewById(it.audi.connectionbox.R.id.scelta_itinerario_piu_votati_btn).performClick();
		ListView routes = (ListView) list.findViewById(it.audi.connectionbox.R.id.lista_itinierari_listview);
		// position is -1 until the list is filled, so this holds only once the loading dialog is
		// gone and the route is listed.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && position(routes, routeId) >= 0);
		shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		routes.performItemClick(null, position(routes, routeId), 0);
		// Under Robolectric the tap only records the Intent; it is taken here and used to build
		// the app activity by hand, which also lets its extras be edited first.
		Intent tap = shadowOf(list).getNextStartedActivity();
		// The frame-cache test passes true; all other starts pass false.
		tap.getBundleExtra("appSettingsBundle").putBoolean("allowFrameCache", frameCache);
		app = Robolectric.buildActivity(AudiConnectionBoxX2TVApp.class, tap).setup();
		// Runs the posted work so the app has started FramesActivity before follow looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		return frames = follow(app.get(), FramesActivity.class);
	}

	/**
	 * Linear scan comparing route ids, returning the first match or -1; routeId must not be null,
	 * as equals is called on it.
	 */
	private static int position(ListView routes, String routeId) {
		for (int i = 0; i < routes.getAdapter().getCount(); i++) {
			if (routeId.equals(((Route) routes.getAdapter().getItem(i)).getId())) {
				return i;
			}
		}
		return -1;
	}

	/** Opens a route as the list does, and waits for its first frame. */
	FramesActivity open(String routeId) throws Exception {
		FramesActivity frames = start(routeId, false);
		waitFor(() -> frames.list.size() > 0);
		return frames;
	}

	@Test
	public void openingARouteShowsItsChannelsLatestFrame() throws Exception {
		FramesActivity frames = open("101");
		assertNotNull(App.urlGetFrame);
		assertEquals("101", App.currentChannelInfo.getId());
		assertEquals("Lago di Garda", ((TextView) frames.findViewById(R.id.menu_channel_name)).getText().toString());
		assertEquals("Giro del lago", ((TextView) frames.findViewById(R.id.menu_channel_subtitle)).getText().toString());
		FrameView frame = frames.list.get(0);
		assertEquals("101-1", frame.frame.id);
		assertEquals("Lago di Garda", ((TextView) frame.findViewById(R.id.frame_title)).getText().toString());
		assertNotNull(frame.frameBackground.getDrawable());
		// Frame 101-1 carries six icons: the tap test uses Scheda, Condividi, Mappa, Foto, Arrivo
		// and Accedi.
		assertEquals(6, frame.layout_2.getChildCount());
		assertTrue(frame.frame.htmlLayer.contains(">Giro del lago</div>"));
		// The layer's text placeholder has been filled, with the subtitle appearing in its markup.
		assertTrue(!frame.frame.htmlLayer.contains("@T1_LEFT@"));
	}

	@Test
	public void swipingPastTheEndsOfAStoryLoadsItsNextAndPreviousFrames() throws Exception {
		FramesActivity frames = open("102");
		// A drag from x 250 to x 50 moves forward; past the last loaded frame of the story it
		// loads the next one.
		drag(frames.gallery, 250, 50);
		settle();
		waitFor(() -> frames.list.size() == 2);
		settle();
		// After the load the gallery is on its second screen, index 1.
		assertEquals(1, frames.gallery.getCurrentScreen());
		assertEquals("102-2", frames.getCurrentFrame().id);
		// The background must be in place before the next swipe.
		waitFor(() -> frames.getCurrentFrame().getImageBackground() != null);
		drag(frames.gallery, 250, 50);
		settle();
		// Once 102-3 is current, the list still holds two frames.
		waitFor(() -> frames.list.size() == 2 && "102-3".equals(frames.getCurrentFrame().id));
		// A drag from x 50 to x 250 goes back one frame.
		drag(frames.gallery, 50, 250);
		settle();
		assertEquals("102-2", frames.getCurrentFrame().id);
		drag(frames.gallery, 50, 250);
		settle();
		// Going back past the first loaded frame puts 102-1 at index 0 while the list stays at
		// two.
		waitFor(() -> "102-1".equals(frames.list.get(0).frame.id));
		settle();
		assertEquals(2, frames.list.size());
		assertEquals("102-1", frames.getCurrentFrame().id);
	}

	@Test
	public void aFramePushedOnTheChannelArrivesThroughThePoll() throws Exception {
		FramesActivity frames = open("103");
		ModuleServer.Channel channel = module.channel("103");
		// Waits until the app has a poll waiting on the channel, so the pushed frame is answered
		// through that poll.
		waitFor(() -> channel.waiting > 0);
		// The sender is written as "mario.x2tv#Mario Rossi"; the frame's pushUserDisplayName is
		// expected to hold only the part after the #, "Mario Rossi".
		module.push(new ModuleServer.Frame("103-news", "103", "Strada chiusa a Rimini", "mario.x2tv#Mario Rossi", 0xD04040), "mario.x2tv#Mario Rossi");
		waitFor(() -> frames.list.size() == 2);
		settle();
		assertEquals("103-news", frames.getCurrentFrame().id);
		assertEquals("Mario Rossi", frames.getCurrentFrame().pushUserDisplayName);
	}

	@Test
	public void tappingAnIconOpensItsTarget() throws Exception {
		FramesActivity frames = open("101");
		tap("Scheda");
		// Scheda is icon 0; its link must be what the browser's web view loaded last.
		assertEquals(module.frame("101-1").icons.get(0).link, shadowOf((WebView) follow(app.get(), BrowserActivity.class).findViewById(R.id.browser_web_view)).getLastLoadedUrl());

		tap("Condividi");
		String shared = shadowOf((WebView) follow(app.get(), BrowserActivity.class).findViewById(R.id.browser_web_view)).getLastLoadedUrl();
		// The shared URL carries a facebookToken parameter that must be one of the Facebook
		// sessions.
		assertTrue(Facebook.sessions.containsKey(Uri.parse(shared).getQueryParameter("facebookToken")));
		tap("Condividi");
		String again = shadowOf((WebView) follow(app.get(), BrowserActivity.class).findViewById(R.id.browser_web_view)).getLastLoadedUrl();
		// A second share gives the same URL, so the same token is used again.
		assertEquals(shared, again);

		tap("Mappa");
		settle();
		// Mappa, icon 3, opens inside the frames screen in its application layout and web view
		// rather than in the browser.
		assertEquals(View.VISIBLE, frames.findViewById(R.id.application_layout).getVisibility());
		assertEquals(module.frame("101-1").icons.get(3).link, shadowOf((WebView) frames.findViewById(R.id.application_webview)).getLastLoadedUrl());

		tap("Foto");
		FramesStackActivity stack = follow(app.get(), FramesStackActivity.class);
		FramesStackGallery pictures = (FramesStackGallery) stack.findViewById(R.id.stack_gallery);
		// The stack gallery shows one picture view while its page control counts three pages.
		waitFor(() -> pictures.getChildCount() == 1);
		assertEquals("101-foto-1", stack.getCurrentFrame().id);
		assertEquals(3, pictures.pageControl.numberOfPages);
		assertEquals(View.VISIBLE, pictures.pageControl.getVisibility());

		tap("Arrivo");
		// Arrivo loads frame 101-4 into the frames list as its second frame.
		waitFor(() -> frames.list.size() == 2);
		settle();
		assertEquals("101-4", frames.getCurrentFrame().id);

		tap("Accedi");
		// Accedi must lead to the sign-in screen.
		follow(app.get(), SignInActivity.class);
	}

	@Test
	public void backFromTheFramesLeavesTheModuleAndItsPoll() throws Exception {
		module.pollMillis = 0;
		ModuleServer.Channel channel = module.channel("102");
		// Polls counted before the route opens, so the wait below sees a poll made by this
		// opening.
		int before = channel.polls;
		FramesActivity frames = open("102");
		// the poll's empty reply leaves a retry queued, 300 ms later
		waitFor(() -> channel.polls > before);
		// 300 ms lets the retry left by the empty reply come due before back is pressed.
		Thread.sleep(300);
		frames.findViewById(R.id.back_title_button).performClick();
		assertTrue(frames.isFinishing());
		assertTrue(app.get().isFinishing());
		// Back leaves both the frames screen and the app, but the itinerary list stays open.
		assertFalse(list.isFinishing());
		int polls = channel.polls;
		// 15 rounds of 100 ms of real time and main-looper time, 1.5 s in all, during which no
		// poll may reach the channel.
		for (int i = 0; i < 15; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(polls, channel.polls);
	}

	@Test
	public void withTheFrameCacheTheChannelsTitleAndSubtitleAreKeptForTheNextStart() throws Exception {
		start("101", true);
		// The subtitle is the value waited on; the title is then checked as already stored.
		waitFor(() -> !App.storage.getString("startupChannelSubtitle", "").isEmpty());
		assertEquals("Lago di Garda", App.storage.getString("startupChannelTitle", ""));
		assertEquals("Giro del lago", App.storage.getString("startupChannelSubtitle", ""));
	}

	@Test
	public void storedCredentialsThatNoLongerHoldAreReportedAndTheChannelOpensAnonymously() throws Exception {
		// Stale credentials are written to the "preferences" storage before the route is started.
		AppStorage stored = new AppStorage(RuntimeEnvironment.getApplication(), "preferences");
		stored.setString("username", "mario.x2tv");
		stored.setString("password", "vecchia");
		FramesActivity frames = start("101", false);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(frames.getString(R.string.AlertCannotAuthenticate), shadowOf(dialog).getMessage().toString());
		// The negative button takes the anonymous path; four seconds of looper time let it go on
		// to open the channel.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		waitFor(() -> frames.list.size() > 0);
		assertTrue(App.sessionUserAnonymous);
		// The stored username is left as an empty string rather than removed, as the null default
		// would show.
		assertEquals("", stored.getString("username", null));
	}

	/** Taps the icon of that name on the first frame. */
	private void tap(String name) {
		// Only the first frame's icon row is searched, and every icon of that name is clicked.
		ViewGroup icons = frames.list.get(0).layout_2;
		for (int i = 0; i < icons.getChildCount(); i++) {
			if (name.equals(((DataButton) icons.getChildAt(i).getTag()).icon)) {
				icons.getChildAt(i).performClick();
			}
		}
		// Runs what the clicks posted, so started activities and loaded pages can be checked right
		// after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger's drag across the frames, in a tenth of a second. */
	private static void drag(View view, float fromX, float toX) {
		// Events carry a down time of now; a DOWN, ten MOVEs 10 ms apart each covering a tenth of
		// the distance, then an UP at 110 ms, all at y 200; from 250 to 50 the moves land on 230,
		// 210, …, 50.
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 200, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	/** Lets the screen's animations run to their end, drawing it as the display would (Robolectric draws no frames). */
	void settle() {
		View screen = frames.getWindow().getDecorView();
		// The bitmap has the decor view's size, so the screen must already be laid out.
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		// 60 steps of 50 ms, three seconds of looper time, with a full draw after each step so
		// animations that advance on drawing keep moving.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			screen.draw(canvas);
		}
	}
}
