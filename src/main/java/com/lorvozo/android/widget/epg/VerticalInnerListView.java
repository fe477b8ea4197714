/*
 * Shows one guide column, keeping only the programme views that overlap its height. Their
 * positions are measured from the static VBidiListView.mListTop, so every column follows the same
 * scroll. A first layout walks the adapter's ProgramData heights and skips items that end above
 * the top without making views. Later layouts drop off-screen children into a cache of at most
 * four, refill both ends and place the children top to bottom. clickChildAt maps a screen point to
 * a child and fires the adapter item click.
 */
package com.lorvozo.android.widget.epg;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.LinkedList;

/**
 * Vertical twin of {@link HorizontalInnerListView}: one channel's programmes in a column of the
 * guide, laid out from the shared vertical offset VBidiListView.mListTop. mListTopOffset is the
 * distance from that origin to the top edge of the first attached child.
 */
public class VerticalInnerListView extends AdapterView<BaseAdapter> {

	/**
	 * Adds the new child after the others.
	 */
	private static final int LAYOUT_MODE_BELOW = 0;
	/**
	 * Adds the new child at index 0, above the others.
	 */
	private static final int LAYOUT_MODE_ABOVE = 1;
	/**
	 * Returned when no child holds the point.
	 */
	private static final int INVALID_INDEX = -1;
	/**
	 * Dropped views beyond this many are not kept for reuse.
	 */
	private static final int MAX_RECYCLED_VIEWS_NUM = 4;

	private BaseAdapter mAdapter;
	/**
	 * Adapter positions of the first and last attached child; the children in between are
	 * consecutive.
	 */
	private int mFirstItemPosition;
	private int mLastItemPosition;
	private int mListTopOffset;

	/**
	 * Made on the first hit test and reused by later ones.
	 */
	private Rect mRect;

	private final LinkedList<View> mCachedItemViews = new LinkedList<View>();

	public VerticalInnerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Re-runs child add/remove and positioning against the current shared offset, without waiting
	 * for a layout pass.
	 */
	public void fanneLaLayoutEStatteCittu() {
		// The zero bounds are not used by this class's own layout code, only passed to
		// super.onLayout.
		onLayout(true, 0, 0, 0, 0);
	}

	@Override
	public void setAdapter(BaseAdapter adapter) {
		// The next layout rebuilds the column from the shared origin; cached views are kept.
		this.mAdapter = adapter;
		mFirstItemPosition = 0;
		mLastItemPosition = 0;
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
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (mAdapter != null) {
			if (getChildCount() == 0) {
				mLastItemPosition = -1;
				// An empty column is filled from item 0 through fillEmptyList, starting at the
				// shared origin.
				fillEmptyList(VBidiListView.mListTop);
			} else {
				// With the origin at -300, mListTopOffset 250 and the first child's top at -40,
				// offset is -10: the column moved 10 px up since its last layout.
				int offset = VBidiListView.mListTop + mListTopOffset - getChildAt(0).getTop();
				removeNonVisibleViews(offset);
				fillList(offset);
			}

			// Places all children at their new tops only after adding and removing, so the removal
			// tests use the old edges plus the offset.
			positionItems();
			invalidate();
		}
	}

	private int getContainingChildIndex(int x, int y) {
		if (mRect == null) {
			mRect = new Rect();
		}
		int[] childPosition = new int[2];
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).getLocationOnScreen(childPosition);
			// A screen rectangle for each child, so x and y must be screen coordinates too; the
			// first child that holds the point wins.
			mRect.set(childPosition[0], childPosition[1], childPosition[0] + getChildAt(i).getWidth(),
					childPosition[1] + getChildAt(i).getHeight());

