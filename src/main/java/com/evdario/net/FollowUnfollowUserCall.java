/*
 * Picks the follow or unfollow url by the flag; the shared logic echoes the username back on
 * success.
 */
package com.evdario.net;

import android.os.Handler;

import com.evdario.C;

/**
 * Follows or unfollows another user for the signed-in user. Answers 320 with the username, or 321
 * when the server answers "false" or an error.
 */
public class FollowUnfollowUserCall extends FollowUnfollowCall {

	public void start(Handler destination, boolean follow, String username) {
		// The username is appended without url encoding, so it must already be url-safe.
		start(destination, C.net_2.call_id_follow_unfollow_user, (follow ? C.url.userFollow : C.url.userUnfollow) + "?username=" + username, username);
	}
}
