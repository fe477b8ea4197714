/*
 * Shows adapter items as a horizontal strip of children laid out left to right and shifted by
 * mListTop, which scrollList and forceScrollList set from outside and clamp against mListWidth.
 * Each layout pass recycles children pushed fully off an edge into mCachedItemViews, fills gaps
 * from the adapter, then places children starting at mListTop plus mListTopOffset. A touch moves
 * from resting to click to scroll state, and a click or long press is mapped to an adapter
 * position through mFirstItemPosition. After it is handled, each event is also passed with the
 * recorded down event to the OnScrollListener.
 */
package com.lorvozo.android.widget.epg;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.lorvozo.android.R;

import java.util.LinkedList;

@SuppressWarnings("unused")
public class TopListView extends AdapterView<BaseAdapter> {

	private static final float POSITION_TOLERANCE = 0.4f;
	private static final float VELOCITY_TOLERANCE = 0.5f;
	private static final int PIXELS_PER_SECOND = 1000;
	private static final int INVALID_INDEX = -1;
	private static final int TOUCH_STATE_RESTING = 0;
	private static final int TOUCH_STATE_CLICK = 1;
	private static final int TOUCH_STATE_SCROLL = 2;
	private static final int LAYOUT_MODE_BELOW = 0;
	private static final int LAYOUT_MODE_ABOVE = 1;
	private BaseAdapter mAdapter;

	private OnScrollListener mOnScroll;

	/**
	 * One of the TOUCH_STATE constants: CLICK from the down until the finger leaves the threshold
	 * square, then SCROLL; an up, a cancel or any other action returns it to RESTING.
	 */
	private int mTouchState = TOUCH_STATE_RESTING;
	private Dynamics mDynamics;

	public void setmOnScroll(OnScrollListener mOnScroll) {
		this.mOnScroll = mOnScroll;
	}

	/**
	 * Horizontal offset of the strip's start, in pixels, clamped by the scroll methods before each
	 * layout request.
	 */
	private int mListTop;
	private int mTouchStartY, mTouchStartX;

	/**
	 * Adapter positions of the first and last attached child; child index i shows position
	 * mFirstItemPosition + i.
	 */
	private int mFirstItemPosition;
	private int mLastItemPosition;

	/**
	 * Copy of the latest ACTION_DOWN; its point picks the child reported to the OnScrollListener
	 * for every later event.
	 */
	private MotionEvent mDownEvent;

	/**
	 * Distance from mListTop to the first attached child's left edge; it grows by a child's width
	 * when that child is recycled off the left and shrinks when one is added on the left.
	 */
	private int mListTopOffset;
	private int mListTopStart;
	/**
	 * Detached item views offered back to the adapter as convertView; they are appended at the end
	 * and reused from the front.
	 */
	private final LinkedList<View> mCachedItemViews = new LinkedList<View>();

	/**
	 * Total strip width, supplied from outside; it bounds scrolling, and setDynamics reads it only
	 * at the moment it is called.
	 */
	private int mListWidth;
	private Rect mRect;
	private Runnable mDynamicsRunnable;
	private Runnable mLongPressRunnable;
	private VelocityTracker mVelocityTracker;

	private int touchScrollThreshold;
	private static TopListView mInstance = null;

