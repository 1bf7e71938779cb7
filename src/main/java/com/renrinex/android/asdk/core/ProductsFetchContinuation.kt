/*
 * Suspending entry point that hands the product IDs and listener to
 * ASDKManager.getProductsAfterInitSuccess; results arrive through the listener, not a return
 * value.
 */
package com.renrinex.android.asdk.core

import com.renrinex.android.asdk.base.ValueGetListener
import com.renrinex.android.asdk.core.net.entity.Product

suspend fun fetchProducts(
    productIds: List<String>,
    listener: ValueGetListener<List<Product>>
) {
    ASDKManager.getProductsAfterInitSuccess(productIds, listener)
}
