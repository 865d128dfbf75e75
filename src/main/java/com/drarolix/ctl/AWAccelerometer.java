/*
 * Holds the newest x, y and z from the default accelerometer, which is listened to at game rate
 * between setEnabled(true) and setEnabled(false). The sensor callback writes under the same lock
 * that the readers copy under, so a reader never gets a triple mixed from two events.
 */
package com.drarolix.ctl;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Keeps the latest reading of the device's accelerometer while enabled.
 */
final class AWAccelerometer implements SensorEventListener {

	private final SensorManager sensorManager;
	private final float[] values = new float[3];
	/**
	 * Set by the first event and never cleared, not even by disabling.
	 */
	private boolean reading;

	public AWAccelerometer(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public final void setEnabled(boolean enabled) {
		if (enabled) {
			// Without an accelerometer, getDefaultSensor gives null, registration fails and
			// hasReading stays false.
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);
		} else {
			sensorManager.unregisterListener(this);
		}
	}

	public final synchronized boolean hasReading() {
		return reading;
	}

	/** Copies the latest x, y and z. */
	public final synchronized void getValues(float[] xyz) {
		// xyz needs room for three floats; before any event it receives zeros.
		System.arraycopy(values, 0, xyz, 0, 3);
	}

	@Override
	public final synchronized void onSensorChanged(SensorEvent event) {
		System.arraycopy(event.values, 0, values, 0, 3);
		reading = true;
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Only the readings matter.
	}
}
