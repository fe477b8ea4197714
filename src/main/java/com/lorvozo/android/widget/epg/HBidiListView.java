/*
 * Adds horizontal drag and fling scrolling of EPG rows on top of the vertical list it extends.
 * onTouchEvent records where a touch starts and turns it into a scroll once it leaves a square of
 * touchScrollThreshold pixels. On release it either forwards a click to the inner row under the
 * finger or hands the release velocity to a Dynamics object, whose runnable keeps moving the rows
 * frame by frame. hScrollList writes the clamped horizontal offset into the static mListTop, which
 * every HorizontalInnerListView reads when relaid out, and pushes the offset to TopListView and
 * the time bar when they exist. Every event is also passed on to the superclass.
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

public class HBidiListView extends VerticalOuterListView {
	/**
	 * Units argument for computeCurrentVelocity, so velocities come out in pixels per second.
	 */
	private static final int PIXELS_PER_SECOND = 1000;
	private static final float POSITION_TOLERANCE = 0.4f;
	private static final float VELOCITY_TOLERANCE = 0.5f;
	private static final int INVALID_INDEX = -1;
	private static final int KEYPAD_HORIZONTAL_SCROLL = 50;

	/**
	 * Shared by all instances and read directly by HorizontalInnerListView as the horizontal
	 * offset of every row; hScrollList clamps it to the range getWidth() - mEpgWidth up to 0, and
	 * each constructor resets it to 0.
	 */
	static int mListTop = 0;
	/**
	 * Value of mListTop when the current drag began; hScrollList adds the drag distance to it.
	 */
	private int mListTopStart;
	private int mEpgWidth;

	public Dynamics mHorizontalDynamics;
	private VelocityTracker mVelocityTracker;

	public static final int TOUCH_STATE_RESTING = 0;
	public static final int TOUCH_STATE_CLICK = 1;
	public static final int TOUCH_STATE_SCROLL = 2;

	private int mTouchState = TOUCH_STATE_RESTING;

	private int mTouchStartX;
	private int mTouchStartY;
	public Runnable mHorizontalDynamicsRunnable;
	private Rect mRect;

	private int touchScrollThreshold;

	public HBidiListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mListTop = 0;
		touchScrollThreshold = getResources().getDimensionPixelSize(
				R.dimen.epg_component_touchscroll_threshold);
	}

	public void setBidiAdapter(BaseAdapter adapter) {
		this.setAdapter(adapter);
		this.setDynamics(new SimpleDynamics(0.9f, 0.0f));
	}

	public void setmEpgWidth(int mEpgWidth) {
		this.mEpgWidth = mEpgWidth;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A new gesture begins whenever the state is resting, so the start point and mListTopStart
		// are captured before the switch handles the event.
		if (mTouchState == TOUCH_STATE_RESTING)
			hStartTouch(ev);

		boolean localReturn = true;

		final int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Stops any running fling so the finger takes over from the current offset.
			removeCallbacks(mHorizontalDynamicsRunnable);

			mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(ev);
			break;

		case MotionEvent.ACTION_UP:

			if (mTouchState == TOUCH_STATE_CLICK) {
				// Raw coordinates are screen coordinates, matching the getLocationOnScreen bounds
				// used to find the child.
				clickChildAt((int) ev.getRawX(), (int) ev.getRawY());

				// if click endTouch
				endTouch(0);

			} else {
				// The release velocity in pixels per second becomes the starting velocity of the
				// fling in endTouch.
				mVelocityTracker.addMovement(ev);
				mVelocityTracker.computeCurrentVelocity(PIXELS_PER_SECOND);
				float xVel = mVelocityTracker.getXVelocity();

				// Scroll
				endTouch(xVel);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			
			mVelocityTracker.addMovement(ev);

			if (mTouchState == TOUCH_STATE_CLICK) {
				hStartScrollIfNeeded(ev);
			}

			if (mTouchState == TOUCH_STATE_SCROLL) {
				// The argument is the drag distance from the start x, not a velocity.
				hScrollList(((int) ev.getX() - mTouchStartX));
			}
			break;

		default:
			if (mVelocityTracker != null)
				mVelocityTracker.clear();

			endTouch(0);
			break;
		}

		// The superclass still sees every event; any exception it throws is swallowed and
		// localReturn stays true.
		try {
			localReturn = super.onTouchEvent(ev);
		} catch (Exception e) {
			System.out.println("multitouch error");
		}
		return localReturn;
	}

	private void hStartTouch(MotionEvent ev) {

		mTouchStartX = (int) ev.getX();
		mTouchStartY = (int) ev.getY();
		mListTopStart = mListTop;

		mTouchState = TOUCH_STATE_CLICK;

	}

	private boolean hStartScrollIfNeeded(MotionEvent ev) {

		int x = (int) ev.getX();
		int y = (int) ev.getY();

		// Moving past the threshold on either axis, vertical too, switches to scroll; e.g. with
		// threshold 10 and start x 100, x 111 scrolls while x 110 stays a click.
		if (x < (mTouchStartX - touchScrollThreshold)
				|| x > (mTouchStartX + touchScrollThreshold)
				|| y < (mTouchStartY - touchScrollThreshold)
				|| y > (mTouchStartY + touchScrollThreshold)) {
			mTouchState = TOUCH_STATE_SCROLL;
			return true;
		}

		return false;

	}

	/**
	 * Cancels pending fling frames and drops the dynamics; a later endTouch then builds a runnable
	 * but posts nothing because the dynamics are null.
	 */
	public void destroy() {
		if (mHorizontalDynamicsRunnable != null) {
			removeCallbacks(mHorizontalDynamicsRunnable);
		}

		mVelocityTracker = null;
		mHorizontalDynamics = null;
		mHorizontalDynamicsRunnable = null;

	}

	public void hScrollList(int xVel) {
		// Does nothing when the whole grid already fits the view width.
		if (mEpgWidth > getWidth()) {
			// Clamped to getWidth() - mEpgWidth up to 0; e.g. width 800, mEpgWidth 2000, start 0
			// and drag -1500 give -1500, which clamps to -1200 so the grid's right edge meets the
			// view's right edge.
			mListTop = mListTopStart + xVel;

			// check for borders
			if (mListTop > 0)
				mListTop = 0;
			else if (getWidth() - mListTop > mEpgWidth)
				mListTop = getWidth() - mEpgWidth;

			// Each child is cast as a ViewGroup whose first child is a HorizontalInnerListView;
			// relaying it out moves its items to the new mListTop.
			for (int i = 0; i < getChildCount(); i++) {
				// re-layout inner listview children
				((HorizontalInnerListView) ((ViewGroup) getChildAt(i))
						.getChildAt(0)).fanneLaLayoutEStatteCittu();
			}

			// TopListView gets the unclamped start plus drag, while the time bar scrolls by the
			// clamped offset, negated because scrollTo moves content the opposite way.
			if (TopListView.getmInstance() != null)
				TopListView.getmInstance().forceScrollList(mListTopStart + xVel);
			if (EpgComponent.HTimeBarContainer.getmInstance() != null)
				EpgComponent.HTimeBarContainer.getmInstance().scrollTo(-mListTop, 0);
		}
	}
	
	/**
	 * Sets the dynamics object which will handle physics for scrolling the
	 * child list.
	 */

	public void setDynamics(Dynamics d) {
		// Carries over the previous position and velocity so swapping dynamics mid-fling doesn't
		// jump.
		if (mHorizontalDynamics != null) {
			d.setState(mHorizontalDynamics.getPosition(),
					mHorizontalDynamics.getVelocity(),
					AnimationUtils.currentAnimationTimeMillis());
		}
		mHorizontalDynamics = d;

		// set proper base boundaries on new dynamic state
		mHorizontalDynamics.setMinPosition(-mEpgWidth);
		// Bounds use mEpgWidth as it is at this call; a later setmEpgWidth doesn't update them.
		mHorizontalDynamics.setMaxPosition(0);
	}

	/**
	 * Ends the touch and lets the dynamics scroll the list on.
	 * 
	 * @param xVel horizontal velocity at the end of the touch
	 */

	public void endTouch(float xVel) {
		mTouchState = TOUCH_STATE_RESTING;

		// The runnable is built once and reused so removeCallbacks in ACTION_DOWN and destroy can
		// cancel it.
		if (mHorizontalDynamicsRunnable == null) {
			mHorizontalDynamicsRunnable = new Runnable() {
				public void run() {
					if (mHorizontalDynamics != null) {
						mHorizontalDynamics
								.update(AnimationUtils.currentAnimationTimeMillis());
						updateHorizontalList();
						if (!mHorizontalDynamics.isAtRest(VELOCITY_TOLERANCE,
								POSITION_TOLERANCE)) {
							// Re-posts itself about every 16 ms until both velocity and position
							// are within VELOCITY_TOLERANCE and POSITION_TOLERANCE.
							postDelayed(this, 16);
						}
					}
				}
			};
		}

		if (mHorizontalDynamics != null) {
			mHorizontalDynamics.setState(mListTop, xVel,
					AnimationUtils.currentAnimationTimeMillis());
			this.post(mHorizontalDynamicsRunnable);
		}

	}

	private void updateHorizontalList() {
		// Making the start equal the current offset lets hScrollList set mListTop to the dynamics
		// position, clamped; e.g. offset -100 and position -140.6 give delta -40 and offset -140.
		mListTopStart = mListTop;
		hScrollList((int) mHorizontalDynamics.getPosition() - mListTopStart);
	}
	
	private int getContainingChildIndex(int x, int y) {
		
		if (mRect == null) {
            mRect = new Rect();
        }

		// Returns the first child whose on-screen rectangle contains the point, or INVALID_INDEX.
		for (int i = 0; i < getChildCount(); i++) {
			
			int[] childPosition = new int[2];
			getChildAt(i).getLocationOnScreen(childPosition);
			
			mRect.set(childPosition[0],
	    			  childPosition[1],
	    			  childPosition[0] + getChildAt(i).getWidth(),
	    			  childPosition[1] + getChildAt(i).getHeight());
			
			if (mRect.contains(x, y)) {
				return i;
			}
		}
		return INVALID_INDEX;
	}

	/**
	 * Finds the row under the screen point and lets its inner list (id listview) find and click
	 * the item at the same point.
	 */
	private void clickChildAt(int x, int y) {
		int index = getContainingChildIndex(x, y);
		if (index != INVALID_INDEX) {
			View itemView = getChildAt(index);
			int position = getFirstVisiblePosition() + index;
			getAdapter().getItemId(position);
			((HorizontalInnerListView)itemView.findViewById(R.id.listview)).clickChildAt(x, y);
		}
	}

	class SimpleDynamics extends Dynamics {
		private float mFrictionFactor;
		private float mSnapToFactor;

		/**
		 * frictionFactor scales velocity on each update; snapToFactor turns getDistanceToLimit()
		 * into extra velocity, and setBidiAdapter passes 0 for it.
		 */
		public SimpleDynamics(float frictionFactor, float snapToFactor) {
			mFrictionFactor = frictionFactor;
			mSnapToFactor = snapToFactor;
		}

		/**
		 * Velocity is per second and dt in milliseconds; e.g. velocity 1000 and dt 16 add 16 to
		 * the position, then friction 0.9 leaves 900. Friction applies once per update whatever dt
		 * is.
		 */
		@Override
		protected void onUpdate(int dt) {
			// apply snap to force
			mVelocity += getDistanceToLimit() * mSnapToFactor;

			// integrate velocity onto position
			mPosition += mVelocity * dt / 1000;

			// apply friction to velocity
			mVelocity *= mFrictionFactor;

		}
	}

}
