/*
 * Lays out one row of program items side by side, scrolled horizontally by the static
 * HBidiListView.mListTop shared across rows. Only items overlapping the row's width are kept as
 * children: onLayout either fills an empty row starting from mListTop, or shifts by the change in
 * offset, drops children that left an edge into a small recycle pool and adds adapter views on the
 * open side. mFirstItemPosition and mLastItemPosition track the adapter range held as children,
 * and mListTopOffset the distance from mListTop to the left edge of the first child, which
 * positionItems uses to place them. Clicks arrive from the outer list in screen coordinates.
 */
package com.lorvozo.android.widget.epg;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.LinkedList;

public class HorizontalInnerListView extends AdapterView<BaseAdapter> {

	private static final int LAYOUT_MODE_BELOW = 0;
	private static final int LAYOUT_MODE_ABOVE = 1;
	private static final int INVALID_INDEX = -1;
	/**
	 * Removed children beyond this many are not kept for reuse.
	 */
	private static final int MAX_RECYCLED_VIEWS_NUM = 4;

	private BaseAdapter mAdapter;
	/**
	 * Adapter position of child 0; mLastItemPosition is that of the last child.
	 */
	private int mFirstItemPosition;
	private int mLastItemPosition;
	/**
	 * Left edge of child 0 minus mListTop, so children start at mListTop + mListTopOffset.
	 */
	private int mListTopOffset;

	private int mTouchStartY;

	private Rect mRect;

	/**
	 * Pool of cached children that can later be used
	 */
	private final LinkedList<View> mCachedItemViews = new LinkedList<View>();

	public HorizontalInnerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Relays out against the current mListTop right away by calling onLayout directly; the bounds
	 * passed are not read by this class.
	 */
	public void fanneLaLayoutEStatteCittu() {
		onLayout(true, 0, 0, 0, 0);
	}

	/**
	 * Clears positions and children so the next layout takes the empty-row path.
	 */
	private synchronized void reset() {
		initView();
		removeAllViewsInLayout();
		requestLayout();
	}

	private synchronized void initView() {
		mFirstItemPosition = 0;
		mLastItemPosition = 0;
		mListTopOffset = 0;
		mTouchStartY = 0;
	}

	@Override
	public void setAdapter(BaseAdapter adapter) {
		this.mAdapter = adapter;

		reset();
	}

	@Override
	public BaseAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Selection is not supported; callers must not use it.
	 */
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
			// No children to manage, add new ones below mListTop
			if (getChildCount() == 0) {
				// Set to -1 so the first fill step moves to position 0.
				mLastItemPosition = -1;
				fillEmptyList(HBidiListView.mListTop);
			}

			// Some children exist, add/remove them based on offset
			else {
				// How far children must move: mListTop + mListTopOffset is where child 0 should
				// start, minus where it sits now; e.g. mListTop going from -100 to -160 gives -60.
				int offset = HBidiListView.mListTop + mListTopOffset
						- getChildAt(0).getLeft();
				removeNonVisibleViews(offset);
				fillList(offset);
			}

