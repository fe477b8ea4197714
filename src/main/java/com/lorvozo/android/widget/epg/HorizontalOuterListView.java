package com.lorvozo.android.widget.epg;

import android.content.Context;
import android.database.DataSetObserver;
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

/**
 * Subclass of ViewGroup intended to be used in the EPG component.
 * <p>
 * This list has been created for the specific needs of the Epg component, it implements touch scrolling and reusing
 * views
 */
public class HorizontalOuterListView extends AdapterView<BaseAdapter> {

	/** Identifies the ViewGroup as in 'resting' mode where no user has touched it */
	private static final int TOUCH_STATE_RESTING = 0;
	/** Identifies the ViewGroup as in 'click' mode where the user has tapped down but not moved outside the threshold */
	private static final int TOUCH_STATE_CLICK = 1;
	/** Identifies the ViewGroup as in 'move' mode where the user has tapped down and is currently scrolling the list */
	private static final int TOUCH_STATE_SCROLL = 2;

	private static final int LAYOUT_MODE_BELOW = 0;
	private static final int LAYOUT_MODE_ABOVE = 1;
	private static final int PIXELS_PER_SECOND = 1000;
	private static final float POSITION_TOLERANCE = 0.4f;
    private static final float VELOCITY_TOLERANCE = 0.5f;
	private static final int INVALID_INDEX = -1;

    private static HorizontalOuterListView mInstance;
	private BaseAdapter mAdapter;
	private Dynamics mDynamics;

	private Runnable mDynamicsRunnable;
	
	/** Caches the state of the 'touch down' gesture so that a click can be determined or a 'long press'. */
	private int mTouchState = TOUCH_STATE_RESTING;
	/** Where user has tapped down */
	private int mTouchStartX;
	private int mTouchStartY;
	/** Where the list was located when user tapped down */
	private int mListTopStart;
	private int mListTopOffset;
	/** Tracker of the velocity when a scroll finger move has happened */
	private VelocityTracker mVelocityTracker;
	/** Task which will be posted to check if a 'touch down' has become a 'long press' */
	private Runnable mLongPressRunnable;
	/** Dimension value for how far the user can move their finger before a tap becomes a scroll  */
	private int touchScrollThreshold;
	/** Position of the first child view in the adapter data */
	private int mFirstItemPosition;
	/** Position of the last child view in the adapter data */
	private int mLastItemPosition;
	/** Position of the top of the list, taking into consideration any scrolling */
	private int mListTop;
	/** Width of the channel list*/
    private int mListWidth;

	/** Used for temporary calculations */
	private Rect mRect;

	/** List of previous children that can be reused by the adapter @see {@link HorizontalOuterListView#getCachedView} */
	private final LinkedList<View> mCachedItemViews = new LinkedList<View>();

    public static HorizontalOuterListView getmInstance() { return mInstance; }

