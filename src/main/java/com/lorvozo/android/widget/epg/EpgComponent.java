/*
 * Builds an EPG screen from a left list, a top list, a two-way scrolling grid and an optional
 * current-time bar, and keeps them in step. The constructor reads the orientation and sizes from
 * XML attributes into static fields, which the nested time-bar containers also read. The child
 * views are looked up in onFinishInflate, so adapters and the time are set after inflation. Each
 * touch gesture is assigned to a region on its down event, and every later event of that gesture
 * is routed from that region to the grid and lists. The time bar sits in a scroll container, and
 * margins move it along a 24-hour strip.
 */
package com.lorvozo.android.widget.epg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.lorvozo.android.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class EpgComponent extends RelativeLayout {

	private static final int CORNER_TVIEW_ID = 100;
	private static final int TOP_LISTVIEW_ID = 102;
	private static final int LEFT_LISTVIEW_ID = 104;
	private static final int BIDI_LISTVIEW_ID = 107;
	private static final int TIME_BAR_ID = 110;

	private View mBidiListView;
	private TopListView mTopListView;
	private LeftListView mLeftListView;
	private View mTimeBarContainer;
	private ImageView timeBar;
	private static final int HOURS_NUM = 24;

	/**
	 * Static, like the sizes below, so every instance and the nested containers read the values
	 * from the most recently constructed component.
	 */
	public static int mOrientation;
	public static final int ORIENTATION_HORIZONTAL = 0;
	public static final int ORIENTATION_VERTICAL = 1;

	public static int pixelPerHour;

	public static int pixelPerChannel;

	public static int timeBarDrawableId;
	public static boolean timeBarEnabled;

	private int currentTime;

	private Rect leftViewRect = new Rect();
	private Rect topViewRect = new Rect();
	private Rect bidiViewRect = new Rect();

	private int firstVisibleItem;
	
	/**DISPATCHEVENT**/
	private static final int NO_TOUCH = 200;
	private static final int TOUCH_IN_TOP = 202;
	private static final int TOUCH_IN_LEFT = 204;
	private static final int TOUCH_IN_BIDI = 206;
	private static final int NON_EPG_TOUCH = 208;
	/**
	 * Set on ACTION_DOWN and reset to NO_TOUCH after ACTION_UP is dispatched; move events are
	 * routed by it.
	 */
	private int touchedRegion;

	
	private int defaultDrawable = android.R.color.transparent;

	private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	
	
	/**
	 * Applied only in vertical orientation, through setBidiListAdapter.
	 */
	private int overscrollTop;
	private int overscrollBottom;

	public EpgComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EpgComponent);
		// A missing orientation means horizontal; a value that is not numeric makes
		// Integer.valueOf throw NumberFormatException.
		final String orientation = a.getString(0);
		if (orientation == null) {
			mOrientation = 0;
		} else {
			mOrientation = Integer.valueOf(orientation);
		}

		// The fallbacks give a 1680 px day (70 × 24) and 89 px per channel row.
		pixelPerHour = a.getDimensionPixelSize(2, 70);
		pixelPerChannel = a.getDimensionPixelSize(3, 89);
		overscrollTop = a.getDimensionPixelSize(4, 0);
		overscrollBottom = a.getDimensionPixelSize(5, 0);
		timeBarEnabled = a.getBoolean(1, false);
		timeBarDrawableId = a.getResourceId(6, defaultDrawable);
		a.recycle();
		// Created for every component, but only attached in onFinishInflate when the time bar is
		// enabled.
		timeBar = new ImageView(context);

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mLeftListView = (LeftListView) findViewById(R.id.epg_left_listview);
		if (mLeftListView != null && mOrientation == ORIENTATION_VERTICAL) {
			// In vertical orientation the left list runs along time, so its height is the whole
			// day; in horizontal orientation the top list gets the day width instead.
			mLeftListView.setmListHeight(pixelPerHour * HOURS_NUM);
		}

		mTopListView = (TopListView) findViewById(R.id.epg_top_listview);
		if (mTopListView != null && mOrientation == ORIENTATION_HORIZONTAL) {
			mTopListView.setmListWidth(pixelPerHour * HOURS_NUM);
		}

		mBidiListView = findViewById(R.id.epg_bidi_listview);

		// If time bar is enabled I need to:
		// - Set view ID
		// - Create layout parameters for the time bar
		// - add to container
		if (timeBarEnabled) {
			mTimeBarContainer = findViewById(R.id.epg_timebar);
			timeBar.setId(TIME_BAR_ID);
			LinearLayout.LayoutParams lp;
			if (mOrientation == ORIENTATION_HORIZONTAL) {
				// A horizontal EPG needs a vertical strip: wrap the width and fill the height;
				// vertical orientation swaps the two.
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				        LinearLayout.LayoutParams.FILL_PARENT);
			} else {
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				        LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			// Falls back to a transparent color when no drawable attribute is given.
			timeBar.setBackgroundDrawable(getResources().getDrawable(timeBarDrawableId));
			if (mOrientation == ORIENTATION_HORIZONTAL) {
				((HTimeBarContainer) mTimeBarContainer).addView(timeBar, lp);
			} else {
				((VTimeBarContainer) mTimeBarContainer).addView(timeBar, lp);
			}
		}

	}

	public void destroy() {
		// Stops the scheduler at once, then lets the orientation-specific grid release its own
		// state.
		executor.shutdownNow();
		executor = null;
		if (mOrientation == ORIENTATION_HORIZONTAL) {
			((HBidiListView) mBidiListView).destroy();
		} else {
			((VBidiListView) mBidiListView).destroy();
		}
	}

	public void setBidiListAdapter(final BaseAdapter adapter) {
		// Sizes are set before the adapter; e.g. 10 channels give a 890 px grid height (10 × 89)
		// against a day width of pixelPerHour × 24.
		if (mOrientation == ORIENTATION_HORIZONTAL) {
			((HBidiListView) mBidiListView).setmEpgWidth(pixelPerHour * HOURS_NUM);
			((HBidiListView) mBidiListView).setmListHeight(adapter.getCount() * pixelPerChannel);
			((HBidiListView) mBidiListView).setBidiAdapter(adapter);
		} else {
			((VBidiListView) mBidiListView).setmEpgHeight(pixelPerHour * HOURS_NUM);
			((VBidiListView) mBidiListView).setVerticalOverscroll(overscrollTop, overscrollBottom);
			((VBidiListView) mBidiListView).setmListWidth(adapter.getCount() * pixelPerChannel);
			((VBidiListView) mBidiListView).setBidiAdapter(adapter);
		}

	}

	public void setLeftListAdapter(final BaseAdapter adapter) {
		if (mLeftListView != null) {
			mLeftListView.setAdapter(adapter);
			// Only in horizontal orientation does the left list hold channels, so its height
			// follows the channel count.
			if (mOrientation == ORIENTATION_HORIZONTAL) {
				mLeftListView.setmListHeight(adapter.getCount() * pixelPerChannel);
			}
		}
	}

	public void setTopListAdapter(final BaseAdapter adapter) {
		if (mTopListView != null) {
			mTopListView.setAdapter(adapter);
			if (mOrientation == ORIENTATION_VERTICAL) {
				mTopListView.setmListWidth(adapter.getCount() * pixelPerChannel);
			}
		}
	}

	/**
	 * The time is a pixel offset along the day strip; it becomes the bar's leading margin.
	 */
	public void setCurrentTime(final int time) {
		currentTime = time;
		// Without a time bar the time is only stored.
		if (mTimeBarContainer == null) {
			return;
		}
		if (mOrientation == ORIENTATION_HORIZONTAL) {
			((HTimeBarContainer) mTimeBarContainer).setTimeBarOffset(time);
		} else {
			((VTimeBarContainer) mTimeBarContainer).setTimeBarOffset(time);
		}

		// IF EPG IS VISIBLE
		if (mOrientation == ORIENTATION_HORIZONTAL) {
			// Auto-centering happens only while the bar is visible and the grid's static mListTop
			// is 0; the value passed is -time + half the width, e.g. time 600 in an 800 px grid
			// gives -200.
			if (mTimeBarContainer.getVisibility() == View.VISIBLE && HBidiListView.mListTop == 0) {
				((HBidiListView) mBidiListView).hScrollList(-time + (mBidiListView.getWidth() / 2));
				// notify changes to the list
				mBidiListView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			}
		} else {
			if (mTimeBarContainer.getVisibility() == View.VISIBLE && VBidiListView.mListTop == 0) {
				((VBidiListView) mBidiListView).vScrollList(-time + (mBidiListView.getHeight() / 2));
				// notify changes to the list
				mBidiListView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			}
		}

	}

	public void scrollToCurrentTime() {
		System.out.println("scroll to current time");
		// Subtracting the current mListTop makes the value relative to the current position:
		// mListTop -300, offset 600 and width 800 give 300 - 600 + 400 = 100.
		if (mOrientation == ORIENTATION_HORIZONTAL) {
			((HBidiListView) mBidiListView).hScrollList(-HBidiListView.mListTop
			        - ((HTimeBarContainer) mTimeBarContainer).getTimeBarOffset() + (mBidiListView.getWidth() / 2));

		} else {

			((VBidiListView) mBidiListView).vScrollList(-VBidiListView.mListTop
			        - ((VTimeBarContainer) mTimeBarContainer).getTimeBarOffset() + (mBidiListView.getHeight() / 2));

		}

		// notify changes to the list
		mBidiListView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/**
	 * INVISIBLE keeps the bar's space, and it also stops setCurrentTime from auto-centering the
	 * grid.
	 */
	public void hideTimeBar() {
		mTimeBarContainer.setVisibility(View.INVISIBLE);
	}

	public void showTimeBar() {
		mTimeBarContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Hit rects are refreshed on every event, so region tests use the children's current
	 * positions; the region is fixed on down and cleared only after the up has been forwarded, and
	 * other actions are not forwarded.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		/**** DISPATCH EVENTS TO RIGHT VIEW ****/
		if (mLeftListView != null)
			mLeftListView.getHitRect(leftViewRect);
		if (mTopListView != null)
			mTopListView.getHitRect(topViewRect);
		mBidiListView.getHitRect(bidiViewRect);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setTouchedRegion(ev);
			dispatchTouchByRegion(ev);
			break;
		case MotionEvent.ACTION_UP:
			dispatchTouchByRegion(ev);
			setTouchedRegion(null);
			break;
		case MotionEvent.ACTION_MOVE:
			dispatchTouchByRegion(ev);
			break;
		}

		// Returns true for every event, so the whole gesture keeps arriving here.
		return true;
	}


	/**
	 * Remembers which part of the EPG the gesture started in; a null event resets it.
	 */
	private void setTouchedRegion(MotionEvent ev) {
		if (ev == null) {
			touchedRegion = NO_TOUCH;
		} else {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			// Top is tested first, so a point inside overlapping rects counts as top, then left,
			// then grid.
			if (topViewRect.contains(x, y)) {
				touchedRegion = TOUCH_IN_TOP;
			} else if (leftViewRect.contains(x, y)) {
				touchedRegion = TOUCH_IN_LEFT;
			} else if (bidiViewRect.contains(x, y)) {
				touchedRegion = TOUCH_IN_BIDI;
			} else {
				touchedRegion = NON_EPG_TOUCH;
			}
		}
	}

	/**
	 * Forwards the event to the view matching the touched region.
	 */
	private void dispatchTouchByRegion(MotionEvent ev) {

		MotionEvent event = MotionEvent.obtain(ev);
		switch (touchedRegion) {
		case TOUCH_IN_TOP:
			// In vertical orientation the grid gets a copy with y pinned to 0 while the top list
			// gets the original event; in horizontal orientation touches on the top list are not
			// forwarded.
			if (mOrientation == 1) {
				event = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), ev.getAction(), ev.getX(), 0.0f,
				        ev.getMetaState());
				mBidiListView.dispatchTouchEvent(event);
				mTopListView.dispatchTouchEvent(ev);
			}

			break;
		case TOUCH_IN_LEFT:
			// In horizontal orientation only the vertical position reaches the grid, with x pinned
			// to 0; the left list itself is not sent the event here.
			if (mOrientation == 0) {
				event = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), ev.getAction(), 0.0f, ev.getY(),
				        ev.getMetaState());
				mBidiListView.dispatchTouchEvent(event);
			}
			break;
		case TOUCH_IN_BIDI:
			mBidiListView.dispatchTouchEvent(event);
			break;
		// NO_TOUCH and NON_EPG_TOUCH fall back to RelativeLayout's normal dispatch.
		default:
			super.dispatchTouchEvent(event);
			break;
		}
	}

	public LeftListView getmLeftListView() {
		return mLeftListView;
	}

	public TopListView getmTopListView() {
		return mTopListView;
	}

	/**
	 * A horizontal scroll container with hidden scrollbars whose one LinearLayout child holds the
	 * bar; addView is redirected into that layout.
	 */
	public static class HTimeBarContainer extends HorizontalScrollView {

		public static HTimeBarContainer getmInstance() {
			return mInstance;
		}

		/**
		 * Points at the most recently constructed container.
		 */
		public static HTimeBarContainer mInstance;
		private LinearLayout linearLayout;

		public HTimeBarContainer(final Context context, final AttributeSet attrs) {
			super(context, attrs);
			mInstance = this;
			this.setHorizontalScrollBarEnabled(false);
			this.setVerticalScrollBarEnabled(false);

			linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
			        FrameLayout.LayoutParams.MATCH_PARENT);
			// super.addView is needed here because this class's addView forwards into
			// linearLayout.
			super.addView(linearLayout, lp);
		}

		@Override
		public void addView(final View child, final ViewGroup.LayoutParams params) {
			linearLayout.addView(child, params);
		}

		public void setTimeBarOffset(final int offset) {
			View barView = linearLayout.findViewById(TIME_BAR_ID);
			int originalWidth = barView.getWidth();
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) barView.getLayoutParams();
			lp.leftMargin = offset;
			// The trailing margin fills the rest of the day so the strip keeps the full length:
			// 1680 - 600 - 4 = 1076 for offset 600 and a 4 px bar. The bar's current measured
			// width is used.
			lp.rightMargin = pixelPerHour * HOURS_NUM - offset - originalWidth;
			linearLayout.requestLayout();
		}

		public int getTimeBarOffset() {
			View barView = linearLayout.findViewById(TIME_BAR_ID);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) barView.getLayoutParams();
			// The offset is read back from the leading margin set by setTimeBarOffset.
			return lp.leftMargin;
		}
	}

	/**
	 * The vertical mirror of HTimeBarContainer, using top and bottom margins and the bar's height.
	 */
	public static class VTimeBarContainer extends ScrollView {

		public static VTimeBarContainer mInstance;
		private LinearLayout linearLayout;

		public VTimeBarContainer(final Context context, final AttributeSet attrs) {
			super(context, attrs);
			mInstance = this;
			this.setHorizontalScrollBarEnabled(false);
			this.setVerticalScrollBarEnabled(false);

			linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
			        FrameLayout.LayoutParams.MATCH_PARENT);
			super.addView(linearLayout, lp);
		}

		public static VTimeBarContainer getmInstance() {
			return mInstance;
		}

		@Override
		public void addView(final View child, final ViewGroup.LayoutParams params) {
			linearLayout.addView(child, params);
		}

		public void setTimeBarOffset(final int offset) {
			View barView = linearLayout.findViewById(TIME_BAR_ID);
			int originalHeight = barView.getHeight();
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) barView.getLayoutParams();
			lp.topMargin = offset;
			// As in the horizontal case, the bottom margin pads the strip to pixelPerHour × 24.
			lp.bottomMargin = pixelPerHour * HOURS_NUM - offset - originalHeight;
			linearLayout.requestLayout();
		}

		public int getTimeBarOffset() {
			View barView = linearLayout.findViewById(TIME_BAR_ID);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) barView.getLayoutParams();
			return lp.topMargin;
		}
	}

	public void setOnBidiListScrollListener(BidiListScrollListener listener) {
		((VBidiListView) this.mBidiListView).setScrollListener(listener);
	}
}
