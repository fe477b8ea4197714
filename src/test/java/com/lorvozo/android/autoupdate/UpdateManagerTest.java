/*
 * Robolectric tests of UpdateManager against a local UpdateServer. checkUpdates fetches an update
 * URL and passes the bytes to the listener's decodeUpdateInfo. The UpdateManager activity, started
 * with an update URL and a package file name as extras, downloads the package under a progress
 * dialog and starts the installer, or shows an alert on failure. The server is created with each
 * test instance and stopped after each test.
 */
package com.lorvozo.android.autoupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;

import com.lorvozo.android.Idle;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

	/**
	 * JUnit creates a new test instance for each test, so every test gets its own server.
	 */
	private final UpdateServer server = new UpdateServer();

	/**
	 * Declaring throws Exception lets the field initializer above throw checked exceptions, which
	 * Java allows only when every constructor declares them.
	 */
	public UpdateManagerTest() throws Exception {
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void checkUpdatesHandsThePublishedInfoToTheDecoder() throws Exception {
		server.publish("/android/version", "2.1;mandatory".getBytes("UTF-8"));
		final LinkedBlockingQueue<String> decoded = new LinkedBlockingQueue<String>();
		UpdateManagerListener decoder = new UpdateManagerListener() {
			public void decodeUpdateInfo(byte[] updateData) {
				decoded.add(new String(updateData));
			}

			public void updateAvailable(byte updateType) {
			}
		};
		// nothing published there: the decoder is not called
		UpdateManager.checkUpdates(server.url("/ios/version"), decoder);
		UpdateManager.checkUpdates(server.url("/android/version"), decoder);
		// Waits up to 20 seconds for the one published payload.
		assertEquals("2.1;mandatory", decoded.poll(20, TimeUnit.SECONDS));
		// Nothing else was decoded, so the request to the unpublished path produced no call.
		assertTrue(decoded.isEmpty());
	}

	@Test
	public void screenDownloadsThePackageWithProgressAndHandsItToTheInstaller() throws Exception {
		// Seed 7 makes the 50000 bytes the same on every run.
		byte[] apk = new byte[50000];
		new Random(7).nextBytes(apk);
		server.publish("/app.apk", apk);
		final UpdateManager screen = start(server.url("/app.apk"));
		// The screen finishes itself once the package is handed to the installer.
		Idle.until(() -> screen.isFinishing());

		Intent install = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// in the app's own files, not on shared storage
		assertEquals(screen.getFilesDir(), new File(install.getData().getPath()).getParentFile());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Both equal the package size: the maximum came from the download's full length and every
		// byte was counted.
		assertEquals(50000, progress.getMax());
		assertEquals(50000, progress.getProgress());
		assertFalse(progress.isShowing());
	}

	@Test
	public void noUpdateShowsItsMessageAfterDeletingTheOldPackage() throws Exception {
		// An empty file at the path the old package would have on shared storage, under the name
		// start() passes.
		File old = new File(Environment.getExternalStorageDirectory(), "bwbupdate.apk");
		new FileOutputStream(old).close();
		// Nothing is published at /app.apk in this test, so the screen finds no update.
		start(server.url("/app.apk"));
		assertEquals("No update available.", awaitAlert());
		assertFalse(old.exists());
	}

	@Test
	public void failedConnectionShowsItsMessage() throws Exception {
		// Stopping the server first makes the screen's connection fail.
		server.stop();
		start(server.url("/app.apk"));
		assertEquals("Can't connect to update server. Try again later.", awaitAlert());
	}

	private static UpdateManager start(String url) {
		Intent intent = new Intent().putExtra(UpdateManager.EXTRA_UPDATE_URL, url)
				.putExtra(UpdateManager.EXTRA_UPDATE_TMP_FILE, "bwbupdate.apk");
		return Robolectric.buildActivity(UpdateManager.class, intent).setup().get();
	}

	private static String awaitAlert() throws Exception {
		// the waiting dialog is a ProgressDialog, an AlertDialog too
		Idle.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog() != null);
		// By now the latest alert is the result message rather than the waiting dialog.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		return shadowOf(alert).getMessage().toString();
	}
}
