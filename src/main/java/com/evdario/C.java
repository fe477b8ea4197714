/*
 * Holds the module's settings and the numeric and string codes its parts exchange: debug and
 * config flags, host names and the service URLs built from them, command codes, network call ids
 * and timings, message codes, dialog and GPS codes, and key strings for settings, intents and
 * storage. The four host fields read the evdario.host system property when C is initialized, and
 * every URL is concatenated from HOST during that same initialization, so the property must be set
 * before C is first loaded. Most int and boolean fields are compile-time constants that Java
 * inlines into the classes using them, so changing one needs those classes recompiled. Codes are
 * grouped by numeric range and can repeat across nested classes.
 */
package com.evdario;

public final class C
{
	/**
	 * Both flags are compile-time false, so code guarded by them can be dropped from callers at
	 * compile time and cannot be switched on at runtime.
	 */
	public static final class debug
	{
		public static final boolean enable_logger = false;
		public static final boolean enable_logger_network = false;
	}

	public static final class config
	{
		/**
		 * Compile-time constant; callers that use it keep the old value until they are recompiled.
		 */
		public static final int max_frames_per_channel = 10;
	}

	public static final boolean DEPLOY = true;

	/**
	 * The module's hosts. They are a setting: the system property "evdario.host" (host:port)
	 * replaces every one of them.
	 */
	public static final String HOST = System.getProperty("evdario.host", "tv-service.example");
	/**
	 * All four hosts read the same property, so setting it points every one of them to that single
	 * host:port. Only the defaults differ.
	 */
	public static final String SERVICE_HOST = System.getProperty("evdario.host", "service.example");
	public static final String API_HOST = System.getProperty("evdario.host", "api.example");
	public static final String MEDIA_HOST = System.getProperty("evdario.host", "media.example");
	/**
	 * Not final, so it can be reassigned at runtime. It holds a folder name, unlike
	 * AppSettings.Extra.CACHE_FOLDER, which holds a key name.
	 */
	public static String CACHE_FOLDER = "x2tvcache";

	public static final class defaultValues
	{
		public static final String APP_ID = "YOUR_APP_ID";
		public static final String urlRegister = "http://" + HOST + "/x2tvsc/public/auth/register";
		public static final String urlGetChannels = "http://" + HOST + "/x2tvsc/public/channels/getChannels";
		public static final String urlMyProfile = "http://" + HOST + "/x2tvsc/public/users/getUserProfile";
		/**
		 * Resolves to the same path as urlGetChannels.
		 */
		public static final String urlSearchChannel = "http://" + HOST + "/x2tvsc/public/channels/getChannels";
		public static final String urlSearchFriend = "http://" + HOST + "/x2tvsc/public/users/search";
		public static final String urlSendInvitationCode = "http://" + HOST + "/x2tvsc/public/registerSpecialProfile";
		public static final String urlGetFriends = "http://" + HOST + "/x2tvsc/public/users/getFriends";
		public static final String urlPostUserMessage = "http://" + HOST + "/x2tvsc/public/messages/postMessage";

		/**
		 * These four sit under /m/ instead of /x2tvsc/public.
		 */
		public static final String urlMoreOptions = "http://" + HOST + "/m/more-options";
		public static final String urlPasswordRecovery = "http://" + HOST + "/m/get-password";
		public static final String urlPrivacy = "http://" + HOST + "/m/privacy";
		public static final String urlTerms = "http://" + HOST + "/m/terms";

		public static final boolean enableLikes = true;
		public static final boolean enableRateComment = true;
	}

	/**
	 * Command codes fall in the ranges 0–2, 10–25 and 50–54, and each value is unique within this
	 * class.
	 */
	public static final class command
	{
		// authentication
		public static final int startup = 0;
		public static final int authenticate = 1;
		public static final int ls_start_on_channel = 2;

		// activity navigation
		public static final int start_activity_info = 10;
		/**
		 * Value 11 is the one case AudiConnectionBoxX2TVApp.onMessage handles itself; every other
		 * code goes to super.onMessage.
		 */
		public static final int start_activity_browser = 11;
		public static final int start_activity_simple_browser = 12;
		public static final int start_activity_comments = 14;
		public static final int start_activity_myprofile = 15;
		public static final int start_activity_mysettings = 16;
		public static final int start_activity_myoptions = 17;
		/**
		 * Its value is 13 even though it is listed after 17, so check the numbers themselves, not
		 * their order, before adding a code.
		 */
		public static final int start_activity_signin = 13;

