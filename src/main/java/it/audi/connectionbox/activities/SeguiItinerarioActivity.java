package it.audi.connectionbox.activities;

import android.os.Bundle;

import it.audi.connectionbox.R;
import it.audi.connectionbox.activities.base.MenuBaseActivity;

/**
 * This Activity class is the activity associated with the FOLLOW ROUTE screen
 * (R.layout.segui_itinerario_activity).
 */
public class SeguiItinerarioActivity extends MenuBaseActivity {

    /**
     * Only sets the layout and title. It reads no extras and sets no listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.segui_itinerario_activity);
        setScreenTitle(R.string.title_segui_itinerario);
    }

}
