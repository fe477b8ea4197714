/*
 * Untitled dialog on a transparent window that shows simple_progress_layout. The user cannot
 * cancel it, so the code that shows it must dismiss it.
 */
package it.audi.connectionbox.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import it.audi.connectionbox.R;

public class SimpleProgressDialog extends Dialog {

	public SimpleProgressDialog(Context context) {
		super(context);
		// Requested before setContentView, as Android requires window features to be set before
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		this.setContentView(R.layout.simple_progress_layout);
		this.setCanceledOnTouchOutside(false);
		this.setCancelable(false);
	}

	
}