	public TopListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInstance = this;
		touchScrollThreshold = getResources().getDimensionPixelSize(R.dimen.epg_component_touchscroll_threshold);
	}

	/**
	 * Clears scroll state and detaches every child, so the next layout pass refills from adapter
	 * position 0.
	 */
	private synchronized void reset() {
		initView();
		removeAllViewsInLayout();
		requestLayout();
	}

	private synchronized void initView() {
		mFirstItemPosition = 0;
		mLastItemPosition = 0;
		mListTop = 0;
		mListTopOffset = 0;
		mListTopStart = 0;
		mTouchStartX = 0;
		mTouchStartY = 0;
		mTouchState = TOUCH_STATE_RESTING;

		setDynamics(new SimpleDynamics(0.9f, 0f));
	}

	public void setmListWidth(int listWidth) {
		this.mListWidth = listWidth;
	}

	@Override
	public void setAdapter(BaseAdapter adapter) {
		mAdapter = adapter;
		reset();
	}

	@Override
	public BaseAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setSelection(int position) {
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public View getSelectedView() {
		throw new UnsupportedOperationException("Not supported");
	}

	public void setDynamics(Dynamics dynamics) {
		if (mDynamics != null) {
			// Carries the old position and velocity over so that swapping dynamics mid-motion does
			// not jump.
			dynamics.setState(mDynamics.getPosition(), mDynamics.getVelocity(), AnimationUtils.currentAnimationTimeMillis());
		}
		mDynamics = dynamics;
		mDynamics.setMinPosition(-mListWidth);
		mDynamics.setMaxPosition(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Subtracts this view's left position from x before any hit testing; y is unchanged.
		ev.offsetLocation(-getLeft(), 0);

		// With no children there is nothing to hit, so the event is not consumed and no down is
		// recorded.
		if (getChildCount() == 0) {
			return false;
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// obtain takes a copy, because the framework reuses the event object it passes in.
			mDownEvent = MotionEvent.obtain(ev);
			startTouch(ev);
			break;

		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_STATE_CLICK) {
				startScrollIfNeeded(ev);
			}

			break;

		case MotionEvent.ACTION_UP:
			// An up always ends with zero velocity; this view starts no fling of its own.
			final float velocity = 0;
			if (mTouchState == TOUCH_STATE_CLICK) {
				clickChildAt((int) ev.getX(), (int) ev.getY());
			}
			endTouch(velocity);
			break;

		default:
			endTouch(0f);
			break;
		}

		// The child under the original down point is reported, not the one under the current
		// point, so a drag keeps reporting the same item.
		View view = getChildAt((int) mDownEvent.getX(), (int) mDownEvent.getY());
		if (mOnScroll != null && view != null) {
			mOnScroll.onScroll(view, mDownEvent, ev);
		}

		return super.onTouchEvent(ev);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}

		if (getChildCount() == 0) {
			// If no child has been added then this means we are filling from left
			mLastItemPosition = -1;
			// Setting mLastItemPosition to -1 makes the first added child position 0; filling
			// starts at mListTop with no offset.
			fillListRight(mListTop, 0);
		} else {
			// How far the first child must move from its last laid-out left edge; e.g. a left edge
			// of -40 and a target of -70 give -30, so any child whose right edge is below 30 is
			// now off screen.
			final int offset = mListTop + mListTopOffset - getChildAt(0).getLeft();
			removeNonVisibleViews(offset);
			fillList(offset);
		}

		positionItems();
		invalidate();
	}

	private void startTouch(MotionEvent ev) {
		mTouchStartX = (int) ev.getX();
		mTouchStartY = (int) ev.getY();

		/**
		 * Set touch state to CLICK. If user moves finger it will be changed to SCROLL in startScrollIfNeeded you have to call that method on ACTION_MOVE
		 */
		startLongPressCheck();
		mTouchState = TOUCH_STATE_CLICK;
	}

	private void endTouch(float velocity) {
		removeCallbacks(mLongPressRunnable);
		mTouchState = TOUCH_STATE_RESTING;
	}

	public void scrollList(int scrolledDistance) {
		// The offset is measured from mListTopStart and then clamped: with width 400 and
		// mListWidth 1000, a distance of -700 gives 400 + 700 = 1100 > 1000, so the result becomes
		// -600, and any positive result becomes 0.
		mListTop = mListTopStart + scrolledDistance;
		if (mListTop > 0) {
			mListTop = 0;
		} else if (getWidth() - mListTop > mListWidth) {
			mListTop = getWidth() - mListWidth;
		}
		requestLayout();
	}

	/**
	 * Scrolls the list to the given position, clamped to the list bounds.
	 * 
	 * @param listTop
	 *            - new scroll position of the list
	 */
	public void forceScrollList(int listTop) {
		// this is to check that there is something to scroll
		if (mListWidth > getWidth()) {
			// Unlike scrollList, this takes an absolute offset and does nothing when the strip is
			// no wider than the view.
			mListTop = listTop;
			if (mListTop > 0) {
				mListTop = 0;
			} else if (getWidth() - mListTop > mListWidth) {
				mListTop = getWidth() - mListWidth;
			}
			requestLayout();
		}
	}

	private void startLongPressCheck() {
		if (mLongPressRunnable == null) {
			// Created once and reposted on each down; it fires after the system long-press
			// timeout, only while the touch is still in click state, and uses the down
			// coordinates.
			mLongPressRunnable = new Runnable() {

				@Override
				public void run() {
					if (mTouchState == TOUCH_STATE_CLICK) {
						final int index = getContainingChildIndex(mTouchStartX, mTouchStartY);
						if (index != INVALID_INDEX) {
							longClickChild(index);
						}
					}
				}
			};
		}
		postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
	}

	private boolean startScrollIfNeeded(MotionEvent ev) {
		final int xPos = (int) ev.getX();
		final int yPos = (int) ev.getY();

		// Leaving the square of side 2 * touchScrollThreshold around the down point turns the
		// touch into a scroll; e.g. with threshold 10 and a down at (100, 50), x outside 90..110
		// or y outside 40..60 does so.
		if (xPos < mTouchStartX - touchScrollThreshold || xPos > mTouchStartX + touchScrollThreshold || yPos < mTouchStartY - touchScrollThreshold
				|| yPos > mTouchStartY + touchScrollThreshold) {
			removeCallbacks(mLongPressRunnable);
			mTouchState = TOUCH_STATE_SCROLL;

			return true;
		}

		return false;
	}

	/**
	 * Returns the first child whose hit rectangle holds the point, or INVALID_INDEX; mRect is
	 * reused across calls.
	 */
	private int getContainingChildIndex(int x, int y) {
		if (mRect == null) {
			mRect = new Rect();
		}

		for (int index = 0; index < getChildCount(); index++) {
			getChildAt(index).getHitRect(mRect);

			if (mRect.contains(x, y)) {
				return index;
			}
		}

		return INVALID_INDEX;
	}

	private void clickChildAt(int x, int y) {
		final int index = getContainingChildIndex(x, y);

		if (index != INVALID_INDEX) {
			final View itemView = getChildAt(index);
			final int position = mFirstItemPosition + index;
			final long id = mAdapter.getItemId(position);

			performItemClick(itemView, position, id);
		}
	}

	private View getChildAt(int x, int y) {
		final int index = getContainingChildIndex(x, y);

		if (index != INVALID_INDEX) {
			return getChildAt(index);
		}

		return null;
	}

	private void longClickChild(final int index) {
		final View itemView = getChildAt(index);
		final int position = mFirstItemPosition + index;
		final long id = mAdapter.getItemId(position);
		final OnItemLongClickListener listener = getOnItemLongClickListener();

		if (listener != null) {
			listener.onItemLongClick(this, itemView, position, id);
		}
	}

	/**
	 * Recycles children pushed fully off the left or right by offset, always leaving at least one
	 * attached so that fillList has an edge to grow from.
	 */
	private void removeNonVisibleViews(int offset) {
		int childCount = getChildCount();

		// Left-side removal is skipped while the last adapter item is attached.
		if (mLastItemPosition != mAdapter.getCount() - 1 && childCount > 1) {
			View firstChild = getChildAt(0);

			while (firstChild != null && firstChild.getRight() + offset < 0) {
				removeViewInLayout(firstChild);
				childCount--;
				mCachedItemViews.addLast(firstChild);
				mFirstItemPosition++;
				// The removed width moves into mListTopOffset so the next child keeps its place on
				// screen.
				mListTopOffset += firstChild.getMeasuredWidth();

				if (childCount > 1) {
					firstChild = getChildAt(0);
				} else {
					firstChild = null;
				}
			}
		}

		// Right-side removal is skipped while position 0 is attached, and it changes only
		// mLastItemPosition, not the offset.
		if (mFirstItemPosition != 0 && childCount > 1) {
			View lastChild = getChildAt(childCount - 1);

			while (lastChild != null && lastChild.getLeft() + offset > getWidth()) {
				removeViewInLayout(lastChild);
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

	private void fillList(int offset) {
		// Both edges are the pre-move coordinates, so offset shifts them to where the children
		// will be placed.
		final int rightEdge = getChildAt(getChildCount() - 1).getRight();
		fillListRight(rightEdge, offset);

		final int leftEdge = getChildAt(0).getLeft();
		fillListLeft(leftEdge, offset);
	}

	private void fillListRight(int rightEdge, int offset) {

		// Appends items until the shifted right edge reaches the view width or the adapter runs
		// out; e.g. width 400, edge 250, offset 0 and 100-wide items add two, ending at 450.
		while (rightEdge + offset < getWidth() && mLastItemPosition < mAdapter.getCount() - 1) {
			mLastItemPosition++;
			final View newRightchild = mAdapter.getView(mLastItemPosition, getCachedView(), this);
			addAndMeasureChild(newRightchild, LAYOUT_MODE_BELOW);
			rightEdge += newRightchild.getMeasuredWidth();
		}

	}

	private void fillListLeft(int leftEdge, int offset) {

		// Prepends items until the shifted left edge is at or left of 0 or position 0 is reached,
		// lowering mListTopOffset so that positionItems starts further left.
		while (leftEdge + offset > 0 && mFirstItemPosition > 0) {
			mFirstItemPosition--;
			final View newLeftChild = mAdapter.getView(mFirstItemPosition, getCachedView(), this);
			addAndMeasureChild(newLeftChild, LAYOUT_MODE_ABOVE);
			final int childWidth = newLeftChild.getMeasuredWidth();
			leftEdge -= childWidth;
			mListTopOffset -= childWidth;
		}
	}

	private void addAndMeasureChild(final View child, int layoutMode) {

		ViewGroup.LayoutParams params = child.getLayoutParams();

		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		final int index = layoutMode == LAYOUT_MODE_ABOVE ? 0 : -1;

		addViewInLayout(child, index, params, true);
		// A fixed layout width is used exactly; otherwise the child picks its own width, and its
		// height is always forced to this view's height.
		final int widthSpec = params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));

	}

	private void positionItems() {
		// Despite its name, this is an x coordinate: each child is placed at y 0 with its measured
		// size, and the next child starts at its right edge.
		int top = mListTop + mListTopOffset;

		final int count = getChildCount();

		for (int index = 0; index < count; index++) {
			final View child = getChildAt(index);
			final int width = child.getMeasuredWidth();
			final int height = child.getMeasuredHeight();

			child.layout(top, 0, top + width, height);
			top += width;
		}
	}

	/**
	 * Returning null lets the adapter inflate a new view.
	 */
	private View getCachedView() {
		if (mCachedItemViews.size() != 0) {
			return mCachedItemViews.removeFirst();
		} else {
			return null;
		}
	}

	public int getmListTop() {
		return mListTop;
	}

	public int getmTouchState() {
		return mTouchState;
	}

	public void setmTouchState(int mTouchState) {
		this.mTouchState = mTouchState;
	}

	public int getmTouchStartX() {
		return mTouchStartX;
	}

	public void setmTouchStartX(int mTouchStartX) {
		this.mTouchStartX = mTouchStartX;
	}

	public int getmTouchStartY() {
		return mTouchStartY;
	}

	public void setmTouchStartY(int mTouchStartY) {
		this.mTouchStartY = mTouchStartY;
	}

	public int getmListTopOffset() {
		return mListTopOffset;
	}

	public static TopListView getmInstance() {
		return mInstance;
	}

	/**
	 * Each step adds the distance to the limit times the snap factor to the velocity, moves the
	 * position by velocity * dt / 1000, then applies friction; e.g. velocity 1000, dt 16 and
	 * friction 0.9 move 16 pixels and leave 900, and the snap factor of 0 used here gives the
	 * limit no pull.
	 */
	class SimpleDynamics extends Dynamics {
		private float mFrictionFactor;
		private float mSnapToFactor;

		public SimpleDynamics(float frictionFactor, float snapToFactor) {
			mFrictionFactor = frictionFactor;
			mSnapToFactor = snapToFactor;
		}

		@Override
		protected void onUpdate(int dt) {
			final float distanceToMinLimit = getDistanceToLimit();
			mVelocity += distanceToMinLimit * mSnapToFactor;
			mPosition += mVelocity * dt / 1000;
			mVelocity *= mFrictionFactor;
		}
	}
}
