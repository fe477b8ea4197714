/*
 * Builds a confirmation dialog with the Twitter icon that shows the given message. Its title and
 * button labels come from CustomizableStringTable when the dialog is constructed.
 */
package com.lorvozo.social.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lorvozo.social.R;
import com.lorvozo.social.language.CustomizableStringTable;

public class TwitterPost extends AlertDialog
{
	public TwitterPost (Context context, String message, DialogInterface.OnClickListener shareListener)
	{
		super(context);
        
        setIcon(R.drawable.twitter_icon);
        setTitle(CustomizableStringTable.getTwitterPostTitle());
        setMessage(message);
        
        // Share is the negative button and cancel the positive one; share goes to the caller's
        // listener, while cancel only dismisses the dialog.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(CustomizableStringTable.getTwitterPostShare()), shareListener);
        
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(CustomizableStringTable.getTwitterPostCancel()), new OnClickListener()
        {
			public void onClick (DialogInterface dialog, int which)
			{
				TwitterPost.this.dismiss();
			}
		});
	}
}
