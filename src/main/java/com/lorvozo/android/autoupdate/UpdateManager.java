/*
 * An Activity downloads an update package and opens it in the system package installer. onCreate
 * reads the URL, user agent, temp file name and background image from the launching intent. It
 * then queues a FileDownloader on a shared single-thread executor. That task makes an HTTP GET; on
 * status 200 it streams the body into the app's files directory while updating a progress dialog,
 * then starts the installer. A 404 shows a "no update" dialog, and any other status or exception
 * shows an error dialog. The static checkUpdates queues a ResourceDownloader on the same executor
 * to fetch a small body and pass its bytes to a listener.
 */
package com.lorvozo.android.autoupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Manages the update of the application: downloads the new package from the URL passed in the intent and hands it
 * to the package installer.
 */
public class UpdateManager extends Activity {

	private static final String TAG = "UpdateManager";

	/**
	 * Used only by FileDownloader, which runs on the executor thread.
	 */
	private final DefaultHttpClient client = new DefaultHttpClient();

	private ProgressDialog progressDialog;
	private ProgressDialog loadingDialog;
	private String updateURL;

	/**
	 * Replaced in onCreate by a path inside the app's private files directory.
	 */
	private String tmpFile = "/sdcard/bwbupdate.apk";

	// this is the name of the extra value that will be
	// passed in the intent when calling updateManager
	public static final String EXTRA_UPDATE_URL = "BWB_UPDATE_URL";
	public static final String EXTRA_UPDATE_USER_AGENT = "BWB_UPDATE_USER_AGENT";
	public static final String EXTRA_UPDATE_TMP_FILE = "BWB_UPDATE_TMP";
	public static final String EXTRA_UPDATE_BACKGROUND = "BWB_UPDATE_BACKGROUND";

	/**
	 * A drawable resource id; 0 means no background was supplied.
	 */
	private int backgroundImage;

	private String userAgent;

	/**
	 * Created in onCreate on the UI thread, so every dialog change posted through it runs on the
	 * main thread even when posted from the executor.
	 */
	private Handler handler;

	/**
	 * Static and single-threaded, so update checks and downloads from all instances run one at a
	 * time in the order they were queued.
	 */
	private static Executor executor = Executors.newSingleThreadExecutor();

	private static boolean DEBUG = true;

	/*******************************************************************************************************************
	 * Activity Overridden Methods
	 * 
	 *******************************************************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before performUpdate, because FileDownloader posts all its dialog work
		// through this handler.
		this.handler = new Handler();
		this.updateURL = getIntent().getStringExtra(EXTRA_UPDATE_URL);
		this.userAgent = getIntent().getStringExtra(EXTRA_UPDATE_USER_AGENT);
		// getFileStreamPath resolves the extra's name inside the app's files directory, the same
		// place where openFileOutput later writes file.getName().
		this.tmpFile = getFileStreamPath(getIntent().getStringExtra(EXTRA_UPDATE_TMP_FILE)).getPath();
		this.backgroundImage = getIntent().getIntExtra(EXTRA_UPDATE_BACKGROUND, 0);

		// With no background extra no content view is set, and only the dialogs are shown.
		if (backgroundImage != 0) {
			ImageView backgroundView = new ImageView(this);
			backgroundView.setImageResource(backgroundImage);
			setContentView(backgroundView);
		}
		// Runs last so that the URL, user agent and tmpFile are already read when the download
		// task starts.
		performUpdate();
	}

	/*******************************************************************************************************************
	 * Public Static Methods
	 * 
	 *******************************************************************************************************************/

	public static void checkUpdates(String checkURL, UpdateManagerListener checkUpdatesListener) {
		// The listener is called on the executor thread, not the UI thread, and only when the
		// server answers 200.
		ResourceDownloader downloader = new ResourceDownloader();
		downloader.url = checkURL;
		downloader.listener = checkUpdatesListener;
		executor.execute(downloader);
	}

