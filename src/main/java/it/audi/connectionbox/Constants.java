/*
 * Gathers the app's fixed values in nested classes: log and cookie header names, network host,
 * port and endpoint paths, request parameter names, and integer codes for messages, tasks,
 * responses, activity requests, dialogs and states. Intent extra keys, settings keys, and media
 * and location limits are kept here too. Net.PRODUCTION picks the default host, the default port,
 * the endpoint prefix and the comment-page path. Most fields are static final, but Net.HOST,
 * Net.PORT and the PublishItinerary values are plain mutable statics.
 */
package it.audi.connectionbox;

import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;

public class Constants {
	
    public static final String LOG_TAG = "AudiConnectionBox";
    
    public static final String COOKIE_HEADER_TAG = "Set-Cookie";
    
	public static final String MD5KEY = "MD5_KEY_PLACEHOLDER";
	
	public static final int SPLASH_TIMEOUT = 1000;
	
	public static class Messages {
		public static final int SHOW_LOADING_DIALOG = 1, NOTIFY_RECORD_TIMER = 2;
        
	}
	
	public static final int MAX_NUM_POI = 10;
	
	/**
	 * The pattern uses 24-hour HH, so 14:05:09 formats as "14:05:09" and not with an AM/PM marker.
	 */
	public static final SimpleDateFormat SIMPLE_TIME_FORMATTER = new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * Levels rise from 1 to 3, so a numeric comparison against BASE, APPGRADE or DELUXE orders
	 * them.
	 */
	public static class UserLevel {
		public static final int BASE = 1;
		public static final int APPGRADE = 2;
		public static final int DELUXE = 3;
		
	}
	
	public static class Media {
		//Media types
		public static final int MEDIA_TYPE_NO_MEDIA = -1;
		public static final int MEDIA_TYPE_IMAGE = 0;
		public static final int MEDIA_TYPE_VIDEO = 1;
		
		//Media file prefix, extension and folder
		public static final String IMAGE_PREFIX = "IMG_";
		public static final String VIDEO_PREFIX = "VID_";
		public static final String IMAGE_EXT = ".jpg";
		public static final String VIDEO_EXT = ".mp4";
		public static final String CAMERA_FOLDER = "Camera";
		public static final String IMAGE_MEDIA_PICKER_TAG = "image/*";
		public static final String VIDEO_MEDIA_PICKER_TAG = "video/*";
		
		//Media timestamp format
		public static final SimpleDateFormat MEDIA_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");
		/**
		 * Day-first pattern: 3 March of a year formats as "03/03/" followed by the year.
		 */
		public static final SimpleDateFormat MEDIA_TIMESTAMP_FORMAT_ITINERARY = new SimpleDateFormat("dd/MM/yyyy");
		
		//Photo size limit
        public static final long MAX_PHOTO_SIZE = 2 * 1024 * 1024; //Max photo size: 2MB
        
        //Video quality
        public static final int VIDEO_VIDEO_QUALITY = 0; 
        public static final int VIDEO_DURATION_LIMIT = 30;
        
	}
	
	public static class Net {
		/**
		 * Selects the default HOST and PORT and the endpoint prefix. HOST and PORT are settings: the
		 * system properties "connectionbox.host" and "connectionbox.port" replace the defaults.
		 */
		public static final boolean PRODUCTION = true;
		
		/**
		 * The system property "connectionbox.host" wins when set; otherwise PRODUCTION true
		 * selects the first literal.
		 */
		public static String HOST = System.getProperty("connectionbox.host", PRODUCTION ? "203.0.113.10" : "203.0.113.20");
		/**
		 * With PRODUCTION true and no "connectionbox.port" property, this parses "80"; a
		 * non-numeric property makes parseInt throw NumberFormatException while Net is being
		 * initialised.
		 */
		public static int PORT = Integer.parseInt(System.getProperty("connectionbox.port", PRODUCTION ? "80" : "8083"));
		
		public static final String POST_CONTENT_TYPE = "application/json";
		
		public static class EndPoint {
            /**
             * In production every endpoint is the bare path, e.g. LOGIN = "/login"; otherwise it
             * becomes "/ycminterface/login".
             */
            public static final String BASE = PRODUCTION ? "" : "/ycminterface";

			public static final String LOGIN = BASE + "/login";
			public static final String COMMENT_PAGE_URL = "http://" + Constants.Net.HOST + ":" + Constants.Net.PORT + (PRODUCTION ? "/html5/test" : BASE) +"/commenti?channelId=";
            public static final String ROUTES = BASE + "/routes";
            public static final String ROUTE_XY = BASE + "/route/xy";
            public static final String ROUTE_DATA = BASE + "/route/data";
            public static final String ROUTE_POI = BASE + "/route/poi";
            public static final String REMOVE_FAVORITE = BASE + "/remove/favourite";
            public static final String ADD_FAVORITE = BASE + "/add/favourite";
			
		}
		
