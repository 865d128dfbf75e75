/*
 * Runs during startup as a timer task: it reports an unsupported device, creates the audio device
 * if none exists, optionally arms the tilt check and shows dialog 5 on a thread with its own
 * message loop, then posts message 0 to the startup handler.
 */
package com.drarolix.ctl;

import android.os.Looper;
import android.view.View;

import com.drarolix.aurora.AuAndroidAudioDevice;
import com.drarolix.ctl.util.AWTools;

import java.util.TimerTask;

final class AudioInitTask extends TimerTask {

	AWApplication app;
	View container;

	public AudioInitTask(AWApplication app, View container) {
		this.app = app;
		this.container = container;
	}

	@Override
	public final void run() {
		if (!app.isDeviceSupported()) {
			AWTools.handleUnsupportedDevice();
		}

        if (app.audioDevice == null) {
            app.audioDevice = new AuAndroidAudioDevice();
        }
        
    	if (app.checkTilt) {
    	   	app.tiltCheckPending = true;
        	// With the tilt check pending and no accelerometer wait, the game timer task returns
        	// on each run without starting the app.
        	app.waitingForAccelerometer = false;
    		new Thread(new Runnable(){
        		@Override
        		public final void run() {
        		    Looper.prepare();
        			app.showDialog(5);
        			Looper.loop();
        		    Looper.getMainLooper().quit();
        		}
        	}).start();		
    	}
    	app.startupHandler.sendEmptyMessage(0);
	}
}
