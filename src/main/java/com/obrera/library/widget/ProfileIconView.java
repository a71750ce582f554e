/*
 * Draws a round avatar with a shadow ring. setImageBitmap scales the bitmap, computes the geometry
 * and invalidates. onDraw then composites three layers in order: a black circle as mask, the
 * bitmap kept only where the mask is (SRC_IN), then the gradient ring drawn behind existing pixels
 * (DST_OVER). Software layering is set up front so the blend modes act on this view's own pixels.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.obrera.library.R;

public class ProfileIconView extends View {

	/**
	 * The colour is white, but the gradient shader set in setImageBitmap replaces it when drawing.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintImage = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Paint paintMask = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap bitmap = null;
	/**
	 * These are in pixels and stay zero until setImageBitmap runs; onDraw draws nothing while
	 * bitmap is null.
	 */
	private float radius = 0;
	private float radiusShadow = 0;
	private float center = 0;
	private final Rect boundsImage = new Rect();
	private final RectF boundsImageCanvas = new RectF();

	public ProfileIconView(Context context) {
		super(context);
		initialize();
	}

	public ProfileIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public ProfileIconView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	private void initialize() {
		setLayerType(LAYER_TYPE_SOFTWARE, null);

		paint.setColor(Color.WHITE);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

		paintMask.setColor(Color.BLACK);

		paintImage.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	}

	public void setImageBitmap(int resourceId, float iconSize, float iconImageSize){
		setImageBitmap(BitmapFactory.decodeResource(getResources(), resourceId), iconSize, iconImageSize);
	}

	public void setImageBitmap(Bitmap bitmap, float iconSize, float iconImageSize){
		// Scaled to an iconImageSize square truncated to int, so a non-square source is stretched.
		this.bitmap = bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, (int)iconImageSize, (int)iconImageSize, true);

		// Padding centres the image inside the icon: an iconSize of 96 with an image of 80 gives 8
		// on each side and canvas bounds from 8 to 88.
		float boundsImageCanvasPaddingX = (iconSize - iconImageSize) / 2;
		float boundsImageCanvasPaddingY = (iconSize - iconImageSize) / 2;

		radius = iconImageSize / 2;
		radiusShadow =  radius + getResources().getDimensionPixelSize(R.dimen.profile_icon_shadow);
		center = iconSize / 2;

		// On a null bitmap only the radii and centre update, and the shader and bounds keep their
		// old values.
		if(bitmap != null){
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			// The gradient is centred on the icon and spans radiusShadow, with colour stops at 0.6
			// and 0.98 of that radius.
			paint.setShader(new RadialGradient(center, center, radiusShadow, new int[] {0xff535454, 0x000000000}, new float[] {0.6f, 0.98f}, Shader.TileMode.MIRROR));
			boundsImage.set(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
			boundsImageCanvas.set(boundsImageCanvasPaddingX, boundsImageCanvasPaddingY, iconImageSize + boundsImageCanvasPaddingX, iconImageSize + boundsImageCanvasPaddingY);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(bitmap != null){
			canvas.drawCircle(center, center, radius, paintMask);
			canvas.drawBitmap(bitmap, boundsImage, boundsImageCanvas, paintImage);
			canvas.drawCircle(center, center, radiusShadow, paint);
		}
	}
}
