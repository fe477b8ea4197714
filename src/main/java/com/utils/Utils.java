/*
 * Collects static helpers used across the app: checking and formatting strings, MD5 hashing,
 * posting Messages to Android Handlers, fetching images over HTTP into Bitmaps, saving and loading
 * PNGs under the external storage root, listing files there, and reading typed JSON values with
 * defaults. The class holds no mutable state. The JSON readers, md5, both downloadImage forms and
 * saveImage catch their own exceptions and return a default (empty string, 0, -1, false or null)
 * instead of throwing, so callers must check what comes back. The shorter sendMessage overloads
 * all route into the six-argument form, which does nothing when the Handler is null.
 */
package com.utils;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.utils.net.HttpEngine;
import com.evdario.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

	
	/**
	 * Callback for the listener-taking downloadImage; imageBytesReceived gets the size of each
	 * chunk just read, not a running total, so a caller sums the counts to track progress.
	 */
	public static  interface ImageDownloadListener {
		public void imageBytesReceived(int count);
	};
	
	/**
	 * Thirty seconds in milliseconds, used for both the socket and the connection timeout of the
	 * HttpClient-based downloadImage.
	 */
	public static final int HTTP_TIMEOUT = 30 * 1000;
	private final static String EMAIL_REGULAR_EXPR = "^\\S+@\\S+$"; 

	public static boolean checkEmailFormat(String email) {
		Pattern emailPattern = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher emailMatcher = emailPattern.matcher(email);
		return emailMatcher.matches();
	}

	/**
	 * Hashes the bytes of s in the platform default charset and returns 32 lower-case hex digits;
	 * on any error, including a null s, it logs and returns an empty string.
	 */
	public static String md5(String s) {
		String hexDigest = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte[] messageDigest = digest.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns a negative byte into 0..255 so toHexString gives at most
				// two digits; a single digit such as 'a' for 10 gets a leading zero next, keeping
				// every byte exactly two characters.
				String hex = Integer.toHexString(0xFF & messageDigest[i]);
				if (hex.length() == 1) {
					hexString.append('0');
				}
				hexString.append(hex);
			}
			hexDigest = hexString.toString();
		} catch (Throwable e) {
			Logger.debug("Utils", "Error in md5(): s=" + s, e);
		}
		return hexDigest;
	}

	/**
	 * Splits seconds into hours, minutes and seconds and leaves out leading zero units: 3725 gives
	 * '1h 2m 5s', 65 gives '1m 5s', 3600 gives '1h 0m 0s' and 45 gives '45s'.
	 */
	public static String getDurationFromSeconds(long durationInSec) {
		long hours = durationInSec / 3600;
		long minutes = (durationInSec % 3600) / 60;
		long seconds = durationInSec % 60;

		String durationTxt = seconds +"s";

		if (minutes > 0 || hours > 0) {
			durationTxt = minutes + "m " + durationTxt;
		}

		if (hours > 0) {
			durationTxt = hours + "h " + durationTxt;
		}

		return durationTxt;
	}
	
	/**
	 * Treats null, empty and whitespace-only text alike, because trim() strips leading and
	 * trailing whitespace before the length check.
	 */
	public static boolean isStringEmpty(String str) {
		return (str == null || str.trim().length() == 0);
	}
	
	/**
	 * Recurses into nested ViewGroups and changes the enabled state of leaf views only; the groups
	 * themselves, including v, keep their own state.
	 */
	public static void setEnabledChildrenOfView(ViewGroup v, boolean enable) {
		int len = v.getChildCount();
		for (int i = 0; i < len; i++)
		{
			View c = v.getChildAt(i);
			if (c instanceof ViewGroup) {
				setEnabledChildrenOfView((ViewGroup) c, enable);
			} else {
				c.setEnabled(enable);
			}
		}
	}

	/**
	 * A zero msWait sends at once, any other value delays by that many milliseconds; with a null
	 * destination the Message is built and dropped without error.
	 */
	public static void sendMessage(Handler destination, int type, Object data,
			int arg1, int arg2, int msWait) {
		Message msg = new Message();
		msg.what = type;
		msg.obj = data;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		if (destination != null) {
			if (msWait == 0) {
				destination.sendMessage(msg);
			} else {
				destination.sendMessageDelayed(msg, msWait);
			}
		}
	}
	
	/**
     * It sends a message to a Handler after a time interval
     * 
     * @param handler
     * @param messageType
     * @param timeoutMessage
     */
	
	public final static void sendMessageDelayed(Handler handler,
			int messageType, int timeoutMessage) {

		// Only the what code is set, with no data or arguments, and handler must not be null
		// because there is no check here as in sendMessage.
		Message msg = new Message();
		msg.what = messageType;
		handler.sendMessageDelayed(msg, timeoutMessage);
	}

	/**
	 * Sends at once with arg1 and arg2 both 0.
	 */
	public static void sendMessage(Handler destination, int type, Object data) {
		sendMessage(destination, type, data, 0, 0, 0);
	}

	public static void sendMessage(Handler destination, int type, Object data,
			int arg1, int arg2) {
		Utils.sendMessage(destination, type, data, arg1, arg2, 0);
	}

	/**
	 * Fetches the URL with Apache HttpClient and decodes the body straight from the response
	 * stream; the status code is only logged, not checked, so whatever body comes back goes to the
	 * decoder. An IOException logs and returns null.
	 */
	public static Bitmap downloadImage(String fileUrl) {
		HttpClient client = null;
		Bitmap b = null;
		try {
			client = new DefaultHttpClient();
			client.getParams().setParameter("http.socket.timeout",
					new Integer(HTTP_TIMEOUT));
			client.getParams().setParameter("http.connection.timeout",
					new Integer(HTTP_TIMEOUT));

			HttpGet request = new HttpGet(fileUrl);
			if(Utils.isStringEmpty("")==false)
				request.addHeader("X_X2TV_FORCE_STAGING", "");
			HttpResponse response = client.execute(request);
			int responseCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();

			Logger.debug("HTTP", "calling image at= " + fileUrl
					+ " response code=" + responseCode);
			InputStream ris = entity.getContent();
		
			Logger.debug("", "BEFORE DECODE" + fileUrl);
			
			b = BitmapFactory.decodeStream(new FlushedInputStream(ris) );
			Logger.debug("", "AFTER DECODE" + fileUrl);
		
			if (b == null) {
				Logger.debug("XXX", "ERROR b is null, no exceptions");
			}

		} catch (IOException e) {
			Logger.debug("Utils", "Error in downloadImage(): fileUrl=" + fileUrl, e);
			b = null;
		} finally {
			// Shutting down the connection manager in finally releases the connection whether
			// decoding worked, returned null or threw.
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}

		return b;
	}
	
	/**
	 * Uses HttpURLConnection and buffers the whole body in memory before decoding, which lets the
	 * listener see each chunk as it arrives. A malformed URL or an IOException logs and returns
	 * null; an empty body also returns null without calling the decoder.
	 */
	public static Bitmap downloadImage(String fileUrl,ImageDownloadListener listener) {
	
			HttpURLConnection client = null;
			Bitmap b = null;
			URL url=null;
			try {
				url = new URL(fileUrl);
			} catch (MalformedURLException e1) {
				Logger.debug("Utils", "Error in downloadImage(): fileUrl=" + fileUrl, e1);
				return null;
			}
			
			try {
			 
				client = (HttpURLConnection) url.openConnection();
				
				client.setDoInput(true);
				client.connect();
				Logger.debug("XXX", "connection " +client);
				InputStream ris =  client.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buff = new byte[1024];
				Logger.debug("XXX", "input streamn " +ris);
				int readByte;
				// Reads up to 1024 bytes at a time until read returns -1 at end of stream; each
				// chunk's count goes to the listener, if one is given, before the bytes are
				// appended.
				while ((readByte = ris.read(buff, 0, buff.length)) > 0) {
					if(listener!=null)
					listener.imageBytesReceived(readByte);
					baos.write(buff, 0, readByte);

				}
				Logger.debug("XXX", "readByte <= 0 " + readByte);
				if (baos.size() == 0) {
					b = null;
					
				if (b == null) {Logger.debug("XXX", "ERROR b is null baos == 0, no exceptions " + readByte + " buff " + buff.length);}
				} else {
					// decodeByteArray returns null when the bytes are not an image it can decode;
					// that null is logged and returned, not treated as an exception.
					b = BitmapFactory.decodeByteArray(baos.toByteArray(), 0,
							baos.size());
					if (b == null) {Logger.debug("XXX", "ERROR b is null on decodeByteArray, no exceptions");}
				}

			} catch (IOException e) {
				Logger.debug("Utils", "Error in downloadImage(): fileUrl=" + fileUrl, e);
				b = null;
			} finally {
				
				// disconnect in finally runs on every path once openConnection has succeeded.
				if (client != null) {
					client.disconnect();
					
				}
			}

			return b;
		}

	/**
	 * Writes bmp as a PNG to the external storage root plus folder/fileName and returns its
	 * absolute path, or null when the root is not writable or any step throws. mkdir makes one
	 * folder level only, not parents; an existing file of that name is overwritten.
	 */
	public static String saveImage(Bitmap bmp, String folder, String fileName) {
		File root = Environment.getExternalStorageDirectory();
		FileOutputStream fos = null;
		String newFileAbsolutePath = null;
		try {
			if (root.canWrite()) {
				File newFolder = new File(root, folder);
				if (newFolder != null && !newFolder.exists()) {
					newFolder.mkdir();
				}

				File newImage = new File(root, folder + "/" + fileName);
				newFileAbsolutePath = newImage.getAbsolutePath();
				fos = new FileOutputStream(newFileAbsolutePath);
				Logger.debug("", "saving image on fsystem " + fileName);
				// PNG is lossless, so the quality value 100 does not change the output.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				Logger.debug("", "saved image on fsystem " + fileName);
			}
		} catch (Throwable e) {
			Logger.debug("", "error saving image " + folder + "/" + fileName+" "+e);
			newFileAbsolutePath = null;
		} finally {
			// Closing in finally runs even when compress throws; a failure to close is ignored and
			// does not change the returned path.
			if(fos!=null){
			try {
				fos.close();
			} catch (IOException e) {
			}
			}
		}
		return newFileAbsolutePath;
	}

    /**
     * Decodes the file at the external storage root plus folder/newFileName; decodeFile returns
     * null rather than throwing when the file is missing or not an image, and that null is logged
     * and returned.
     */
    public static Bitmap loadImage(String folder, String newFileName) {
		Bitmap bitmap = null;
		File root = Environment.getExternalStorageDirectory();
		File imgFile = new File(root, folder + "/" + newFileName);
		bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		if (bitmap == null) {
			Logger.debug("", "error loading image " + imgFile.getAbsolutePath());
		}
		return bitmap;
	}

	/**
	 * Unlike the other helpers this is an instance method. Returns the plain, non-hidden files in
	 * folder whose last-modified time, in milliseconds since the epoch, is earlier than time, or
	 * null when the folder does not exist.
	 */
	public File[] getOlderFiles(String folder, final long time) {
		File[] arrFile = null;
		File root = Environment.getExternalStorageDirectory();
		File dir = new File(root, folder);
		if (dir.exists()) {
			arrFile = dir.listFiles(new FileFilter() {
				public boolean accept(File file) {
					return (!file.isDirectory() && !file.isHidden()
							&& file.lastModified() < time);
				}
			});
		}
		return arrFile;
	}

	/**
	 * Lists every entry of folder, directories included, sorted by comparator; returns null when
	 * the folder does not exist.
	 */
	public static File[] getOrderedFiles(String folder, Comparator<File> comparator) {
		File[] arrFile = null;
		File root = Environment.getExternalStorageDirectory();
		File dir = new File(root, folder);
		if (dir.exists()) {
			arrFile = dir.listFiles();
			Arrays.sort(arrFile, comparator);
		}
		return arrFile;
	}
	

	public static boolean isOrientationLandscape(int orientation) {
		return orientation == Configuration.ORIENTATION_LANDSCAPE; 
	}
	
	/**
	 * Method to clear Bitmap from memory
	 * 
	 * @param bm
	 */
	public static void clearBitmap(Bitmap bm) {
		// Skips null and already recycled bitmaps; after recycle the bitmap must not be drawn
		// again, and System.gc only requests a collection.
		if ((bm != null) && !bm.isRecycled()) {
			Logger.debug("BITMAPCYCLE", "recycling bitmap=" + bm);
			bm.recycle();
			System.gc();
		}
	}

	
	/**
	 * Returns the value under tag as text; a missing key or a null jObj throws inside and leaves
	 * the empty string as the result.
	 */
	public static String getStringFromJSON(JSONObject jObj, String tag) {
		String res= "";
		try {
			res = jObj.getString(tag);
			if(res.contains("null"))
			{
				res="";
			}
			
		} catch (Exception e) {
	
		}
		return res;
	
	}
	
	/**
	 * Same as getStringFromJSON but by position; an index outside the array gives an empty string.
	 */
	public static String getStringFromJSONArray(JSONArray jObj, int index) {
		String res= "";
		try {
			res = jObj.getString(index);
			if(res.contains("null"))
			{
				res="";
			}
			
		} catch (Exception e) {
	
		}
		return res;
	
	}

	/**
	 * Reads the value as text and parses it, so a string such as "42" gives 42; a missing key or
	 * text that is not a whole number returns 0.
	 */
	public static Long getLongStringFromJSON(JSONObject jObj, String tag) {
		Long res = new Long(0);
		try {
			
			res = Long.valueOf(jObj.getString(tag));
		} catch (Exception e) {
	
		}
		return res;
	
	}
	
	/**
	 * Returns 0 when the key is missing or the value cannot be read as a long.
	 */
	public static Long getLongFromJSON(JSONObject jObj, String tag) {
		Long res = new Long(0);
		try {
			res =jObj.getLong(tag);
		} catch (Exception e) {
	
		}
		return res;
	
	}

	
	/**
	 * Falls back to -1 rather than 0, so a stored -1 and a missing key look the same to the
	 * caller.
	 */
	public static int getIntFromJSON(JSONObject jObj, String tag) {
		int res =-1;
		try {
			res =jObj.getInt(tag);
		} catch (Exception e) {
	
		}
		return res;
	
	}
	
