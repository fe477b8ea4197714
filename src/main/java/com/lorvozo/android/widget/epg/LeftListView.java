/*
 * Lays adapter views out in one column from a scroll origin, mListTop, and keeps only the children
 * that overlap the view's height. Each layout pass works out how far the first child must move
 * (mListTop + mListTopOffset against its current top). It then drops the children that scrolled
 * out into a cache for adapter.getView, fills gaps at both ends and places every child top to
 * bottom. forceScrollList clamps a new origin and asks for that pass.
 */
package com.lorvozo.android.widget.epg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.LinkedList;

/**
 * Vertical twin of {@link TopListView}: the guide's left header (channels, or hours when the
 * channels run along the top). It does not take touches; the bidi list scrolls it through
 * {@link #forceScrollList(int)}.
 */
public class LeftListView extends AdapterView<BaseAdapter> {

	/**
	 * Adds the new child after the others.
	 */
	private static final int LAYOUT_MODE_BELOW = 0;
	/**
	 * Adds the new child at index 0, above the others.
	 */
	private static final int LAYOUT_MODE_ABOVE = 1;
	private BaseAdapter mAdapter;

	/**
	 * Scroll origin: 0 at the top and negative as the list scrolls; forceScrollList keeps it
	 * between getHeight() - mListHeight and 0.
	 */
	private int mListTop;
	/**
	 * Adapter positions of the first and last attached child; the children in between are always
	 * consecutive.
	 */
	private int mFirstItemPosition;
	private int mLastItemPosition;
	/**
	 * Distance from the origin to the first attached child's top; it grows as items leave at the
	 * top and shrinks as items come back there.
	 */
	private int mListTopOffset;
	/**
	 * Dropped views wait here for reuse; this cache has no size cap.
	 */
	private final LinkedList<View> mCachedItemViews = new LinkedList<View>();

	/**
	 * Total content height, set from outside and used only for clamping; while it is 0,
	 * forceScrollList does nothing.
	 */
	private int mListHeight;
	private static LeftListView mInstance = null;

