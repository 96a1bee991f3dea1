package com.privotec.publishingsdk.core;

import android.util.Log;

/**
 * The SDK's log onto the platform log; level 0 is an error, 1 a warning, 2 information, and
 * higher levels debug output.
 */
public class Logger {
	private static final int[] PRIORITIES = { Log.ERROR, Log.WARN, Log.INFO };

	public void log(String tag, String message, int level) {
		// Levels outside 0 to 2 log at DEBUG; for example, both 5 and -1 do.
		Log.println(level >= 0 && level < PRIORITIES.length ? PRIORITIES[level] : Log.DEBUG, tag, message);
	}
}
