/*
 * Rebuilds local records for purchases the channel returned but the local database lacks. It keeps
 * purchases with no matching row, queries the server for their order info with retries, and then,
 * per order, either stores and resubmits a paid purchase, saves a filled-in record with a verify
 * state, or only reports. Afterwards it resubmits purchases that need verification if any were
 * marked, then confirms all purchases in retry mode.
 */
package com.renrinex.android.asdk.core

import com.renrinex.android.asdk.base.Purchase
import com.renrinex.android.asdk.core.net.entity.OrderInfo
import app.asdk.FetchMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.text.PayChannel
import app.purchase.report.getErrorMessage
import app.purchase.report.getReturnCode
import app.purchase.report.PurchaseReporter
import pay.database.PurchaseStore
import com.renrinex.android.asdk.core.database.model.PurchaseStatus

suspend fun CoroutineScope.tryRecoverPurchases(
    orderIds: List<String>,
    purchases: List<Purchase>,
    channel: PayChannel
) {
    val database = PurchaseStore.database
    // Throws IllegalArgumentException before any work when no database is set.
    require(database != null)

    // 查询本地是否存在这些订单
    val dbPurchases: MutableMap<String, Purchase> = HashMap()
    for (entity in database.purchaseDao().listPurchasesByIds(orderIds)) {
        dbPurchases[entity.orderId] = entity.toPurchase()
    }

    // 选出本地不存在的订单进行修复
    val needRecoverPurchases: MutableList<Purchase> = ArrayList()
    for (purchase in purchases) {
        // Matching is by orderId alone, so a purchase listed twice without a row is added twice.
        if (dbPurchases[purchase.orderId] == null) {
            ASDKManager.logger.info(" MiGlobalPayChannel tryRecoverPurchases:${purchase.orderId}, dbPurchase not found")
            needRecoverPurchases.add(purchase)
        }
    }

    // 查询漏单本地不存在的订单状态
    var needVerify = false
    var ordersInfo: Map<String?, OrderInfo>? = null
    var lastError: Throwable? = null
    // At most queryMaxTimes attempts, and the first success breaks out. A failed last attempt
    // still waits out its delay.
    for (i in 0 until ASDKManager.queryMaxTimes) {
        try {
            ordersInfo =
                ASDKManager.batchQueryOrderInfo(needRecoverPurchases.map { it.orderId })
            break
        } catch (error: Throwable) {
            lastError = error
            ASDKManager.logger.error("MiGlobalPayChannel query order info failed", error)
            // Delays cycle through queryIntervals by attempt index: with three intervals, the
            // fourth attempt (i = 3) reuses the first.
            delay(ASDKManager.queryIntervals[i % ASDKManager.queryIntervals.size].toLong())
        }
    }
    // When every attempt failed, or queryMaxTimes is 0, nothing is saved and no confirm runs.
    if (ordersInfo == null) {
        PurchaseReporter.reportOrderRecover("all", -1, "QueryOrderInfoFailed", lastError?.message ?: "")
        return
    }
    for (purchase in needRecoverPurchases) {
        val orderInfo = ordersInfo[purchase.orderId]
        // An order the server's reply lacks is only reported and stays unrecovered.
        if (orderInfo == null) {
            PurchaseReporter.reportOrderRecover(purchase.orderId, -1, "OrderLocalOnly")
            continue
        }

        // SDK 已支付但服务端支付失败
        if (orderInfo.status == 3) {
            // Launched without being awaited, so the report and the remaining orders do not wait
            // for this submit.
            launch { recoverPaidPurchase(purchase) }
            PurchaseReporter.reportOrderRecover(purchase.orderId, -1, "SDKPaidButServerPayFailed")
            continue
        }

        try {
            // 服务端需要审核时，根据自身是否跟服务端审核状态一致进行标记。
            var verifyState = 2
            // The state stays 2 unless the server asks for verification while the channel's info
            // is missing or its verifyStatus is not 1. Then it becomes 1, and a resubmit follows
            // after the loop.
            if (orderInfo.verifyStatus == 1) {
                // 获取通道服务端是否需要强制验证
                val channelInfo = ASDKManager.getChannelInfoById(channel.getId())
                if (channelInfo == null || channelInfo.verifyStatus != 1) {
                    verifyState = 1
                    needVerify = true
                }
            }

            // 根据服务端的信息补全缺失的信息
            val filledPurchase = ASDKManager.fillPurchaseByOrderInfo(purchase, orderInfo, channel.getId())
            PurchaseStore.savePurchase(filledPurchase, verifyState)

            PurchaseReporter.reportOrderRecover(purchase.orderId, verifyState)
        } catch (error: Throwable) {
            ASDKManager.logErrorMessage("rebuild order database failed.")
            val code = getReturnCode(error)
            val message = getErrorMessage(error)
            PurchaseReporter.reportOrderRecover(purchase.orderId, -1, code, message)
        }
    }
    if (needVerify) {
        ASDKManager.resubmitNeedVerifyPurchases()
    }
    // Still runs when no purchase needed recovery.
    ASDKManager.confirmAllPurchases(FetchMode.Retry)
}

/**
 * A purchase the channel paid while the server's order failed: stored as needing verify and
 * submitted again, so the server's verify decides it.
 */
private suspend fun recoverPaidPurchase(purchase: Purchase) {
    // Saved first, so the record exists as NeedSubmitVerify even if the submit throws.
    PurchaseStore.savePurchase(purchase, PurchaseStatus.NeedSubmitVerify)
    ASDKManager.submitPurchase(
        purchase = purchase,
        source = FetchMode.Retry,
        listener = NoOpPurchaseListener(),
        isRetryOutflowVerify = false,
    )
}
