/*
 * Picks the follow or unfollow url by the flag; the shared logic echoes the channel id back on
 * success.
 */
package com.evdario.net;

import android.os.Handler;

import com.evdario.C;

/**
 * Follows or unfollows a channel for the signed-in user. Answers 320 with the channel id, or 321
 * when the server answers "false" or an error.
 */
public class FollowUnfollowChannelCall extends FollowUnfollowCall {

	public void start(Handler destination, boolean follow, String channelId) {
		// The channel id is appended without url encoding, so it must already be url-safe.
		start(destination, C.net_2.call_id_follow_unfollow_channel, (follow ? C.url.channelFollow : C.url.channelUnfollow) + "?channelId=" + channelId, channelId);
	}
}
