/*
 * Builds and transforms bitmaps: a blurred, darkened background that fills a target size, resizing
 * by plain scaling or by fitting into a rectangle, decoding from streams, files and raw resources,
 * and saving to files, including keyed temporary files in the external cache. Resizes with a
 * different aspect ratio pass through fitRect, which works out either a centred crop of the source
 * or a centred area of the output. The allocation helpers pause and retry on OutOfMemoryError, so
 * they can block the calling thread. A temporary bitmap is read back by passing
 * loadTemporaryBitmap the key that saveTemporaryBitmap returned.
 */
package com.obrera.library.services.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect

import com.obrera.library.services.ContextCache
import com.obrera.library.services.rx.RxSchedulers

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import org.apache.commons.io.FileUtils

import rx.Observable

object Image {
    /**
     * Bitmap-filtering paint, used only when drawing in resizeBitmapDifferentProportions.
     */
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    fun createBackgroundImage(context: Context, width: Int, height: Int, bitmap: Bitmap): Bitmap? {
        var newWidth = width
        // Scales to cover the target: first match the width, and if the height falls short, match
        // the height instead. Example: a 200x100 bitmap into 100x100 gives newHeight 50, which is
        // short, so it becomes 200x100.
        var newHeight = bitmap.height * width / bitmap.width

        if (newHeight < height) {
            newWidth = bitmap.width * height / bitmap.height
            newHeight = height
        }

        // Blurs the small source before scaling, and returns null if the blur yields nothing; the
        // finally block frees the blurred copy even if scaling throws.
        val blured = ImageBlur.blur(context, 5f, 1, bitmap, null, null) ?: return null
        val resized: Bitmap? = try {
            Bitmap.createScaledBitmap(blured, newWidth, newHeight, false)
        } finally {
            blured.recycle()
        }
        if (resized == null) return null

        var output = createBitmap(width, height, resized.config)

        val canvas = Canvas(output)
        // Centres the oversized image, cropping the overflow; for the 200x100 example x is 50 -
        // 100 = -50, so 50 pixels are cut on each side.
        canvas.drawBitmap(resized, (width / 2 - newWidth / 2).toFloat(), (height / 2 - newHeight / 2).toFloat(), null)
        resized.recycle()

        val blurredOutput = ImageBlur.blur(context, 15f, 1, output, null, null)

        // If the second blur fails, the sharp, undarkened canvas result is returned. The blur may
        // hand back the same bitmap, so output is only recycled when it differs; darkenOrLighten
        // makes a copy, so blurredOutput can be freed afterwards.
        if (blurredOutput != null) {
            if (blurredOutput != output) output.recycle()
            output = darkenOrLighten(blurredOutput, 0.4f)
            blurredOutput.recycle()
        }

        return output
    }

    /**
     * Multiplies R, G and B by scale and keeps alpha: 0.4 leaves 40% brightness. The input is
     * untouched, and the copy is mutable so it can be drawn onto itself through the filter.
     */
    fun darkenOrLighten(bitmap: Bitmap, scale: Float): Bitmap {
        val outputCopy = bitmap.copy(bitmap.config, true)
        val canvas = Canvas(outputCopy)
        val paint = Paint()
        paint.colorFilter = ColorMatrixColorFilter(floatArrayOf(
                scale, 0f, 0f, 0f, 0f,
                0f, scale, 0f, 0f, 0f,
                0f, 0f, scale, 0f, 0f,
                0f, 0f, 0f, 1f, 0f)
        )
        canvas.drawBitmap(outputCopy, 0f, 0f, paint)
        return outputCopy
    }

    /**
     * The blur runs only on subscription, on the thread pool, emitting one result and then
     * completing.
     */
    fun blur(context: Context, radius: Float, repeat: Int, image: Bitmap, width: Int?, height: Int?): Observable<Bitmap> =
            Observable.create<Bitmap> { subscriber ->
                subscriber.onNext(ImageBlur.blur(context, radius, repeat, image, width, height))
                subscriber.onCompleted()
            }.subscribeOn(RxSchedulers.threadPool())