/**
 * A missing key or a value that cannot be read as a boolean gives false.
 */
public static boolean getBooleanFromJSON(JSONObject jObj, String tag) {
		boolean res =false;
		try {
			res =jObj.getBoolean(tag);
		} catch (Exception e) {
	
		}
		return res;
	
	}
	
/**
 * If the key is missing or any element cannot be read as an int, the whole result is null rather
 * than a partial array; an empty JSON array gives an empty int array.
 */
public static int[] getArrayOfIntFromJSON(JSONObject jObj, String tag) {
	int[] res = null;
		try {
			JSONArray t = jObj.getJSONArray(tag);
			res = new int[t.length()];
			for (int i = 0; i < t.length(); ++i) {
				res [i]  = t.getInt(i);			
			}
		} catch (Exception e) {
			res = null;
		}
		return res;
	
	}

/**
 * Returns 0 when the key is missing or the value is not numeric.
 */
public static double getDoubleFromJSON(JSONObject jObj, String tag) {
	double res =0;
		try {
			res =jObj.getDouble(tag);
		} catch (Exception e) {
	
		}
		return res;
	
	}

public static void removeHttpRequest(int callerId) {
	HttpEngine.getDefaultInstance().removeRequest(callerId);
}

/**
 * <p>Capitalizes the words of a String. Words are separated by the
 * given delimiters, or by whitespace ({@link Character#isWhitespace(char)})
 * when <code>delimiters</code> is <code>null</code>.
 * Only the first letter of each word is changed; if
 * <code>onlyFirstString</code> is true, only the first word is capitalized.</p>
 *
 * <p>A <code>null</code> or empty input String is returned unchanged.
 * Capitalization uses the unicode title case, normally equivalent to
 * upper case.</p>
 * 
 * @param str  the String to capitalize, may be null
 * @return capitalized String, <code>null</code> if null String input
 */
