/*
 * Collects helpers shared by the app's Robolectric tests. server starts the module and app servers
 * and installs a media-info provider. waitFor keeps idling the main looper until a condition
 * holds, which lets replies from another thread land between assertions. follow checks the
 * activity a screen started and launches it. logIn chains these: it fills the login form, waits
 * for the screen to finish and launches whatever it started next.
 */
package it.audi.connectionbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.app.AppServer;

/** Shared steps of the app's tests: the stand-in server, waiting for replies, following a started screen. */
public class AppTestSupport {

	/** The stand-in servers (the app's, and the module's that the route list opens); also lets Robolectric's media player accept the app's sounds. */
	public static AppServer server() throws Exception {
		// Every media source reports a duration of 100 and a preparation delay of 0, so any sound
		// the app opens has media info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// The module server is started first, and only the app server is returned.
		standin.module.ModuleServer.start();
		return AppServer.start();
	}

	/** Runs the main looper until the condition holds (replies come from the network thread). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is ten seconds from the first check, and a condition that throws fails the
		// wait at once.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Idling runs everything posted to the main looper so far, and the 20 ms sleep gives
			// the other thread time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The next Activity that activity started, checked to be of type, and launched. */
	public static <T extends Activity> T follow(Activity activity, Class<T> type) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// A null intent, or one for another class, fails with the expected simple name and the
		// intent itself in the message.
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Logs a user in from the launcher as a user would, and returns the screen that follows. */
	public static Activity logIn(String username, String password) throws Exception {
		server();
		final it.audi.connectionbox.activities.LoginActivity login = Robolectric.buildActivity(it.audi.connectionbox.activities.LoginActivity.class).setup().get();
		((android.widget.EditText) login.findViewById(R.id.login_username_edittext)).setText(username);
		((android.widget.EditText) login.findViewById(R.id.login_password_edittext)).setText(password);
		login.findViewById(R.id.login_accedi_btn).performClick();
		// The login screen finishes only after a successful reply, so waiting on isFinishing
		// covers the network round trip.
		waitFor(() -> login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		// The next class is taken from the intent, so callers get whichever screen the login chose
		// and cast it themselves.
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
	}
}