			// invalidate-layout all children on new layout
			positionItems();
			invalidate();
		}
	}

	private int getContainingChildIndex(int x, int y) {
		if (mRect == null) {
			mRect = new Rect();
		}
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).getHitRect(mRect);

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
	 * x and y are screen coordinates, as passed from the raw event values in HBidiListView.
	 */
	public void clickChildAt(int x, int y) {
		int index = getContainingChildIndex(x, y);
		if (index != INVALID_INDEX) {
			View itemView = getChildAt(index);
			// Child index plus the first adapter position gives the position reported to the item
			// click listener.
			int position = mFirstItemPosition + index;
			long id = mAdapter.getItemId(position);
			performItemClick(itemView, position, id);
		}
	}

	@SuppressWarnings("unused")
	private void longClickChild(int position) {
		View itemView = getChildAt(position);
		int pos = mFirstItemPosition + position;
		long id = mAdapter.getItemId(pos);

		OnItemLongClickListener listener = getOnItemLongClickListener();

		if (listener != null) {
			listener.onItemLongClick(this, itemView, pos, id);
		}

	}

	private void removeNonVisibleViews(int offset) {
		// Only remove children while more than one is left
		int childCount = getChildCount();
		// Left trimming keeps at least one child so the row keeps a position to measure from.
		if (childCount > 1) {

			// Start from the left-most child
			View child = getChildAt(0);

			// A child goes when its shifted right edge is left of 0; each removal advances
			// mFirstItemPosition and adds its width to mListTopOffset so the remaining children
			// keep their place.
			while (child != null
					&& ((child.getRight() + offset) < 0)) {

				removeViewInLayout(child);
				childCount--;

				if (mCachedItemViews.size() < MAX_RECYCLED_VIEWS_NUM) {
					mCachedItemViews.addLast(child);
				}

				mFirstItemPosition++;
				mListTopOffset += child.getMeasuredWidth();

				// Continue only if more children exist
				if (childCount > 1) {
					child = getChildAt(0);
				} else {
					child = null;
				}
			}
		}

		// Never remove the last item otherwise we'll lose track when updating
		// list
		if (mFirstItemPosition != 0) {
			// Right trimming runs only when mFirstItemPosition isn't 0 and removes children whose
			// shifted left edge is past getWidth().
			if (childCount > 1) {

				// Start from the right-most child
				View child = getChildAt(childCount - 1);
				while (child != null
						&& ((child.getLeft() + offset) > getWidth())) {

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
	}

	/**
	 * Edges are from the last layout; offset shifts them to where they will be drawn.
	 */
	private void fillList(int offset) {

		// Get the right edge of the right-most child
		int rightEdge = getChildAt(getChildCount() - 1).getRight();

		fillListRight(rightEdge, offset);

		// Get the left edge of the left-most child
		int leftEdge = getChildAt(0).getLeft();

		fillListLeft(leftEdge, offset);
	}

	/**
	 * rightEdge starts at mListTop and walks item widths from ProgramData.getDimension, creating
	 * views only once an item ends past 0; e.g. mListTop -300 and widths 200, 200: item 0 ends at
	 * -100 and is skipped, item 1 becomes first with mListTopOffset 200, placed from -100 to 100.
	 */
	private void fillEmptyList(int rightEdge) {
		// Don't fill beyond current width.
		while (rightEdge < getWidth()
				&& mLastItemPosition < mAdapter.getCount() - 1) {
			mLastItemPosition++;

			// The first child actually added marks the start of the list
			if (getChildCount() == 0) {
				// Repeats on each step until a child is added, so it settles on the first visible
				// item while rightEdge is still that item's left edge.
				mFirstItemPosition = mLastItemPosition;
				mListTopOffset = rightEdge - HBidiListView.mListTop;
			}

			final int itemWidth = ((ProgramData) mAdapter
					.getItem(mLastItemPosition)).getDimension();
			rightEdge += itemWidth;

			if (rightEdge > 0) {
				final View child = mAdapter.getView(mLastItemPosition,
						getCachedView(), this);
				addAndMeasureChild(child, LAYOUT_MODE_BELOW);
			}
		}
	}

	private void fillListRight(int rightEdge, int offset) {

		// Appends until the shifted right edge reaches the row width or the adapter runs out.
		while (rightEdge + offset < getWidth()
				&& mLastItemPosition < mAdapter.getCount() - 1) {
			mLastItemPosition++;

			final View child = mAdapter.getView(mLastItemPosition,
					getCachedView(), this);
			addAndMeasureChild(child, LAYOUT_MODE_BELOW);
			rightEdge += child.getMeasuredWidth();
		}
	}

	private void fillListLeft(int leftEdge, int offset) {

		// Prepends until the shifted left edge reaches 0 or position 0; each width is taken from
		// mListTopOffset so positionItems starts further left.
		while (leftEdge + offset > 0 && mFirstItemPosition > 0) {
			mFirstItemPosition--;

			final View child = mAdapter.getView(mFirstItemPosition,
					getCachedView(), this);
			addAndMeasureChild(child, LAYOUT_MODE_ABOVE);
			final int childWidth = child.getMeasuredWidth();
			leftEdge -= childWidth;
			mListTopOffset -= childWidth;
		}
	}

	private void addAndMeasureChild(final View child, int layoutMode) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
		}

		// Index 0 inserts at the left, -1 appends at the right.
		final int index = layoutMode == LAYOUT_MODE_ABOVE ? 0 : -1;
		addViewInLayout(child, index, params, true);

		// Width comes from the child's layout params and height from this row, both measured
		// exactly.
		final int itemWidth = params.width;
		child.measure(MeasureSpec.makeMeasureSpec(itemWidth,
				MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(),
				MeasureSpec.EXACTLY));
	}

	private void positionItems() {
		// Children are placed edge to edge from mListTop + mListTopOffset, all at top 0.
		int left = HBidiListView.mListTop + mListTopOffset;

		for (int index = 0; index < getChildCount(); index++) {
			View child = getChildAt(index);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();

			// Children are laid out side by side from the top of the row
			int top = 0;

			child.layout(left, top, left + width, top + height);
			left += width;
		}
	}

	/**
	 * Returns a recycled view or null; the adapter's getView receives it as its convertView.
	 */
	private View getCachedView() {
		if (mCachedItemViews.size() != 0) {
			return mCachedItemViews.removeFirst();
		}

		return null;
	}

	/**
	 * Debug dump of the layout state to standard output.
	 */
	public void printState() {
		System.out.println("----------------------------------------");
		System.out.println("mFirstItemPosition: " + mFirstItemPosition);
		System.out.println("mLastItemPosition: " + mLastItemPosition);
		System.out.println("mListTopOffset: " + mListTopOffset);
		System.out.println("mTouchStartY: " + mTouchStartY);
		System.out.println("----------------------------------------");
	}

}
