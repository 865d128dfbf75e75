/*
 * Robolectric tests that launch AWApplication with AWNDKLib shadowed by ShadowAWNDKLib. They check
 * startup, the tilt check, the engine's start and the input, using the engine calls that the
 * shadow records as strings. The startup and game timers run on real threads, so waitFor
 * alternates idling the main looper with real sleeps until a condition holds.
 */
package com.drarolix.ctl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AWApplicationTest {

	private AWApplication app;

	@Before
	public void resetEngine() {
		// The shadow's state is static, so each test starts with no calls, a start result of 0 and
		// no back key pending.
		ShadowAWNDKLib.reset();
	}

	/** Ends the game loop, whose timer would otherwise outlive the test. */
	@After
	public void stopGame() {
		app.stopped = true;
		app.gameTimer.cancel();
	}

	/** Idles the main looper, advancing its clock by stepMillis, until the condition holds. */
	private static void waitFor(long stepMillis, BooleanSupplier condition) throws InterruptedException {
		// Runs at most 500 rounds of 10 ms real sleep, about 5 s, before the assert fails; with a
		// stepMillis of 10 the looper clock also moves up to 5 s.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	private void launch(boolean openGlEs) throws InterruptedException {
		ConfigurationInfo info = new ConfigurationInfo();
		// 0x20000 passes the check in isDeviceSupported, and 0 fails it.
		info.reqGlEsVersion = openGlEs ? 0x20000 : 0;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setDeviceConfigurationInfo(info);
		app = Robolectric.buildActivity(AWApplication.class).setup().get();
		// Launch counts as done once startupTimer has been cleared and the accelerometer wait has
		// begun.
		waitFor(0, () -> app.startupTimer == null && app.waitingForAccelerometer);
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) throws Exception {
		// getDeclaredField sees only fields declared by the object's own class, not inherited
		// ones.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	/** The host's GL surface arrives; Robolectric has no EGL to call the renderer. */
	private void surfaceCreated() throws Exception {
		AWRenderer renderer = field(app.ndkView, "renderer");
		// AWRenderer reads neither argument, so null is passed.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
	}

	private static List<String> calls() {
		return new ArrayList<String>(ShadowAWNDKLib.calls);
	}

	private static AlertDialog alert(String message) {
		for (Dialog dialog : new ArrayList<Dialog>(ShadowDialog.getShownDialogs())) {
			// isShowing filters out dialogs that were shown earlier and later dismissed.
			// String.valueOf turns a null message into "null", which matches none of the texts
			// here.
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	private static void clickOk(AlertDialog dialog) throws InterruptedException {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(0, () -> !dialog.isShowing());
	}

	private void touch(int action, float... xy) {
		// xy holds x, y pairs, and pointer i gets id i: (30, 40, 50, 60) makes id 0 at 30,40 and
		// id 1 at 50,60.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; ++i) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Times, meta and button state, device, edge flags, source and flags are 0, and both
		// precisions are 1; only the action and the pointers matter.
		app.ndkView.onTouchEvent(MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void launchSwapsInGlViewAndOpensAudio() throws Exception {
		launch(true);
		assertNotNull(app.audioDevice);
		// A null parent means the background view was taken out when the GL view went in.
		assertNull(app.defaultView.getParent());
		assertTrue(app.ndkView.isAttachedToWindow());
		assertNull(alert("This device does not support OpenGL ES"));
		// A further startup message must leave the attached GL view in place.
		app.startupHandler.sendEmptyMessage(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.ndkView.isAttachedToWindow());
	}

	@Test
	public void unsupportedDeviceIsReportedAndStartGoesOn() throws Exception {
		launch(false);
		waitFor(0, () -> alert("This device does not support OpenGL ES") != null);
		assertTrue(app.ndkView.isAttachedToWindow());
	}

	@Test
	public void backgroundPicksAssetByScreenAndCentresIt() throws Exception {
		launch(true);
		// Screen width and height, then the picked asset's width and height; portrait, then landscape.
		int[][] cases = {{800, 1240, 800, 1280}, {600, 1024, 600, 1024}, {600, 984, 600, 1024}, {480, 800, 480, 854},
				{320, 480, 320, 480}, {240, 479, 240, 400}, {1024, 560, 1024, 600}, {600, 600, 1024, 600},
				{800, 480, 854, 480}, {480, 320, 480, 320}, {400, 319, 400, 240}};
		for (int[] c : cases) {
			RuntimeEnvironment.setQualifiers("w" + c[0] + "dp-h" + c[1] + "dp");
			DefaultBackgroundView view = new DefaultBackgroundView(app);
			Bitmap bitmap = field(view, "bitmap");
			String screen = c[0] + "x" + c[1];
			assertEquals(screen, c[2] + "x" + c[3], bitmap.getWidth() + "x" + bitmap.getHeight());
			assertEquals(screen, (c[0] - c[2]) / 2 + "," + (c[1] - c[3]) / 2, field(view, "offsetX") + "," + field(view, "offsetY"));
		}
	}

	@Test
	public void upsideDownHoldsStartUntilTurned() throws Exception {
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors()).addSensor(sensor);
		launch(true);
		surfaceCreated();
		// In this test, y = -9.8 counts as upside down and y = 9.8 as the right way up.
		shadowOf(sensors()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {0, -9.8f, 0}).build());
		String turn = "Please turn the device the right way up";
		waitFor(0, () -> alert(turn) != null);
		// Neither 200 ms of looper time nor 100 ms of real time may start the engine while the
		// device is upside down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Thread.sleep(100);
		assertFalse(calls().contains("startApp"));

		clickOk(alert(turn));
		// OK starts a new wait, and the right-way-up event is sent only after that wait has begun,
		// so the new listener receives it.
		waitFor(0, () -> app.waitingForAccelerometer);
		shadowOf(sensors()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {0, 9.8f, 0}).build());
		waitFor(0, () -> !app.tiltCheckPending);
		waitFor(10, () -> app.appStarted);
	}

	/** With no accelerometer the tilt check gives up after its wait, then the engine starts and ticks. */
	@Test
	public void gameStartsWhenTiltCheckGivesUp() throws Exception {
		launch(true);
		surfaceCreated();
		// Sleeping advances no looper time, and the tilt check times out on AWTools.getTime, that
		// is on Robolectric's SystemClock.uptimeMillis, so nothing has started yet.
		Thread.sleep(100);
		assertFalse(app.appStarted);
		// Steps of 10 ms move that clock forward until the wait runs out and a tick follows the
		// start.
		waitFor(10, () -> app.appStarted && calls().contains("runTimer"));
		assertEquals(Arrays.asList("onSurfaceCreated", "onSurfaceChanged 480 800", "startApp", "runTimer"), calls().subList(0, 4));
	}

	@Test
	public void expiredBetaIsReported() throws Exception {
		// A result of -15 from startApp is expected to give the expired-beta alert and no start,
		// and its OK finishes the activity.
		ShadowAWNDKLib.startResult = -15;
		launch(true);
		surfaceCreated();
		waitFor(10, () -> alert("This application is beta and has now expired") != null);
		assertFalse(app.appStarted);
		clickOk(alert("This application is beta and has now expired"));
		assertTrue(app.isFinishing());
	}

	@Test
	public void otherStartErrorGoesToOnError() throws Exception {
		// -3 is expected to show the onError text with the code appended.
		ShadowAWNDKLib.startResult = -3;
		launch(true);
		surfaceCreated();
		waitFor(10, () -> alert("The application could not start (error -3)") != null);
		assertFalse(app.appStarted);
	}

	@Test
	public void ticksFlushTouchesAndBackStopsTheGame() throws Exception {
		launch(true);
		surfaceCreated();
		waitFor(10, () -> app.appStarted);
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		waitFor(0, () -> { List<String> c = calls(); int i = c.indexOf("onTouchEvent 0 10 20 0"); return i >= 0 && i + 1 < c.size(); });
		List<String> calls = calls();
		// The touch is handed over by a tick, so the next call is that tick's runTimer.
		assertEquals("runTimer", calls.get(calls.indexOf("onTouchEvent 0 10 20 0") + 1));

		// Back reaches the engine as char 27, the shadow's next runTimer returns -11, and the app
		// then stops with onStop and finish.
		app.ndkView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(0, () -> app.isFinishing() && calls().contains("onStop"));
		assertTrue(app.stopped);
		Thread.sleep(100);
		calls = calls();
		// No further ticks follow the final runTimer, even after 100 ms.
		assertEquals(Arrays.asList("onKeyDown 27", "runTimer", "onStop"), calls.subList(calls.size() - 3, calls.size()));
	}

	@Test
	public void keysReachEngineAsChars() throws Exception {
		launch(true);
		int[] codes = {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_BACK};
		for (int code : codes) {
			boolean consumed = app.ndkView.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
			assertEquals(code != KeyEvent.KEYCODE_VOLUME_UP, consumed);
		}
		waitFor(0, () -> calls().contains("onKeyDown 27"));
		// VOLUME_UP never reaches the engine; DEL arrives as 8, A as lower-case 97 and back as 27.
		assertEquals(Arrays.asList("onKeyDown 65348", "onKeyDown 8", "onKeyDown 97", "onKeyDown 27"), calls());
		assertTrue(app.ndkView.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(app.ndkView.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
		assertFalse(app.ndkView.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
	}

	@Test
	public void touchesReachEngineInOrderWithMovesMerged() throws Exception {
		launch(true);
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		// Of the two moves, only the last position, 30,40, reaches the engine, as one MOVE (2).
		touch(MotionEvent.ACTION_MOVE, 20, 20);
		touch(MotionEvent.ACTION_MOVE, 30, 40);
		// Index 1 in the pointer-index bits makes the second pointer, id 1, the one going down,
		// and it is reported as DOWN (0) with id 1.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 30, 40, 50, 60);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 30, 40, 50, 60);
		touch(MotionEvent.ACTION_UP, 30, 40);
		waitFor(0, () -> calls().contains("onTouchEvent 1 30 40 0"));
		assertEquals(Arrays.asList("onTouchEvent 0 10 10 0", "onTouchEvent 2 30 40 0", "onTouchEvent 0 50 60 1",
				"onTouchEvent 1 50 60 1", "onTouchEvent 1 30 40 0"), calls());
	}
}
