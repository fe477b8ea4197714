/*
 * Robolectric tests for EpgComponent, run once for a horizontal guide and once for a vertical one.
 * open builds the activity layout for the chosen axis and sets three adapters: hour cells, channel
 * cells, and a grid whose rows each hold their own list of programmes. It then idles the main
 * looper so layout and posted work finish before any position is read. guide(a) checks cell
 * placement, the centred time bar, headers that follow a drag, and taps that reach the row
 * listener, which records them in the shared static clicks list. The fling test drags repeatedly
 * toward the far corner and checks where the scroll comes to rest.
 */
package com.lorvozo.android.widget.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvozo.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EpgComponentTest {

	/** A programme: title and length in minutes; at 60 px an hour one minute is one pixel. */
	static class Programme implements ProgramData {
		final String title;
		final int minutes;

		Programme(String title, int minutes) {
			this.title = title;
			this.minutes = minutes;
		}

		@Override
		public int getDimension() {
			// The minutes double as the cell's pixel length along the time axis in grid, so a
			// 90-minute programme is a 90 px cell.
			return minutes;
		}
	}

	/** Cells of fixed size (w or h negative: match the list) showing "label i". */
	static BaseAdapter cells(final String label, final int count, final int w, final int h) {
		return new BaseAdapter() {
			public int getCount() { return count; }
			public Object getItem(int i) { return label + i; }
			public long getItemId(int i) { return i; }
			public View getView(int i, View convertView, ViewGroup parent) {
				TextView t = new TextView(parent.getContext());
				t.setText(label + i);
				// A size of -1 is ViewGroup.LayoutParams.MATCH_PARENT, so a cell built as (60, -1)
				// is 60 px along time and fills the other axis.
				t.setLayoutParams(new ViewGroup.LayoutParams(w, h));
				return t;
			}
		};
	}

	/**
	 * Static, so it is shared by every test; guide clears it first. Entries are added in click
	 * order as "channel:title", for example "0:P0-2".
	 */
	public static final List<String> clicks = new ArrayList<String>();

	/** One row (or column) per channel, each holding its own programmes. */
	static BaseAdapter grid(final List<List<Programme>> channels, final boolean horizontal) {
		return new BaseAdapter() {
			public int getCount() { return channels.size(); }
			public Object getItem(int i) { return channels.get(i); }
			public long getItemId(int i) { return i; }
			public View getView(final int channel, View convertView, ViewGroup parent) {
				// The row layout depends on orientation and must contain an AdapterView with id
				// listview, which the unchecked cast below relies on.
				View row = View.inflate(parent.getContext(), horizontal ? R.layout.horizontal_row_item : R.layout.vertical_column_item, null);
				// Each row is 48 px across, the same size open gives the channel header cells, so
				// rows and channel labels can line up.
				row.setLayoutParams(horizontal ? new ViewGroup.LayoutParams(-1, 48) : new ViewGroup.LayoutParams(48, -1));
				AdapterView<BaseAdapter> list = (AdapterView<BaseAdapter>) row.findViewById(R.id.listview);
				// channel is final and captured by the click listener, so a click reports the
				// row's channel index and not the item position.
				final List<Programme> programmes = channels.get(channel);
				list.setAdapter(new BaseAdapter() {
					public int getCount() { return programmes.size(); }
					public Object getItem(int i) { return programmes.get(i); }
					public long getItemId(int i) { return i; }
					public View getView(int i, View convertView, ViewGroup p) {
						TextView t = (TextView) View.inflate(p.getContext(), horizontal ? R.layout.h_row_item : R.layout.v_column_item, null);
						t.setText(programmes.get(i).title);
						int size = programmes.get(i).getDimension();
						t.setLayoutParams(horizontal ? new ViewGroup.LayoutParams(size, -1) : new ViewGroup.LayoutParams(-1, size));
						return t;
					}
				});
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> p, View v, int position, long id) {
						clicks.add(channel + ":" + programmes.get(position).title);
					}
				});
				return row;
			}
		};
	}

	/**
	 * Each channel gets 1440 minutes cut into 90-minute slots. m runs 0, 90, …, 1350, giving 16
	 * programmes P<c>-0 to P<c>-15, and min(90, 1440 - m) is always 90 because 16 × 90 = 1440.
	 */
	static List<List<Programme>> schedule(int channels) {
		List<List<Programme>> all = new ArrayList<List<Programme>>();
		for (int c = 0; c < channels; c++) {
			List<Programme> day = new ArrayList<Programme>();
			for (int m = 0, i = 0; m < 24 * 60; m += 90, i++) {
				day.add(new Programme("P" + c + "-" + i, Math.min(90, 24 * 60 - m)));
			}
			all.add(day);
		}
		return all;
	}

	/**
	 * A guide of 12 channels of 90-minute programmes, one pixel a minute: axis a is time (0 = x
	 * for the horizontal guide, 1 = y for the vertical one), axis 1 - a the channels.
	 */
	public static EpgComponent open(Activity activity, int a) {
		// The layout is looked up by name at run time; the EpgComponent must be the first child of
		// the content frame for the cast below to hold.
		activity.setContentView(activity.getResources().getIdentifier(a == 0 ? "epg_horizontal" : "epg_vertical",
				"layout", activity.getPackageName()));
		EpgComponent epg = (EpgComponent) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// 24 hour cells of 60 px give 1440 px, one pixel a minute, the same scale as the programme
		// cells.
		BaseAdapter hourCells = a == 0 ? cells("Ora ", 24, 60, -1) : cells("Ora ", 24, -1, 60);
		BaseAdapter channelCells = a == 0 ? cells("Canale ", 12, -1, 48) : cells("Canale ", 12, 48, -1);
		// The top list carries time in the horizontal guide and channels in the vertical one; the
		// left list takes the other.
		epg.setTopListAdapter(a == 0 ? hourCells : channelCells);
		epg.setLeftListAdapter(a == 0 ? channelCells : hourCells);
		epg.setBidiListAdapter(grid(schedule(12), a == 0));
		// Without idling, the views have no layout yet and every screen position read afterwards
		// would be zero.
		idle();
		return epg;
	}

	public static void idle() {
		// Advances the fake clock 2 s and runs everything due in that span; after a drag this lets
		// a fling run out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/**
	 * Screen coordinates come back as {x, y}, so they can be indexed by the axis number a.
	 */
	public static int[] at(View v) {
		int[] xy = new int[2];
		v.getLocationOnScreen(xy);
		return xy;
	}

	/** A gesture on the window: down at the first point, moves to each next one, up at the last. */
	public static void drag(Activity activity, int... xy) {
		View root = activity.getWindow().getDecorView();
		// Event times start at 1000 and advance 100 ms per point, with a fixed down time. xy must
		// hold at least one pair. A single pair gives a down and an up at the same spot, which
		// serves as a tap.
		long t = 1000;
		int n = xy.length / 2;
		for (int i = 0; i < n; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(1000, t, action, xy[2 * i], xy[2 * i + 1], 0);
			root.dispatchTouchEvent(e);
			t += 100;
		}
		root.dispatchTouchEvent(MotionEvent.obtain(1000, t, MotionEvent.ACTION_UP, xy[2 * n - 2], xy[2 * n - 1], 0));
		idle();
	}

	/**
	 * Returns the first attached child whose text matches, or null. Every child must be a
	 * TextView, and only items currently on screen are seen.
	 */
	static View child(ViewGroup list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i)).getText().toString().equals(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	static void guide(int a) {
		clicks.clear();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EpgComponent epg = open(activity, a);
		// The hour header is the top list when a is 0 and the left list otherwise; channels take
		// the other one.
		ViewGroup hours = a == 0 ? epg.getmTopListView() : epg.getmLeftListView();
		ViewGroup channels = a == 0 ? epg.getmLeftListView() : epg.getmTopListView();

		// the grid: the first channel's programmes side by side from the start of the day
		ViewGroup bidi = (ViewGroup) epg.findViewById(R.id.epg_bidi_listview);
		int[] b = at(bidi);
		// Child 0 of the grid is the first channel's row, and that row's child 0 is its inner
		// programme list.
		ViewGroup first = (ViewGroup) ((ViewGroup) bidi.getChildAt(0)).getChildAt(0);
		for (int i = 0; i < 3; i++) {
			assertEquals("P0-" + i, ((TextView) first.getChildAt(i)).getText());
			// Programme i starts 90·i px from the grid origin along time; for example, P0-2 sits
			// at b[a] + 180.
			assertEquals(b[a] + 90 * i, at(first.getChildAt(i))[a]);
		}

		// the time bar at 10:00, centred in the grid, under the header of hour 10
		epg.setCurrentTime(600);
		idle();
		int listTop = a == 0 ? HBidiListView.mListTop : VBidiListView.mListTop;
		// mListTop is a static field. The expected value puts minute 600 at the grid's centre:
		// with a 800 px extent it is 400 - 600 = -200.
		assertEquals((a == 0 ? bidi.getWidth() : bidi.getHeight()) / 2 - 600, listTop);
		View bar = ((ViewGroup) ((ViewGroup) epg.findViewById(R.id.epg_timebar)).getChildAt(0)).getChildAt(0);
		// The bar sits at the grid origin plus listTop plus 600, which is the centre. At 60 px an
		// hour, hour 10's header cell starts at that same point.
		assertEquals(b[a] + listTop + 600, at(bar)[a]);
		assertEquals(at(bar)[a], at(child(hours, "Ora 10"))[a]);

		// a drag on the grid moves both headers with it
		drag(activity, b[0] + 200, b[1] + 200, b[0] + 150, b[1] + 150, b[0] + 100, b[1] + 100);
		listTop = a == 0 ? HBidiListView.mListTop : VBidiListView.mListTop;
		View hour = hours.getChildAt(1);
		// The header text is "Ora " followed by the hour, so substring(4) leaves the number.
		int h = Integer.parseInt(((TextView) hour).getText().toString().substring(4));
		// After scrolling, hour h's header must still sit 60·h px from the grid's scrolled origin.
		assertEquals(b[a] + listTop + 60 * h, at(hour)[a]);
		View row = bidi.getChildAt(1);
		String programme = ((TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(1)).getText().toString();
		// Titles read "P<c>-<i>", so the characters between 'P' and '-' give the channel number c.
		String channel = programme.substring(1, programme.indexOf('-'));
		assertEquals(at(row)[1 - a], at(child(channels, "Canale " + channel))[1 - a]);

		// a tap on a programme reaches the listener of its row
		View cell = ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(1);
		// A single point becomes a down and an up 5 px inside the cell, which the inner list takes
		// as an item click.
		drag(activity, at(cell)[0] + 5, at(cell)[1] + 5);
		// Exactly one click must have been recorded, and it must name this row's channel and
		// programme.
		assertEquals(Arrays.asList(channel + ":" + programme), clicks);
	}

	@Test
	public void horizontalGuide() {
		guide(0);
	}

	@Test
	public void verticalGuide() {
		guide(1);
	}

	@Test
	public void flingStopsAtTheLastChannelAndHour() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EpgComponent epg = open(activity, 0);
		ViewGroup bidi = (ViewGroup) epg.findViewById(R.id.epg_bidi_listview);
		int[] b = at(bidi);
		for (int i = 0; i < 4; i++) {
			// Each gesture drags from (240, 400) to (5, 5) within the grid, scrolling forward on
			// both axes; the idle at the end of drag lets the fling settle.
			drag(activity, b[0] + 240, b[1] + 400, b[0] + 120, b[1] + 200, b[0] + 5, b[1] + 5);
		}
		// the fling has come to rest with the last programme and channel at the grid's far corner
		assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
		ViewGroup last = (ViewGroup) ((ViewGroup) bidi.getChildAt(bidi.getChildCount() - 1)).getChildAt(0);
		View end = last.getChildAt(last.getChildCount() - 1);
		// The last channel is 11 and, from schedule, its last programme has index 15.
		assertEquals("P11-15", ((TextView) end).getText());
		// The last programme's far edge meets the grid's far edge on both axes, so scrolling
		// stopped exactly at the end of content.
		assertEquals(b[0] + bidi.getWidth(), at(end)[0] + end.getWidth());
		assertEquals(b[1] + bidi.getHeight(), at(end)[1] + end.getHeight());
		View hour = child(epg.getmTopListView(), "Ora 23");
		// Both headers must be clamped the same way: hour 23 ends at the grid's right edge and
		// channel 11 at its bottom edge.
		assertEquals(b[0] + bidi.getWidth(), at(hour)[0] + hour.getWidth());
		View channel = child(epg.getmLeftListView(), "Canale 11");
		assertEquals(b[1] + bidi.getHeight(), at(channel)[1] + channel.getHeight());
	}
}
