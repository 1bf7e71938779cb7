/*
 * Passes the purchase's order id to the listener's success callback, with no store update, report
 * or logging.
 */
package com.renrinex.android.asdk.core

import com.renrinex.android.asdk.base.PublicPurchaseListener
import com.renrinex.android.asdk.base.Purchase

/** 通知支付成功。 */
fun notifySucceeded(
    listener: PublicPurchaseListener,
    purchase: Purchase,
) {
    val orderId = purchase.orderId
    listener.onSucceed(orderId)
}
