package com.obrera.library.services.bitmaploader.background.postprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * A step applied to a loaded bitmap in the background service. It travels there as its class
 * name and bundle, so each subclass needs a public constructor taking the Bundle.
 */
public abstract class PostProcess {

	protected final Bundle bundle;

	public PostProcess(Bundle bundle) {
		// A null bundle becomes an empty one, so getData never returns null.
		this.bundle = bundle == null ? new Bundle() : bundle;
	}

	public Bundle getData() {
		return bundle;
	}

	/**
	 * Returns the processed bitmap (the input or a new one), or null when nothing came out.
	 */
	public abstract Bitmap process(Context context, Bitmap bitmap);
}