	public static void updateViaWeb(Context context, String url) {
		// The URL goes to whichever activity handles ACTION_VIEW for it.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}

	public static void cleanTempFile(String filename) {
		try {
			if (DEBUG)
				Log.d(TAG, "Deleting TMP file " + filename);

			// The name is resolved against the external storage root, not the app's files
			// directory.
			File file = new File(Environment.getExternalStorageDirectory(), filename);
			if (file.exists()) {
				boolean deleted = file.delete();
				if (DEBUG)
					Log.d(TAG, "Deleted? " + deleted);
			} else {
				if (DEBUG)
					Log.d(TAG, "File " + filename + " does not exist.");
			}
		} catch (Exception e) {
            // Every failure is caught here, so callers continue even if the file cannot be
            // deleted.
            e.printStackTrace();
		}
	}

	/*******************************************************************************************************************
	 * Helper Functions
	 * 
	 *******************************************************************************************************************/

	private void performUpdate() {
		try {
			// Uses the raw extra name, which cleanTempFile resolves against external storage.
			cleanTempFile(getIntent().getStringExtra(EXTRA_UPDATE_TMP_FILE));
			FileDownloader fileDownloader = new FileDownloader();
			// The download runs on the executor thread, so performUpdate and onCreate return at
			// once.
			executor.execute(fileDownloader);
		} catch (Exception e) {
			if (DEBUG) {
				e.printStackTrace();
			finish();
			}
		}
	}

	/*******************************************************************************************************************
	 * Private Helper Methods
	 * 
	 *******************************************************************************************************************/
	// creates a waiting dialog
	private void showLoadingDialog() {
		// Posted because FileDownloader calls this from the executor thread.
		handler.post(new Runnable() {
			public void run() {
				loadingDialog = new ProgressDialog(UpdateManager.this);
				loadingDialog.setMessage("Kopplar upp mot server...");
				loadingDialog.setCancelable(true);
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling the wait dialog closes the activity.
						finish();
					}
				});
				loadingDialog.show();
			}
		});
	}

	// dismisses the waiting dialog on the UI thread, where showLoadingDialog creates it
	private void dismissLoadingDialog() {
		handler.post(new Runnable() {
			public void run() {
				// The handler runs posts in order, so the runnable that assigns loadingDialog runs
				// before this one.
				loadingDialog.dismiss();
			}
		});
	}

	// show progress dialog
	private void showProgressDialog() {
		handler.post(new Runnable() {
			public void run() {
				// A dialog to display loading
				progressDialog = new ProgressDialog(UpdateManager.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage("Laddar...");
				// Not cancelable, so the user cannot dismiss the progress dialog while bytes are
				// being written.
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		});
	}

	// shows error dialog
	private void showErrorDialog() {
		handler.post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(UpdateManager.this);
				builder.setMessage("Can't connect to update server. Try again later.").setCancelable(false).setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The activity stays open behind the dialog until the user
								// confirms.
								finish();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	// shows HTTP 404 error dialog
	private void showNoUpdateAvailableDialog() {
		handler.post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(UpdateManager.this);
				builder.setMessage("No update available.").setCancelable(false).setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	// calls the default android package installer with the new .apk
	private void callPackageInstaller() {
		// first, we remove the progress dialog
		handler.post(new Runnable() {
			public void run() {
				// Only the dismiss is posted; startActivity and finish below run straight away on
				// the calling executor thread.
				progressDialog.dismiss();
			}
		});

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The package-archive MIME type makes the installer handle the intent, and the URI is
		// "file:" followed by tmpFile's absolute path.
		intent.setDataAndType(Uri.parse("file:" + tmpFile), "application/vnd.android.package-archive");
		startActivity(intent);
		finish();
	}

	/*******************************************************************************************************************
	 * INNER CLASSES
	 * 
	 *******************************************************************************************************************/

	private static class ResourceDownloader implements Runnable {
		String url;
		UpdateManagerListener listener;
		/**
		 * Each check has its own client, separate from the activity's client.
		 */
		private DefaultHttpClient httpClient = new DefaultHttpClient();

		public void run() {
			// With no listener, nothing is fetched at all.
			if (listener != null) {
				try {
					HttpGet get = new HttpGet();
					get.setURI(new URI(url));

					HttpResponse response = httpClient.execute(get);
					// Any other status is ignored, and the listener is not called.
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity entity = response.getEntity();
						InputStream input = entity.getContent();
						byte[] buffer = new byte[8192];
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// Reads 8 KB chunks until end of stream, buffering the whole body in
						// memory.
						while (true) {
							int read = input.read(buffer);
							if (read == -1)
								break;
							baos.write(buffer, 0, read);
						}
						byte[] data = baos.toByteArray();
						listener.decodeUpdateInfo(data);
					}
				} catch (Exception e) {
                    if (DEBUG) {
                        e.printStackTrace();
                    }
					// Exceptions end the task without notifying the listener.
					return;
				}
			}
		}
	}

	/**
	 * Downloads the file.
	 * 
	 */
	private class FileDownloader implements Runnable {
		public void run() {
			showLoadingDialog();
			try {

				// Final so the posted runnable below can capture it.
				final long contentLength;

				HttpGet get = new HttpGet();
				get.setURI(new URI(updateURL));
				if (userAgent != null) {
					get.setHeader("User-Agent", userAgent);
				}

				HttpResponse response = client.execute(get);
				HttpEntity entity = response.getEntity();

				if (response.getStatusLine().getStatusCode() == 200) {
					dismissLoadingDialog();
					showProgressDialog();

					// HttpEntity reports a negative length when the size is unknown. For example,
					// a 1,500,000-byte body sets the bar maximum to 1500000.
					contentLength = entity.getContentLength();
					long bytes = 0;

					handler.post(new Runnable() {
						public void run() {
							progressDialog.setMax((int) contentLength);
						}
					});

					// loop over the content stream and write it to file
					InputStream input = entity.getContent();
					byte[] buffer = new byte[20000]; // 20k

					File file = new File(tmpFile);
					// Creates the file at tmpFile's path if it does not exist yet.
					if (!file.exists())
						file.createNewFile();

					// kept in the app's own files, where no other app can replace it before the installer reads it
					FileOutputStream fileOutputStream = openFileOutput(file.getName(), MODE_WORLD_READABLE);

					// Each chunk is written and then reported. Reads of 20000, 20000 and 7000
					// bytes move the bar to 20000, 40000 and 47000.
					while (true) {
						int read = input.read(buffer);
						if (read == -1)
							break;
						fileOutputStream.write(buffer, 0, read);

						bytes += read;

						// The running total changes on each pass, so it is copied into a final
						// local for the posted runnable.
						final long bytesf = bytes;
						handler.post(new Runnable() {
							public void run() {
								progressDialog.setProgress((int) bytesf);
							}
						});

					}
					// Flushed and closed before the installer is launched, so the whole file is on
					// disk when it is read.
					fileOutputStream.flush();
					fileOutputStream.close();

					callPackageInstaller();
					return;
				} else if (response.getStatusLine().getStatusCode() == 404) {
					// Consumes the unused body so the connection is released before the dialogs
					// change.
					entity.consumeContent();
					dismissLoadingDialog();
					showNoUpdateAvailableDialog();
				} else {
					entity.consumeContent();
					dismissLoadingDialog();
					showErrorDialog();
				}
			} catch (Exception e) {
                // A bad URI, a network failure or a write error all end up in the error dialog.
                if (DEBUG) {
                    e.printStackTrace();
                }
				dismissLoadingDialog();
				showErrorDialog();
			}
		}
	}

}
