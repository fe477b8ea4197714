/*
 * Chronometer whose elapsed-time text uses the typeface named by a fontName attribute in layout
 * XML, which the application singleton's getFont resolves.
 */
package it.audi.connectionbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Chronometer;

import it.audi.connectionbox.AudiConnectionBoxApplication;
import it.audi.connectionbox.R;
import it.audi.connectionbox.Utils;

public class AudiChronometer extends Chronometer {

	/**
	 * Built from code with no attribute set, so the platform default typeface is kept.
	 */
	public AudiChronometer(Context context) {
		super(context);
	}

	public AudiChronometer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attribute value goes straight to getFont, so a missing fontName is handled by those
		// two helpers.
		String fontName = Utils.getCustomAttributeValue(context, attrs, R.attr.fontName);
	    setTypeface(AudiConnectionBoxApplication.getInstance().getFont(fontName));
	}

	public AudiChronometer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		String fontName = Utils.getCustomAttributeValue(context, attrs, R.attr.fontName);
		setTypeface(AudiConnectionBoxApplication.getInstance().getFont(fontName));
	}
}
