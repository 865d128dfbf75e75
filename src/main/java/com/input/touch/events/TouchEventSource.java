/*
 * Splits each MotionEvent into listener calls of plain DOWN, UP or MOVE. Pointer down and up
 * events report only the pointer that changed, MOVE reports every pointer, and other actions such
 * as CANCEL are dropped.
 */
package com.input.touch.events;

import android.view.MotionEvent;

/**
 * Turns each MotionEvent into one call of its listener for each pointer that it concerns.
 */
public final class TouchEventSource {

	public interface Listener {
		void onTouch(int action, int x, int y, int pointerId);
	}

	private final Listener listener;

	private TouchEventSource(Listener listener) {
		this.listener = listener;
	}

	public static TouchEventSource create(Listener listener) {
		return new TouchEventSource(listener);
	}

	public final void handleTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// getActionIndex names the pointer that changed: a second finger at index 1 with id 1
			// gives ACTION_DOWN with its own x, y and id 1.
			report(MotionEvent.ACTION_DOWN, event, event.getActionIndex());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			report(MotionEvent.ACTION_UP, event, event.getActionIndex());
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getPointerCount(); ++i) {
				report(MotionEvent.ACTION_MOVE, event, i);
			}
			break;
		}
	}

	private void report(int action, MotionEvent event, int index) {
		// The casts truncate, so 10.7 becomes 10.
		listener.onTouch(action, (int) event.getX(index), (int) event.getY(index), event.getPointerId(index));
	}
}
