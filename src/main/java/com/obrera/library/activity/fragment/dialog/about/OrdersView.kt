/*
 * Hosts the orders list and a preloader in one layout, and starts in the loading state as soon as
 * it is constructed. Callers supply the list through setAdapter and end loading with setLoaded,
 * which either hides the preloader or shows an error message in it; setLoading shows the preloader
 * again. Divider draws a drawable along the bottom of each attached row but the first, and draws
 * nothing while an OrdersAdapter reports itself empty.
 */
package com.obrera.library.activity.fragment.dialog.about

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrera.library.R
import com.obrera.library.services.exceptions.ErrorMessageException
import com.obrera.library.widget.preloader.PreloaderContainer
import com.obrera.library.widget.preloader.PreloaderViewAdapter

open class OrdersView : ConstraintLayout {
    private val list : RecyclerView
    private val preloader : PreloaderViewAdapter

    constructor (context: Context): this(context, null)
    constructor (context: Context, attrs: AttributeSet?): this(context, attrs, 0)
    /**
     * All constructors end here; the layout must be inflated before findViewById can resolve the
     * list and preloader.
     */
    constructor (context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle) {
        View.inflate(context, R.layout.dialog_about_orders, this)
        this.list = findViewById(R.id.list)
        this.list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        ContextCompat.getDrawable(context, R.drawable.divider_list_orders)?.let {
            this.list.addItemDecoration(Divider(context, it))
        }
        this.preloader = PreloaderContainer(findViewById(R.id.preloader)).get()
        this.setLoading()
    }

    fun setAdapter(adapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>) {
        this.list.adapter = adapter
    }

    fun setLoading() {
        preloader.show(R.string.loading_info, true)
    }

    fun setLoaded(error : Throwable?) {
        if (error != null)
            // A non-null error turns the preloader into the error text instead of hiding it.
            preloader.showMessage(ErrorMessageException.get(context, error))
        else
            preloader.hide()
    }

    class Divider(context: Context, private val drawable : Drawable) : DividerItemDecoration(context, DividerItemDecoration.VERTICAL) {
        /**
         * Reused on every draw so no Rect is allocated per child.
         */
        private val mBounds = Rect()

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val adapter = parent.adapter
            if (adapter != null && adapter is OrdersAdapter && adapter.isEmpty)
                return
            canvas.save()
            val left: Int
            val right: Int

            // When the list clips to its padding, dividers span only the padded width and are
            // clipped to it; otherwise they run the full width.
            if (parent.clipToPadding) {
                left = parent.paddingLeft
                right = parent.width - parent.paddingRight
                canvas.clipRect(left, parent.paddingTop, right,
                        parent.height - parent.paddingBottom)
            } else {
                left = 0
                right = parent.width
            }

            // no divider above the first child
            val childCount = parent.childCount
            // Index 0 is the first attached child, which after scrolling need not be adapter
            // position 0.
            for (i in 1 until childCount) {
                val child = parent.getChildAt(i)

                parent.getDecoratedBoundsWithMargins(child, mBounds)

                // Adding translationY keeps the divider with its row while the row is moved by an
                // animation.
                val bottom = mBounds.bottom + Math.round(child.translationY)
                // The drawable sits inside the bottom of the row's decorated bounds, ending
                // exactly at that edge.
                val top = bottom - drawable.intrinsicHeight
                drawable.setBounds(left, top, right, bottom)
                drawable.draw(canvas)
            }
            canvas.restore()
        }
    }
}