		// application actions
		public static final int frame_to_frame = 18;
		public static final int start_video_player = 19;
		public static final int start_application = 20;
		public static final int send_sms = 21;
		public static final int open_in_browser = 22;
		public static final int execute_system_function = 23;
		public static final int phone_call = 24;
		public static final int open_second_stack = 25;

		// X2TV actions
		public static final int show_frame = 50;
		public static final int show_frame_at_start = 51;
		public static final int update_frame = 52;
		public static final int remove_frame = 53;
		public static final int parent_app = 54;
	}

	public static final class url
	{
		/**
		 * Endpoints here live under /x2tvsc/public/mobile, except the two timeline URLs, which use
		 * /itv/public/mobile.
		 */
		public static final String getChannels = "http://" + HOST + "/x2tvsc/public/mobile/channels/get-channels";

		// Channel handling
		public static final String getLiveChannels = "http://" + HOST + "/x2tvsc/public/mobile/channels/get-live-channels";
		public static final String getFeaturedChannels = "http://" + HOST + "/x2tvsc/public/mobile/channels/get-featured-channels";
		public static final String getFollowingChannels = "http://" + HOST + "/x2tvsc/public/mobile/user/get-followed-channels";

		public static final String getProgramActivities = "http://" + HOST + "/x2tvsc/public/mobile/channelactivities/get-channel-activities";
		public static final String getChannel = "http://" + HOST + "/x2tvsc/public/mobile/channels/get-channel";

		public static final String addMessage = "http://" + HOST + "/x2tvsc/public/mobile/message/add-message";
		public static final String getMessages = "http://" + HOST + "/x2tvsc/public/mobile/message/get-messages";
		public static final String getFavoritePrograms = "http://" + HOST + "/x2tvsc/public/mobile/user/get-favorite-programs";

		// User handling
		public static final String getUserActivities = "http://" + HOST + "/x2tvsc/public/mobile/user/get-activities";
		public static final String editProfile = "http://" + HOST + "/x2tvsc/public/mobile/user/edit-profile";
		public static final String getProfile = "http://" + HOST + "/x2tvsc/public/mobile/user/get-profile";
		public static final String getRelations = "http://" + HOST + "/x2tvsc/public/mobile/user/get-relations";

		// General
		public static final String getTimelineFrames = "http://" + HOST + "/itv/public/mobile/contenthistory/getlistframe";
		public static final String getUserIcon = "http://" + HOST + "/x2tvsc/public/mobile/user/get-image";
		/**
		 * Uses the /itv path, like getTimelineFrames.
		 */
		public static final String getTimelineInfo = "http://" + HOST + "/itv/public/mobile/timeline/getTimelineInfo";

		/**
		 * Follow and unfollow have separate URLs but share a single call id in net_2
		 * (call_id_follow_unfollow_user, call_id_follow_unfollow_channel) and a single ok/ko
		 * message pair.
		 */
		public static final String userFollow = "http://" + HOST + "/x2tvsc/public/mobile/user/follow";
		public static final String userUnfollow = "http://" + HOST + "/x2tvsc/public/mobile/user/unfollow";
		public static final String addComment = "http://" + HOST + "/x2tvsc/public/mobile/channelactivities/add-comment";
		public static final String channelFollow = "http://" + HOST + "/x2tvsc/public/mobile/channels/follow";
		public static final String channelUnfollow = "http://" + HOST + "/x2tvsc/public/mobile/channels/unfollow";

		public static final String searchUserbase = "http://" + HOST + "/x2tvsc/public/mobile/user/search";
	}

	public static final class net_2
	{
		/**
		 * Holds scheme and host with no trailing slash, so any path appended to it must start with
		 * "/".
		 */
		public static final String url_base = "http://" + HOST;
		public static final String server_header = "";
		public static final String adapter = "X2TV";