    fun getBitmapSize(provider: InputStreamProvider): Point {
        val options = BitmapFactory.Options()
        // Reads only the header, so no pixel memory is allocated; an IOException is swallowed and
        // the options' current size fields are returned as they are.
        options.inJustDecodeBounds = true
        try {
            provider.createInputStream().use { `is` -> BitmapFactory.decodeStream(`is`, null, options) }
        } catch (ignored: IOException) {
        }

        return Point(options.outWidth, options.outHeight)
    }

    fun tryLoadResizedBitmap(width: Int, height: Int, provider: InputStreamProvider): Bitmap? {
        var image: Bitmap? = null
        try {
            var dimension = getBitmapSize(provider)

            // Returns null unless the target is positive, differs from the source in both
            // dimensions and has exactly the same aspect ratio.
            if (width <= 0 || height <= 0 || width == dimension.x || height == dimension.y ||
                    width.toFloat() / height != dimension.x.toFloat() / dimension.y) return null

            val options = BitmapFactory.Options()
            // Example: a 1000x500 source into 300x150 gives 3, which the decoder rounds down to a
            // power of two, 2, decoding 500x250. That is then scaled to exactly 300x150 below.
            options.inSampleSize = (dimension.x / width.toFloat()).toInt()

            provider.createInputStream().use({ `is` -> image = BitmapFactory.decodeStream(`is`, null, options) })

            if (image != null && (image!!.width != width || image!!.height != height)) image = resizeBitmapSameProportions(image!!, width, height)
        } catch (ex: IOException) {
        }

        return image
    }

    fun resizeBitmap(bitmap: Bitmap?, newWidth: Int, newHeight: Int, type: ResizeType): Bitmap? {
        // Null input, non-positive sizes or an unchanged size return the input itself, not a copy.
        if (bitmap == null || newWidth <= 0 || newHeight <= 0 ||
                bitmap.width == newWidth && bitmap.height == newHeight) return bitmap

        return if (newWidth.toFloat() / newHeight == bitmap.width.toFloat() / bitmap.height) resizeBitmapSameProportions(bitmap, newWidth, newHeight)
        else resizeBitmapDifferentProportions(bitmap, newWidth, newHeight, type)
    }

