/*
 * Robolectric tests of FacebookConnector and TwitterConnector. Twitter calls go to a local
 * TwitterServer, and Facebook calls are checked through the posts the Facebook class records.
 * Twitter sign-in is driven by reading the URL the login WebView was sent to, then following each
 * HTTP redirect by hand and calling the WebViewClient's callbacks as a browser would until the
 * non-http callback URL is reached. Each test gets a fresh activity and its "twitter" preferences,
 * where a signed-in connector keeps its session for new connectors to restore.
 */
package com.lorvozo.social;

import static it.audi.connectionbox.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.lorvozo.social.ui.TwitterLogin;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.twitter.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class SocialConnectorsTest {

	/**
	 * Not an http URL, so browse() stops there after reporting it to the WebViewClient.
	 */
	static final String CALLBACK = "lorvozo-social://twitter";

	private TwitterServer server;
	private Activity activity;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		server = TwitterServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		prefs = activity.getSharedPreferences("twitter", 0);
	}

	/** Goes through the pages webView was sent to as its browser would, redirects included, up to the app's callback. */
	static void browse(WebView webView) throws Exception {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		String url = shadowOf(webView).getLastLoadedUrl();
		// The loop ends when a page returns no Location header or when the callback URL is
		// reached.
		while (url != null) {
			// onPageStarted is called for every URL, the callback included, so the client sees the
			// redirect back to the app.
			client.onPageStarted(webView, url, null);
			if (!url.startsWith("http")) {
				return;
			}
			HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
			// Redirects are not followed automatically, so each hop's URL passes through the
			// client's callbacks.
			page.setInstanceFollowRedirects(false);
			// Reading the response code sends the request and loads the headers used below.
			page.getResponseCode();
			client.onPageFinished(webView, url);
			url = page.getHeaderField("Location");
		}
	}

	/** Signs in through the TwitterLogin screen and hands its result on as the caller's onActivityResult does. */
	static TwitterConnector twitterLogin(Activity host, SharedPreferences prefs) throws Exception {
		TwitterConnector twitter = new TwitterConnector(host, "chiave", "segreto", CALLBACK);
		twitter.login();
		// A one-element array, because the lambda below can assign to an array element but not to
		// a local variable.
		final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		// Polls until login() has started the TwitterLogin screen for a result.
		waitFor(() -> (started[0] = shadowOf(host).getNextStartedActivityForResult()) != null);
		TwitterLogin login = Robolectric.buildActivity(TwitterLogin.class, started[0].intent).setup().get();
		browse((WebView) login.findViewById(R.id.twitterlogin));
		// Reaching the callback URL finishes the login screen with its result set.
		assertTrue(login.isFinishing());
		twitter.authorizeCallback(started[0].requestCode, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent(), prefs);
		return twitter;
	}

	private TwitterServer.Status last() {
		// The most recent status the server received; an empty list would make this throw.
		return server.statuses.get(server.statuses.size() - 1);
	}

	/** Confirms (share) or dismisses (cancel) the latest post dialog and waits for what it sends. */
	private void answer(boolean share, int statuses) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Condividi su Twitter", shadowOf(dialog).getTitle());
		// The share button is the dialog's negative button and cancel is its positive one.
		dialog.getButton(share ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
		// statuses is the total the server should hold after the answer.
		waitFor(() -> server.statuses.size() == statuses);
	}

	@Test
	public void facebookPostsToTheFeedAndThroughTheDialog() throws Exception {
		FacebookConnector facebook = new FacebookConnector(activity, "app-id", new String[] {Constants.Facebook.PERMISSIONS_PUBLISH_STREAM});
		SharedPreferences session = activity.getSharedPreferences("facebook", 0);
		facebook.login(session);
		// Login has completed once the access token is saved in the given preferences.
		waitFor(() -> session.contains(Constants.Facebook.PREF_ACCESS_TOKEN));
		// Counting from the current size keeps the checks independent of posts recorded earlier.
		int before = Facebook.posts.size();
		facebook.asyncPost(activity, "Sono in viaggio");
		waitFor(() -> Facebook.posts.size() == before + 1);
		Bundle post = Facebook.posts.get(before);
		assertEquals("me/feed", post.getString("graphPath"));
		assertEquals("Sono in viaggio", post.getString("message"));
		// The post was made as the user Facebook signed in.
		assertEquals(Facebook.loginName, post.getString("user"));

		final Bundle[] done = new Bundle[1];
		facebook.dialogPost(activity, "Lago di Garda", "Giro del lago", null, "http://img/lago.png", "http://itinerari/101",
				null, "http://itinerari/101", new Facebook.DialogListener() {
					public void onComplete(Bundle values) { done[0] = values; }
					public void onFacebookError(FacebookError e) { }
					public void onError(DialogError e) { }
					public void onCancel() { }
				});
		waitFor(() -> done[0] != null);
		post = Facebook.posts.get(before + 1);
		assertEquals("stream.publish", post.getString("action"));
		JSONObject attachment = new JSONObject(post.getString("attachment"));
		assertEquals("Lago di Garda", attachment.getString("name"));
		// The attachment carries no description, and the post no action links.
		assertFalse(attachment.has("description"));
		assertEquals("http://img/lago.png", attachment.getJSONArray("media").getJSONObject(0).getString("src"));
		assertFalse(post.containsKey("action_links"));
	}

	@Test
	public void twitterLoginThroughTheLoginScreenKeepsTheSession() throws Exception {
		TwitterConnector twitter = twitterLogin(activity, prefs);
		assertTrue(twitter.isSessionValid());
		assertEquals(TwitterServer.loginName, twitter.getScreenName());

		// A new connector with the same keys restores the session purely from the preferences the
		// login saved.
		TwitterConnector restored = new TwitterConnector(activity, "chiave", "segreto", CALLBACK);
		assertTrue(restored.restoreSession(prefs));
		int before = server.statuses.size();
		restored.post("Di nuovo qui");
		waitFor(() -> server.statuses.size() == before + 1);
		assertEquals(TwitterServer.loginName, last().screenName);

		// a failed token exchange leaves no session
		twitter.authorizeCallback(R.id.callback_twitter, Activity.RESULT_OK, new Intent().putExtra("oauth_verifier", "sbagliato"), prefs);
		assertFalse(twitter.isSessionValid());

		restored.logout(prefs);
		// Logout removed the session from the preferences, so a fresh connector has nothing to
		// restore.
		assertFalse(new TwitterConnector(activity, "chiave", "segreto", CALLBACK).restoreSession(prefs));
	}

	@Test
	public void twitterLoginThroughTheDialog() throws Exception {
		TwitterConnector twitter = new TwitterConnector(activity, "chiave", "segreto", CALLBACK);
		final StringBuilder events = new StringBuilder();
		twitter.loginDialog(prefs, true, new TwitterConnector.LoginListener() {
			public void loginPerformed() { events.append("performed"); }
			public void loginFailed() { events.append("failed"); }
			public void authenticationFailed() { events.append("authentication failed"); }
		});
		// loginDialog shows the login page in a dialog rather than in a separate screen.
		Dialog dialog = ShadowDialog.getLatestDialog();
		browse((WebView) dialog.findViewById(R.id.twitterlogin));
		// Exactly one listener event fired, and it was the successful one.
		assertEquals("performed", events.toString());
		assertFalse(dialog.isShowing());
		assertTrue(twitter.isSessionValid());
		assertTrue(prefs.getBoolean(Constants.Twitter.PREF_IS_CONNECTED, false));
	}

	@Test
	public void twitterPostReplyAndRetweet() throws Exception {
		TwitterConnector twitter = twitterLogin(activity, prefs);
		int before = server.statuses.size();
		twitter.post("Partenza da Bolzano");
		waitFor(() -> server.statuses.size() == before + 1);
		TwitterServer.Status post = last();
		assertEquals("Partenza da Bolzano", post.text);

		twitter.postResponse("Buon viaggio!", post.id);
		waitFor(() -> server.statuses.size() == before + 2);
		assertEquals(post.id, last().inReplyToStatusId);

		twitter.retweet(post.id);
		waitFor(() -> server.statuses.size() == before + 3);
		// The server links a retweet to the very Status object it retweets.
		assertSame(post, last().retweeted);
	}

	@Test
	public void postDialogsSendOnlyWhenShared() throws Exception {
		TwitterConnector twitter = twitterLogin(activity, prefs);
		int before = server.statuses.size();
		twitter.dialogPost("Un nuovo itinerario");
		// Cancelling sends nothing, so the count stays at its starting value.
		answer(false, before);
		twitter.dialogPost("Un nuovo itinerario");
		answer(true, before + 1);
		TwitterServer.Status post = last();
		assertEquals("Un nuovo itinerario", post.text);

		// A 200-character description, longer than fits in one status.
		String description = new String(new char[200]).replace('\0', 'x');
		twitter.dialogPostResponse("news", "Lago di Garda", description, post.id);
		answer(true, before + 2);
		// Cut to 140 characters. With the 23-character prefix "NEWS - Lago di Garda - " and the
		// trailing "...", that leaves 114 characters between them.
		assertEquals(140, last().text.length());
		assertTrue(last().text.startsWith("NEWS - Lago di Garda - xxx") && last().text.endsWith("..."));
		assertEquals(post.id, last().inReplyToStatusId);

		twitter.dialogRetweet(post.id);
		// The retweet dialog names the status id in its message before anything is sent.
		assertEquals("Retweet " + post.id, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer(true, before + 3);
		assertSame(post, last().retweeted);
	}
}
