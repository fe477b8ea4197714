/*
 * Check box whose label typeface comes from a fontName attribute in layout XML, which the
 * application singleton's getFont resolves to a font.
 */
package it.audi.connectionbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import it.audi.connectionbox.AudiConnectionBoxApplication;
import it.audi.connectionbox.R;
import it.audi.connectionbox.Utils;

public class AudiCheckBox extends CheckBox {

	/**
	 * Built from code with no attribute set, so the platform default typeface is kept.
	 */
	public AudiCheckBox(Context context) {
		super(context);
	}

	public AudiCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attribute value goes straight to getFont, so a missing fontName is handled by those
		// two helpers.
		String fontName = Utils.getCustomAttributeValue(context, attrs, R.attr.fontName);
	    setTypeface(AudiConnectionBoxApplication.getInstance().getFont(fontName));
	}

	public AudiCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		String fontName = Utils.getCustomAttributeValue(context, attrs, R.attr.fontName);
		setTypeface(AudiConnectionBoxApplication.getInstance().getFont(fontName));
	}

}
