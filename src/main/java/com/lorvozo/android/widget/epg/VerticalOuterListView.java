/*
 * Lays out channel rows from a BaseAdapter in a vertical stack, attaching only rows that overlap
 * the view and recycling the rest. A touch records its start point, a move past
 * touchScrollThreshold turns it into a scroll, and on release the Y velocity goes to a Dynamics
 * object whose runnable keeps calling scrollList until it rests. scrollList only clamps mListTop,
 * tells the LeftListView instance and requests layout. onLayout then drops rows that left the
 * view, adds rows that entered it and places every child from mListTop plus mListTopOffset.
 */
package com.lorvozo.android.widget.epg;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.lorvozo.android.R;

import java.util.LinkedList;

/**
 * Vertical twin of {@link HorizontalOuterListView}: the rows of the guide (one per channel),
 * scrolled vertically by touch and fling, with the {@link LeftListView} kept in step.
 */
public class VerticalOuterListView extends AdapterView<BaseAdapter> {

	/**
	 * Touch states: RESTING between gestures, CLICK after a down on a list that has rows, SCROLL
	 * once a move passes touchScrollThreshold.
	 */
	private static final int TOUCH_STATE_RESTING = 0;
	private static final int TOUCH_STATE_CLICK = 1;
	private static final int TOUCH_STATE_SCROLL = 2;

	/**
	 * LAYOUT_MODE_ABOVE inserts a row at child index 0, LAYOUT_MODE_BELOW appends it after the
	 * last child.
	 */
	private static final int LAYOUT_MODE_BELOW = 0;
	private static final int LAYOUT_MODE_ABOVE = 1;
	private static final int PIXELS_PER_SECOND = 1000;
	private static final float POSITION_TOLERANCE = 0.4f;
	private static final float VELOCITY_TOLERANCE = 0.5f;

	private BaseAdapter mAdapter;
	private Dynamics mDynamics;
	private Runnable mDynamicsRunnable;

	private int mTouchState = TOUCH_STATE_RESTING;
	private int mTouchStartX;
	private int mTouchStartY;
	/**
	 * The value of mListTop when a gesture or fling step began; scroll distances are added to
	 * this, not to the current mListTop.
	 */
	private int mListTopStart;
	/**
	 * Distance from the list top to the first attached row, so that row is drawn at mListTop +
	 * mListTopOffset.
	 */
	private int mListTopOffset;
	private VelocityTracker mVelocityTracker;
	private int touchScrollThreshold;
	private int mFirstItemPosition;
	private int mLastItemPosition;
	/**
	 * Vertical position of the list's top edge in view coordinates, held between getHeight() -
	 * mListHeight and 0 by scrollList.
	 */
	private int mListTop;
	/** Height of the channel list */
	private int mListHeight;

	/**
	 * Rows removed by scrolling, handed back to the adapter as convertView, oldest first.
	 */
	private final LinkedList<View> mCachedItemViews = new LinkedList<View>();

