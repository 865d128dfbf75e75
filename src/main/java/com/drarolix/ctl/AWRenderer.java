/*
 * Forwards the GL thread's surface and frame callbacks to the engine. The first onSurfaceCreated
 * also marks a start as pending when the app has not started yet, and schedules the game loop on
 * the activity's gameTimer every TICK_MILLIS.
 */
package com.drarolix.ctl;

import android.opengl.GLSurfaceView;

import com.drarolix.ctl.util.AWTools;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Passes the GL surface's callbacks to the engine. The surface's arrival starts the game.
 */
final class AWRenderer implements GLSurfaceView.Renderer {

	private final NdkSurfaceView view;
	private boolean timerScheduled;

	public AWRenderer(NdkSurfaceView view) {
		this.view = view;
	}

	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
		AWNDKLib.onSurfaceCreated();
		// This is the activity registered in AWApplication.onCreate, and the cast requires it to
		// be AWApplication.
		AWApplication app = (AWApplication) AWTools.getActivity();
		if (!app.appStarted) {
			app.startPending = true;
		}
		// A surface created again reuses the running timer task.
		if (!timerScheduled) {
			timerScheduled = true;
			app.gameTimer.schedule(new GameTimerTask(app, view), 0, AWApplication.TICK_MILLIS);
		}
	}

	@Override
	public final void onSurfaceChanged(GL10 gl, int width, int height) {
		AWNDKLib.onSurfaceChanged(width, height);
	}

	@Override
	public final void onDrawFrame(GL10 gl) {
		AWNDKLib.onDrawFrame();
	}
}
