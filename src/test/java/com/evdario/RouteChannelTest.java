package com.evdario;

import static it.audi.connectionbox.AppTestSupport.follow;
import static it.audi.connectionbox.AppTestSupport.server;
import static it.audi.connectionbox.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.evdario.activities.FramesActivity;
import com.evdario.ui.FrameView;

import it.audi.connectionbox.DataModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.module.ModuleServer;

@RunWith(RobolectricTestRunner.class)
public class RouteChannelTest {

	private ModuleServer module;
	private ActivityController<AudiConnectionBoxX2TVApp> app;
	private FramesActivity frames;

	@Before
	public void start() throws Exception {
		server();
		module = ModuleServer.start();
	}

	@After
	public void back() {
		if (frames != null && !frames.isFinishing()) {
			frames.findViewById(R.id.back_title_button).performClick();
		}
		if (app != null) {
			app.pause().stop().destroy();
		}
	}

	/**
	 * Opens a route of the itinerary list: the Intent that ListaItinerariActivity.startX2TVRoute
	 * starts, then the frames screen that the module opens, with its first frame.
	 */
	private FramesActivity open(String routeId) throws Exception {
		Bundle settings = new Bundle();
		settings.putBoolean("destroyApp", false);
		settings.putBoolean("enableSplash", false);
		settings.putBoolean("enableMenu", false);
		settings.putBoolean("enableMainLogo", false);
		settings.putBoolean("allowFrameCache", false);
		settings.putBoolean("enableDefaultFrame", false);
		settings.putBoolean("disableGPSInfo", false);
		settings.putString("access_level", String.valueOf(DataModel.getInstance().getAccessLevel()));
		settings.putString("defaultChannel", routeId);
		settings.putString("cache_folder", "Audi Connection Boxcache");
		settings.putInt("frameViewBackButton", it.audi.connectionbox.R.drawable.btn_back_selector);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudiConnectionBoxX2TVApp.class).putExtra("appSettingsBundle", settings);
		app = Robolectric.buildActivity(AudiConnectionBoxX2TVApp.class, intent).setup();
		waitFor(() -> shadowOf(app.get()).peekNextStartedActivity() != null);
		frames = follow(app.get(), FramesActivity.class);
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
		assertEquals("101-2", frame.frame.id);
		assertEquals("Giro del lago", ((TextView) frame.findViewById(R.id.frame_title)).getText().toString());
		assertNotNull(frame.frameBackground.getDrawable());
		assertEquals(6, frame.layout_2.getChildCount());
		assertTrue(frame.frame.htmlLayer.contains(">Giro del lago</div>"));
		assertTrue(!frame.frame.htmlLayer.contains("@T1_LEFT@"));
	}
}
