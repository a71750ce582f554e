/*
 * Reports whether a view is drawn as focused, pressed or activated by scanning its current
 * drawable state set for any of the three.
 */
package com.obrera.library.widget;

import android.view.View;

public class HelperViewState {

	public static boolean getStateActive(View view){
		for(int state : view.getDrawableState()){
			if(state == android.R.attr.state_focused || state == android.R.attr.state_pressed || state == android.R.attr.state_activated){
				return true;
			}
		}
		return false;
	}
}
