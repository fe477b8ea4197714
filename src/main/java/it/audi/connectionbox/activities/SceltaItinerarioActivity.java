/*
 * Builds the choose-route screen: it reads the launch mode from the intent extra
 * "visualizzaItinerarioMode", stores it in DataModel, and wires six image buttons so each opens
 * ListaItinerariActivity with a "routeSearchType" and a title chosen by that button. The four
 * category buttons share one listener that reads the category from the view tag, while the search
 * and my-routes buttons have their own listeners. A Handler registered with GPSManager shows
 * dialog 1 when it receives code 6002. In mode 2 only, onResume either shows that same dialog or
 * starts the GPS, depending on GPSManager's status.
 */
package it.audi.connectionbox.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.lorvozo.android.manager.GPSManager;

import it.audi.connectionbox.AudiConnectionBoxApplication;
import it.audi.connectionbox.DataModel;
import it.audi.connectionbox.R;
import it.audi.connectionbox.activities.base.MenuBaseActivity;

/**
 * This Activity class is the activity associated with the CHOOSE ROUTE screen
 * (R.layout.scelta_itinerario_activity).
 */
public class SceltaItinerarioActivity extends MenuBaseActivity {

    /** Mode in which this activity has been launched */
    private int                MODE = 0;

    /* Widgets in the user interface */
    private ImageView          iMieItinerariBtn;
    private ImageView          searchBtn;
    private ImageView          preferitiBtn;
    private ImageView          piuVotatiBtn;
    private ImageView          ultimiBtn;
    private ImageView          featuredBtn;

    /**
     * Shared by the four category buttons; it is assigned in onCreate, so it is null before then.
     */
    private View.OnClickListener buttonClickListener;

