package com.obrera.library.services

import android.util.Patterns
import android.widget.EditText

/**
 * Checks of form input; an empty e-mail passes email(), required() is the check for emptiness.
 */
object Validator {

    /**
     * Whitespace-only text counts as empty.
     */
    fun required(value: String?): Boolean = !value.isNullOrBlank()

    fun required(input: EditText): Boolean = required(input.text?.toString())

    fun email(input: EditText): Boolean {
        // Spaces around the address are trimmed; null text counts as empty and passes.
        val value = input.text?.toString()?.trim() ?: ""
        return value.isEmpty() || Patterns.EMAIL_ADDRESS.matcher(value).matches()
    }

    /**
     * Compared untrimmed, so extra spaces make the texts differ.
     */
    fun notEquals(input: EditText, value: String?): Boolean = input.text?.toString() != value
}