		/**
		 * 1000 * 60 evaluates to 60000 milliseconds, one minute. The two retry delays use the same
		 * factor and give 5000 and 3000.
		 */
		public static final int polling_millis = 1000 * 60;
		public static final int ls_retry_delay = 1000 * 5;
		public static final int auth_retry_delay = 1000 * 3;

		public static final String url_auth = "http://" + HOST + "/x2tvsc/public/auth/auth";

		/**
		 * Call ids run consecutively from 1000 to 1022 with no repeats, so a new call takes 1023.
		 */
		public static final int call_id_auth = 1000;
		public static final int call_id_getframe = 1001;
		public static final int call_id_getimage = 1002;
		public static final int call_id_signup = 1003;
		public static final int call_id_post_message = 1004;
		public static final int call_id_post_comment = 1005;
		public static final int call_id_send_invitation_code = 1006;
		public static final int call_id_polling = 1007;

		public static final int call_id_getchannel = 1008;

		public static final int call_id_getchannels = 1009;
		public static final int call_id_getframestimeline = 1010;
		public static final int call_id_getmessages = 1011;
		public static final int call_id_addmessage = 1012;
		public static final int call_id_getprogramactivities = 1013;
		public static final int call_id_getprofile = 1014;
		public static final int call_id_follow_unfollow_user = 1015;
		public static final int call_id_edit_profile = 1016;
		public static final int call_id_getfavoriteprograms = 1017;

		public static final int call_id_getfriends = 1018;
		public static final int call_id_getuseractivities = 1019;
		public static final int call_id_gettimelineinfo = 1020;
		public static final int call_id_searchuserbase = 1021;
		public static final int call_id_follow_unfollow_channel = 1022;

	}

	public static final class keys
	{
		public static final String app_initialized = "app_initialized";
		
		/**
		 * The string "logged_in" differs from the constant name, so code must always refer to the
		 * constant, not a literal.
		 */
		public static final String app_logged_id = "logged_in";
	}

	/**
	 * Most results come as adjacent _ok/_ko pairs. The ranges are 100s for auth and posting, 200s
	 * for the ls connection, 300s for data calls, 500s for sign-in, 900s and 2000s for dialogs,
	 * with 5000 and 6000 for loading and frame changes.
	 */
	public static final class message
	{
		public static final int auth_call_ok = 100;
		public static final int auth_call_ko = 101;
		public static final int signup_call_ok = 102;
		public static final int signup_call_ko = 103;
		public static final int post_message_call_ok = 104;
		public static final int post_message_call_ko = 105;
		public static final int post_comment_call_ok = 106;
		public static final int post_comment_call_ko = 107;
		public static final int send_invitation_code_call_ok = 108;
		public static final int send_invitation_code_call_ko = 109;
		public static final int polling_call_ok = 110;
		public static final int polling_call_ko = 111;
		public static final int getchannelsinfo_call_ok = 112;
		public static final int getchannelsinfo_call_ko = 113;

		public static final int facebook_signin_call = 115;
		public static final int facebook_signin_call_ko = 116;

		public static final int getframe_call_ok = 300;
		public static final int getframe_call_ko = 301;
		public static final int getchannels_call_ok = 302;
		public static final int getchannels_call_ko = 303;
		public static final int getframeslist_call_ok = 304;
		public static final int getframeslist_call_ko = 305;
		public static final int getchannels_call_search_failed = 306;
		public static final int getmessages_call_ok = 307;
		public static final int getmessages_call_ko = 308;
		public static final int getchannel_image_received = 309;
		public static final int getframe_image_received = 310;

		/**
		 * 299 sits just below the 300 block, so the range 300–333 alone does not cover every image
		 * message.
		 */
		public static final int x2usersearch_image_received = 299;
		public static final int x2user_image_received = 311;
		/**
		 * Shares 311 with x2user_image_received, so a switch over message codes can use only one
		 * of the two as a case label.
		 */
		public static final int x2_image_received = 311;

		public static final int addmessage_call_ok = 312;
		public static final int addmessage_call_ko = 313;
		public static final int getchannelsactivities_call_ok = 314;
		public static final int getchannelsactivities_call_ko = 315;

