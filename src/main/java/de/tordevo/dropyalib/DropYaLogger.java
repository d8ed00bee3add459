package de.tordevo.dropyalib;

import android.util.Log;

/**
 * Verbose log of the location service.
 */
public class DropYaLogger {
	private static final String TAG = "DropYaService";

	public static void logV(String msg) {
		Log.v(TAG, msg);
	}
}
