/*
 * Blocks all touches to its children unless isAdv is set. When it is set, children receive touches
 * directly, and events that reach the wrapper are also passed to its first child, with any
 * exception, such as having no child, ignored.
 */
package com.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class WebLayerWrapper extends LinearLayout
{

	private boolean isAdv = false;

	public WebLayerWrapper(Context context)
	{
		super(context);
	}

	public WebLayerWrapper(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setIsAdv(boolean b)
	{
		isAdv = b;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Returning true takes every gesture away from the children.
		return !isAdv;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean ret = super.onTouchEvent(event);
		if (isAdv)
		{
			try
			{
				getChildAt(0).onTouchEvent(event);
			}
			catch (Exception e)
			{
			}
		}

		return ret;
	}

}
