/*
 * Scrolls its children vertically under touch and fling, then passes every event on to
 * HorizontalOuterListView. A touch starts in click state and becomes a scroll once it leaves the
 * threshold square. On release it is either a click forwarded to the inner list under the finger,
 * or a fling whose velocity seeds mVerticalDynamics. The fling runnable steps the dynamics every
 * 16 ms and routes each position through vScrollList, which clamps the static mListTop and moves
 * the LeftListView and time bar instances along with it, and after each step the scroll edge
 * status goes to the BidiListScrollListener.
 */
package com.lorvozo.android.widget.epg;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;

import com.lorvozo.android.R;

@SuppressWarnings("rawtypes")
public class VBidiListView extends HorizontalOuterListView {
	private static final float POSITION_TOLERANCE = 0.4f;
	private static final float VELOCITY_TOLERANCE = 0.5f;
	private static final int PIXELS_PER_SECOND = 1000;
	public static final int TOUCH_STATE_RESTING = 0;
	public static final int TOUCH_STATE_CLICK = 1;
	public static final int TOUCH_STATE_SCROLL = 2;
	private static final int INVALID_INDEX = -1;

	public Dynamics mVerticalDynamics;
	public Runnable mVerticalDynamicsRunnable;
	/**
	 * Static, so every instance shares one vertical offset, and each constructor resets it to 0.
	 */
	static int mListTop;

	private int mEpgHeight;
	private Rect mRect;

	private VelocityTracker mVelocityTracker;
	private int mTouchStartY;
	private int mTouchStartX;
	private int mTouchState = TOUCH_STATE_RESTING;
	private int mListTopStart;

	/**
	 * Extra pixels the list may move past its top and bottom ends.
	 */
	private int overscrollTop = 0;
	private int overscrollBottom = 0;

	private int touchScrollThreshold;
	private static final int KEYPAD_VERTICAL_SCROLL = 50;

