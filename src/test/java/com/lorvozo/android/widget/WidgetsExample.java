/*
 * Prints what three widgets do instead of asserting on them: the programme guide opened through
 * EpgComponentTest's helpers, a circular list driven with CenteredListsTest's show and key, and an
 * image fetched through GalleryFaderImagesTest.Pictures. It leans on those classes' public static
 * helpers and shared lists, EpgComponentTest.clicks and CenteredListsTest.events. Changing them
 * changes what gets printed here.
 */
package com.lorvozo.android.widget;

import static com.lorvozo.android.widget.epg.EpgComponentTest.at;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvozo.android.R;
import com.lorvozo.android.net.engine.ImageDownloadService;
import com.lorvozo.android.view.CenteredListsTest;
import com.lorvozo.android.view.CircularListView;
import com.lorvozo.android.widget.epg.EpgComponent;
import com.lorvozo.android.widget.epg.EpgComponentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.images.ImageServer;

/**
 * The widgets at work: a programme guide, a circular list and an image fetched from the
 * stand-in image server. Run: mvn -B -o test -Dtest=WidgetsExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetsExample {

	@Test
	public void guide() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EpgComponent epg = EpgComponentTest.open(activity, 0);
		epg.setCurrentTime(600);
		EpgComponentTest.idle();
		// The time bar is the first child of the first child of epg_timebar; it is read after
		// idling so its position reflects setCurrentTime.
		View bar = ((ViewGroup) ((ViewGroup) epg.findViewById(R.id.epg_timebar)).getChildAt(0)).getChildAt(0);
		System.out.println("Guida: barra dell'ora 10:00 a x=" + at(bar)[0]);
		ViewGroup bidi = (ViewGroup) epg.findViewById(R.id.epg_bidi_listview);
		// For the first three rows, prints the left list's label followed by each cell's text and
		// its horizontal span, from at(cell)[0] to that plus the cell width.
		for (int r = 0; r < 3; r++) {
			ViewGroup row = (ViewGroup) ((ViewGroup) bidi.getChildAt(r)).getChildAt(0);
			StringBuilder line = new StringBuilder(((TextView) epg.getmLeftListView().getChildAt(r)).getText() + ":");
			for (int i = 0; i < row.getChildCount(); i++) {
				View cell = row.getChildAt(i);
				line.append("  ").append(((TextView) cell).getText()).append(" x=").append(at(cell)[0]).append("..").append(at(cell)[0] + cell.getWidth());
			}
			System.out.println(line);
		}
		// The second cell of the second row; clicks is cleared first so that only this touch, 5 px
		// inside the cell's top-left corner, is printed.
		View cell = ((ViewGroup) ((ViewGroup) bidi.getChildAt(1)).getChildAt(0)).getChildAt(1);
		EpgComponentTest.clicks.clear();
		EpgComponentTest.drag(activity, at(cell)[0] + 5, at(cell)[1] + 5);
		System.out.println("Tocco su " + ((TextView) cell).getText() + " -> " + EpgComponentTest.clicks);
	}

	@Test
	public void circularList() {
		CircularListView list = new CircularListView(Robolectric.buildActivity(Activity.class).get());
		// show clears CenteredListsTest.events and sets the ten-item adapter; key returns the last
		// logged event.
		CenteredListsTest.show(list);
		System.out.println("Lista circolare, tasto destro: " + CenteredListsTest.key(list, KeyEvent.KEYCODE_DPAD_RIGHT));
		CenteredListsTest.key(list, KeyEvent.KEYCODE_DPAD_LEFT);
		// Right goes to item 1 and left returns to 0, so this second left wraps to item 9.
		System.out.println("Lista circolare, due volte sinistro: " + CenteredListsTest.key(list, KeyEvent.KEYCODE_DPAD_LEFT));
	}

	@Test
	public void image() throws Exception {
		ImageServer server = new ImageServer();
		server.addImage("blu.png", 64, 48, 0x1565C0);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final GalleryFaderImagesTest.Pictures[] adapter = new GalleryFaderImagesTest.Pictures[1];
		Handler refresh = new Handler() {
			public void handleMessage(Message msg) {
				// Every message is taken as a finished download, with the name read under the
				// literal "arg1" key.
				adapter[0].store(msg.getData().getString("arg1"), (Bitmap) msg.obj);
			}
		};
		ImageDownloadService service = new ImageDownloadService(activity.getCacheDir().getPath());
		adapter[0] = new GalleryFaderImagesTest.Pictures(activity, refresh, service, server, "blu.png");
		// Pictures uses neither convertView nor parent, so nulls work here; this first call starts
		// the download.
		ImageView view = (ImageView) adapter[0].getView(0, null, null);
		System.out.println("Immagine richiesta a " + server.address("blu.png"));
		// Each pass sleeps for the download thread, idles the looper so the handler's store runs,
		// then asks for a fresh view until one has a bitmap.
		while (view.getDrawable() == null) {
			Thread.sleep(50);
			GalleryFaderImagesTest.idle();
			view = (ImageView) adapter[0].getView(0, null, null);
		}
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		System.out.println("Immagine mostrata: " + bitmap.getWidth() + "x" + bitmap.getHeight() + " colore #"
				+ Integer.toHexString(bitmap.getPixel(0, 0) & 0xFFFFFF));
		server.stop();
		service.destroy();
	}
}
