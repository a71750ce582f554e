/*
 * Builds the three HTML snippets for the orders page: access that holds on all platforms, access
 * held only on this Android device, and a debug line about the current payment method. Each access
 * figure is first reduced to a Value, holding an unlimited flag and a count. getTextDays or
 * getTextSnapshots then turns that Value into italic text. getTexts joins each group's lines with
 * <br /> and is called from OrdersViewFactory inside the RxUtils.backgroundNewThread observable.
 */
package com.obrera.library.activity.fragment.dialog.about

import android.app.Activity
import android.app.Application
import com.obrera.library.R
import com.obrera.library.model.manager.SnapshotManager
import com.obrera.library.model.manager.UserManager
import com.obrera.library.model.payments.Payment
import com.obrera.library.model.payments.PaymentManager
import com.obrera.library.model.payments.paymentmethod.PaymentMethod
import com.obrera.library.services.utility.Formatter
import com.obrera.library.services.utility.System
import javax.inject.Inject

class OrdersSummary @Inject constructor(private val context: Application,
                                                              private val formatter: Formatter,
                                                              private val userManager: UserManager,
                                                              private val snapshotManager: SnapshotManager,
                                                              private val paymentManager: PaymentManager) {

    /**
     * Read once when the instance is constructed, so every cloud lookup below uses this same value
     * for the life of the object.
     */
    private val user = userManager.loggedIn

    /**
     * Returns exactly three strings in the order cloud, device, debug, so a string's index
     * identifies its group.
     */
    fun getTexts(activity: Activity): Array<String> {
        val rows = arrayOf(
                //Cloud
                listOf(
                    context.getString(R.string.all_platforms).let { String.format("<b>%1\$s</b>", it) },
                    arrayOf(
                        context.getString(R.string.catalog),
                        getTextCatalogOnCloud()
                    ).joinToString(", "),
                    getTextSnapshotsOnCloud()
                ),
                //Device
                listOf(
                    context.getString(R.string.android_only).let { String.format("<b>%1\$s <a href=\"p5d://update_orders\"><big>⟳</big</a></b>", it) },
                    arrayOf(
                        context.getString(R.string.catalog),
                        getTextCatalogOnDevice()
                    ).joinToString(", "),
                    getTextSnapshotsOnDevice()
                ),
                //Debug
                arrayListOf(
                    {
                        // The debug row is an immediately invoked lambda that yields one
                        // comma-separated line starting with the method title.
                        val payment = paymentManager.paymentMethod
                        val infos = arrayOf(Payment.getMethodTitle(payment.id.id))
                        val infosDetailed = infos.toMutableList()
                        //Google
                        if (payment.id == PaymentMethod.Id.Google) {
                            // Shows "available", otherwise the availability code, or "?" when no
                            // code is returned.
                            infosDetailed.add(if (System.isGooglePlayServicesAvailable(context)) "available" else (System.isGooglePlayServicesAvailableCode(context)?.toString() ?: "?"))
                            infosDetailed.add((paymentManager.supportedGooglePlayBillingTypes?.joinToString(", ") ?: "-"))
                        }
                        // Any failure reading active orders is caught and shown as "e:" plus its
                        // message, so this call cannot stop the other rows from being built.
                        infosDetailed.add(try {
                            payment.getOrdersActive(activity).joinToString(", ") { it.sku.name }
                        } catch (e: Throwable) {
                            "e:${e.message}"
                        })
                        // For example, title T with Play Services available, billing types a and b
                        // and active SKUs x and y gives "T, available, a, b, x, y".
                        infosDetailed.joinToString(", ")
                    }(),
                    userManager.ordersOnDeviceAsString
                )
            ).map { it.joinToString("<br />") }.toTypedArray()

        return rows
    }

    fun getTextCatalogOnDevice() = getTextDays(getCatalogDaysRemainingOnDevice())

    fun getTextCatalogOnCloud() = getTextDays(getCatalogDaysRemainingOnCloud())

    fun getTextSnapshotsOnCloud() = getTextSnapshots(snapshotsOnCloud())

    /**
     * Only the unlimited flag is known here, so the count stays 0 and a device without paid
     * snapshots shows the formatted 0.
     */
    fun getTextSnapshotsOnDevice() = getTextSnapshots(userManager.hasPaidSnapshotsOnDevice.let { Value(it) })

    fun snapshotsOnCloud() : Value {
        // Never unlimited; the count is the server's paid snapshots when server rendering is
        // possible, and 0 otherwise.
        return Value(false, if (snapshotManager.canRenderOnServer()) userManager.getPaidSnapshotsOnServer(user) else 0)
    }

    fun getCatalogDaysRemainingOnDevice() : Value {
        // With neither a provider purchase nor a license, the default Value shows 0 days;
        // otherwise the provider's forever flag and day count are used, even when only the license
        // is held.
        return if (!userManager.isPaidOnUserPaymentProviderForCatalog && !userManager.isPaidByLicense) Value()
        else Value(
            userManager.isPaidOnUserPaymentProviderForCatalogForever,
            userManager.daysRemainingOnUserPaymentProviderForCatalog
        )
    }

    fun getCatalogDaysRemainingOnCloud(): Value {
        return Value(userManager.getIsPaidForever(user), userManager.getDaysRemaining(user))
    }

    private fun getTextSnapshots(value : Value) : String {
        // For example, Value(false, 5) gives the snapshots label followed by ": <i>5</i>", with 5
        // as formatter.number renders it.
        return String.format("%1\$s: <i>%2\$s</i>", context.getString(R.string.snapshots), if (value.unlimited)
            context.getString(R.string.purchase_access_unlimited)
        else
            formatter.number(value.number))
    }

    private fun getTextDays(value : Value) : String {
        // The unlimited flag wins over the number; otherwise the italic formatted number fills the
        // days-remaining resource string.
        return if (value.unlimited) "<i>" + context.getString(R.string.purchase_access_unlimited) + "</i>"
            else context.getString(
                    R.string.full_catalog_access_days_remaining,
                    "<i>" + formatter.number(value.number) + "</i>"
            )
    }

    class Value(val unlimited : Boolean = false, val number : Int = 0)
}
