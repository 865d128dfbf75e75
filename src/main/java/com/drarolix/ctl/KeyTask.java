/*
 * Calls the engine's onKeyDown with one char while holding the NdkSurfaceView's monitor, so the
 * call never overlaps other code that locks that view.
 */
package com.drarolix.ctl;

/**
 * Hands one key's char to the engine; queued on the GL thread.
 */
final class KeyTask implements Runnable {

	private final NdkSurfaceView view;
	private final char ch;

	public KeyTask(NdkSurfaceView view, char ch) {
		this.view = view;
		this.ch = ch;
	}

	@Override
	public final void run() {
		synchronized (view) {
			AWNDKLib.onKeyDown(ch);
		}
	}
}
