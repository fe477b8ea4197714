/*
 * A horizontally paging view that lays its children side by side and lets the user drag or fling
 * between them, always settling on a whole page through a Scroller animation. onTouchEvent moves
 * the scroll position within limits at the first and last child, then on release picks a target
 * from overscroll, tap, fling velocity or nearest page. snapToScreen starts the animation, and
 * computeScroll advances it and commits mCurrentScreen when it ends, notifying the listener.
 * Scroll start, scroll end, taps and edge overscroll are reported to the FramesActivity singleton,
 * which may load another frame; linkViews edits the children by instruction code.
 */
package com.evdario.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.evdario.App;
import com.evdario.Logger;
import com.evdario.activities.FramesActivity;

import java.util.Vector;

public class FramesGallery extends FrameLayout {
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	private static final int SNAP_VELOCITY = 600;

	/**
	 * While mCurrentScreen holds this value, onTouchEvent ignores gestures and
	 * toggleMoreContentsLabels does nothing.
	 */
	public static final int INVALID_SCREEN = -1;

	private int mTouchState = TOUCH_STATE_REST;

	private int mTouchSlop;
	private float mLastMotionX;
	private float mFirstMotionX;

	public static final int LOAD_FRAME_DIRECTION_RIGHT = 0;
	public static final int LOAD_FRAME_DIRECTION_LEFT = 1;

	private int frameWidth;

	private int spacing;
	private int mCurrentScreen = INVALID_SCREEN;
	/**
	 * Target page of the running snap; computeScroll copies it into mCurrentScreen once the
	 * Scroller finishes, then resets it to INVALID_SCREEN.
	 */
	private int mNextScreen = INVALID_SCREEN;
	private boolean mFirstLayout = true;

	public static final int FIRST_SCREEN = 0;

	private OnScreenSwitchListener mOnScreenSwitchListener;
	private int mMaximumVelocity;
	/**
	 * Set by toggleMoreContentsLabels when the drag past an edge exceeds its tolerance and cleared
	 * on every move; on release it decides whether another frame is requested.
	 */
	private boolean shouldLoadAnotherFrame;
	/**
	 * Marks a release classified as a tap, so computeScroll skips the end-of-scroll callback for
	 * the snap that follows it.
	 */
	private boolean singleTap;

	public boolean hadInteraction;
	public boolean hadTouchEvent;
	private boolean fullScreenVideo = false;

	public boolean isRedrawingInterface;

	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	public FramesGallery(Context context) {
		super(context);
		init();
	}

	public FramesGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	

	private void init() {
		mScroller = new Scroller(getContext());
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		setWillNotDraw(false);

		// Replaced by the real width in onSizeChanged; every page offset is page index times
		// (spacing + frameWidth).
		frameWidth = App.screenWidth;
		spacing = 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The page offset is applied once, so the first drawn frame shows the current page; page 2
		// with frameWidth 1080 scrolls to 2160.
		if (mFirstLayout) {
			scrollTo(mCurrentScreen * (spacing + frameWidth), 0);
			mFirstLayout = false;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Logger.debug("FRAMESGALLERY","FramesGallery: onLayout called.");
		// Children are placed left to right at their measured widths, top aligned; GONE children
		// take no horizontal space.
		int childLeft = 0;
		final int count = getChildCount();

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
				Logger.debug("LAYOUT", "childLeft: " + childLeft + " childWidth: " + childWidth + " child.getMeasuredHeight():" + child.getMeasuredHeight());
				childLeft += childWidth;				
			}
		}

		// Clearing isRedrawingInterface here lets onTouchEvent handle gestures again after a
		// relayout.
		isRedrawingInterface = false;
		hadInteraction = false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		frameWidth = w;
		// Re-applying the offset keeps the same page in view after the width changes.
		scrollTo(mCurrentScreen * (spacing + frameWidth), 0);
		
