package com.obrera.library.services.image

import android.content.Context
import android.graphics.Bitmap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Box blur on the CPU: each repeat runs one horizontal and one vertical pass of the given radius.
 */
object ImageBlur {

    /**
     * Returns a new ARGB_8888 bitmap, scaled to width x height when both are given; the input is
     * left untouched. Null when memory runs out.
     */
    @Suppress("UNUSED_PARAMETER")
    fun blur(context: Context, radius: Float, repeat: Int, bitmap: Bitmap, width: Int?, height: Int?): Bitmap? {
        return try {
            // Both sizes must be given and positive to scale; otherwise the caller's bitmap is
            // read directly.
            val scaled = if (width != null && height != null && width > 0 && height > 0)
                Bitmap.createScaledBitmap(bitmap, width, height, true)
            else
                bitmap
            // Only a scaled bitmap that is already mutable ARGB_8888 is blurred in place. Anything
            // else, including the caller's bitmap, is copied so the input is never written, and
            // the intermediate scaled bitmap is recycled once copied.
            val output = if (scaled != bitmap && scaled.isMutable && scaled.config == Bitmap.Config.ARGB_8888) scaled
                else scaled.copy(Bitmap.Config.ARGB_8888, true).also { if (scaled != bitmap) scaled.recycle() }

            val w = output.width
            val h = output.height
            // Radii below 1.5 still give 1, so each pass averages at least 3 pixels; a radius of
            // 2.6 rounds to 3, a 7-pixel window.
            val r = max(1, radius.roundToInt())
            // Two full-size buffers: a 1920x1440 image needs 2,764,800 ints, about 11 MB, in each
            // array.
            val pixels = IntArray(w * h)
            val temp = IntArray(w * h)
            output.getPixels(pixels, 0, w, 0, 0, w, h)

            // A repeat of 0 or less still blurs once.
            for (i in 0 until max(1, repeat)) {
                // Horizontal into temp, then vertical from temp back into pixels, so each round
                // ends with its result in pixels. The vertical call swaps count and lines and
                // walks by w.
                pass(pixels, temp, w, h, r, 1, w)
                pass(temp, pixels, h, w, r, w, 1)
            }

            output.setPixels(pixels, 0, w, 0, 0, w, h)
            output
        } catch (e: OutOfMemoryError) {
            null
        }
    }

    /**
     * Averages each pixel with its neighbours along one direction: lines of length count, next
     * pixel at step, next line at lineStep; edges are clamped.
     */
    private fun pass(input: IntArray, output: IntArray, count: Int, lines: Int, radius: Int, step: Int, lineStep: Int) {
        // Window width, e.g. radius 3 averages 7 pixels.
        val size = radius * 2 + 1
        for (line in 0 until lines) {
            val start = line * lineStep
            var a = 0; var red = 0; var green = 0; var blue = 0
            // The first window clamps indexes before the line start to pixel 0, so at the edge the
            // first pixel counts radius + 1 times.
            for (i in -radius..radius) {
                val c = input[start + min(max(i, 0), count - 1) * step]
                // ushr keeps alpha positive; each channel sum stays at most 255 * size.
                a += c ushr 24; red += (c shr 16) and 0xFF; green += (c shr 8) and 0xFF; blue += c and 0xFF
            }
            for (i in 0 until count) {
                // Each average is 0 to 255, so the shifted channels never overlap.
                output[start + i * step] = ((a / size) shl 24) or ((red / size) shl 16) or ((green / size) shl 8) or (blue / size)
                // Slide the window by one: drop pixel i - radius and add pixel i + radius + 1,
                // both clamped to the line.
                val cOut = input[start + max(i - radius, 0) * step]
                val cIn = input[start + min(i + radius + 1, count - 1) * step]
                a += (cIn ushr 24) - (cOut ushr 24)
                red += ((cIn shr 16) and 0xFF) - ((cOut shr 16) and 0xFF)
                green += ((cIn shr 8) and 0xFF) - ((cOut shr 8) and 0xFF)
                blue += (cIn and 0xFF) - (cOut and 0xFF)
            }
        }
    }
}
