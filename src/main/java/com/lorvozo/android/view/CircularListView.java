/*
 * Lays out a looping list on top of BaseListView: when filling backwards past position 0, it
 * continues from the last adapter item. fillUp and fillDown stack children by their top and
 * height, fillLeft and fillRight by their left and width. The backward fills set mFirstPosition to
 * the last position they added. After scrolling, autoCenter snaps the child nearest the selector
 * rectangle onto it, and autoCenterFling aligns a child to a selector edge after a fling. Both
 * animate through mAutoCenterAnimation, or, for autoCenter without animation, scroll at once and
 * update the selected index.
 */
package com.lorvozo.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CircularListView extends BaseListView {

	public CircularListView(Context context) {
		super(context);
	}

	public CircularListView(Context context, AttributeSet attWidget) {
		super (context, attWidget);
	}
	/**
	 * Append as many views as needed to fill the space from a given position to
	 * a least position.
	 * 
	 * @param topPos
	 *            the top position to start from.
	 * @param bottomLimit
	 *            the bottom limit to stop at.
	 */
	@Override
	protected void fillUp(int topPos, int bottomLimit) {
		// Filling continues until the last added child's top is two selector heights above the
		// view, keeping spare items ready off-screen.
		int bottomEnd = -mSelectorRect.height() * 2;
		
		while (bottomLimit > bottomEnd) {
			// Wraps backwards: with 5 items and topPos 1, the loop adds 1 and 0, then 4, 3 and so
			// on.
			if (topPos == -1){
				topPos = mAdapter.getCount()-1;
			}

			final View child = makeAndAddViewHorizontal(topPos, bottomLimit,false);
			bottomLimit = child.getTop();
			topPos--;
		}
		// Position of the last child added, after any wrap; stopping after adding 4 in the example
		// above leaves topPos 3 and mFirstPosition 4.
		mFirstPosition = topPos+1;
	}

	/**
	 * Append as many views as needed to fill the space from a given position to
	 * an upper limit.
	 * 
	 * @param bottomPos
	 *            the bottom position to start from.
	 * @param topLimit
	 *            the upper limit to stop at.
	 */
	@Override
	protected void fillDown(int bottomPos, int topLimit) {

		int height = (this.getBottom() - this.getTop());
		// Adds children downwards until the next top reaches the view's height; positions are
		// passed on as they grow, with no wrap applied here.
		while (topLimit < height) {
			final View child = makeAndAddViewHorizontal(bottomPos, topLimit,true);
			topLimit += child.getHeight();
			bottomPos++;
		}
	}

	@Override
	protected void fillLeft(int bottomPos,int topLimit) {
		// Same backward fill as fillUp along the horizontal axis, stopping once the left edge is
		// two selector widths left of 0.
		int rightEnd = -mSelectorRect.width() * 2;

		while (topLimit> rightEnd) {
			if (bottomPos == -1){
				bottomPos = mAdapter.getCount()-1;
			}			
			final View newRightChild = makeAndAddViewVertical(bottomPos, topLimit, false);
			topLimit = newRightChild.getLeft() ;
			bottomPos--;
		}
		mFirstPosition = bottomPos+1;
	}

	@Override
	protected void fillRight(int bottomPos,int topLimit) {				
		int thisWidth = this.getRight() - this.getLeft();
		while (topLimit < thisWidth) {
			final View newLeftChild = makeAndAddViewVertical(bottomPos, topLimit, true);
			topLimit += newLeftChild.getWidth() ;
			bottomPos ++;
		}
	}

	@Override
	protected void autoCenterFling(boolean deduceItemSelectedFromViewPosition, boolean fromMovementEvent, int direction) {
		int childCount = getChildCount();
		if (childCount == 0) {
			return;
		}

		int children = getChildCount();
		// orientation 1 is horizontal
		if (mOrientation == 1) {
			// Targets the first child whose left edge is at or past the selector's left edge, or
			// child 0 if none is.
			int activeChildIndex = 0;
			for (int i = 0; i < children; i++) {
				View child = getChildAt(i);

				if (child.getLeft() >= mSelectorRect.left) {
					activeChildIndex = i;
					break;
				}
			}

			View child = getChildAt(activeChildIndex);

			int distance;
			// With the selector at 100..200 and the target's left at 150, a forward fling scrolls
			// by 50 and a backward one by -50.
			if (direction >= 0) {
				distance = (child.getLeft() - mSelectorRect.right) *-1;
			}else{
				distance = mSelectorRect.left - child.getLeft();
			}

			// Notification is always requested here, unlike in autoCenter.
			mAutoCenterAnimation.startDistance(distance, true);	
		} else {
			// Vertical case: same rules using top, bottom and height.
			int activeChildIndex = 0;
			for (int i = 0; i < children; i++) {
				View child = getChildAt(i);

				if (child.getTop() >= mSelectorRect.top) {
					activeChildIndex = i;
					break;
				}
			}

			View child = getChildAt(activeChildIndex);

			int distance;
			if (direction >= 0) {
				distance = (child.getTop() - mSelectorRect.bottom) *-1;
			}else{
				distance = mSelectorRect.top - child.getTop();
			}

			mAutoCenterAnimation.startDistance(distance, true);
		}
	}

	/**
	 * Center an item on the split line.
	 * 
	 * @param notifyListener
	 *            true to notify the listener when the view is centered.
	 * @param animate
	 *            true to animate
	 */
	@Override
	protected void autoCenter(boolean notifyListener, boolean animate) {
		final int childCount = getChildCount();

		if (childCount == 0) {
			return;
		}

		// orientation 1 is horizontal
		if (mOrientation == 1) {
			// Starts at Integer.MAX_VALUE so the first child always replaces it.
			int minimumDistanceToChildCenter = Integer.MAX_VALUE;

			int selectorLeft = mSelectorRect.left;
			int selectorCenterX = selectorLeft + mSelectorRect.width() / 2;

			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);

				int childLeft = child.getLeft();

				int childCenterX = childLeft + child.getWidth() / 2;

				// Positive when the child's center lies before the selector's center.
				int distance = selectorCenterX - childCenterX;

				if (Math.abs(distance) < Math.abs(minimumDistanceToChildCenter)) {
					minimumDistanceToChildCenter = distance;
				}
			}

			int distance = minimumDistanceToChildCenter;

			// Within mCenterThreshold the nearest child is pulled straight onto the center; beyond
			// it, the scroll goes the other way by the rest of a selector width. With width 100
			// and threshold 30, a distance of 20 scrolls 20, while 40 scrolls -60.
			if (this.mCenterThreshold <= Math.abs(minimumDistanceToChildCenter)) {
				distance = (int) Math.signum(minimumDistanceToChildCenter)* -1 * (mSelectorRect.width() - Math.abs(minimumDistanceToChildCenter));
			}

			if (animate) {
				mAutoCenterAnimation.startDistance(distance, notifyListener);
			} else {
				// Without animation the scroll is applied at once and notifyListener is ignored.
				trackMotionScrollHorizontal(distance);
				updateSelectedIndex();
			}
		} else {

			int minimumDistanceToChildCenter = Integer.MAX_VALUE;

			int selectorTop = mSelectorRect.top;
			int selectorCenterY = selectorTop + mSelectorRect.height() / 2;

			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);

				int childTop = child.getTop();
				int childCenterY = childTop + child.getHeight() / 2;
				int distance = selectorCenterY - childCenterY;

				if (Math.abs(distance) < Math.abs(minimumDistanceToChildCenter)) {
					minimumDistanceToChildCenter = distance;
				}
			}

			int distance = minimumDistanceToChildCenter;

			if (this.mCenterThreshold <= Math.abs(minimumDistanceToChildCenter)) {
				// Same threshold rule as the horizontal case, using the selector height.
				distance = (int) Math.signum(minimumDistanceToChildCenter)* -1	* (mSelectorRect.height() - Math.abs(minimumDistanceToChildCenter));
			}

			if (animate) {
				mAutoCenterAnimation.startDistance(distance, notifyListener);
			} else {
				trackMotionScrollVertical(distance);
				updateSelectedIndex();
			}
		}
	}

}