		Logger.debug("FRAMESGALLERY", "frameWidth="+frameWidth);
	}

	/**
	 * Distance past the edge is child 0's left minus scrollX on the first page, or scrollX plus
	 * width minus the last child's right on the last page or with one child scrolled right; middle
	 * pages keep 0. Tolerance is 15% of width, so at width 1000 a drag over 150 px past the edge
	 * shows the labels and arms loading.
	 */
	private void toggleMoreContentsLabels(int scrollX) {
		if(mCurrentScreen != INVALID_SCREEN) {
			int distanceFromRightCorner=0;
			int tolerance = (int) (0.15f*(getWidth()));
			if(getChildCount()==1 && scrollX>0) {
				distanceFromRightCorner = -(getChildAt(getChildCount()-1).getRight())+scrollX+getWidth();
			} else if(mCurrentScreen == 0) {
				distanceFromRightCorner = getChildAt(0).getLeft()-scrollX;				
			} else if(mCurrentScreen == getChildCount()-1) {
				distanceFromRightCorner = -(getChildAt(getChildCount()-1).getRight())+scrollX+getWidth();
			}

			if(distanceFromRightCorner>tolerance) {				
				FramesActivity.getInstance().showMoreContentsLabels(true);
				shouldLoadAnotherFrame = true;
			} else {				
				FramesActivity.getInstance().showMoreContentsLabels(false);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		hadTouchEvent=true;
		hadInteraction = true;
		// The tracker is obtained lazily and recycled in resetTouchStatus after each release.
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);

		final int action = ev.getAction();
		final float x = ev.getX();
		// Events are still consumed (true is returned) while no page is current or the interface
		// is redrawing.
		if (mCurrentScreen != INVALID_SCREEN && !isRedrawingInterface) {
			switch (action) {
			case MotionEvent.ACTION_DOWN: {

				// Touching during a snap stops it where it is, so the drag continues from the
				// current position.
				if (!mScroller.isFinished())
					mScroller.abortAnimation();

				mFirstMotionX = x;
				mLastMotionX = x;

				mTouchState = TOUCH_STATE_SCROLLING;

				FramesActivity.getInstance().galleryWillBeginScrolling();

				break;
			}

			case MotionEvent.ACTION_MOVE: {
				final int xDiff = (int) Math.abs(x - mLastMotionX);
				shouldLoadAnotherFrame = false;

				boolean xMoved = xDiff > mTouchSlop;

				if (xMoved) {
					mTouchState = TOUCH_STATE_SCROLLING;
				}

				if (mTouchState == TOUCH_STATE_SCROLLING) {
					FramesActivity.getInstance().updateVideoLayout();

					// deltaX is positive when the finger moves left, which scrolls toward later
					// pages.
					final int deltaX = (int) (mLastMotionX - x);
					mLastMotionX = x;
					final int scrollX = getScrollX();
					if (deltaX < 0) {						
						// This reduces to child 0's left minus scrollX minus width/5, so
						// overscroll stops one fifth of the width before the first child. Width
						// 1000, left 0: at scrollX -180 it is -20, and a deltaX of -50 is clamped
						// to -20, stopping at -200.
						int rightBoundarySeparation = getChildAt(0).getLeft()-scrollX-getWidth()+(4*getWidth()/5);						
						if(rightBoundarySeparation<0) {							
							scrollBy(Math.max(rightBoundarySeparation, deltaX), 0);
						}
					} else if (deltaX > 0) {						
						// Mirror of the left limit: the view may scroll at most width/5 beyond the
						// last child's right edge; right 3000, width 1000, scrollX 2000 allows 200
						// more pixels.
						int rightBoundarySeparation = getChildAt(getChildCount()-1).getRight()-scrollX-getWidth()+(getWidth()/5);						
						if(rightBoundarySeparation>0) {
							scrollBy(Math.min(rightBoundarySeparation, deltaX), 0);
						}
					}

					toggleMoreContentsLabels(scrollX);
				}
				break;
			}

			case MotionEvent.ACTION_UP: {
				if (mTouchState == TOUCH_STATE_SCROLLING) {
					final VelocityTracker velocityTracker = mVelocityTracker;
					// Pixels per second, capped at the system maximum fling velocity; positive
					// when the finger moves right.
					velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
					int velocityX = (int) velocityTracker.getXVelocity();					

					int xDiffSinceStart =  (int) Math.abs(x-mFirstMotionX);
					Logger.debug("TOUCH", "xDiffSinceStart: "+xDiffSinceStart+" mFirstMotion: "+mFirstMotionX+" x: "+ x+ " velocityX: s"+velocityX);
					singleTap=false;
					Logger.debug("", "xDiff: " +xDiffSinceStart);						
					Logger.debug("TOUCH", "xDiffSinceStart: velocityX "+ velocityX+" xDiffSinceStart <= 30 "+(xDiffSinceStart<=30)+" xDiffSinceStart "+xDiffSinceStart);

					// Order matters: an armed load request at either end wins over tap and fling.
					// On page 0 a positive scroll means a single child dragged right, otherwise
					// the drag went past the left edge.
					if(mCurrentScreen==0 && shouldLoadAnotherFrame) {
						FramesActivity.getInstance().loadFrameIfStory( getScrollX()>0 ? LOAD_FRAME_DIRECTION_RIGHT : LOAD_FRAME_DIRECTION_LEFT );
						snapToDestination();
					} else if(mCurrentScreen==getChildCount()-1 && shouldLoadAnotherFrame) {
						FramesActivity.getInstance().loadFrameIfStory(LOAD_FRAME_DIRECTION_RIGHT);
						snapToDestination();
					} else if(velocityX==0 && xDiffSinceStart<=30) {
						singleTap=true;
						hadTouchEvent=false;
						FramesActivity.getInstance().galleryTouched(mCurrentScreen);
						snapToDestination();	
					} else if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
						// Fling enough to move left
						snapToScreen(mCurrentScreen - 1);
					} else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
						// Fling enough to move right
						snapToScreen(mCurrentScreen + 1);
					} else {
						// A slow drag settles on whichever page is nearest to the current scroll
						// position.
						snapToDestination();
					}
					resetTouchStatus();
				}
				mTouchState = TOUCH_STATE_REST;
				break;
			}

			case MotionEvent.ACTION_CANCEL:
				snapToDestination();
				mTouchState = TOUCH_STATE_REST;
				break;
			}
		}
		return true;
	}

	public void resetTouchStatus() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}

		// -1 marks that no gesture start is recorded.
		mFirstMotionX=-1;
	}

	public void snapToDestination() {
		// Adding half a page before the integer division rounds to the nearest page: with page
		// width 1000, scrollX 1499 gives 1 and 1500 gives 2.
		int whichScreen = (getScrollX() + ((frameWidth + spacing) / 2)) / (frameWidth + spacing);		
		snapToScreen(whichScreen);
	}

	public void snapToScreen(int whichScreen) {
		// A request is dropped while another animation runs, so the earlier target wins.
		if(!mScroller.isFinished()) {
			Logger.debug("LAYOUT", "mScroller finished");
			return;
		}

		// Clamped to existing children; with no children the target becomes 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mNextScreen = whichScreen;

		final int newX = whichScreen * (spacing + frameWidth);
		final int delta = newX - getScrollX();

		Logger.debug("FRAMESGALLERY", "frameWidth: " + frameWidth+" whichScreen: "+whichScreen+" newX: "+newX+" delta:"+delta);

		// Touch gestures already signalled the start at ACTION_DOWN, so only programmatic snaps
		// signal it here.
		if(!hadTouchEvent)
			FramesActivity.getInstance().galleryWillBeginScrolling();

		// Duration is twice the distance in milliseconds (400 px takes 800 ms); even a zero-length
		// scroll lets computeScroll commit mNextScreen.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Runs on each frame while the Scroller animates; the else branch runs once when it ends.
		if (mScroller.computeScrollOffset()) {
			hadInteraction=true;
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			toggleMoreContentsLabels(mScroller.getCurrX());
			if(hadTouchEvent)
				FramesActivity.getInstance().updateVideoLayout();
			postInvalidate();
		} else if (mNextScreen != INVALID_SCREEN) {
			// Clamped again because children may have been removed while the animation ran.
			mCurrentScreen = Math.max(0, Math.min(mNextScreen, getChildCount() - 1));
			Logger.debug("", "mCurrentScreen: "+mCurrentScreen);
			if (mOnScreenSwitchListener != null)
				mOnScreenSwitchListener.onScreenSwitched(mCurrentScreen);
			mNextScreen = INVALID_SCREEN;
			// After a tap the end-of-scroll callback is skipped once and the tap flag consumed.
			if(!singleTap) {
				hadTouchEvent=false;
				FramesActivity.getInstance().galleryDidEndScrolling();
			} else {
				singleTap=false;
			}
		}
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	public void setCurrentScreen(int currentScreen) {		
		// INVALID_SCREEN is stored as is, which disables touch handling; other values are clamped
		// and shown at once without animation.
		if(currentScreen !=-1) {
			mScroller.abortAnimation();
			mCurrentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
			scrollTo(mCurrentScreen * (spacing + frameWidth), 0);
			invalidate();
		} else {
			mCurrentScreen = currentScreen;
		}
	}

	public boolean isMoving() {
		return (!mScroller.isFinished());
	}

	public void finishScrolling() {
		// After aborting, the snap starts from wherever the view actually stopped, so it lands on
		// the nearest page rather than necessarily on mNextScreen.
		if (mNextScreen != INVALID_SCREEN) {
			mCurrentScreen = mNextScreen;
		}
		mScroller.abortAnimation();

		snapToDestination();
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
		mOnScreenSwitchListener = onScreenSwitchListener;
	}

	public void linkViews(Vector<FrameView> frames, int setInstructions, int frameInIndex) {
		// Codes: 0 clears children and resets paging state, 50 appends the vector's last frame, 51
		// prepends its first, 52 replaces the child at frameInIndex, 53 drops the first
		// frameInIndex children; other codes do nothing.
		switch(setInstructions) {
		case 0 : // remove all frames
			removeAllViews();
			mCurrentScreen=INVALID_SCREEN;
			mNextScreen = INVALID_SCREEN;
			mTouchState = TOUCH_STATE_REST;
			scrollTo(0, 0);
			requestLayout();
			break;
		case 50 : // add frame on the right
			addView(frames.lastElement());
			requestLayout();
			break;
		case 51 : // add frame on the left
			addView(frames.firstElement(),0);
			// The insert shifts former page 0 to index 1, so moving to page 1 keeps it in view.
			mCurrentScreen=1;
			scrollTo(mCurrentScreen * (spacing + frameWidth), 0);
			requestLayout();
			break;
		case 52 : // replace frame
			removeViewAt(frameInIndex);
			addView(frames.get(frameInIndex), frameInIndex);
			requestLayout();
			break;
		case 53 : // remove frames on the left
			removeViews(0, frameInIndex);
			requestLayout();
			break;
		}
	}

	public void moveToNextFrame() {
		// snapToScreen clamps the index, so on the last page this snaps back to the same page.
		int mViewIndex = getCurrentScreen() + 1;
		snapToScreen(mViewIndex);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public void setFullScreenVideo(boolean fullScreenVideo) {
		// The flag is only stored here and read back by isFullScreenVideo.
		this.fullScreenVideo = fullScreenVideo;
	}

	public boolean isFullScreenVideo() {		
		return fullScreenVideo;
	}

	public void removeFrameAt(int mFrameInIndex) {
		removeViewAt(mFrameInIndex);
		requestLayout();
	}
}
