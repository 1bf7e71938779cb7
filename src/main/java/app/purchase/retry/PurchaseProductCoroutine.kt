/*
 * Starts a purchase through the SDK manager, first re-running initialization when the earlier
 * context initialization did not succeed. When init already succeeded, the purchase runs directly
 * in the caller's coroutine. Otherwise initInternal's callback either launches the purchase on an
 * IO scope or fails the listener on the Main dispatcher with an ASDKNotInitializedException.
 */
package app.purchase.retry

import android.content.Context
import com.renrinex.android.asdk.base.ASDKNotInitializedException
import com.renrinex.android.asdk.base.PublicPurchaseListener
import com.renrinex.android.asdk.core.ASDKManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun purchaseProduct(
    listener: PublicPurchaseListener,
    orderId: String,
    productId: String,
    userId: String,
    context: Context,
    extInfo: String?
) {
    if (!ASDKManager.initContextSucceeded) {
        // Init failed before: retry it, then purchase or report the init failure
        val initError = ASDKManager.lastInitError
        ASDKManager.logger.info("purchasing init error: ${initError?.message}, need retry init.")
        ASDKManager.initInternal { result ->
            ASDKManager.logger.info("purchasing retry init result: $result")
            if (result) {
                // The new IO scope is not stored, so nothing here can cancel the purchase it runs.
                val scope = CoroutineScope(Dispatchers.IO)
                scope.launch {
                    ASDKManager.purchaseProductAfterInitSuccess(
                        listener,
                        orderId,
                        productId,
                        userId,
                        context,
                        extInfo
                    )
                }
            } else {
                ASDKManager.logger.warn(
                    "purchasing retry init fail," +
                        "${ASDKManager.lastInitError?.javaClass?.name} ${ASDKManager.lastInitError?.message}"
                )
                // Delivers the failure on the Main dispatcher. With no recorded init error, the
                // exception message is an empty string.
                CoroutineScope(Dispatchers.Main).launch {
                    listener.onFailed(
                        ASDKNotInitializedException(ASDKManager.lastInitError?.message ?: "")
                    )
                }
            }
        }
    } else {
        ASDKManager.purchaseProductAfterInitSuccess(
            listener,
            orderId,
            productId,
            userId,
            context,
            extInfo
        )
    }
}
