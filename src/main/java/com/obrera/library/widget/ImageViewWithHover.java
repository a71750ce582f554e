/*
 * Image view that darkens while touched. Touch-down applies a translucent black filter; the filter
 * is cleared by lifting, cancelling, or moving outside the bounds recorded at touch-down.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ImageViewWithHover extends ImageView {

	/**
	 * Visible bounds in local coordinates, captured on touch-down so later move positions can be
	 * tested against them.
	 */
	private final Rect rect = new Rect();

	public ImageViewWithHover(Context context){
		super(context);
	}

	public ImageViewWithHover(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public ImageViewWithHover(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		boolean isValidMotion = false;
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			isValidMotion = true;
			getLocalVisibleRect(rect);
			setColorFilter(Color.argb(50, 0, 0, 0));
		}else if(event.getAction() == MotionEvent.ACTION_MOVE){
			isValidMotion = true;
			if(!rect.contains((int)event.getX(), (int)event.getY())) clearColorFilter();
		}else if(event.getAction() == MotionEvent.ACTION_UP){
			isValidMotion = true;
			clearColorFilter();
		}else if(event.getAction() == MotionEvent.ACTION_CANCEL){
			clearColorFilter();
		}
		// Down, move and up report handled even when the base class does not, so the view keeps
		// receiving the gesture. Cancel falls back to the base result.
		return super.onTouchEvent(event) || isValidMotion;
	}
}
