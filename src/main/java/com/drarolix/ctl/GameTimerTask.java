package com.drarolix.ctl;

import android.os.Looper;

import com.drarolix.ctl.util.AWTools;

import java.util.TimerTask;

/**
 * Runs repeatedly on a timer thread. Before start it drives the tilt check and starts the app
 * once; afterwards each run queues one native timer tick on the GL thread.
 */
final class GameTimerTask extends TimerTask {

	AWApplication app;
	NdkSurfaceView surfaceView;

	public GameTimerTask(AWApplication app, NdkSurfaceView surfaceView) {
		this.app = app;
		this.surfaceView = surfaceView;
	}

	@Override
	public final void run() {
		Thread.currentThread().setName("AWTimeTask Thread");
		if (app.stopped) {
			return;
		}

		if (app.appStarted == false) {
			// The app itself is started on the GL thread via queueEvent.
			if (!app.startPending || surfaceView == null)
				return;

			if (app.tiltCheckPending) {
				if (app.waitingForAccelerometer) {
					AWTools.log(7, "wait for accelerometer");
					// Waiting for the accelerometer.
					if (app.accelerometer != null && app.accelerometer.hasReading()) {
						// Got an accelerometer reading - check the y axis.
						float[] accArray = new float[3];
						app.accelerometer.getValues(accArray);
						AWTools.log(1, "Accelerometer x=" + accArray[0] + " y="
								+ accArray[1] + " z=" + accArray[2]);
						// A y reading at or below -7.0 shows dialog 6 and keeps tiltCheckPending
						// set, so the start stays blocked. Any other reading clears it and the app
						// starts on the next run.
						if (accArray[1] <= -7.0F) {
							new Thread(new Runnable() {
								public void run() {
									Looper.prepare();
									app.showDialog(6);
									Looper.loop();
									Looper.getMainLooper().quit();
								}
							}).start();
						} else {
							app.tiltCheckPending = false; // No need to check accelerometer
											// again.
						}
						// Stop listening to the accelerometer
						app.waitingForAccelerometer = false;
						if (app.accelerometer != null) {
							app.accelerometer.setEnabled(false);
							app.accelerometer = null;
						}
					} else {
						// Still waiting for an accelerometer update to happen.
						// However, if it's been too long, give up waiting.
						long now = AWTools.getTime();
						// Waiting continues until 100 getTime units have passed since
						// accelerometerWaitStart. After that the check is dropped and the app
						// starts.
						if ((now - app.accelerometerWaitStart) < 100L) {
							// Continue waiting on the next cycle.
							return;
						}
						//
						// It's been too long - cancel the wait.
						AWTools.log(9, "gave up waiting for accelerometer");
						app.waitingForAccelerometer = false;
						app.tiltCheckPending = false;
						if (app.accelerometer != null) {
							app.accelerometer.setEnabled(false);
							app.accelerometer = null;
						}
					}
				}
				// The app is started on a later run.
				return;
			}
			//
			// Starting app on this run.
			//
			surfaceView.postDelayed(new Runnable() {
				public void run() {
					surfaceView.queueEvent(new Runnable() {
						public void run() {
							int r = AWNDKLib.startApp();
							
							if (r < 0) {
								// Error occurred.
								boolean betalockerror = (r == -15);

								if (betalockerror) {
									AWTools.errorAlert("This application is beta and has now expired");
									
								} else {
									AWApplication.onError(r);
								}

							} else {
								app.appStarted = true;
							}
						}
					});
				}
			}, 100);
			// Cleared at once so later runs do not post a second start. appStarted is set only on
			// success, so until then runs return early.
			app.startPending = false; // We're now done with this.
			return;
		}

		try {
			if (surfaceView != null) {
				surfaceView.queueEvent(new Runnable() {
					public void run() {
						synchronized (surfaceView) {
							// stopped is checked again because it may have been set after this
							// tick was queued.
							if (!app.stopped) {
								surfaceView.flushTouchEvents();
								int requestStop = AWNDKLib.runTimer();
								if (requestStop == -11) {
									if (!app.stopped) {
										// stopped is set first so ticks already queued skip the
										// native call. onStop then runs on the GL thread after
										// this tick.
										app.stopped = true;
										// This'll act on the GL thread.
										surfaceView.queueEvent(new Runnable() {											
											public void run() {
												AWTools.log(1, "AWTimerTask.run AWNDKLiv.onStop");
												AWNDKLib.onStop();
											}
										});
										app.finish();
									}
								}
							}
						}
					}
				});
			}
		} catch (Exception e) {
			AWTools.log(10, "AWTimerTask.run caught exception: "
					+ e.toString());
			e.printStackTrace();
			if (app != null)
				app.finish();
			// Cancelling stops the timer from calling this task again after a failure.
			cancel();
		}

	}
}