			if (mRect.contains(x, y)) {
				return i;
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
	public void clickChildAt(int x, int y) {
		int index = getContainingChildIndex(x, y);
		if (index != INVALID_INDEX) {
			View itemView = getChildAt(index);
			// A child's adapter position is its index plus the first attached position.
			int position = mFirstItemPosition + index;
			long id = mAdapter.getItemId(position);
			performItemClick(itemView, position, id);
		}
	}

	private void removeNonVisibleViews(int offset) {
		int childCount = getChildCount();
		// Unlike LeftListView, top removal runs whenever more than one child remains, even when
		// the last item is attached.
		if (childCount > 1) {
			View child = getChildAt(0);
			// A child whose shifted bottom is above 0 is off screen; its height moves into
			// mListTopOffset, so the children after it keep their place.
			while (child != null && child.getBottom() + offset < 0) {
				removeViewInLayout(child);
				childCount--;
				// Views beyond the cap are removed but not kept.
				if (mCachedItemViews.size() < MAX_RECYCLED_VIEWS_NUM) {
					mCachedItemViews.addLast(child);
				}
				mFirstItemPosition++;
				mListTopOffset += child.getMeasuredHeight();

				if (childCount > 1) {
					child = getChildAt(0);
				} else {
					child = null;
				}
			}
		}

		// Bottom removal runs only when the first attached item is not position 0, and it keeps at
		// least one child.
		if (mFirstItemPosition != 0 && childCount > 1) {
			View child = getChildAt(childCount - 1);
			while (child != null && child.getTop() + offset > getHeight()) {
				removeViewInLayout(child);
				childCount--;
				if (mCachedItemViews.size() < MAX_RECYCLED_VIEWS_NUM) {
					mCachedItemViews.addLast(child);
				}
				mLastItemPosition--;

				if (childCount > 1) {
					child = getChildAt(childCount - 1);
				} else {
					child = null;
				}
			}
		}
	}

	private void fillList(int offset) {
		// Fills down from the last child's bottom, then up from the first child's top, both in
		// shifted coordinates.
		int bottomEdge = getChildAt(getChildCount() - 1).getBottom();
		fillListDown(bottomEdge, offset);

		int topEdge = getChildAt(0).getTop();
		fillListUp(topEdge, offset);
	}

	private void fillEmptyList(int bottomEdge) {
		// Walks items from 0, since mLastItemPosition starts at -1, adding each ProgramData height
		// to bottomEdge, which begins at the shared origin; a view is made only for an item whose
		// bottom lies below 0.
		while (bottomEdge < getHeight() && mLastItemPosition < mAdapter.getCount() - 1) {
			mLastItemPosition++;

			// Until a view exists, each item in turn becomes the first: with the origin at -500
			// and heights 200, 200 and 300, items 0 and 1 end at -300 and -100 and get no view,
			// and item 2 becomes first, with mListTopOffset 400 and a view spanning -100 to 200.
			if (getChildCount() == 0) {
				mFirstItemPosition = mLastItemPosition;
				mListTopOffset = bottomEdge - VBidiListView.mListTop;
			}

			// Adapter items must be ProgramData: their height is known before a view exists.
			bottomEdge += ((ProgramData) mAdapter.getItem(mLastItemPosition)).getDimension();

			// An item that ends exactly at 0 is skipped.
			if (bottomEdge > 0) {
				final View child = mAdapter.getView(mLastItemPosition, getCachedView(), this);
				addAndMeasureChild(child, LAYOUT_MODE_BELOW);
			}
		}
	}

	private void fillListDown(int bottomEdge, int offset) {
		// Stops once the shifted bottom reaches the height or the adapter runs out.
		while (bottomEdge + offset < getHeight() && mLastItemPosition < mAdapter.getCount() - 1) {
			mLastItemPosition++;
			final View child = mAdapter.getView(mLastItemPosition, getCachedView(), this);
			addAndMeasureChild(child, LAYOUT_MODE_BELOW);
			bottomEdge += child.getMeasuredHeight();
		}
	}

	private void fillListUp(int topEdge, int offset) {
		// Adds above until the shifted top reaches 0 or position 0, taking each height off
		// mListTopOffset.
		while (topEdge + offset > 0 && mFirstItemPosition > 0) {
			mFirstItemPosition--;
			final View child = mAdapter.getView(mFirstItemPosition, getCachedView(), this);
			addAndMeasureChild(child, LAYOUT_MODE_ABOVE);
			final int childHeight = child.getMeasuredHeight();
			topEdge -= childHeight;
			mListTopOffset -= childHeight;
		}
	}

	private void addAndMeasureChild(final View child, int layoutMode) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		// Index 0 puts the child first; -1 appends it.
		final int index = layoutMode == LAYOUT_MODE_ABOVE ? 0 : -1;
		addViewInLayout(child, index, params, true);

		// The height is an exact pixel size from the layout params; the width matches the column.
		child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
	}

	private void positionItems() {
		// Children are stacked with no gaps from the shared origin plus this column's offset, so
		// all columns line up.
		int top = VBidiListView.mListTop + mListTopOffset;

		for (int index = 0; index < getChildCount(); index++) {
			View child = getChildAt(index);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			child.layout(0, top, width, top + height);
			top += height;
		}
	}

	private View getCachedView() {
		// Takes the oldest dropped view first; null makes the adapter create a new one.
		if (mCachedItemViews.size() != 0) {
			return mCachedItemViews.removeFirst();
		}
		return null;
	}
}
