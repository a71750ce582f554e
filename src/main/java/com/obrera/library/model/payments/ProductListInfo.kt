/*
 * Holds one product's list entry (the product, a purchase count and whether it can be bought) and
 * converts it to and from a Bundle under the keys product, purchased and canPurchase.
 */
package com.obrera.library.model.payments

import android.os.Bundle

class ProductListInfo(
        @JvmField val product: Product,
        @JvmField val purchased: Int,
        @JvmField val canPurchase: Boolean
) {
    @JvmField val isPurchased: Boolean = purchased > 0

    constructor(data: Bundle) : this(Product(data.getBundle("product")), data.getInt("purchased"), data.getBoolean("canPurchase"))

    fun toBundle(): Bundle {
        val data = Bundle()

        data.putBundle("product", product.toBundle())
        data.putBoolean("canPurchase", canPurchase)
        data.putInt("purchased", purchased)

        return data
    }
}
