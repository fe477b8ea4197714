/*
 * Subclasses HorizontalListView without adding behaviour; both constructors pass straight to the
 * superclass.
 */
package com.lorvozo.android.view;

import android.content.Context;
import android.util.AttributeSet;

public class CenteredListView extends HorizontalListView {

	public CenteredListView(Context context) {
		super(context);
	}

	public CenteredListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
