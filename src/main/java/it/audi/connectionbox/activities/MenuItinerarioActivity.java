/*
 * Declares an itinerary menu screen with only the upload behaviour it inherits.
 */
package it.audi.connectionbox.activities;

import it.audi.connectionbox.activities.base.UploadItinerarioBaseActivity;

public class MenuItinerarioActivity extends UploadItinerarioBaseActivity {

}
