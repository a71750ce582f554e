package com.obrera.library.services.bitmaploader.target;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;

/**
 * Hands the loaded bitmap on as a repeating shader, with the bitmap's size.
 */
public abstract class BitmapTargetShader extends BitmapTarget {

	@Override
	protected void onLoadSuccess(Bitmap bitmap) {
		// REPEAT on both axes tiles the bitmap beyond its edges; the size lets the receiver place
		// or scale it.
		onLoadedBitmapShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT), bitmap.getWidth(), bitmap.getHeight());
	}

	protected abstract void onLoadedBitmapShader(BitmapShader shader, int width, int height);
}
