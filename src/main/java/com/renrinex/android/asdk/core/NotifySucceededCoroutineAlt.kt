/*
 * Same behaviour as notifySucceeded: hands the purchase's order id to the listener's onSucceed and
 * does nothing more.
 */
package com.renrinex.android.asdk.core

import com.renrinex.android.asdk.base.PublicPurchaseListener
import com.renrinex.android.asdk.base.Purchase

/** 通知支付成功。 */
fun notifySucceededAlt(
    listener: PublicPurchaseListener,
    purchase: Purchase,
) {
    val orderId = purchase.orderId
    listener.onSucceed(orderId)
}
