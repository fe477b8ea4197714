/*
 * Darkens the button while it is pressed or focused by applying a lighting color filter, and
 * removes the filter on release, cancel, outside touch or focus loss.
 */
package com.utils.ui;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class ImageButtonEx extends ImageButton implements View.OnTouchListener
{
	LightingColorFilter filter;

	public ImageButtonEx(Context context)
	{
		super(context);
		init();
	}

	public ImageButtonEx(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ImageButtonEx(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		// Each RGB channel is multiplied by 0x88/0xFF with nothing added, so white (255) turns
		// into 136.
		filter = new LightingColorFilter(0x888888, 0x000000);
		setOnTouchListener(this);
	}

	private void changeAppareance(boolean on)
	{
		setColorFilter(on ? filter : null);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// A disabled button never gets the pressed shading.
		if (isEnabled())
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					changeAppareance(true);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					changeAppareance(false);
					break;
			}
		}
		// Returning false lets the normal ImageButton handling, including clicks, still run.
		return false;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		changeAppareance(focused);
	}

}
