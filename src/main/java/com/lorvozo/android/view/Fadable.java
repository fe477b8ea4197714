/*
 * FadingView's constructor hands itself to targets implementing this through setFader.
 */
package com.lorvozo.android.view;

import android.view.View;

public interface Fadable {

	void setFader(FadingView<? extends View> fader);
}
