package com.drarolix.ctl;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.drarolix.ctl.util.AWTools;

/**
 * Swaps the placeholder view for the GL view, then stops the startup timer.
 */
final class StartupHandler extends Handler {

	AWApplication app;
	View container;

	public StartupHandler(AWApplication app, View container) {
		this.app = app;
		this.container = container;
	}

	@Override
	public final void handleMessage(Message msg) {
		AWTools.log(7, "AWStartupHandler Thread name" + Thread.currentThread().getName() + " id = "
				+ Thread.currentThread().getId());

		// An existing GL view is reused, so a repeated message does not create a second surface.
		if (app.ndkView == null) {
			app.ndkView = new NdkSurfaceView(app.getApplication());
		}

		LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		// The GL view is added before the placeholder is removed, so the container is never empty
		// in between. A repeated message finds it in place already.
		app.ndkView.setLayoutParams(fill);
		if (app.ndkView.getParent() == null)
			((ViewGroup)container).addView(app.ndkView);
		((ViewGroup)container).removeView(app.defaultView);
		app.ndkView.requestFocus();

		// Nulling the timer after cancelling stops a later message from cancelling it again.
		if (app.startupTimer != null) {
			app.startupTimer.cancel();
			app.startupTimer = null;
		}

		app.hideDialog(5);

		AWTools.log(7, "added AWNDKView");
	}
}