	public VerticalOuterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.touchScrollThreshold = getResources().getDimensionPixelSize(R.dimen.epg_component_touchscroll_threshold);
	}

	private synchronized void reset() {
		mFirstItemPosition = 0;
		mLastItemPosition = 0;
		mListTop = 0;
		mListTopOffset = 0;
		mListTopStart = 0;
		mTouchStartX = 0;
		mTouchStartY = 0;
		mTouchState = TOUCH_STATE_RESTING;
		// Friction 0.9 per update and no snap; setVDynamics carries over the old position and
		// velocity if dynamics already existed.
		setVDynamics(new SimpleDynamics(0.9f, 0.0f));
		removeAllViewsInLayout();
		requestLayout();
	}

	public void setmListHeight(int mListHeight) {
		this.mListHeight = mListHeight;
	}

	@Override
	public void setAdapter(BaseAdapter adapter) {
		this.mAdapter = adapter;
		this.mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// Keeps mListTop; onLayout rebuilds the rows at the current scroll.
				removeAllViewsInLayout();
				requestLayout();
			}
		});
		reset();
	}

	@Override
	public BaseAdapter getAdapter() {
		return this.mAdapter;
	}

	@Override
	public void setSelection(int position) {
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public View getSelectedView() {
		throw new UnsupportedOperationException("Not supported");
	}

	class SimpleDynamics extends Dynamics {
		private float mFrictionFactor;
		private float mSnapToFactor;

		public SimpleDynamics(float frictionFactor, float snapToFactor) {
			mFrictionFactor = frictionFactor;
			mSnapToFactor = snapToFactor;
		}

		@Override
		protected void onUpdate(int dt) {
			// For example, velocity 1000 with dt 16 moves the position by 16, then friction leaves
			// velocity 900; with a snap factor of 0 this first line adds nothing.
			mVelocity += getDistanceToLimit() * mSnapToFactor;
			mPosition += mVelocity * dt / 1000;
			mVelocity *= mFrictionFactor;
		}
	}

	/**
	 * Named apart from setDynamics, which HBidiListView keeps for its horizontal physics.
	 */
	public void setVDynamics(Dynamics dynamics) {
		if (mDynamics != null) {
			// Copies the running state into the new dynamics, so swapping it during a fling leaves
			// the list where it is.
			dynamics.setState(mDynamics.getPosition(), mDynamics.getVelocity(), AnimationUtils.currentAnimationTimeMillis());
		}
		mDynamics = dynamics;
		mDynamics.setMinPosition(-mListHeight);
		mDynamics.setMaxPosition(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean isScrolling = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true takes the rest of the gesture away from the rows once the finger has
			// moved far enough.
			isScrolling = startScrollIfNeeded(ev);
			break;
		default:
			// An up or cancel seen here ends the touch with zero velocity, which still posts the
			// dynamics runnable.
			endTouch(0);
			break;
		}
		return isScrolling;
	}

	private void startTouch(MotionEvent event) {
		// A new touch stops any fling that is still running.
		removeCallbacks(mDynamicsRunnable);
		mTouchStartX = (int) event.getX();
		mTouchStartY = (int) event.getY();
		View firstChild = getChildAt(0);
		if (firstChild != null) {
			// After a layout this equals mListTop, since positionItems placed the first row at
			// mListTop + mListTopOffset.
			mListTopStart = firstChild.getTop() - mListTopOffset;
			mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(event);
			mTouchState = TOUCH_STATE_CLICK;
		}
	}

	private void endTouch(float velocity) {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}

		if (mDynamicsRunnable == null) {
			mDynamicsRunnable = new Runnable() {
				@Override
				public void run() {
					if (mDynamics != null) {
						mDynamics.update(AnimationUtils.currentAnimationTimeMillis());
						mListTopStart = mListTop;
						// Rebasing mListTopStart on mListTop makes scrollList set mListTop to the
						// dynamics position, clamped, when the list is taller than the view; for
						// example, position -340 gives mListTop -340.
						scrollList((int) mDynamics.getPosition() - mListTopStart);
						if (!mDynamics.isAtRest(VELOCITY_TOLERANCE, POSITION_TOLERANCE)) {
							// Posts itself again every 16 ms until both velocity and distance fall
							// within the tolerances.
							postDelayed(this, 16);
						}
					}
				}
			};
		}
		if (mDynamics != null) {
			mDynamics.setState(mListTop, velocity, AnimationUtils.currentAnimationTimeMillis());
			post(mDynamicsRunnable);
		}
		mTouchState = TOUCH_STATE_RESTING;
	}

	public void scrollList(int scrolledDistance) {
		// When the list fits in the view, touches never move it.
		if (mListHeight > getHeight()) {
			// For example, with a view height of 500 and a list of 1200, mListTop stays within
			// -700..0, so a raw -800 becomes -700.
			mListTop = mListTopStart + scrolledDistance;
			if (mListTop > 0) {
				mListTop = 0;
			} else if (getHeight() - mListTop > mListHeight) {
				mListTop = getHeight() - mListHeight;
			}
			if (LeftListView.getmInstance() != null) {
				// The left list is given the sum before clamping.
				LeftListView.getmInstance().forceScrollList(mListTopStart + scrolledDistance);
			}
			requestLayout();
		}
	}

	private boolean startScrollIfNeeded(MotionEvent ev) {
		int xPos = (int) ev.getX();
		int yPos = (int) ev.getY();
		// The move must leave a square reaching touchScrollThreshold each way from the start
		// point; horizontal motion alone also counts.
		if (xPos < mTouchStartX - touchScrollThreshold || xPos > mTouchStartX + touchScrollThreshold
				|| yPos < mTouchStartY - touchScrollThreshold || yPos > mTouchStartY + touchScrollThreshold) {
			mTouchState = TOUCH_STATE_SCROLL;
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		if (getChildCount() != 0) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(event);
				break;
			case MotionEvent.ACTION_MOVE:
				if (mTouchState == TOUCH_STATE_CLICK) {
					startScrollIfNeeded(event);
				}
				if (mTouchState == TOUCH_STATE_SCROLL) {
					mVelocityTracker.addMovement(event);
					// The distance is measured from the down point and added to mListTopStart, so
					// successive moves do not accumulate.
					scrollList((int) event.getY() - mTouchStartY);
				}
				break;
			case MotionEvent.ACTION_UP:
				// A tap is left to the subclass, which passes it to the inner list under it.
				float vel = 0;
				if (mTouchState == TOUCH_STATE_SCROLL) {
					mVelocityTracker.addMovement(event);
					mVelocityTracker.computeCurrentVelocity(PIXELS_PER_SECOND);
					vel = mVelocityTracker.getYVelocity();
				}
				endTouch(vel);
				break;
			default:
				endTouch(0);
				break;
			}
			handled = super.onTouchEvent(event);
		}
		return handled;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (mAdapter != null) {
			if (getChildCount() == 0) {
				mLastItemPosition = -1;
				fillEmptyList(mListTop);
			} else {
				// How far the existing rows must move to reach the current mListTop; for example,
				// a first row at -50, an offset of 200 and mListTop -280 give -30.
				int linearScroll = mListTop + mListTopOffset - this.getChildAt(0).getTop();
				removeNonVisibleViews(linearScroll);
				fillList(linearScroll);
			}
			positionItems();
			invalidate();
		}
	}

	/**
	 * Walks positions from 0 and adds a row only once its bottom edge passes 0; each row is taken
	 * to be EpgComponent.pixelPerChannel high.
	 */
	private void fillEmptyList(int edge) {
		// For example, with pixelPerChannel 100 and mListTop -250, rows 0 and 1 end at or above 0
		// and are skipped, each raising the offset, so row 2 is the first row attached, with
		// offset 200, and is placed from -50 to 50.
		while (edge < getHeight() && mLastItemPosition < mAdapter.getCount() - 1) {
			mLastItemPosition = mLastItemPosition + 1;
			if (getChildCount() == 0) {
				mFirstItemPosition = mLastItemPosition;
				mListTopOffset = edge - mListTop;
			}
			edge += EpgComponent.pixelPerChannel;
			if (edge > 0) {
				addAndMeasureChild(mAdapter.getView(mLastItemPosition, getCachedView(), this), LAYOUT_MODE_BELOW);
			}
		}
	}

	private void removeNonVisibleViews(int linearScroll) {
		int childCount = this.getChildCount();

		// Top rows are removed only while the last adapter row is not attached, and the loop
		// always leaves at least one row.
		if (mLastItemPosition != mAdapter.getCount() - 1 && childCount > 1) {
			View firstChild = getChildAt(0);
			while (firstChild != null && firstChild.getBottom() + linearScroll < 0) {
				this.removeViewInLayout(firstChild);
				childCount--;
				mCachedItemViews.addLast(firstChild);
				mFirstItemPosition++;
				// Growing the offset by the removed height keeps the remaining rows at the same
				// screen position.
				mListTopOffset += firstChild.getMeasuredHeight();
				if (childCount > 1) {
					firstChild = getChildAt(0);
				} else {
					firstChild = null;
				}
			}
		}

		// Bottom rows are removed only while row 0 is not the first attached row.
		if (mFirstItemPosition != 0 && childCount > 1) {
			View lastChild = getChildAt(childCount - 1);
			while (lastChild != null && lastChild.getTop() + linearScroll > getHeight()) {
				this.removeViewInLayout(lastChild);
				childCount--;
				mCachedItemViews.addLast(lastChild);
				mLastItemPosition--;
				if (childCount > 1) {
					lastChild = getChildAt(childCount - 1);
				} else {
					lastChild = null;
				}
			}
		}
	}

	private void fillList(int linearScroll) {
		int edge = getChildAt(getChildCount() - 1).getBottom();
		// Fills downward against predicted positions, that is, current edges plus linearScroll.
		while (edge + linearScroll < getHeight() && mLastItemPosition < mAdapter.getCount() - 1) {
			mLastItemPosition = mLastItemPosition + 1;
			View newBottomChild = mAdapter.getView(mLastItemPosition, getCachedView(), this);
			addAndMeasureChild(newBottomChild, LAYOUT_MODE_BELOW);
			edge += newBottomChild.getMeasuredHeight();
		}
		edge = getChildAt(0).getTop();
		while (edge + linearScroll > 0 && mFirstItemPosition > 0) {
			mFirstItemPosition = mFirstItemPosition - 1;
			View newTopChild = mAdapter.getView(mFirstItemPosition, getCachedView(), this);
			addAndMeasureChild(newTopChild, LAYOUT_MODE_ABOVE);
			int childHeight = newTopChild.getMeasuredHeight();
			edge -= childHeight;
			// Shrinking the offset for each row added above keeps mListTop + mListTopOffset at the
			// new first row.
			mListTopOffset -= childHeight;
		}
	}

	/**
	 * Rows are measured exactly at their params' pixel height and at the full view width.
	 */
	private void addAndMeasureChild(final View child, int layoutMode) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		final int index = (layoutMode == LAYOUT_MODE_ABOVE ? 0 : -1);
		addViewInLayout(child, index, params, true);
		child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
	}

	private void positionItems() {
		// Stacks the rows top to bottom with no gaps, each at its measured height and width.
		int top = mListTop + mListTopOffset;
		for (int index = 0; index < getChildCount(); index++) {
			View child = getChildAt(index);
			int height = child.getMeasuredHeight();
			child.layout(0, top, child.getMeasuredWidth(), top + height);
			top += height;
		}
	}

	private View getCachedView() {
		if (mCachedItemViews.size() == 0) {
			return null;
		}
		return mCachedItemViews.removeFirst();
	}
}
