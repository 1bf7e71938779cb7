/*
 * Loads products by ids once init has succeeded, retrying init first if the last attempt failed.
 */
package com.renrinex.android.asdk.core

import com.renrinex.android.asdk.base.ValueGetListener
import com.renrinex.android.asdk.core.net.entity.Product
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend inline fun getProductsWhenReady(ids: List<String>, listener: ValueGetListener<List<Product>>) {
    if (!ASDKManager.initContextSucceeded) {
        ASDKManager.logger.info("getProducts init error: ${ASDKManager.lastInitError?.message}, need retry init.")
        // The callback's outcome decides the path: success fetches on an IO coroutine, and failure
        // calls notifyNotInitialized on the main dispatcher.
        ASDKManager.initInternal { success ->
            ASDKManager.logger.info("getProducts init retry result: $success")
            if (success) {
                CoroutineScope(Dispatchers.IO).launch { ASDKManager.getProductsAfterInitSuccess(ids, listener) }
            } else {
                CoroutineScope(Dispatchers.Main).launch { listener.notifyNotInitialized() }
            }
        }
        // Returns without waiting, so the result reaches the listener only through the init
        // callback.
        return
    }
    ASDKManager.getProductsAfterInitSuccess(ids, listener)
}
