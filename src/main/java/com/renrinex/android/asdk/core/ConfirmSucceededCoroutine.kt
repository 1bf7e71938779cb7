/*
 * Records a successful SDK confirmation by marking the purchase confirmed in the local store,
 * reporting it with no error, and logging the order id.
 */
package com.renrinex.android.asdk.core

import com.renrinex.android.asdk.base.Purchase
import app.asdk.FetchMode
import app.purchase.report.PurchaseReporter
import pay.database.PurchaseStore

/** 确认支付成功后的行为，该次确认算成功。 */
fun confirmSucceeded(
    purchase: Purchase,
    source: FetchMode,
    orderId: String,
) {
    // A failure to mark the purchase is only logged, so the report and the success log still run.
    try {
        PurchaseStore.markConfirmed(purchase)
    } catch (e: Throwable) {
        ASDKManager.logError(
            "${source.name} markPurchaseAsSDKConfirmed, failed",
            e,
        )
    }
    // 上报订单。
    PurchaseReporter.reportSdkConfirmPurchase(purchase, source, null)
    ASDKManager.logger.info("${source.name} sdk confirmed purchase: ${orderId} success.")
}
