/*
 * Fails a product-list listener with ASDKNotInitializedException carrying the last init error's
 * message, or an empty message if none is recorded.
 */
package com.renrinex.android.asdk.core

import com.renrinex.android.asdk.base.ASDKNotInitializedException
import com.renrinex.android.asdk.base.ValueGetListener
import com.renrinex.android.asdk.core.net.entity.Product

fun ValueGetListener<List<Product>>.notifyNotInitialized() {
    onFailed(ASDKNotInitializedException(ASDKManager.lastInitError?.message ?: ""))
}
