/*
 * Lets a Gallery share touch gestures with its selected child, so the child can still scroll
 * vertically while the gallery pages horizontally. Down, up and cancel events go both to the
 * gallery's own touch handling and, moved into the child's coordinates, to the selected child.
 * Move events follow a direction that is locked on the first decisive movement after the down:
 * horizontal goes to the gallery, vertical goes to the child. The locked direction is cleared on
 * up or cancel, and the X speed of a fling is capped by a settable threshold.
 */
package com.lorvozo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

/**
 * Customized version of {@link Gallery} widget that handle scroll events on
 * selected child View. Hence it's possible to use this inside components which
 * can scroll horizontally. It's useful for displaying a gallery inside a view
 * pager.
 * 
 * <p/> TODO implement a disabler for scroll X when child get its own scroll X
 * 
 */
public class ScrollableInnerViewGallery extends Gallery {

	/**
	 * A value of -1 turns the fling cap off; any other value is the largest absolute X velocity
	 * handed to the gallery's fling.
	 */
	private float velocityThreshold = DEFAULT_MAX_VELOCITY_X;
	private static final float DEFAULT_MAX_VELOCITY_X = 500;
	private static final int SCROLL_NONE = 0;
	private static final int SCROLL_VERTICAL = 1;
	private static final int SCROLL_HORIZONTAL = 2;

	/**
	 * Direction locked for the current gesture; it stays SCROLL_NONE until computeScrollType
	 * decides, and is reset on up or cancel.
	 */
	private int current_scroll = SCROLL_NONE;
	/**
	 * Position of the last ACTION_DOWN, from which move deltas are measured.
	 */
	private float downX = -1;
	private float downY = -1;

	public ScrollableInnerViewGallery(final Context ctx) {
		super(ctx);
		init();
	}

	public ScrollableInnerViewGallery(final Context ctx, final AttributeSet attrs) {
		super(ctx, attrs);
		init();
	}

	public ScrollableInnerViewGallery(final Context ctx, final AttributeSet attrs, final int defStyle) {
		super(ctx, attrs, defStyle);
		init();
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2,
			float velocityX, final float velocityY) {
		// Keeps the sign and clamps the size, e.g. -1200 with a threshold of 500 becomes -500.
		if (velocityThreshold != -1 && Math.abs(velocityX) > velocityThreshold) {
			velocityX = Math.signum(velocityX) * velocityThreshold;
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}


	private void init() {
		
	}
	
	/**
	 * @param x horizontal distance from the down position
	 * @param y vertical distance from the down position
	 * @return Type of scolling
	 */
	private static int computeScrollType(final float x, final float y) {
		// Horizontal distance counts double, and the two weighted distances must differ by more
		// than 5 px before a direction is chosen: x=4, y=10 gives 8 vs 10, so none; x=10, y=12
		// gives 20 vs 12, so horizontal.
		final float xf = Math.abs(x) * 2;
		final float yf = Math.abs(y);
		final float diff = Math.abs(xf - yf);
		if (diff > 5) {
			return xf > yf ? SCROLL_HORIZONTAL : SCROLL_VERTICAL;
		}
		return SCROLL_NONE;
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {
		boolean toret = false;
		final float xf = event.getX();
		final float yf = event.getY();
		// Adding the gallery's own scroll and later subtracting the child's left/top gives child
		// coordinates, e.g. x=120, scrollX=0, left=100 gives 20.
		final float scrolledXFloat = xf + getScrollX();
		final float scrolledYFloat = yf + getScrollY();
		final View selectedView = this.getSelectedView();

		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				downX = event.getX();
				downY = event.getY();
			}
			// The gallery sees every down and up, so its own tap and fling state stays consistent
			// whichever way the gesture was routed.
			toret = super.onTouchEvent(event);
			if (selectedView != null) {
				float xc = scrolledXFloat - selectedView.getLeft();
				float yc = scrolledYFloat - selectedView.getTop();
				event.setLocation(xc, yc);
				selectedView.dispatchTouchEvent(event);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				current_scroll = SCROLL_NONE;
			}
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			current_scroll = SCROLL_NONE;
			toret = super.onTouchEvent(event);
			if (selectedView != null) {
				float xc = scrolledXFloat - selectedView.getLeft();
				float yc = scrolledYFloat - selectedView.getTop();
				event.setLocation(xc, yc);
				selectedView.dispatchTouchEvent(event);
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Decided only once per gesture; while the weighted deltas stay within 5 px this runs
			// again on each move, and the event goes to neither view.
			if (current_scroll == SCROLL_NONE) {
				current_scroll = computeScrollType(event.getX() - downX, event.getY() - downY);
			}
			if (current_scroll == SCROLL_HORIZONTAL) {
				toret = super.onTouchEvent(event);
			} else if (current_scroll == SCROLL_VERTICAL) {
				if (selectedView != null) {
					float xc = scrolledXFloat - selectedView.getLeft();
					float yc = scrolledYFloat - selectedView.getTop();
					event.setLocation(xc, yc);
					toret = selectedView.dispatchTouchEvent(event);
				} else {
					toret = false;
				}
			}
		}

		// The event object belongs to the caller, so its original location is restored after it
		// was moved into child coordinates.
		event.setLocation(xf, yf);
		return toret;
	}

	public float getVelocityThreshold() {
		return velocityThreshold;
	}

	public void setVelocityThreshold(final float velocityThreshold) {
		this.velocityThreshold = velocityThreshold;
	}
}
