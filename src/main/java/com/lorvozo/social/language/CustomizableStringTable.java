/*
 * Holds the Android string resource ids used by the Twitter dialogs in process-wide static fields,
 * so an app can replace any default text with its own resource before the dialogs are built. Each
 * field starts at a resource from the generated R class and keeps it until its setter is called.
 * TwitterPost reads the title, share and cancel ids when it is constructed, so a change only
 * affects dialogs created afterwards.
 */
package com.lorvozo.social.language;

import com.lorvozo.social.R;

// Dynamically Set Strings as Ints
// Just plug in a different int value instead of the default.
public class CustomizableStringTable
{	
	/**
	 * Each field holds a resource id, not the text itself; the id is resolved to text only where a
	 * caller passes it to the Android resources, such as context.getString.
	 */
	private static int twitterPostTitle = R.string.twitter_post_title;
	private static int twitterPostShare = R.string.twitter_post_share;
	private static int twitterPostCancel = R.string.twitter_post_cancel;
	
	/**
	 * Ids for progress or loading texts, kept alongside the post dialog ids and overridable the
	 * same way.
	 */
	private static int loadingString = R.string.twitter_loading_string;
	private static int loadingPostString = R.string.twitter_loading_post_string;
	private static int loadingPostResponseString = R.string.twitter_loading_post_response_string;
	private static int loadingRetweetString = R.string.twitter_loading_retweet_string;
	private static int loadingLoginString = R.string.twitter_loading_login_string;
	
	public static int getTwitterPostTitle ()
	{
		return twitterPostTitle;
	}
	
	/**
	 * No check is made on the value; an id missing from the app's resources fails only when a
	 * caller resolves it, for example context.getString throwing Resources.NotFoundException.
	 */
	public static void setTwitterPostTitle (int twitterPostTitle)
	{
		CustomizableStringTable.twitterPostTitle = twitterPostTitle;
	}
	
	public static int getTwitterPostShare ()
	{
		return twitterPostShare;
	}
	
	public static void setTwitterPostShare (int twitterPostShare)
	{
		CustomizableStringTable.twitterPostShare = twitterPostShare;
	}
	
	public static int getTwitterPostCancel ()
	{
		return twitterPostCancel;
	}
	
	public static void setTwitterPostCancel (int twitterPostCancel)
	{
		CustomizableStringTable.twitterPostCancel = twitterPostCancel;
	}
	
	public static int getLoadingString ()
	{
		return loadingString;
	}
	
	public static void setLoadingString (int loadingString)
	{
		CustomizableStringTable.loadingString = loadingString;
	}
	
	public static int getLoadingPostString ()
	{
		return loadingPostString;
	}
	
	public static void setLoadingPostString (int loadingPostString)
	{
		CustomizableStringTable.loadingPostString = loadingPostString;
	}

	public static int getLoadingPostResponseString ()
	{
		return loadingPostResponseString;
	}

	public static void setLoadingPostResponseString (int loadingPostResponseString)
	{
		CustomizableStringTable.loadingPostResponseString = loadingPostResponseString;
	}

	public static int getLoadingRetweetString ()
	{
		return loadingRetweetString;
	}

	public static void setLoadingRetweetString (int loadingRetweetString)
	{
		CustomizableStringTable.loadingRetweetString = loadingRetweetString;
	}

	public static int getLoadingLoginString ()
	{
		return loadingLoginString;
	}

	public static void setLoadingLoginString (int loadingLoginString)
	{
		CustomizableStringTable.loadingLoginString = loadingLoginString;
	}
}
