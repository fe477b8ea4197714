/*
 * Groups the SharedPreferences keys, permission names, Intent extra names and limits used by the
 * social connectors, with one nested class per service.
 */
package com.lorvozo.social;

public final class Constants {

	public static final class Facebook {
	     /**
	      * Facebook and Twitter both use the key "access_token", so their tokens only stay apart
	      * when saved in different preference files.
	      */
	     public static final String PREF_ACCESS_TOKEN   = "access_token";
	     public static final String PREF_ACCESS_EXPIRES = "access_expires";
	     public static final String PERMISSIONS_PUBLISH_STREAM = "publish_stream";
	}
	
	public static final class Twitter {
	     public static final String PREF_ACCESS_TOKEN        = "access_token";
	     public static final String PREF_ACCESS_TOKEN_SECRET = "access_token_secret";
	     public static final String PREF_IS_CONNECTED        = "is_connected";
	     
	     //maximum lenght of a message that can be posted
	     public static final int MAX_POST_LENGHT = 140;
	     
	     /**
	      * The IEXTRA_ names are keys for Intent extras, not for preferences.
	      */
	     public static final String IEXTRA_AUTH_URL      = "auth_url";
	     public static final String IEXTRA_OAUTH_VERIFIER = "oauth_verifier";
	     public static final String IEXTRA_OAUTH_TOKEN   = "oauth_token";
	     public static final String IEXTRA_CALLBACK_URL   = "callback_url";

	}
}
