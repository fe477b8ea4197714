/*
 * Robolectric tests for three base screens: BwbActivity's dialogs requested from another thread,
 * BaseActivity's lifecycle logging and InactivityAwareActivity's idle timeout. Small nested
 * subclasses supply the hook each base calls: a dialog builder, nothing, or a timeout recorder.
 * inThread runs the requests on a separate thread and joins it, so the main looper then shows what
 * that thread posted.
 */
package com.lorvozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.lorvozo.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

	public static class DialogScreen extends BwbActivity {
		@Override
		protected Dialog onCreateDialog(int id, Object params) {
			// params is the object passed to requestDialog, here the message String.
			return new AlertDialog.Builder(this).setMessage((String) params).create();
		}
	}

	public static class LoggedScreen extends BaseActivity {
	}

	public static class IdleScreen extends InactivityAwareActivity {
		/**
		 * Stays zero until the timeout runs, which is the condition the idle test waits on.
		 */
		long timedOutAt;

		@Override
		protected void onInactivityTimeout() {
			timedOutAt = System.nanoTime();
		}
	}

	@Test
	public void dialogsRequestedFromAnotherThreadShowAndHideOnTheScreensThread() throws Exception {
		final DialogScreen screen = Robolectric.buildActivity(DialogScreen.class).setup().get();
		inThread(() -> {
			screen.showProgress();
			screen.requestDialog(7, "Itinerario salvato");
		});
		// The thread has finished, yet nothing shows until the main looper runs: the requests are
		// posted to the screen's thread.
		assertNull(ShadowDialog.getLatestDialog());
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Itinerario salvato", shadowOf(alert).getMessage());
		// The progress dialog was the first one shown, as showProgress came before requestDialog.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertTrue(loading.isShowing() && alert.isShowing());

		inThread(() -> {
			screen.hideProgress();
			screen.requestHideDialog(7);
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(loading.isShowing() || alert.isShowing());
	}

	@Test
	public void baseActivityLogsItsLifecycle() {
		// DEBUG level so the lifecycle lines are written under the logged tag.
		Logger.setLogLevel(Log.DEBUG);
		Robolectric.buildActivity(LoggedScreen.class).setup().pause().stop().destroy();
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AudiConnectionBox"))
			lines.add(item.msg);
		assertTrue(lines.toString(), lines.containsAll(java.util.Arrays.asList("LoggedScreen - onCreate",
				"LoggedScreen - onResume", "LoggedScreen - onPause", "LoggedScreen - onDestroy")));
	}

	@Test
	public void idleTimeCallsTheTimeoutAndBroadcastsAndATouchRestartsTheCount() throws Exception {
		final List<Intent> broadcasts = new ArrayList<Intent>();
		ActivityController<IdleScreen> controller = Robolectric.buildActivity(IdleScreen.class).setup();
		final IdleScreen screen = controller.get();
		screen.getApplicationContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, new IntentFilter(InactivityAwareActivity.ACTION_USER_INACTIVE));

		// 1.5 s pass before the touch; the timeout must then come at least 7 s (7000000000 ns)
		// after the touch, so the count restarts from it.
		Thread.sleep(1500);
		long touchedAt = System.nanoTime();
		screen.getWindow().getDecorView().dispatchTouchEvent(
				MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
		Idle.until(() -> screen.timedOutAt != 0 && !broadcasts.isEmpty());
		controller.pause();
		assertTrue(screen.timedOutAt - touchedAt >= 7000000000L);
		// Exactly one inactivity broadcast is received for the timeout.
		assertEquals(1, broadcasts.size());
	}

	/**
	 * join makes this return only after the work has run to its end on the other thread.
	 */
	private static void inThread(Runnable work) throws InterruptedException {
		Thread thread = new Thread(work);
		thread.start();
		thread.join();
	}
}
