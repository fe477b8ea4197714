/*
 * Tests three widgets. ScrollableInnerViewGallery passes vertical drags to the scrolling page
 * under the finger and moves one page per sideways fling. FadingView animates a view in and out
 * with listener callbacks and an auto fade-out timer. ImageDownloadCommonBaseAdapter, through
 * Pictures, fetches row images with ImageDownloadService and reports them to a Handler. idle steps
 * the main looper 5 ms at a time so animations finish; the timer and download tests also sleep in
 * real time, as that work runs on other threads.
 */
package com.lorvozo.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvozo.android.net.engine.ImageDownloadService;
import com.lorvozo.android.net.engine.ItemImageDownloadTask;
import com.lorvozo.android.view.FadingView;
import com.lorvozo.android.view.ImageDownloadCommonBaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.images.ImageServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GalleryFaderImagesTest {

	/**
	 * Public so that WidgetsExample can wait with it between its own polls.
	 */
	public static void idle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 2000 && !looper.getNextScheduledTaskTime().isZero(); i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(5));
			looper.runOneTask();
		}
	}

	@Test
	public void gallery() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ScrollableInnerViewGallery gallery = new ScrollableInnerViewGallery(activity);
		gallery.setAdapter(new BaseAdapter() {
			public int getCount() { return 3; }
			public Object getItem(int i) { return i; }
			public long getItemId(int i) { return i; }
			public View getView(int i, View convertView, ViewGroup parent) {
				ScrollView page = new ScrollView(parent.getContext());
				TextView text = new TextView(parent.getContext());
				// 2000 px of text inside a 400 px high ScrollView leaves room for a vertical drag
				// to scroll the page.
				text.setHeight(2000);
				text.setText("Pagina " + i);
				page.addView(text);
				page.setLayoutParams(new Gallery.LayoutParams(300, 400));
				return page;
			}
		});
		activity.setContentView(gallery);
		idle();
		assertEquals(0, gallery.getSelectedItemPosition());

		// an up-and-down drag scrolls the page under the finger, not the gallery
		drag(gallery, 150, 300, 150, 100);
		assertEquals(0, gallery.getSelectedItemPosition());
		// Dragging up 200 px scrolled page 0's ScrollView while the gallery kept its selection.
		assertTrue(gallery.getSelectedView().getScrollY() > 0);

		// a quick sideways drag moves the gallery by one page only: the fling is capped
		drag(gallery, 300, 300, 20, 300);
		assertEquals(1, gallery.getSelectedItemPosition());
		// The newly selected page starts unscrolled; page 0's scroll did not carry over to it.
		assertEquals(0, gallery.getSelectedView().getScrollY());
	}

	/** Ten moves 10 ms apart from the first point to the second, then up. */
	static void drag(View view, int x0, int y0, int x1, int y1) {
		long t = ShadowSystemClock.currentTimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			// Integer steps: for 300 to 20, i=5 gives 300 + (-280*5)/10 = 160, and the tenth move
			// lands exactly on the end point.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		// The up event comes 10 ms after the last move, then idle lets the scroll or fling settle.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
		idle();
	}

	@Test
	public void fader() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextView view = new TextView(activity);
		view.setText("Messaggio");
		activity.setContentView(view);
		final List<String> events = new ArrayList<String>();
		FadingView<TextView> fader = new FadingView<TextView>(view);
		fader.setFadingViewListener(new FadingView.FadingViewListener() {
			public void gone(View v) { events.add("gone"); }
			public void fadeInStarted(View v) { events.add("in"); }
			public void fadeOutStarted(View v) { events.add("out"); }
			public void shown(View v) { events.add("shown"); }
		});
		fader.setDuration(300);
		fader.setAutoFadeOutTimeout(100);
		// Starting invisible makes fadeIn's switch to VISIBLE checkable right away, before any
		// animation runs.
		view.setVisibility(View.INVISIBLE);
		fader.fadeIn();
		assertEquals(View.VISIBLE, view.getVisibility());
		idle();
		// idle runs the fade-in to its end, giving "in" then "shown"; "out" is still missing
		// because the auto fade-out waits on a real-time timer.
		assertEquals(Arrays.asList("in", "shown"), events);

		// the auto fade-out timer ticks each second on its own thread
		Thread.sleep(1300);
		// After the real sleep, idle runs the fade-out that the timer started, through to "gone".
		idle();
		assertEquals(Arrays.asList("in", "shown", "out", "gone"), events);
		// The view ends INVISIBLE rather than GONE because setGoneAfterFadeOut is not set here,
		// unlike in fadeOutDuringFadeIn.
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertTrue(fader.isAutomaticallyFadedOut());
		fader.destroy();
	}

	@Test
	public void fadeOutDuringFadeIn() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextView view = new TextView(activity);
		activity.setContentView(view);
		FadingView<TextView> fader = new FadingView<TextView>(view);
		fader.setGoneAfterFadeOut(true);
		fader.fadeIn();
		// Advancing 100 ms and running a single task leaves the fade-in still in progress, as
		// isFading confirms.
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(fader.isFading());
		// fadeOut comes while fading in; after idle the view is GONE and no longer fading, so the
		// later call wins.
		fader.fadeOut();
		idle();
		assertEquals(View.GONE, view.getVisibility());
		assertFalse(fader.isFading());
		fader.destroy();
	}

	/**
	 * getView shows an empty ImageView and calls getImage while a name has no entry in images. The
	 * handler then calls store, which puts the bitmap under its name and calls
	 * notifyDataSetChanged so the list asks again and finds it. Entries are WeakReferences, so
	 * callers keep their own strong references.
	 */
	public static class Pictures extends ImageDownloadCommonBaseAdapter {
		final String[] names;
		final ImageServer server;

		public Pictures(Activity a, Handler h, ImageDownloadService s, ImageServer server, String... names) {
			super(a, h, s);
			this.server = server;
			this.names = names;
		}

		public int getCount() { return names.length; }
		public Object getItem(int i) { return names[i]; }
		public View getView(int i, View convertView, ViewGroup parent) {
			ImageView v = new ImageView(context);
			WeakReference<Bitmap> b = images.get(names[i]);
			if (b == null) {
				getImage(server.address(names[i]), names[i]);
			} else {
				// b.get() returns null once the bitmap has been collected, which is why the images
				// test holds each bitmap in keep.
				v.setImageBitmap(b.get());
			}
			return v;
		}
		public void clear() { images.clear(); }
		public void store(String name, Bitmap b) {
			images.put(name, new WeakReference<Bitmap>(b));
			notifyDataSetChanged();
		}
	}

	@Test
	public void images() throws Exception {
		final ImageServer server = new ImageServer();
		server.addImage("rosso.png", 40, 30, 0xCC0000);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Strong references keep the weak entries in images alive until the rows are checked.
		final List<Bitmap> keep = new ArrayList<Bitmap>();
		final List<String> failed = new ArrayList<String>();
		// A one-element array lets the handler, created first, reach the adapter that is built
		// after it.
		final Pictures[] adapter = new Pictures[1];
		Handler refresh = new Handler() {
			public void handleMessage(Message msg) {
				// Both kinds of message carry the image name under ARG1 in their data; a success
				// also carries the bitmap in obj.
				if (msg.what == ItemImageDownloadTask.IMAGE_NOT_RETRIVED) {
					failed.add(msg.getData().getString(ItemImageDownloadTask.ARG1));
				} else {
					keep.add((Bitmap) msg.obj);
					adapter[0].store(msg.getData().getString(ItemImageDownloadTask.ARG1), (Bitmap) msg.obj);
				}
			}
		};
		ImageDownloadService service = new ImageDownloadService(activity.getCacheDir().getPath());
		adapter[0] = new Pictures(activity, refresh, service, server, "rosso.png", "manca.png");
		ListView list = new ListView(activity);
		list.setAdapter(adapter[0]);
		activity.setContentView(list);
		// Polls up to 100 times, 50 ms apart (about 5 s), stopping once manca.png's failure
		// arrives; the checks below expect rosso.png to have been stored by then.
		for (int i = 0; i < 100 && failed.isEmpty(); i++) {
			Thread.sleep(50);
			idle();
		}
		ImageView first = (ImageView) list.getChildAt(0);
		Bitmap bitmap = ((BitmapDrawable) first.getDrawable()).getBitmap();
		assertEquals(40, bitmap.getWidth());
		// The pixel is the colour given to addImage with a fully opaque alpha byte in front.
		assertEquals(0xFFCC0000, bitmap.getPixel(1, 1));
		// the stand-in has no such image: the handler hears of the failure, the row stays empty
		assertEquals("manca.png", failed.get(0));
		assertNull(((ImageView) list.getChildAt(1)).getDrawable());
		server.stop();
		service.destroy();
	}
}
