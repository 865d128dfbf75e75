/*
 * Static holder for the one current activity, plus logging under the tag ctl, asset access, an
 * uptime clock and a fatal error dialog. setActivity must run first, as AWApplication.onCreate
 * does it, because openAsset and errorAlert dereference the activity and fail on null.
 */
package com.drarolix.ctl.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers shared by the activity, its timer threads and the GL thread.
 */
public final class AWTools {

	private static final String TAG = "ctl";
	private static Activity activity;

	public static Activity getActivity() {
		return activity;
	}

	public static void setActivity(Activity activity) {
		AWTools.activity = activity;
	}

	/** Levels 10 and 9 are errors and warnings, 7 debug detail, the rest information. */
	public static void log(int level, String message) {
		// Example: 12 and 10 map to ERROR, 9 to WARN, 8 to INFO, 7 to DEBUG, and anything below 7
		// to INFO.
		int priority = level >= 10 ? Log.ERROR : level == 9 ? Log.WARN : level == 7 ? Log.DEBUG : Log.INFO;
		Log.println(priority, TAG, message);
	}

	/** Opens a bundled asset, or returns null when it can't be opened. */
	public static InputStream openAsset(String name) {
		try {
			return activity.getAssets().open(name);
		} catch (IOException e) {
			log(9, "Cannot open asset " + name);
			// Callers must expect null, because the failure is only logged as a warning.
			return null;
		}
	}

	/** Milliseconds of uptime. */
	public static long getTime() {
		return SystemClock.uptimeMillis();
	}

	/**
	 * Shows the message on the UI thread, since callers are on the GL or timer thread. Its OK
	 * finishes the activity.
	 */
	public static void errorAlert(final String message) {
		// Read once, so the dialog and its OK act on the activity that was current at the call,
		// even if setActivity changes it later.
		final Activity current = activity;
		log(10, message);
		current.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(current).setMessage(message).setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								current.finish();
							}
						}).show();
			}
		});
	}

	public static void handleUnsupportedDevice() {
		errorAlert("This device does not support OpenGL ES");
	}
}
