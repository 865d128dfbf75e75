package com.drarolix.ctl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.drarolix.ctl.util.AWTools;
import com.input.touch.events.TouchEventSource;

import java.util.Vector;

/**
 * GL surface that passes key and touch input to the native library on the GL thread.
 */
public final class NdkSurfaceView extends GLSurfaceView {
	
	private AWRenderer renderer;
	private Vector touchEvents;

	// Shared by all instances; replaced whenever a view is created.
	private static TouchEventSource touchSource;
		
	/**
	 * Touch event record.
	 */
	final class TouchEvent {
		int action;
		int x;
		int y;
		int pointerId;
	}

	/**
	 * Receives touch events and queues them for the GL thread.
	 */
	public final class TouchEventListener implements TouchEventSource.Listener {
		
		/** New event has arrived. */
		@Override
		public final void onTouch(int action, int x, int y, int pointerId) {
			// The queue is locked on every access, because flushTouchEvents runs on the GL thread.
			synchronized(touchEvents) {
				// Check last element of the event queue. If it's also a TouchEvent,
				// and it's a move.
				if (!touchEvents.isEmpty()) {
					Object o = touchEvents.lastElement();
					// Consecutive moves of the same pointer collapse into one entry holding the
					// latest position. For example, move(10,10) then move(12,15) for pointer 0
					// leave one move at (12,15). A move from another pointer starts a new entry.
					if ((o instanceof TouchEvent) && 
					    action == MotionEvent.ACTION_MOVE &&
					    ((TouchEvent)o).action == MotionEvent.ACTION_MOVE &&
					    ((TouchEvent)o).pointerId == pointerId) {
						// Update the element's existing x, y, but don't push in a new one.
						((TouchEvent)o).x = x;
						((TouchEvent)o).y = y;
						return;
					}
				} 
				
				TouchEvent touchEvent = new TouchEvent();
				touchEvent.action = action;
				touchEvent.x = x;
				touchEvent.y = y;
				touchEvent.pointerId = pointerId;
				touchEvents.add(touchEvent);
				
				// Only an up event flushes from here. Other events wait for the next flush from
				// the timer task.
				if (action == MotionEvent.ACTION_UP) {
					// Queue up a runnable to handle the events on the render thread.
					queueEvent(new Runnable() {
						public void run() {
							flushTouchEvents();
						}
					});
				}
			}
		}		
	}
	
	// Passes the queued touch events to the native library and clears the queue.
	public final void flushTouchEvents() {
		synchronized(touchEvents) {
			int n = touchEvents.size();
			Object obj;
			// Events reach the native library in arrival order.
			for (int i = 0; i < n; ++i) {
		    	obj = touchEvents.elementAt(i);
		    	if (obj instanceof TouchEvent) {
		    		AWNDKLib.onTouchEvent(
		    				((TouchEvent)obj).action,
		    				((TouchEvent)obj).x,
		    				((TouchEvent)obj).y,
		    				((TouchEvent)obj).pointerId);
		    	}
		    }
		    touchEvents.clear();
		}
	}
	
	public NdkSurfaceView(Context context) {
		super(context);
		touchEvents = new Vector();
		// RGB 5/6/5 with no alpha, an 8-bit depth buffer and no stencil.
		this.setEGLConfigChooser(5, 6, 5, 0, 8, 0);
		renderer = new AWRenderer(this);
		this.setRenderer(renderer);
		// GLSurfaceView accepts setRenderMode only after setRenderer, so this order is required.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			// Do not call the renderer onDrawFrame(gl) continually. Only
			// draw on requestRender().
			this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
	    this.setFocusable(true);
	    this.setFocusableInTouchMode(true);
	    // The source is static, so each new view replaces it and only the latest view's listener
	    // receives touches.
	    touchSource = TouchEventSource.create(new TouchEventListener());
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent msg) {
		char ch;
		boolean result;
		
		// Process the DPAD_CENTER key as a normal keydown char.
		switch (keyCode) {
		// These system keys get default handling. Every other key goes to the native library and
		// is reported as handled.
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_CAMERA:
			result = super.onKeyDown(keyCode, msg);
			break;
		default:
			// The key's Unicode character is the default, and the switch below replaces it for
			// keys that have none.
			ch = (char)msg.getUnicodeChar();
			
	        AWTools.log(7, "onKeyDown keycode =" + keyCode + "msg.keycode" + msg.getKeyCode());
	        switch(keyCode) {
	        case KeyEvent.KEYCODE_MENU:
				ch = 0x105;
	        	break;
			case KeyEvent.KEYCODE_DPAD_UP:
				// DPAD (UP)
				ch = 65346;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// DPAD (DOWN)
				ch = 65347;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// DPAD (LEFT)
				ch = 65348;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// DPAD (RIGHT)
				ch = 65349;
				break;
	        case KeyEvent.KEYCODE_DEL:
	        	// Delete, centre and back are sent as the ASCII codes for backspace, carriage
	        	// return and escape.
	        	ch = 8;
	        	break;
	        
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// DPAD (CENTER)
				ch = 13;
				break;
				
			case KeyEvent.KEYCODE_BACK:
				ch = 27;
				break;
	        }
	        
			queueEvent(new KeyTask(this, ch));
			result = true;
			break;
		}

		return result;
	}
 
	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent msg) {
		boolean result = false;
		
		AWTools.log(7, "onKeyUp keycode =" + keyCode + "msg.keycode" + msg.getKeyCode());
		switch (keyCode) {
		// Back and menu releases are consumed so they never reach default handling; their presses
		// were already sent natively.
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
			result = true;
			break;
		}
		
		return (result == true) ? result : super.onKeyUp(keyCode, msg);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent msg) {
		// Always returning true keeps the rest of each gesture coming to this view.
		touchSource.handleTouchEvent(msg);
		return true;
	}

}
