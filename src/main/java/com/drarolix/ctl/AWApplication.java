/*
 * Launch activity that shows DefaultBackgroundView at once, then hands further startup to
 * AudioInitTask on a startup timer and to StartupHandler, both given that view's container. Its
 * package-visible fields are the state that those tasks, the renderer and the game timer share
 * across threads; the volatile ones are written on one thread and polled on another. Dialogs 5 and
 * 6 form the tilt check: showing 5, or confirming 6, starts a wait for the accelerometer.
 */
package com.drarolix.ctl;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.drarolix.aurora.AuAndroidAudioDevice;
import com.drarolix.ctl.util.AWTools;

import java.util.Timer;

/**
 * The activity the host launches: shows a placeholder, starts the audio and the GL view on a
 * startup timer, and keeps the state that the timer tasks share.
 */
public class AWApplication extends Activity {

	// AudioInitTask runs again only when startupHandler has not taken its message by then.
	static final long STARTUP_MILLIS = 10000;
	/**
	 * Period of the GameTimerTask that AWRenderer schedules on gameTimer.
	 */
	static final long TICK_MILLIS = 20;

	AuAndroidAudioDevice audioDevice;
	// The shipped app checks the device's orientation before the game starts.
	boolean checkTilt = true;
	volatile boolean tiltCheckPending;
	volatile boolean waitingForAccelerometer;
	volatile AWAccelerometer accelerometer;
	/**
	 * Uptime in milliseconds from AWTools.getTime, taken when the current wait began.
	 */
	volatile long accelerometerWaitStart;
	StartupHandler startupHandler;
	Timer startupTimer;
	final Timer gameTimer = new Timer("AWGameTimer");
	volatile boolean stopped;
	volatile boolean appStarted;
	volatile boolean startPending;
	NdkSurfaceView ndkView;
	DefaultBackgroundView defaultView;
	/**
	 * Every access locks the map, so hideDialog can be called from timer threads as well as from
	 * the UI thread.
	 */
	private final SparseArray<Dialog> dialogs = new SparseArray<Dialog>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Comes first, since every AWTools helper except log and getTime reads this activity.
		AWTools.setActivity(this);
		LinearLayout container = new LinearLayout(this);
		defaultView = new DefaultBackgroundView(this);
		container.addView(defaultView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(container);
		startupHandler = new StartupHandler(this, container);
		startupTimer = new Timer("AWStartupTimer");
		startupTimer.schedule(new AudioInitTask(this, container), 0, STARTUP_MILLIS);
	}

	/** The GL view needs OpenGL ES. */
	boolean isDeviceSupported() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// reqGlEsVersion holds the major version in its high 16 bits, so any 1.x or later passes
		// and 0 fails.
		return manager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x10000;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == 5) {
			dialog = new AlertDialog.Builder(this).setMessage("Checking the orientation of the device...")
					.setCancelable(false).create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				public void onShow(DialogInterface d) {
					// The wait begins only once the message is on screen.
					startAccelerometerWait();
				}
			});
		} else if (id == 6) {
			dialog = new AlertDialog.Builder(this).setMessage("Please turn the device the right way up")
					.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							startAccelerometerWait();
						}
					}).create();
		} else {
			return super.onCreateDialog(id);
		}
		synchronized (dialogs) {
			// Kept so that hideDialog can find it; creating the same id again replaces the entry.
			dialogs.put(id, dialog);
		}
		return dialog;
	}

	/** GameTimerTask waits for the accelerometer's first reading from now on. */
	private void startAccelerometerWait() {
		accelerometer = new AWAccelerometer(this);
		accelerometer.setEnabled(true);
		accelerometerWaitStart = AWTools.getTime();
		// Set last, after the new accelerometer and the start time, so a timer thread that reads
		// it as true also sees those two volatile writes.
		waitingForAccelerometer = true;
	}

	/** Dismisses the dialog if it shows. */
	void hideDialog(int id) {
		Dialog dialog;
		synchronized (dialogs) {
			dialog = dialogs.get(id);
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/** Reports a failed start of the engine. */
	static void onError(int code) {
		// code is startApp's result, so -3 shows as "(error -3)".
		AWTools.errorAlert("The application could not start (error " + code + ")");
	}
}
