/*
 * Bridges a PurchaseConfirmListener callback to a suspended coroutine. Success and failure both
 * resume the continuation with Unit, so the waiting caller always continues. Success runs
 * confirmSucceeded on the IO dispatcher and resumes only when that job completes. Failure logs and
 * reports the error, then resumes at once.
 */
package com.renrinex.android.asdk.core

import com.renrinex.android.asdk.base.Purchase
import com.renrinex.android.asdk.base.PurchaseConfirmListener
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.asdk.FetchMode
import app.purchase.report.PurchaseReporter

/** 确认支付成功结果。 */
class SdkConfirmListener(
    val purchase: Purchase,
    val source: FetchMode,
    val continuation: CancellableContinuation<Unit>,
) : PurchaseConfirmListener {
    override fun onSucceed(orderId: String) {
        // ConfirmResumeHandler resumes even if confirmSucceeded throws, so the caller is not left
        // suspended.
        CoroutineScope(Dispatchers.IO).launch {
            confirmSucceeded(purchase, source, orderId)
        }.invokeOnCompletion(ConfirmResumeHandler(continuation))
    }

    override fun onFailed(throwable: Throwable) {
        ASDKManager.logError(
            "${source.name} sdk confirm purchase: ${purchase.orderId} failed",
            throwable,
        )

        // 上报订单。
        PurchaseReporter.reportSdkConfirmPurchase(purchase, source, throwable)

        // 继续即可。
        continuation.resumeWith(Result.success(Unit))
    }
}
