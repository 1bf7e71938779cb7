/*
 * Turns one channel payment result into the resumption of a suspended coroutine. On success it
 * logs, reports a result with no error and resumes with the purchase. On failure it logs, posts
 * onFailed to the listener, reports the error and resumes with null, so the waiting caller sees
 * null as failure. Each callback resumes the continuation, so an instance must receive at most one
 * result.
 */
package com.renrinex.android.asdk.core

import com.renrinex.android.asdk.base.PublicPurchaseListener
import com.renrinex.android.asdk.base.Purchase
import app.executor.HandlerHolder
import kotlinx.coroutines.CancellableContinuation
import app.text.PurchaseCallback as PayResultCallback
import app.purchase.report.PurchaseReporter
import kotlin.coroutines.resume

internal class PurchaseCallback(
    private val channelId: Long?,
    private val orderId: String,
    private val productId: String,
    private val continuation: CancellableContinuation<Purchase?>,
    private val listener: PublicPurchaseListener
) : PayResultCallback {

    override fun onSuccess(purchase: Purchase) {
        ASDKManager.logger.info("channel $channelId pay success, ${purchase.orderId}")
        // The report uses the channel manager's currently selected channel id, while the
        // constructor's channelId only reaches the log.
        PurchaseReporter.reportPaymentResult(orderId, productId, ASDKManager.channelManager.getSelectedChannelId(), null)
        continuation.resume(purchase)
    }

    override fun onFailed(error: Throwable) {
        ASDKManager.logger.warn("channel $channelId pay fail:${error.javaClass.name}, msg: ${error.message}.")
        // Only the failure path notifies the listener, and it does so on the main handler.
        HandlerHolder.mainHandler.post {
            listener.onFailed(error)
        }
        PurchaseReporter.reportPaymentResult(orderId, productId, ASDKManager.channelManager.getSelectedChannelId(), error)
        continuation.resume(null)
    }
}
