/*
 * Writes debug messages only when the log level read from SettingManager is debug; error messages
 * go to the platform log at any level.
 */
package jp.lorsabex.fraud.sdk;

import android.util.Log;

public class LogUtil {

	private static final String TAG = "LogUtil";

	private static LogLevel logLevel;

	public static void d(String tag, String message) {

		// The level is read once and cached; an unknown level name falls back to debug.
		if (logLevel == null) {
			String levelString = SettingManager.sharedInstance().logLevel();
			try {
				logLevel = LogLevel.valueOf(levelString);
			} catch (Exception e) {
				Log.e(TAG, "d : " + e.toString());
				logLevel = LogLevel.debug;
			}
		}
		if (logLevel == LogLevel.debug) {
			Log.d(tag, message);
		}
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}

	public enum LogLevel {
		debug, release,
	}

}
