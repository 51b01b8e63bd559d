package com.fenbenor.pritatix.utils;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;

/**
 * The SDK's log. The level is a mask of ERROR (1), WARN (2), INFO (4), DEBUG (8) and VERBOSE (16), so 31
 * logs everything; nothing is logged before init.
 */
public class PritatixLog {

	public interface LogConfig {
		public byte getLogLevel();

		/**
		 * @return the packages whose classes must not log, or null
		 */
		public HashSet<String> getPackagesToMute();

		/**
		 * @return the classes that must not log, or null
		 */
		public HashSet<Class<?>> getClassesToMute();
	}

	private static final String TAG = "Pritatix";
	private static final byte ERROR = 1;
	private static final byte WARN = 2;
	private static final byte DEBUG = 8;
	private static final byte VERBOSE = 16;

	private static LogConfig config = null;

	public static void init(Context context, LogConfig logConfig) {
		config = logConfig;
	}

	/**
	 * @return true if the level is on and neither the class nor its package is muted
	 */
	public static boolean canLog(Class<?> cls, byte levelMask) {
		if (config == null || (config.getLogLevel() & levelMask) == 0)
			return false;
		if (cls == null)
			return true;
		HashSet<Class<?>> classes = config.getClassesToMute();
		HashSet<String> packages = config.getPackagesToMute();
		return (classes == null || !classes.contains(cls))
				&& (packages == null || cls.getPackage() == null || !packages.contains(cls.getPackage().getName()));
	}

	public static void v(String message) {
		v(message, null);
	}

	public static void v(String message, Throwable t) {
		if (canLog(null, VERBOSE))
			Log.v(TAG, message, t);
	}

	public static void d(String message) {
		if (canLog(null, DEBUG))
			Log.d(TAG, message);
	}

	public static void w(String message) {
		w(message, null);
	}

	public static void w(String message, Throwable t) {
		if (canLog(null, WARN))
			Log.w(TAG, message, t);
	}

	public static void e(String message) {
		e(message, null);
	}

	public static void e(String message, Throwable t) {
		if (canLog(null, ERROR))
			Log.e(TAG, message, t);
	}
}
