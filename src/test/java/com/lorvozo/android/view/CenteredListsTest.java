/*
 * Drives HorizontalListView and CircularListView through BaseListView with d-pad keys and touch
 * gestures. After each move it checks that the selected item sits at the left edge of
 * mSelectorRect. show installs a ten-item adapter and listeners that log "sel", "click" and "long"
 * lines into the static events list, and key and flingAndTap read that list back. These helpers
 * are public static so WidgetsExample can reuse them. idle steps the main looper while advancing
 * the clock, because the list animations keep reposting tasks.
 */
package com.lorvozo.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CenteredListsTest {

	/**
	 * Every item is 100 px wide and as tall as the list, so x positions map to items in steps of
	 * 100.
	 */
	static BaseAdapter items(final int count) {
		return new BaseAdapter() {
			public int getCount() { return count; }
			public Object getItem(int i) { return "Voce " + i; }
			public long getItemId(int i) { return i; }
			public View getView(int i, View convertView, ViewGroup parent) {
				TextView t = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
				t.setText("Voce " + i);
				t.setLayoutParams(new ViewGroup.MarginLayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
				return t;
			}
		};
	}

	/** Runs the main looper one task at a time, 5 ms apart, as the animations repost at once. */
	static void idle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// getNextScheduledTaskTime is zero once nothing is queued; the 2000-step cap, about 10 s
		// of clock, keeps an animation that reposts forever from hanging the test.
		for (int i = 0; i < 2000 && !looper.getNextScheduledTaskTime().isZero(); i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(5));
			looper.runOneTask();
		}
	}

	static void touch(View list, int action, long time, int x) {
		// downTime is 0 and y stays at 100, so only x and the event time vary between calls.
		list.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 100, 0));
	}

	/**
	 * Static and shared with WidgetsExample; show clears it, so each test reads only its own
	 * events.
	 */
	public static List<String> events = new ArrayList<String>();

	/** The last event, after checking that the item it reports lies under the selector. */
	public static String key(BaseListView list, int code) {
		list.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		idle();
		assertEquals(list.mSelectorRect.left, list.getSelectedView().getLeft());
		return events.get(events.size() - 1);
	}

	public static BaseListView show(BaseListView list) {
		events.clear();
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(list);
		// Set after the list is attached; setLongClickable is what lets the press held at the end
		// of flingAndTap report a long press.
		list.setOrientation(BaseListView.ORIENTATION_HORIZONTAL);
		list.setGravity(Gravity.LEFT);
		list.setAdapter(items(10));
		list.setLongClickable(true);
		list.setOnItemSelectedListener(new BaseListView.OnItemSelectedListener() {
			public void onItemSelected(BaseListView parent, View view, int position, long id) {
				events.add("sel " + position + " " + ((TextView) view).getText());
			}
		});
		list.setOnItemClickListener(new BaseListView.OnItemClickListener() {
			public void onItemClick(BaseListView parent, View view, int position, long id) {
				events.add("click " + position);
			}
		});
		list.setOnItemLongClickListener(new BaseListView.OnItemLongClick() {
			public void onItemLongClick(BaseListView parent, View view, int position, long id) {
				events.add("long " + position);
			}
		});
		idle();
		return list;
	}

	/** A fling to the left, a tap and a long press on the selector (the first 100 px). */
	static void flingAndTap(BaseListView list) {
		// The drag goes from x=250 down to 130 in 20 px steps 10 ms apart, covering 120 px in 70
		// ms, which is fast enough for the list to treat it as a fling.
		long t = ShadowSystemClock.currentTimeMillis();
		touch(list, MotionEvent.ACTION_DOWN, t, 250);
		for (int x = 230; x >= 130; x -= 20) {
			touch(list, MotionEvent.ACTION_MOVE, t += 10, x);
		}
		touch(list, MotionEvent.ACTION_UP, t += 10, 130);
		idle();
		// Once the fling settles, the last event is the selection it landed on; its position is
		// parsed from the "sel N Voce N" line.
		String selected = events.get(events.size() - 1);
		assertEquals(list.mSelectorRect.left, list.getSelectedView().getLeft());
		int position = Integer.parseInt(selected.split(" ")[1]);

		// A 50 ms press at x=50 gives a click. The next press stays down while the looper idles
		// and is released 3000 ms later, giving a long press. Click and long are read at the
		// third- and second-last places, so one more event follows the long press.
		touch(list, MotionEvent.ACTION_DOWN, t += 1000, 50);
		touch(list, MotionEvent.ACTION_UP, t += 50, 50);
		idle();
		touch(list, MotionEvent.ACTION_DOWN, t += 1000, 50);
		idle();
		touch(list, MotionEvent.ACTION_UP, t += 3000, 50);
		assertEquals("sel " + position + " Voce " + position, selected);
		assertEquals("click " + position, events.get(events.size() - 3));
		assertEquals("long " + position, events.get(events.size() - 2));
	}

	@Test
	public void horizontalListMovesAndStopsAtItsEnds() {
		BaseListView list = show(new HorizontalListView(Robolectric.buildActivity(Activity.class).get()));
		assertEquals("sel 1 Voce 1", key(list, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("sel 0 Voce 0", key(list, KeyEvent.KEYCODE_DPAD_LEFT));
		int count = events.size();
		// Pressing left on item 0 adds no event: the horizontal list stops at its first item.
		key(list, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(count, events.size());
		flingAndTap(list);
		// The fling starting from item 0 moves the selection across several items, through item 8.
		assertTrue(events.contains("sel 8 Voce 8"));
	}

	@Test
	public void circularListWrapsAround() {
		BaseListView list = show(new CircularListView(Robolectric.buildActivity(Activity.class).get()));
		assertEquals("sel 1 Voce 1", key(list, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("sel 0 Voce 0", key(list, KeyEvent.KEYCODE_DPAD_LEFT));
		// Left from item 0 wraps to item 9, the last of the ten.
		assertEquals("sel 9 Voce 9", key(list, KeyEvent.KEYCODE_DPAD_LEFT));
		flingAndTap(list);
	}
}
