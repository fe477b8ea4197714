/*
 * A LinearLayout that inflates the given layout resource into itself, using and keeping the
 * application context.
 */
package com.utils.ui;

import android.content.Context;
import android.widget.LinearLayout;

public class BaseView extends LinearLayout
{

	protected Context context;

	public BaseView(Context context, int layoutResId)
	{
		super(context);
		this.context = context.getApplicationContext();
		inflate(this.context, layoutResId, this);
	}

}
