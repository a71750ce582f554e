/*
 * Shows a payment history as a table inside a RecyclerView. Position 0 is a summary row with
 * clickable links. Position 1 is either an empty placeholder or a column header. Each later
 * position is one payment row. set() stores the summary texts, pairs each payment with an order
 * built from it, and refreshes everything. The click listener is read when a row is bound, so rows
 * that are already bound keep the listener they were given until they are rebound.
 */
package com.obrera.library.activity.fragment.dialog.about

import android.annotation.SuppressLint
import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obrera.library.R
import com.obrera.library.application.ApplicationConfiguration
import com.obrera.library.model.payments.Order
import com.obrera.library.model.payments.Payment
import com.obrera.library.model.payments.ProductSku
import com.obrera.library.model.payments.ProductSkuType
import com.obrera.library.services.textspan.SpanUtils
import com.obrera.library.services.textspan.UrlSpanWithListener
import com.obrera.library.services.utility.Formatter
import com.obrera.library.services.utility.StringUtils
import com.obrera.library.widget.drawable.Drawable
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject

class OrdersAdapter @Inject constructor(
        private val formatter: Formatter,
        private val configuration: ApplicationConfiguration) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each payment is paired with its order, which is null when createOrder threw.
     */
    private var list: Array<Pair<Payment, Order?>> = arrayOf()
    private var summary: Array<String> = arrayOf()
    private val listener = AtomicReference<OnClickListener?>()

    /**
     * Returns the adapter itself through apply, so callers can chain this with
     * setOnPaymentClickListener.
     */
    fun set(summary: Array<String>, list: Array<Payment>) = apply {
        this.summary = summary
        this.list = list.map { payment ->
            Pair(
                    payment,
                    try {
                        // Any Throwable is swallowed here, and that row then shows "?" in its
                        // order and item columns.
                        payment.createOrder()
                    } catch (e: Throwable) {
                        null
                    }
            )
        }.toTypedArray()


        // The whole list is refreshed because the item count and the view type at position 1 can
        // both change.
        this.notifyDataSetChanged()
    }

    fun setOnPaymentClickListener(listener: OnClickListener?) = apply {
        this.listener.set(listener)
    }

    /**
     * Counts only payments, not the two fixed rows, so an adapter with no payments reports empty
     * while still showing 2 items.
     */
    val isEmpty: Boolean
        get() = list.isEmpty()

    /**
     * The summary row and position 1 are always present. For example, 3 payments give 5 items and
     * none gives 2.
     */
    override fun getItemCount() = list.size + 2

    // 0: summary, 1: empty placeholder, 2: orders table header, 3: order row
    override fun getItemViewType(position: Int) = when (position) {
        0 -> 0
        // With payments present, position 1 becomes the column header (type 2), which is bound by
        // onBindHeader.
        1 -> if (list.isEmpty()) 1 else 2
        else -> 3
    }

    /**
     * Types 2 and 3 both get ViewHolderOrder, so the header and the payment rows share one layout.
     */
    override fun onCreateViewHolder(container: ViewGroup, type: Int) = when (type) {
        0 -> ViewHolderSummary(container)
        1 -> ViewHolderEmpty(container)
        else -> ViewHolderOrder(container.context, formatter, configuration)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Position p at 2 or above maps to list index p - 2, so position 2 shows the first
        // payment.
        when (position) {
            0 -> (holder as ViewHolderSummary).onBind(summary, listener.get())
            // At position 1 the holder may be the empty placeholder, which has nothing to bind, so
            // the type check skips it.
            1 -> if (holder is ViewHolderOrder) {
                holder.onBindHeader()
            }
            else -> (holder as ViewHolderOrder).onBind(
                    list[position - 2].first,
                    list[position - 2].second,
                    listener.get()
            )
        }
    }


    /**
     * Payment clicks come from a row's order column, and update clicks come from a link in the
     * summary.
     */
    interface OnClickListener {
        fun onPaymentClick(payment: Payment)

        fun onUpdateOrdersClick()
    }

    class ViewHolderOrder internal constructor(
            context: Context,
            private val formatter: Formatter,
            private val configuration: ApplicationConfiguration
    ) : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.view_list_item_order, null)) {

        /**
         * The columns are date, order, item and status, and set() addresses them by index 0 to 3.
         */
        private val columns: Array<TextView> = arrayOf(
                R.id.column0,
                R.id.column1,
                R.id.column2,
                R.id.column3
        ).map { itemView.findViewById<View>(it) as TextView }.toTypedArray()

        private val button: ImageButton = itemView.findViewById(R.id.button)

        /**
         * Parses the value as HTML and returns the TextView, so callers can restyle it or attach a
         * listener.
         */
        private operator fun set(column: Int, value: String) = columns[column].apply {
            text = StringUtils.fromHtml(value)
        }

        /**
         * Renders text as small grey markup and shows "?" when it is null.
         */
        private fun small(text: String?): String {
            return "<font color=#989898><small>" + (text ?: "?") + "</small></font>"
        }

        /**
         * The header hides its button with GONE, while payment rows switch theirs between VISIBLE
         * and INVISIBLE.
         */
        internal fun onBindHeader() {
            button.visibility = View.GONE
            val titles = arrayOf(
                    R.string.orders_date,
                    R.string.orders_order,
                    R.string.orders_item,
                    R.string.orders_status
            )
            for (i in titles.indices) {
                val string = itemView.context.getString(titles[i])
                set(i, string).apply {
                    setTextColor(0xFF989898.toInt())
                    gravity = Gravity.BOTTOM
                }
            }
        }

        @SuppressLint("SetTextI18n")
        internal fun onBind(payment: Payment, order: Order?, listener: OnClickListener?) {
            // The formatted date is split on spaces: the first piece goes on line one and the
            // second piece goes below it in small grey.
            val context = itemView.context

            set(0, formatter.date(payment.dateStarted).split(" ").let {
                "${it[0]}<br />${small(it[1])}"
            })
            set(1, "?").setOnClickListener { listener?.onPaymentClick(payment) }
            set(2, "?")

            // The "?" defaults above are written first so a recycled row never keeps a previous
            // payment's order or item text when order is null.
            order?.let {
                set(1, String.format(
                        "%1\$s<br />%2\$s",
                        Payment.getMethodTitle(payment.method),
                        small(it.orderIdForUser)
                ))

                // A MissingSkuException leaves the item column at the "?" set earlier.
                try {
                    set(2, String.format(
                            "%1\$s%2\$s",
                            order.sku.type.getTitle(context, configuration) +
                                    if (order.sku.type == ProductSkuType.TYPE_CATALOG) {
                                        " - " + when {
                                            // Catalog suffixes are chosen in order: unlimited
                                            // access, then the lowercased subscription period,
                                            // otherwise a day count that falls back to 0 when
                                            // number is null.
                                            order.sku.isCatalogForever -> context.getString(R.string.purchase_access_unlimited)
                                            order.sku.isSubscription -> order.sku.getSubscriptionPeriodName(context).lowercase(Locale.getDefault())
                                            else -> context.getString(R.string.days_x, order.sku.number ?: 0)
                                        }
                                    } else if (order.sku.type == ProductSkuType.TYPE_SNAPSHOT && order.sku.isUnlimited) {
                                        " - " + context.getString(R.string.purchase_access_unlimited)
                                    } else {
                                        ""
                                    },
                            if (order.sku.isAndroidOnly) "<br/>" + small(context.getString(R.string.android_only)) else ""
                    ))
                } catch (ignored: ProductSku.MissingSkuException) {
                }
            }

            // payment state codes
            set(3, when (payment.state) {
                15 -> context.getString(R.string.pending)
                20 -> String.format(
                        "%1\$s<br />%2\$s",
                        context.getString(R.string.paid),
                        small(context.getString(R.string.unconfirmed))
                )
                30 -> String.format(
                        "%1\$s<br />%2\$s",
                        context.getString(R.string.paid),
                        small(context.getString(R.string.confirmed))
                )
                // An anonymous sku shows expired. A null order, a null sku or a non-anonymous sku
                // shows assigned.
                40 -> context.getString(if (order?.sku?.isAnonymous == true) R.string.expired else R.string.assigned)
                50 -> context.getString(R.string.failed)
                else -> "?"
            })

            val error = payment.error
            // The error button appears only when state is not 30 and the error text is non-empty.
            // INVISIBLE keeps the button's space in the row.
            button.visibility = if (payment.state != 30 && error != null && error.isNotEmpty()) {
                // The icon and the toast listener are attached only while the button has no
                // drawable, which means once per holder.
                if (button.drawable == null) {
                    button.setImageDrawable(Drawable.vector(context, R.drawable.icon_error, ContextCompat.getColor(context, R.color.error)))
                    button.setOnClickListener { Toast.makeText(context, error, Toast.LENGTH_LONG).show() }
                }
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        }
    }

    /**
     * Inflated against the container without attaching to it, so the container's layout params
     * apply.
     */
    class ViewHolderSummary(container: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(container.context).inflate(R.layout.view_list_item_orders_summary, container, false)) {

        private val columns: Array<TextView> = arrayOf(
                R.id.column0,
                R.id.column1,
                R.id.column2
        ).map {
            itemView.findViewById<View>(it) as TextView
        }.onEach { column ->
            column.setLinksClickable(true)
            // LinkMovementMethod lets the link spans inside each column receive taps.
            column.movementMethod = LinkMovementMethod.getInstance()
        }.toTypedArray()

        internal fun onBind(texts: Array<String>, listener: OnClickListener?) {
            // Texts fill the columns in order, and each is wrapped in small markup before its
            // links get listeners.
            for (i in texts.indices) {
                columns[i].text = SpanUtils.setClickListenersOnLinks("<small>${texts[i]}</small>", object : UrlSpanWithListener.OnClickListener {
                    override fun onClick(url: String?) {
                        // Only the update_orders link reacts, and every other URL is ignored.
                        when (url) {
                            "p5d://update_orders" -> listener?.onUpdateOrdersClick()
                        }
                    }
                }, null, true)
            }
        }
    }

    /**
     * A static placeholder with nothing to bind, shown at position 1 when there are no payments.
     */
    class ViewHolderEmpty(container: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(container.context).inflate(R.layout.view_list_item_orders_empty, container, false))

}
