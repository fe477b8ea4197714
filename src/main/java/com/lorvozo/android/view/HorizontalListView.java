/*
 * Fills a list's visible area with adapter children along either axis and snaps scrolling so that
 * a child lines up with the selector rectangle. The fill methods add views one by one from a start
 * position and edge until the edge passes the view's bounds or the positions run out. The backward
 * fills also record the first position shown. Scroll checks, autoCenter and autoCenterFling
 * compare the first and last attached child with mSelectorRect, pick a branch by mOrientation, and
 * either hand a distance to mAutoCenterAnimation or scroll at once.
 */
package com.lorvozo.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

public class HorizontalListView extends BaseListView {

	public HorizontalListView(Context context) {
		super(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void fillUp(int mFirstOrLastPosition, int nextTop) {
		View child = null;
		int bottomEdge = nextTop;
		// The limit sits two selector heights above the top, so views keep being added above the
		// visible area; with top 0 and selector height 50, filling stops once the edge reaches
		// -100.
		int topLimit = getTop() - mSelectorRect.height() * 2;
		while (bottomEdge > topLimit && mFirstOrLastPosition >= 0) {

			if (mFirstOrLastPosition == -1) {
				mFirstOrLastPosition = mAdapter.getCount() - 1;
			}
			child = makeAndAddViewHorizontal(mFirstOrLastPosition, bottomEdge, false);
			bottomEdge = child.getTop();
			mFirstOrLastPosition--;
		}
		// The loop ends one below the last position added, so adding one gives the lowest position
		// now shown; if the loop never ran, this is the start position plus one.
		mFirstPosition = mFirstOrLastPosition + 1;
	}

	@Override
	protected void fillDown(int mFirstOrLastPosition, int nextTop) {
		View child = null;
		int bottomEdge = nextTop;
		// The limit is the view's own height, in child coordinates, not its bottom in parent
		// coordinates.
		int bottomLimit = getBottom() - getTop();
		while (bottomEdge < bottomLimit && mFirstOrLastPosition < mItemCount) {
			child = makeAndAddViewHorizontal(mFirstOrLastPosition, bottomEdge, true);
			// Advances by the child's height only, so margins are not counted here, unlike in
			// fillRight.
			bottomEdge += child.getHeight();
			mFirstOrLastPosition++;
		}
	}

	@Override
	protected void fillLeft(int mFirstOrLastPosition, int nextRight) {
		View child = null;
		int leftEdge = nextRight;
		int leftLimit = getLeft() - mSelectorRect.width() * 2;
		while (leftEdge > leftLimit && mFirstOrLastPosition >= 0) {
			if (mFirstOrLastPosition == -1) {
				mFirstOrLastPosition = mAdapter.getCount() - 1;
			}

			child = makeAndAddViewVertical(mFirstOrLastPosition, leftEdge, false);
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
			// The next child ends where this child's left margin begins.
			leftEdge = child.getLeft() - mlp.leftMargin;
			mFirstOrLastPosition--;
		}
		mFirstPosition = mFirstOrLastPosition + 1;
	}

	@Override
	protected void fillRight(int mFirstOrLastPosition, int nextLeft) {
		View child = null;
		int rightEdge = nextLeft;
		int rightLimit = getRight() - getLeft();
		while (rightEdge < rightLimit && mFirstOrLastPosition < mItemCount) {
			child = makeAndAddViewVertical(mFirstOrLastPosition, rightEdge, true);
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
			// Each step moves past the child and both horizontal margins; width 100 with margins
			// of 8 on each side moves the edge by 116.
			rightEdge += child.getWidth() + mlp.leftMargin + mlp.rightMargin;
			mFirstOrLastPosition++;
		}
	}

	@Override
	protected boolean trackMotionScrollVerticalCheck(boolean toRight, int scrollDelta) {
		// Toward the end, scrolling is allowed only while the last child's bottom, shifted by the
		// delta, stays more than 10 below the top padding. The other way, the first child's top
		// must stay at least 10 above the bottom padding. Both checks read attached children, so
		// they need at least one.
		return (toRight ? getChildAt(getChildCount() - 1).getBottom() + getTop() + scrollDelta > getTop()
				+ getPaddingTop() + 10 : getChildAt(0).getTop() + getTop() + scrollDelta <= getBottom() - getPaddingBottom() - 10);
	}

	@Override
	protected boolean trackMotionScrollHorizontalCheck(boolean toRight, int scrollDelta) {
		// Same rule as the vertical check, using left and right edges and paddings.
		return (toRight ? getChildAt(getChildCount() - 1).getRight() + getLeft() + scrollDelta > getLeft()
				+ getPaddingLeft() + 10 : getChildAt(0).getLeft() + getLeft() + scrollDelta <= getRight() - getPaddingRight() - 10);
	}

	@Override
	protected void autoCenterFling(boolean selectOnComplete, boolean snap, int velocity) {
		int distance = 0;
		int frontChildIndex = 0, trailingChildIndex = 0;
		int count = getChildCount();

		if (count != 0) {
			// orientation 1 is horizontal
			if (mOrientation == 1) {
				View frontView = getChildAt(frontChildIndex);
				View trailingView = getChildAt(count - 1 - trailingChildIndex);

				// While the first child's right edge is at or past the selector's right, the list
				// is pulled back so that edge meets it.
				if (frontView.getRight() >= mSelectorRect.right) {
					distance = mSelectorRect.right - frontView.getRight();
				} else if (trailingView.getLeft() > mSelectorRect.left) {
					// Otherwise the first child whose left edge lies inside the selector is
					// snapped, and the fling's sign decides which of its edges meets the
					// selector's right.
					for (int i = 0; i < count; i++) {
						View view = getChildAt(i);
						if (view.getLeft() >= mSelectorRect.left && view.getLeft() <= mSelectorRect.right) {
							if (velocity >= 0) {
								// For example, left 120 and selector right 200 give a distance of
								// 80.
								distance = (view.getLeft() - mSelectorRect.right) * -1;
							} else {
								distance = mSelectorRect.right - view.getRight();
							}
							break;
						}
					}
				}

				else {
					// Past the end, the last child's left edge is moved to the selector's left.
					distance = mSelectorRect.left - trailingView.getLeft();
				}
			} else {
				View frontView = getChildAt(frontChildIndex);
				View trailingView = getChildAt(count - 1 - trailingChildIndex);

				if (frontView.getTop() >= mSelectorRect.top) {
					distance = mSelectorRect.top - frontView.getTop();
				} else if (trailingView.getBottom() > mSelectorRect.bottom) {
					for (int i = 0; i < count; i++) {
						View view = getChildAt(i);
						if (view.getTop() >= mSelectorRect.top && view.getTop() <= mSelectorRect.bottom) {
							if (velocity >= 0) {
								distance = (view.getTop() - mSelectorRect.bottom) * -1;
							} else {
								distance = mSelectorRect.bottom - view.getBottom();
							}
							break;
						}
					}
				} else {
					distance = mSelectorRect.bottom - trailingView.getBottom();
				}
			}
			// If no child's edge fell inside the selector, the distance stays 0.
			mAutoCenterAnimation.startDistance(distance, true);
		}
	}

	@Override
	protected void autoCenter(boolean up, boolean animate) {
		int distance = 0;
		// Starts at the largest int so the first child's difference always replaces it.
		int centerDifference = Integer.MAX_VALUE;
		int viewCount = getChildCount();

		if (viewCount != 0) {
			int frontChildIndex = 0, trailingChildIndex = 0;
			View frontView = getChildAt(frontChildIndex);
			View trailingView = getChildAt(viewCount - 1 - trailingChildIndex);

			// orientation 1 is horizontal
			if (mOrientation == 1) {
				if (frontView.getLeft() >= mSelectorRect.left) {
					distance = mSelectorRect.left - frontView.getLeft();
				} else if (trailingView.getRight() > mSelectorRect.right) {
					// This is the selector's center, which is compared with each child's center to
					// find the nearest child.
					int leftCenter = mSelectorRect.left + (mSelectorRect.width() / 2);
					for (int i = 0; i < getChildCount(); i++) {
						View view = getChildAt(i);
						int viewCenter = view.getLeft() + view.getWidth() / 2;
						int difference = leftCenter - viewCenter;
						// Keeps the signed difference with the smallest size; on a tie, the
						// earlier child wins.
						if (Math.abs(difference) < Math.abs(centerDifference)) {
							centerDifference = difference;
						}

					}

					distance = centerDifference;
					// When the nearest center is at least mCenterThreshold away, the list moves
					// the other way by the rest of a selector width; width 100, difference 70 and
					// threshold 50 give -30.
					if (mCenterThreshold <= Math.abs(distance)) {
						distance = (int) Math.signum(distance) * -1 * (mSelectorRect.width() - Math.abs(distance));
					}
				} else {
					distance = mSelectorRect.right - trailingView.getRight();
				}
				if (animate) {
					mAutoCenterAnimation.startDistance(distance, up);
				} else {
					// Without animation the scroll is applied at once, and the selected index is
					// then recomputed from the new positions.
					trackMotionScrollHorizontal(distance);
					updateSelectedIndex();
				}
			} else {

				if (frontView.getTop() >= mSelectorRect.top) {
					distance = mSelectorRect.top - frontView.getTop();
				} else if (trailingView.getBottom() > mSelectorRect.bottom) {
					int topCenter = mSelectorRect.top + mSelectorRect.height() / 2;

					for (int i = 0; i < getChildCount(); i++) {
						View view = getChildAt(i);
						int viewCenter = view.getTop() + view.getHeight() / 2;
						int difference = topCenter - viewCenter;
						if (Math.abs(difference) < Math.abs(centerDifference)) {
							centerDifference = difference;
						}
					}
					distance = centerDifference;
					if (mCenterThreshold <= Math.abs(distance)) {
						// Same rule as the horizontal case, using the selector's height.
						distance = (int) Math.signum(distance) * -1 * (mSelectorRect.height() - Math.abs(distance));
					}
				} else {
					distance = mSelectorRect.bottom - trailingView.getBottom();
				}

				if (animate) {
					mAutoCenterAnimation.startDistance(distance, up);
				} else {
					trackMotionScrollVertical(distance);
					updateSelectedIndex();
				}
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		int viewCount = getChildCount();
		if (viewCount != 0) {

			View first = getChildAt(0);
			View last = getChildAt(viewCount - 1);

			// orientation 1 is horizontal
			if (mOrientation == 1) {
				// Left is swallowed when the first child already sits at the selector's left, so
				// the list does not move past its start; right is swallowed in the same way at the
				// end.
				if (first.getLeft() == mSelectorRect.left && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
					handled = true;
				} else if (last.getRight() == mSelectorRect.right && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
					handled = true;
				}
			} else {
				if (first.getTop() == mSelectorRect.top && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
					handled = true;
				} else if (last.getBottom() == mSelectorRect.bottom && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
					handled = true;
				}
			}
		} else {
			// no children: consume the key
			handled = true;
		}
		// Keys that are not swallowed fall through to the base class.
		return handled || super.onKeyDown(keyCode, event);
	}

}
