/*
 * Turns a fling into one of four abstract swipe callbacks that a subclass implements. onFling
 * first drops flings with too much vertical travel. It then tests left, right, up and down in that
 * order, each needing enough travel and speed along its axis. The first test that passes fires its
 * callback and returns true.
 */
package it.audi.connectionbox.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
	
    /**
     * Limits in dp, turned into pixels by dp2px: minimum travel, minimum speed along the swipe
     * axis, and the most vertical drift allowed.
     */
    private static final int SWIPE_MIN_DISTANCE = 160;
    private static final int SWIPE_THRESHOLD_VELOCITY = 150;
    private static final int SWIPE_MAX_OFF_PATH = 400;
    
    private Context context;
    
    public SwipeGestureDetector(Context context) {
    	this.context = context;
    }
    
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean result = false;
		
		float diffX = e1.getX() - e2.getX();
		float diffY = e1.getY() - e2.getY();
		// This cap is checked before any direction test, so a long up or down fling is also
		// dropped, e.g. one with more than 800.5 px of vertical travel at density 2.
		if (Math.abs(e1.getY() - e2.getY()) > dp2px(SWIPE_MAX_OFF_PATH)) {
			return false;
		} else { // right to left swipe
			// The horizontal tests come first, so a diagonal fling that passes on both axes
			// reports only left or right.
			if (diffX > dp2px(SWIPE_MIN_DISTANCE) && Math.abs(velocityX) > dp2px(SWIPE_THRESHOLD_VELOCITY)) {
				swipeLeft();
				result = true;
			} else if (e2.getX() - e1.getX() > dp2px(SWIPE_MIN_DISTANCE) && Math.abs(velocityX) > dp2px(SWIPE_THRESHOLD_VELOCITY)) {
				swipeRight();
				result = true;
			} else if (diffY > dp2px(SWIPE_MIN_DISTANCE) && Math.abs(velocityY) > dp2px(SWIPE_THRESHOLD_VELOCITY)) {
				swipeUp();
				result = true;
			} else if (e2.getY() - e1.getY() > dp2px(SWIPE_MIN_DISTANCE) && Math.abs(velocityY) > dp2px(SWIPE_THRESHOLD_VELOCITY)) {
				swipeDown();
				result = true;
			}
		}
		return result;
	}
	
	public float dp2px(int dip) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Scales by density and adds 0.5, e.g. 160 dp at density 2 gives 320.5.
		return dip * scale + 0.5f;
	}
	
	public abstract void swipeUp();
	public abstract void swipeDown();
	public abstract void swipeLeft();
	public abstract void swipeRight();
	
}
