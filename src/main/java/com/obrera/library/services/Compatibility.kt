/*
 * Builds a SwitchCompat for the given context with its checked state already set.
 */
package com.obrera.library.services

import android.content.Context
import androidx.appcompat.widget.SwitchCompat

object Compatibility {

    fun createSwitchCompat(context: Context, checked: Boolean): SwitchCompat {
        return SwitchCompat(context).apply { isChecked = checked }
    }
}
