package com.obrera.library.model.payments

import android.os.Bundle

class ProductListInfo(
        val product: Product,
        val purchased: Int,
        val canPurchase: Boolean
) {
    val isPurchased: Boolean = purchased > 0

    constructor(data: Bundle) : this(Product(data.getBundle("product")), data.getInt("purchased"), data.getBoolean("canPurchase"))

    fun toBundle(): Bundle {
        val data = Bundle()

        data.putBundle("product", product.toBundle())
        data.putBoolean("canPurchase", canPurchase)
        data.putInt("purchased", purchased)

        return data
    }
}
