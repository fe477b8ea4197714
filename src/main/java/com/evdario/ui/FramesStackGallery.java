/*
 * A horizontal pager that lays its child frames side by side and shows one at a time by scrolling
 * its content in steps of one page width. A drag moves the content, with a limited overscroll past
 * the first and last frames. On release, the gallery asks the FramesStackActivity singleton to
 * load another frame when an edge frame was dragged far enough. Otherwise it treats the release as
 * a tap, a fling or a settle to the nearest page. Page moves run through a Scroller that
 * computeScroll steps each frame; when it finishes, computeScroll commits the pending page,
 * notifies the listener and reports the end of scrolling. linkViews adds, replaces or removes
 * child frames by numeric operation code.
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
import com.evdario.activities.FramesStackActivity;

import java.util.Vector;

public class FramesStackGallery extends FrameLayout {
	
	/**
	 * Width of one page in pixels, starting at App.screenWidth and replaced by the view width in
	 * onSizeChanged; page i sits at scroll offset i * (spacing + frameWidth).
	 */
	private int frameWidth;
	
	/**
	 * Direction codes passed to FramesStackActivity.loadFrame.
	 */
	public static final int LOAD_FRAME_DIRECTION_RIGHT = 0;
	public static final int LOAD_FRAME_DIRECTION_LEFT = 1;
	
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	/**
	 * Compared with velocities computed in pixels per second, since computeCurrentVelocity is
	 * called with 1000 ms units.
	 */
	private static final int SNAP_VELOCITY = 600;
	
	/**
	 * Means no page is selected; onTouchEvent moves nothing while mCurrentScreen holds this value.
	 */
	public static final int INVALID_SCREEN = -1;
	public static final int FIRST_SCREEN = 0;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;

	private int mTouchState = TOUCH_STATE_REST;

	private float mLastMotionX;
	/**
	 * X position at ACTION_DOWN, used on release to measure the whole gesture's travel;
	 * resetTouchStatus sets it to -1.
	 */
	private float mFirstMotionX;
	

	private int mTouchSlop;
	private int mMaximumVelocity;
	/**
	 * mCurrentScreen is the committed page; mNextScreen is the target of a running snap, which
	 * computeScroll copies into mCurrentScreen once the Scroller finishes.
	 */
	private int mCurrentScreen = INVALID_SCREEN;
	private int mNextScreen = INVALID_SCREEN;
	private boolean mFirstLayout = true;
	private boolean fullScreenVideo = false;

	private OnScreenSwitchListener mOnScreenSwitchListener;
	private int spacing;
	/**
	 * Set during a drag when an edge frame is pulled past the release interval; read on ACTION_UP
	 * to request another frame.
	 */
	private boolean shouldLoadAnotherFrame;
	
	/**
	 * Both flags are set by every touch; hadInteraction is also set on each animation step and
	 * cleared in onLayout. When hadTouchEvent is false, snapToScreen announces the scroll start
	 * itself.
	 */
	public boolean hadTouchEvent;
	public boolean hadInteraction;
	
	/**
	 * Marks a snap started by a tap, so computeScroll skips galleryDidEndScrolling for it.
	 */
	private boolean singleTap;
	
	public PageControl pageControl;
	public boolean isRedrawingInterface; //this should lock the gallery
	
	public FramesStackGallery(Context context) {
		super(context);
		init();
	}

	/**
	 * Constructor that is called when inflating a view from XML. This is called
	 * when a view is being constructed from an XML file, supplying attributes
	 * that were specified in the XML file. This version uses a default style of
	 * 0, so the only attribute values applied are those in the Context's Theme
	 * and the given AttributeSet.
	 * 
	 * <p>
	 * The method onFinishInflate() will be called after all children have been
	 * added.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 */
	public FramesStackGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		mScroller = new Scroller(getContext());
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		
		// FrameLayout may skip onDraw without this, and onDraw here updates the page control.
		setWillNotDraw(false);

		frameWidth = App.screenWidth;
		spacing = 0;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mFirstLayout) {			
			// Aligns the scroll to the current page once on the first measure, e.g. page 2 with
			// width 720 and spacing 0 gives scrollX 1440.
			scrollTo(mCurrentScreen * (spacing + frameWidth), 0);
			mFirstLayout = false;			
		}		
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Logger.debug("FRAMESGALLERY", "FramesGallery: onLayout called.");
		// Places visible children left to right from x 0 at their measured sizes, ignoring the
		// given bounds; GONE children take no space.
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
		
		// A finished layout releases the redraw lock, so touches move pages again.
		isRedrawingInterface = false;
		hadInteraction = false;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		frameWidth = w;
		// Keeps the current page aligned after a resize, e.g. page 1 at new width 1080 scrolls to
		// 1080.
		scrollTo(mCurrentScreen * (spacing + frameWidth), 0);
		
		Logger.debug("FRAMESGALLERY", "frameWidth=" + frameWidth);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		hadTouchEvent = true;
		hadInteraction = true;
		
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		final int action = event.getAction(); 
		final float x = event.getX();

		// The tracker and flags are already updated at this point, but no scrolling or callbacks
		// happen while no page is current or the interface is redrawing; returning true keeps the
		// rest of the gesture coming here.
		if (mCurrentScreen == INVALID_SCREEN || isRedrawingInterface) {
			return true;
		}
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			
			mFirstMotionX = x;
			mLastMotionX = x;
			shouldLoadAnotherFrame = false;
			
			if (!mScroller.isFinished()) {
			
			}
			
			// Scrolling state starts at DOWN, so every move drags the content even below the touch
			// slop.
			mTouchState = TOUCH_STATE_SCROLLING;
			
			FramesStackActivity.getInstance().galleryWillBeginScrolling();			
			
			break;
		case MotionEvent.ACTION_MOVE:
			final int xDiff = (int) Math.abs(x - mLastMotionX);

			shouldLoadAnotherFrame = false;
			

			boolean xMoved;
			
			xMoved = xDiff > mTouchSlop;
				
			
			

			if (xMoved) {
				// Scroll if the user moved far enough along the X axis
				mTouchState = TOUCH_STATE_SCROLLING;
			}
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				
				// Positive when the finger moves left, which scrolls toward higher pages.
				int deltaX = (int) (mLastMotionX - x);

				mLastMotionX = x;

				final int scrollX = getScrollX();
				if (deltaX < 0) {
					
					
					
						// Reduces to left0 - scrollX - width/5, letting content overscroll one
						// fifth of the width left of the first frame: width 1000, first left 0,
						// scrollX -150 gives -50, so a delta of -80 is cut to -50.
						final int available = getChildAt(0).getLeft() - scrollX - getWidth() + (getWidth()*4/5);
						if (available < 0) { 
							scrollBy(Math.max(available, deltaX), 0);				
						}
				} else if (deltaX > 0) {
					
					
					// Mirrors the left limit: three 1000-wide frames end at 3000, so at scrollX
					// 2000 there is 200 left and scrollX can reach 2200.
					final int available = getChildAt(getChildCount() - 1).getRight() - scrollX - getWidth() + (getWidth()/5);
					if (available > 0) {
						scrollBy(Math.min(available, deltaX), 0);
					}
				}
				
				int availableToScroll = 0;
				// 15% of the width, e.g. 150 pixels at width 1000; overscroll beyond this arms a
				// frame load.
				int releaseInterval = (int) (getWidth()*0.15f);
				// Measures overscroll past the edge using scrollX read before scrollBy: one
				// 1000-wide frame at scrollX 180 gives 180, which exceeds 150; on page 0 it is
				// -scrollX, and on the last page it is how far the view passes that frame's right
				// edge.
				if (getChildCount() == 1 && scrollX > 0) {
					availableToScroll = - getChildAt(getChildCount() - 1).getRight() + scrollX + getWidth();						
				} else if (mCurrentScreen == 0) {
					availableToScroll = getChildAt(0).getLeft() - scrollX;
				} else if (mCurrentScreen == getChildCount() - 1) {
					availableToScroll = - getChildAt(getChildCount() - 1).getRight() + scrollX + getWidth();	
				}
				
				// shouldLoadAnotherFrame was cleared at the start of this move, so only the latest
				// move decides whether a load is armed.
				if (availableToScroll > releaseInterval) {
					FramesStackActivity.getInstance().showMoreContentsLabels(true);
					shouldLoadAnotherFrame = true;
				} else {
					FramesStackActivity.getInstance().showMoreContentsLabels(false);
				}
			}
			
			break;
		case MotionEvent.ACTION_UP:
			if (mTouchState == TOUCH_STATE_SCROLLING) {		
				final VelocityTracker velocityTracker = mVelocityTracker;
				velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				int velocityX = (int) velocityTracker.getXVelocity();

				int xDiffSinceStart = (int) Math.abs(x - mFirstMotionX);
				Logger.debug("TOUCH", "xDiffSinceStart: " + xDiffSinceStart + " mFirstMotion: " + mFirstMotionX + " x: " + x + " velocityX: s" + velocityX);
				singleTap = false;
				Logger.debug("", "xDiff: " + xDiffSinceStart);
				// Release checks run in this order: edge load, tap, fling, nearest page. On page
				// 0, positive scrollX (a single frame dragged left) loads to the right, negative
				// loads to the left.
				if (mCurrentScreen == 0 && shouldLoadAnotherFrame) {
					FramesStackActivity.getInstance().loadFrame(
							getScrollX() > 0 
								? FramesStackGallery.LOAD_FRAME_DIRECTION_RIGHT 
									: FramesStackGallery.LOAD_FRAME_DIRECTION_LEFT);
					snapToDestination();
					
					
				} else if (mCurrentScreen == getChildCount() - 1 && shouldLoadAnotherFrame) {
					FramesStackActivity.getInstance().loadFrame(FramesStackGallery.LOAD_FRAME_DIRECTION_RIGHT);
					snapToDestination();
				} else if (velocityX == 0 && xDiffSinceStart <= 30) { //TODO: lock when ctx menu
					singleTap = true;					
					hadTouchEvent = false;
					snapToDestination();
				}

				else if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
					// Fling hard enough to move left
					snapToScreen(mCurrentScreen - 1);
				} else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
					// Fling hard enough to move right
					snapToScreen(mCurrentScreen + 1);
				} else {
					// Neither a load, a tap nor a strong enough fling toward an existing page, so
					// settle on the nearest page.
					snapToDestination();
				}
				resetTouchStatus();
				
			}
			mTouchState = TOUCH_STATE_REST;	
			
				break;			
		case MotionEvent.ACTION_CANCEL:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				// Cancel drops any armed load and hides the labels before settling.
				shouldLoadAnotherFrame = false;
				FramesStackActivity.getInstance().showMoreContentsLabels(false);
				snapToDestination();
			}
			resetTouchStatus();
			mTouchState = TOUCH_STATE_REST;
			break;
		}

		return true;

	}
	
	/**
	 * Returns the tracker to the system pool; the next touch obtains a fresh one.
	 */
	public void resetTouchStatus() {
        if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
        }
        mFirstMotionX = -1;

	}
	
	public void snapToDestination() {
		
		final int screenWidth = frameWidth + spacing;
		// Rounds to the nearest page: width 1000, scrollX 1499 gives page 1, 1500 gives page 2,
		// and -200 gives page 0.
		final int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
		snapToScreen(whichScreen);
	}
	
	public void snapToScreen(int whichScreen) {
		// While an animation is running, the request is dropped and the running snap keeps its
		// target.
		if (!mScroller.isFinished()) {			
			Logger.debug("LAYOUT", "mScroller finished");
			return;
		}
		
		// Clamps to existing pages: 5 with three children becomes 2; with no children it becomes
		// 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mNextScreen = whichScreen;
		
		final int newX = whichScreen * (spacing + frameWidth);
		final int delta = newX - getScrollX();
		
		Logger.debug("FRAMESGALLERY", "frameWidth: " + frameWidth + " whichScreen: " + whichScreen + " newX: " + newX + " delta:" + delta);
		
		if (!hadTouchEvent) {
			FramesStackActivity.getInstance().galleryWillBeginScrolling();
		}
		
		// Duration is 2 ms per pixel, so a 500-pixel move takes 1000 ms; a zero delta still lets
		// computeScroll commit mNextScreen.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
	}			
	
	@Override
	public void computeScroll() {
		// While the Scroller runs, each draw applies its position and schedules another; once it
		// stops with a target pending, the target is clamped again, since children may have
		// changed, then committed and announced.
		if (mScroller.computeScrollOffset()) {
			hadInteraction = true;
			
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != INVALID_SCREEN) {
			mCurrentScreen = Math.max(0, Math.min(mNextScreen, getChildCount() - 1));
			Logger.debug("", "mCurrentScreen: " + mCurrentScreen);
			if (mOnScreenSwitchListener != null) {
				mOnScreenSwitchListener.onScreenSwitched(mCurrentScreen);
			}
			mNextScreen = INVALID_SCREEN;
			
			// A tap's snap consumes the flag here instead of reporting the end of scrolling.
			if (!singleTap) {
				hadTouchEvent = false;			
				FramesStackActivity.getInstance().galleryDidEndScrolling();
			} 
			else {
				singleTap = false;
			}
			
		}
	}
	
	/**
	 * Returns the index of the currently displayed screen.
	 * 
	 * @return The index of the currently displayed screen.
	 */
	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	/**
	 * Sets the current screen.
	 * 
	 * @param currentScreen
	 *            The new screen.
	 */
	public void setCurrentScreen(int currentScreen) {
		// Jumps without animation, stopping any running snap; passing INVALID_SCREEN clears the
		// selection, which blocks touch movement.
		if (currentScreen != INVALID_SCREEN) {
			
			mScroller.abortAnimation();
			
			mCurrentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
			scrollTo(mCurrentScreen * (spacing + frameWidth), 0);				
			invalidate();
		}
		else {
			mCurrentScreen = currentScreen;
		}
	}
	
	public boolean isMoving() {
		
		// True while a snap animation is still running.
		return !mScroller.isFinished();
	}

	
	public void setPageControl(PageControl pControl) {
		this.pageControl = pControl;
	}
	
	public void setPageControlVisible(boolean b) {
		// pageControl must have been set through setPageControl first; onDraw relies on it too.
		pageControl.setVisibility( b ? View.VISIBLE : View.INVISIBLE);		
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
		mOnScreenSwitchListener = onScreenSwitchListener;
	}
	
	public void linkViews(Vector<FrameView> v, int op, int frames) { // frames = index for insert op
		
		switch (op) {
		// Clears all frames and resets page, target, touch state and scroll.
		case 0:
			removeAllViews();
			mCurrentScreen = INVALID_SCREEN;
			mNextScreen = INVALID_SCREEN;
			mTouchState = TOUCH_STATE_REST;
			scrollTo(0, 0);
			requestLayout();
			break;
			
		case 50:
			// Appends the last element of v as a new final page.
			addView(v.lastElement());
			requestLayout();
			break;
			
		case 51:
			// Prepends the first element of v, then moves to page 1 so the frame that was at index
			// 0 stays on screen.
			addView(v.firstElement(), 0);
			mCurrentScreen = 1;
			scrollTo(mCurrentScreen * (spacing + frameWidth), 0);
			requestLayout();
			break;
			
		case 52:
			// Replaces the child at index frames with v.get(frames).
			removeViewAt(frames);
			addView(v.get(frames), frames);
			requestLayout();
			break;
			
		case 53:
			// Removes the first frames children; any other op value does nothing.
			removeViews(0, frames);
			requestLayout();
			break;
		}
	}
	
	public void moveToNextFrame() {
		int currentFrameIndex = this.getCurrentScreen();
		
		// snapToScreen clamps the index, so on the last page this settles on that page.
		snapToScreen(currentFrameIndex + 1);
	}
	
 
	/**
	 * Listener for the event that the gallery has switched to a new screen.
	 */
	public static interface OnScreenSwitchListener {
		/**
		 * Notifies listeners about the new screen. Runs after the animation
		 * completed.
		 * 
		 * @param screen The new screen index.
		 */
		void onScreenSwitched(int screen);
	}

	public void setFullScreenVideo(boolean fullScreenVideo) {
		this.fullScreenVideo = fullScreenVideo;
	}

	public boolean isFullScreenVideo() {
		return fullScreenVideo;
	}
	
	public void removeFrameAt(int index) {
		// Removes a child without changing mCurrentScreen.
		removeViewAt(index);
		requestLayout();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Resets the page control's hidesForSinglePage flag on every draw.
		pageControl.hidesForSinglePage = false;
	}
}