		public static class Params {
			
			public static final String CHANNEL_ID = "channelId";
			public static final String AUDIUSER = "audiuser";
			public static final String USERNAME = "username";
			public static final String LAST_CHANNEL_ID = "lastchannelid";
			public static final String OFFSET = "offset";
			public static final String LAT = "lat";
			public static final String LONG = "lng";
            public static final String REGION = "region";
            public static final String SEARCH = "search";
		}
        public static class RouteCat {

            public static final String FEATURED = "featured";

            public static final String VOTATI = "votati";

            public static final String ULTIMI = "ultimi";

            public static final String REFERITI = "preferiti";

        }
        public static class Task {
			
			/**
			 * Each request has a pair of result codes, executed and failed, numbered from 200. 210
			 * is the shared network-error code, and login alone has a third code, 215, for wrong
			 * credentials.
			 */
			public static final int LOGIN_TASK_EXECUTED = 200, LOGIN_TASK_FAILED = 201, LOGIN_TASK_FAILED_WRONG_CREDENTIALS = 215;
            public static final int ROUTES_TASK_EXECUTED = 202, ROUTES_TASK_FAILED = 203 ;
            public static final int ROUTE_XY_TASK_EXECUTED = 204, ROUTE_XY_TASK_FAILED = 205 ;
            public static final int ROUTE_POI_TASK_EXECUTED = 206, ROUTE_POI_TASK_FAILED = 207 ;
            public static final int ROUTE_DATA_TASK_EXECUTED = 208, ROUTE_DATA_TASK_FAILED = 209 ;
            public static final int ADD_FAVOURITE_EXECUTED = 211, ADD_FAVOURITE_FAILED = 212 ;
            public static final int REMOVE_FAVOURITE_EXECUTED = 213, REMOVE_FAVOURITE_FAILED = 214 ;
            public static final int NETWORK_CONNECTION_ERROR = 210 ;
		}
        public static class Response {

            /**
             * One code per request type, 100 to 106, kept apart from the 2xx task result codes.
             */
            public static final int LOGIN_RESPONSE = 100, ROUTES_RESPONSE = 101,
            ROUTE_XY_RESPONSE = 102, ROUTE_POI_RESPONSE = 103, ROUTE_DATA_RESPONSE = 104,
            ADD_FAVORITE_RESPONSE = 105, REMOVE_FAVORITE_RESPONSE = 106 ;


        }

    }

	
	public static class JSON {
		
		public static final String USERS = "users";
		public static final String USERNAME = "username";
		
	}
	
	public static class Extra {
		public static final String EXTRA_WEB_VIEW_URL = "webViewURL";
		public static final String EXTRA_FROM_LOGOUT = "fromLogout";
		public static final String EXTRA_SEARCH_STRING = "searchString";
		public static final String EXTRA_USE_X2TV_COOKIE = "useX2TVCookie";
		public static final String EXTRA_VIEW_TITLE = "viewTitle";

        public static final String EXTRA_VISUALIZZA_ITINERARIO_MODE = "visualizzaItinerarioMode";

        public static final String EXTRA_CATEGORIA_ITINERARIO = "categoriaItinerario";
        public static final String EXTRA_TITLE_CATEGORIA_ITINERARIO = "titleCategoriaItinerario";
        public static final String EXTRA_ROUTE_SEARCH_TYPE = "routeSearchType";
        public static final String EXTRA_POI = "poi";

	}
	
	public static class Settings {
		public static final String SETTINGS_TAG = "Settings";
		
		public static final String USERNAME = "username";
		public static final String PASSWORD = "password";

        public static final String TERMS_AND_CONDITIONS_ACCEPTED = "termsAndConditionsAccepted";
        public static final String ACCESS_LEVEL = "access_level";

		public static final String RESTA_COLLEGATO = "restaCollegato";
		public static final String FRECCE_INVISIBILI = "frecceInvisibili";
		
		public static final String ITINERARIO_DATA = "itinerarioData";
		public static final String ITINERARIO_ROUTE = "itinerarioRoute";
		public static final String ITINERARIO_POI = "itinerarioPOI";

        public static final String ORIENTATION_CHANGED = "orientationchanged";
	}
	
	public static class RequestCode {
		/**
		 * Codes 100 to 106, one per activity launched for a result, so each returned result can be
		 * told apart.
		 */
		public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
		public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 101;
		public static final int GALLERY_IMAGE_ACTIVITY_REQUEST_CODE = 102;
		public static final int GALLERY_VIDEO_ACTIVITY_REQUEST_CODE = 103;
		public static final int ADD_POI_ACTIVITY_REQUEST_CODE = 104;
        public static final int CHIUSURA_ITINERARIO_ACTIVITY_REQUEST_CODE = 105;
        public static final int CHIUSURA_SETTINGS_ACTIVITY_REQUEST_CODE = 106;
        }
	
