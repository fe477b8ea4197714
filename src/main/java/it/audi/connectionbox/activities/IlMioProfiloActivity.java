/*
 * Shows the user's profile screen: after the menu base setup it only sets the profile layout and
 * title.
 */
package it.audi.connectionbox.activities;

import android.os.Bundle;

import it.audi.connectionbox.R;
import it.audi.connectionbox.activities.base.MenuBaseActivity;

/**
 * This activity manages the profile of the current user 
 *
 */
public class IlMioProfiloActivity extends MenuBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.il_mio_profilo_activity);

		setScreenTitle(R.string.title_il_mio_profilo);
	}
}
