/*
 * Declares the native engine's entry points. The static block loads libctl when the class
 * initializes; if that load throws, the class cannot be used.
 */
package com.drarolix.ctl;

/**
 * The bridge to the native game engine.
 */
public final class AWNDKLib {

	static {
		System.loadLibrary("ctl");
	}

	public static native int startApp();

	/** One tick of the engine; -11 asks the app to stop. */
	public static native int runTimer();

	public static native void onStop();

	public static native void onTouchEvent(int action, int x, int y, int pointerId);

	public static native void onKeyDown(char ch);

	public static native void onSurfaceCreated();

	public static native void onSurfaceChanged(int width, int height);

	public static native void onDrawFrame();
}
