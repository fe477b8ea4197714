package com.lorvozo.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A circular list with a fixed selector. Subclasses fill children and center them under the
 * selector; this class scrolls, recycles and tracks the selected row.
 */
public abstract class BaseListView extends ViewGroup {
	public static final int ORIENTATION_VERTICAL = 0;
	public static final int ORIENTATION_HORIZONTAL = 1;

	/** The width measurement spec */
	private int mWidthMeasureSpec = 0;

	/** The height measurement spec */
	private int mHeightMeasureSpec = 0;

	/** The adapter that binds the items */
	protected ListAdapter mAdapter = null;

	/** The adapter position of the first child */
	protected int mFirstPosition = 0;

	/** Number of items in the list */
	protected int mItemCount = 0;

	/**
	 * Drawable that is drawn behind the list items. Usually a selector.
	 */
	private Drawable mSelect = null;

	/** the select drawable rect */
	protected Rect mSelectorRect = new Rect();

	/** Tracks scroll events */
	private VelocityTracker mVelocityTracker = null;

	/** Scrolls the list to simulate inertia */
	private FlingRunnable mFlingRunnable = null;

	/** Simulates the auto centering animation */
	protected AutoCenterAnimation mAutoCenterAnimation = new AutoCenterAnimation();

	/** The current touch mode, one of the TOUCH_MODE_* constants */
	private int mTouchMode = 0;

	/** The amount moved since {@link #mTouchMode} has changed. */
	private int mMotionCompensation = 0;

	/**
	 * Maintain a reference to the latest y touch event. This is important when
	 * scrolling on UP events the final y has the coordinates of the last
	 * scroll. But when returning to rest (as the final y), we want the
	 * coordinates of the user's finger.
	 */
	private int mLastY = 0;

	/**
	 * Maintain a reference to the latest x touch event. This is important when
	 * scrolling on UP events the final x has the coordinates of the last
	 * scroll. But when returning to rest (as the final x), we want the
	 * coordinates of the user's finger.
	 */
	private int mLastX = 0;

	/** The y coordinate where the current touch gesture started. */
	private int mYatDown = 0;

	/** The speed needed to trigger a scroll event */
	private int mMinimumVelocity = 0;

	/** Indicates which row is currently selected */
	private int mCurrentRowSelected = -1;

	/**
	 * Callback when a view is selected. The adapter position of this view is
	 * returned to the function.
	 */
	private OnItemSelectedListener mOnItemSelectedListener = null;

	/**
	 * A long click implementation that is locked at the item at the center of
	 * the screen.
	 */
	private OnItemLongClick mOnItemLongClick = null;

	/** Click listener that is attached to the adapter listener */
	private OnItemClickListener mOnItemClickListener = null;

	/**
	 * Indicates which row is currently selected by storing the index of the
	 * child that is aligned with the selector
	 */
	private int mCurrentSelectedIndexInView = 0;

	/** Default duration of the auto center animation in milliseconds */
	public final int DEFAULT_AUTO_CENTER_ANIMATION_TIME = 500;

	/** The time the animation should take */
	private int mAutoCenterAnimationTime = DEFAULT_AUTO_CENTER_ANIMATION_TIME;

	/** {@link BaseListView#ORIENTATION_VERTICAL} or {@link BaseListView#ORIENTATION_HORIZONTAL} */
	protected int mOrientation = ORIENTATION_VERTICAL;

	/** Dirty flag that tells the next layout pass to fill the list */
	private boolean mLayoutRequested = true;

	/** Checks for a long press after the user touches the list */
	private CheckForLongPress mPendingCheckForLongPress = null;

	/**
	 * Specifies a left or top offset in dips from which a view is considered in
	 * the middle of the list view.
	 */
	protected int mCenterThreshold = 0;

	/** Gravity used to position the selector */
	protected int mGravity = Gravity.CENTER;

	/** The list is at rest */
	static final int TOUCH_MODE_REST = 5;

	/** The ListView is responding to the user's finger e.g dragging it */
	static final int TOUCH_MODE_SCROLL = 2;

	/**
	 * The first touch that is detected sets this mode
	 * 
	 * @see #TOUCH_MODE_SCROLL
	 */
	static final int TOUCH_MODE_DOWN = 1;

	/** The list is flinging */
	static final int TOUCH_MODE_FLING = 4;

	/** The user lifted the finger after a tap */
	static final int TOUCH_MODE_UP = 3;

	/** Centers the list after a fling in the given direction */
	protected abstract void autoCenterFling(boolean notify, boolean resetFling,
			int mDirection);

	/** Centers the list on the nearest item */
	protected abstract void autoCenter(boolean callback, boolean resetFling);

	/** Adds views upwards starting at the given position */
	protected abstract void fillUp(int i, int top);

	/** Adds views downwards starting at the given position */
	protected abstract void fillDown(int i, int top);

	/** Adds views to the left starting at the given position */
	protected abstract void fillLeft(int i, int left);

	/** Adds views to the right starting at the given position */
	protected abstract void fillRight(int i, int left);

