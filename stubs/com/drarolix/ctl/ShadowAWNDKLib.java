/*
 * Robolectric shadow of AWNDKLib whose methods record each call instead of running an engine.
 */
package com.drarolix.ctl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native game engine behind AWNDKLib, which is not rebuilt: a Robolectric shadow
 * that skips loading the library, keeps and prints each call it receives, and plays a plain game.
 * startApp returns 0 unless a test sets startResult; runTimer returns -11 (stop) on the first tick
 * after key 27 (back), else 0.
 */
@Implements(AWNDKLib.class)
public class ShadowAWNDKLib {

	/** Each call received, in order, as its name and arguments. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static volatile int startResult;
	private static volatile boolean backReceived;

	/**
	 * Empty, so the static block's System.loadLibrary("ctl") never runs in tests, unlike the real
	 * class, which loads the library on initialization.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	private static void record(String call) {
		calls.add(call);
		System.out.println("engine: " + call);
	}

	@Implementation
	protected static int startApp() {
		record("startApp");
		return startResult;
	}

	@Implementation
	protected static int runTimer() {
		record("runTimer");
		if (backReceived) {
			backReceived = false;
			return -11;
		}
		return 0;
	}

	@Implementation
	protected static void onStop() {
		record("onStop");
	}

	@Implementation
	protected static void onTouchEvent(int action, int x, int y, int pointerId) {
		record("onTouchEvent " + action + " " + x + " " + y + " " + pointerId);
	}

	@Implementation
	protected static void onKeyDown(char ch) {
		record("onKeyDown " + (int) ch);
		backReceived |= ch == 27;
	}

	@Implementation
	protected static void onSurfaceCreated() {
		record("onSurfaceCreated");
	}

	@Implementation
	protected static void onSurfaceChanged(int width, int height) {
		record("onSurfaceChanged " + width + " " + height);
	}

	@Implementation
	protected static void onDrawFrame() {
		record("onDrawFrame");
	}

	/** Called by each test before it starts. */
	public static void reset() {
		calls.clear();
		startResult = 0;
		backReceived = false;
	}
}
