/*
 * Offers two ways to show or hide the soft keyboard. For a view, it focuses the view before asking
 * the input method manager to show the keyboard, and hides it by the view's window token. For an
 * activity, it sets the window's soft input mode; when hiding, it also hides the keyboard from the
 * focused view or else from the decor view.
 */
package com.obrera.library.services

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

/**
 * Shows or hides the soft keyboard.
 */
object Keyboard {

    fun setVisible(view: View, visible: Boolean) {
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager? ?: return
        if (visible) {
            view.requestFocus()
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        } else {
            manager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    fun setVisible(activity: Activity?, visible: Boolean) {
        val window = activity?.window ?: return
        if (visible) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        } else {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
            (activity.currentFocus ?: window.decorView).let { setVisible(it, false) }
        }
    }
}
