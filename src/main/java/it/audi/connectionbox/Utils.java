/*
 * Static helpers used across the app: building camera output files, formatting speed, distance and
 * decimal strings, reading media columns from content URIs, writing or Base64-encoding files, and
 * locating fixed files in the external cache directory. The methods share no state except one
 * lazily created number formatter, so they can be called in any order. Failures mostly come back
 * as null, -1 or false, and exceptions are printed rather than thrown.
 */
package it.audi.connectionbox;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

	/**
	 * Created on the first formatDecimals call and reused; each call resets its fraction digits,
	 * so an earlier precision never carries over.
	 */
	private static NumberFormat df;

	/**
	 * Builds a timestamped URI under DCIM/Camera: type 0 gives IMG_<stamp>.jpg, type 1 gives
	 * VID_<stamp>.mp4, and any other type or a directory that cannot be created gives null. No
	 * file is created, only the path.
	 */
	public static Uri getOutputMediaFile(int type) {
		Uri ret = null;

		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				"Camera");

		// mkdirs is tried only when the directory is missing.
		if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {

			// Create a media file name
			String timeStamp = Constants.Media.MEDIA_TIMESTAMP_FORMAT
					.format(new Date());
			File mediaFile = null;

			// 0 = image, 1 = video
			if (type == 0) {
				mediaFile = new File(mediaStorageDir.getPath() + File.separator
						+ "IMG_" + timeStamp + ".jpg");
			} else if (type == 1) {
				mediaFile = new File(mediaStorageDir.getPath() + File.separator
						+ "VID_" + timeStamp + ".mp4");
			}

			if (mediaFile != null) {
				AudiConnectionBoxApplication.log
						.d("getOutputMediaFile type: " + type + " mediaFile: "
								+ mediaFile);

				ret = Uri.fromFile(mediaFile);
			}
		} else {
			AudiConnectionBoxApplication.log
					.d("failed to create directory");
		}

		return ret;
	}

	/**
	 * -1 marks an unknown speed and gives "--- Km/h"; any other value is rounded, so 87.6 gives
	 * "88 Km/h".
	 */
	public static String getSpeedStringKmh(double speedKmh) {
		return ((speedKmh == -1 ? "---" : (int) Math.round(speedKmh))
				+ " Km/h");
	}

	/**
	 * The distance is truncated rather than rounded, so 12.9 gives "12 Km"; -1 gives "--- Km".
	 */
	public static String getDistanceStringKm(double distanceKm) {
		return ((distanceKm == -1 ? "---" : (int) distanceKm)
				+ " Km");
	}

	/**
	 * Copies the input through a Base64 encoder in 4 KiB chunks, and NO_WRAP keeps the output on
	 * one line with no line breaks. Errors are only printed, so a failed run can leave a partial
	 * output file.
	 */
	public static void convertBase64(final File in, final File out) {
		final int IO_BUFFER_SIZE = 4 * 1024;
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		Base64OutputStream b64OutputStream = null;
		int len;
		byte[] buf = new byte[IO_BUFFER_SIZE];

		try {
			inputStream = new FileInputStream(in);
			outputStream = new FileOutputStream(out);
			b64OutputStream = new Base64OutputStream(outputStream, Base64.NO_WRAP);

			while ((len = inputStream.read(buf)) != -1) {
				b64OutputStream.write(buf, 0, len);
			}

			b64OutputStream.flush();
			outputStream.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The encoder is closed before the file stream it wraps, so any bytes it still buffers
			// reach the file before that stream closes.
			if (b64OutputStream != null) {
				try {
					b64OutputStream.close();
				} catch (IOException e) {
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Reads the DATA column of the first row. managedQuery ties the cursor to the activity's
	 * lifecycle, and a null URI returns null.
	 */
	public static String getRealPathFromURI(Uri contentUri,
			Activity a) {
		String ret = null;

		if (contentUri != null) {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = a.managedQuery(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(
					MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			ret = cursor.getString(column_index);
		}

		return ret;
	}

	/**
	 * Returns the first row's DURATION column, which MediaStore gives in milliseconds, or -1 when
	 * the URI is null.
	 */
	public static int getVideoDuration(Uri contentUri, Activity a) {
		int ret = -1;

		if (contentUri != null) {
			Cursor cursor = MediaStore.Video.query(a.getContentResolver(), contentUri,
					new String[] { MediaStore.Video.VideoColumns.DURATION });

			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION);

			cursor.moveToFirst();
			ret = cursor.getInt(column_index);
		}

		return ret;
	}

	public static boolean saveBinaryDataToFile(String rootDir, String outfile,
			byte[] data) {
		boolean ret = true;

		File outputFile;
		try {
			outputFile = new File(rootDir, outfile);

			if (!outputFile.exists()) {
				outputFile.createNewFile();
			}
			// Opened in append mode, so repeated calls add data to the end of an existing file
			// instead of replacing it.
			FileOutputStream fos = new FileOutputStream(outputFile, true);

			fos.write(data);
			fos.flush();
			fos.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ret = false;
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

	/**
	 * Converts a 25 dp height to pixels; at 320 dpi this is 25 * (320 / 160) = 50 px.
	 */
	public static float getStatusBarHeight() {
		int densityDpi = AudiConnectionBoxApplication.getContext()
				.getResources().getDisplayMetrics().densityDpi;
		float pxHeight = 25 * (densityDpi / 160f);
		return pxHeight;
	}

	public static String formatDecimals(double value) {
		return formatDecimals(value, 2);
	}

	/**
	 * Uses the Italian locale with exactly fix digits after the separator, so 1234.5 with fix 2
	 * gives "1.234,50".
	 */
	public static String formatDecimals(double d, int fix) {

		if (df == null) {
			df = DecimalFormat.getInstance(Locale.ITALIAN);
		}
		df.setMaximumFractionDigits(fix);
		df.setMinimumFractionDigits(fix);
		return df.format(d);

	}

	/**
	 * Reads the one requested attribute from the XML attribute set; returns null when it is not
	 * set.
	 */
	public static String getCustomAttributeValue(Context context,
			AttributeSet attrs, int attrId) {

		int[] attrArray = { attrId };
		TypedArray ta = context.obtainStyledAttributes(attrs, attrArray);

		return ta.getString(0);
	}

	/**
	 * A fixed path in the external cache directory, so each call refers to the same file.
	 */
	public static File getTempPoiFile() {
		return new File(
				AudiConnectionBoxApplication.getContext().getExternalCacheDir()
						+ "/tempPoi.txt");
	}

	public static File getPostDataFile() {
		return new File(
				AudiConnectionBoxApplication.getContext().getExternalCacheDir()
						+ "/postData.json");
	}

	/**
	 * The channel id is appended as given, without URL encoding, to a fixed HTTP address.
	 */
	public static String getCommentPageURL(String channelID) {
		return "http://203.0.113.10:80/html5/test/commenti?channelId="
				+ channelID;
	}
}
