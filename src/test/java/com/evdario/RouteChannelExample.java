package com.evdario;

import static it.audi.connectionbox.AppTestSupport.waitFor;

import android.view.ViewGroup;

import com.evdario.activities.FramesActivity;
import com.evdario.model.DataButton;
import com.evdario.model.DataFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.module.ModuleServer;

/**
 * Taps the route "Lago di Garda" in the itinerary list and prints what the module shows: its channel,
 * the first frame with its icons, the next stop after a swipe, and a frame pushed on the channel.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteChannelExample {

	@Test
	public void run() throws Exception {
		// Built by hand, so its @Before and @After methods do not run by themselves: logIn must
		// come first and back last.
		RouteChannelTest route = new RouteChannelTest();
		route.logIn();
		FramesActivity frames = route.open("101");
		System.out.println("Canale " + App.currentChannelInfo.getId() + ": " + App.currentChannelInfo.getName() + " - " + App.currentChannelInfo.getSubtitle()
				+ " (" + App.currentChannelInfo.getMode() + ")");
		print(frames.getCurrentFrame());
		// The icon row of the first frame view; each child carries its DataButton as the view tag.
		ViewGroup icons = frames.list.get(0).layout_2;
		for (int i = 0; i < icons.getChildCount(); i++) {
			DataButton icon = (DataButton) icons.getChildAt(i).getTag();
			// An icon with an empty target is printed as "browser", any other with its target,
			// followed by its link.
			System.out.println("  icona " + icon.icon + " -> " + (icon.target.isEmpty() ? "browser" : icon.target) + " " + icon.link);
		}
		frames.loadFrameIfStory(0);
		// Waits for a second frame in the list; settle then lets the swipe animation finish so
		// getCurrentFrame returns the new frame.
		waitFor(() -> frames.list.size() == 2);
		route.settle();
		print(frames.getCurrentFrame());
		// Pushed on channel 101 through the module, the frame reaches the app by its poll, which
		// brings the list to three.
		route.module.push(new ModuleServer.Frame("101-news", "101", "Traghetto per Sirmione", "mario.x2tv#Mario Rossi", 0x3070C0), "mario.x2tv#Mario Rossi");
		waitFor(() -> frames.list.size() == 3);
		route.settle();
		print(frames.getCurrentFrame());
		route.back();
	}

	private static void print(DataFrame frame) {
		System.out.println("Fotogramma " + frame.id + ": " + frame.frameTitle + ", sfondo " + frame.urlBackground
				+ (frame.pushUserDisplayName == null ? "" : ", inviato da " + frame.pushUserDisplayName));
	}
}
