/*
 * Fills the screen with a placeholder image until the GL view replaces it. The constructor either
 * takes the "defback" drawable resource, which is stretched over the whole view, or loads a
 * bundled PNG picked by orientation and screen height and drawn centred; onDraw only paints
 * whichever one was set.
 */
package com.drarolix.ctl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import com.drarolix.ctl.util.AWTools;

import java.io.IOException;
import java.io.InputStream;

public final class DefaultBackgroundView extends View {

	private Bitmap bitmap;
	private Drawable background;
	private int offsetX;
	private int offsetY;

	public DefaultBackgroundView(Context context) {
		super(context);

		//
		// Prefer the "defback" drawable resource; otherwise fall back to a
		// bundled image chosen by screen size.
		//
		String packageName = AWTools.getActivity().getPackageName();
		int drawableId = AWTools.getActivity().getResources().getIdentifier("defback", "drawable",
				packageName);

		if (drawableId != 0) {
			AWTools.log(9, "new default view system!!!!!!");

			background = AWTools.getActivity().getResources().getDrawable(drawableId);
			background.setBounds(0, 0, this.getWidth(), this.getHeight());
		} else {
			// Pick a bundled default image matching the screen size and centre it.
			
			DisplayMetrics metrics = new DisplayMetrics();
			AWTools.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;

			String assetName;

			// Portrait is width < height; each branch takes the first image whose height threshold
			// the screen meets, e.g. a 720x1280 screen gets default800x1280.png.
			if (width < height) {
				if (height >= 1240)
					assetName = "default800x1280.png";
				else if (height >= 984)
					assetName = "default600x1024.png";
				else if (height >= 800)
					assetName = "default480x854.png";
				else if (height >= 480)
					assetName = "default320x480.png";
				else
					assetName = "default240x400.png";
			} else {
				// In landscape the height is the short side, so an 800x480 screen misses 560 and
				// gets default854x480.png.
				if (height >= 560)
					assetName = "default1024x600.png";
				else if (height >= 480)
					assetName = "default854x480.png";
				else if (height >= 320)
					assetName = "default480x320.png";
				else
					assetName = "default400x240.png";
			}

			AWTools.log(1, "Selected default png " + assetName);
			InputStream is = AWTools.openAsset(assetName);
			// If the asset does not open, both image fields stay null and onDraw paints nothing.
			if (is != null) {
				bitmap = BitmapFactory.decodeStream(is);
				try {
					is.close();
				} catch (IOException e) {
				}
				// Offsets centre the bitmap and turn negative when it is larger than the screen,
				// e.g. a 1024-wide image on a 1000-wide screen gives offsetX -12.
				offsetX = (width - bitmap.getWidth()) / 2;
				offsetY = (height - bitmap.getHeight()) / 2;
			} 
		}
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		if (background != null) {
			// The view has no size yet in the constructor, so size the drawable here.
			background.setBounds(0, 0, this.getWidth(), this.getHeight());
			background.draw(canvas);
		} else if (bitmap != null)
			canvas.drawBitmap(bitmap, offsetX, offsetY, null);
	}
}
