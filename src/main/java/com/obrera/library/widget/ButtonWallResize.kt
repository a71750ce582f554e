/*
 * Shows three adjacent image buttons over a custom background. A click stores that button's index
 * in the drawable, which redraws the matching segment as highlighted. BackgroundDrawable
 * precomputes three outline paths from fixed dp widths. It draws every outline, then fills and
 * re-borders only the active one. The index is exposed through the view's active property, so
 * callers can also set or clear it.
 */
package com.obrera.library.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import androidx.annotation.IdRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.obrera.library.R
import com.obrera.library.services.utility.KotlinUtils.px

class ButtonWallResize @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val backgroundDrawable : BackgroundDrawable

    var active: Int?
        get() = backgroundDrawable.active
        set(value) { backgroundDrawable.active = value }

    init {

        View.inflate(context, R.layout.view_wall_resize, this)

        resources.apply {
            // Segments are 66, 84 and 66 dp wide, 32 dp high, with a 4 dp outer corner radius and
            // a 1 dp stroke, converted with the display density.
            backgroundDrawable = BackgroundDrawable(px(66), px(84), px(66), px(32), px(4), px(1), 0xFFBABABAL.toInt(), 0xFF04B065L.toInt(), 0x2204B065L.toInt())
        }

        setupButton(R.id.start, 0, R.drawable.icon_wall_resize_start)
        setupButton(R.id.middle, 1, R.drawable.icon_wall_resize_middle)
        setupButton(R.id.end, 2, R.drawable.icon_wall_resize_end)

        background = backgroundDrawable
    }

    private fun setupButton(@IdRes id: Int, position: Int, drawable: Int) {
        findViewById<ImageButton>(id).apply {
            // position indexes BackgroundDrawable.paths, so start, middle and end map to 0, 1 and
            // 2.
            setOnClickListener { backgroundDrawable.active = position }
            setImageDrawable(com.obrera.library.widget.drawable.Drawable.vector(context, drawable, null))
        }
    }

    private class BackgroundDrawable(
            button0: Float,
            button1: Float,
            button2: Float,
            height: Float,
            rounding: Float,
            strokeWidth: Float,
            colorBorderInactive: Int,
            colorBorderActive: Int,
            colorBackgroundActive: Int
    ) : Drawable() {

        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colorBorderInactive
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
        }

        private val paintActiveBorder = Paint(paint).apply {
            color = colorBorderActive
        }

        private val paintActiveBackground = Paint(paint).apply {
            color = colorBackgroundActive
            style = Paint.Style.FILL_AND_STROKE
        }

        var active: Int? = null
            set(value) {
                field = value
                // invalidateSelf makes the view using this background redraw after every change.
                invalidateSelf()
            }

        private val paths: Array<Path>

        init {
            val buttons = floatArrayOf(button0, button1, button2)
            val rect = RectF(0f, 0f, buttons.sum(), height)

            // Offsetting by the stroke width keeps the stroke from being clipped at the top and
            // left edges.
            rect.offset(paint.strokeWidth, paint.strokeWidth)

            val width1 = buttons.first()
            // At density 1 the rect becomes (1, 1, 217, 33); width1 is 66 and width2 is 216 - 66 =
            // 150, so the segments span 1–66, 66–150 and 150–216, with only the outer corners
            // rounded.
            val width2 = rect.width() - buttons.last()

            paths = arrayOf(
                    createPath(rect.left, rect.top, width1, rect.bottom, rounding, 0f, 0f, rounding),
                    createPath(width1, rect.top, width2, rect.bottom, 0f, 0f, 0f, 0f),
                    createPath(width2, rect.top, rect.width(), rect.bottom, 0f, rounding, rounding, 0f)
            )
        }

        private fun createPath(left: Float, top: Float, right: Float, bottom: Float, leftTop: Float, rightTop: Float, rightBottom: Float, leftBottom: Float): Path {
            return Path().apply {
                // Radii are given as x,y pairs in top-left, top-right, bottom-right, bottom-left
                // order.
                addRoundRect(RectF(left, top, right, bottom), floatArrayOf(
                        leftTop, leftTop, rightTop, rightTop, rightBottom, rightBottom, leftBottom, leftBottom
                ), Path.Direction.CCW)
            }
        }

        override fun draw(canvas: Canvas) {
            // The fill is drawn after the inactive outlines and the active border last, so the
            // highlight border sits on top of both.
            paths.forEach { canvas.drawPath(it, paint) }
            active?.also { paths[it]?.also { canvas.drawPath(it, paintActiveBackground) } }
            active?.also { paths[it]?.also { canvas.drawPath(it, paintActiveBorder) } }
        }

        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        /**
         * -2 is PixelFormat.TRANSLUCENT.
         */
        override fun getOpacity() = -2
    }
}
