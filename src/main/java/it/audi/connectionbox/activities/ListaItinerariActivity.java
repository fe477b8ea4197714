package it.audi.connectionbox.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lorvozo.android.manager.GPSManager;
import com.lorvozo.android.view.CommonBaseAdapter;
import com.lorvozo.android.view.FadingView;
import com.evdario.AudiConnectionBoxX2TVApp;

import it.audi.connectionbox.AudiConnectionBoxApplication;
import it.audi.connectionbox.Constants;
import it.audi.connectionbox.DataModel;
import it.audi.connectionbox.R;
import it.audi.connectionbox.Settings;
import it.audi.connectionbox.activities.base.MenuBaseActivity;
import it.audi.connectionbox.data.Route;
import it.audi.connectionbox.data.Routes;
import it.audi.connectionbox.net.AudiConnectionBoxNetworkService;
import it.audi.connectionbox.net.ImageDownloadService;
import it.audi.connectionbox.view.AudiTextView;

import java.util.Date;

/**
 * Activity who implement a list of routes
 */
public class ListaItinerariActivity extends MenuBaseActivity {

	/**
	 * Id of the placeholder route used to load more routes
	 * value assigned to moreRoutes.id
	 */
	private static final String MORE_ROUTES_ID = "MORE_ROUTES_ID";
	
	/**
	 * ListView showing the routes
	 */
	private ListView listView;		
	
	/**
	 * RouteAdapter handles listview management
	 */
	private ListaItinerariAdapter listaItinerariAdapter;
	
	/**
	 * Service needed to get image
	 */
	public static ImageDownloadService service;
	
	/**
	 * Collection of parsed Routes
	 */
	private Routes routes;
	
	/**
	 * Placeholder route appended at the end of the list to load more routes
	 */
	private Route moreRoutes;
	
	/**
	 * Offset per request di pacchetti dati, rappresenta il numero di pacchetti già scaricati
	 */
	private int offset = 0;
	
	/**
	 * Last channel id
	 */
	private String lastChannelId = "";
	
	/**
	 * Type of list parsing from intent
	 */
	private int TYPE;
	
	/**
	 * Cotegory type of list parsing from intent
	 */
	private String CATEGORY;
	
	/**
	 * Mode of list
	 * Mode 1: Vicino a me mode 0: Tutta italia
	 */
	private int MODE = 1;
	
	/**
	 * When TYPE==2 show search controls
	 */
	private FrameLayout searchLayout;
	
	/**
	 * Edittext and spinner for search module
	 */
	private EditText searchText;
	private Spinner searchRegion;
	
	/**
	 * Layout shown when no routes are found
	 */
	private FrameLayout noRoutesLayout;
	
	/**
	 * Manage layout
	 */
	private ViewSwitcher viewSwitcher;
	
	/**
	 * Menu on screen
	 */
	private boolean menuOnScreen = false;
	
	/**
	 * Layout for categorieItinerary
	 */
	private RelativeLayout categorieItineraryLayout;
	
	/**
	 * List for categorieItinerary
	 */
	private ScrollView categorieItineraryList;
	
	/**
	 * Fadingview per layout categorieItineraryLayout
	 */
	private FadingView<RelativeLayout> categorieItineraryFadingLayout;
	
	/**
	 * Button I miei itinerari
	 */
	private ImageView iMieItinerariBtn;
	
	/**
	 * Button Featured
	 */
	private ImageView featuredBtn;
	
	/**
	 * Button Ultimi
	 */
	private ImageView ultimiBtn;
	
	/**
	 * Button Più votati
	 */
	private ImageView piuVotatiBtn;
	
	/**
	 * Button Preferiti
	 */
	private ImageView preferitiBtn;
	
	/**
	 * Button Search
	 */
	private ImageView searchBtn;
	
	/**
	 * Button listener used also when the overlay of categories is enabled
	 */
	private View.OnClickListener buttonClickListener;
	
	/**
	 * Id della rotta passata all'activity
	 */
	private String routeID;
	
	/**
	 * Stringa cercata
	 */
	private String searchTextString;
	
	/**
	 * Regione cercata
	 */
	private String searchRegionString;
	
	/**
	 * Titolare Schermata Button 
	 */
	private AudiTextView screenTitleButton;
	
	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered before the layout is set; finish() unregisters it.
		registerX2TVBroadcastReceiverToActivity();
		
		// set the container's layout
		setContentView(R.layout.lista_itinerari_activity);
		// hook the handler to the newtork service
		AudiConnectionBoxNetworkService.getInstance().setActivityNotificationHandler(itinerariHandler);
		
		// get type contains the type of search (Ultimi, Più Votati, ecc.)
		TYPE = getIntent().getIntExtra("routeSearchType", -1);
		CATEGORY = getIntent().getStringExtra("categoriaItinerario");
		
		// the title is the one its caller gives (Ultimi, Più Votati, Cerca, ecc.)
		setScreenTitle(getIntent().getStringExtra("titleCategoriaItinerario"));
		// enable the left nav bar button (to show the left menu)
		setNavBarButtonVisibility(0);
		
