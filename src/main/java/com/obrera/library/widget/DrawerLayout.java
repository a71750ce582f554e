/*
 * Extends the AndroidX drawer layout and applies shared elevation, shadow and scrim styling in
 * every constructor. It adds a close helper for the start drawer and stops handling the back key.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;

import com.obrera.library.R;

public class DrawerLayout extends androidx.drawerlayout.widget.DrawerLayout {

	public DrawerLayout(Context context) {
		super(context);
		initialize();
	}

	public DrawerLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public DrawerLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	private void initialize(){
		setDrawerElevation(getResources().getDimensionPixelOffset(R.dimen.elevation));
		setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		setScrimColor(ContextCompat.getColor(getContext(), R.color.drawer_scrim));
	}

	/**
	 * Returns true only when the start drawer was open. closeDrawers then closes every open
	 * drawer, not just the start one.
	 */
	public boolean closeDrawer(){
		if(isDrawerOpen(GravityCompat.START)){
			closeDrawers();
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back key events are reported as unhandled here instead of reaching the base class, which
		// would otherwise close an open drawer itself.
		if(keyCode == KeyEvent.KEYCODE_BACK) return false;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) return false;
		return super.onKeyDown(keyCode, event);
	}
}
