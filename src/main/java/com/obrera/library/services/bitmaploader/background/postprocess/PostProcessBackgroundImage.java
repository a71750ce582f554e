/*
 * Post-processing step that turns a loaded bitmap into a background image of a set size, keeping
 * width and height in the inherited bundle so the step can be rebuilt from a Bundle.
 */
package com.obrera.library.services.bitmaploader.background.postprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.obrera.library.services.image.Image;

public class PostProcessBackgroundImage extends PostProcess {

	public PostProcessBackgroundImage(Bundle bundle) {
		super(bundle);
	}

	public PostProcessBackgroundImage(int width, int height) {
		super(new Bundle());
		bundle.putInt("width", width);
		bundle.putInt("height", height);
	}

	@Override
	public Bitmap process(Context context, Bitmap bitmap) {
		// A missing key reads as 0, so unless both sizes are positive the step returns null.
		if (bundle.getInt("width") > 0 && bundle.getInt("height") > 0) {
			return Image.INSTANCE.createBackgroundImage(context, bundle.getInt("width"), bundle.getInt("height"), bitmap);
		}
		return null;
	}
}