    private fun resizeBitmapSameProportions(bitmap: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        return Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true)
    }

    private fun resizeBitmapDifferentProportions(bitmap: Bitmap, outWidth: Int, outHeight: Int, type: ResizeType): Bitmap {
        val srcRect = Rect(0, 0, bitmap.width, bitmap.height)
        val dstRect = Rect(0, 0, outWidth, outHeight)

        // CenterInside shrinks the destination so the whole image is letterboxed; CenterFit
        // shrinks the source to a centred crop that fills the output. Example: 200x100 into
        // 100x100 with CenterFit draws source columns 50 to 150.
        if (type == ResizeType.CenterInside)
            fitRect(srcRect, dstRect)
        else if (type == ResizeType.CenterFit)
            fitRect(dstRect, srcRect)

        val bitmapOutput = createBitmap(outWidth, outHeight, bitmap.config)

        // Opaque outputs are filled white so any letterbox margins come out white.
        if (!bitmapOutput.hasAlpha()) bitmapOutput.eraseColor(Color.WHITE)

        val canvas = Canvas(bitmapOutput)
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint)

        return bitmapOutput
    }

    // Retries up to 20 times, one second apart, while memory is short
    @Throws(OutOfMemoryError::class)
    fun createBitmap(source: Bitmap, x: Int, y: Int, width: Int, height: Int, matrix: Matrix? = null): Bitmap {
        for (i in 0..19) {
            try {
                return if (matrix == null) Bitmap.createBitmap(source, x, y, width, height)
                else Bitmap.createBitmap(source, x, y, width, height, matrix, true)
            } catch (ex: OutOfMemoryError) {
                try {
                    Thread.sleep(1000)
                } catch (ignored: InterruptedException) {
                }

            }

        }

        // After twenty failures, one last attempt runs uncaught, so an OutOfMemoryError reaches
        // the caller after about twenty seconds of waiting.
        return Bitmap.createBitmap(source, x, y, width, height)
    }

    // Retries up to 20 times, one second apart, while memory is short
    @Throws(OutOfMemoryError::class)
    fun createBitmap(width: Int, height: Int, config: Bitmap.Config): Bitmap {
        var bitmap : Bitmap?
        for (i in 0..19) {
            bitmap = createBitmapQuiet(width, height, config)
            if (bitmap != null) return bitmap
            try {
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
            }
        }
        return Bitmap.createBitmap(width, height, config)
    }

    fun createBitmapQuiet(width: Int, height: Int, config: Bitmap.Config): Bitmap? {
        return try {
            Bitmap.createBitmap(width, height, config)
        } catch (e: OutOfMemoryError) {
            null
        }
    }

    /**
     * Returns null for a null file, an IOException or an OutOfMemoryError.
     */
    fun loadFromFile(file: File?): Bitmap? {
        var output: Bitmap? = null
        if (file != null) try {
            FileInputStream(file).use { `is` -> output = BitmapFactory.decodeStream(`is`, null, null) }
        } catch (ignored: IOException) {
        } catch (ignored: OutOfMemoryError) {
        }

        return output
    }

    fun loadFromResourceRaw(context: Context, id: Int): Bitmap? {
        return try {
            context.resources.openRawResource(id).use { `is` -> BitmapFactory.decodeStream(`is`, null, null) }
        } catch (ignored: OutOfMemoryError) {
            null
        }

    }

    fun saveToFile(bitmap: Bitmap, file: File?): Boolean {
        if (file != null) try {
            // Uses PNG when the bitmap has alpha, otherwise WEBP at quality 96; true only means no
            // IOException was thrown.
            FileOutputStream(file).use { os -> bitmap.compress(if (bitmap.hasAlpha()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.WEBP, 96, os) }
            return true
        } catch (ignored: IOException) {
        }

        return false
    }

    private fun getTemporaryBitmapFile(context: Context, key: String): File {
        val directory = ContextCache[context].directoryExternalCache

        if (directory != null && !directory.isDirectory) directory.mkdirs()

        // The key is appended to the name, so the default key gives temporary_bitmap0.
        return File(directory, "temporary_bitmap$key")
    }

    fun saveTemporaryBitmap(context: Context, bitmap: Bitmap): String {
        // Every call without a key overwrites the same file.
        return saveTemporaryBitmap(context, bitmap, "0")
    }

    fun saveTemporaryBitmap(context: Context, bitmap: Bitmap, key: String): String {
        val file = getTemporaryBitmapFile(context, key)
        // The old file is removed first, and the key is returned whether or not the save worked.
        FileUtils.deleteQuietly(file)
        saveToFile(bitmap, file)

        return key
    }

    fun loadTemporaryBitmap(context: Context, key: String): Bitmap? {
        return loadFromFile(getTemporaryBitmapFile(context, key))
    }

    /**
     * Sets destination to the largest rectangle with source's aspect ratio, centred within
     * destination's size, using integer division.
     */
    private fun fitRect(source: Rect, destination: Rect) {
        val imageRect = Rect(destination)

        // Tries full width first and falls back to full height when that would overflow.
        imageRect.bottom = source.height() * destination.width() / source.width()

        if (imageRect.bottom > destination.height()) {
            imageRect.bottom = destination.height()
            imageRect.right = source.width() * destination.height() / source.height()
        }

        imageRect.offset(
                (destination.width() - imageRect.width()) / 2,
                (destination.height() - imageRect.height()) / 2
        )

        destination.set(imageRect)
    }

    enum class ResizeType {
        CenterInside,
        CenterFit
    }

    /**
     * getBitmapSize calls this once, and tryLoadResizedBitmap calls it again for the decode, so
     * each call must return a new stream positioned at the start.
     */
    interface InputStreamProvider {
        @Throws(IOException::class)
        fun createInputStream(): InputStream
    }
}