	public HorizontalOuterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.touchScrollThreshold = getResources().getDimensionPixelSize(R.dimen.epg_component_touchscroll_threshold);
        // Only the most recently constructed instance is reachable through getmInstance.
        mInstance = this;
	}

	/**
	 * Reset the view in the new state after the underlying data has changed
	 * <p>
	 * Called when the change in the underlying data affects the current state of the view.  All views will be
	 * removed (not recycled) as they may have changed in scope, and the list should be laid out in the default way
	 */
	private synchronized void reset() {
		initView();
		// Children are dropped rather than cached, since their data may no longer match.
		removeAllViewsInLayout();
		requestLayout();
	}

	/**
	 * Initialise mutable view state to starting values
	 */
	private synchronized void initView() {
		mFirstItemPosition = 0;
		mLastItemPosition = 0;
		mListTop = 0;
		mListTopOffset = 0;
		mListTopStart = 0;
		mTouchStartX = 0;
		mTouchStartY = 0;
		mTouchState = TOUCH_STATE_RESTING;
		setVDynamics(new SimpleDynamics(0.9f, 0.0f));
	}

    public void setmListWidth(int mListWidth) {
        this.mListWidth = mListWidth;
    }

	/**
	 * Sets the adapter and immediately reset the list to use this adapter
	 */
	@Override
	public void setAdapter(BaseAdapter adapter) {
		this.mAdapter = adapter;
		this.mAdapter.registerDataSetObserver(new HorizontalOuterDataSetObserver());
		reset();
	}

	/**
	 * Called when adapter data has changed in some way.
	 * <p>
	 * Removes all child views and requests a new layout
	 */
	private class HorizontalOuterDataSetObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			super.onChanged();
			// Unlike reset(), this keeps mListTop. onLayout then rebuilds the children from
			// position 0 at the current scroll.
			HorizontalOuterListView.this.removeAllViewsInLayout();
			HorizontalOuterListView.this.requestLayout();
		}
	}

	@Override
	public BaseAdapter getAdapter() {
		return this.mAdapter;
	}

	@Override
	public void setSelection(int position) {
		// method not implemented here
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public View getSelectedView() {
		// method not implemented here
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
			mVelocity += getDistanceToLimit() * mSnapToFactor;
			// Velocity is in pixels per second and dt in milliseconds. A velocity of 1000 over 16
			// ms moves 16 px. Friction 0.9 keeps 90% of the velocity on each update.
			mPosition += mVelocity * dt / 1000;
			mVelocity *= mFrictionFactor;
		}
	}

	public void setVDynamics(Dynamics dynamics) {
		if (mDynamics != null) {
			// Carries the position and velocity over, so swapping dynamics mid-fling does not make
			// the list jump.
			dynamics.setState(
					mDynamics.getPosition(),
					mDynamics.getVelocity(),
					AnimationUtils.currentAnimationTimeMillis());
		}
		mDynamics = dynamics;
		// The limits are read from mListWidth when this runs. A later setmListWidth leaves them
		// unchanged until dynamics are set again, for example through reset().
		mDynamics.setMinPosition(-mListWidth);
		mDynamics.setMaxPosition(0);
	}

	/**
	 * Intercept a 'touch scroll' motion event to enable scrolling to user
	 * <p>
	 * If user taps down we must record this location - if user moves outside the touch threshold we take over the
	 * touch event in {@link View#onTouchEvent} and prevent the children from handling it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean isScrolling = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// user has tapped down, record info for this event
			startTouch(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			// user has moved finger, check if we should start scrolling with this movement (has the user moved outside the touch threshold)
			isScrolling = startScrollIfNeeded(ev);
			break;
		case MotionEvent.ACTION_UP:
		default:
			// user has released so reset touch state
			endTouch(0);
			break;
		}
		// Returning true after the threshold is crossed takes the gesture away from the children.
		return isScrolling;
	}

	private void startTouch(MotionEvent event) {
		// A new touch stops any running fling so the finger takes over at once.
		removeCallbacks(mDynamicsRunnable);
		mTouchStartX = (int) event.getX();
		mTouchStartY = (int) event.getY();
		View firstChild = getChildAt(0);
		if (firstChild != null) {
            // positionItems puts the first child at mListTop + mListTopOffset, so this recovers
            // the list position at touch down. A left of -30 with offset 200 gives -230.
            mListTopStart = firstChild.getLeft() - mListTopOffset;
            startLongPressCheck();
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
		removeCallbacks(mLongPressRunnable);

		if (mDynamicsRunnable == null) {
			mDynamicsRunnable = new Runnable() {
				@Override
				public void run() {
					if (mDynamics != null) {
						mDynamics.update(AnimationUtils.currentAnimationTimeMillis());
						mListTopStart = mListTop;
						// Using the current mListTop as the base makes scrollList set mListTop to
						// the dynamics position, for example -400 against -380 scrolls by -20.
						scrollList((int) mDynamics.getPosition() - mListTopStart);
						if (!mDynamics.isAtRest(VELOCITY_TOLERANCE, POSITION_TOLERANCE)) {
							// Reposts about every 16 ms, one frame at 60 fps, until velocity and
							// position are within tolerance.
							postDelayed(this, 16);
						}
					}
				}
			};
		}
		if (mDynamics != null) {
			// The fling starts from the current list position with the x velocity in pixels per
			// second, or 0 for a tap.
			mDynamics.setState(mListTop, velocity, AnimationUtils.currentAnimationTimeMillis());
			post(mDynamicsRunnable);
		}
		mTouchState = TOUCH_STATE_RESTING;
	}

	public void scrollList(int scrolledDistance) {
		// When the list fits in the view, touches never move it.
		if (mListWidth > getWidth()) {
			// list is wider than the view, so it can be scrolled
			mListTop = mListTopStart + scrolledDistance;
			// Clamps mListTop to [getWidth() - mListWidth, 0]. With a 1000 px view and a 3000 px
			// list the range is [-2000, 0].
			if (mListTop > 0) {
				// scrolling too far, readjust so that list starts at 0
				mListTop = 0;
			} else if (getWidth() - mListTop > mListWidth) {
				// scrolling too far, readjust so that the last item is along right edge
				mListTop = getWidth() - mListWidth;
			}
            if (TopListView.getmInstance() != null) {
                // The companion list receives the raw offset from before clamping.
                TopListView.getmInstance().forceScrollList(mListTopStart + scrolledDistance);
            }

            requestLayout();
		}
	}

	private void startLongPressCheck() {
		if (mLongPressRunnable == null) {
			mLongPressRunnable = new Runnable() {

				@Override
				public void run() {
					// Fires only if the touch is still a click when the timeout ends. Crossing the
					// threshold or lifting the finger removes this callback.
					if (mTouchState == TOUCH_STATE_CLICK) {
						int childIndex = getContainingChildIndex(mTouchStartX, mTouchStartY);
						if (childIndex != INVALID_INDEX) {
							longClickChild(childIndex);
						}
					}
				}
			};
		}
		postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
	}

	private boolean startScrollIfNeeded(MotionEvent ev) {
		int xPos = (int) ev.getX();
		int yPos = (int) ev.getY();
		boolean startScroll = false;

		// The tap area is a square reaching touchScrollThreshold pixels each way from the down
		// point, edges included.
		boolean insideXTouchThreshold = xPos >= (mTouchStartX - this.touchScrollThreshold) && xPos <= (mTouchStartX + this.touchScrollThreshold);
		boolean insideYTouchThreshold = yPos >= (mTouchStartY - this.touchScrollThreshold) && yPos <= (mTouchStartY + this.touchScrollThreshold);
		if (!insideXTouchThreshold || !insideYTouchThreshold) {
			// user has touched outside the threshold, start scrolling
			removeCallbacks(mLongPressRunnable);
			mTouchState = TOUCH_STATE_SCROLL;
			startScroll = true;
		}
		return startScroll;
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
					// check whether the movement should turn the tap into a scroll
					startScrollIfNeeded(event);
				}
				if (mTouchState == TOUCH_STATE_SCROLL) {
					mVelocityTracker.addMovement(event);
					// The distance is measured from the down point and added to mListTopStart, not
					// accumulated per move event.
					scrollList((int) event.getX() - mTouchStartX);
				}
				break;
			case MotionEvent.ACTION_UP:
                float vel = 0;
				if (mTouchState == TOUCH_STATE_CLICK) {
					clickChildAt((int) event.getX(), (int) event.getY());
				} else if (mTouchState == TOUCH_STATE_SCROLL) {
                    mVelocityTracker.addMovement(event);
                    mVelocityTracker.computeCurrentVelocity(PIXELS_PER_SECOND);
					vel = mVelocityTracker.getXVelocity();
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

	private int getContainingChildIndex(int x, int y) {
		if (mRect == null) {
			mRect = new Rect();
		}
		int index;
		for (index = 0; index < getChildCount(); index++) {
			getChildAt(index).getHitRect(mRect);
			if (mRect.contains(x, y)) {
				return index;
			}
		}
		return INVALID_INDEX;
	}

	private void clickChildAt(int x, int y) {
		int index = getContainingChildIndex(x, y);
		if (index != INVALID_INDEX) {
			View itemView = getChildAt(index);
			// Children map to consecutive adapter positions starting at mFirstItemPosition.
			int position = this.mFirstItemPosition + index;
			long id = mAdapter.getItemId(position);
			performItemClick(itemView, position, id);
		}
	}

	private void longClickChild(int index) {
		View itemView = getChildAt(index);
		int position = this.mFirstItemPosition + index;
		long id = mAdapter.getItemId(position);
		OnItemLongClickListener listener = getOnItemLongClickListener();
		if (listener != null) {
			listener.onItemLongClick(this, itemView, position, id);
		}
	}

	/**
	 * Called when we know the view dimensions when we can draw the ViewGroup
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (mAdapter != null) {
			if (getChildCount() == 0) {
				// -1 makes the first increment in fillEmptyList land on position 0.
				mLastItemPosition = -1;
				fillEmptyList(mListTop);
			} else {
                // The gap between where the first child should sit (mListTop + mListTopOffset) and
                // where it sits now. Adding it to a child's edge gives that edge's new position.
                // With mListTop -250, offset 200 and the first child's left at 0, linearScroll is
                // -50, so a child whose right edge is at 40 ends at -10 and is removed.
                int linearScroll = mListTop + mListTopOffset - this.getChildAt(0).getLeft();
				// remove non-visible views from left or right
                removeNonVisibleViews(linearScroll);
				// fill child view group until it is full
                fillList(linearScroll);
			}
            // move views to their correct place
            positionItems();
			invalidate();
		}
	}

	/**
	 * Walks positions from 0 and adds a view only once its right edge passes 0. Until then
	 * mFirstItemPosition and mListTopOffset follow the current position. With mListTop -250 and
	 * 100 px per channel, positions 0 and 1 are skipped, position 2 is added with offset 200, and
	 * it is laid out at -50..50. The offset matches positionItems only when each item measures
	 * EpgComponent.pixelPerChannel wide.
	 */
	private void fillEmptyList(int edge) {
		while (edge < getWidth() && mLastItemPosition < mAdapter.getCount() - 1) {
			mLastItemPosition = mLastItemPosition + 1;
			if (getChildCount() == 0) {
				mFirstItemPosition = mLastItemPosition;
				mListTopOffset = edge - mListTop;
			}
            edge += EpgComponent.pixelPerChannel;
			if (edge > 0) {
				View newLeftChild = mAdapter.getView(mLastItemPosition, getCachedView(), this);
				// 0 is LAYOUT_MODE_BELOW, so the child is appended on the right.
				addAndMeasureChild(newLeftChild, 0);
			}
		}
	}

	private void removeNonVisibleViews(int linearScroll) {
		int childCount = this.getChildCount();

		// remove non-visible items at left edge of list
		// - check we have more than one item in the ViewGroup
		// - check we are not displaying the last element of the adapter data already
		if (mLastItemPosition != mAdapter.getCount() - 1 && childCount > 1) {
			View firstChild = getChildAt(0);
			while (firstChild != null && firstChild.getRight() + linearScroll < 0) {
				// child is off screen - remove view and if we have more then repeat
				this.removeViewInLayout(firstChild);
				childCount--;
				mCachedItemViews.addLast(firstChild);
                mFirstItemPosition++;
                // Growing the offset by the removed width keeps the remaining children at the same
                // screen position, since positionItems starts at mListTop + mListTopOffset.
                mListTopOffset += firstChild.getMeasuredWidth();
                if (childCount > 1) {
					firstChild = getChildAt(0);
				} else {
					firstChild = null;
				}
			}
		}

		// remove non-visible items at right edge of list
		if (mFirstItemPosition != 0 && childCount > 1) {
			View lastChild = getChildAt(childCount - 1);
			while (lastChild != null && lastChild.getLeft() + linearScroll > getWidth()) {
				// child is off screen - remove view and if we have more then repeat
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
		View lastChild = getChildAt(getChildCount() - 1);
		int edge = lastChild.getRight();
		fillListBottom(edge, linearScroll);
		View firstChild = getChildAt(0);
		edge = firstChild.getLeft();
		fillListTop(edge, linearScroll);
	}

	private void fillListBottom(int edge, int linearScroll) {
		while (edge + linearScroll < getWidth() && mLastItemPosition < mAdapter.getCount() - 1) {
			// add more children to right end until we have an item beyond the right edge of ViewGroup
			mLastItemPosition = mLastItemPosition + 1;
			View newRightChild = mAdapter.getView(mLastItemPosition, getCachedView(), this);
			addAndMeasureChild(newRightChild, LAYOUT_MODE_BELOW);
			edge += newRightChild.getMeasuredWidth();
		}
	}

	private void fillListTop(int edge, int linearScroll) {
		while (edge + linearScroll > 0 && mFirstItemPosition > 0) {
			// add more children to left end until we have an item beyond the left edge of ViewGroup
			mFirstItemPosition = mFirstItemPosition - 1;
			View newLeftChild = mAdapter.getView(mFirstItemPosition, getCachedView(), this);
			addAndMeasureChild(newLeftChild, LAYOUT_MODE_ABOVE);
            int childWidth = newLeftChild.getMeasuredWidth(); 
			edge -= childWidth;
            // Mirrors the left-edge removal: the offset shrinks by each prepended width, so
            // existing children stay put.
            mListTopOffset -= childWidth;
		}
	}

	/**
	 * Add a view to the ViewGroup and measure
	 * @param child View to add
	 * @param layoutMode Above or below - determines where in the layout the view will be added
	 */
	private void addAndMeasureChild(final View child, int layoutMode) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		// -1 appends on the right; 0 prepends on the left.
		final int index = (layoutMode == LAYOUT_MODE_ABOVE ? 0 : -1);
		addViewInLayout(child, index, params, true);
		// The child is measured exactly at params.width and at the full view height, so item views
		// are expected to carry a pixel width in their layout params.
		final int itemWidth = params.width;
		child.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
	}

	private void positionItems() {
		int left = mListTop + mListTopOffset;
		for (int index = 0; index < getChildCount(); index++) {
			View child = getChildAt(index);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			// Children are laid end to end, each at its measured size.
			child.layout(left, 0, left + width, height);
			left += width;
		}
	}

	/**
	 * Retrieves a hidden view to reuse if available, otherwise just return null.
	 * <p>
	 * If we have previously rendered views that are not visible, these are cached here for use instead of creating a new view
	 * instance.  This improves performance.
	 * @return Previous view or null
	 */
	private View getCachedView() {
        if (mCachedItemViews.size() == 0) {
            return null;
        } else {
            // Views are reused first in, first out, and handed to the adapter as the convert view.
            return mCachedItemViews.removeFirst();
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
}