		screenTitleButton = (AudiTextView) findViewById(R.id.screen_title_name);
		screenTitleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				MODE = 1;
				
				// loadRoutes reads the mode from DataModel, not from MODE, so it must be stored
				// there to take effect.
				DataModel.getInstance().setItineraryMode(MODE);
				
				showHideMenu();
			}
		});

		// initialize image download service
		service = new ImageDownloadService(getCacheDir().getAbsolutePath());

		// initialize routes adapter
		routes = new Routes();
		// The adapter holds this Routes instance. Any later replacement of the routes field needs
		// setRoutes.
		listaItinerariAdapter = new ListaItinerariAdapter(ListaItinerariActivity.this, routes, service, listaItinerariRefreshImageHandler);

		// MORE_ROUTES, it could be use to see next loadRoutes
		moreRoutes = new Route();
		// One shared placeholder instance is appended after every page.
		moreRoutes.setId(MORE_ROUTES_ID);
		moreRoutes.setTitle(getString(R.string.load_more_routes_title));
		
		//get listview
		listView = (ListView) findViewById(R.id.lista_itinierari_listview);	
		listView.setAdapter(listaItinerariAdapter);
		// ...and add a listener to track item click
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			/**
			 * main listener method that launch the route if the user has GPS
			 */
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				AudiConnectionBoxApplication.log.d(ListaItinerariActivity.this, "onItemClick index: " + index);
				
				ListaItinerariAdapter adapter = (ListaItinerariAdapter) listView.getAdapter();
				Route route = (Route) adapter.getItem(index);
				if(route != null) {
					// prevent eventually pending dialog to show up
					hideLoadingDialog();
					// The placeholder is recognised by id and loads the next page instead of
					// launching, so real route ids must never equal MORE_ROUTES_ID.
					if(route.getId().equals(MORE_ROUTES_ID)) {
						// load the next page
						loadRoutes();
					} else {
						//check gps mode
						if (GPSManager.getInstance().startGPS()) {
							// When startGPS returns true the route launches at once, and GPS is
							// stopped once the launch intent has been sent.
							startX2TVRoute(route.getId());
							GPSManager.getInstance().stopGPS();
						} else {
							//save id then manage asynch activity
							routeID = route.getId();
							// routeID is kept for onActivityResult, which launches the route when
							// requestCode 106 comes back and GPS can then be started.
							showDialog(1);
						}
					}
				}
			}
			
		});
		
		//get search layout
		
		searchLayout = (FrameLayout) findViewById(R.id.search_layout);
		
		searchText = (EditText) findViewById(R.id.search_text);
		
		searchRegion = (Spinner) findViewById(R.id.search_region);
		SpinAdapter adapter = new SpinAdapter(this, R.layout.cerca_spinner_item, getResources().getStringArray(R.array.region_array));
		adapter.setDropDownViewResource(R.layout.cerca_spinner_dropdown_item);
		searchRegion.setAdapter(adapter);
		
		TextView searchSubmitBtn = (TextView) findViewById(R.id.search_btn);
		searchSubmitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					
					// The list is cleared before validation, so an empty query also empties the
					// current results.
					routes.clear();
					
					//check if it is empty return alert
					if(searchText.getText().toString().equals("") || searchText.getText().equals(null)){
						showDialog(21);
					} else {
						
						searchTextString = searchText.getText().toString();
						// Spinner position 0 is the entry SpinAdapter greys out and means no
						// region filter; it is sent as an empty string.
						searchRegionString = searchRegion.getSelectedItemPosition() != 0 ? (String) searchRegion.getSelectedItem() : "";					
						
						//offeset a zero each new search
						offset = 0;
						//load results
						loadRoutes();
					}
				}
		});
		
		//get No results default layout
		
		noRoutesLayout = (FrameLayout) findViewById(R.id.no_results_layout);
		
		//get viewSwitcher 
		
		viewSwitcher = (ViewSwitcher) findViewById(R.id.lista_itinerari_switcher);		
		
		// create the overlay layout container
		categorieItineraryLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.lista_itinerari_overlay, null);
		// get the info list
		categorieItineraryList = (ScrollView) categorieItineraryLayout.findViewById(R.id.categorie_itinerari_list);
		categorieItineraryList.setFadingEdgeLength(0);
		if (Build.VERSION.SDK_INT >= 9)
			categorieItineraryList.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// create a closing listener to manage touches outside the menu
		categorieItineraryLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// close the menu if open
				boolean eventConsumed = false;
				// Returns true only when the touch closed the menu. Otherwise the touch is not
				// consumed.
				if (menuOnScreen) {
					showHideMenu();
					eventConsumed = true;
				}
				return eventConsumed;
			}
		});
		
		// create a fading view and a fading listener
		categorieItineraryFadingLayout = new FadingView<RelativeLayout>(categorieItineraryLayout);
		// Fades over 300 ms from alpha 0 to 1. The overlay is set gone after fading out, so it
		// stops receiving touches once hidden.
		categorieItineraryFadingLayout.setDuration(300);
		categorieItineraryFadingLayout.setAlphaLevels(0.0f, 1.0f);
		categorieItineraryFadingLayout.setGoneAfterFadeOut(true);
		categorieItineraryFadingLayout.setFadingViewListener(new FadingView.FadingViewListener() {
			
			@Override
			public void gone(View view) {
				// when list is closed then re-enabled the navbar left button
				screenTitleButton.setEnabled(true);
			}

			@Override
			public void shown(View view) {
				// launch the open animation to slide in the list on fade-in end
				Animation animation = AnimationUtils.loadAnimation(AudiConnectionBoxApplication.getContext(), R.anim.push_in_from_right);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						// nothing to do
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						// nothing to do
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// when open animation end then clean animation parameters from list view and apply on it fixed layout params
						categorieItineraryList.clearAnimation();
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) categorieItineraryList.getLayoutParams();
						lp.setMargins(0, 0, 0, 0);
						categorieItineraryList.setLayoutParams(lp);
						// also re-enabled the navbar left button
						screenTitleButton.setEnabled(true);
					}
					
				});
				categorieItineraryList.startAnimation(animation);
			}

			// The title button is disabled from fade-in start until the slide-in ends, so the menu
			// cannot be toggled mid-animation. The list starts with a right margin of
			// lista_categorie_menu_offset, and the margin is zeroed when push_in_from_right ends.
			@Override
			public void fadeInStarted(View view) {
				// when open list then disable the navbar left button
				screenTitleButton.setEnabled(false);
				// set a right margin for list before open
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) categorieItineraryList.getLayoutParams();
				lp.setMargins(0, 0, (int) getResources().getDimension(R.dimen.lista_categorie_menu_offset), 0);
				categorieItineraryList.setLayoutParams(lp);						
			}

			@Override
			public void fadeOutStarted(View view) {
				// nothing to do
			}
		});

		//add list fadeview
		viewSwitcher.addView(categorieItineraryLayout, getOverlayWindowParams());
				
		//get scelta itinerari button
		
		iMieItinerariBtn = (ImageView) findViewById(R.id.scelta_itinerario_i_miei_itinerari_btn);
		
		searchBtn = (ImageView) findViewById(R.id.scelta_itinerario_search_btn);
		
		preferitiBtn = (ImageView) findViewById(R.id.scelta_itinerario_preferiti_btn);
		
		piuVotatiBtn = (ImageView) findViewById(R.id.scelta_itinerario_piu_votati_btn);
		
		ultimiBtn = (ImageView) findViewById(R.id.scelta_itinerario_ultimi_btn);
		
		featuredBtn = (ImageView) findViewById(R.id.scelta_itinerario_featured_btn);
		
		//here the tag field is used for storing the category of the itineraries
		preferitiBtn.setTag("preferiti");
		piuVotatiBtn.setTag("votati");
		ultimiBtn.setTag("ultimi");
		featuredBtn.setTag("featured");
		
		//click listener
		buttonClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				AudiConnectionBoxApplication.log.d(ListaItinerariActivity.this, "buttonClickListener onClick: buttonTag: " + v.getTag());
				//close menu if on screen
				if(menuOnScreen)
					showHideMenu();
				
				//category list type
				TYPE = 1;
				
				// Each category button's tag is sent as the category. The title match below
				// ignores case, but the 'preferiti' reload check in itinerariHandler is exact, so
				// the tags must stay lower case.
				CATEGORY = (String) v.getTag();
				
				// Not logged in: only a login is requested here. manageActionType runs when
				// itinerariHandler gets message 200, using the TYPE and CATEGORY set above. The
				// title below is updated at once either way.
				if (!DataModel.getInstance().isLoggedIn()) {
					// log in again
					showLoadingDialog();
					String user = Settings.getInstance().getUsername();
					String psw = Settings.getInstance().getPassword();
					AudiConnectionBoxNetworkService.getInstance().requestLogin(user, psw);
				} else {
					manageActionType();
				}
				
				//update title
				
				if("preferiti".compareToIgnoreCase(CATEGORY)==0)
					setScreenTitle(ListaItinerariActivity.this.getResources().getString(R.string.itinerari_cat_preferiti));
				else
				if("votati".compareToIgnoreCase(CATEGORY)==0)
					setScreenTitle(ListaItinerariActivity.this.getResources().getString(R.string.itinerari_cat_piu_votati));
				else
					if("ultimi".compareToIgnoreCase(CATEGORY)==0)
						setScreenTitle(ListaItinerariActivity.this.getResources().getString(R.string.itinerari_cat_ultimi));
				else
					if("featured".compareToIgnoreCase(CATEGORY)==0)
						setScreenTitle(ListaItinerariActivity.this.getResources().getString(R.string.itinerari_cat_featured));
				
			}
		};
		
		searchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AudiConnectionBoxApplication.log.d(ListaItinerariActivity.this, "buttonClickListener searchBtn ");
				//close menu if on screen
				if(menuOnScreen)
					showHideMenu();
				
				TYPE = 2;		
				
				if (!DataModel.getInstance().isLoggedIn()) {
					// log in again
					showLoadingDialog();
					String user = Settings.getInstance().getUsername();
					String psw = Settings.getInstance().getPassword();
					AudiConnectionBoxNetworkService.getInstance().requestLogin(user, psw);
				} else {
					manageActionType();
				}
				
				//update title
				setScreenTitle(ListaItinerariActivity.this.getResources().getString(R.string.itinerari_cat_search));
			}
		});
		
		iMieItinerariBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				AudiConnectionBoxApplication.log.d(ListaItinerariActivity.this, "buttonClickListener iMieItinerariBtn ");
				//close menu if on screen
				if(menuOnScreen)
					showHideMenu();
				
				TYPE = 0;				
				
				if (!DataModel.getInstance().isLoggedIn()) {
					// log in again
					showLoadingDialog();
					String user = Settings.getInstance().getUsername();
					String psw = Settings.getInstance().getPassword();
					AudiConnectionBoxNetworkService.getInstance().requestLogin(user, psw);
				} else {
					manageActionType();
				}
				
				//update title
				setScreenTitle(ListaItinerariActivity.this.getResources().getString(R.string.itinerari_cat_i_miei_itinerari));			
			}
		});
		
		
		preferitiBtn.setOnClickListener(buttonClickListener);
		piuVotatiBtn.setOnClickListener(buttonClickListener);
		ultimiBtn.setOnClickListener(buttonClickListener);
		featuredBtn.setOnClickListener(buttonClickListener);
		
		
		// check login
		if (!DataModel.getInstance().isLoggedIn()) {
			// log in again
			showLoadingDialog();
			String user = Settings.getInstance().getUsername();
			String psw = Settings.getInstance().getPassword();
			AudiConnectionBoxNetworkService.getInstance().requestLogin(user, psw);
		} else {
			// The same login-first rule as the buttons applies: with no session, the list request
			// waits for message 200.
			manageActionType();
		}
		
	}
	
	/**
	 * Show or not the menu popup
	 */
	private void showHideMenu(){
		// menuOnScreen flips at once, before any animation ends. Closing reverses the open: the
		// margin is cleared for the slide-out, then restored to the offset before fadeOut, and
		// gone() re-enables the title button.
		if(!menuOnScreen){
			categorieItineraryFadingLayout.fadeIn();
			menuOnScreen = true;
		} else {
			// launch a close animation
			Animation animation = AnimationUtils.loadAnimation(AudiConnectionBoxApplication.getContext(), R.anim.push_in_from_left);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// clean margins before launch the close-list animation
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) categorieItineraryList.getLayoutParams();
					lp.setMargins(0, 0, 0, 0);
					categorieItineraryList.setLayoutParams(lp);
					// and disbale the navbar left button
					screenTitleButton.setEnabled(false);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					// nothing to do
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// clean the animation
					categorieItineraryList.clearAnimation();
					// reset to the original value the margins and starts the hide animation
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) categorieItineraryList.getLayoutParams();
					lp.setMargins(0, 0, (int) getResources().getDimension(R.dimen.lista_categorie_menu_offset), 0);
					categorieItineraryList.setLayoutParams(lp);
					categorieItineraryFadingLayout.fadeOut();
				}			
			});
			categorieItineraryList.startAnimation(animation);
			menuOnScreen = false;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Acts only after onItemClick has deferred a route. routeID stays set after the launch.
		if((routeID != null) && (requestCode == 106)) {
			if(GPSManager.getInstance().startGPS()) {
				GPSManager.getInstance().stopGPS();
				startX2TVRoute(routeID);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Manage View and Data on screen
	 */
	private void manageActionType(){
		//manage action
		if(TYPE == 2){
			
			//RESET input
			offset = 0;
			lastChannelId = "";
			// Search mode only resets and shows the form. Nothing is requested until submit.
			searchText.getText().clear();
			searchRegion.setSelection(0);
			
			searchLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			
			noRoutesLayout.setVisibility(View.GONE);
			
			//here data are load in return of the submit button
			
		} else {
			// Starts a new list: the cursor, offset and routes are reset before the first page is
			// requested.
			lastChannelId = "";
			routes.clear();
			offset = 0;
			AudiConnectionBoxApplication.log.d(this, "manageActionType type: " + TYPE);
			loadRoutes();
			searchLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			
			noRoutesLayout.setVisibility(View.GONE);
			
		}
	}
		
	/**
	 * Load the next routes packet
	 */
	private void loadRoutes(){
		// get user position if GPS available
		double lng = 0.0, lat = 0.0;
		boolean geolocationEnabled = false;
		
		// Position is used only when DataModel's itinerary mode is 1 and GPS status is 9002.
		// geolocationEnabled can then be true while lat and lng stay 0.0, if there is no last
		// known location.
		if (DataModel.getInstance().getItineraryMode() == 1 && GPSManager.getInstance().getStatus() == 9002) {		
			geolocationEnabled = true;
			Location loc = GPSManager.getInstance().getLastKnownLocation();
			if (loc != null) {
				lat = loc.getLatitude();
				lng = loc.getLongitude();
			}			
		}
		
		switch (TYPE) {
		// TYPE -1 (no routeSearchType extra) sends only the offset, with no loading dialog and no
		// position.
		case -1:
			AudiConnectionBoxNetworkService.getInstance().requestRoutes(offset);
			break;
		case 0:
			// TYPE 0 passes lastChannelId as its cursor and ignores offset; manageActionType
			// resets it to empty for each new list.
			showLoadingDialog();
			AudiConnectionBoxNetworkService.getInstance().requestRoutes(lastChannelId, null,
					0, geolocationEnabled, lat, lng);
			break;
		case 1:
			final String cat = CATEGORY;
			// An empty CATEGORY sends nothing, so no loading dialog is left open.
			if (!TextUtils.isEmpty(cat)) {
				showLoadingDialog();
				AudiConnectionBoxNetworkService.getInstance().requestRoutes(offset, Uri.encode(cat),
						1, geolocationEnabled, lat, lng);
			}
			break;
		case 2:
			// A search starting at offset 0 gets a fresh Routes instance instead of clearing the
			// one the adapter holds, and the adapter is pointed at it when the 202 result arrives.
			// The region is sent only when non-empty. With neither text nor region, no request is
			// made and no loading dialog is shown.
			if(offset == 0)
				routes = new Routes();
			
			//case of String and Region search
			if (!TextUtils.isEmpty(searchTextString) && !TextUtils.isEmpty(searchRegionString)) {
				showLoadingDialog();
				AudiConnectionBoxNetworkService.getInstance().requestRoutes(offset, searchTextString,
						2, geolocationEnabled, lat, lng, searchRegionString);
			} else // just a string, no region
			if(!TextUtils.isEmpty(searchTextString)) {
				showLoadingDialog();
				AudiConnectionBoxNetworkService.getInstance().requestRoutes(offset, searchTextString,
						2, geolocationEnabled, lat, lng);
			} else //just a region, no string
			if(!TextUtils.isEmpty(searchRegionString)) {
				showLoadingDialog();
				AudiConnectionBoxNetworkService.getInstance().requestRoutes(offset, null,
						2, geolocationEnabled, lat, lng, searchRegionString);
			}
			break;
		case 4:
			// TYPE 4 only comes from the routeSearchType extra, because no control here sets it.
			// It lists by the channel id stored in DataModel, which startX2TVRoute writes before
			// each launch.
			showLoadingDialog();
			AudiConnectionBoxNetworkService.getInstance().requestRoutes(offset, DataModel.getInstance().getChannelID(),
					4, geolocationEnabled, lat, lng);
			break;
		}
	}
	
	/**
	 * Start x2tv application using the app_lib
	 * @param channel id of the channel (route) associated to the request
	 */
	private void startX2TVRoute(String channel) {
		// save channel_id to pass it to the client
		DataModel.getInstance().setChannelID(channel);
		// use the bundle to set-up X2TV parameter
		Bundle appSettingsBundle = new Bundle();
		// true if X2TV application destroy
		appSettingsBundle.putBoolean("destroyApp", false);	
		// enable y/n splash screen
		appSettingsBundle.putBoolean("enableSplash", false);
		// enable y/n menu
		appSettingsBundle.putBoolean("enableMenu", false);
		appSettingsBundle.putBoolean("enableMainLogo", false);
		// disable frame cache
		appSettingsBundle.putBoolean("allowFrameCache", false);
		// disable default frame
		appSettingsBundle.putBoolean("enableDefaultFrame", false);
		// keep GpsInfo enabled
		appSettingsBundle.putBoolean("disableGPSInfo", false);
		// set a different access level
		appSettingsBundle.putString("access_level", String.valueOf(DataModel.getInstance().getAccessLevel()));
		// set a channelid rappresenting the default channed to play
		appSettingsBundle.putString("defaultChannel", channel);
		// set the a specific cache folder to be different from the main app
		appSettingsBundle.putString("cache_folder", getString(R.string.app_name) + "cache");
		// add eui (that could be used by client)
		appSettingsBundle.putString("eui", DataModel.getInstance().getEui());
		// set the drawable of the frame view back button
		appSettingsBundle.putInt("frameViewBackButton", R.drawable.btn_back_selector);
		// add cookie headers, if any
		final String cookieHeaders = DataModel.getInstance().getCookieHeaders();
		// The cookie is added only when there is one.
		if(!TextUtils.isEmpty(cookieHeaders)) {
			appSettingsBundle.putString("cookie", cookieHeaders);
		}
		
		// build an Intent to call X2TV
		Intent channelItemsIntent = new Intent(ListaItinerariActivity.this, AudiConnectionBoxX2TVApp.class);
		// clear the activities on top of the target
		channelItemsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// add the bundle to the Intent
		channelItemsIntent.putExtra("appSettingsBundle", appSettingsBundle);
		// launch X2TV
		startActivity(channelItemsIntent);
	}
	
	/**
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		super.finish();
		// unregister receiver
		try {
			// The exception is swallowed so finish() does not fail when the receiver is no longer
			// registered.
			unregisterReceiver(x2tvBroadcastReceiver);
		} catch (Exception ex) {
			// do nothing
		}
	}
	
	/**
	 * Register X2TV Broadcast Receiver
	 */
	private void registerX2TVBroadcastReceiverToActivity() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evdario.intent.X2TV_LEFT_MENU_BUTTON_PRESSED");
		registerReceiver(x2tvBroadcastReceiver, filter);
	}
	
	/**
	 * Broadcast receiver for X2TV events
	 */
	private BroadcastReceiver x2tvBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			AudiConnectionBoxApplication.log.d(ListaItinerariActivity.this, "x2tvBroadcastReceiver intent: " + intent);
			final String action = intent.getAction();
			// check intent action coming from the X2TV side
			if (action.equals("com.evdario.intent.X2TV_LEFT_MENU_BUTTON_PRESSED")) {
				// nothing to do
			} else if(action.equals("com.evdario.intent.X2TV_STARTED")) {
				// hide the window
				hideLoadingDialog();
			}
		}
	};
	
	/**
	 * Get the params for the overlay windows
	 * @return button over window params
	 */
	protected WindowManager.LayoutParams getOverlayWindowParams() {
		WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams ();

		// Both dimensions are MATCH_PARENT so the overlay covers the whole switcher and its touch
		// listener sees taps outside the list.
		windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				
		/** Window Params
		 * View that not need to be focused FLAG_NOT_FOCUSABLE, laid out in the whole screen FLAG_LAYOUT_IN_SCREEN
		 * and FLAG_ALT_FOCUSABLE_IM for the input method behaviour
		 */
		windowParams.flags = 
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

		//Pixel Format value
		windowParams.format = PixelFormat.TRANSLUCENT;
		
		//no animation when view is placed in the screen
		windowParams.windowAnimations = 0;
		
		return windowParams;
	}
	
	/**
	 * Adatpter for routes list
	 */
	class ListaItinerariAdapter extends CommonBaseAdapter {
		
		private Routes routes;
		
		private ImageDownloadService service;
		
		private Handler refreshImageHanlder;
		
		/**
		 * Constructor
		 * @param context
		 * @param list
		 */
		public ListaItinerariAdapter(Context context, 
				Routes list, 
				ImageDownloadService service,
				Handler refreshImageHanlder) {
			super(context);
			this.routes = list;
			this.service = service;
			this.refreshImageHanlder = refreshImageHanlder;
		}
		
		/**
		 * Get image from service and pass it to thumbnail
		 * @param url
		 */
		protected void getImage(String url, String id, boolean cached){
			if(service != null) {
				AudiConnectionBoxApplication.log.d(this, "getImage url: " + url + " id: " + id + " cache: " + cached);
				service.getImage(url, id, refreshImageHanlder, cached);
			}
		}
		
		/**
		 * Set Routes
		 */
		public void setRoutes(Routes routes){
			this.routes = routes;
		}

		/**
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			// A null routes list counts as empty.
			return routes == null ? 0 : routes.size();
		}

		/**
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return routes == null ? null : (Route) routes.get(position);
		}

		/**
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.lista_itinerari_item_list, parent, false);
			}
			
			Route route = (Route) getItem(position);
			
			//route infobox objects
			final View moreRoutes = convertView.findViewById(R.id.moreRoutes);
			RelativeLayout headerInfoBox = (RelativeLayout) convertView.findViewById(R.id.headerInfoBox);
			RelativeLayout bottomInfoBox = (RelativeLayout) convertView.findViewById(R.id.bottomInfobox);
			final CheckedTextView addFavouriteBtn =  (CheckedTextView) convertView.findViewById(R.id.lista_itinerari_list_item_addfavourite_imageview);
			AudiTextView authorTv = (AudiTextView) convertView.findViewById(R.id.lista_itinerari_list_item_author_textbox);
			AudiTextView titleTv = (AudiTextView) convertView.findViewById(R.id.lista_itinerari_list_item_title_textbox);
			AudiTextView creationDateTv = (AudiTextView) convertView.findViewById(R.id.lista_itinerari_list_item_creationdate_textbox);
			AudiTextView descrTv = (AudiTextView) convertView.findViewById(R.id.lista_itinerari_list_item_descr_textbox);
			
			//cleaning data
			moreRoutes.setVisibility(View.GONE);
			// Rows are recycled, so every optional part is hidden and the check mark cleared
			// before binding.
			bottomInfoBox.setVisibility(View.GONE);
			headerInfoBox.setVisibility(View.GONE);
			authorTv.setVisibility(View.GONE);
			creationDateTv.setVisibility(View.GONE);
			descrTv.setVisibility(View.GONE);
			addFavouriteBtn.setChecked(false);
			
			final ImageView thumbnail = (ImageView) convertView.findViewById(R.id.lista_itinerari_list_item_thumbnail);
			thumbnail.setVisibility(View.INVISIBLE);
			
			if(route != null) {
				final String rID = route.getId();
				
				titleTv.setText(route.getTitle());
	
				String author = route.getUsername();
				// A missing author leaves the text empty rather than showing a bare "di ".
				if (author == null || author.length() == 0) {
					author = "";
				} else {
					author = "di " + author;
				}
				
				authorTv.setText(author);
				
				descrTv.setText(route.getDescription());
	
				if (route.getCreationDate() != null && !"".equals(route.getCreationDate())) {
					// The creation date is epoch seconds as text, and ×1000 gives milliseconds
					// (e.g. "60" gives 60000 ms). Non-numeric text makes Long.parseLong throw.
					creationDateTv.setText("del " + Constants.Media.MEDIA_TIMESTAMP_FORMAT_ITINERARY.format(new Date(Long.parseLong(route.getCreationDate())*1000)));
				}
				
				((AudiTextView) convertView.findViewById(R.id.lista_itinerari_list_item_distance_textbox)).setText(route.getDistance().toUpperCase());
				((AudiTextView) convertView.findViewById(R.id.lista_itinerari_list_item_distance_textbox_unit)).setText(route.getDistancemeasure().toUpperCase());
				((AudiTextView) convertView.findViewById(R.id.lista_itinerari_list_item_duration_textbox)).setText(route.getDuration().toUpperCase());
				((AudiTextView) convertView.findViewById(R.id.lista_itinerari_list_item_duration_textbox_unit)).setText(route.getDurationmeasure().toUpperCase());
				((AudiTextView) convertView.findViewById(R.id.lista_itinerari_list_item_poi_textbox)).setText(route.getPoiNumber().toUpperCase());
				
				addFavouriteBtn.setChecked(route.isFavourite());
				
				// The placeholder, and any route without an image, render as the load-more row.
				if (route.getId() != null && !route.getId().contentEquals(MORE_ROUTES_ID) && route.getImage() != null) {	
					// Full rows take the parent height minus 50dp. For example, at density 2.0
					// with a parent 900 px high, the row is 900 − 100 = 800 px.
					convertView.getLayoutParams().height = (int) (parent.getHeight() - (50 * context.getResources().getDisplayMetrics().density));
	
					bottomInfoBox.setVisibility(View.VISIBLE);
					headerInfoBox.setVisibility(View.VISIBLE);
					authorTv.setVisibility(View.VISIBLE);
					titleTv.setVisibility(View.VISIBLE);
					creationDateTv.setVisibility(View.VISIBLE);
					descrTv.setVisibility(!TextUtils.isEmpty(descrTv.getText()) ? View.VISIBLE : View.INVISIBLE);
	
					// The route id as tag lets the image and favourite handlers find this row.
					convertView.setTag(route.getId());
					getImage(route.getImage(), route.getId(), true);
				} else {					
					//assing fixed height to fit text ([dp] 50)
					convertView.getLayoutParams().height = (int) (50 * context.getResources().getDisplayMetrics().density);
					//show the load-more row
					moreRoutes.setVisibility(View.VISIBLE);
				}
				
				//action listener
				addFavouriteBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// The check mark changes before the server replies. Messages 211 and 213
						// set it again and update the route's favourite flag.
						if(addFavouriteBtn.isChecked()){
							((CheckedTextView) v).setChecked(false);
							//request Remove Favorite
							AudiConnectionBoxNetworkService.getInstance().removeFavorite(rID);	
						} else {
							((CheckedTextView) v).setChecked(true);
							AudiConnectionBoxNetworkService.getInstance().addFavorite(rID);	
						}
					}
				});
			}
			return convertView;
		}
		
		/**
		 * Clear list
		 */
		public void clear(){
			routes.clear();
		}
	}
	
	/**
	 * Http Handler used to receive the background messages from the network service
	 */
    Handler itinerariHandler = new Handler() {
		// Every message hides the loading dialog first, including messages that then start a new
		// request.
		public void handleMessage(android.os.Message msg) {
			// debug print
			AudiConnectionBoxApplication.log.d(ListaItinerariActivity.this, "handleMessage msg: " + msg + " obj: " + msg.obj);
			// always hide the busy dialog
			hideLoadingDialog();
			// analyze message type
			if (msg.what == 202) {
				// routes downloaded
				if (msg.obj != null) {
					Routes result = (Routes) msg.obj;
					// An empty page after earlier pages keeps the current list and its load-more
					// row. Only an empty first page, or an empty list, switches to the no-results
					// layout.
					if (result.size() > 0) {						
						// offset counts pages received, not routes. It grows by one per non-empty
						// page. lastChannelId is taken before the placeholder is appended, so it
						// is always the id of the last real route.
						offset++;
						// Rule: a non-empty list always ends with the moreRoutes placeholder, so
						// the last element is dropped before appending and re-added after.
						// Example: a first page of 10 gives 11 items and offset 1; a second page
						// of 10 drops the placeholder and gives 21 items and offset 2.
						lastChannelId = result.get(result.size() - 1).getId();
						//remove MORE
						if(routes.size() > 0)
							routes.remove(routes.size() - 1);
						//add parsed items
						routes.addAll(result);
						
						//always add MORE at the end of list
						routes.add(moreRoutes);
						
						// This call is needed because loadRoutes for TYPE 2 may have replaced the
						// routes field with a new Routes when offset was 0. Until then the adapter
						// still holds the previous instance.
						listaItinerariAdapter.setRoutes(routes);
						listaItinerariAdapter.notifyDataSetInvalidated();
						
						//show main stuff if the user choice "Cerca" and make a succsessful search
						if(TYPE == 2){
							searchLayout.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
							noRoutesLayout.setVisibility(View.GONE);
						}
					} else {
						//show no results error on the first call or when the list is empty
						if(offset <= 0 || routes.size() <= 0) {
							// no routes found, show no results layout
							noRoutesLayout.setVisibility(View.VISIBLE);
							searchLayout.setVisibility(View.GONE);
							listView.setVisibility(View.GONE);
						}
					}
				}
			} else if(msg.what == 203) {
				// no routes found, show no results layout
				noRoutesLayout.setVisibility(View.VISIBLE);
				// 203 shows the no-results layout even when earlier pages are already in the list.
				searchLayout.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
			} else if(msg.what == 210) {
				showDialog(5);
			} else if(msg.what == 200) {
				// On 200 the current TYPE is applied from scratch, resetting the list, offset and
				// cursor.
				manageActionType();
			} else if(msg.what == 201) {
				showDialog(5);
			} else if(msg.what == 211){
				// favourite added
				if (msg.obj != null) {
					String r = (String) msg.obj;
					
					if(listView != null){
						
						// Rows are found by tag, which getView sets to the route id only for full
						// rows. If the row is off screen, neither the check mark nor the route's
						// favourite flag changes.
						View v = listView.findViewWithTag(r);
						
						if(v != null){
							CheckedTextView addFavourite =  (CheckedTextView) v.findViewById(R.id.lista_itinerari_list_item_addfavourite_imageview);
							addFavourite.setChecked(true);
							for (int i = 0 ; i < routes.size(); i++) {
								// Ids are compared ignoring case, and every matching route is
								// updated.
								if (routes.get(i).getId().equalsIgnoreCase(r)) {
									routes.get(i).setFavourite("true");
								}					
							}
						}
					}
				}
			} else if(msg.what == 213){
				// favourite removed
				if (msg.obj != null) {
					String r = (String) msg.obj;
					
					// In the 'preferiti' category the list is reloaded from offset 0 after a
					// removal, so the removed route drops out.
					if(listView != null){
						
						View v = listView.findViewWithTag(r);
						
						if(v != null){
							CheckedTextView addFavourite =  (CheckedTextView) v.findViewById(R.id.lista_itinerari_list_item_addfavourite_imageview);
							addFavourite.setChecked(false);
							for (int i = 0 ; i < routes.size(); i++) {
								if (routes.get(i).getId().equalsIgnoreCase(r)) {
									routes.get(i).setFavourite("false");
								}					
							}
						}
						
						//refresh list if the category screen is in it favourite section
						if(TYPE == 1 && "preferiti".equals(CATEGORY)){
							
							//clear list first
							routes.clear();
							//offeset a zero each new search
							offset = 0;
							//load results
							loadRoutes();
						}
					}
				}
			}
		};
	};
	
    /**
	 * Handler to get the image refresh message from the img service
	 */	
	private Handler listaItinerariRefreshImageHandler = new Handler() {
		
		public void handleMessage(android.os.Message msg) {
	        // an image has been downloaded, check if visible (ListView)
	        if (msg.what == 45671) {
	        	//the image id is used as tag of the list item
	        	String id = msg.getData().getString("imageId");
	        	
	        	if(listView != null){
		        	View v = listView.findViewWithTag(id);
		        	
	        		// if list item is visible, set the real thumbnail,
	        		byte[] data = msg.getData().getByteArray("data");
	        		// Thumbnails arrive asynchronously. A row no longer on screen gets nothing,
	        		// and a null result from decodeByteArray leaves the thumbnail invisible, as
	        		// set at bind time.
	        		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
	            	if (v != null && bmp != null) {
	            		ImageView rl = (ImageView)v.findViewById(R.id.lista_itinerari_list_item_thumbnail);
	            		rl.setImageDrawable(new BitmapDrawable(bmp));
	            		rl.setVisibility(View.VISIBLE);
	            	}
	        	}
	        }
		};
	};
	
	
	/**
	 * Spin adapter
	 */
	public class SpinAdapter extends ArrayAdapter<CharSequence> {
	 
		private Context context;
		private String[] values;
		public SpinAdapter(Context context, int textViewResourceId, String[] values) {
			super(context, textViewResourceId, values);
			this.context = context;
			this.values = values;
		}
	 
		public int getCount(){
			return values.length;
		}
	 
		public String getItem(int position){
			return values[position];
		}
	 
		public long getItemId(int position){
			return position;
		}
	 
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			final TextView textView = (TextView) super.getView(position, convertView, parent);
			
			//set color
			
			textView.setTextColor(position == 0 ? context.getResources().getColor(R.color.audi_grey) : Color.BLACK);
			
			return textView;
		}
		
	}
}
