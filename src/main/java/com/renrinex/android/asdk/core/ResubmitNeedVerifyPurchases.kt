/*
 * Loads every stored purchase with status 1 and submits each one again as a Retry, with a listener
 * that ignores the results.
 */
package com.renrinex.android.asdk.core

import app.asdk.FetchMode
import pay.database.PurchaseStore

/** 提交所有需要验证的购买。 */
suspend fun resubmitNeedVerifyPurchases() {
    ASDKManager.logger.info("resubmitNeedVerifyPurchases")
    val database = PurchaseStore.database
    // Throws IllegalArgumentException if the store's database is not set yet.
    require(database != null)
    val entities = database.purchaseDao().listPurchasesWithStatus(1)
    val purchases = entities.map { it.toPurchase() }
    purchases.forEach {
        ASDKManager.submitPurchase(
            purchase = it,
            source = FetchMode.Retry,
            listener = NoOpPurchaseListener(),
            isRetryOutflowVerify = false,
        )
    }
}