	public static class Dialogs {
		/**
		 * Each dialog id must stay unique within this class, because one id is meant to identify
		 * one dialog.
		 */
		public static final int DIALOG_REGISTRA_ITINERARIO_CONFIRM_ABORT = 0;
		public static final int DIALOG_OPEN_GPS_SETTINGS = 1;
		public static final int DIALOG_WRONG_CREDENTIALS = 2;
		public static final int DIALOG_NO_TITLE_ITINERARY = 3;
		public static final int DIALOG_NO_TITLE_POI = 4;
        public static final int DIALOG_NO_NETWORK_COVERAGE = 5;
		public static final int DIALOG_ITINERARY_UPLOAD = 6;
		public static final int DIALOG_SELECT_MEDIA_ORIGIN = 7;

		public static final int DIALOG_WRONG_PHOTO_CONTENT = 8;
		public static final int DIALOG_WRONG_VIDEO_CONTENT = 9;
		public static final int DIALOG_UPLOADING = 10;

		public static final int DIALOG_ITINERARY_NO_NETWORK_COVERAGE = 12;
		public static final int DIALOG_ITINERARY_UPLOAD_NO_NETWORK_COVERAGE = 13;

		public static final int DIALOG_MAX_REC_TIME = 14;
        public static final int DIALOG_LOW_USER_LEVEL = 15;
        public static final int DIALOG_ITINERARY_PENDING = 16;
        public static final int DIALOG_EMPTY_CREDENTIALS = 17;
        public static final int DIALOG_LOCATION_NOT_UPDATED = 18;
        public static final int DIALOG_POI_SAVED = 19;
        public static final int DIALOG_LOGIN_FAILED = 20;
        public static final int DIALOG_EMPTY_SERCH = 21;
        public static final int DIALOG_ITINERARY_UPLOADED = 22;

    }

    public static class RouteSearchType {
        public static final int TYPE_CATEGORIA_MIEI = 0;
        public static final int TYPE_CATEGORIA = 1;
        public static final int TYPE_SEARCH = 2;
        public static final int TYPE_GPS = 3;
        public static final int TYPE_RELATED = 4;
        /**
         * -1 lies outside the 0 to 4 range of real types and marks an unset search type.
         */
        public static final int TYPE_NOT_DEFINED = -1;
    }
	
	public static class VisualizzaItinerarioMode {
		/**
		 * 0 is the unset mode, which leaves 1 and 2 for the two real modes.
		 */
		public static final int MODE_NOT_DEFINED = 0;
		public static final int MODE_VISUALIZZA = 1;
		public static final int MODE_NAVIGA = 2;
	}
	
	public static class ItineraryState {
		public static final int CLEAR = 0;
		public static final int RECORDING = 1;
		public static final int UPLOADING = 2;
		public static final int SAVED = 3;
	}
	
	public static class RecordState {
		public static final int REC = 0;
		public static final int PAUSE = 1;
		public static final int STOP = 2;
		public static final int WAITING_GPS = 3;
	}
	
	
	public static class Location {
		/**
		 * 2 * 60 * 60 * 1000 = 7,200,000 milliseconds.
		 */
		public static final int MAX_ITINERARY_RECORD_TIME = 2 * 60 * 60 * 1000; //2Hr
        public static final int SPEED_THRESHOLD = 83; //300000m/h -> 300km/h -> 83m/s
        public static final int ACCURACY_THRESHOLD = 2000;
        /**
         * Both thresholds are plain ints with no unit stated here; SPEED_THRESHOLD's comment ties
         * it to metres per second.
         */
        public static final int STORE_COORD_DISTANCE_INTERVAL = 200;

	}
	
	public static class PublishItinerary {
		/**
		 * Status values are strings, not ints, and are not final, so they can be reassigned at run
		 * time.
		 */
		public static String ONLINE = "20";
		public static String OFFLINE = "30";
	}
	
	/**
	 * FONT_NORMAL is the asset path that getNormalFont in the application class loads.
	 */
	public static final String FONT_NORMAL = "AudiTypeV03-Normal.ttf",
	SWITCH_SOUND =  "switch.wav";
	
	/**
	 * One shared GsonBuilder for all callers, so any setting changed on it affects every later
	 * create().
	 */
	public static final GsonBuilder gsonb = new GsonBuilder();
	
	public static final String MORE_ROUTES_ID = "MORE_ROUTES_ID";

    /**
     * Same page size as MAX_NUM_POI (10).
     */
    public static final int ROUTES_FOR_PAGE = 10;
	
}
