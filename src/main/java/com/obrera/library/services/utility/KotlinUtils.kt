/*
 * Converts density-independent sizes to pixels through the display metrics, e.g. px(4) gives 8f at
 * density 2.
 */
package com.obrera.library.services.utility

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

object KotlinUtils {
    fun Resources.px(size: Int) = px(size.toFloat())
    fun Resources.px(size: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, displayMetrics)
    fun Context.px(size: Float) = resources.px(size)
}
