package com.lorvozo.android.widget.epg;

import android.view.MotionEvent;
import android.view.View;

/**
 * Hears the touch events of a gesture that started over a child of a {@link TopListView}.
 */
public interface OnScrollListener {

	/**
	 * @param view
	 *            the child under the point where the gesture started
	 * @param downEvent
	 *            the event that started the gesture
	 * @param event
	 *            the current event
	 */
	public void onScroll(View view, MotionEvent downEvent, MotionEvent event);
}
