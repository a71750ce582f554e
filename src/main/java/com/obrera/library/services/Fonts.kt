/*
 * Creates each sans-serif typeface of the platform once and reuses it. get fills a map keyed by
 * Font while holding that map's lock, and the bold default is cached under the same lock. init
 * creates all of them ahead of time, and the public get ignores its context.
 */
package com.obrera.library.services

import android.content.Context
import android.graphics.Typeface

/**
 * The app's typefaces: the Roboto family of the platform (sans-serif), by weight.
 */
object Fonts {

    enum class Font(val family: String, val style: Int) {
        RobotoRegular("sans-serif", Typeface.NORMAL),
        RobotoMedium("sans-serif-medium", Typeface.NORMAL),
        RobotoLight("sans-serif-light", Typeface.NORMAL),
    }

    private val typefaces = mutableMapOf<Font, Typeface>()

    private var defaultBold: Typeface? = null

    fun init() {
        Font.values().forEach { get(it) }
        getDefaultBold()
    }

    @Suppress("UNUSED_PARAMETER")
    fun get(context: Context?, font: Font): Typeface = get(font)

    private fun get(font: Font): Typeface = synchronized(typefaces) {
        typefaces.getOrPut(font) { Typeface.create(font.family, font.style) }
    }

    fun getDefault(): Typeface = get(Font.RobotoRegular)

    fun getDefaultBold(): Typeface = synchronized(typefaces) {
        defaultBold ?: Typeface.create("sans-serif", Typeface.BOLD).also { defaultBold = it }
    }
}
