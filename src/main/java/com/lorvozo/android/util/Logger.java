package com.lorvozo.android.util;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to perform logging operations. Compared to simple
 * {@link Log} it enhances all method by offering and optional
 * {@link Throwable} and/or putting objects into the tag. If you're using an
 * object ({@link Class} or instance) as tag, the object will be replaced with
 * its simple class name.
 * <p/>
 * In order to set a log level remember to use {@link Logger#setLogLevel(int)}.<br/>
 * <br/>
 */
public class Logger {

	/**
	 * File output stays off until setLoggerFilePathAndName receives two non-empty values. Nothing
	 * in this class turns it off again.
	 */
	private static boolean TO_FILE = false;
	private static String file_path = "";
	private static String file_name = "";

	/**
	 * The default is VERBOSE, so every message passes until setLogLevel raises the threshold.
	 */
	private static int LOGLEVEL = android.util.Log.VERBOSE;
	/**
	 * Holds one Logger per tag string. It is accessed only inside the synchronized getLogger.
	 */
	private static Map<String, Logger> loggers = new HashMap<String, Logger>();
	private String TAG = "AppLogger";
	/**
	 * Prefix for each file line: day-month-year, then time with milliseconds.
	 */
	private static final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");

	private Logger(String tag) {
		TAG = tag;
	}

	/**
	 * Returns the {@link Logger} instance for this tag, which could be any {@link Object}.
	 * 
	 * @param forTag
	 * 			any object to use as tag in your logs.
	 * @return
	 *         the {@link Logger} instance
	 */
	public static synchronized Logger getLogger(Object forTag) {
		// The key is toString(), so objects with equal strings share one Logger. A null tag throws
		// NullPointerException.
		String tag = forTag.toString();
		Logger toRet = loggers.get(tag);
		if (toRet == null) {
			toRet = new Logger(tag);
			loggers.put(tag, toRet);
		}
		return toRet;
	}

	
	/**
	 * 
	 * Must be called before logging on file. Set the path and the file name of the Logger that write line in file.
	 * <br>The path passed should be a path where the application is allowed to write the file (application path).
	 * <br>After this call, Logger will start to write log lines also on file.
	 * 
	 * @param path
	 * 			the full path where to create the log file
	 * @param name
	 * 			the file name
	 */
	public static void setLoggerFilePathAndName(String path, String name) {
		// TextUtils.isEmpty is true for null too. A null or empty argument leaves the previous
		// path, name and file mode unchanged.
		if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(name)) {
			file_path = path;
			file_name = name;
			TO_FILE = true;
		}
	}
	
	/**
	 * sets the level of log for logs
	 * 
	 * @param newLev	one of the android.util.Log levels, from VERBOSE to ASSERT
	 */
	public static void setLogLevel(int newLev) {
		// Out-of-range values are ignored silently. For example, setLogLevel(0) keeps the current
		// level.
		if (android.util.Log.VERBOSE <= newLev && newLev <= android.util.Log.ASSERT) {
			LOGLEVEL = newLev;
		}
	}

	private static boolean isLoggable(int level) {
		// Log levels rise with severity, so a message passes when its level is at least LOGLEVEL.
		// For example, with WARN set, d() and i() are dropped while w() and e() pass.
		return LOGLEVEL <= level;
	}

	private static String getSourceString(Object o) {
		// A Class yields its own simple name and any other object yields its runtime class name.
		// For example, an ImageCache instance gives "ImageCache - ". A null source throws
		// NullPointerException.
		return (o instanceof Class) ? ((Class<?>) o).getSimpleName() + " - " : o
				.getClass().getSimpleName() + " - ";
	}

	/* Verbose */
	/**
	 * see {@link android.util.Log#v(String, String)}
	 * @param message
	 */
	public void v(String message) {
		if (isLoggable(android.util.Log.VERBOSE)) {
			// Each method writes to the file before logcat, under the same level check.
			if (TO_FILE)
				logToFile(TAG, message);
			android.util.Log.v(TAG, message);
		}
	}

	/**
	 * see {@link android.util.Log#v(String, String, Throwable)}
	 * @param message
	 * @param tr
	 */
	public void v(String message, Throwable tr) {
		if (isLoggable(android.util.Log.VERBOSE)) {
			if (TO_FILE)
				logToFile(TAG, message, tr);
			android.util.Log.v(TAG, message, tr);
		}
	}

	/**
	 * see {@link android.util.Log#v(String, String)}.
	 * A common usage would be passing <code>this</code> as source and the class of the logging invoker as message.
	 * @param message
	 */
	public void v(Object src, String message) {
		if (isLoggable(android.util.Log.VERBOSE)) {
			if (TO_FILE)
				logToFile(TAG, getSourceString(src) + message);
			android.util.Log.v(TAG, getSourceString(src) + message);
		}
	}

	/**
	 * see {@link android.util.Log#v(String, String, Throwable)}
	 * A common usage would be passing <code>this</code> as source and the class of the logging invoker as message.
	 * @param message
	 * @param tr
	 */
	public void v(Object src, String message, Throwable tr) {
		if (isLoggable(android.util.Log.VERBOSE)) {
			if (TO_FILE)
				logToFile(TAG, getSourceString(src) + message, tr);
			android.util.Log.v(TAG, getSourceString(src) + message, tr);
		}
	}

	/* Debug */
	/**
	 * see {@link android.util.Log#d(String, String)}
	 * @param message
	 */
	public void d(String message) {
		if (isLoggable(android.util.Log.DEBUG)) {
			if (TO_FILE)
				logToFile(TAG, message);
			android.util.Log.d(TAG, message);
		}
	}

	/**
	 * see {@link android.util.Log#d(String, String, Throwable)}
	 * @param message
	 * @param tr
	 */
	public void d(String message, Throwable tr) {
		if (isLoggable(android.util.Log.DEBUG)) {
			if (TO_FILE)
				logToFile(TAG, message, tr);
			android.util.Log.d(TAG, message, tr);
		}
	}

	/**
	 * see {@link android.util.Log#d(String, String)}
	 * A common usage would be passing <code>this</code> as source and the class of the logging invoker as message.
	 * @param message
	 */
	public void d(Object src, String message) {
		if (isLoggable(android.util.Log.DEBUG)) {
			if (TO_FILE)
				logToFile(TAG, getSourceString(src) + message);
			android.util.Log.d(TAG, getSourceString(src) + message);
		}
	}

	/**
	 * see {@link android.util.Log#d(String, String, Throwable)}
	 * A common usage would be passing <code>this</code> as source and the class of the logging invoker as message.
	 * @param message
	 */
	public void d(Object src, String message, Throwable tr) {
		if (isLoggable(android.util.Log.DEBUG)) {
			if (TO_FILE)
				logToFile(TAG, getSourceString(src) + message, tr);
			android.util.Log.d(TAG, getSourceString(src) + message, tr);
		}
	}

	/* Information */
	/**
	 * see {@link android.util.Log#i(String, String)}
	 * @param message
	 */
	public void i(String message) {
		if (isLoggable(android.util.Log.INFO)) {
			if (TO_FILE)
				logToFile(TAG, message);
			android.util.Log.i(TAG, message);
		}
	}

	/**
	 * see {@link android.util.Log#i(String, String, Throwable)}
	 * @param message
	 * @param tr
	 */
	public void i(String message, Throwable tr) {
		if (isLoggable(android.util.Log.INFO)) {
			if (TO_FILE)
				logToFile(TAG, message, tr);
			android.util.Log.i(TAG, message, tr);
		}
	}

	/**
	 * see {@link android.util.Log#i(String, String)}
	 * A common usage would be passing <code>this</code> as source and the class of the logging invoker as message.
	 * @param message
	 */
	public void i(Object src, String message) {
		if (isLoggable(android.util.Log.INFO)) {
			if (TO_FILE)
				logToFile(TAG, getSourceString(src) + message);
			android.util.Log.i(TAG, getSourceString(src) + message);
		}
	}

	/**
	 * see {@link android.util.Log#i(String, String, Throwable)}
	 * A common usage would be passing <code>this</code> as source and the class of the logging invoker as message.
	 * @param message
	 * @param tr
	 */
	public void i(Object src, String message, Throwable tr) {
		if (isLoggable(android.util.Log.INFO)) {
			if (TO_FILE)
				logToFile(TAG, getSourceString(src) + message, tr);
			android.util.Log.i(TAG, getSourceString(src) + message, tr);
		}
	}

	/* Warning */
	/**
	 * see {@link android.util.Log#w(String, String)}
	 * @param message
	 */
	public void w(String message) {
		if (isLoggable(android.util.Log.WARN)) {
			if (TO_FILE)
				logToFile(TAG, message);
			android.util.Log.w(TAG, message);
		}
	}

	/**
	 * see {@link android.util.Log#w(String, String, Throwable)}
	 * @param message
	 * @param tr
	 */
	public void w(String message, Throwable tr) {
		if (isLoggable(android.util.Log.WARN)) {
			if (TO_FILE)
				logToFile(TAG, message, tr);
			android.util.Log.w(TAG, message, tr);
		}
	}

	/**
	 * see {@link android.util.Log#w(String, String)}
	 * A common usage would be passing <code>this</code> as source and the class of the logging invoker as message.
	 * @param message
	 */
	public void w(Object src, String message) {
		if (isLoggable(android.util.Log.WARN)) {
			if (TO_FILE)
				logToFile(TAG, getSourceString(src) + message);
			android.util.Log.w(TAG, getSourceString(src) + message);
		}
	}

	/**
	 * see {@link android.util.Log#w(String, String, Throwable)}
	 * A common usage would be passing <code>this</code> as source and the class of the logging invoker as message.
	 * @param message
	 * @param tr
	 */
	public void w(Object src, String message, Throwable tr) {
		if (isLoggable(android.util.Log.WARN)) {
			if (TO_FILE)
				logToFile(TAG, getSourceString(src) + message, tr);
			android.util.Log.w(TAG, getSourceString(src) + message, tr);
		}
	}

	/**
	 * see {@link android.util.Log#w(String, Throwable)}
	 * @param tr
	 */
	public void w(Throwable tr) {
		if (isLoggable(android.util.Log.WARN)) {
			if (TO_FILE)
				logToFile(TAG, tr);
			android.util.Log.w(TAG, tr);
		}
	}

	/**
	 * see {@link android.util.Log#w(String, Throwable)}.
	 * A common usage would be passing <code>this</code> as source and the class of the logging invoker as message.
	 * @param tr
	 */
	public void w(Object src, Throwable tr) {
		if (isLoggable(android.util.Log.WARN)) {
			// This overload has no message, so the line holds only the source prefix plus the
			// throwable.
			if (TO_FILE)
				logToFile(TAG, getSourceString(src), tr);
			android.util.Log.w(TAG, getSourceString(src), tr);
		}
	}

	/* Error */
	/**
	 * see {@link android.util.Log#e(String, String)}
	 * @param message
	 */
	public void e(String message) {
		if (isLoggable(android.util.Log.ERROR)) {
			if (TO_FILE)
				logToFile(TAG, message);
			android.util.Log.e(TAG, message);
		}
	}

	/**
	 * see {@link android.util.Log#e(String, String, Throwable)}
	 * @param message
	 * @param tr
	 */
	public void e(String message, Throwable tr) {
		if (isLoggable(android.util.Log.ERROR)) {
			if (TO_FILE)
				logToFile(TAG, message, tr);
			android.util.Log.e(TAG, message, tr);
		}
	}

	/**
	 * see {@link android.util.Log#e(String, String)}
	 * A common usage would be passing <code>this</code> as source and the class of the logging invoker as message.
	 * @param message
	 */
	public void e(Object src, String message) {
		if (isLoggable(android.util.Log.ERROR)) {
			if (TO_FILE)
				logToFile(TAG, getSourceString(src) + message);
			android.util.Log.e(TAG, getSourceString(src) + message);
		}
	}

	/**
	 * see {@link android.util.Log#e(String, String, Throwable)}
	 * A common usage would be passing <code>this</code> as source and the class of the logging invoker as message.
	 * @param message
	 * @param tr
	 */
	public void e(Object src, String message, Throwable tr) {
		if (isLoggable(android.util.Log.ERROR)) {
			if (TO_FILE)
				logToFile(TAG, getSourceString(src) + message, tr);
			android.util.Log.e(TAG, getSourceString(src) + message, tr);
		}
	}
	
	/**
	 * prints the current thread's stack trace in logs
	 */
	public void printStackTrace(){
		// The trace is logged at DEBUG as one comma-separated line of class:method pairs,
		// innermost frame first.
		if(isLoggable(android.util.Log.DEBUG)){
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			StringBuffer buffer = new StringBuffer();
			for(StackTraceElement element : stackTraceElements){
				buffer.append(element.getClassName()+":"+element.getMethodName()+", ");
			}
			if (TO_FILE)
				logToFile(TAG, buffer.toString());
			android.util.Log.d(TAG, buffer.toString());
		}
	}
	
	/**
	 * sends a log line containing a description of the platform/SO topology. You can use this to produce a device profile. Beware of sending this "report" to public media.
	 */
	public void printPlatformDescription() {
		// No level check is made here. i() below filters at INFO, but the file write at the end
		// happens at any level.
		StringBuffer sb = new StringBuffer();
		sb.append("\nAndroid - Platform checker");
		sb.append("\nSDK: " + Build.VERSION.SDK);
		sb.append("\nBoard: " + Build.BOARD);
		sb.append("\nBrand: " + Build.BRAND);
		sb.append("\nDevice: " + Build.DEVICE);
		sb.append("\nDisplay: " + Build.DISPLAY);
		sb.append("\nFingerprint: " + Build.FINGERPRINT);
		sb.append("\nHost: " + Build.HOST);
		sb.append("\nID: " + Build.ID);
		sb.append("\nModel: " + Build.MODEL);
		sb.append("\nProduct: " + Build.PRODUCT);
		sb.append("\nTags: " + Build.TAGS);
		sb.append("\nTime: " + Build.TIME);
		sb.append("\nType: " + Build.TYPE);
		sb.append("\nUser: " + Build.USER);

		if (TO_FILE)
			logToFile("", sb.toString());
		i(sb.toString());
	}
	
	private void logToFile(String tag, String message){
		writeLogToFile(tag + " - "+message);
	}
	
	private void logToFile(String tag, Throwable tr){
		// The file gets only getMessage(), never the stack trace. A throwable without a message
		// writes "null".
		writeLogToFile(tag + " - "+tr.getMessage());
	}
	
	private void logToFile(String tag, String message, Throwable tr){
		writeLogToFile(tag + " - " +message+ " - " +tr.getMessage());
	}
	
	/**
	 * Despite its name, the parameter holds the whole formatted line, not just the tag.
	 */
	private void writeLogToFile(String tag) {
		String date = dateTimeFormatter.format(new Date(System.currentTimeMillis()));
		// The last argument appends, so each call adds one line: timestamp, space, line, newline.
		// The bytes use the platform default charset.
		FileUtils.saveBinaryDataToFile(file_path, file_name, (date+" "+tag+"\n").getBytes(), true);
	}
}
