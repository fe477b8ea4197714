/*
 * Runs the Facebook and Twitter connectors end to end in one Robolectric test. FacebookConnector
 * logs in with the publish permission and posts, and the post is read back from the static
 * Facebook.posts list. TwitterConnector then signs in through SocialConnectorsTest.twitterLogin
 * and posts, replies and retweets, and each step is checked by the growth of
 * TwitterServer.statuses. Every asynchronous step is followed by waitFor, which idles the main
 * looper until the expected count is reached.
 */
package com.lorvozo.social;

import static it.audi.connectionbox.AppTestSupport.waitFor;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.android.Facebook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.twitter.TwitterServer;

/** Posts through the Facebook stand-in, then signs in to the stand-in Twitter server, posts, replies and retweets. */
@RunWith(RobolectricTestRunner.class)
public class SocialExample {

	@Test
	public void run() throws Exception {
		TwitterServer server = TwitterServer.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		FacebookConnector facebook = new FacebookConnector(activity, "app-id", new String[] {Constants.Facebook.PERMISSIONS_PUBLISH_STREAM});
		facebook.login(activity.getSharedPreferences("facebook", 0));
		// login returns before the session is usable, so the test spins the looper until
		// isSessionValid turns true.
		waitFor(() -> facebook.isSessionValid());
		// The size is taken before posting so that the new post can be found by index, whatever
		// earlier runs left in the static list.
		int posts = Facebook.posts.size();
		facebook.asyncPost(activity, "Sono sul Lago di Garda");
		waitFor(() -> Facebook.posts.size() > posts);
		Bundle post = Facebook.posts.get(posts);
		System.out.println("Facebook: " + post.getString("user") + " -> " + post.getString("graphPath") + ": " + post.getString("message"));

		TwitterConnector twitter = SocialConnectorsTest.twitterLogin(activity, activity.getSharedPreferences("twitter", 0));
		System.out.println("Twitter: signed in as @" + twitter.getScreenName() + " (id " + twitter.getUserId() + ")");
		int statuses = server.statuses.size();
		twitter.post("Partenza da Bolzano");
		waitFor(() -> server.statuses.size() == statuses + 1);
		// The test relies on statuses being appended in order, so the entry at the old size is the
		// post just made, and its id is the target of both the reply and the retweet.
		long id = server.statuses.get(statuses).id;
		twitter.postResponse("Buon viaggio!", id);
		waitFor(() -> server.statuses.size() == statuses + 2);
		twitter.retweet(id);
		waitFor(() -> server.statuses.size() == statuses + 3);
		for (TwitterServer.Status status : server.statuses.subList(statuses, statuses + 3)) {
			// A status whose inReplyToStatusId is -1 prints as a plain post, and the reply also
			// shows the id it answers.
			System.out.println("Twitter: #" + status.id + " @" + status.screenName + ": " + status.text
					+ (status.inReplyToStatusId != -1 ? " (in risposta a #" + status.inReplyToStatusId + ")" : ""));
		}
	}
}