		public static final int addcomment_call_ok = 316;
		public static final int addcomment_call_ko = 317;

		public static final int getprofile_call_ok = 318;
		public static final int getprofile_call_ko = 319;

		public static final int follow_unfollow_call_ok = 320;
		public static final int follow_unfollow_call_ko = 321;

		public static final int edit_profile_call_ok = 322;
		public static final int edit_profile_call_ko = 323;

		public static final int getfavoriteprograms_call_ok = 324;
		public static final int getfavoriteprograms_call_ko = 325;

		public static final int getfriends_call_ok = 326;
		public static final int getfriends_call_ko = 327;

		public static final int getuseractivities_call_ok = 328;
		public static final int getuseractivities_call_ko = 329;

		public static final int get_timeline_call_ok = 330;
		public static final int get_timeline_call_ko = 331;

		public static final int getsearchusers_call_ok = 332;
		public static final int getsearchusers_call_ko = 333;

		public static final int signin_dismissed = 500;
		public static final int signin_credentials = 501;
		public static final int signin_signed_in = 502;
		public static final int signin_signed_out = 503;

		public static final int facebook_signin_ok = 504;
		public static final int facebook_signin_fail = 505;

		public static final int ls_connected = 200;
		public static final int ls_disconnected = 201;
		public static final int ls_error = 202;
		public static final int ls_subscribed = 203;
		public static final int switched_channel = 204;

		public static final int frames_activity_started = 400;

		public static final int dialog_auth_error = 900;
		public static final int dialog_general_error = 901;
		public static final int dialog_network_error = 902;
		public static final int dialog_switching_channel_error = 903;
		public static final int dialog_first_frame_error = 904;
		public static final int dialog_app_cannot_continue = 905;

		public static final int dialog_signup_username_exists = 2000;
		public static final int dialog_signup_username_format = 2001;
		public static final int dialog_signup_email_exists = 2002;
		public static final int dialog_signup_email_format = 2003;
		public static final int dialog_signup_displayname_format = 2004;
		public static final int dialog_signup_password_format = 2005;
		public static final int dialog_signup_needs_terms = 2006;

		public static final int dialog_post_message_title_format = 2010;
		public static final int dialog_post_message_message_format = 2011;

		public static final int dialog_invitation_code_valid = 2020;
		public static final int dialog_invitation_code_error = 2021;
		public static final int dialog_invitation_code_general_error = 2022;
		public static final int dialog_invitation_code_network_error = 2023;

		public static final int loading_status = 5000;

		/**
		 * 6000 and 6001 are also the values of Location.MESSAGE_START_GPS and MESSAGE_STOP_GPS, so
		 * one switch cannot hold labels from both classes.
		 */
		public static final int new_frame_inserted = 6000;
		public static final int old_frame_deleted = 6001;
	}

	public static final class splash
	{
		public static final int time = 3000;
	}

	public static final class dialogs
	{
		/**
		 * These reuse 100 and 101 from message.auth_call_ok and auth_call_ko, so they only mean
		 * something where a dialog button code is expected.
		 */
		public static final int button_ok = 100;
		public static final int button_cancel = 101;
	}

	public static class Location
	{
		public static final int MESSAGE_START_GPS = 6000;
		public static final int MESSAGE_STOP_GPS = 6001;
		public static final int MESSAGE_GPS_NOT_ENABLE = 6002;
		public static final int MESSAGE_NEW_LOCATION = 6003;

		/**
		 * 60 * 1000 gives 60000.
		 */
		public static final int LOCATION_MIN_INTERVAL = 60 * 1000;
		public static final int LOCATION_MIN_DISTANCE = 1;	
	}

	public static class StatusGPS
	{
		/**
		 * 9000–9003 does not overlap with any other code range in C.
		 */
		public static final int NOT_ENABLED = 9000;
		public static final int ENABLED = 9001;
		public static final int ACTIVE = 9002;
		public static final int NOT_ACTIVE = 9003;

	}

	public static class Facebook
	{
		/**
		 * Not final, so it can be assigned at runtime.
		 */
		public static String APP_ID = "YOUR_FACEBOOK_APP_ID";

