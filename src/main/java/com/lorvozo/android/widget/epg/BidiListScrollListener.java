/*
 * Callback that reports how a two-way list scroll ended, using one of the status constants.
 */
package com.lorvozo.android.widget.epg;

public interface BidiListScrollListener {
	public static int TOP_REACHED = 0;
	public static int BOTTOM_REACHED = 1;
	public static int SCROLLING = 2;
	
	
	public void onScrollFinished(int status);
}