    /**
     * The Handler class used to receive asynchronous notifications (not
     * associated with a particular request) coming from the GPSManager.
     * 
     * @see GPSManager
     */
    private Handler            notificationHandler = new Handler() {
                                                       /**
                                                        * @see android.os.Handler#handleMessage(android.os.Message)
                                                        */
                                                       @Override
                                                       public void handleMessage(Message msg) {
                                                           // Only code 6002 has an effect, showing dialog id 1;
                                                           // every other code is ignored. The Handler is
                                                           // created with the activity, so it runs on the
                                                           // thread that constructs the activity.
                                                           switch(msg.what) {
                                                            case 6002:
                                                               showDialog(1);
                                                               break;
                                                            default:
                                                               break;
                                                           }
                                                       }

                                                   };

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scelta_itinerario_activity);
        setScreenTitle(R.string.title_scelta_itinerario);

        // Reads the mode passed by the caller.
        Intent intent = getIntent();
        // A missing extra yields the default 0.
        MODE = intent.getIntExtra("visualizzaItinerarioMode", 0);
        AudiConnectionBoxApplication.log.d(this, "onCreate mode: " + MODE);
        // Only mode 0 is acted on here; any other value is kept, and mode 2 later enables the GPS
        // checks in onResume.
        switch(MODE) {
         case 0:
            // No mode specified: closes the activity.
            finish();
            // finish() does not return from onCreate, so the buttons are still set up and
            // DataModel still receives mode 0 before the activity closes.
            break;
         default:
            break;
        }
        // Update the model.
        DataModel.getInstance().setItineraryMode(MODE);

        // Initializes the buttons.
        iMieItinerariBtn = (ImageView) findViewById(R.id.scelta_itinerario_i_miei_itinerari_btn);
        searchBtn = (ImageView) findViewById(R.id.scelta_itinerario_search_btn);
        preferitiBtn = (ImageView) findViewById(R.id.scelta_itinerario_preferiti_btn);
        piuVotatiBtn = (ImageView) findViewById(R.id.scelta_itinerario_piu_votati_btn);
        ultimiBtn = (ImageView) findViewById(R.id.scelta_itinerario_ultimi_btn);
        featuredBtn = (ImageView) findViewById(R.id.scelta_itinerario_featured_btn);

        // Sets the tag associated with the buttons about the category of itineraries to display.
        preferitiBtn.setTag("preferiti");
        piuVotatiBtn.setTag("votati");
        ultimiBtn.setTag("ultimi");
        featuredBtn.setTag("featured");

        // Defines the listener for clicking a button.
        buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudiConnectionBoxApplication.log.d(SceltaItinerarioActivity.this, "buttonClickListener onClick: buttonTag: " + v.getTag());
                // Only views whose tag is a String are handled; a view given this listener without
                // a tag does nothing.
                if(v.getTag() == null || !(v.getTag() instanceof String)) {
                    return;
                }
                String buttonTag = (String) v.getTag();

                Intent intent = new Intent(SceltaItinerarioActivity.this, ListaItinerariActivity.class);
                // Type 1 marks a category listing; search sends 2 and my-routes sends 0, so each
                // of the three kinds of launch carries a different value here.
                intent.putExtra("routeSearchType", 1);
                intent.putExtra("categoriaItinerario", buttonTag);
                // The tag is matched case-insensitively against the four tags set above; for
                // example "votati" fails the first test, gives 0 on the second and picks the
                // most-voted title. A tag matching none of them still starts the list, but with no
                // "titleCategoriaItinerario" extra.
                if(buttonTag.compareToIgnoreCase("preferiti") == 0) {
                    intent.putExtra("titleCategoriaItinerario", getString(R.string.itinerari_cat_preferiti));
                }
                else if(buttonTag.compareToIgnoreCase("votati") == 0) {
                    intent.putExtra("titleCategoriaItinerario", getString(R.string.itinerari_cat_piu_votati));
                }
                else if(buttonTag.compareToIgnoreCase("ultimi") == 0) {
                    intent.putExtra("titleCategoriaItinerario", getString(R.string.itinerari_cat_ultimi));
                }
                else if(buttonTag.compareToIgnoreCase("featured") == 0) {
                    intent.putExtra("titleCategoriaItinerario", getString(R.string.itinerari_cat_featured));
                }
                startActivity(intent);
            }
        };
        // Sets the click listener on the buttons.
        preferitiBtn.setOnClickListener(buttonClickListener);
        piuVotatiBtn.setOnClickListener(buttonClickListener);
        ultimiBtn.setOnClickListener(buttonClickListener);
        featuredBtn.setOnClickListener(buttonClickListener);

        // Sets the click listener for the search button.
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudiConnectionBoxApplication.log.d(SceltaItinerarioActivity.this, "buttonClickListener searchBtn ");
                Intent intent = new Intent(SceltaItinerarioActivity.this, ListaItinerariActivity.class);
                // Search sends no "categoriaItinerario" extra, only the type 2 and a title.
                intent.putExtra("routeSearchType", 2);
                intent.putExtra("titleCategoriaItinerario", getString(R.string.itinerari_cat_search));
                startActivity(intent);
            }
        });

        // Sets the click listener for the [my routes] button.
        iMieItinerariBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudiConnectionBoxApplication.log.d(SceltaItinerarioActivity.this, "buttonClickListener iMieItinerariBtn ");
                Intent intent = new Intent(SceltaItinerarioActivity.this, ListaItinerariActivity.class);
                // Type 0 with no category extra; only the title tells this launch apart from
                // search besides the type.
                intent.putExtra("routeSearchType", 0);
                intent.putExtra("titleCategoriaItinerario", getString(R.string.itinerari_cat_i_miei_itinerari));
                startActivity(intent);
            }
        });
        
        // Registers the notification handler with the GPSManager.
        GPSManager.getInstance().addNotificationHandler(SceltaItinerarioActivity.class, notificationHandler);
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        AudiConnectionBoxApplication.log.d(this, "onResume mode: " + MODE + " gpsStatus: " + GPSManager.getInstance().getStatus());
        // GPS checks run only in mode 2; other modes only log. The status is read separately for
        // the log and for each test, so a change between calls can make both tests miss.
        if(MODE == 2) {
            // This runs on every resume, so coming back to the screen while the status is still
            // 9000 shows the prompt again. With 9003 the GPS is started instead, and any other
            // status does nothing.
            if(GPSManager.getInstance().getStatus() == 9000) {
                // Asks the user to open the location settings.
                showDialog(1);
            }
            else if(GPSManager.getInstance().getStatus() == 9003) {
                // Starts the GPS.
                GPSManager.getInstance().startGPS();
            }
        }
    }

}
