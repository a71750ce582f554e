/*
 * Creates the orders page: an OrdersView that loads its content only the first time its pager page
 * is selected, and that handles taps on payment rows and on the refresh link. Loading runs
 * OrdersSummary.getTexts and PaymentManager.forOrderList inside RxUtils.backgroundNewThread. It
 * then installs an adapter from the provider and ends the preloader. A refresh asks PaymentManager
 * to reload payments, then clears the initialized flag and repeats the page-selection load.
 */
package com.obrera.library.activity.fragment.dialog.about

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.obrera.library.R
import com.obrera.library.model.payments.Payment
import com.obrera.library.model.payments.PaymentManager
import com.obrera.library.model.payments.ProductSku
import com.obrera.library.services.exceptions.ErrorMessageException
import com.obrera.library.services.rx.RxUtils
import com.obrera.library.widget.ViewsPagerAdapter
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import org.json.JSONException
import rx.Observable
import rx.Subscriber

@Singleton
class OrdersViewFactory {
    /**
     * A separate get() is made on each load, and the result is filled with that load's texts,
     * payments and listener.
     */
    @Inject lateinit var ordersAdapter : Provider<OrdersAdapter>
    @Inject lateinit var ordersSummary : OrdersSummary
    @Inject lateinit var paymentManager : PaymentManager

    fun factory(activity: Activity): View {
        return object : OrdersView(activity), ViewsPagerAdapter.ViewOnPageSelected, OrdersAdapter.OnClickListener {
            val initialized = AtomicBoolean(false)
            override fun onPageSelected() {
                // getAndSet returns the previous value, so only the first selection after creation
                // or after a successful refresh proceeds.
                if (initialized.getAndSet(true))
                    return
                val listener = this
                RxUtils.backgroundNewThread(Observable.OnSubscribe<Pair<Array<String>, Array<Payment>>> { subscriber ->
                    try {
                        // Both values travel as one pair, so onNext gets everything the adapter
                        // needs in a single call.
                        subscriber.onNext(ordersSummary.getTexts(activity) to paymentManager.forOrderList)
                        subscriber.onCompleted()
                    } catch (e: Throwable) {
                        subscriber.onError(e)
                    }
                }).subscribe(object : Subscriber<Pair<Array<String>, Array<Payment>>>() {
                    override fun onNext(data: Pair<Array<String>, Array<Payment>>) {
                        val adapter = ordersAdapter.get().set(data.first, data.second).setOnPaymentClickListener(listener)
                        setAdapter(adapter)
                    }

                    override fun onError(error: Throwable?) {
                        // No adapter is set on failure; the preloader shows the error instead.
                        setLoaded(error)
                    }

                    override fun onCompleted() {
                        setLoaded(null)
                    }
                })
            }
            override fun onPaymentClick(payment: Payment) {
                // An order that cannot be read, like a missing SKU, shows "?" (as its row does) so
                // the copy still works; the same text serves as both clip label and content.
                val order = try { payment.createOrder() } catch (e: JSONException) { null }
                // For example, a method titled T with order id 42 and SKU s gives "T, 42, s".
                val orderInfo = Payment.getMethodTitle(payment.method) + ", " + (order?.orderIdForUser ?: "?") + ", " + try { order?.sku?.name ?: "?" } catch (e: ProductSku.MissingSkuException) { "?" }
                ContextCompat.getSystemService(activity, ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(orderInfo, orderInfo))
                Toast.makeText(activity, activity.getString(R.string.copied_x, orderInfo), Toast.LENGTH_LONG).show()
            }

            override fun onUpdateOrdersClick() {
                setLoading()
                paymentManager.refreshPayments(activity)
                    .subscribe(object : Subscriber<Void>() {
                        // Refresh results are not used; only completion or failure matters.
                        override fun onNext(dummy: Void?) {  }
                        override fun onCompleted() {
                            // Clearing the flag first is required, since onPageSelected returns at
                            // once while it is true.
                            initialized.getAndSet(false)
                            onPageSelected()
                        }
                        override fun onError(e: Throwable?) {
                            // A null error still gets a message, built from a fixed fallback text.
                            Toast.makeText(activity, if (e == null) ErrorMessageException.get(activity, "payments refresh failed") else ErrorMessageException.get(activity, e), Toast.LENGTH_LONG).show()
                            // Hides the preloader without reloading, leaving the previously shown
                            // list in place.
                            setLoaded(null)
                        }
                    })
            }
        }
    }
}