public static String capitalize(String str, char[] delimiters, boolean onlyFirstString) {
    int strLen;
    if (str == null || (strLen = str.length()) == 0) {
        return str;
    }
    StringBuffer buffer = new StringBuffer(strLen);
    // Starting true means the first non-delimiter character is title-cased even without a
    // delimiter before it.
    boolean capitalizeNext = true;
    int delimLen = 0;
    if (delimiters != null) {
        delimLen = delimiters.length;
    }
    for (int i = 0; i < strLen; i++) {
        char ch = str.charAt(i);
        boolean isDelimiter = false;
        // A delimiter array replaces whitespace completely: with delimiters {'-'}, 'a b-c' becomes
        // 'A b-C', since the space no longer separates words.
        if (delimiters != null) {
            for (int j = 0; j < delimLen; j++) {
                if (ch == delimiters[j]) {
                    isDelimiter = true;
                    break;
                }
            }
        } else {
            isDelimiter = Character.isWhitespace(ch);
        }

        if (isDelimiter) {
                buffer.append(ch);
                // With onlyFirstString set the flag is never turned back on, so only the first
                // word changes: 'hello world' gives 'Hello world'.
                if (onlyFirstString == false) {
                    capitalizeNext = true;
                }
        } else if (capitalizeNext) {
            buffer.append(Character.toTitleCase(ch));
            capitalizeNext = false;
        } else {
            buffer.append(ch);
        }
    }
    return buffer.toString();
}
}