	/** Rebinds the visible children when the adapter data changes */
	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			int childCount = getChildCount();
			// With no previous items there are no children to rebind, so the view is rebuilt as if
			// the adapter had just been set.
			if (mItemCount == 0) {
				setAdapter(mAdapter);
			} else {
				if (mAdapter.getCount() > 0) {
					for (int i = 0; i < childCount; i++) {
						// Positions wrap modulo the adapter count, so the list is circular. With
						// mFirstPosition 8, a count of 5 and i 3, the child is bound to position
						// 11 % 5 = 1. The count check above avoids a division by zero.
						int position = (mFirstPosition + i)
								% mAdapter.getCount();
						View v = getChildAt(i);
						mAdapter.getView(position, v, BaseListView.this);

						// A horizontal list's children are laid out by drawChildVertical, which
						// places them along x. A vertical list uses drawChildHorizontal, which
						// places them along y. Each is rebound in place at its current edge.
						if (mOrientation == ORIENTATION_HORIZONTAL) {
							drawChildVertical(
									v,
									(MarginLayoutParams) v.getLayoutParams(),
									true, v.getLeft() - ((MarginLayoutParams) v.getLayoutParams()).leftMargin);
						} else {
							drawChildHorizontal(v, v.getLayoutParams(), true,
									v.getTop());
						}
					}
				}
				invalidate();
				// The new count is stored before filling, so obtainView wraps by the new size.
				mItemCount = mAdapter.getCount();
				// Fill the remaining space after the last child.
				if (mOrientation == ORIENTATION_HORIZONTAL) {
					fillGapHorizontal(true);
				} else {
					fillGapVertical(true);
				}
			}
		}

		@Override
		public void onInvalidated() {
			// Re-registering on the same adapter rebuilds the view from position 0.
			setAdapter(mAdapter);
		}
	};

	/**
	 * Callback interface that is implemented when a selected view is detected
	 *
	 */
	public interface OnItemSelectedListener {
		/**
		 * Callback for when an item has been selected
		 * 
		 * @param parent
		 *            The parent listview
		 * @param view
		 *            The selected view
		 * @param position
		 *            The position in the adapter being bound
		 * @param id
		 *            The id of the item
		 */
		public void onItemSelected(BaseListView parent, View view,
				int position, long id);
	}

	/**
	 * Callback interface that is fired when a user taps on an item.
	 *
	 */
	public interface OnItemClickListener {
		/**
		 * Callback function for when a view item has been tapped.
		 * 
		 * @param parent
		 *            The parent listview
		 * @param view
		 *            The tapped view
		 * @param position
		 *            The position in the adapter being bound
		 * @param id
		 *            The id of the item being bound to the View
		 */
		public void onItemClick(BaseListView parent, View view, int position,
				long id);
	}

	/**
	 * This interface is implemented by the caller ListView and it will fire
	 * when an item has been long clicked
	 *
	 */
	public interface OnItemLongClick {
		/**
		 * Callback function
		 * 
		 * @param parent
		 *            The parent level view
		 * @param view
		 *            The view that was long clicked
		 * @param position
		 *            The position of the item in the data set
		 * @param id
		 *            The id of the item that was pressed
		 */
		public void onItemLongClick(BaseListView parent, View view,
				int position, long id);
	}

	/**
	 * Animates the list by a given distance, used to settle an item in the
	 * center of the ListView
	 *
	 */
	protected class AutoCenterAnimation implements Runnable {
		/** Last x position. */
		private int mLastFlingX = 0;

		/** Last y position. */
		private int mLastFlingY = 0;

		/** Tracks whether to notify the outside when this animation settles. */
		private boolean mNotify = false;

		/**
		 * Informs outside world if this animation is currently playing
		 */
		private boolean inProgress = false;

		/**
		 * The object responsible for computing the scroll offset to move the
		 * list
		 */
		private Scroller mScroller = new Scroller(getContext());

		/**
		 * Default constructor
		 */
		public AutoCenterAnimation() {
		}

		/**
		 * Informs external entities that this animation is currently modifying
		 * the first view in the ListView
		 * 
		 * @return If this animation is currently playing
		 */
		public boolean inProgress() {
			return inProgress;
		}

		/**
		 * Starts the animation
		 * 
		 * @param distance
		 *            The total distance the view should be moved
		 */
		public void startDistance(int distance, boolean notify) {
			// A zero distance starts nothing and sends no selection callback.
			if (distance != 0) {
				mLastFlingY = 0;
				mLastFlingX = 0;
				mNotify = notify;
				if (mOrientation == BaseListView.ORIENTATION_VERTICAL) {
					mScroller.startScroll(0, 0, 0, distance,
							mAutoCenterAnimationTime);
				} else {
					mScroller.startScroll(0, 0, distance, 0,
							mAutoCenterAnimationTime);
				}
				inProgress = true;

				// The animation steps through the view's message queue, one increment per run.
				post(this);
			}
		}

		@Override
		public void run() {
			Scroller scroller = mScroller;
			// get the current x,y and compute the diff
			boolean moreToScroll = scroller.computeScrollOffset();
			int y = scroller.getCurrY(), x = scroller.getCurrX();
			int dy = mLastFlingY - y, dx = mLastFlingX - x;

			if (mOrientation == BaseListView.ORIENTATION_VERTICAL) {
				trackMotionScrollVertical(-dy);
			} else {
				trackMotionScrollHorizontal(-dx);
			}

			if (moreToScroll) {
				mLastFlingY = y;
				mLastFlingX = x;
				BaseListView.this.post(this);
			} else {
				// The selection is settled before the listener is told.
				updateSelectedIndex();

				// Finish and Fire callback.
				if (mItemCount > 0 && mNotify
						&& mOnItemSelectedListener != null) {
					mOnItemSelectedListener.onItemSelected(BaseListView.this,
							getChildAt(mCurrentSelectedIndexInView),
							mCurrentRowSelected,
							mAdapter.getItemId(mCurrentRowSelected));

				}
				// Cleared last, so the key handler keeps ignoring presses until the callback
				// returns.
				inProgress = false;
			}
		}
	}

	/**
	 * A fling implementation
	 *
	 */
	private class FlingRunnable implements Runnable {
		/** Last x position. */
		private int mLastFlingX = 0;

		/** Last y position. */
		private int mLastFlingY = 0;

		/** The delta of the first step, which gives the fling direction */
		private int mDirection = 0;

		/**
		 * The object responsible for computing the scroll offset to move the
		 * list
		 */
		private Scroller mScroller = new Scroller(getContext());

		/** Constructor */
		public FlingRunnable() {
		}

		/**
		 * Starts the fling
		 * 
		 * @param velocity
		 *            The starting velocity of the fling
		 */
		public void start(int velocity) {
			// Scroller.fling keeps positions within 0..Integer.MAX_VALUE, so a negative velocity
			// starts at the top of that range to leave room to decrease, and a positive one starts
			// at 0.
			int initialX = velocity < 0 ? Integer.MAX_VALUE : 0;
			if (mOrientation == BaseListView.ORIENTATION_HORIZONTAL) {
				mLastFlingX = initialX;
				mScroller.fling(initialX, 0, // initial
						velocity, 0, // velocity
						0, Integer.MAX_VALUE, // x
						0, Integer.MAX_VALUE);// y
				mTouchMode = TOUCH_MODE_FLING;
			} else {
				mLastFlingY = initialX;
				mScroller.fling(0, initialX, // initial
						0, velocity, // velocity
						0, Integer.MAX_VALUE, // x
						0, Integer.MAX_VALUE);// y
				mTouchMode = TOUCH_MODE_FLING;
			}
			// Cleared here so the first run() records the sign of its first step as the fling
			// direction passed to autoCenterFling.
			mDirection = 0;
			post(this);
		}

		/**
		 * Checks if the view is currently flinging
		 * 
		 * @return Is busy
		 */
		public boolean isFlinging() {
			return mTouchMode == TOUCH_MODE_FLING;
		}

		/** Stops the animation and cleans all variables */
		public void end() {
			mScroller.abortAnimation();
			BaseListView.this.removeCallbacks(this);
			mLastY = mLastFlingY;
			mLastX = mLastFlingX;

			mTouchMode = TOUCH_MODE_REST;
		}

		@Override
		public void run() {
			Scroller scroller = mScroller;
			boolean moreToScroll = scroller.computeScrollOffset();
			int y = scroller.getCurrY(), x = scroller.getCurrX();
			// The step is last minus current, so a scroller moving toward lower values gives a
			// positive step. Because start() receives the negated finger velocity, content keeps
			// moving the way the finger was going.
			int dy = mLastFlingY - y, dx = mLastFlingX - x;
			boolean pass = false;

			if (mDirection == 0) {
				if (mOrientation == BaseListView.ORIENTATION_HORIZONTAL) {
					mDirection = dx;
				} else {
					mDirection = dy;
				}
			}

			if (mOrientation == BaseListView.ORIENTATION_HORIZONTAL) {
				pass = trackMotionScrollHorizontal(dx);
			} else {
				pass = trackMotionScrollVertical(dy);
			}

			// A step the list refuses, because there are no children or a subclass vetoed it, ends
			// the fling at once and goes straight to centering.
			if (!pass) {
				scroller.abortAnimation();
				moreToScroll = false;
			}

			if (moreToScroll) {
				mLastFlingY = y;
				mLastFlingX = x;
				BaseListView.this.post(this);
			} else {
				end();
				// Ending the fling hands centering the direction of its first step.
				autoCenterFling(true, true, mDirection);
			}
		}
	}

	private final class CheckForLongPress implements Runnable {
		private MotionEvent mEvent = null;

		private int mRowSelected = -1;

		private boolean mRun = false;

		/** Remembers the touch and schedules the long press check */
		public void startPoint(MotionEvent event) {
			// The event is read back when the timeout expires to test whether the touch lies over
			// the selected child.
			if (mEvent != null) {
				mEvent.recycle();
			}
			mEvent = MotionEvent.obtain(event);
			mRowSelected = mCurrentRowSelected;
			mRun = true;
			postDelayed(mPendingCheckForLongPress,
					ViewConfiguration.getLongPressTimeout());
		}

		/** Cancels the pending long press */
		public void end() {
			// Only clears the flag; the posted check still runs but does nothing.
			mRun = false;
		}

		public void run() {
			View child = getChildAt(mCurrentSelectedIndexInView);
			if (child != null && BaseListView.this.isLongClickable()) {
				if (mRun) {
					// The row under the selector must still be the one selected at touch down, so
					// a scroll during the timeout cancels the long press.
					if (mRowSelected == mCurrentRowSelected) {
						float y = mEvent.getY();
						float x = mEvent.getX();

						// for vertical pass
						if (mOrientation == BaseListView.ORIENTATION_VERTICAL) {
							if (child.getTop() < y && child.getBottom() > y) {

								// The long press fires only if the child's top is less than 10% of
								// the selector height below the selector top. With a selector 120
								// tall, that is under 12 pixels.
								double innerPadding = mSelectorRect.height() * 0.1;
								if (child.getTop() - mSelectorRect.top < innerPadding) {
									if (mOnItemLongClick != null)
										mOnItemLongClick.onItemLongClick(
												BaseListView.this, child,
												mCurrentRowSelected,
												mAdapter.getItemId(mCurrentRowSelected));
								}
							}
						}

						// for horizontal pass
						if (mOrientation == BaseListView.ORIENTATION_HORIZONTAL) {
							if (child.getLeft() < x && child.getRight() > x) {

								double innerPadding = mSelectorRect.width() * 0.1;
								if (child.getLeft() - mSelectorRect.left < innerPadding) {
									if (mOnItemLongClick != null)
										mOnItemLongClick.onItemLongClick(
												BaseListView.this, child,
												mCurrentRowSelected,
												mAdapter.getItemId(mCurrentRowSelected));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The default constructor
	 * 
	 * @param context
	 *            The context
	 */
	public BaseListView(Context context) {
		super(context);
		mSelect = context.getResources().getDrawable(
				android.R.drawable.list_selector_background);
		// Focus is needed to receive d-pad keys.
		setFocusable(true);
		init();
	}

	/**
	 * Called when the view is inflated from XML
	 * 
	 * @param context
	 *            The context
	 * @param set
	 *            The view attributes
	 */
	public BaseListView(Context context, AttributeSet set) {
		super(context, set);
		TypedArray array = context.obtainStyledAttributes(set,
				com.lorvozo.android.R.styleable.BaseListView);
		// Styleable index 0 is the selector, 1 the animation time, 3 the orientation and 2 the
		// center threshold, read as whole pixels.
		mSelect = array.getDrawable(0);
		mAutoCenterAnimationTime = array.getInt(1,
				DEFAULT_AUTO_CENTER_ANIMATION_TIME);
		mOrientation = array.getInt(3, ORIENTATION_VERTICAL);
		mCenterThreshold = array.getDimensionPixelOffset(2, 0);
		// The attributes are read before recycling.
		array.recycle();
		init();
	}

	/**
	 * Initialized the data structure
	 */
	private void init() {
		ViewConfiguration configuration = ViewConfiguration
				.get(getContext());
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	/**
	 * Sets the function to call when an item becomes selected
	 * 
	 * @param listener
	 *            The new listener
	 */
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

	/**
	 * Sets the callback when an item is long clicked
	 * 
	 * @param listener
	 *            The new listener
	 */
	public void setOnItemLongClickListener(OnItemLongClick listener) {
		mOnItemLongClick = listener;
	}

	/**
	 * Sets the listener that will be notified when the user taps the view
	 * 
	 * @param listener
	 *            The new listener
	 */
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	/**
	 * Sets the view adapter for this view
	 * 
	 * @param adapter
	 *            The adapter
	 */
	public void setAdapter(ListAdapter adapter) {
		// The old adapter is released first, so its changes no longer reach this view.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		// Cached views are bound to the old adapter's positions.
		mRecycler.clear();
		mCurrentRowSelected = -1;
		removeAllViews();
		if (mFlingRunnable != null) {
			mFlingRunnable.end();
		}
		mItemCount = 0;
		if (mAdapter != null) {
			mItemCount = mAdapter.getCount();
		}
		mFirstPosition = 0;
		// The next layout pass refills from position 0.
		mLayoutRequested = true;
		requestLayout();
	}

	/**
	 * Sets the gravity for position of ListViews. Items will be aligned
	 * accordingly.
	 * 
	 * @param gravity
	 *            The gravity
	 */
	public void setGravity(int gravity) {
		mGravity = gravity;
	}

	/**
	 * Retrieves the adapter that this view is currently using.
	 * 
	 * @return The adapter
	 */
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Returns the child index of the currently selected item
	 * 
	 * @return The index of the currently selected child
	 */
	public int getSelectedIndex() {
		return mCurrentSelectedIndexInView;
	}

	/**
	 * Checks to see if the control is currently flinging off the screen
	 * 
	 * @return Flinging
	 */
	public boolean isFlinging() {
		if (mFlingRunnable != null) {
			return mFlingRunnable.isFlinging();
		} else {
			return false;
		}
	}

	/**
	 * Sets the current selected item
	 * 
	 * @param position
	 *            The index of the new item that will be selected
	 */
	public void setSelection(int position)
			throws ArrayIndexOutOfBoundsException {
		// Negative positions and positions above mItemCount are rejected.
		if (position < 0 || position > mItemCount)
			throw new ArrayIndexOutOfBoundsException(position);

		class PostSelection implements Runnable {
			private int mPosition = 0;

			PostSelection(int position) {
				mPosition = position;
			}

			@Override
			public void run() {
				if (mFlingRunnable != null) {
					mFlingRunnable.end();
				}

				// The list is centered first, so whole item steps land exactly on rows.
				autoCenter(false, false);

				int difference;
				// difference is target minus current in both branches. From row 2, target 5 gives
				// 3 steps; target 0 gives -2 steps.
				if (mPosition > mCurrentRowSelected) {
					difference = Math.abs(mCurrentRowSelected - mPosition);
				} else {
					difference = mPosition - mCurrentRowSelected;
				}

				int i;
				// Each negative step of one selector size brings the next item under the selector.
				// Items are expected to match the selector size.
				for (i = 0; i < difference; i++) {
					if (mOrientation == BaseListView.ORIENTATION_HORIZONTAL) {
						trackMotionScrollHorizontal(-mSelectorRect.width());
					} else {
						trackMotionScrollVertical(-mSelectorRect.height());
					}
				}
				for (i = 0; i > difference; i--) {
					if (mOrientation == BaseListView.ORIENTATION_HORIZONTAL) {
						trackMotionScrollHorizontal(mSelectorRect.width());
					} else {
						trackMotionScrollVertical(mSelectorRect.height());
					}
				}
				// updates the view
				updateSelectedIndex();
			}
		}
		PostSelection run = new PostSelection(position);
		if (mItemCount > 0) {
			// Without children the layout has not run yet, so the selection is retried after 200
			// ms. An empty list ignores the call.
			if (getChildCount() == 0) {
				postDelayed(run, 200);
			} else {
				run.run();
			}
		}
	}

	/** Returns the drawable that is used as a select. */
	public Drawable getSelector() {
		return mSelect;
	}

	/**
	 * Returns the view that is currently selected
	 * 
	 * @return The view
	 */
	public View getSelectedView() {
		return getChildAt(mCurrentSelectedIndexInView);
	}

	/**
	 * Determines the orientation of the view either
	 * {@link BaseListView#ORIENTATION_HORIZONTAL} or
	 * {@link BaseListView#ORIENTATION_VERTICAL}
	 * 
	 * @return The orientation
	 */
	public int getOrientation() {
		return mOrientation;
	}

	/**
	 * Sets the orientation of the ListView
	 * 
	 * @param orientation
	 *            The orientation
	 */
	public void setOrientation(int orientation) {
		mOrientation = orientation;
		// Rebuilding lays children out in the new direction.
		setAdapter(mAdapter);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mLayoutRequested) {
			mLayoutRequested = false;
			// An empty list only resets the selector.
			if (mItemCount <= 0) {
				positionSelector();
			} else {
				if (mOrientation == BaseListView.ORIENTATION_VERTICAL) {
					fillDown(0, 0);
				} else {
					fillRight(0, 0);
				}
				positionSelector();

				// The initial fill is centered without notifying the listener.
				autoCenter(false, false);
				invalidate();
			}
		}
	}

	/**
	 * Fills the gap below the last child or above the first child with views
	 * 
	 * @param down
	 *            True to fill below the last child, false to fill above the
	 *            first child
	 */
	private void fillGapVertical(boolean down) {
		int childCount = getChildCount();
		if (down) {
			// With no children, filling starts at the view height.
			int startOffset = childCount > 0 ? getChildAt(childCount - 1)
					.getBottom() : getHeight();
			fillDown(mFirstPosition + childCount, startOffset);
		} else {
			int startOffset = childCount > 0 ? getChildAt(0).getTop()
					: getHeight();
			fillUp(mFirstPosition - 1, startOffset);
		}
	}

	/**
	 * Fills the gap right of the last child or left of the first child with
	 * views
	 * 
	 * @param fillLeft
	 *            True to fill right of the last child, false to fill left of
	 *            the first child
	 */
	private void fillGapHorizontal(boolean fillLeft) {
		int childCount = getChildCount();
		if (fillLeft) {
			if (childCount > 0) {
				View lastChild = getChildAt(childCount - 1);
				MarginLayoutParams lparams = (MarginLayoutParams) lastChild
						.getLayoutParams();
				// The next child starts after the last child's right margin.
				int startOffset = childCount > 0 ? (lastChild.getRight() + lparams.rightMargin)
						: getWidth();
				fillRight(mFirstPosition + childCount, startOffset);
			} else {
				fillRight(mFirstPosition, getWidth());
			}
		} else {
			View firstChild = getChildAt(0);
			MarginLayoutParams params = (MarginLayoutParams) firstChild
					.getLayoutParams();
			int startOffset = childCount > 0 ? (firstChild.getLeft() - params.leftMargin)
					: getWidth();
			fillLeft(mFirstPosition - 1, startOffset);
		}
	}

	/**
	 * Recycler responsible for storing rows for reuse
	 */
	private static class Recycler {
		/** Stores the views created for each adapter position */
		final HashMap<Integer, ArrayList<View>> mMap = new HashMap<Integer, ArrayList<View>>();

		void clear() {
			mMap.clear();
		}

		void addView(View v, int position) {
			if (!mMap.containsKey(position)) {
				mMap.put(position, new ArrayList<View>());
			}

			ArrayList<View> list = mMap.get(position);
			list.add(v);
		}

		/** Returns a view for the position that is not attached to a parent */
		View getView(int position) {
			// Views are kept per adapter position until clear(). A view is handed out only while
			// it has no parent, so an attached view is never bound twice.
			if (mMap.containsKey(position)) {
				ArrayList<View> list = mMap.get(position);

				for (View v : list) {
					if (v.getParent() == null) {
						return v;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Instantiates a recycler object to reuse rows
	 */
	private Recycler mRecycler = new Recycler();

	/**
	 * Returns a recycled or new view for the position, bound by the adapter
	 * 
	 * @param i
	 *            The list position, wrapped around the item count
	 * @return The bound view
	 */
	private View obtainView(int i) {
		// Wraps the position around the item count; with 4 items, position 9 maps to 1. mItemCount
		// must be above zero here.
		final int index = i % mItemCount;
		View recycled = mRecycler.getView(index);
		if (recycled == null) {
			View newView = mAdapter.getView(index, null, this);
			mRecycler.addView(newView, index);
			return newView;
		} else {
			View updated = mAdapter.getView(index, recycled, this);
			return updated;

		}
	}

	/**
	 * Measures this view and inserts it at the correct (x,y and z coordinates)
	 * 
	 * @param position
	 *            The position in the list to insert this view
	 * @param std
	 *            If we are filling down, this variable holds the y coordinate
	 *            we want this view to start
	 * @param before
	 *            True to append the view at the end, false to insert it at
	 *            index 0
	 * @return The newly inserted view object
	 */
	protected View makeAndAddViewHorizontal(int position, int std,
			boolean before) {
		// Obtains the view object
		View child = obtainView(position);

		// ...and the params
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			// if the params are null, we assume that the view expects
			// full width and wrapped height
			params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			child.setLayoutParams(params);
		}

		// Insert the view: -1 appends at the end, 0 inserts at the front
		addViewInLayout(child, before ? -1 : 0, params);

		// Measure and lay out
		drawChildHorizontal(child, params, before, std);

		return child;
	}

	/**
	 * Measures and lays out a child of a vertical list
	 * 
	 * @param child
	 *            The view being updated
	 * @param params
	 *            The layout params of the view
	 * @param left
	 *            True if leftStart is the top of the view, false if it is the
	 *            bottom
	 * @param leftStart
	 *            The y position this view should start with
	 */
	private void drawChildHorizontal(View child, ViewGroup.LayoutParams params,
			boolean left, int leftStart) {
		int widthSpec = ViewGroup.getChildMeasureSpec(mWidthMeasureSpec, 0,
				params.width);
		int lpHeight = params.height;
		int heightSpec;
		// MATCH_PARENT and WRAP_CONTENT are negative, so both are measured with an UNSPECIFIED
		// height. Only an explicit positive height is exact.
		if (lpHeight > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(widthSpec, heightSpec);

		int childWidth = child.getMeasuredWidth(), childHeight = child
				.getMeasuredHeight();
		// When filling upward, leftStart is the bottom edge, so the child is placed above it.
		int childTop = !left ? leftStart - childHeight : leftStart;

		int childLeft = getPaddingLeft();
		int childRight = childLeft + childWidth - getPaddingRight();
		int childBottom = childTop + childHeight;
		child.layout(childLeft, childTop, childRight, childBottom);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	/**
	 * Measures this view and inserts it at the correct (x,y and z coordinates)
	 * 
	 * @param position
	 *            The position in the list to insert this view
	 * @param std
	 *            If we are filling right, this variable holds the x coordinate
	 *            we want this view to start
	 * @param right
	 *            True to append the view at the end, false to insert it at
	 *            index 0
	 * @return The newly inserted view object
	 */
	protected View makeAndAddViewVertical(int position, int std, boolean right) {
		// Obtains the view object
		View child = obtainView(position);

		// ...and the params
		MarginLayoutParams params = (MarginLayoutParams) child
				.getLayoutParams();
		// The cast above requires adapter views to carry MarginLayoutParams or none.
		// generateLayoutParams supplies MarginLayoutParams for views inflated against this parent.
		if (params == null) {
			// if the params are null, we assume that the view expects
			// wrapped width and full height
			params = new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT);
			child.setLayoutParams(params);
		}

		// Insert the view: -1 appends at the end, 0 inserts at the front
		addViewInLayout(child, right ? -1 : 0, params);
		drawChildVertical(child, params, right, std);
		return child;
	}

	/**
	 * Measures and lays out a child of a horizontal list
	 * 
	 * @param child
	 *            The view being updated
	 * @param params
	 *            The layout params of the view
	 * @param right
	 *            True if rightStart is the left edge of the view, false if it
	 *            is the right edge
	 * @param rightStart
	 *            The x position this view should start with
	 */
	private void drawChildVertical(View child, MarginLayoutParams params,
			boolean right, int rightStart) {
		int heightSpec = ViewGroup.getChildMeasureSpec(mHeightMeasureSpec, 0,
				params.height);
		int lpWidth = params.width;
		int widthSpec;
		// Only a positive explicit width is exact. Match and wrap widths are measured
		// unconstrained.
		if (lpWidth > 0) {
			widthSpec = MeasureSpec.makeMeasureSpec(lpWidth,
					MeasureSpec.EXACTLY);
		} else {
			widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(widthSpec, heightSpec);

		int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
		// Every child shares the same top, inside the top padding and its own top margin.
		int top = getPaddingTop() + params.topMargin;
		int bottom = top + h - getPaddingBottom();

		int left;
		// Margins add to the gap between neighbours. The fill start already includes the previous
		// child's right margin, so a right edge at 200 with margins 4 and 6 gives a left of 210.
		if (right) {
			left = rightStart + params.leftMargin;
		} else {
			left = rightStart - w - params.rightMargin;
		}
		int right1 = left + w;

		child.layout(left, top, right1, bottom);
	}

	/**
	 * Sets the position of the selection rectangle that is used to draw the
	 * background.
	 * 
	 * @see #mSelect
	 * @see #mSelectorRect
	 */
	protected void positionSelector() {
		Rect rect = mSelectorRect;
		if (mItemCount > 0) {
			if (mOrientation == BaseListView.ORIENTATION_HORIZONTAL) {
				int top, bottom, left, right;

				View view = getChildAt(0);
				int width = view.getWidth();

				// Retrieves the height of the view by determining the top
				// padding and then subtracting that value from the bottom
				// padding
				top = getPaddingTop();
				bottom = getBottom() - getPaddingBottom() - getTop();

				// Same for the left portion by translating 0 units
				left = getPaddingLeft();
				switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
				case Gravity.CENTER_HORIZONTAL:
					int availableSpace = getWidth() - getPaddingLeft()
							- getPaddingRight() - width;
					left += Math.round(availableSpace / 2);
					break;
				default:
					// fall through
				case Gravity.LEFT:
					// no need
					break;
				case Gravity.RIGHT:
					left = getWidth() - getPaddingRight() - width;
					break;
				}
				right = left + width;
				rect.set(left, top, right, bottom);
			} else {
				int top, bottom, left, right;

				View view = getChildAt(0);
				int height = view.getHeight();

				// Spans the full width inside the padding and centers the
				// first child's height vertically
				left = getPaddingLeft();
				right = getRight() - getPaddingRight() - getLeft();
				// The selector spans the inner width and is centered on the first child's height.
				// Height 500, paddings 10 and 10 and a child 100 tall give a top of 200 and a
				// bottom of 300.
				top = Math.round((getHeight() - getPaddingTop()
						- getPaddingBottom() - height) / 2)
						+ getPaddingTop();
				bottom = top + height;

				rect.set(left, top, right, bottom);
			}
		} else {
			// An empty list has a zero-size selector, so nothing is drawn for it.
			rect.set(0, 0, 0, 0);
		}
	}

	/**
	 * Scrolls the children vertically, detaching the ones that leave the
	 * screen and filling the gap with new ones
	 * 
	 * @param deltaY
	 *            Incremental amount the list should scroll
	 * @return True if the list was scrolled
	 */
	protected boolean trackMotionScrollVertical(int deltaY) {
		boolean moved = false;
		boolean down;
		int childCount = getChildCount();
		if (childCount != 0) {
			int height = getHeight();
			int firstPositon, last;

			// The step is clamped to one pixel less than the view height, so with height 800 it
			// stays within -799..799. A negative delta moves content up and refills below the last
			// child.
			deltaY = deltaY < 0 ? Math.max(-(height - 1), deltaY) : Math.min(
					height - 1, deltaY);
			down = deltaY < 0;

			if (deltaY != 0) {
				if (trackMotionScrollVerticalCheck(down, deltaY)) {
					if (down) {
						firstPositon = 0;
						last = 0;
						for (int i = 0; i < childCount; i++) {
							View child = getChildAt(i);
							int top = child.getTop();
							// Children whose top lies above -deltaY minus the selector height are
							// detached from the front. With deltaY -50 and a selector 100 tall,
							// that is tops below -50; after the offset those tops sit above -100,
							// so a child one selector tall is fully off screen.
							if (-deltaY - mSelectorRect.height() <= top) {
								break;
							}
							last++;
						}
					} else {
						firstPositon = 0;
						last = 0;

						// Children whose top passes this line are cut from the end. With height
						// 800 and deltaY 30 the line is 770, so a child at 780 ends at 810, below
						// the bottom edge.
						int bottom = getHeight() - deltaY;
						// Iterates backwards to count the magnitude of
						// change
						for (int i = childCount - 1; i >= 0; i--) {
							View child = getChildAt(i);
							if (child.getTop() <= bottom) {
								break;
							}
							firstPositon = i;
							last++;
						}
					}

					// Detaching happens before the offset, so the dropped children are not moved.
					// mFirstPosition advances only when children leave from the front.
					detachViewsFromParent(firstPositon, last);
					offsetChildrenTopAndBottom(deltaY);

					if (down) {
						mFirstPosition += last;
					}
					invalidate();
					fillGapVertical(down);
					moved = true;
				}
			}
		}

		return moved;
	}

	/** Hook for subclasses to veto a vertical scroll; allows it by default */
	protected boolean trackMotionScrollVerticalCheck(boolean down, int deltaY) {
		return true;
	}

	/**
	 * Scrolls the children horizontally, detaching the ones that leave the
	 * screen and filling the gap with new ones
	 * 
	 * @param deltaX
	 *            Incremental amount the list should scroll horizontally
	 * @return True if the list was scrolled
	 */
	protected boolean trackMotionScrollHorizontal(int deltaX) {
		boolean moved = false, right;
		int childCount = getChildCount();
		if (childCount != 0) {
			int width = getWidth();
			int firstPositon, last;

			deltaX = deltaX < 0 ? Math.max(-(width - 1), deltaX) : Math.min(
					width - 1, deltaX);
			right = deltaX < 0;

			if (deltaX != 0) {
				if (trackMotionScrollHorizontalCheck(right, deltaX)) {
					if (right) {
						firstPositon = 0;
						last = 0;
						for (int i = 0; i < childCount; i++) {
							View child = getChildAt(i);
							int left = child.getLeft();
							// Same rule as the vertical case, using the selector width and child
							// lefts.
							if (-deltaX - mSelectorRect.width() <= left) {
								break;
							}
							last++;
						}
					} else {
						last = 0;
						firstPositon = 0;
						int left = getWidth() - deltaX;
						// Iterates backwards to count the magnitude of
						// change
						for (int i = childCount - 1; i >= 0; i--) {
							View child = getChildAt(i);
							if (child.getLeft() <= left) {
								break;
							}
							firstPositon = i;
							last++;
						}
					}

					detachViewsFromParent(firstPositon, last);

					offsetChildrenLeftAndRight(deltaX);

					if (right) {
						mFirstPosition += last;
					}
					invalidate();
					fillGapHorizontal(right);
					moved = true;
				}
			}
		}

		return moved;
	}

	/** Hook for subclasses to veto a horizontal scroll; allows it by default */
	protected boolean trackMotionScrollHorizontalCheck(boolean b, int deltaX) {
		return true;
	}

	/**
	 * Shifts all children vertically by the supplied offset
	 */
	public void offsetChildrenTopAndBottom(int offset) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View c = getChildAt(i);
			c.layout(c.getLeft(), c.getTop() + offset, c.getRight(),
					c.getBottom() + offset);
		}
	}

	/**
	 * Called to shift the x axis while scrolling to the left/right
	 * 
	 * @param offset
	 *            Incremental amount scrolled
	 */
	public void offsetChildrenLeftAndRight(int offset) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View c = getChildAt(i);
			c.layout(c.getLeft() + offset, c.getTop(), c.getRight() + offset,
					c.getBottom());
		}
	}

	/**
	 * Marks the child aligned with the selector as selected and stores its
	 * position
	 */
	protected void updateSelectedIndex() {
		int childCount = getChildCount();
		if (mOrientation == BaseListView.ORIENTATION_VERTICAL) {
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				child.setSelected(false);

				// Only a child whose top exactly equals the selector top becomes selected. If none
				// matches, the previous index is kept.
				if (mSelectorRect.top == child.getTop()) {
					mCurrentRowSelected = (mFirstPosition + i) % mItemCount;
					mCurrentSelectedIndexInView = i;
					break;
				}
			}
		} else {
			int left;
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				child.setSelected(false);

				left = child.getLeft();
				if (mSelectorRect.left == left) {
					mCurrentRowSelected = (mFirstPosition + i) % mItemCount;
					mCurrentSelectedIndexInView = i;
					break;
				}
			}
		}

		View selV = getChildAt(mCurrentSelectedIndexInView);
		if (selV != null) {
			selV.setSelected(true);
		}
		// mLayoutRequested is already false, so this layout pass does not refill the list.
		requestLayout();
	}

	/**
	 * Called by the control during onDraw
	 * 
	 * @param canvas
	 *            The drawing surface
	 * @see #mSelect
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Hook to draw the select state on the canvas
		if (mSelect != null) {
			// Pressed is set briefly so the selector takes the pressed state, then cleared.
			setPressed(true);
			mSelect.setState(getDrawableState());
			setPressed(false);

			mSelect.setBounds(mSelectorRect);
			mSelect.draw(canvas);
		}
		// The selector is drawn before the children, so the children paint over it.
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Kept for measuring children added while scrolling, outside a measure pass.
		mWidthMeasureSpec = widthMeasureSpec;
		mHeightMeasureSpec = heightMeasureSpec;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int y = (int) event.getY();
		int x = (int) event.getX();

		// Instantiate the velocity tracker
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		switch (action) {
		// First finger on the screen
		case MotionEvent.ACTION_DOWN:
			// A down during a fling only stops the fling; no tap or long press is tracked for it.
			if (mTouchMode != TOUCH_MODE_FLING) {
				// Started to track the user's pixel delta
				mTouchMode = TOUCH_MODE_DOWN;
				if (mPendingCheckForLongPress == null)
					mPendingCheckForLongPress = new CheckForLongPress();
				mPendingCheckForLongPress.startPoint(event);

				mMotionCompensation = 0;

				// MIN_VALUE marks that no move has been handled yet in this gesture.
				mLastY = Integer.MIN_VALUE;
				mLastX = Integer.MIN_VALUE;
				mYatDown = y;
			}
			if (mTouchMode == TOUCH_MODE_FLING) {
				mFlingRunnable.end();
			}
			// Returning true claims the gesture so the following move and up events arrive here.
			return true;
		case MotionEvent.ACTION_UP: {
			if (mPendingCheckForLongPress != null) {
				mPendingCheckForLongPress.end();
			}
			// end the tracker
			if (mTouchMode == TOUCH_MODE_SCROLL
					|| mTouchMode == TOUCH_MODE_FLING) {
				final VelocityTracker velocityTracker = mVelocityTracker;
				// Velocity is in pixels per second.
				velocityTracker.computeCurrentVelocity(1000);
				int velocity = 0;

				if (mOrientation == BaseListView.ORIENTATION_HORIZONTAL) {
					velocity = (int) velocityTracker.getXVelocity();
				} else {
					velocity = (int) velocityTracker.getYVelocity();
				}
				if (Math.abs(velocity) > mMinimumVelocity) {
					if (mFlingRunnable == null) {
						mFlingRunnable = new FlingRunnable();
					}
					// Negated so the scroller's direction matches the finger; see
					// FlingRunnable.run.
					mFlingRunnable.start(-velocity);
				} else {
					// A slow release settles onto the nearest item and notifies the listener.
					autoCenter(true, true);
				}
			} else if (mTouchMode == TOUCH_MODE_DOWN) {
				if (mOnItemClickListener != null) {
					mTouchMode = TOUCH_MODE_UP;

					if (mOnItemClickListener != null) {
						View v = getChildAt(mCurrentSelectedIndexInView);
						if (v != null) {
							// A tap clicks only inside the middle band of the view. Height 600 and
							// a child 100 tall accept y between 250 and 350.
							int h = getHeight() >> 1;
							int hv = v.getHeight() >> 1;
							if (y > h - hv && y < h + hv) {
								mOnItemClickListener.onItemClick(this, v,
										mCurrentRowSelected, mAdapter
												.getItemId(mCurrentRowSelected));
							}
						}
					}
				}
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// A single-item list never scrolls by touch.
			if (mItemCount != 1) {
				// Offsets since the last event
				int yOffset = y - mLastY;
				int xOffset = x - mLastX;
				switch (mTouchMode) {
				case TOUCH_MODE_DOWN:
					// Vertical scrolling starts after a 4 pixel move from the touch-down y.
					// Otherwise it starts on the first move when the orientation differs from
					// ORIENTATION_VERTICAL.
					if (Math.abs(y - mYatDown) >= 4
							|| mOrientation != ORIENTATION_VERTICAL) {
						if (mOrientation == BaseListView.ORIENTATION_HORIZONTAL) {
							mMotionCompensation = xOffset;
						} else {
							mMotionCompensation = yOffset;
						}
						mTouchMode = TOUCH_MODE_SCROLL;
						mYatDown = y;
					}
					break;
				case TOUCH_MODE_SCROLL:
					if (mItemCount != 0) {
						// The first move after entering scroll mode uses its offset less the
						// stored compensation. Later moves use the change since the previous move.
						if (y != mLastY && mOrientation != ORIENTATION_HORIZONTAL) {
							// Modifies the offset
							yOffset -= mMotionCompensation;
							// Scroll by the finger movement
							trackMotionScrollVertical(mLastY != Integer.MIN_VALUE ? y
									- mLastY
									: yOffset);

							mMotionCompensation = 0;
							mLastY = y;
						}
						if (x != mLastX && mOrientation == ORIENTATION_HORIZONTAL) {
							xOffset -= mMotionCompensation;
							trackMotionScrollHorizontal(mLastX != Integer.MIN_VALUE ? x
									- mLastX
									: xOffset);

							mMotionCompensation = 0;
							mLastX = x;
						}
					}
					break;
				default:
					break;
				}
			}
			break;
		}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean response = false;
		// A single-item list leaves keys to default handling.
		if (mItemCount == 1) {
			response = super.onKeyDown(keyCode, event);
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
				|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
				|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
				|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
				|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
			// Keys are swallowed while a step animates, so presses do not stack.
			if (mAutoCenterAnimation.inProgress()) {
				response = true;
			} else {
				if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					if (mOnItemClickListener != null) {
						mOnItemClickListener.onItemClick(this, getSelectedView(),
								mCurrentRowSelected,
								mAdapter.getItemId(mCurrentRowSelected));
					}
					response = true;
				} else {
					View view = getChildAt(0);
					// Moves the list by one item size
					if (view != null) {
						if (mOrientation == BaseListView.ORIENTATION_VERTICAL) {
							if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
								// Up moves content down by one item, bringing the previous item
								// under the selector.
								mAutoCenterAnimation.startDistance(
										view.getHeight(), true);
							} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
								mAutoCenterAnimation.startDistance(
										-view.getHeight(), true);
							}
						} else if (mOrientation == BaseListView.ORIENTATION_HORIZONTAL) {
							if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
								mAutoCenterAnimation.startDistance(
										-view.getWidth(), true);
							} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
								mAutoCenterAnimation.startDistance(
										view.getWidth(), true);
							}
						}
					}
				}
				// D-pad keys across the orientation are consumed as well.
				response = true;
			}
		} else if (mAutoCenterAnimation.inProgress()) {
			response = super.onKeyDown(keyCode, event);
		} else {
			response = super.onKeyDown(keyCode, event);
		}
		return response;
	}
}