	public LeftListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The static field keeps the most recently constructed instance, which getmInstance
		// returns.
		mInstance = this;
	}

	public void setmListHeight(int listHeight) {
		this.mListHeight = listHeight;
	}

	@Override
	public void setAdapter(BaseAdapter adapter) {
		// The next layout rebuilds the list from position 0 at origin 0; the cache of dropped
		// views is kept.
		mAdapter = adapter;
		mFirstItemPosition = 0;
		mLastItemPosition = 0;
		mListTop = 0;
		mListTopOffset = 0;
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public BaseAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setSelection(int position) {
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public View getSelectedView() {
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}

		// With no children, mLastItemPosition -1 makes fillListDown start at adapter position 0,
		// from the current origin.
		if (getChildCount() == 0) {
			mLastItemPosition = -1;
			fillListDown(mListTop, 0);
		} else {
			// With mListTop -120, mListTopOffset 80 and the first child's top now at -20, offset
			// is -20, so every existing edge below is tested 20 px higher than it sits now.
			final int offset = mListTop + mListTopOffset - getChildAt(0).getTop();
			removeNonVisibleViews(offset);
			fillList(offset);
		}

		// Places all children at their new tops only after adding and removing, so the removal
		// tests above use the old edges plus the offset.
		positionItems();
		invalidate();
	}

	/**
	 * Scrolls the list to the given position, clamped to the list bounds.
	 * 
	 * @param listTop
	 *            - new scroll position of the list
	 */
	public void forceScrollList(int listTop) {
		// this is to check that there is something to scroll
		if (mListHeight > getHeight()) {
			// With a view height of 400 and mListHeight 1000, a request of -700 becomes -600 and
			// one of 50 becomes 0.
			mListTop = listTop;
			if (mListTop > 0) {
				mListTop = 0;
			} else if (getHeight() - mListTop > mListHeight) {
				mListTop = getHeight() - mListHeight;
			}
			requestLayout();
		}
	}

	private void removeNonVisibleViews(int offset) {
		int childCount = getChildCount();

		// Top removal is skipped once the adapter's last item is attached, and both loops stop
		// with one child left, so fillList always has a first and a last child to measure from.
		if (mLastItemPosition != mAdapter.getCount() - 1 && childCount > 1) {
			View firstChild = getChildAt(0);

			// A child whose shifted bottom is above 0 is off screen; its height moves into
			// mListTopOffset, so the children after it keep their place.
			while (firstChild != null && firstChild.getBottom() + offset < 0) {
				removeViewInLayout(firstChild);
				childCount--;
				mCachedItemViews.addLast(firstChild);
				mFirstItemPosition++;
				mListTopOffset += firstChild.getMeasuredHeight();

				if (childCount > 1) {
					firstChild = getChildAt(0);
				} else {
					firstChild = null;
				}
			}
		}

		// Bottom removal runs only when the first attached item is not position 0.
		if (mFirstItemPosition != 0 && childCount > 1) {
			View lastChild = getChildAt(childCount - 1);

			// A child whose shifted top lies below the view's height is off screen.
			while (lastChild != null && lastChild.getTop() + offset > getHeight()) {
				removeViewInLayout(lastChild);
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

	private void fillList(int offset) {
		// Fills down first, from the last child's bottom, then up from the first child's top; both
		// edges are tested in shifted coordinates.
		final int bottomEdge = getChildAt(getChildCount() - 1).getBottom();
		fillListDown(bottomEdge, offset);

		final int topEdge = getChildAt(0).getTop();
		fillListUp(topEdge, offset);
	}

	private void fillListDown(int bottomEdge, int offset) {
		// Stops once the shifted bottom reaches the height or the adapter runs out: with height
		// 400, offset -20 and a bottom of 380, one more item is added, since 360 < 400.
		while (bottomEdge + offset < getHeight() && mLastItemPosition < mAdapter.getCount() - 1) {
			mLastItemPosition++;
			// getCachedView may give null, in which case the adapter has to make a new view.
			final View newBottomChild = mAdapter.getView(mLastItemPosition, getCachedView(), this);
			addAndMeasureChild(newBottomChild, LAYOUT_MODE_BELOW);
			bottomEdge += newBottomChild.getMeasuredHeight();
		}
	}

	private void fillListUp(int topEdge, int offset) {
		// Adds above until the shifted top reaches 0 or position 0; each added height is taken off
		// mListTopOffset so the origin-to-first-child distance stays right.
		while (topEdge + offset > 0 && mFirstItemPosition > 0) {
			mFirstItemPosition--;
			final View newTopChild = mAdapter.getView(mFirstItemPosition, getCachedView(), this);
			addAndMeasureChild(newTopChild, LAYOUT_MODE_ABOVE);
			final int childHeight = newTopChild.getMeasuredHeight();
			topEdge -= childHeight;
			mListTopOffset -= childHeight;
		}
	}

	private void addAndMeasureChild(final View child, int layoutMode) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Index 0 puts the child first; -1 appends it.
		final int index = layoutMode == LAYOUT_MODE_ABOVE ? 0 : -1;
		addViewInLayout(child, index, params, true);
		// Width always equals this view's width; height comes from the child's layout params.
		child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
	}

	private void positionItems() {
		// Children are stacked with no gaps from origin plus offset, so a child's place depends
		// only on the heights of those above it.
		int top = mListTop + mListTopOffset;
		final int count = getChildCount();
		for (int index = 0; index < count; index++) {
			final View child = getChildAt(index);
			final int width = child.getMeasuredWidth();
			final int height = child.getMeasuredHeight();
			// Every child starts at x 0; its width was measured to this view's width.
			child.layout(0, top, width, top + height);
			top += height;
		}
	}

	private View getCachedView() {
		if (mCachedItemViews.size() != 0) {
			// Takes the oldest dropped view first.
			return mCachedItemViews.removeFirst();
		} else {
			return null;
		}
	}

	/**
	 * Null until one has been constructed; afterwards the latest one.
	 */
	public static LeftListView getmInstance() {
		return mInstance;
	}
}