		public static String[] getPermissions()
		{
			// A new array is built on every call, so a caller may modify the result without
			// affecting later calls.
			return new String[] { "publish_stream" };
		}
	}

	public static final class channel_type
	{
		public static final int FEATURED_CHANNELS = 0;
		public static final int LIVE_CHANNELS = 1;
		public static final int FOLLOWING_CHANNELS = 2;
	}

	public static final class AppSettings
	{
		public static final class Extra
		{
			/**
			 * Several key strings differ from their constant names, for example LEFT_MENU_IMG_ID
			 * is "leftLogoImgId", so the sender and the reader must both use the constant.
			 */
			public static final String APP_SETTINGS_BUNDLE = "appSettingsBundle";
			public static final String ACCESS_LEVEL = "access_level";
			public static final String LEFT_MENU_IMG_ID = "leftLogoImgId";
			public static final String DESTROY_ON_LEFT_MENU_BUTTON_PRESSED = "destroyOnLeftMenuButtonPressed";
			public static final String ENABLE_MENU = "enableMenu";
			public static final String SHOW_MAIN_LOGO = "showMainLogo";
			public static final String ENABLE_MAIN_LOGO = "enableMainLogo";
			public static final String ENABLE_DEFAULT_FRAME = "enableDefaultFrame";
			public static final String DEFAULT_FRAME_BKG_ID = "defaultFrameBkgId";
			public static final String FRAME_VIEW_BACK_BUTTON = "frameViewBackButton";
			public static final String ALLOW_FRAME_CACHE = "allowFrameCache";

			public static final String DEFAULT_CHANNEL = "defaultChannel";
			public static final String COOKIE = "cookie";
			public static final String EUI = "eui";

			public static final String ENABLE_SPLASH = "enableSplash";
			/**
			 * This is the key "cache_folder", not the folder name held in C.CACHE_FOLDER.
			 */
			public static final String CACHE_FOLDER = "cache_folder";
			public static final String DESTROY_APP = "destroyApp";

			public static final String DISABLE_GPS_INFO = "disableGPSInfo";

		}

		public static final class Action
		{
			public static final String ACTION_X2TV_LEFT_MENU_BUTTON_PRESSED = "com.evdario.intent.X2TV_LEFT_MENU_BUTTON_PRESSED";

			public static final String ACTION_X2TV_STARTED = "com.evdario.intent.X2TV_STARTED";
			/**
			 * Uses a different prefix from the other actions here, so any filter must use this
			 * exact string.
			 */
			public static final String ACTION_X2TV_PARENT_APP_ACTION = "com.c2tv.intent.X2TV_parent_app";

			public static final String ACTION_X2TV_PLAYER_STARTED = "com.evdario.intent.X2TV_PLAYER_STARTED";
			public static final String ACTION_X2TV_PLAYER_STOPPED = "com.evdario.intent.X2TV_PLAYER_STOPPED";
			public static final String ACTION_X2TV_PLAYER_ERROR = "com.evdario.intent.X2TV_PLAYER_ERROR";
		}
	}

	public static final class AppStorage
	{

		/**
		 * Changing one of these strings means values stored under the old string are no longer
		 * found under the new one.
		 */
		public static final String TOKEN = "token";
		public static final String DISPLAY_NAME = "displayName";
		public static final String USERNAME = "username";
		public static final String PASSWORD = "password";

		public static final String STARTUP_FRAME_PUSH_JSON = "startupFramePushJSON";
		public static final String STARTUP_FRAME_JSON = "startupFrameJSON";

		public static final String STARTUP_CHANNEL_TITLE = "startupChannelTitle";
		public static final String STARTUP_CHANNEL_SUBTITLE = "startupChannelSubtitle";

		public static final String LOADING_BACKGROUND_H_ALIGN = "loadingBackgroundHAlign";
		public static final String LOADING_BACKGROUND_V_ALIGN = "loadingBackgroundVAlign";

		public static final String MENU_HINT = "menuHint";

		public static final String USER_LAST_FRAME = "userLastFrame";
		public static final String LAST_CHANNEL_ID = "lastChannelId";

		public static final String APP_AUTO_SLEEPING_SETTING = "appAutoSleepSetting";

	}

}
