/*
 * Keeps the user's privacy agreement in shared preferences, plus an in-memory flag that marks
 * agreement given during this process so one caller can react to it once.
 */
package com.obrera.library.model.manager

import android.content.SharedPreferences

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PrivacyManager {

    @Inject
    protected lateinit var preferences: SharedPreferences

    var agreed: Boolean
        get() = preferences.getBoolean(KEY_AGREED, false)
        set(value) {
            preferences.edit().putBoolean(KEY_AGREED, value).apply()
            if (value) {
                agreedOnThisLaunch = true
            }
        }

    /**
     * Returns true once per agreement set in this process, then clears the flag; setting agreed to
     * false never clears it.
     */
    fun consumeAgreedOnThisLaunch(): Boolean {
        if (agreedOnThisLaunch) {
            agreedOnThisLaunch = false
            return true
        }
        return false
    }

    private var agreedOnThisLaunch = false

    companion object {
        private const val KEY_AGREED = "__PRIVACY_AGREED__"
    }


}