	public VBidiListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mListTop = 0;
		touchScrollThreshold = getResources().getDimensionPixelSize(R.dimen.epg_component_touchscroll_threshold);
	}

	/**
	 * Set adapter and dynamics
	 * 
	 * @param adapter
	 *            data adapter used to populate the view
	 */
	public void setBidiAdapter(BaseAdapter adapter) {
		// The dynamics bounds are computed here from the current mEpgHeight and overscroll values,
		// so those must be set before this call to take effect.
		setAdapter(adapter);
		setDynamics(new VBidiListView.SimpleDynamics(0.9f, 0f));
	}

	public void setmEpgHeight(int mEpgHeight) {

		this.mEpgHeight = mEpgHeight;

	}

	public void setVerticalOverscroll(int top, int bottom) {
		overscrollTop = top;
		overscrollBottom = bottom;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = true;
		// Any event that arrives at rest starts a new touch, so even a move with no preceding down
		// is treated as one.
		if (mTouchState == TOUCH_STATE_RESTING) {
			vStartTouch(ev);
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new down stops a running fling.
			removeCallbacks(mVerticalDynamicsRunnable);
			mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(ev);
			break;

		case MotionEvent.ACTION_MOVE:
			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
			}
			mVelocityTracker.addMovement(ev);

			if (mTouchState == TOUCH_STATE_CLICK) {
				vStartScrollIfNeeded(ev);
			}

			if (mTouchState == TOUCH_STATE_SCROLL) {

				// The distance is measured from the down y, and vScrollList adds it to the offset
				// saved when the touch started.
				vScrollList((int) ev.getY() - mTouchStartY);
			}
			break;

		case MotionEvent.ACTION_UP:
			if (mTouchState == TOUCH_STATE_CLICK) {
				// Raw screen coordinates are used because the hit test compares them with the
				// children's on-screen positions.
				clickChildAt((int) ev.getRawX(), (int) ev.getRawY());
				endTouch(0f);

			} else {
				mVelocityTracker.addMovement(ev);
				mVelocityTracker.computeCurrentVelocity(PIXELS_PER_SECOND);
				final float velocity = mVelocityTracker.getYVelocity();
				endTouch(velocity);
			}
			break;
		default:
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
			}
			mVelocityTracker = null;
			endTouch(0f);
			break;
		}
		// Every event also reaches super.onTouchEvent; if that throws, the exception is swallowed
		// and true is returned.
		try {
			result = super.onTouchEvent(ev);
		} catch (Exception e) {
			System.out.println("multitouch error");
		}

		return result;
	}

	private void vStartTouch(MotionEvent ev) {
		mTouchStartX = (int) ev.getX();
		mTouchStartY = (int) ev.getY();
		mListTopStart = mListTop;

		/**
		 * Set touch state to CLICK. If user moves finger it will be changed to SCROLL in vStartScrollIfNeeded you have to call that method on ACTION_MOVE
		 */
		mTouchState = TOUCH_STATE_CLICK;
	}

	private boolean vStartScrollIfNeeded(MotionEvent ev) {
		final int xPos = (int) ev.getX();
		final int yPos = (int) ev.getY();

		if (xPos < mTouchStartX - touchScrollThreshold || xPos > mTouchStartX + touchScrollThreshold || yPos < mTouchStartY - touchScrollThreshold
				|| yPos > mTouchStartY + touchScrollThreshold) {
			mTouchState = TOUCH_STATE_SCROLL;
			return true;
		}

		return false;
	}

	public void destroy() {
		if (mVerticalDynamicsRunnable != null) {
			removeCallbacks(mVerticalDynamicsRunnable);
		}
		mVelocityTracker = null;
		mVerticalDynamics = null;
		mVerticalDynamicsRunnable = null;

	}

	public void vScrollList(int scrolledDistance) {
		// this is to check that there is something to scroll
		if ((mEpgHeight + overscrollTop + overscrollBottom) > getHeight()) {

			mListTop = mListTopStart + scrolledDistance;
			// The offset is clamped to at most overscrollTop and at least getHeight() -
			// (mEpgHeight + overscrollBottom); e.g. height 800, mEpgHeight 2000 and overscroll 20
			// and 30 allow -1230 to 20.
			if (mListTop > 0 + overscrollTop) {
				mListTop = 0 + overscrollTop;
			} else if (getHeight() - mListTop > mEpgHeight + overscrollBottom) {
				mListTop = getHeight() - (mEpgHeight + overscrollBottom);
			}

			for (int i = 0; i < getChildCount(); i++) {

				((VerticalInnerListView) ((ViewGroup) getChildAt(i)).getChildAt(0)).fanneLaLayoutEStatteCittu();
			}

			// also scroll the left list
			if (LeftListView.getmInstance() != null) {
				// The left list receives the unclamped target shifted by overscrollTop, not
				// mListTop.
				LeftListView.getmInstance().forceScrollList(mListTopStart + scrolledDistance - overscrollTop);
			}

			// scroll time bar
			if (EpgComponent.VTimeBarContainer.getmInstance() != null) {
				// The time bar scrolls by the negated offset so that its content moves with the
				// list.
				EpgComponent.VTimeBarContainer.getmInstance().scrollTo(0, -mListTop);
			}
		}
	}

	public void setDynamics(Dynamics dynamics) {
		if (mVerticalDynamics != null) {
			dynamics.setState(mVerticalDynamics.getPosition(), mVerticalDynamics.getVelocity(), AnimationUtils.currentAnimationTimeMillis());
		}
		mVerticalDynamics = dynamics;
		// The range is captured now; later changes to height or overscroll do not update it.
		mVerticalDynamics.setMinPosition(-(mEpgHeight + overscrollBottom));
		mVerticalDynamics.setMaxPosition(0 + overscrollTop);
	}

	/**
	 * When user stop touch he scrollable view should animate on fling gestures using scroller or animation
	 * 
	 * @param velocity
	 *            Scrolling velocity
	 */
	public void endTouch(float velocity) {
		mTouchState = TOUCH_STATE_RESTING;
		// Created once and reused; each run steps the dynamics, applies the new position and
		// reposts itself every 16 ms until both tolerances report rest.
		if (mVerticalDynamicsRunnable == null) {
			mVerticalDynamicsRunnable = new Runnable() {

				@Override
				public void run() {
					if (mVerticalDynamics != null) {
						mVerticalDynamics.update(AnimationUtils.currentAnimationTimeMillis());
						updateVerticalList();
						if (!mVerticalDynamics.isAtRest(VELOCITY_TOLERANCE, POSITION_TOLERANCE)) {
							postDelayed(this, 16);
						}
					}
				}
			};
		}
		if (mVerticalDynamics != null) {
			// The fling starts from the current offset, so a release with 0 velocity only settles;
			// after destroy mVerticalDynamics is null and nothing is posted.
			mVerticalDynamics.setState(mListTop, velocity, AnimationUtils.currentAnimationTimeMillis());
			post(mVerticalDynamicsRunnable);
		}
	}

	/**
	 * Call every time list is stopped scrolling or scrolled by user touch
	 */
	private void updateVerticalList() {

		// report the scroll position: 0 at the top, 1 at the bottom, 2 in between
		if (listener != null) {
			// Both ends allow a 5 pixel margin: an offset above overscrollTop - 5 counts as the
			// top, and one within 5 of the lowest clamped offset counts as the bottom.
			if (mListTop > overscrollTop - 5) {
				listener.onScrollFinished(0);
			} else if (-mListTop + getHeight() - (overscrollBottom - 5) > mEpgHeight) {
				listener.onScrollFinished(1);
			} else {
				listener.onScrollFinished(2);
			}
		}
		// Resetting the start to the current offset makes vScrollList set mListTop to the dynamics
		// position; e.g. an offset of -100 and a position of -116 give a distance of -16 and a new
		// offset of -116.
		mListTopStart = mListTop;
		vScrollList((int) mVerticalDynamics.getPosition() - mListTopStart);
	}

	/**
	 * Builds each child's on-screen rectangle, so x and y must be screen coordinates.
	 */
	private int getContainingChildIndex(int x, int y) {
		if (mRect == null) {
			mRect = new Rect();
		}
		int[] absCoords = new int[2];
		for (int index = 0; index < getChildCount(); index++) {
			getChildAt(index).getLocationOnScreen(absCoords);
			mRect.set(absCoords[0], absCoords[1], absCoords[0] + getChildAt(index).getWidth(), absCoords[1] + getChildAt(index).getHeight());
			if (mRect.contains(x, y)) {
				return index;
			}
		}
		return INVALID_INDEX;
	}

	/**
	 * @param x
	 *            Clicked-x-coord wrt screen
	 * @param y
	 *            Clicked-y-coord wrt screen
	 */
	private void clickChildAt(int x, int y) {
		final int index = getContainingChildIndex(x, y);
		if (index != INVALID_INDEX) {
			final View itemView = getChildAt(index);
			final int position = getFirstVisiblePosition() + index;
			getAdapter().getItemId(position);
			((VerticalInnerListView) itemView.findViewById(R.id.listview)).clickChildAt(x, y);
		}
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
			// Same stepping rule as the horizontal list: snap pull, then position += velocity * dt
			// / 1000, then friction.
			final float distanceToMinLimit = getDistanceToLimit();
			mVelocity += distanceToMinLimit * mSnapToFactor;
			mPosition += mVelocity * dt / 1000;
			mVelocity *= mFrictionFactor;
		}
	}

	/**
	 * Optional; while it is null, updateVerticalList reports nothing.
	 */
	private BidiListScrollListener listener;

	public void setScrollListener(BidiListScrollListener listener) {
		this.listener = listener;
	}
}
